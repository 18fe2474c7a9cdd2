package core;

import static core.Player.FIRE;
import static core.Player.RIGHT;
import static core.Player.RIGHT_SOFT;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.ObjectDef;
import unnamed.Weapon;

/** J9: 部队 → 炼武 -- the shop's ore, a material of the weapon's level, upgrades the weapon and is used up. */
public class ForgeTest {
	/** From the party list: 炼武 → pick the first material → preview → confirm → the bar. */
	static void forge() throws Exception {
		Player.press(FIRE);
		Player.press(FIRE);
		Player.press(FIRE);
		Player.waitUntilIn("confirm", 3000);
		Player.press(FIRE);
		Player.waitUntilIn("showImage", 3000);
		Player.press(FIRE);
	}

	@Test
	public void forgesWithMaterialOfWeaponLevel() throws Exception {
		final PlayerData party = PartyTest.newGame().partyList;
		ObjectDef ore = MainCanvas.instance.gameData.loadThing((byte) 1);
		Weapon sword = ((BattleUnit) party.items.elementAt(0)).unit.weapon;
		int armor = sword.armor;
		assertEquals(0, party.getCount(ore));
		assertEquals(sword.level, ore.rarity);

		// The party gets ore from the shop: 交易 → 购买, tab 2, three of them.
		Player.press(RIGHT, 2);
		Player.press(FIRE);
		Player.waitUntilIn("selectOption", 3000);
		Player.press(FIRE);
		Player.press(RIGHT, 2);
		TradeTest.deal(3);
		Player.waitFor("the ore bought", () -> party.getCount(ore) == 3, 3000);
		Player.press(RIGHT_SOFT);

		// 部队 → first member → 炼武 (third option).
		Player.press(Player.LEFT);
		Player.press(FIRE);
		Player.press(FIRE);
		Player.press(RIGHT, 2);
		Player.press(FIRE);
		forge();
		Player.waitFor("one ore used", () -> party.getCount(ore) == 2, 3000);
		assertEquals(1, sword.experience);
		assertEquals(armor + ore.power, sword.armor);

		// With eleven forges done at level 1, the twelfth raises the weapon to level 2.
		sword.experience = 11;
		forge();
		Player.waitFor("the second ore used", () -> party.getCount(ore) == 1, 3000);
		assertEquals(2, sword.level);
		assertEquals(0, sword.experience);

		// A level-1 ore no longer matches: refused (素材等级不合), nothing used.
		Player.press(FIRE);
		Player.press(FIRE);
		Player.waitUntilIn("showMessageAt", 3000);
		Player.press(FIRE);
		assertEquals(1, party.getCount(ore));
		assertEquals(2, sword.level);
		assertEquals(0, sword.experience);
	}
}
