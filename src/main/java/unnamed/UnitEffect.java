/*
 * Reads a record that changes the HP or MP of one or more units, and apply chooses the targets by
 * mode. Modes 0 and 1 pass the stored id, team and role values to UnitFinder. Mode 2 takes every
 * unit in unitViews with team -1, and mode 3 takes every other unit. The amount is either absolute
 * or a percentage of the maximum, and a unit left dead by an HP change is removed from the battle.
 */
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
    private byte characterId;
    
    /**
     * 条件1
     */
    private byte team;
    
    /**
     * 条件2
     */
    private byte roleFlag;
    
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
            characterId = dis.readByte();
            team = dis.readByte();
            roleFlag = dis.readByte();
            action = dis.readByte();
            amount = dis.readShort();
            amountType = dis.readByte();
            // The trailing boolean is read only to use up the record.
            dis.readBoolean();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * 状态的处理
     */
    public final void apply() {
        
        if (mode == 0
                || mode == 1)
        {
            applyToUnit(UnitFinder.find(mode, characterId, team, roleFlag));
        }
        else
        if (mode == 2)
        {
            // Walking from the end keeps the remaining indexes valid if removeUnit takes a dead
            // unit out of unitViews.
            for (int i = core.GameScreen.current.unitViews.size() - 1; i >= 0; i --) {
                core.BattleUnit target = (core.BattleUnit) core.GameScreen.current.unitViews.elementAt(i);
                if (target.team == -1) {
                    applyToUnit(target);
                }
            }
        }
        else
        if (mode == 3) {
            for (int i = core.GameScreen.current.unitViews.size() - 1; i >= 0; i --) {
                core.BattleUnit target = (core.BattleUnit) core.GameScreen.current.unitViews.elementAt(i);
                if (target.team != -1) {
                    applyToUnit(target);
                }
            }
        }        
    }

    /**
     * 对单个部队执行
     * @param   target          目标部队
     */
    private void applyToUnit(core.BattleUnit target) {
        // A null target from UnitFinder is skipped, and any action other than 0 or 1 does nothing.
        if (target != null) {
            switch (action) {
                case 0:
                    if (amountType == 0) {
                        target.unit.changeHp((int)
                                amount);
                        // Only an HP change can remove a unit; the battle screen must exist when a
                        // unit dies here.
                        if (!target.isAlive()) {
                            core.GameScreen.current.battleScreen.removeUnit(target);
                        }
                    }
                    else
                    if (amountType == 1) {
                        // Multiplying before dividing keeps precision: amount 25 with max HP 80
                        // gives 2000 / 100 = 20, and the integer division truncates.
                        target.unit.changeHp((int)
                                amount * target.unit.getMaxHp()
                                        / 100);
                        if (!target.isAlive()) {
                            core.GameScreen.current.battleScreen.removeUnit(target);
                        }
                    }
                    break;
                    
                case 1:
                    if (amountType == 0) {
                        target.unit.changeMp((int)
                                amount);
                    }
                    else
                    if (amountType == 1) {
                        // The same percentage rule applies to MP, and an MP change never removes a
                        // unit.
                        target.unit.changeMp((int)
                                amount * target.unit.getMaxMp()
                                        / 100);
                    }
                    break;
                    
            }
        }
    }

}
