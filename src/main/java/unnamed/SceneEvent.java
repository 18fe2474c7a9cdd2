/*
 * Reads a team id and one four-byte entry per unit. play fetches that team from the battle screen,
 * loading and registering it if absent. Each unit whose entry flag is 1 and that isn't yet shown
 * is healed, cleared, placed and faced as its entry says, then animated in, blocking until the
 * animation ends.
 */
package unnamed;

import core.BattleUnit;
import core.GameScreen;
import core.GameUtils;
import core.MainCanvas;

import java.io.DataInputStream;
import java.io.IOException;

public final class SceneEvent {

	private byte teamId;

	/**
	 * Row i belongs to the team's unit i: x, y, direction, and 1 to make it appear.
	 */
	private byte[][] stepData;

	public SceneEvent(DataInputStream in) {
		this.readFrom(in);
	}

	private void readFrom(DataInputStream in) {
		try {
			this.teamId = in.readByte();
			this.stepData = new byte[in.readByte()][4];
			for (int i = 0; i < this.stepData.length; ++i) {
				in.readFully(this.stepData[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void play() {
		GameScreen.current.battlefield.active = false;
		ItemList team = GameScreen.current.battleScreen.getTeam(this.teamId);
		if (team == null) {
			team = MainCanvas.instance.gameData.loadTeam(this.teamId);
			GameScreen.current.battleScreen.teams.addElement(team);
		}
		for (int i = 0; i < team.items.size(); ++i) {
			BattleUnit unit = (BattleUnit) team.items.elementAt(i);
			if (this.stepData[i][3] == 1 && !GameScreen.current.unitViews.contains(unit)) {
				unit.unit.setHp(unit.unit.getMaxHp());
				unit.unit.setMp(unit.unit.getMaxMp());
				unit.unit.clearStatuses();
				unit.moveTo(this.stepData[i][0], this.stepData[i][1]);
				unit.setDirection(this.stepData[i][2]);
				GameScreen.current.battlefield.tileState[unit.tileY][unit.tileX][5] = 1;
				GameScreen.current.unitViews.addElement(unit);
				unit.actionState = 5;
				GameScreen.current.animateMove(unit.tileX, unit.tileY);
				// Blocks by updating the screen every 30 ms until the unit's action state returns
				// to 0.
				while (unit.actionState != 0) {
					GameScreen.current.update();
					GameUtils.sleepMillis(30);
				}
				// The tile marker set above is cleared once the entry animation ends.
				GameScreen.current.battlefield.tileState[unit.tileY][unit.tileX][5] = 0;
			}
		}
	}
}
