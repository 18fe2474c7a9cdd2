/*
 * Holds one flag assignment read from an event stream: a short flag index and a signed byte value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 设定标志的值 (tag 19). Layout: [short flag index][b value].
 */
public final class FlagValue {

    public short index;
    public byte value;

    /**
     * A failed read is only printed; unread fields stay 0.
     */
    public FlagValue(DataInputStream dis) {
        try {
            index = dis.readShort();
            value = dis.readByte();
        } catch (IOException e) { e.printStackTrace(); }
    }
}
