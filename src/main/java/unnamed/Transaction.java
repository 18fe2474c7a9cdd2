/*
 * Reads one record from a stream (a short id, an unused UTF string, the name, then two
 * byte-counted id lists) and turns each id into an object through the game data loaders, filling
 * things and then equipments.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// 组合属性定义
public final class Transaction {

	public short id;
	public String name;
	public Vector things;
	public Vector equipments;

	public Transaction(DataInputStream in) {
		// These defaults remain for any field not reached if reading fails partway.
		id = -1;
		name = "";
		things = new Vector();
		equipments = new Vector();
		load(in);
	}

	private void load(DataInputStream in) {
		try {
			id = in.readShort();
			// This string is read only to move the stream past it.
			in.readUTF();
			name = in.readUTF();
			// A signed byte, so a count of 0 or a stored value above 127 (read as negative) adds
			// no entries.
			byte count = in.readByte();
			for (int i = 0; i < count; i++) {
				things.addElement
				(core.MainCanvas.instance.gameData.
				loadThing(in.readByte()));
			}

			count = in.readByte();
			for (int j = 0; j < count; j++) {
				equipments
						.addElement
						(core.MainCanvas.instance.gameData.
						loadEquipment(in.readByte()));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
