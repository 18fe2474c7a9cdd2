package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * ActionScript step 0: walk the acting unit to (x, y). Layout: [byte x][byte y].
 */
final class MoveAction {
	byte x;
	byte y;

	MoveAction(DataInputStream in) throws IOException {
		x = in.readByte();
		y = in.readByte();
	}
}
