package unnamed;

import core.BattleUnit;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitDeployment {
    
    private byte cityId;
    private byte[][] placements;
    
    public UnitDeployment(DataInputStream in) {
        read(in);
    }
    
    /**
     * Layout: city byte, row count byte, then four bytes per row: x, y, facing, and a flag where 1
     * means deploy.
     */
    private void read(DataInputStream in) {
        try {
            cityId = in.readByte();
            placements = new byte[in.readByte()][4];
            for (int i = 0; i < placements.length; i++) {
                in.readFully(placements[i]);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    
    public final void deploy() {
        core.GameScreen.current.battlefield.active = false;
        
        // A team not yet listed is loaded and added, so later lookups for this city find it.
        ItemList base = core.GameScreen.current.enemyList.getTile(cityId);
        if (base == null) {
            base = core.MainCanvas.instance.gameData.loadTeam(cityId);
            core.GameScreen.current.enemyList.teams.addElement(base);
        }
        
        // Rows match members by index, so placements needs a row for every member; units already
        // on the field are skipped.
        for (int i = 0; i < base.items.size(); i++) {
            BattleUnit p = (BattleUnit) base.items.elementAt(i);
            if (placements[i][3] == 1 && !core.GameScreen.current.unitViews.contains(p)) {
                p.unit.setHp(p.unit.getMaxHp());
                p.unit.setMp(p.unit.getMaxMp());
                p.unit.clearStatuses();
                p.moveTo(placements[i][0], placements[i][1]);
                p.setDirection(placements[i][2]);
                // Layer 5 of this cell is 1 only while the entry animation runs.
                core.GameScreen.current.battlefield.tileState[p.tileY][p.tileX][5] = 1;
                core.GameScreen.current.unitViews.addElement(p);
                p.actionState = 5;
                core.GameScreen.current.animateMove(p.tileX, p.tileY);
                // run the game loop until the unit's appearance animation has finished
                while (p.actionState != 0) {
                    core.GameScreen.current.update();
                    core.GameUtils.sleepMillis(30);
                }
                
                core.GameScreen.current.battlefield.tileState[p.tileY][p.tileX][5] = 0;
            }
        }
    }
}
