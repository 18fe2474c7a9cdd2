package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5 new game (map, opening, field menu with gold) and J6 field move (reach, cursor, walk, step event). */
public class FieldTest {
	@Test
	public void newGameThenMoveOntoTheChoiceTile() throws Exception {
		GameScreen screen = PartyTest.newGame();
		MapScene map = screen.battlefield;
		// J5: the start map b0 with its tiles and relief, its music, the leader on the initdata tile.
		assertEquals("b0", map.mapName);
		assertEquals(8, map.mapSize);
		assertTrue(map.hasTileAt(7, 7));
		assertEquals(2, map.cellHeight(6, 1));
		assertEquals("bgm001.mid", GameUtils.currentMusic);
		BattleUnit leader = (BattleUnit) screen.partyList.items.firstElement();
		assertEquals(2, leader.tileX);
		assertEquals(2, leader.tileY);
		assertTrue(screen.unitViews.contains(leader));
		// The opening (layerA) ran once: it set the unlock flags (1, 2) and its own flag (3), then
		// was dropped.
		byte[] flags = MainCanvas.instance.eventFlags;
		assertEquals(1, flags[1]);
		assertEquals(1, flags[2]);
		assertEquals(1, flags[3]);
		assertEquals(null, map.layerA);
		// The field menu runs with the starting gold (initdata).
		assertTrue(Player.isIn("core.MainMenu.runMainMenu"));
		assertEquals(1000, screen.partyList.getGold());

		// J6: 移动 marks the reachable tiles (state 1 shows them); water is not among them.
		Player.press(Player.FIRE);
		Player.waitFor("the move cursor", () -> screen.cursor.state == 1, 3000);
		assertTrue(map.active);
		assertTrue(map.isTileActive(5, 5));
		assertTrue(map.isTileActive(6, 1));
		assertFalse(map.isTileActive(0, 7));
		// up moves the cursor one column up-right, right one row down-right.
		Player.press(Player.UP, 3);
		Player.press(Player.RIGHT, 3);
		assertEquals(5, screen.cursor.col);
		assertEquals(5, screen.cursor.row);
		// Fire walks the leader there; the step onto (5,5) fires layerB's choice (出战 / 离开).
		Player.press(Player.FIRE);
		Player.waitUntilIn("unnamed.SelectMenu.run", 8000);
		assertTrue(Player.isIn("core.MainMenu.runMainMenu"));
		assertEquals(5, leader.tileX);
		assertEquals(5, leader.tileY);
		// 离开 closes the choice: the leader stays on the field map, back at the command bar.
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor("the command bar", () -> !Player.isIn("advance"), 5000);
		assertTrue(Player.isIn("core.MainMenu.runMainMenu"));
		assertEquals(0, screen.cursor.state);
		// The party's stored position follows the walk (it is what a field save keeps).
		assertEquals(5, screen.partyList.extraData[0]);
		assertEquals(5, screen.partyList.extraData[1]);
		assertEquals(map, GameScreen.current.battlefield);
		assertEquals("b0", map.mapName);
	}
}
