package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 胜败条件 (tag 37): the lines the battle menu shows under 胜败条件 and the battle save keeps.
 * Layout: [byte n][n x UTF win line][byte m][m x UTF lose line]. Does nothing outside battle.
 */
public final class BattleConditions {

    private String[] win;
    private String[] lose;

    public BattleConditions(DataInputStream dis) {
        try {
            win = new String[dis.readByte()];
            for (int i = 0; i < win.length; i++) {
                win[i] = dis.readUTF();
            }
            lose = new String[dis.readByte()];
            for (int i = 0; i < lose.length; i++) {
                lose[i] = dis.readUTF();
            }
        } catch (IOException e) { e.printStackTrace(); }
    }

    public final void apply() {
        if (core.GameScreen.current.enemyList != null) {
            core.GameScreen.current.enemyList.winConditions = win;
            core.GameScreen.current.enemyList.loseConditions = lose;
        }
    }
}
