package unnamed;

import core.BattleUnit;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitDeployment {
    
    private byte teamId;
    private byte[][] placements;
    
    public UnitDeployment(DataInputStream in) {
        read(in);
    }
    
    /**
     * Layout: team byte, row count byte, then four bytes per row: x, y, facing, and a flag where 1
     * means deploy.
     */
    private void read(DataInputStream in) {
        try {
            teamId = in.readByte();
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
        
        // A team not yet listed is loaded and added, so later lookups for this team find it.
        ItemList team = core.GameScreen.current.battleScreen.getTeam(teamId);
        if (team == null) {
            team = core.MainCanvas.instance.gameData.loadTeam(teamId);
            core.GameScreen.current.battleScreen.teams.addElement(team);
        }
        
        // Rows match members by index, so placements needs a row for every member; units already
        // on the field are skipped.
        for (int i = 0; i < team.items.size(); i++) {
            BattleUnit unit = (BattleUnit) team.items.elementAt(i);
            if (placements[i][3] == 1 && !core.GameScreen.current.unitViews.contains(unit)) {
                unit.unit.setHp(unit.unit.getMaxHp());
                unit.unit.setMp(unit.unit.getMaxMp());
                unit.unit.clearStatuses();
                unit.moveTo(placements[i][0], placements[i][1]);
                unit.setDirection(placements[i][2]);
                // Layer 5 of this cell is 1 only while the entry animation runs.
                core.GameScreen.current.battlefield.tileState[unit.tileY][unit.tileX][5] = 1;
                core.GameScreen.current.unitViews.addElement(unit);
                unit.actionState = 5;
                core.GameScreen.current.animateMove(unit.tileX, unit.tileY);
                // run the game loop until the unit's appearance animation has finished
                while (unit.actionState != 0) {
                    core.GameScreen.current.update();
                    core.GameUtils.sleepMillis(30);
                }
                
                core.GameScreen.current.battlefield.tileState[unit.tileY][unit.tileX][5] = 0;
            }
        }
    }
}
