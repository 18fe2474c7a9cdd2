package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 增加数值
 */
public final class StatChange {
    
    /**
     * 部队序号
     */
    private byte unitId;
    
    /**
     * 种类
     */
    private byte kind;
    
    /**
     * 幅度
     */
    private byte amount;
    
    /**
     * 属性
     */
    private byte mode;

    /**
     * 构造新实例
     * @param   dis             输入流
     */
    public StatChange(DataInputStream dis) {
        try {
            unitId = dis.readByte();
            kind = dis.readByte();
            amount = dis.readByte();
            // The byte read here and the boolean read last are discarded but keep the record aligned.
            dis.readByte();
            mode = dis.readByte();
            dis.readBoolean();         
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * 增加数值的处理
     */
    public final void apply() {
        core.BattleUnit member =
                core.GameScreen.current.partyList.findItem(unitId);
        // Only kind 0 is handled. Mode 0 changes max HP and mode 1 max MP. amount is a signed
        // byte, so -128 to 127 and negative values reduce.
        switch (kind) {
            case 0:
                if (mode == 0) {
                    member.unit.addMaxHp(amount); 
                }
                else
                if (mode == 1) {
                    member.unit.addMaxMp(amount); 
                }
                break; 
        }
    }
    
}
