/*
 * Builds a list of battle units from a stream: a byte count followed by that many player
 * templates. Each template is turned into a BattleUnit tagged with this list's index and its own
 * position.
 */
package unnamed;

import core.BattleUnit;
import core.GameScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ItemList {
	public int index;
	public Vector items;

	public ItemList(int index, DataInputStream stream) {
		items = new Vector();
		this.index = index;
		read(stream);
	}

	private void read(DataInputStream stream) {
		try {
			byte entryCount = stream.readByte();
			for (int i = 0; i < entryCount; i++) {
				PlayerTemplate template = new PlayerTemplate(this, stream);
				// The unit receives the list index and the entry position as bytes, so entry 2 in
				// list 1 gets (1, 2).
				items.addElement(new BattleUnit(GameScreen.current, (byte) index, (byte) i,
						template.createPlayer()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
