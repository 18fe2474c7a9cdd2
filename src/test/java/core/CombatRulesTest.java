package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Skill;

/**
 * The combat rules through the game's own classes on the world map b0 (a height-2 hill at 6,1):
 * hit chance and damage by facing, height and element; who counters; what the AI picks.
 */
public class CombatRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Player.startToTitle();
	}

	/** A fresh battle on b0 with 李云 and 赵青 (team 0) and 山贼 (team 1), all on the field. */
	private static BattleUnit[] field() {
		GameScreen game = new GameScreen(MainCanvas.instance, MainCanvas.instance.g);
		game.battleScreen = new BattleScreen(game);
		java.util.Vector party = MainCanvas.instance.gameData.loadTeam(0).items;
		BattleUnit li = (BattleUnit) party.elementAt(0);
		BattleUnit zhao = (BattleUnit) party.elementAt(1);
		BattleUnit bandit = (BattleUnit) MainCanvas.instance.gameData.loadTeam(1).items.elementAt(0);
		game.unitViews.addElement(li);
		game.unitViews.addElement(bandit);
		game.unitViews.addElement(zhao);
		return new BattleUnit[] { li, bandit, zhao };
	}

	private static void place(BattleUnit u, int x, int y, int facing) {
		u.moveTo((byte) x, (byte) y);
		u.setDirection((byte) facing);
	}

	/** Resolves attacker's skill on target; returns {damage, hit chance}. */
	private static int[] resolve(BattleUnit attacker, BattleUnit target, Skill skill) {
		Vector targets = new Vector();
		targets.addElement(target);
		GameScreen.current.battleScreen.pendingAction.processTurn(attacker, targets, skill);
		return new int[] { target.damage, target.power };
	}

	@Test
	public void hitAndDamageFollowFacingHeightAndElementAndAdjacentTargetsCounter() {
		BattleUnit[] u = field();
		BattleUnit li = u[0], bandit = u[1];
		Skill attack = li.attackSkill;
		CombatResolver resolver = GameScreen.current.battleScreen.pendingAction;

		// Facing (directions 0 +x, 1 -x, 2 -y, 3 +y): 李云 strikes down the +y axis.
		place(li, 3, 3, 3);
		place(bandit, 3, 4, 0);
		int[] side = resolve(li, bandit, attack);
		bandit.setDirection((byte) 3);
		int[] back = resolve(li, bandit, attack);
		bandit.setDirection((byte) 2);
		int[] front = resolve(li, bandit, attack);
		assertTrue(back[0] > side[0] && side[0] > front[0]);
		assertTrue(back[1] > side[1] && side[1] > front[1]);

		// The adjacent target counters with its own attack; the counter is resolved on 李云.
		assertSame(bandit, resolver.activeUnit);
		assertTrue(bandit.selected);
		assertTrue(li.power > 0 && li.damage > 0);
		// A skill other than the attacker's own attack is not countered, nor is a target two
		// tiles away.
		resolve(li, bandit, MainCanvas.instance.gameData.loadSkill(2));
		assertNull(resolver.activeUnit);
		assertFalse(bandit.selected);
		place(bandit, 3, 5, 0);
		resolve(li, bandit, attack);
		assertNull(resolver.activeUnit);

		// Height: from the hill (6,1), two levels up, hits land more often and harder; from below,
		// the reverse.
		place(li, 6, 1, 3);
		place(bandit, 6, 2, 0);
		assertEquals(2, li.tileHeight - bandit.tileHeight);
		int[] high = resolve(li, bandit, attack);
		assertTrue(high[0] > side[0] && high[1] > side[1]);
		place(li, 5, 5, 2);
		place(bandit, 6, 1, 0);
		place(li, 6, 2, 2);
		int[] low = resolve(li, bandit, attack);
		assertTrue(low[0] < side[0] && low[1] < side[1]);

		// Element (strongest affinity): fire on ice 100%, same element 80%, ice on fire 60%.
		place(li, 3, 3, 3);
		place(bandit, 3, 4, 0);
		li.unit.fireAffinity = 10;
		bandit.unit.iceAffinity = 10;
		int[] strong = resolve(li, bandit, attack);
		li.unit.fireAffinity = 0;
		li.unit.iceAffinity = 10;
		bandit.unit.iceAffinity = 0;
		bandit.unit.fireAffinity = 10;
		int[] weak = resolve(li, bandit, attack);
		assertTrue(strong[0] > side[0] && side[0] > weak[0]);
		assertEquals(side[1], strong[1]);
	}

	@Test
	public void theAiWalksUpToTheNearestEnemyAndStrikesIt() {
		BattleUnit[] u = field();
		BattleUnit near = u[0], bandit = u[1], far = u[2];
		place(bandit, 1, 1, 1);
		place(near, 1, 4, 1);
		place(far, 5, 5, 1);
		// A strike and its second attack can fell 李云, and a fallen unit leaves the field.
		near.unit.setHp(1000);
		bandit.takeTurn();
		assertEquals(1, Math.abs(bandit.tileX - near.tileX) + Math.abs(bandit.tileY - near.tileY));
		assertTrue(near.power > 0);
		assertEquals(0, far.power);
		assertEquals(far.unit.getMaxHp(), far.unit.getHp());
		// Already next to it, the AI strikes from where it stands.
		byte x = bandit.tileX, y = bandit.tileY;
		near.power = 0;
		bandit.takeTurn();
		assertEquals(x, bandit.tileX);
		assertEquals(y, bandit.tileY);
		assertTrue(near.power > 0);
	}

	@Test
	public void theAiWalksOnceStraightTowardAnEnemyOutOfReach() {
		BattleUnit[] u = field();
		BattleUnit li = u[0], bandit = u[1];
		place(bandit, 2, 0, 3);
		place(li, 2, 7, 2);
		place(u[2], 7, 7, 2);
		// No tile in its 4 steps reaches 李云, so it takes the nearest, (2,4) down its own column,
		// and walks no further that turn.
		bandit.takeTurn();
		assertEquals(2, bandit.tileX);
		assertEquals(4, bandit.tileY);
	}

	@Test
	public void theAiSkipsASkillItCannotPayAndCastsOneItCan() throws Exception {
		BattleUnit[] u = field();
		BattleUnit li = u[0], bandit = u[1];
		place(bandit, 3, 3, 3);
		place(li, 3, 4, 2);
		place(u[2], 7, 7, 2);
		// One rule: the best skill (action 13) on the other side.
		bandit.controller = new unnamed.BattleAi(new java.io.DataInputStream(new java.io.ByteArrayInputStream(
				new byte[] { 1, 0, 0, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 13, 0, 0, 0, 0 })));
		Skill dear = new Skill(2, new java.io.DataInputStream(getClass().getResourceAsStream("/file/skill/2")));
		dear.level = 99;
		Skill fog = MainCanvas.instance.gameData.loadSkill(2);
		bandit.unit.skills.removeAllElements();
		bandit.unit.skills.addElement(dear);
		bandit.unit.skills.addElement(fog);
		bandit.unit.setMp(fog.level);
		bandit.takeTurn();
		assertEquals(0, bandit.unit.getMp());
	}

	@Test
	public void aJumpArcPassesThroughItsThreePoints() {
		// y = x²/2 + x/2 through (0,0), (1,1), (2,3): the x term is a half.
		QuadraticCurve arc = new QuadraticCurve();
		arc.fitCurve(0, 0, 1, 1, 2, 3);
		assertEquals(3, arc.evaluate(2));
		assertEquals(6, arc.evaluate(3));
	}
}
