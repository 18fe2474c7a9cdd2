package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * ActionScript step 2: a skill on the unit picked by the selector (UnitFinder.find).
 * Layout: [byte side][byte team][byte index][byte kind][byte skillId][byte reaction][byte hpPercent].
 */
final class SkillAction {
	byte side;
	byte team;
	byte index;
	byte kind;
	byte skillId;
	byte reaction;
	byte hpPercent;

	SkillAction(DataInputStream in) throws IOException {
		side = in.readByte();
		team = in.readByte();
		index = in.readByte();
		kind = in.readByte();
		skillId = in.readByte();
		reaction = in.readByte();
		hpPercent = in.readByte();
	}
}
