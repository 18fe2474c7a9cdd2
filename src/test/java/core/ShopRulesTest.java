package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ObjectDef;
import unnamed.Weapon;

/** Rules under trade and forge: stock caps at 99, gold within 0 and the cap, forging up to level 6. */
public class ShopRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Player.startToTitle();
	}

	@Test
	public void stockStopsAt99AndGoldAtTheCap() {
		PlayerData party = new PlayerData();
		party.addThing((byte) 1, (byte) 98);
		party.addThing((byte) 1, (byte) 5);
		party.addEquipment((byte) 0, (byte) 120);
		assertEquals(99, party.getCount(MainCanvas.instance.gameData.loadThing((byte) 1)));
		assertEquals(99, party.getCount(MainCanvas.instance.gameData.loadEquipment((byte) 0)));
		// Selling or using the last one drops the entry.
		party.removeThing((byte) 1, (byte) 99);
		assertTrue(party.thingCounts.isEmpty());

		// The gold cap the top-up text names (50000); spending never goes below 0.
		party.setGold(49990);
		party.addGold(2000);
		assertEquals(50000, party.getGold());
		party.reduceGold(60000);
		assertEquals(0, party.getGold());
	}

	@Test
	public void forgingStopsAtLevelSixAndStatsAt127() {
		Weapon sword = MainCanvas.instance.gameData.loadWeapon(0);
		ObjectDef ore = MainCanvas.instance.gameData.loadThing((byte) 1);
		sword.armor = 126;
		sword.upgrade(ore);
		assertEquals(127, sword.armor);

		// Level 6 takes five forges and then refuses more.
		sword.level = 6;
		sword.experience = 4;
		assertTrue(sword.canUpgrade());
		sword.upgrade(ore);
		assertEquals(6, sword.level);
		assertFalse(sword.canUpgrade());
		sword.upgrade(ore);
		assertEquals(5, sword.experience);
	}
}
