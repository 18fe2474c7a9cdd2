package unnamed;

import core.Piece;

public final class UnitFinder {
    
    /**
     * Returns the first match, or null when nothing matches or mode is neither 0 nor 1.
     */
    public static Piece find(byte mode, byte targetType, byte targetId, byte targetX) {
        if (mode == 0) {
            // In solo mode the first field unit is returned and targetType is ignored.
            if (core.Game.current.map.isSoloMode()) {
                return (Piece) core.Game.current.units.firstElement();
            } else {
                for (int i = 0; i < core.Game.current.player.roster.size(); i++) {
                    Piece p = (Piece) core.Game.current.player.roster.elementAt(i);
                    if (p.stats.id == targetType) {
                        return p;
                    }
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < core.Game.current.units.size(); i++) {
                Piece p = (Piece) core.Game.current.units.elementAt(i);
                if (p.side == targetId && p.slot == targetX) {
                    return p;
                }
            }
        }
        return null;
    }
    
}
