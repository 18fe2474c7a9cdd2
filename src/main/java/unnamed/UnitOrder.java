/*
 * Reads a six-byte unit order record and applies an HP command to one or more field units. Modes 0
 * and 1 take their target from UnitFinder, and modes 2 and 3 scan unitViews by team. Each target
 * then gets command 0, a relative HP change, or command 1, an absolute HP value.
 */
package unnamed;

import core.BattleUnit;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitOrder {
    
    private byte mode, characterId, team, roleFlag, command, amount;
    
    public UnitOrder(DataInputStream in) {
        try {
            // Each field is one signed byte, read in declaration order, so amount ranges from -128
            // to 127.
            mode = in.readByte();
            characterId = in.readByte();
            team = in.readByte();
            roleFlag = in.readByte();
            command = in.readByte();
            amount = in.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    // modes 0 and 1 target a single unit, 2 every unit with side -1, 3 every other unit
    public final void apply() {
        if (mode == 0 || mode == 1) {
            BattleUnit target = UnitFinder.find(mode, characterId, team, roleFlag);
            applyTo(target);
        }
        else if (mode == 2) {
            // The index runs from the end down to 0, so removing an entry at or after the current
            // index during applyTo does not skip any remaining unit.
            for (int i = core.GameScreen.current.unitViews.size() - 1; i >= 0; i--) {
                BattleUnit unit = (BattleUnit) core.GameScreen.current.unitViews.elementAt(i);
                if (unit.team == -1) {
                    applyTo(unit);
                }
            }
        } else if (mode == 3) {
            for (int i = core.GameScreen.current.unitViews.size() - 1; i >= 0; i--) {
                BattleUnit unit = (BattleUnit) core.GameScreen.current.unitViews.elementAt(i);
                if (unit.team != -1) {
                    applyTo(unit);
                }
            }
        }
    }
    
    private void applyTo(BattleUnit target) {
        // Commands other than 0 and 1 leave the target unchanged.
        switch (command) {
            case 0: {
                target.unit.changeHp(amount);
            } break;
            case 1: {
                target.unit.setHp(amount);
            } break;
        }
    }
}
