package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the field jobs rest on, on the shipped map b0: reach, walkability by height and terrain;
 * the menu boxes.
 */
public class FieldRulesTest {
	static GameScreen screen;
	static MapScene map;

	@BeforeClass
	public static void start() throws Exception {
		screen = PartyTest.newGame();
		map = screen.battlefield;
	}

	/** A unit of team 0's first character, placed on (x, y) but not listed on the map. */
	static BattleUnit walker(int x, int y) {
		BattleUnit u = new BattleUnit(screen, (byte) -1, (byte) -1, MainCanvas.instance.gameData.loadCharacter(0));
		u.moveTo((byte) x, (byte) y);
		map.clearTileState();
		return u;
	}

	@Test
	public void reachIsTheMoveBudgetAroundBlockers() throws Exception {
		BattleUnit leader = (BattleUnit) screen.partyList.items.firstElement();
		int move = leader.unit.getLuck();
		assertEquals(4, move);
		// On open flat ground the reach is every tile within move steps.
		map.clearTileState();
		leader.markReachable();
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				int steps = Math.abs(x - leader.tileX) + Math.abs(y - leader.tileY);
				assertEquals(x + "," + y, steps <= move, map.isTileActive(x, y));
			}
		}
		// An enemy blocks its tile and the way through it; an ally can be passed but not ended on.
		BattleUnit enemy = new BattleUnit(screen, (byte) 1, (byte) 0, MainCanvas.instance.gameData.loadCharacter(2));
		enemy.moveTo((byte) 3, (byte) 2);
		BattleUnit ally = (BattleUnit) screen.partyList.items.elementAt(1);
		ally.moveTo((byte) 1, (byte) 2);
		screen.unitViews.addElement(enemy);
		screen.unitViews.addElement(ally);
		try {
			map.clearTileState();
			leader.markReachable();
			assertFalse(map.isTileActive(3, 2));
			assertTrue(map.isTileActive(4, 2)); // around the enemy: 4 steps
			assertFalse(map.isTileActive(6, 2)); // 4 steps straight, 6 around
			assertFalse(map.isTileActive(1, 2));
			assertTrue(map.isTileActive(0, 2)); // through the ally: 2 steps
		} finally {
			screen.unitViews.removeElement(enemy);
			screen.unitViews.removeElement(ally);
			map.clearTileState();
		}
	}

	@Test
	public void heightNeedsJumpAndCostsOneMoreAndWaterBlocks() throws Exception {
		// (6,1) is two levels above its neighbours.
		assertEquals(2, map.heightDiff(5, 1, 6, 1));
		BattleUnit u = walker(5, 1);
		u.spreadReach((short) 10, (byte) 1, 5, 1);
		assertFalse(map.isTileActive(6, 1));
		assertTrue(map.isTileActive(7, 1));
		map.clearTileState();
		u.spreadReach((short) 2, (byte) 2, 5, 1); // climbing 2 costs 1 + 1, the budget must exceed it
		assertFalse(map.isTileActive(6, 1));
		map.clearTileState();
		u.spreadReach((short) 3, (byte) 2, 5, 1);
		assertTrue(map.isTileActive(6, 1));
		// Down from the hilltop is the same rule: with jump 1 no neighbour can be entered.
		map.clearTileState();
		u.spreadReach((short) 10, (byte) 1, 6, 1);
		for (int[] n : new int[][] { { 5, 1 }, { 7, 1 }, { 6, 0 }, { 6, 2 } }) {
			assertFalse(map.isTileActive(n[0], n[1]));
		}
		// Water (tile type 0) is never entered, whatever the budget; the move command refuses it.
		u = walker(0, 6);
		u.spreadReach((short) 99, (byte) 99, 0, 6);
		assertTrue(map.hasTileAt(0, 7));
		assertFalse(map.isTileActive(0, 7));
		assertTrue(map.isTileActive(1, 7));
		assertNull(map.walkableTopAt(0, 7));
		assertEquals(0, map.tileTopObject(0, 7).type);
		map.clearTileState();
	}

	@Test
	public void aBoxOneTileAndABitHighKeepsItsTopEdge() {
		// Nine 4x4 tiles, tile f in grey level 16 * (f + 1); the box is 12x6, one row and 2 px.
		int[] rgb = new int[36 * 4];
		for (int i = 0; i < rgb.length; i++) rgb[i] = 0x10101 * 16 * (i % 36 / 4 + 1);
		javax.microedition.lcdui.game.Sprite tiles = new javax.microedition.lcdui.game.Sprite(
				javax.microedition.lcdui.Image.createRGBImage(rgb, 36, 4, false), 4, 4);
		javax.microedition.lcdui.Image box = javax.microedition.lcdui.Image.createImage(12, 6);
		MenuPainter.drawFrame(box.getGraphics(), tiles, 0, 0, 12, 6);
		int[] px = new int[6];
		box.getRGB(px, 0, 1, 5, 0, 1, 6);
		assertEquals(0x10101 * 16 * 2, px[0] & 0xffffff); // top edge, tile 1
		assertEquals(0x10101 * 16 * 8, px[5] & 0xffffff); // bottom edge, tile 7, from y 2
	}
}
