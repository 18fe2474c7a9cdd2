package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 状态变化
 */
public final class UnitStateEvent {
    
    /**
     * 部队序号
     */
    private byte unitId;
    
    /**
     * 状态序号
     */
    private byte statusId;

    /**
     * 构造新实例
     * @param   dis             输入流
     */
    public UnitStateEvent(DataInputStream dis) {
        try {
            unitId = dis.readByte();
            statusId = dis.readByte();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * 状态变化处理
     */
    public final void apply() {
        // The unit must exist in the army, because member is used without a check.
        core.BattleUnit member = core.GameScreen.current.partyList.findItem(unitId);
        // Gives the unit the state looked up by statusId.
        member.unit.addStatus(statusId);
    }
    
}
