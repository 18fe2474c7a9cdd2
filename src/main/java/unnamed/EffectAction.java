package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * ActionScript step 3: use an item (/file/thing/thingId) on the unit picked by the selector.
 * Layout: [byte thingId][byte mode][byte characterId][byte team][byte roleFlag].
 */
final class EffectAction {
	byte thingId;
	byte mode;
	byte characterId;
	byte team;
	byte roleFlag;

	EffectAction(DataInputStream in) throws IOException {
		thingId = in.readByte();
		mode = in.readByte();
		characterId = in.readByte();
		team = in.readByte();
		roleFlag = in.readByte();
	}
}
