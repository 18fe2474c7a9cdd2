package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Event step that stops map following and centers the view on the piece found by the four stored
 * bytes.
 */
public final class ScrollTarget {
	private byte mapX;
	private byte mapY;
	private byte layer;
	private byte index;

	public ScrollTarget(DataInputStream dis) {
		try {
			this.mapX = dis.readByte();
			this.mapY = dis.readByte();
			this.layer = dis.readByte();
			this.index = dis.readByte();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void scrollToTarget() {
		// Following stays off even when no piece is found.
		core.GameScreen.current.battlefield.active = false;

		core.BattleUnit target = UnitFinder.find(mapX, mapY, layer, index);

		if (target != null) {
			core.GameScreen.current.animateMove(target.tileX, target.tileY);
		}
	}
}
