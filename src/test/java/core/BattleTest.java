package core;

import static core.BattleFlow.battle;
import static core.BattleFlow.unit;
import static core.BattleFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J14: a battle as a player fights it, with the dice seeded: deployment and speed order, move,
 * skill with MP and its poison ticking, wait and facing, enemy AI turns with a counter that kills
 * and EXP, a new round's MP, an item, an attack that kills and drops the enemy's item.
 */
public class BattleTest {
	@Test
	public void fightsTheBattleTurnByTurn() throws Exception {
		BattleFlow.toBattle(2);
		GameScreen game = GameScreen.current;
		assertEquals("s0", game.battlefield.mapName);
		BattleUnit li = unit("李云"), zhao = unit("赵青"), bandit = unit("山贼"), chief = unit("山贼头");
		// layerA deployed team 1 (山贼 then walked to 5,3) and placed the party.
		assertEquals(4, game.unitViews.size());
		assertEquals(-1, li.team);
		assertEquals(1, chief.team);
		assertEquals(2, li.tileX);
		assertEquals(5, li.tileY);
		assertEquals(5, bandit.tileX);
		assertEquals(3, bandit.tileY);
		for (int i = 1; i < game.unitViews.size(); i++) {
			assertTrue(((BattleUnit) game.unitViews.elementAt(i - 1)).unit.getSpeed() >= ((BattleUnit) game.unitViews
					.elementAt(i)).unit.getSpeed());
		}
		assertSame(li, battle().getActiveUnit());

		// 李云 walks next to 山贼 and casts 毒雾 (5 MP) on it.
		int mp = li.unit.getMp();
		Player.press(Player.RIGHT, 3);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		BattleFlow.wheel();
		assertEquals(5, li.tileX);
		assertEquals(4, li.tileY);
		Player.press(Player.LEFT);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showSkillMenu", 5000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("runSelection", 5000);
		Player.press(Player.LEFT); // the target cursor one row up
		Player.press(Player.FIRE);
		Player.waitUntilIn("showBattleChoice", 5000);
		int damage = bandit.damage;
		Player.press(Player.FIRE);
		until("showTargetMenu");
		assertEquals(mp - 5, li.unit.getMp());
		assertTrue(bandit.active);
		assertEquals(40 - damage, bandit.unit.getHp());
		assertEquals(1, bandit.unit.statuses.size());
		// EXP: a single-target magic hit on a unit of the same level earns 100% x 15.
		assertEquals(15, li.unit.getExp());
		// The turn ends: the poison takes 5 HP.
		Player.press(Player.FIRE);
		until("runCommandMenu");
		assertEquals(40 - damage - 5, bandit.unit.getHp());

		// 赵青 (next by speed) moves to (4,4), waits and faces right.
		assertSame(zhao, battle().getActiveUnit());
		Player.press(Player.RIGHT);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		BattleFlow.wheel();
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showTargetMenu", 5000);
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		assertEquals(4, zhao.tileX);
		assertEquals(4, zhao.tileY);
		assertEquals(3, zhao.direction);

		// The AI: 山贼 strikes 李云 from where it stands and falls to his counter (EXP); 山贼头
		// still gets its turn and closes in on him. Round 2 gives back MP.
		until("runCommandMenu");
		assertNull(unit("山贼"));
		assertTrue(li.unit.getExp() > 15);
		assertEquals(1, Math.abs(chief.tileX - li.tileX) + Math.abs(chief.tileY - li.tileY));
		assertEquals(li.unit.getMaxHp() - li.damage, li.unit.getHp());
		assertEquals(2, battle().turn);
		assertEquals(mp - 5 + li.unit.qiRecovery, li.unit.getMp());

		// 李云 gives his 药草 (slot 0) to 赵青.
		Player.press(Player.FIRE);
		BattleFlow.wheel();
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showItemMenu", 5000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("runSelection", 5000);
		Player.press(Player.DOWN); // the target cursor one column left
		Player.press(Player.FIRE);
		Player.waitUntilIn("confirm", 5000);
		Player.press(Player.FIRE);
		until("showTargetMenu");
		assertNull(li.unit.equipment.elementAt(0));
		assertEquals(zhao.unit.getMaxHp(), zhao.unit.getHp());
		Player.press(Player.FIRE);

		// 赵青 steps down and strikes 山贼头, which falls and drops its 铁矿.
		until("runCommandMenu");
		assertSame(zhao, battle().getActiveUnit());
		int ore = BattleFlow.stock(1);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		BattleFlow.wheel();
		Player.press(Player.FIRE);
		Player.waitUntilIn("runSelection", 5000);
		Player.press(Player.UP); // the target cursor one column right
		Player.press(Player.FIRE);
		Player.waitUntilIn("showBattleChoice", 5000);
		Player.press(Player.FIRE);
		until("showTargetMenu");
		assertNull(unit("山贼头"));
		assertEquals(ore + 1, BattleFlow.stock(1));
	}
}
