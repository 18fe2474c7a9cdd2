package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * J15 battle end and J19 stage events as a player runs them: new game, the step event's 出战 on
 * (5,5), the battle map's opening (deployment, camera, effect, scripted move, text, MP), the win
 * by layerB's "overbattle", layerC's result screen and rewards, and GameReset back to b0.
 */
public class StageEventsTest {
	@Test
	public void choiceBattleWinResultAndBackToTheWorldMap() throws Exception {
		GameScreen gs = PartyTest.newGame();
		BattleUnit leader = (BattleUnit) gs.partyList.items.firstElement();
		Player.press(Player.FIRE);
		Player.press(Player.UP, 3);
		Player.press(Player.RIGHT, 3);
		Player.press(Player.FIRE);
		Player.waitUntilIn("unnamed.SelectMenu.run", 8000);
		Player.press(Player.FIRE);

		// s0's layerA: both teams deployed, the camera on the enemy at (5,2) while the spark plays
		// there, 山贼's scripted walk (5,2) -> (5,3) facing down, then the text.
		Player.waitFor("the spark", () -> GameScreen.current.battlefield.currentEffect != null, 20000);
		assertEquals("s0", gs.battlefield.mapName);
		assertEquals(4, gs.unitViews.size());
		assertTrue(gs.unitViews.contains(leader));
		assertEquals(5, gs.cursor.col);
		assertEquals(2, gs.cursor.row);
		Player.waitUntilIn("unnamed.TextEvent.apply", 10000);
		BattleUnit bandit = gs.battleScreen.getUnitAt(5, 3);
		assertEquals("山贼", bandit.unit.name);
		assertEquals(1, bandit.direction);
		Player.press(Player.FIRE);
		// UnitEffect: the leader's MP 20 -> 15.
		Player.waitUntilIn("runCommandMenu", 15000);
		assertEquals(15, leader.unit.getMp());

		// Win: the enemies' HP is set to 1 and the dice seeded, so the party's attacks decide it.
		java.lang.reflect.Field dice = GameUtils.class.getDeclaredField("random");
		dice.setAccessible(true);
		dice.set(null, new Random(1));
		for (Object o : gs.unitViews) {
			if (((BattleUnit) o).team >= 0) ((BattleUnit) o).unit.setHp(1);
		}
		fight(gs, () -> Player.isIn("unnamed.ResultScreen.show"));
		// layerB saw no enemy left (bit 1) and ran "overbattle"; layerC's result screen added its
		// score as gold.
		assertTrue(gs.battleScreen.battleOver);
		Player.waitFor("the result screen's key", () -> Player.isIn("getKeyStates"), 10000);
		assertEquals(1050, gs.partyList.getGold());
		unnamed.ObjectDef ore = MainCanvas.instance.gameData.loadThing((byte) 1);
		int ores = gs.partyList.getCount(ore);
		Player.press(Player.FIRE);
		Player.waitUntilIn("unnamed.GoldChange.apply", 5000);
		assertEquals(1350, gs.partyList.getGold());
		Player.press(Player.FIRE);
		Player.waitUntilIn("unnamed.ItemReward.apply", 5000);
		assertEquals(ores + 1, gs.partyList.getCount(ore));
		Player.press(Player.FIRE);
		// ExpChange shows the amount, then adds it.
		Player.waitUntilIn("unnamed.ExpChange.apply", 5000);
		int exp = leader.unit.getExp();
		Player.press(Player.FIRE);

		// GameReset: back on b0's field menu (the opening does not run again) with only the leader.
		Player.waitUntilIn("runMainMenu", 10000);
		assertEquals((exp + 20) % 100, leader.unit.getExp());
		assertEquals("b0", gs.battlefield.mapName);
		assertNull(gs.battleScreen);
		assertEquals(1, gs.unitViews.size());
		assertEquals(leader, gs.unitViews.firstElement());
		assertEquals(5, leader.tileX);
		assertEquals(5, leader.tileY);
		assertNull(gs.battlefield.layerA);
		assertEquals(0, gs.battlefield.layerB.bits);
	}

	/**
	 * Plays the party's turns until done: attack an enemy from a free reachable tile beside it, or
	 * else wait; every other prompt is confirmed.
	 */
	static void fight(GameScreen gs, java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 150000;
		while (!done.call().booleanValue()) {
			assertTrue("the battle is lost or stuck", System.currentTimeMillis() < end && !gs.finished);
			if (Player.isIn("runCommandMenu")) {
				BattleUnit me = gs.battleScreen.getActiveUnit();
				int[] to = { me.tileX, me.tileY }, foe = null;
				for (Object o : gs.unitViews) {
					BattleUnit e = (BattleUnit) o;
					for (int d = 0; e.team >= 0 && d < 4; d++) {
						int c = e.tileX + (d == 0 ? 1 : d == 1 ? -1 : 0), r = e.tileY + (d == 2 ? 1 : d == 3 ? -1 : 0);
						BattleUnit at = gs.battleScreen.getUnitAt(c, r);
						if (c >= 0 && r >= 0 && c < 8 && r < 8 && gs.battlefield.isTileActive(c, r) && (at == null || at == me)) {
							to = new int[] { c, r };
							foe = new int[] { e.tileX, e.tileY };
						}
					}
				}
				// Cursor keys on the battle map: right/left move the column, down/up the row.
				go(gs.cursor, to, Player.RIGHT, Player.LEFT, Player.DOWN, Player.UP);
				Player.press(Player.FIRE);
				Player.waitFor("the command wheel", () -> !Player.isIn("runCommandMenu") && !Player.isIn("executePath"), 8000);
				Thread.sleep(600);
				if (foe == null) {
					Player.press(Player.DOWN);
					Player.press(Player.FIRE);
				} else {
					Player.press(Player.FIRE);
					Player.waitUntilIn("runSelection", 3000);
					// In target selection up/down move the column, left/right the row.
					go(gs.cursor, foe, Player.UP, Player.DOWN, Player.RIGHT, Player.LEFT);
					Player.press(Player.FIRE);
				}
			} else if (Player.isIn("showMessageAt") || Player.isIn("showTargetMenu") || Player.isIn("showBattleChoice")) {
				Player.press(Player.FIRE);
			} else {
				Thread.sleep(50);
			}
		}
	}

	private static void go(SelectionCursor cur, int[] to, int colUp, int colDown, int rowUp, int rowDown) throws Exception {
		while (cur.col != to[0]) Player.press(cur.col < to[0] ? colUp : colDown);
		while (cur.row != to[1]) Player.press(cur.row < to[1] ? rowUp : rowDown);
	}
}
