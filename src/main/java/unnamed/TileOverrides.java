package unnamed;

import core.Scene;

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

	/**
	 * For each entry, writes 1 or 0 from loop into slot 5 of the tile at [channel][priority]. The
	 * tile is redrawn only when the entry is enabled.
	 */
	public final void apply() {
		for (int i = 0; i < entries.length; i++) {
			Options entry;
			if ((entry = entries[i]).loop) {
				(Scene.map.tileData.tiles[entry.channel][entry.priority])[5] = 1;
			} else {
				(Scene.map.tileData.tiles[entry.channel][entry.priority])[5] = 0;
			}
			// Cleared after every entry, not once after the loop.
			Scene.map.tileData.dirty = false;
			if (entry.enabled) {
				Scene.map.refreshTile(entry.priority, entry.channel);
			}
		}
	}
}
