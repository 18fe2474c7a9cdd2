package core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J5 (party part) and J7: a new game makes team 0 the party; 部队 lists it and 状态 shows its five views. */
public class PartyTest {
	static final String[] VIEWS = { "drawPowerBox", "drawStatusPanel", "drawEquipment", "drawTalent", "drawAbility" };

	/** Title item 0 to the field menu: the cheat hint, then the opening text. */
	static GameScreen newGame() throws Exception {
		Player.startToTitle();
		Player.title(0);
		Player.waitUntilIn("waitForAnyKey", 5000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showMessageAt", 10000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("runMainMenu", 5000);
		return GameScreen.current;
	}

	/** Waits until the game thread is caught in method, called from caller when one is given. */
	static void seen(String method) throws Exception {
		seen(method, null);
	}

	static void seen(String method, String caller) throws Exception {
		// Only the game thread is sampled, so a short draw call is caught often enough.
		Thread game = Player.gameThread();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			StackTraceElement[] stack = game.getStackTrace();
			for (int i = 0; i + 1 < stack.length; i++) {
				if (stack[i].getMethodName().equals(method)
						&& (caller == null || stack[i + 1].getMethodName().equals(caller))) {
					return;
				}
			}
		}
		throw new AssertionError("never drew " + method);
	}

	@Test
	public void partyListAndDetailPanel() throws Exception {
		GameScreen screen = newGame();
		// J5: the two members of team 0 (/file/team/0) are the party, marked as party units, with
		// full HP that counts the 皮甲 they wear (+10).
		assertEquals(2, screen.partyList.items.size());
		BattleUnit leader = (BattleUnit) screen.partyList.items.elementAt(0);
		BattleUnit second = (BattleUnit) screen.partyList.items.elementAt(1);
		assertEquals("李云", leader.unit.name);
		assertEquals("赵青", second.unit.name);
		assertEquals(70, leader.unit.getMaxHp());
		for (int i = 0; i < 2; i++) {
			BattleUnit u = (BattleUnit) screen.partyList.items.elementAt(i);
			assertEquals(-1, u.team);
			assertEquals(-1, u.roleFlag);
			assertEquals(u.unit.getMaxHp(), u.unit.getHp());
		}

		// J7: 部队 shows the list with the leader's card selected (centred, y 70) and the second
		// card below it (y 138); down scrolls the second card into the centre.
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		seen("drawPartyList");
		Player.waitFor("the second card below", () -> second.sprite.getY() == 138 + 17, 3000);
		Player.press(Player.DOWN);
		Player.waitFor("the second card centred", () -> second.sprite.getY() == 70 + 17, 3000);

		// 状态 opens the detail panel of the selected member, its card at the top.
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.waitUntilIn("drawDetailPanel", 3000);
		Player.waitFor("the second member's card on top", () -> second.sprite.getY() == -6 + 17, 3000);
		// Right walks the five views and wraps; left from the first view goes to the last.
		for (int v = 0; v <= 5; v++) {
			seen(VIEWS[v % 5]);
			Player.press(Player.RIGHT);
		}
		seen(VIEWS[1]);
		Player.press(Player.LEFT, 2);
		seen(VIEWS[4]);

		// Back out: the list again, then the field menu.
		Player.press(Player.RIGHT_SOFT);
		seen("drawPartyList");
		Player.press(Player.RIGHT_SOFT);
		// The field menu's own frame: the map drawn straight from runMainMenu.
		seen("renderFrame", "runMainMenu");
	}
}
