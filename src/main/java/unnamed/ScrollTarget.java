/*
 * Reads four bytes that select a unit, then on scrollToTarget deactivates the battlefield, looks
 * the unit up through UnitFinder.find and animates the view to its tile. If no unit matches, only
 * the deactivation happens.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScrollTarget {
	private byte mode;
	private byte characterId;
	private byte team;
	private byte roleFlag;

	public ScrollTarget(DataInputStream dis) {
		try {
			this.mode = dis.readByte();
			this.characterId = dis.readByte();
			this.team = dis.readByte();
			this.roleFlag = dis.readByte();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void scrollToTarget() {
		core.GameScreen.current.battlefield.active = false;

		core.BattleUnit target = UnitFinder.find(mode, characterId, team, roleFlag);

		if (target != null) {
			core.GameScreen.current.animateMove(target.tileX, target.tileY);
		}
	}
}
