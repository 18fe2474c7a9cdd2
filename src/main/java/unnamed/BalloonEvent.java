package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 气球对白 (tag 2). Layout: [b mode][b characterId][b team][b roleFlag] (UnitFinder selector) [UTF text].
 */
public final class BalloonEvent {

    private byte mode;
    private byte characterId;
    private byte team;
    private byte roleFlag;
    private String text = "";

    public BalloonEvent(DataInputStream dis) {
        try {
            mode = dis.readByte();
            characterId = dis.readByte();
            team = dis.readByte();
            roleFlag = dis.readByte();
            text = dis.readUTF();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /** Shows the speaker's face and name over the map with the text, until key -5. */
    public final void show() {
        core.BattleUnit speaker = UnitFinder.find(mode, characterId, team, roleFlag);
        core.MainCanvas.instance.clearKeyResult();
        do {
            core.GameScreen.current.renderFrame();
            core.MenuPainter.drawHeader(speaker.getFaceImage());
            core.MenuPainter.drawTitledText(speaker.unit.name, text);
            core.MainCanvas.instance.flushGraphics();
            core.GameUtils.sleepMillis(30);
        } while (core.MainCanvas.instance.getKeyStates() != -5);
    }
}
