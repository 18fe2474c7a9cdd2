/*
 * Holds one character's stats, HP and MP, experience, equipment slots, learned skills, active
 * statuses and weapon. The constructor reads the fixed definition from a stream and resolves
 * vocation, weapon, equipment and innate status through MainCanvas.instance.gameData. saveTo and
 * loadFrom then write and read only the changing state, in one field order that both must keep.
 * Effective stats are summed on demand from the base value, status bonuses and ChanceObjectDef
 * equipment bonuses. HP and status changes go through refreshStatusLevel to keep statusLevel
 * current, and levelUp rolls gains from the vocation, recording them in one mode so undoLevelUp
 * can reverse them.
 */
package unnamed;

import core.BattleUnit;
import core.GameMIDlet;
import core.GameScreen;
import core.GameUtils;
import core.MainCanvas;
import core.MenuPainter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public final class PlayerCharacter {

	public int typeId;

	public String name;

	public String title;

	/**
	 * Starts from the definition stream; changed by levelUp, undoLevelUp and setLevel.
	 */
	private byte level;

	public byte unitClass;

	/**
	 * Base maximum without equipment; getMaxHp adds ChanceObjectDef bonuses, and levelUp caps this
	 * at 9999.
	 */
	private short maxHp;

	private short maxMp;

	public byte attack;

	/**
	 * Base value for getDefense, not getMagicPower.
	 */
	public byte magic;

	/**
	 * Base value for getMagicPower.
	 */
	public byte skill;

	public byte speed;

	/**
	 * The three affinities compete in getElementType; the highest picks the element.
	 */
	public byte fireAffinity;

	public byte iceAffinity;

	public byte thunderAffinity;

	public byte evade;

	private byte baseLuck;

	public byte growth;

	public byte qiRecovery;

	/**
	 * Holds four equipment ids only while the constructor runs; -1 marks an empty slot, and the
	 * array is released afterwards.
	 */
	private byte[] slotIndexes;

	public byte aiId;

	public byte baseMagic;

	public byte baseSpeed;

	/**
	 * Read as a skill id by getAccessory.
	 */
	private byte accessoryId;

	public byte baseEvade;

	public byte initialSkill;

	public byte initialAgility;

	public byte initialGuard;

	private byte manImageId;

	/**
	 * Kept outside statuses; addStatus uses it only to refuse matching statuses.
	 */
	private StageObject innateStatus;

	/**
	 * Six entries; null is an empty slot, otherwise an ObjectDef or a ChanceObjectDef.
	 */
	public Vector equipment;

	/**
	 * Kept between 0 and 99 by gainExp, which turns each full 100 into a level.
	 */
	private int exp;

	private int hp;

	private int mp;

	/**
	 * Newest first; addStatus trims the list to three, while loadFrom appends without that limit.
	 */
	public Vector statuses;

	/**
	 * Entries are matched against RoleTemplate.traitNames with equals.
	 */
	public Vector traits;

	public Vector skills;

	public RoleTemplate vocation;

	public Weapon weapon;

	public byte statusLevel;

	/**
	 * Created only when MainCanvas.isPirated is set; holds one nine-byte array of gains per silent
	 * levelUp.
	 */
	public Stack levelHistory;

	public boolean sawThrough;

	/**
	 * Reads the definition fields in a fixed order. On IOException the trace is printed and
	 * construction goes on with whatever was read, so the later fields keep their defaults.
	 */
	public PlayerCharacter(int id, DataInputStream in) {
		this.equipment = new Vector();
		this.slotIndexes = new byte[4];
		this.statuses = new Vector();
		this.traits = new Vector();
		this.skills = new Vector();
		this.statusLevel = 0;
		this.typeId = id;
		// If the stream fails before readFully, these markers keep every slot empty in the loop
		// below.
		this.slotIndexes[0] = -1;
		this.slotIndexes[1] = -1;
		this.slotIndexes[2] = -1;
		this.slotIndexes[3] = -1;
		if (MainCanvas.isPirated) {
			this.levelHistory = new Stack();
		}
		try {
			this.name = in.readUTF();
			this.title = in.readUTF();
			this.level = in.readByte();
			this.unitClass = in.readByte();
			this.maxHp = in.readShort();
			this.maxMp = in.readShort();
			// A new character starts at full HP and MP, using the base maxima only.
			this.hp = this.maxHp;
			this.mp = this.maxMp;
			this.attack = in.readByte();
			this.magic = in.readByte();
			this.skill = in.readByte();
			this.speed = in.readByte();
			this.fireAffinity = in.readByte();
			this.iceAffinity = in.readByte();
			this.thunderAffinity = in.readByte();
			this.evade = in.readByte();
			this.baseLuck = in.readByte();
			this.growth = in.readByte();
			// MP regained at the start of each round.
			this.qiRecovery = in.readByte();
			this.vocation = MainCanvas.instance.gameData.loadVocation(in.readByte());
			// Skills and statuses the vocation grants are applied as soon as it is known, with the
			// silent flag.
			this.vocation.learnSkills(this, false);
			this.vocation.applyStatuses(this, false);
			in.readFully(this.slotIndexes);
			this.weapon = MainCanvas.instance.gameData.loadWeapon(in.readByte());
			this.aiId = in.readByte();
			this.baseMagic = in.readByte();
			this.baseSpeed = in.readByte();
			this.accessoryId = in.readByte();
			this.baseEvade = in.readByte();
			this.initialSkill = in.readByte();
			this.initialAgility = in.readByte();
			this.initialGuard = in.readByte();
			this.manImageId = in.readByte();
			// This byte is read and discarded to keep the following fields aligned.
			in.readByte();
			byte innateStatusId = in.readByte();
			// An id of 0 or below means the character has no innateStatus.
			if (innateStatusId > 0) {
				this.innateStatus = MainCanvas.instance.gameData.loadState(innateStatusId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// setElementAt needs the index to already exist, so six nulls are added first; only the
		// first four are filled from slotIndexes.
		for (int i = 0; i < 6; ++i) {
			this.equipment.addElement(null);
		}
		for (int i = 0; i < this.slotIndexes.length; ++i) {
			if (this.slotIndexes[i] >= 0) {
				this.equipment.setElementAt(MainCanvas.instance.gameData.loadEquipment(this.slotIndexes[i]), i);
			}
		}
		this.slotIndexes = null;
	}

	/**
	 * Writes only state that changes in play. Name, title, traits and the other definition fields
	 * are not written, so loadFrom must run on an object already built by the constructor.
	 */
	public final void saveTo(DataOutputStream out) {
		try {
			out.writeInt(this.typeId);
			out.writeByte(this.level);
			out.writeInt(this.exp);
			out.writeShort(this.maxHp);
			out.writeShort(this.maxMp);
			out.writeShort(this.hp);
			out.writeShort(this.mp);
			out.writeByte(this.attack);
			out.writeByte(this.magic);
			out.writeByte(this.skill);
			out.writeByte(this.speed);
			out.writeByte(this.fireAffinity);
			out.writeByte(this.iceAffinity);
			out.writeByte(this.thunderAffinity);
			out.writeByte(this.vocation.id);
			for (int i = 0; i < this.equipment.size(); ++i) {
				Object item = this.equipment.elementAt(i);
				if (item != null) {
					if (item instanceof ObjectDef) {
						ObjectDef thing = (ObjectDef) item;
						// Each slot is saved as a tag: -1 for empty, 0 for an ObjectDef or 1 for
						// a ChanceObjectDef. Tags 0 and 1 are followed by the item's id byte.
						out.writeByte(0);
						out.writeByte(thing.kind);
					} else if (item instanceof ChanceObjectDef) {
						ChanceObjectDef equipmentDef = (ChanceObjectDef) item;
						out.writeByte(1);
						out.writeByte(equipmentDef.kind);
					}
				} else {
					out.writeByte(-1);
				}
			}
			// Skill and status counts are each written as a single byte.
			out.writeByte(this.skills.size());
			for (int i = 0; i < this.skills.size(); ++i) {
				out.writeByte(((Skill) this.skills.elementAt(i)).index);
			}
			out.writeByte(this.statuses.size());
			for (int i = 0; i < this.statuses.size(); ++i) {
				StageObject status = (StageObject) this.statuses.elementAt(i);
				// The status index is followed by its counter, so loadFrom can restore the
				// remaining progress.
				out.writeByte(status.index);
				out.writeInt(status.counter);
			}
			Weapon weapon = this.weapon;
			try {
				out.writeInt(weapon.id);
				out.writeByte(weapon.level);
				out.writeByte(weapon.experience);
				out.writeByte(weapon.damage);
				out.writeByte(weapon.accuracy);
				out.writeByte(weapon.armor);
				out.writeByte(weapon.critical);
				out.writeByte(weapon.stun);
				out.writeByte(weapon.knockback);
				out.writeByte(weapon.heal);
				out.writeByte(weapon.durability);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors saveTo field for field. Exceptions other than those from the weapon block end the
	 * load and show their message.
	 */
	public final void loadFrom(DataInputStream in) {
		try {
			this.typeId = in.readInt();
			this.level = in.readByte();
			this.exp = in.readInt();
			this.maxHp = in.readShort();
			this.maxMp = in.readShort();
			this.hp = in.readShort();
			this.mp = in.readShort();
			this.attack = in.readByte();
			this.magic = in.readByte();
			this.skill = in.readByte();
			this.speed = in.readByte();
			this.fireAffinity = in.readByte();
			this.iceAffinity = in.readByte();
			this.thunderAffinity = in.readByte();
			// Reloading the vocation applies its skills and statuses again before the saved skills
			// are added.
			this.vocation = MainCanvas.instance.gameData.loadVocation(in.readByte());
			this.vocation.learnSkills(this, false);
			this.vocation.applyStatuses(this, false);
			// Reads one tag per existing slot, which matches saveTo as long as both objects hold
			// six slots.
			for (int i = 0; i < this.equipment.size(); ++i) {
				switch (in.readByte()) {
				case -1: {
					this.equipment.setElementAt(null, i);
					break;
				}
				case 0: {
					this.equipment.setElementAt(MainCanvas.instance.gameData.loadThing(in.readByte()), i);
					break;
				}
				case 1: {
					this.equipment.setElementAt(MainCanvas.instance.gameData.loadEquipment(in.readByte()), i);
					break;
				}
				}
			}
			byte itemCount = in.readByte();
			for (int i = 0; i < itemCount; ++i) {
				// addSkill skips duplicates, so repeated ids in the save collapse into one entry.
				this.addSkill(in.readByte());
			}
			// Loaded statuses are appended to the list as it stands, skipping the block checks and
			// three-entry cap of addStatus.
			byte statusCount = in.readByte();
			for (int i = 0; i < statusCount; ++i) {
				StageObject status = MainCanvas.instance.gameData.loadState(in.readByte());
				status.counter = in.readInt();
				this.statuses.addElement(status);
			}
			// Recomputed here because HP and statuses have both changed.
			this.refreshStatusLevel();
			Weapon weapon = this.weapon;
			try {
				weapon.id = in.readInt();
				weapon.level = in.readByte();
				weapon.experience = in.readByte();
				weapon.damage = in.readByte();
				weapon.accuracy = in.readByte();
				weapon.armor = in.readByte();
				weapon.critical = in.readByte();
				weapon.stun = in.readByte();
				weapon.knockback = in.readByte();
				weapon.heal = in.readByte();
				weapon.durability = in.readByte();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		} catch (Exception e) {
			MenuPainter.showMessage(e.getMessage());
		}
	}

	public final ImageAsset getManImage() {
		return MainCanvas.instance.gameData.loadManImage(this.manImageId);
	}

	/**
	 * Does nothing if a skill with that index is already known.
	 */
	public final void addSkill(int skillId) {
		if (findSkill(skillId) == null) {
			this.skills.addElement(MainCanvas.instance.gameData.loadSkill(skillId));
		}
	}

	/**
	 * Removes only the first skill whose index matches.
	 */
	public final void removeSkill(int skillId) {
		for (int i = 0; i < this.skills.size(); ++i) {
			Skill skill = (Skill) this.skills.elementAt(i);
			if (skill.index == skillId) {
				this.skills.removeElementAt(this.skills.indexOf(skill));
				break;
			}
		}
	}

	public final int getLevel() {
		return this.level;
	}

	/**
	 * Calls levelUp once per level gained, then sets the level directly. From 3 to 5, levelUp runs
	 * twice; if newLevel is lower, no stats change and only the level drops. The final assignment
	 * holds even when levelUp stops at the maximum level.
	 */
	public final void setLevel(byte newLevel) {
		int levelsToAdd = newLevel - this.level;
		for (int i = 0; i < levelsToAdd; ++i) {
			this.levelUp(false);
		}
		this.level = newLevel;
	}

	public final void gainExp(int amount, BattleUnit battleUnit) {
		String msg = "\u7ecf\u9a8c\u503c\uff1a";
		// When GameMIDlet.isUnlocked(4), the amount is doubled and the message changes.
		if (GameMIDlet.isUnlocked(4)) {
			msg = "\u53cc\u500d\u7ecf\u9a8c\u503c\uff1a";
			amount <<= 1;
		}
		MenuPainter.showMessageAt(msg + String.valueOf(amount), GameUtils.centerY(GameUtils.getFontHeight()));
		this.exp += amount;
		// Each 100 points gives one level and the rest is kept. With exp 80 and amount 250, exp
		// becomes 330, so three levels are gained and exp is left at 30.
		int levelCount = this.exp / 100;
		this.exp = (byte) (this.exp % 100);
		Sprite spr = GameUtils.loadSprite("/images/title/lvup.png", 3, 1);
		for (int j = 0; j < levelCount; ++j) {
			// Plays the level-up sprite at the unit's screen position, made from its pixel
			// position plus the scroll offset.
			MenuPainter.animateLetters(spr, battleUnit.getPixelX() + GameScreen.scrollX, battleUnit.getPixelY() + GameScreen.scrollY);
			this.levelUp(true);
		}
	}

	/**
	 * Returns early in two cases: a status matching statusId is already present, or innateStatus
	 * matches it. A refreshable status with the same abilityId has its remaining reset to 0
	 * instead of being added again.
	 */
	public final void addStatus(byte statusId) {
		// Loaded before the checks so its index and flagL can be compared below.
		StageObject newStatus = MainCanvas.instance.gameData.loadState(statusId);
		for (int i = 0; i < this.statuses.size(); ++i) {
			StageObject status = (StageObject) this.statuses.elementAt(i);
			if (status.blocksStatus(statusId)) {
				return;
			}
		}
		if (this.innateStatus != null && this.innateStatus.blocksStatus(statusId)) {
			return;
		}
		for (int i = 0; i < this.statuses.size(); ++i) {
			StageObject status = (StageObject) this.statuses.elementAt(i);
			if (status.index == newStatus.index) {
				if (newStatus.flagL) {
					status.counter = 0;
				}
				return;
			}
		}
		// Inserting at the front and trimming to three drops the oldest entry when a fourth
		// arrives.
		this.statuses.insertElementAt(newStatus, 0);
		if (this.statuses.size() > 3) {
			this.statuses.setSize(3);
		}
		this.refreshStatusLevel();
	}

	/**
	 * Sets statusLevel to 4 when HP is below 20% of the base maxHp, otherwise 0. The highest
	 * status level then wins. For example, with maxHp 250 and hp 49: 4900 < 5000, so the level is
	 * 4. When Resources.isBlocked() is true, the previous value is kept.
	 */
	private void refreshStatusLevel() {
		StageObject status = null;
		if (Resources.isBlocked()) {
			return;
		}
		if (this.hp * 100 < this.maxHp * 20) {
			this.statusLevel = 4;
		} else {
			this.statusLevel = 0;
		}
		for (int i = 0; i < this.statuses.size(); ++i) {
			status = (StageObject) this.statuses.elementAt(i);
			if (status.type > this.statusLevel) {
				this.statusLevel = status.type;
			}
		}
	}

	/**
	 * Unlike changeHp, the value is stored without clamping.
	 */
	public final void setHp(int value) {
		this.hp = value;
		this.refreshStatusLevel();
	}

	public final int getHp() {
		return this.hp;
	}

	public final void setMp(int value) {
		this.mp = value;
		this.refreshStatusLevel();
	}

	public final int getMp() {
		return this.mp;
	}

	/**
	 * Changes the base value, kept as a short, with no 9999 cap.
	 */
	public final void addMaxHp(int amount) { this.maxHp = (short) (this.maxHp + amount); }

	public final void addMaxMp(int amount) { this.maxMp = (short) (this.maxMp + amount); }

	/**
	 * Clamps to getMaxHp, which includes equipment. Statuses are cleared only when the change goes
	 * below zero: with hp 10, -10 leaves hp 0 with statuses kept, while -11 clamps to 0 and clears
	 * them.
	 */
	public final void changeHp(int amount) {
		this.hp += amount;
		if (this.hp > this.getMaxHp()) {
			this.hp = this.getMaxHp();
		}
		if (this.hp < 0) {
			this.hp = 0;
			this.clearStatuses();
		}
		this.refreshStatusLevel();
	}

	public final void setSawThrough(boolean sawThrough) {
		this.sawThrough = sawThrough;
	}

	/**
	 * Clamps between 0 and getMaxMp; statusLevel is not refreshed here.
	 */
	public final void changeMp(int amount) {
		this.mp += amount;
		if (this.mp > this.getMaxMp()) {
			this.mp = this.getMaxMp();
		}
		if (this.mp < 0) {
			this.mp = 0;
		}
	}

	public final int getExp() {
		return this.exp;
	}

	public final Skill findSkill(int skillId) {
		for (int i = 0; i < this.skills.size(); ++i) {
			Skill skill = (Skill) this.skills.elementAt(i);
			if (skill.index == skillId) {
				return skill;
			}
		}
		return null;
	}

	public final Skill getAccessory() {
		return MainCanvas.instance.gameData.loadSkill(this.accessoryId);
	}

	/**
	 * Returns the affinity of the element getElementType picks.
	 */
	public final int getElementValue() {
		switch (this.getElementType()) {
		case 0: {
			return this.fireAffinity;
		}
		case 1: {
			return this.iceAffinity;
		}
		case 2: {
			return this.thunderAffinity;
		}
		default: {
			return 0;
		}
		}
	}

	public final byte getElementType() {
		Resources rules = null;
		byte maxAffinity;
		if (Resources.isLocked()) {
			return 0;
		}
		// When two affinities tie for the highest value, fire wins over ice and ice wins over
		// thunder. When Resources.isLocked() is true, the result is always 0.
		maxAffinity = (byte) Math.max(Math.max(this.fireAffinity, this.iceAffinity), this.thunderAffinity);
		// With fire 10, ice 15 and thunder 15, the maximum is 15; fire fails and ice matches, so
		// the result is 1.
		if (maxAffinity == this.fireAffinity) {
			return 0;
		}
		if (maxAffinity == this.iceAffinity) {
			return 1;
		}
		if (maxAffinity == this.thunderAffinity) {
			return 2;
		}
		return 0;
	}

	public final void clearStatuses() {
		this.statuses.removeAllElements();
		this.refreshStatusLevel();
	}

	/**
	 * Walks backward so that removals don't shift entries still to be checked; every matching
	 * status is removed.
	 */
	public final void removeStatus(byte statusId) {
		for (int i = this.statuses.size() - 1; i >= 0; --i) {
			StageObject status = (StageObject) this.statuses.elementAt(i);
			if (status.index == statusId) {
				this.statuses.removeElementAt(this.statuses.indexOf(status));
			}
		}
		this.refreshStatusLevel();
	}

	/**
	 * Removes each status whose isFinished(isEnemy) returns true, then re-derives statusLevel.
	 */
	public final void removeStatusIf(boolean isEnemy) {
		for (int i = this.statuses.size() - 1; i >= 0; --i) {
			StageObject status = (StageObject) this.statuses.elementAt(i);
			if (status.isFinished(isEnemy)) {
				this.statuses.removeElementAt(this.statuses.indexOf(status));
			}
		}
		this.refreshStatusLevel();
	}

	/**
	 * Only ChanceObjectDef entries add bonuses. ObjectDef entries in the slots contribute nothing
	 * here or in the other stat getters.
	 */
	public final int getMaxHp() {
		Resources rules = null;
		// When Resources.isBlocked() is true, the result is 0.
		if (Resources.isBlocked()) {
			return 0;
		}
		int result = this.maxHp;
		for (int i = 0; i < this.equipment.size(); ++i) {
			Object item = this.equipment.elementAt(i);
			if (item instanceof ChanceObjectDef) {
				ChanceObjectDef cons = (ChanceObjectDef) item;
				// offsetX holds the item's HP bonus.
				result += cons.offsetX;
			}
		}
		return result;
	}

	public final int getMaxMp() {
		int result = this.maxMp;
		for (int i = 0; i < this.equipment.size(); ++i) {
			Object item = this.equipment.elementAt(i);
			if (item instanceof ChanceObjectDef) {
				ChanceObjectDef cons = (ChanceObjectDef) item;
				// offsetY holds the item's MP bonus.
				result += cons.offsetY;
			}
		}
		return result;
	}

	public final int getAttack() {
		int result = this.attack + this.getStatusAttack() + this.getEquipAttack();
		if (this.hasTenacityBonus()) {
			// Adds a 15% bonus with integer division when hasTenacityBonus holds. For example, 40
			// becomes 40 + 6 = 46.
			result += result * 15 / 100;
		}
		return result;
	}

	public final int getStatusAttack() {
		int result = 0;
		for (int i = 0; i < this.statuses.size(); ++i) {
			StageObject status = (StageObject) this.statuses.elementAt(i);
			result += status.attackBonus;
		}
		return result;
	}

	public final int getEquipAttack() {
		int result = 0;
		for (int i = 0; i < this.equipment.size(); ++i) {
			Object item = this.equipment.elementAt(i);
			if (item instanceof ChanceObjectDef) {
				ChanceObjectDef cons = (ChanceObjectDef) item;
				// level holds the item's attack bonus.
				result += cons.level;
			}
		}
		return result;
	}

	public final int getDefense() {
		return this.magic + this.getStatusDefense() + this.getEquipDefense();
	}

	public final int getStatusDefense() {
		int result = 0;
		for (int i = 0; i < this.statuses.size(); ++i) {
			StageObject status = (StageObject) this.statuses.elementAt(i);
			result += status.defenseBonus;
		}
		return result;
	}

	public final int getEquipDefense() {
		int result = 0;
		for (int i = 0; i < this.equipment.size(); ++i) {
			Object item = this.equipment.elementAt(i);
			if (item instanceof ChanceObjectDef) {
				ChanceObjectDef cons = (ChanceObjectDef) item;
				// cost holds the item's defense bonus.
				result += cons.cost;
			}
		}
		return result;
	}

	public final int getMagicPower() {
		// Uses the same 15 percent bonus as getAttack.
		int result = this.skill + this.getStatusMagic() + this.getEquipMagic();
		if (this.hasTenacityBonus()) {
			result += result * 15 / 100;
		}
		return result;
	}

	public final int getStatusMagic() {
		int result = 0;
		for (int i = 0; i < this.statuses.size(); ++i) {
			StageObject status = (StageObject) this.statuses.elementAt(i);
			result += status.magicBonus;
		}
		return result;
	}

	public final int getEquipMagic() {
		Resources rules = null;
		// When Resources.isLocked() is true, equipment adds no magic.
		if (Resources.isLocked()) {
			return 0;
		}
		int result = 0;
		for (int i = 0; i < this.equipment.size(); ++i) {
			Object item = this.equipment.elementAt(i);
			if (item instanceof ChanceObjectDef) {
				ChanceObjectDef cons = (ChanceObjectDef) item;
				result += cons.power;
			}
		}
		return result;
	}

	public final int getSpeed() {
		return this.speed + this.getStatusSpeed() + this.getEquipSpeed();
	}

	public final int getStatusSpeed() {
		int result = 0;
		for (int i = 0; i < this.statuses.size(); ++i) {
			StageObject status = (StageObject) this.statuses.elementAt(i);
			result += status.speedBonus;
		}
		return result;
	}

	public final int getEquipSpeed() {
		int result = 0;
		for (int i = 0; i < this.equipment.size(); ++i) {
			Object item = this.equipment.elementAt(i);
			if (item instanceof ChanceObjectDef) {
				ChanceObjectDef cons = (ChanceObjectDef) item;
				// agility holds the item's speed bonus.
				result += cons.agility;
			}
		}
		return result;
	}

	public final byte getLuck() {
		int result = this.baseLuck;
		for (int i = 0; i < this.statuses.size(); ++i) {
			StageObject status = (StageObject) this.statuses.elementAt(i);
			result += status.luckBonus;
		}
		// The sum is cast to byte, so totals outside -128 to 127 wrap around.
		return (byte) result;
	}

	/**
	 * Does nothing when the next level would exceed MainCanvas.instance.maxLevel. When showStats is
	 * true, each gain is shown and the music is switched for the duration.
	 */
	public final void levelUp(boolean showStats) {
		// With a maxLevel of 50 and level 50, nothing changes and, when showStats is set, a
		// message is shown.
		if (this.level + 1 > MainCanvas.instance.maxLevel) {
			if (showStats) {
				MenuPainter.showMessage("\u5df2\u8fbe\u7b49\u7ea7\u4e0a\u9650");
			}
			return;
		}
		if (showStats) {
			GameUtils.playMusic("bgm004.mid", 1);
		}
		// Gains of this level, kept so that the level-up can be undone
		byte[] deltas = null;
		// Gains are recorded only for silent level-ups and only when levelHistory exists, which
		// the constructor ties to the same flag.
		if (MainCanvas.isPirated && !showStats) {
			deltas = new byte[9];
		}
		int textY = GameUtils.centerY(GameUtils.getFontHeight());
		int delta = this.vocation.rollHp();
		if (delta > 0) {
			// With maxHp 9990 and a roll of 15, delta becomes 9 and maxHp ends at 9999.
			if (this.maxHp + delta > 9999) {
				delta = 9999 - this.maxHp;
			}
			this.maxHp += delta;
			if (delta > 0 && showStats) {
				MenuPainter.showMessageAt("\u6700\u5927HP\u4e0a\u5347" + delta, textY);
			}
		}
		if (MainCanvas.isPirated && !showStats) {
			deltas[0] = (byte) delta;
		}
		if ((delta = this.vocation.rollMp()) > 0) {
			if (this.maxMp + delta > 9999) {
				delta = 9999 - this.maxMp;
			}
			this.maxMp += delta;
			if (delta > 0 && showStats) {
				MenuPainter.showMessageAt("\u6700\u5927MP\u4e0a\u5347" + delta, textY);
			}
		}
		// A level-up restores HP and MP to the new maxima, equipment included.
		this.hp = this.getMaxHp();
		this.mp = this.getMaxMp();
		if (MainCanvas.isPirated && !showStats) {
			deltas[1] = (byte) delta;
		}
		if ((delta = this.vocation.rollStr()) > 0) {
			// The byte stats cap at 127: with attack 120 and a roll of 10, delta becomes 7.
			if (this.attack + delta > 127) {
				delta = 127 - this.attack;
			}
			this.attack += (byte) delta;
			if (delta > 0 && showStats) {
				MenuPainter.showMessageAt("\u529b\u91cf\u4e0a\u5347" + delta, textY);
			}
		}
		if (MainCanvas.isPirated && !showStats) {
			deltas[2] = (byte) delta;
		}
		if ((delta = this.vocation.rollAgi()) > 0) {
			if (this.magic + delta > 127) {
				delta = 127 - this.magic;
			}
			this.magic += (byte) delta;
			if (delta > 0 && showStats) {
				MenuPainter.showMessageAt("\u9b54\u529b\u4e0a\u5347" + delta, textY);
			}
		}
		if (MainCanvas.isPirated && !showStats) {
			deltas[3] = (byte) delta;
		}
		if ((delta = this.vocation.rollInt()) > 0) {
			if (this.skill + delta > 127) {
				delta = 127 - this.skill;
			}
			this.skill += (byte) delta;
			if (delta > 0 && showStats) {
				MenuPainter.showMessageAt("\u6280\u5de7\u4e0a\u5347" + delta, textY);
			}
		}
		if (MainCanvas.isPirated && !showStats) {
			deltas[4] = (byte) delta;
		}
		if ((delta = this.vocation.rollVit()) > 0) {
			if (this.speed + delta > 127) {
				delta = 127 - this.speed;
			}
			this.speed += (byte) delta;
			if (delta > 0 && showStats) {
				MenuPainter.showMessageAt("\u901f\u5ea6\u4e0a\u5347" + delta, textY);
			}
		}
		if (MainCanvas.isPirated && !showStats) {
			deltas[5] = (byte) delta;
		}
		if ((delta = this.vocation.rollSpi()) > 0) {
			if (this.fireAffinity + delta > 127) {
				delta = 127 - this.fireAffinity;
			}
			this.fireAffinity += (byte) delta;
			if (delta > 0 && showStats) {
				MenuPainter.showMessageAt("\u706b\u5c5e\u6027\u4e0a\u5347" + delta, textY);
			}
		}
		if (MainCanvas.isPirated && !showStats) {
			deltas[6] = (byte) delta;
		}
		if ((delta = this.vocation.rollLuk()) > 0) {
			if (this.iceAffinity + delta > 127) {
				delta = 127 - this.iceAffinity;
			}
			this.iceAffinity += (byte) delta;
			if (delta > 0 && showStats) {
				MenuPainter.showMessageAt("\u51b0\u5c5e\u6027\u4e0a\u5347" + delta, textY);
			}
		}
		if (MainCanvas.isPirated && !showStats) {
			deltas[7] = (byte) delta;
		}
		if ((delta = this.vocation.rollCha()) > 0) {
			if (this.thunderAffinity + delta > 127) {
				delta = 127 - this.thunderAffinity;
			}
			this.thunderAffinity += (byte) delta;
			if (delta > 0 && showStats) {
				MenuPainter.showMessageAt("\u96f7\u5c5e\u6027\u4e0a\u5347" + delta, textY);
			}
		}
		if (MainCanvas.isPirated && !showStats) {
			deltas[8] = (byte) delta;
		}
		if (MainCanvas.isPirated && !showStats) {
			// The array is pushed only after all nine entries are set, so undoLevelUp can subtract
			// them in the same order.
			this.levelHistory.push(deltas);
		}
		++this.level;
		// Runs after the level increases so the vocation sees the new level; the flag controls
		// whether newly learned skills are announced.
		this.vocation.learnSkills(this, showStats);
		this.vocation.applyStatuses(this, false);
		if (showStats) {
			GameUtils.playMusic(MainCanvas.bgmName, -1);
		}
	}

	/**
	 * Pops the most recent recorded gains and subtracts them. HP and MP are left unchanged. When
	 * Resources.isBlocked() is true it does nothing, and an empty history shows a message instead.
	 */
	public final void undoLevelUp() {
		Resources rules = null;
		if (Resources.isBlocked()) {
			return;
		}
		if (this.levelHistory.size() > 0) {
			byte[] deltas = (byte[]) this.levelHistory.pop();
			this.maxHp -= deltas[0];
			this.maxMp -= deltas[1];
			this.attack -= deltas[2];
			this.magic -= deltas[3];
			this.skill -= deltas[4];
			this.speed -= deltas[5];
			this.fireAffinity -= deltas[6];
			this.iceAffinity -= deltas[7];
			this.thunderAffinity -= deltas[8];
			this.vocation.learnSkills(this, false);
			this.vocation.applyStatuses(this, false);
			--this.level;
		} else {
			MenuPainter.showMessage("\u672a\u5347\u7ea7\u524d\u4e0d\u53ef\u4f7f\u7528");
		}
	}

	/**
	 * Each trait entry equal to RoleTemplate.traitNames[0] gets its own 30 percent roll, so
	 * duplicate entries raise the chance.
	 */
	public final boolean rollSecondAttack() {
		for (int i = 0; i < this.traits.size(); ++i) {
			if (this.traits.elementAt(i).equals(RoleTemplate.traitNames[0]) && GameUtils.randomInt(100) < 30) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when hp is at most 20 percent of getMaxHp, using integer division, and a trait equals
	 * RoleTemplate.traitNames[4]. With getMaxHp 250 the threshold is 50: hp 50 qualifies and hp 51
	 * doesn't.
	 */
	private boolean hasTenacityBonus() {
		if (this.hp > this.getMaxHp() * 20 / 100) {
			return false;
		}
		for (int i = 0; i < this.traits.size(); ++i) {
			if (this.traits.elementAt(i).equals(RoleTemplate.traitNames[4])) {
				return true;
			}
		}
		return false;
	}
}
