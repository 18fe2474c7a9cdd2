/*
 * Reads a target map cell from an event stream and later glides the current game screen's view to
 * it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 画面移动到指定坐标 (tag 8). Layout: [b x][b y] (map cell).
 */
public final class CameraFocus {

    private byte x;
    private byte y;

    /**
     * A failed read is only printed; any coordinate not yet read stays 0.
     */
    public CameraFocus(DataInputStream dis) {
        try {
            x = dis.readByte();
            y = dis.readByte();
        } catch (IOException e) { e.printStackTrace(); }
    }

    public final void apply() {
        core.GameScreen.current.animateMove(x, y);
    }
}
