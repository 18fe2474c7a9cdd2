package unnamed;

import core.Piece;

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
                in.read(placements[i]);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    
    public final void deploy() {
        core.Game.current.map.inputEnabled = false;
        
        // A team not yet listed is loaded and added, so later lookups for this city find it.
        Team base = core.Game.current.teamList.find(cityId);
        if (base == null) {
            base = core.Assets.instance.teamData.loadTeam(cityId);
            core.Game.current.teamList.teams.addElement(base);
        }
        
        // Rows match members by index, so placements needs a row for every member; units already
        // on the field are skipped.
        for (int i = 0; i < base.members.size(); i++) {
            Piece p = (Piece) base.members.elementAt(i);
            if (placements[i][3] == 1 && !core.Game.current.units.contains(p)) {
                p.stats.setHp(p.stats.getMaxHp());
                p.stats.setMp(p.stats.getMaxMp());
                p.stats.refresh();
                p.setPosition(placements[i][0], placements[i][1]);
                p.setFacing(placements[i][2]);
                // Layer 5 of this cell is 1 only while the entry animation runs.
                core.Game.current.map.cells[p.y][p.x][5] = 1;
                core.Game.current.units.addElement(p);
                p.animState = 5;
                core.Game.current.focusOn(p.x, p.y);
                // run the game loop until the unit's appearance animation has finished
                while (p.animState != 0) {
                    core.Game.current.update();
                    core.Util.sleep(30);
                }
                
                core.Game.current.map.cells[p.y][p.x][5] = 0;
            }
        }
    }
}
