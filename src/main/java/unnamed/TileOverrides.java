/*
 * Decodes a byte-counted list of Options entries. apply writes each entry's loop flag as 1 or 0
 * into slot 5 of the battlefield tile state indexed by channel, then priority. It clears the
 * battlefield's active flag and animates a move for enabled entries.
 */
package unnamed;

import core.GameScreen;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileOverrides {
	private Options[] entries;

	public TileOverrides(DataInputStream stream) {
		read(stream);
	}

	private void read(DataInputStream stream) {
		try {
			entries = new Options[stream.readByte()];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new Options(this, stream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void apply() {
		for (int i = 0; i < entries.length; i++) {
			Options entry;
			if ((entry = entries[i]).loop) {
				(GameScreen.current.battlefield.tileState[entry.channel][entry.priority])[5] = 1;
			} else {
				(GameScreen.current.battlefield.tileState[entry.channel][entry.priority])[5] = 0;
			}
			GameScreen.current.battlefield.active = false;
			if (entry.enabled) {
				// The arguments are passed as priority then channel, the reverse of the order used
				// to index tileState.
				GameScreen.current.animateMove(entry.priority, entry.channel);
			}
		}
	}
}
