package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J12 field save and load (设定 → 储存进度; title item 1) and J13 back to title (设定 → 回主选单). */
public class FieldSaveTest {
	@Test
	public void saveReturnToTitleAndLoad() throws Exception {
		Player.startToTitle();
		// J12: with no save, title item 1 says so and stays on the title.
		Player.title(1);
		Player.waitUntilIn("waitForAnyKey", 5000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showMessageAt", 5000);
		assertFalse(GameUtils.recordStoreExists("bigmaprms3"));
		assertNull(GameScreen.current);
		Player.press(Player.FIRE);
		Player.waitFor("the title", () -> !Player.isIn("showMessageAt") && Player.isIn("runTitle"), 3000);
		Thread.sleep(500); // see Player.title

		// An unreadable save (the map name alone) says so and goes back to the title.
		RecordStore broken = RecordStore.openRecordStore("bigmaprms3", true);
		broken.addRecord("b0".getBytes(), 0, 2);
		broken.closeRecordStore();
		Player.press(Player.FIRE);
		Player.waitUntilIn("waitForAnyKey", 5000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showMessageAt", 10000);
		Player.press(Player.FIRE);
		Player.waitFor("the title", () -> BattleFlow.atTop("runTitle"), 5000);
		Thread.sleep(500);

		// A new game; the leader walks to (3,4); the party has spent gold and holds stock.
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitUntilIn("waitForAnyKey", 5000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showMessageAt", 10000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("core.MainMenu.runMainMenu", 5000);
		GameScreen first = GameScreen.current;
		Player.press(Player.FIRE);
		Player.press(Player.UP);
		Player.press(Player.RIGHT, 2);
		Player.press(Player.FIRE);
		Player.waitFor("the walk", () -> first.partyList.extraData[1] == 4, 8000);
		first.partyList.reduceGold(250);
		first.partyList.addThing((byte) 1, (byte) 3);
		first.partyList.addEquipment((byte) 0, (byte) 1);
		first.battlefield.layerB.bits = 4; // an event-status bit, kept in record 5

		// 设定 (left wraps to it) → 储存进度 writes the five records.
		Player.press(Player.LEFT);
		Player.press(Player.FIRE);
		Player.waitUntilIn("core.MenuScreen.runMainMenu", 3000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showImage", 5000);
		RecordStore store = RecordStore.openRecordStore("bigmaprms3", false);
		assertEquals(5, store.getNumRecords());
		assertEquals("b0", new String(store.getRecord(1)));
		assertArrayEquals(MainCanvas.instance.eventFlags, store.getRecord(2));
		store.closeRecordStore();
		Player.press(Player.FIRE);

		// J13: 回主选单 (up wraps to it), confirmed, returns to the title with the title music.
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitUntilIn("confirm", 3000);
		Player.press(Player.FIRE);
		Player.waitFor("the title music", () -> "bgm000.mid".equals(GameUtils.currentMusic), 5000);
		assertTrue(Player.isIn("runTitle") && !Player.isIn("runLoop"));
		assertNull(GameScreen.current);

		// J12: title item 1 loads it back: map, party, gold, stock, flags and position.
		Arrays.fill(MainCanvas.instance.eventFlags, (byte) 0);
		Player.title(1);
		Player.waitUntilIn("waitForAnyKey", 5000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("core.MainMenu.runMainMenu", 8000);
		GameScreen loaded = GameScreen.current;
		assertNotSame(first, loaded);
		assertEquals("b0", loaded.battlefield.mapName);
		assertEquals("bgm001.mid", loaded.battlefield.musicName);
		assertEquals(2, loaded.partyList.items.size());
		BattleUnit leader = (BattleUnit) loaded.partyList.items.firstElement();
		assertEquals("李云", leader.unit.name);
		assertEquals(-1, leader.team);
		assertEquals(3, leader.tileX);
		assertEquals(4, leader.tileY);
		assertEquals(1, loaded.unitViews.size());
		assertEquals(750, loaded.partyList.getGold());
		assertEquals(3, loaded.partyList.getCount(MainCanvas.instance.gameData.loadThing((byte) 1)));
		assertEquals(1, loaded.partyList.getCount(MainCanvas.instance.gameData.loadEquipment((byte) 0)));
		assertEquals(1, MainCanvas.instance.eventFlags[3]);
		assertEquals(4, loaded.battlefield.layerB.bits);
		assertTrue(loaded.battlefield.layerA == null);
	}
}
