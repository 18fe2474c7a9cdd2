package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import core.MainCanvas;

/**
 * One shop record of /file/transaction: byte id (negative = always open, else the unitDatas flag
 * that opens it), UTF faceName (file under /images/face/), byte n + n x byte item id (ObjectDef,
 * the buy tabs 0-2), byte n + n x byte gear id (ChanceObjectDef, the buy tab 3).
 */
public final class Transaction {
	public byte id;
	public String faceName;
	public Vector offers = new Vector();
	public Vector items = new Vector();

	public Transaction(DataInputStream in) {
		try {
			id = in.readByte();
			faceName = in.readUTF();
			for (int n = in.readByte(); n > 0; n--) {
				offers.addElement(MainCanvas.instance.gameData.loadThing(in.readByte()));
			}
			for (int n = in.readByte(); n > 0; n--) {
				items.addElement(MainCanvas.instance.gameData.loadEquipment(in.readByte()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
