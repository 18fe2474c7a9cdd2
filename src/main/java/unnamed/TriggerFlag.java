/*
 * Reads an id byte and an enabled flag; a read failure is printed and leaves the default values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TriggerFlag {
	public byte id;
	public boolean enabled;

	public TriggerFlag(DataInputStream stream) {
		try {
			id = stream.readByte();
			enabled = stream.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
