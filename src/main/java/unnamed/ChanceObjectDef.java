/*
 * Decodes one item record from a binary stream into its name, sprite frame, description, offsets,
 * stat bytes, slot type, price and a table of chance-based effects. The constructor reads the
 * whole record, so the stream must start at the record and is left just past it. draw paints one
 * frame of a shared Sprite, and applyChanceEffects rolls each effect row against its percentage
 * and adds or removes a status on a PlayerCharacter.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import core.GameUtils;

public final class ChanceObjectDef {
	public byte kind;
	
	public String name;
	
	public byte frame;
	public String description;
	
	public short offsetX;
	public short offsetY;
	
	public byte level;
	public byte cost;
	
	public byte power;
	public byte agility;
	public byte luck;
	public byte health;
	public byte armor;
	
	public short price;
	
	// slot type: two pieces of one type cannot both be worn
	public byte type;
	
	// each row: effect value, effect kind, chance in percent
	private byte[][] effects;
	
	public ChanceObjectDef(byte kind, DataInputStream in) {
		this.name = "";
		this.description = "";
		this.kind = kind;
		this.load(in);
	}
	
	private void load(DataInputStream in) {
		try {
			this.name = in.readUTF();
			this.frame = in.readByte();
			this.description = in.readUTF();
			
			this.offsetX = in.readShort();
			this.offsetY = in.readShort();
			
			this.level = in.readByte();
			this.cost = in.readByte();
			
			this.power = in.readByte();
			this.agility = in.readByte();
			this.luck = in.readByte();
			this.health = in.readByte();
			this.armor = in.readByte();
			
			this.type = in.readByte();
			
			// Read only to keep the stream aligned.
			in.readBoolean();
			
			this.price = in.readShort();
			// The stored price is doubled, for example 150 becomes 300. A value above 16383
			// wraps in the short.
			this.price <<= 1;
			
			// The row count is one signed byte, and each row is exactly three bytes filled by
			// readFully.
			this.effects = new byte[in.readByte()][3];
			
			for (int i = 0; i < this.effects.length; i++) {
				in.readFully(this.effects[i]);
			}
		} catch (IOException e) {
			// On a read error, fields read so far keep their values and the rest keep their
			// defaults.
			e.printStackTrace();
		}
	}
	
	public final void draw(Graphics g, Sprite image, int x, int y) {
		// Frames are offset by four, so a stored frame of 0 paints sprite frame 4.
		image.setFrame(this.frame + 4);
		image.setPosition(x, y);
		image.paint(g);
	}
	
	public final void applyChanceEffects(PlayerCharacter character) {
		for (int i = 0; i < effects.length; i++) {
			int roll = GameUtils.randomInt(100);
			// A row fires only when its chance byte exceeds the roll; with chance 30, a roll of 29
			// applies it and a roll of 30 skips it, and a chance of 0 or below never fires.
			if (effects[i][2] <= roll) continue;
			// Effect kinds other than 0 and 1 are ignored.
			switch (effects[i][1]) {
			case 0:
				character.addStatus(effects[i][0]);
				break;
			case 1:
				character.removeStatus(effects[i][0]);
				break;
			}
		}
	}
	
	public final String toString() {
		return this.name;
	}
}
