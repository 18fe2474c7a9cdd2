package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * ActionScript step 1: a plain attack on the unit picked by the selector (UnitFinder.find).
 * Layout: [byte side][byte team][byte index][byte kind][byte reaction][byte hpPercent].
 */
final class AttackAction {
	byte side;
	byte team;
	byte index;
	byte kind;
	byte reaction;
	byte hpPercent;

	AttackAction(DataInputStream in) throws IOException {
		side = in.readByte();
		team = in.readByte();
		index = in.readByte();
		kind = in.readByte();
		reaction = in.readByte();
		hpPercent = in.readByte();
	}
}
