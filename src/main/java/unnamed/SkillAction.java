package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * ActionScript step 2: a skill on the unit picked by the selector (UnitFinder.find).
 * Layout: [byte mode][byte characterId][byte team][byte roleFlag][byte skillId][byte reaction][byte hpPercent].
 */
final class SkillAction {
	byte mode;
	byte characterId;
	byte team;
	byte roleFlag;
	byte skillId;
	byte reaction;
	byte hpPercent;

	SkillAction(DataInputStream in) throws IOException {
		mode = in.readByte();
		characterId = in.readByte();
		team = in.readByte();
		roleFlag = in.readByte();
		skillId = in.readByte();
		reaction = in.readByte();
		hpPercent = in.readByte();
	}
}
