package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 状态
 */
public final class UnitEffect {

    /**
     * 种别
     */
    private byte mode;
    
    /**
     * 种别细目
     */
    private byte ruleId;
    
    /**
     * 条件1
     */
    private byte ruleA;
    
    /**
     * 条件2
     */
    private byte ruleB;
    
    /**
     * 作用种别。0为HP，1为MP
     */
    private byte action;
    
    /**
     * 状态量
     */
    private short amount;
    
    /**
     * 指定量。0为绝对值，1为百分比
     */
    private byte amountType;
    


    /**
     * 构造新实例
     * @param   dis             输入流
     */
    public UnitEffect(DataInputStream dis) {
        try {
            mode = dis.readByte();
            ruleId = dis.readByte();
            ruleA = dis.readByte();
            ruleB = dis.readByte();
            action = dis.readByte();
            amount = dis.readShort();
            amountType = dis.readByte();
            dis.readBoolean();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * 状态的处理
     */
    public final void apply() {
        
        // Modes 0 and 1 target one unit found by the rule bytes. Mode 2 targets deployed units
        // with side -1, and mode 3 all other deployed units.
        if (mode == 0
                || mode == 1)
        {
            applyToUnit(UnitFinder.find(mode, ruleId, ruleA, ruleB));
        }
        else
        if (mode == 2)
        {
            // Iterating from the end keeps the remaining indices valid if removeDefeated drops a
            // unit from deployed.
            for (int i = core.GameScreen.current.unitViews.size() - 1; i >= 0; i --) {
                core.BattleUnit p = (core.BattleUnit) core.GameScreen.current.unitViews.elementAt(i);
                if (p.team == -1) {
                    applyToUnit(p);
                }
            }
        }
        else
        if (mode == 3) {
            for (int i = core.GameScreen.current.unitViews.size() - 1; i >= 0; i --) {
                core.BattleUnit p = (core.BattleUnit) core.GameScreen.current.unitViews.elementAt(i);
                if (p.team != -1) {
                    applyToUnit(p);
                }
            }
        }        
    }

    /**
     * 对单个部队执行
     * @param   u               目标部队
     */
    private void applyToUnit(core.BattleUnit u) {
        if (u != null) {
            switch (action) {
                case 0:
                    if (amountType == 0) {
                        // Changing HP can defeat the unit, which is why only the HP branches check
                        // isAlive. This requires an active battle.
                        u.unit.changeHp((int)
                                amount);
                        if (!u.hasSoldiers()) {
                            core.GameScreen.current.enemyList.removeUnit(u);
                        }
                    }
                    else
                    if (amountType == 1) {
                        // Multiplying before dividing keeps precision. For example, -25% of 90 HP
                        // is -2250/100 = -22, truncated toward zero.
                        u.unit.changeHp((int)
                                amount * u.unit.getMaxHp()
                                        / 100);
                        if (!u.hasSoldiers()) {
                            core.GameScreen.current.enemyList.removeUnit(u);
                        }
                    }
                    break;
                    
                case 1:
                    if (amountType == 0) {
                        u.unit.changeMp((int)
                                amount);
                    }
                    else
                    if (amountType == 1) {
                        u.unit.changeMp((int)
                                amount * u.unit.getMaxMp()
                                        / 100);
                    }
                    break;
                    
            }
        }
    }

}
