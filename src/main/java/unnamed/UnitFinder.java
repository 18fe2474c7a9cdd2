package unnamed;

import core.BattleUnit;

public final class UnitFinder {
    
    /**
     * Returns the first match, or null when nothing matches or mode is neither 0 nor 1.
     */
    public static BattleUnit find(byte mode, byte targetType, byte targetId, byte targetX) {
        if (mode == 0) {
            // In solo mode the first field unit is returned and targetType is ignored.
            if (core.GameScreen.current.battlefield.isReady()) {
                return (BattleUnit) core.GameScreen.current.unitViews.firstElement();
            } else {
                for (int i = 0; i < core.GameScreen.current.partyList.items.size(); i++) {
                    BattleUnit p = (BattleUnit) core.GameScreen.current.partyList.items.elementAt(i);
                    if (p.unit.typeId == targetType) {
                        return p;
                    }
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < core.GameScreen.current.unitViews.size(); i++) {
                BattleUnit p = (BattleUnit) core.GameScreen.current.unitViews.elementAt(i);
                if (p.team == targetId && p.roleFlag == targetX) {
                    return p;
                }
            }
        }
        return null;
    }
    
}
