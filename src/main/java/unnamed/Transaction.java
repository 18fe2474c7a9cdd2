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

	public Transaction(DataInputStream datainputstream) {
		id = -1;
		name = "";
		things = new Vector();
		equipments = new Vector();
		load(datainputstream);
	}

	private void load(DataInputStream datainputstream) {
		try {
			id = datainputstream.readShort();
			// This string is discarded but must still be read to reach the name.
			datainputstream.readUTF();
			name = datainputstream.readUTF();
			// Counts are signed bytes, so a negative count reads no entries. Each entry comes from
			// the shared cached loader, and a missing id adds a null element.
			byte byte0 = datainputstream.readByte();
			for (int i = 0; i < byte0; i++) {
				things.addElement
				(core.MainCanvas.instance.gameData.
				loadThing(datainputstream.readByte()));
			}

			byte0 = datainputstream.readByte();
			for (int j = 0; j < byte0; j++) {
				equipments
						.addElement
						(core.MainCanvas.instance.gameData.
						loadEquipment(datainputstream.readByte()));
			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

}
