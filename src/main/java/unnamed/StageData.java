/*
 * Decodes a named record with a level, a visibility flag and three byte attributes, followed by a
 * byte-counted array of FrameGroup entries read in sequence from the same stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StageData {
	public String name;
	public byte level;
	public boolean visible;
	public byte rank;
	public byte tier;
	public byte flags;
	public FrameGroup[] entries;
	{
		// If a read fails before these fields, they keep an empty name and level 1.
		name = "";
		level = 1;
	}

	public StageData(DataInputStream stream) {
		read(stream);
	}

	private void read(DataInputStream stream) {
		try {
			name = stream.readUTF();
			level = stream.readByte();
			visible = stream.readBoolean();
			rank = stream.readByte();
			tier = stream.readByte();
			flags = stream.readByte();
			entries = new FrameGroup[stream.readByte()];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new FrameGroup(stream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
