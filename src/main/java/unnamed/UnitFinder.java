/*
 * Finds the battle unit that a script record targets, either by character id or by team and role
 * flag, and returns null when nothing matches.
 */
package unnamed;

import core.BattleUnit;

public final class UnitFinder {
    
    public static BattleUnit find(byte mode, byte characterId, byte team, byte roleFlag) {
        if (mode == 0) {
            // In solo mode the first field unit is returned and characterId is ignored.
            if (core.GameScreen.current.battlefield.isReady()) {
                return (BattleUnit) core.GameScreen.current.unitViews.firstElement();
            } else {
                // When the battlefield is not ready, the party list is searched instead, and the
                // first unit whose typeId equals characterId is returned.
                for (int i = 0; i < core.GameScreen.current.partyList.items.size(); i++) {
                    BattleUnit unit = (BattleUnit) core.GameScreen.current.partyList.items.elementAt(i);
                    if (unit.unit.typeId == characterId) {
                        return unit;
                    }
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < core.GameScreen.current.unitViews.size(); i++) {
                BattleUnit unit = (BattleUnit) core.GameScreen.current.unitViews.elementAt(i);
                // Both values must match, so team 2 with flag 1 skips a team 2 unit whose flag is
                // 0.
                if (unit.team == team && unit.roleFlag == roleFlag) {
                    return unit;
                }
            }
        }
        // Any mode other than 0 or 1, or a search with no match, ends here.
        return null;
    }
    
}
