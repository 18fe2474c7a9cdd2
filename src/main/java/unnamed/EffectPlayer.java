/*
 * Decodes a unit lookup key, a sprite index and an effect index. play finds the unit, gives it a
 * new sprite and optionally plays a map effect at its tile. The effect runs frame by frame and
 * blocks the calling thread until it ends.
 */
package unnamed;

import core.GameScreen;
import core.BattleUnit;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class EffectPlayer {
	private byte mode;
	private byte characterId;
	private byte team;
	private byte roleFlag;
	private byte spriteIndex;
	private byte effectIndex;

	public EffectPlayer(DataInputStream stream) {
		try {
			mode = stream.readByte();
			characterId = stream.readByte();
			team = stream.readByte();
			roleFlag = stream.readByte();
			spriteIndex = stream.readByte();
			effectIndex = stream.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void play() {
		BattleUnit unit;
		// A unit that is not on the map gets no effect.
		if ((unit = UnitFinder.find(mode, characterId, team, roleFlag)) == null) return;
		// The new sprite cuts the loaded character image into 40 by 52 pixel frames.
		unit.sprite = new Sprite(
				core.MainCanvas.instance.gameData.loadManImage(spriteIndex).getImage(),
				40, 52);
		// A negative effect index changes only the sprite.
		if (effectIndex >= 0) {
			MapEffect effect;
			(effect = core.MainCanvas.instance.gameData.loadMapEffect(effectIndex)).start(
					unit.tileX, unit.tileY);
			// Each delay entry is one frame: render the screen, advance the effect, flush to the
			// display, then sleep that entry's milliseconds. An interrupted sleep is printed and
			// the loop goes on.
			for (int i = 0; i < effect.delays.length; i++) {
				GameScreen.current.renderFrame();
				effect.step();
				((GameCanvas) GameScreen.current.context).flushGraphics();
				try {
					Thread.sleep(effect.delays[i]);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
