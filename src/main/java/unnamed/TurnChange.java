/*
 * Reads a turn number from an event stream and sets it as the current battle screen's turn count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 回合数变化 (tag 14). Layout: [short turn].
 */
public final class TurnChange {

    private short turn;

    public TurnChange(DataInputStream dis) {
        try {
            turn = dis.readShort();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Writes the stored turn, 0 if the read failed, over the battle screen's turn.
     */
    public final void apply() {
        core.GameScreen.current.battleScreen.turn = turn;
    }
}
