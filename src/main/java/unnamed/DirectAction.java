package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * ActionScript step 4: turn the acting unit. Layout: [byte direction].
 */
final class DirectAction {
	byte direction;

	DirectAction(DataInputStream in) throws IOException {
		direction = in.readByte();
	}
}
