package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 气球对白 (tag 2). Layout: [b mode][b a][b b][b c] (UnitFinder selector) [UTF text].
 */
public final class BalloonEvent {

    private byte mode;
    private byte a;
    private byte b;
    private byte c;
    private String text = "";

    public BalloonEvent(DataInputStream dis) {
        try {
            mode = dis.readByte();
            a = dis.readByte();
            b = dis.readByte();
            c = dis.readByte();
            text = dis.readUTF();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /** Shows the speaker's face and name over the map with the text, until key -5. */
    public final void show() {
        core.BattleUnit u = UnitFinder.find(mode, a, b, c);
        core.MainCanvas.instance.clearKeyResult();
        do {
            core.GameScreen.current.renderFrame();
            core.MenuPainter.drawHeader(u.getFaceImage());
            core.MenuPainter.drawTitledText(u.unit.name, text);
            core.MainCanvas.instance.flushGraphics();
            core.GameUtils.sleepMillis(30);
        } while (core.MainCanvas.instance.getKeyStates() != -5);
    }
}
