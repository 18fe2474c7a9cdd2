package unnamed;

import core.MenuPainter;
import core.BattleUnit;
import core.GameScreen;
import core.GameUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class StageObject {
	public byte index;
	public byte type;
	private byte frame;
	private short offsetX;
	private short offsetY;
	public byte dataA;
	public byte dataB;
	public byte dataC;
	public byte dataD;
	public byte dataE;
	public byte dataF;
	public byte dataG;
	public byte dataH;
	private boolean animated;
	private byte interval;
	public boolean flagK;
	public boolean flagL;
	public boolean flagM;
	public boolean flagN;
	private byte maxCount;
	private boolean completeOnAny;
	private byte[][] triggers;
	public int counter;
	/**
	 * Shared by all instances and loaded once when the class initializes.
	 */
	public static Sprite stateIcon = GameUtils.loadSprite("/images/title/state_icon.png", 23, 1);
	{
		interval = 1;
		// A maxCount of -1 means no count limit. An interval of 1 makes an animated object act on
		// every update.
		maxCount = -1;
	}

	public StageObject(int index, DataInputStream stream) {
		this.index = (byte) index;
		read(stream);
	}

	/**
	 * Every read, including the discarded ones, must stay in this order to keep the stream aligned
	 * with the record layout.
	 */
	private void read(DataInputStream stream) {
		try {
			type = stream.readByte();
			frame = stream.readByte();
			offsetX = stream.readShort();
			offsetY = stream.readShort();
			dataA = stream.readByte();
			dataB = stream.readByte();
			dataC = stream.readByte();
			dataD = stream.readByte();
			dataE = stream.readByte();
			dataF = stream.readByte();
			dataG = stream.readByte();
			dataH = stream.readByte();
			// These values are read only to advance the stream.
			stream.readByte();
			stream.readByte();
			stream.readByte();
			animated = stream.readBoolean();
			interval = stream.readByte();
			stream.readInt();
			stream.readBoolean();
			stream.readByte();
			stream.readByte();
			stream.readBoolean();
			stream.readBoolean();
			stream.readBoolean();
			flagK = stream.readBoolean();
			flagL = stream.readBoolean();
			flagM = stream.readBoolean();
			flagN = stream.readBoolean();
			maxCount = stream.readByte();
			completeOnAny = stream.readBoolean();
			// Each trigger is two bytes: a flag index and a state, where 1 marks it active.
			triggers = new byte[stream.readByte()][2];
			for (int i = 0; i < triggers.length; i++) {
				stream.readFully(triggers[i]);
			}
			stream.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		stateIcon.setFrame(frame);
		stateIcon.setPosition(x, y);
		stateIcon.paint(graphics);
	}

	public final boolean isFinished(boolean checkAny) {
		// Finished once counter reaches a non-negative maxCount; before that, only when checkAny
		// and completeOnAny are both set. For example, maxCount 3 with counter 3 gives true.
		if (maxCount < 0 || counter < maxCount) {
			if (checkAny && completeOnAny) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	public final void update(BattleUnit unit) {
		Sprite positiveDigits = GameUtils.loadSprite("/images/title/number_1.png",
				10, 1);
		Sprite negativeDigits = GameUtils.loadSprite("/images/title/number_2.png",
				10, 1);
		// Acts only when counter is a multiple of interval, so interval must be nonzero. For
		// example, interval 2 acts at counts 0, 2 and 4.
		if (animated && counter % interval == 0) {
			// Applies the negated offsets to the character.
			unit.unit.changeHp(-offsetX);
			unit.unit.changeMp(-offsetY);
			int x = unit.getPixelX() + GameScreen.scrollX;
			int y = unit.getPixelY() + GameScreen.scrollY;
			// Only one number is drawn: offsetX when it is nonzero, otherwise offsetY. Negative
			// values use the number_2 digits.
			if (offsetX != 0) {
				if (offsetX < 0) {
					MenuPainter.drawNumber(negativeDigits, offsetX, x, y);
				} else {
					MenuPainter.drawNumber(positiveDigits, offsetX, x, y);
				}
			} else {
				if (offsetY < 0) {
					MenuPainter.drawNumber(negativeDigits, offsetY, x, y);
				} else {
					MenuPainter.drawNumber(positiveDigits, offsetY, x, y);
				}
			}
			// A unit that is inactive after the change leaves the battle.
			if (!unit.hasSoldiers()) {
				GameScreen.current.enemyList.removeUnit(unit);
			}
		}
	}

	public final boolean hasTrigger(int flagIndex) {
		byte[] trigger;
		for (int i = 0; i < triggers.length; i++) {
			// Matches only triggers whose state byte is 1.
			if ((trigger = triggers[i])[0] == flagIndex && trigger[1] == 1) {
				return true;
			}
		}
		return false;
	}
}
