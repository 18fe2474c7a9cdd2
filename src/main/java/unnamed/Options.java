/*
 * Reads two flags and then two bytes from the stream in field order; an I/O error prints a trace
 * and leaves unread fields false or zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class Options {
	boolean enabled;
	boolean loop;
	
	byte priority;
	byte channel;
	
	public Options(TileOverrides owner, DataInputStream in) {
		try {
			this.enabled = in.readBoolean();
			this.loop = in.readBoolean();
			this.priority = in.readByte();
			this.channel = in.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
