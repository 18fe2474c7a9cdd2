package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 画面的滑动 (tag 3). Layout: [b direction (0 left, 1 right)][short distance in px].
 */
public final class ScreenScroll {

    public byte direction;
    public short distance;

    public ScreenScroll(DataInputStream dis) {
        try {
            direction = dis.readByte();
            distance = dis.readShort();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /** Glides the view n cells left (one cell = one column and one row, 40 px). */
    public static void scrollLeft(int n) {
        scrollBy(-n);
    }

    /** Glides the view n cells right. */
    public static void scrollRight(int n) {
        scrollBy(n);
    }

    private static void scrollBy(int n) {
        core.GameScreen screen = core.GameScreen.current;
        screen.animateMove((byte) (screen.cursor.col + n), (byte) (screen.cursor.row + n));
    }
}
