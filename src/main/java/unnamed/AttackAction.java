package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * ActionScript step 1: a plain attack on the unit picked by the selector (UnitFinder.find).
 * Layout: [byte mode][byte characterId][byte team][byte roleFlag][byte reaction][byte hpPercent].
 */
final class AttackAction {
	byte mode;
	byte characterId;
	byte team;
	byte roleFlag;
	byte reaction;
	byte hpPercent;

	AttackAction(DataInputStream in) throws IOException {
		mode = in.readByte();
		characterId = in.readByte();
		team = in.readByte();
		roleFlag = in.readByte();
		reaction = in.readByte();
		hpPercent = in.readByte();
	}
}
