package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * ActionScript step 3: use an item (/file/thing/thingId) on the unit picked by the selector.
 * Layout: [byte thingId][byte side][byte team][byte index][byte kind].
 */
final class EffectAction {
	byte thingId;
	byte side;
	byte team;
	byte index;
	byte kind;

	EffectAction(DataInputStream in) throws IOException {
		thingId = in.readByte();
		side = in.readByte();
		team = in.readByte();
		index = in.readByte();
		kind = in.readByte();
	}
}
