/*
 * Reads seven signed bytes from the stream into the attribute fields, in declaration order; an I/O
 * error prints a stack trace and leaves the unread fields at zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class Attributes {
	byte strength;
	byte agility;
	byte intelligence;
	byte vitality;
	byte luck;
	byte wisdom;
	byte charisma;
	
	public Attributes(DataInputStream in) {
		try {
			this.strength = in.readByte();
			this.agility = in.readByte();
			this.intelligence = in.readByte();
			this.vitality = in.readByte();
			this.luck = in.readByte();
			this.wisdom = in.readByte();
			this.charisma = in.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
