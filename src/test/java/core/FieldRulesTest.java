package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ObjectDef;

/** Rules the field jobs rest on, on the shipped map b0: reach, walkability by height and terrain, save round trip. */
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
	public void partyDataRoundTrip() throws Exception {
		PlayerData party = screen.partyList;
		BattleUnit leader = (BattleUnit) party.items.elementAt(0);
		leader.unit.levelUp(false);
		leader.unit.changeHp(-7);
		BattleUnit second = (BattleUnit) party.items.elementAt(1);
		second.unit.equipment.setElementAt(MainCanvas.instance.gameData.loadThing((byte) 0), 2);
		party.reduceHealth(123);
		party.addBuff((byte) 0, (byte) 2);
		party.addBuff((byte) 1, (byte) 5);
		party.addDebuff((byte) 1, (byte) 1);
		party.extraData[0] = 6;
		party.extraData[1] = 3;
		party.extraData[2] = 2;

		PlayerData back = new PlayerData();
		back.deserialize(party.serialize(), screen);
		assertEquals(party.getHealth(), back.getHealth());
		assertArrayEquals(party.extraData, back.extraData);
		assertEquals(2, back.buffs.size());
		assertArrayEquals((byte[]) party.buffs.elementAt(1), (byte[]) back.buffs.elementAt(1));
		assertArrayEquals((byte[]) party.debuffs.elementAt(0), (byte[]) back.debuffs.elementAt(0));
		assertEquals(2, back.items.size());
		for (int i = 0; i < 2; i++) {
			BattleUnit a = (BattleUnit) party.items.elementAt(i), b = (BattleUnit) back.items.elementAt(i);
			assertEquals(a.unit.name, b.unit.name);
			assertEquals(-1, b.team);
			assertEquals(-1, b.roleFlag);
			assertEquals(a.unit.getLevel(), b.unit.getLevel());
			assertEquals(a.unit.getExp(), b.unit.getExp());
			assertEquals(a.unit.getHp(), b.unit.getHp());
			assertEquals(a.unit.getMaxHp(), b.unit.getMaxHp());
			assertEquals(a.unit.getAttack(), b.unit.getAttack());
			assertEquals(a.unit.items.size(), b.unit.items.size());
			assertEquals(a.unit.statuses.size(), b.unit.statuses.size());
			assertEquals(a.unit.stats.level, b.unit.stats.level);
			for (int s = 0; s < a.unit.equipment.size(); s++) {
				Object ea = a.unit.equipment.elementAt(s), eb = b.unit.equipment.elementAt(s);
				assertEquals(ea == null ? null : ea.getClass(), eb == null ? null : eb.getClass());
			}
		}
		assertEquals(0, ((ObjectDef) ((BattleUnit) back.items.elementAt(1)).unit.equipment.elementAt(2)).kind);
		assertEquals(leader.unit.getMaxHp() - 7, ((BattleUnit) back.items.elementAt(0)).unit.getHp());
	}
}
