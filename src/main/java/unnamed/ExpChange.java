package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 经验值变化 (tag 16). Layout: [b party unit id][short amount].
 */
public final class ExpChange {

    private byte unitId;
    private short amount;

    public ExpChange(DataInputStream dis) {
        try {
            unitId = dis.readByte();
            amount = dis.readShort();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /** gainExp shows the amount and plays any level-ups. */
    public final void apply() {
        core.BattleUnit member = core.GameScreen.current.partyList.findItem(unitId);
        member.unit.gainExp(amount, member);
    }
}
