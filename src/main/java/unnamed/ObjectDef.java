/*
 * Decodes one item record from a binary stream: name, sprite frame, image path, description,
 * category, HP and MP changes, rarity, stat bytes, a halved price and a table of status effects.
 * The constructor reads the whole record in one pass, so field order here must match the stream
 * byte for byte. draw paints the stored frame of a Sprite, and applyEffects applies every effect
 * row to a PlayerCharacter without any random roll.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ObjectDef {
	public byte kind;
	
	public String name;
	
	public byte frame;
	public String imagePath;
	public String description;
	
	// 0, 1 = bag tabs, 2 = forging material
	public byte category;
	
	public short hpChange;
	public short mpChange;
	
	public byte level;
	public byte cost;
	
	public byte power;
	public byte agility;
	public byte luck;
	public byte health;
	public byte mana;
	public byte armor;
	
	public short price;
	public byte rarity;
	
	// each row: effect value, effect kind
	private byte[][] effects;
	
	public ObjectDef(byte kind, DataInputStream in) {
		this.name = "";
		this.description = "";
		this.imagePath = "";
		this.kind = kind;
		this.load(in);
	}
	
	private void load(DataInputStream in) {
		try {
			this.name = in.readUTF();
			this.frame = in.readByte();
			this.imagePath = in.readUTF();
			this.description = in.readUTF();

			this.category = in.readByte();
			
			this.hpChange = in.readShort();
			this.mpChange = in.readShort();
			
			this.rarity = in.readByte();
			this.level = in.readByte();
			this.cost = in.readByte();
			
			this.power = in.readByte();
			this.agility = in.readByte();
			this.luck = in.readByte();
			this.health = in.readByte();
			this.mana = in.readByte();
			this.armor = in.readByte();
			
			// Read only to keep the stream aligned.
			in.readBoolean();
			
			this.price = in.readShort();
			
			// The stored price is halved, for example 300 becomes 150. Odd values lose the
			// remainder, so 7 becomes 3.
			this.price >>= 1;
			
			// These two bytes are consumed and discarded so that the effect count that follows is
			// read from the right place.
			in.readByte();
			in.readByte();
			
			// Each effect row is two bytes, value then kind, filled by readFully; the count is one
			// signed byte.
			this.effects = new byte[in.readByte()][2];
			
			for (int i = 0; i < this.effects.length; i++) {
				in.readFully(this.effects[i]);
			}
		} catch (IOException e) {
			// A read error leaves the remaining fields at the values set in the constructor or
			// their defaults.
			e.printStackTrace();
		}
	}
	
	public final void draw(Graphics g, Sprite image, int x, int y) {
		// The stored frame is used unchanged as the sprite frame index.
		image.setFrame(this.frame);
		image.setPosition(x, y);
		image.paint(g);
	}
	
	public final void applyEffects(PlayerCharacter character) {
		for (int i = 0; i < this.effects.length; i++) {
			// Every row is applied; kind 0 adds the status given by the value, kind 1 removes it,
			// and other kinds do nothing.
			switch (this.effects[i][1]) {
			case 0:
				character.addStatus(this.effects[i][0]);
				break;
			case 1:
				character.removeStatus(this.effects[i][0]);
				break;
			}
		}
	}
	
	public final String toString() {
		return this.name;
	}
}
