/*
 * Describes a status-like object decoded from a stream: stat bonuses, HP and MP drains, a count
 * limit and immunity pairs. update applies the drains on periodic ticks and draws the amount at
 * the unit. isFinished compares counter with maxCount; counter is public and is not advanced here.
 * blocksStatus checks the immunity list, and paint draws this object's frame from a shared icon
 * sprite.
 */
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
	private short hpDrain;
	private short mpDrain;
	public byte attackBonus;
	public byte defenseBonus;
	public byte magicBonus;
	public byte speedBonus;
	public byte fireBonus;
	public byte iceBonus;
	public byte thunderBonus;
	public byte luckBonus;
	private boolean periodic;
	private byte interval;
	public boolean preventsAction;
	public boolean flagL;
	public boolean flagM;
	public boolean flagN;
	private byte maxCount;
	private boolean completeOnAny;
	private byte[][] immunities;
	public int counter;
	/**
	 * One sprite is shared by every instance. paint sets its frame and position just before each
	 * draw.
	 */
	public static Sprite stateIcon = GameUtils.loadSprite("/images/title/state_icon.png", 23, 1);
	{
		interval = 1;
		// A maxCount of -1 means no count limit. An interval of 1 makes a periodic object act on
		// every update.
		maxCount = -1;
	}

	public StageObject(int index, DataInputStream stream) {
		this.index = (byte) index;
		read(stream);
	}

	private void read(DataInputStream stream) {
		try {
			type = stream.readByte();
			frame = stream.readByte();
			hpDrain = stream.readShort();
			mpDrain = stream.readShort();
			attackBonus = stream.readByte();
			defenseBonus = stream.readByte();
			magicBonus = stream.readByte();
			speedBonus = stream.readByte();
			fireBonus = stream.readByte();
			iceBonus = stream.readByte();
			thunderBonus = stream.readByte();
			luckBonus = stream.readByte();
			// These values are read and discarded, but they must still be consumed so later fields
			// and later records stay aligned in the stream.
			stream.readByte();
			stream.readByte();
			stream.readByte();
			periodic = stream.readBoolean();
			interval = stream.readByte();
			// These reads are likewise discarded only to keep the stream position correct.
			stream.readInt();
			stream.readBoolean();
			stream.readByte();
			stream.readByte();
			stream.readBoolean();
			stream.readBoolean();
			stream.readBoolean();
			preventsAction = stream.readBoolean();
			flagL = stream.readBoolean();
			flagM = stream.readBoolean();
			flagN = stream.readBoolean();
			maxCount = stream.readByte();
			completeOnAny = stream.readBoolean();
			// Each immunity is two bytes: a status id and a state, where 1 marks it active.
			immunities = new byte[stream.readByte()][2];
			for (int i = 0; i < immunities.length; i++) {
				stream.readFully(immunities[i]);
			}
			// A final boolean ends each record and is consumed without being stored.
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

	/**
	 * With maxCount 3, a counter of 3 returns true. With maxCount -1, the count never finishes the
	 * object; it finishes only when checkAny and completeOnAny are both set.
	 */
	public final boolean isFinished(boolean checkAny) {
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
		// The drain fires when counter is a multiple of interval, so with an interval of 3 it
		// fires at counters 0, 3, 6 and so on.
		if (periodic && counter % interval == 0) {
			// Applies the negated drains to the character.
			unit.unit.changeHp(-hpDrain);
			unit.unit.changeMp(-mpDrain);
			// The screen position is the unit's pixel position plus the current scroll offsets.
			int x = unit.getPixelX() + GameScreen.scrollX;
			int y = unit.getPixelY() + GameScreen.scrollY;
			// Only one number is drawn: hpDrain when it is nonzero, otherwise mpDrain. Negative
			// values use the number_2 digits.
			if (hpDrain != 0) {
				if (hpDrain < 0) {
					MenuPainter.drawNumber(negativeDigits, hpDrain, x, y);
				} else {
					MenuPainter.drawNumber(positiveDigits, hpDrain, x, y);
				}
			} else {
				if (mpDrain < 0) {
					MenuPainter.drawNumber(negativeDigits, mpDrain, x, y);
				} else {
					MenuPainter.drawNumber(positiveDigits, mpDrain, x, y);
				}
			}
			// A unit that is inactive after the change leaves the battle.
			if (!unit.isAlive()) {
				GameScreen.current.battleScreen.removeUnit(unit);
			}
		}
	}

	public final boolean blocksStatus(int statusId) {
		byte[] immunity;
		// The scan returns on the first matching active pair, so a duplicate status id changes
		// nothing.
		for (int i = 0; i < immunities.length; i++) {
			// Matches only immunities whose state byte is 1.
			if ((immunity = immunities[i])[0] == statusId && immunity[1] == 1) {
				return true;
			}
		}
		return false;
	}
}
