/*
 * Reads several groups of actions. Each pick runs one group, chosen by GameUtils.randomInt over
 * the group count, through StageEvent.
 */
package unnamed;

import core.GameUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class RandomTable {
	private Vector[] groups;

	public RandomTable(DataInputStream stream) {
		read(stream);
	}

	private void read(DataInputStream stream) {
		try {
			// The group count and each group's action count are single bytes, and each action is
			// preceded by its type byte.
			groups = new Vector[stream.readByte()];
			for (int i = 0; i < groups.length; i++) {
				groups[i] = new Vector();
				byte count = stream.readByte();
				for (int j = 0; j < count; j++) {
					StageEvent.addAction(groups[i], stream, stream.readByte());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void pickRandom(EventFlags context) {
		int index = GameUtils.randomInt(groups.length);
		StageEvent.runActions(groups[index], context);
	}
}
