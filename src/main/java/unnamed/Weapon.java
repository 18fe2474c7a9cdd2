/*
 * Decodes a weapon record from a stream, then manages its sprite and its upgrades. getSprite
 * shares one Sprite among weapons whose image paths match, where the path is built from the folder
 * and the current level, and it loads and registers this weapon in the given Vector only when no
 * match exists. upgrade adds one experience point while it is below the level's threshold and
 * moves up a level at the threshold, up to level 6. If a material is given, upgrade also adds that
 * material's stat bytes to eight weapon stats.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import core.GameUtils;

public final class Weapon {
	public int id;
	
	public String name;
	public String variant;
	public String description;
	private String folder;
	
	public byte type;
	
	public byte level;
	public byte experience;
	
	public byte damage;
	public byte accuracy;
	public byte armor;
	
	public byte critical;
	public byte stun;
	public byte knockback;
	public byte heal;
	public byte durability;
	
	public Sprite sprite = null;
	
	public Weapon(int id, DataInputStream in) {
		this.name = "";
		this.variant = "";
		this.description = "";
		this.folder = "";
		
		this.id = id;
		
		try {
			this.name = in.readUTF();
			this.type = in.readByte();
			this.variant = in.readUTF();
			this.folder = in.readUTF();
			this.description = in.readUTF();
			
			this.level = in.readByte();
			this.experience = in.readByte();
			this.damage = in.readByte();
			this.accuracy = in.readByte();
			this.armor = in.readByte();
			
			this.critical = in.readByte();
			this.stun = in.readByte();
			this.knockback = in.readByte();
			this.heal = in.readByte();
			this.durability = in.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// reuses the sprite of an already loaded weapon with the same image
	public final Sprite getSprite(Vector resources) {
		Weapon shared = null;
		
		// The first matching entry wins; later entries are skipped once one is found, and this
		// weapon matches itself if it is already registered.
		for (int i = 0; i < resources.size(); i++) {
			if (shared != null) continue;
			Weapon other = (Weapon)resources.elementAt(i);
			
			if (buildImagePath().equals(other.buildImagePath())) {
				shared = other;
			}
		}
		
		Sprite result = null;
		
		if (shared != null) {
			// A shared sprite is returned without being stored in this weapon's own sprite field.
			result = shared.sprite;
		} else {
			Image image = GameUtils.loadImage(buildImagePath());
			
			// Each of types 0 to 2 splits the image into six equal frames across its width, so a
			// 192 by 32 image gives 32 by 32 frames; any other type leaves sprite unchanged, yet
			// the weapon is still registered.
			switch (type) {
			case 0:
				this.sprite = new Sprite(image, image.getWidth() / 6, image.getHeight());
				break;
			case 1:
				this.sprite = new Sprite(image, image.getWidth() / 6, image.getHeight());
				break;
			case 2:
				this.sprite = new Sprite(image, image.getWidth() / 6, image.getHeight());
				break;
			}
			
			resources.addElement(this);
			result = this.sprite;
		}
		
		return result;
	}
	
	/**
	 * The level is appended as a decimal number, so folder "sword" at level 3 gives
	 * "/images/weapon/sword3.png"; a level change therefore changes which image a weapon shares.
	 */
	private String buildImagePath() {
		StringBuffer sb = new StringBuffer();
		sb.append("/images/weapon/");
		sb.append(this.folder);
		sb.append(this.level);
		sb.append(".png");
		
		return sb.toString();
	}
	
	/**
	 * Types 0 and 2 give range 2, type 1 gives 100, and any other type gives 0.
	 */
	public final int getRange() {
		switch (type) {
		case 0:
			return 2;
		case 1:
			return 100;
		case 2:
			return 2;
		}

		return 0;
	}
	
	/**
	 * Outside levels 1 to 6 the threshold is 0, so a weapon with nonnegative experience cannot be
	 * upgraded.
	 */
	public final boolean canUpgrade() {
		return experience < getExperienceNeeded();
	}
	
	private int getExperienceNeeded() {
		switch (level) {
		case 1:
			return 12;
		case 2:
			return 10;
		case 3:
			return 8;
		case 4:
			return 6;
		case 5:
			return 5;
		case 6:
			return 5;
		}
		
		return 0;
	}
	
	public final void upgrade(ObjectDef material) {
		if (canUpgrade()) {
			experience++;
			// At level 1 the threshold is 12, so experience 11 becomes 12, resets to 0 and the
			// level becomes 2; at level 6 experience stops at 5 and canUpgrade then returns false.
			if (experience >= getExperienceNeeded() && level < 6) {
				experience = 0;
				level++;
			}
		
			// Material fields map in order to level to damage, cost to accuracy, power to armor,
			// agility to critical, luck to stun, health to knockback, mana to heal and armor to
			// durability. A positive bonus is cut so the sum stays at most 127, for example damage
			// 120 plus 10 gives 127. A stat below 1 afterwards is raised to 1, so a stat starting
			// in 1 to 127 stays in that range.
			if (material != null) {
				int bonus = material.level;
				if (bonus > 0) {
					if (damage + bonus > 127) bonus = 127 - damage;
				}
				
				damage += bonus;
				if (damage < 1) damage = 1;
				
				bonus = material.cost;
				if (bonus > 0) {
					if (accuracy + bonus > 127) bonus = 127 - accuracy;
				}
				
				accuracy += bonus;
				if (accuracy < 1) accuracy = 1;
				
				bonus = material.power;
				if (bonus > 0) {
					if (armor + bonus > 127) bonus = 127 - armor;
				}
				
				armor += bonus;
				if (armor < 1) armor = 1;
				
				bonus = material.agility;
				if (bonus > 0) {
					if (critical + bonus > 127) bonus = 127 - critical;
				}
				
				critical += bonus;
				if (critical < 1) critical = 1;
				
				bonus = material.luck;
				if (bonus > 0) {
					if (stun + bonus > 127) bonus = 127 - stun;
				}
				
				stun += bonus;
				if (stun < 1) stun = 1;
				
				bonus = material.health;
				if (bonus > 0) {
					if (knockback + bonus > 127) bonus = 127 - knockback;
				}
				
				knockback += bonus;
				if (knockback < 1) knockback = 1;
				
				bonus = material.mana;
				if (bonus > 0) {
					if (heal + bonus > 127) bonus = 127 - heal;
				}
				
				heal += bonus;
				if (heal < 1) heal = 1;
				
				bonus = material.armor;
				if (bonus > 0) {
					if (durability + bonus > 127) bonus = 127 - durability;
				}
				
				durability += bonus;
				if (durability < 1) durability = 1;
			}
		}
	}
}
