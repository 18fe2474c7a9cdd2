package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChanceObjectDef;
import unnamed.PlayerCharacter;
import unnamed.Resources;

/** Rules under J5/J8 and the level-up: growth from EXP, the level cap, equip refusals. */
public class PartyRulesTest {
	static GameScreen screen;

	/** Parks the game thread on the About page, so these calls own the canvas and its keys. */
	@BeforeClass
	public static void start() throws Exception {
		MainCanvas canvas = Player.startToTitle();
		Player.title(4);
		Player.waitFor("the about page", () -> Resources.current != null, 3000);
		screen = new GameScreen(canvas, canvas.g);
		screen.partyList.items = canvas.gameData.loadTeam(0).items;
	}

	/** Runs a call that shows messages, closing each with fire; returns how many it showed. */
	static int answering(Runnable call) throws Exception {
		java.lang.reflect.Field key = MainCanvas.class.getDeclaredField("keyResult");
		key.setAccessible(true);
		Thread t = new Thread(call);
		t.start();
		int shown = 0;
		while (t.isAlive()) {
			if (waitingInMessage(t)) {
				MainCanvas.instance.keyPressed(Player.FIRE);
				for (int i = 0; i < 100 && key.getInt(MainCanvas.instance) != 0; i++) {
					Thread.sleep(5);
				}
				shown += key.getInt(MainCanvas.instance) == 0 ? 1 : 0;
			}
			Thread.sleep(5);
		}
		return shown;
	}

	/** True while t waits in a message's key loop (past the clearing of older keys). */
	static boolean waitingInMessage(Thread t) {
		StackTraceElement[] stack = t.getStackTrace();
		for (int i = 1; i < stack.length; i++) {
			if (stack[i].getMethodName().equals("showMessageAt")) {
				return stack[i - 1].getMethodName().equals("sleepMillis");
			}
		}
		return false;
	}

	static void assertGain(int before, int after, int min, int max) {
		assertTrue(before + " -> " + after, after - before >= min && after - before <= max);
	}

	@Test
	public void levelUpFromExpGrowsWithinTheVocationAndStopsAtTheCap() throws Exception {
		BattleUnit unit = (BattleUnit) screen.partyList.items.elementAt(1);
		PlayerCharacter pc = unit.unit;
		assertEquals(1, pc.getLevel());
		int hp = pc.getMaxHp(), mp = pc.getMaxMp(), atk = pc.attack, mag = pc.magic, spd = pc.speed, fire = pc.fireAffinity;
		// 250 EXP: two levels (100 each), 50 kept; the amount and the nine gains of each level are
		// announced.
		assertEquals(1 + 9 + 9, answering(() -> pc.gainExp(250, unit)));
		assertEquals(3, pc.getLevel());
		assertEquals(50, pc.getExp());
		// Vocation 剑士 rolls HP 3..6, MP 1..3 and 1..3 for each stat per level.
		assertGain(hp, pc.getMaxHp(), 6, 12);
		assertGain(mp, pc.getMaxMp(), 2, 6);
		assertGain(atk, pc.attack, 2, 6);
		assertGain(mag, pc.magic, 2, 6);
		assertGain(spd, pc.speed, 2, 6);
		assertGain(fire, pc.fireAffinity, 2, 6);
		// A level-up refills HP and MP to the new maxima.
		assertEquals(pc.getMaxHp(), pc.getHp());
		assertEquals(pc.getMaxMp(), pc.getMp());

		// The level cap is initdata's level byte (MainCanvas.turn, 70): beyond it nothing grows and
		// the player is told so.
		pc.setLevel(MainCanvas.instance.maxLevel);
		assertEquals(70, pc.getLevel());
		hp = pc.getMaxHp();
		assertEquals(2, answering(() -> pc.gainExp(100, unit)));
		assertEquals(70, pc.getLevel());
		assertEquals(hp, pc.getMaxHp());
	}

	static ChanceObjectDef gear(int type) {
		ChanceObjectDef g = new ChanceObjectDef((byte) 0, new DataInputStream(Resources.openStream(null, "/file/equipment/0")));
		g.type = (byte) type;
		return g;
	}

	@Test
	public void equipRefusesAFifthGearPieceButNeverAnItem() throws Exception {
		BattleUnit unit = (BattleUnit) screen.partyList.items.elementAt(0);
		ItemSelectMenu menu = new ItemSelectMenu(screen, unit);
		// The leader wears 皮甲 (type 0) and carries 药草; three more types make four pieces.
		for (int i = 1; i <= 3; i++) {
			unit.unit.equipment.setElementAt(gear(i), i + 1);
		}
		final boolean[] ok = new boolean[1];
		assertEquals(1, answering(() -> ok[0] = menu.canEquip(gear(4))));
		assertFalse(ok[0]);
		// Items are not gear: they go into any slot unchecked.
		assertTrue(menu.canEquip(MainCanvas.instance.gameData.loadThing((byte) 0)));
		// With three pieces a fourth of a new type fits.
		unit.unit.equipment.setElementAt(null, 4);
		assertTrue(menu.canEquip(gear(4)));
	}
}
