/*
 * Holds a single byte read from a stream; on a read error it is printed and value stays 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 事件的叙述
 */
final class Tag {

    /** 标签值 */
    byte value;

    /**
     * 构造新实例
     * @param   dis             输入流
     */
    public Tag(DataInputStream dis) {
        try {
            value = dis.readByte();
        } catch (IOException e) { e.printStackTrace(); }
    }
}
