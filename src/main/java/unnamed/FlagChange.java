/*
 * Holds one flag switch read from an event stream: a short flag index and its on/off state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 标志的开关变化 (tag 18). Layout: [short flag index][bool on].
 */
public final class FlagChange {

    public short index;
    public boolean on;

    /**
     * A failed read is only printed; unread fields stay 0 or false.
     */
    public FlagChange(DataInputStream dis) {
        try {
            index = dis.readShort();
            on = dis.readBoolean();
        } catch (IOException e) { e.printStackTrace(); }
    }
}
