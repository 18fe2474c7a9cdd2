/*
 * Reads a one-byte type, a big-endian four-byte int value and a one-byte count, in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Reward {
	public byte type;
	public int value;
	public byte count;
	
	public Reward(DataInputStream in) {
		try {
			this.type = in.readByte();
			this.value = in.readInt();
			this.count = in.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
