package core;

import java.lang.reflect.Field;
import java.util.Random;

/**
 * Test helper for the battle jobs: reaches the battle the way a player does (new game, walk the
 * leader to the tile that offers the battle, choose 出战) and waits for battle screens while
 * closing the messages a player would close.
 */
final class BattleFlow {
	private BattleFlow() {
	}

	/** New game to the first turn of battle map s0, with the battle's dice seeded. */
	static MainCanvas toBattle(long seed) throws Exception {
		Player.startToTitle();
		return fromTitle(seed);
	}

	/** From the title menu (cursor on 开始游戏) to the first turn of battle map s0. */
	static MainCanvas fromTitle(long seed) throws Exception {
		MainCanvas canvas = MainCanvas.instance;
		Player.title(0);
		Player.waitUntilIn("waitForAnyKey", 5000); // the cheat hint
		Player.press(Player.FIRE);
		until("runMainMenu");
		Player.press(Player.FIRE); // 移动
		// On the world map right moves the cursor a row down and up a column right.
		Player.press(Player.RIGHT, 3);
		Player.press(Player.UP, 3);
		Player.press(Player.FIRE);
		Player.waitFor("the battle choice", () -> in("SelectMenu", "run"), 20000);
		Field random = GameUtils.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random(seed));
		Player.press(Player.FIRE); // 出战
		until("runCommandMenu");
		return canvas;
	}

	/** Waits until method takes keys (see atTop), pressing fire on each message box meanwhile. */
	static void until(String method) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!atTop(method)) {
			if (System.currentTimeMillis() > end) {
				StringBuffer at = new StringBuffer();
				for (StackTraceElement e : Player.gameThread().getStackTrace()) {
					if (e.getClassName().startsWith("core.") || e.getClassName().startsWith("unnamed.")) {
						at.append(' ').append(e.getClassName()).append('.').append(e.getMethodName());
					}
				}
				throw new AssertionError("the game never reached " + method + "; at" + at);
			}
			if (Player.isIn("showMessageAt")) {
				Player.press(Player.FIRE);
			}
			Thread.sleep(50);
		}
		Thread.sleep(200);
	}

	/**
	 * True while the game thread's innermost game frame (past the sleeps and key polls) is method:
	 * e.g. runBattle while the command wheel waits for a key.
	 */
	static boolean atTop(String method) {
		Thread game = Player.gameThread();
		for (StackTraceElement e : game == null ? new StackTraceElement[0] : game.getStackTrace()) {
			String m = e.getMethodName();
			if ((e.getClassName().startsWith("core.") || e.getClassName().startsWith("unnamed.")) && !m.equals("sleepMillis") && !m.equals("getKeyStates")) {
				return m.equals(method);
			}
		}
		return false;
	}

	/** Waits until the command wheel of the unit whose turn it is takes keys. */
	static void wheel() throws Exception {
		Player.waitFor("the command wheel", () -> atTop("runBattle"), 20000);
	}

	/** Moves the unit whose turn it is to the cursor's tile, chooses wait and keeps its facing. */
	static void waitTurn() throws Exception {
		Player.press(Player.FIRE);
		wheel();
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showTargetMenu", 5000);
		Player.press(Player.FIRE);
	}

	/** True while the game thread runs method of the class with that simple name. */
	static boolean in(String cls, String method) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().endsWith("." + cls) && e.getMethodName().equals(method)) {
					return true;
				}
			}
		}
		return false;
	}

	static BattleScreen battle() {
		return GameScreen.current.battleScreen;
	}

	/** The unit of that name on the battlefield, or null once it has fallen. */
	static BattleUnit unit(String name) {
		for (int i = 0; i < GameScreen.current.unitViews.size(); i++) {
			BattleUnit u = (BattleUnit) GameScreen.current.unitViews.elementAt(i);
			if (u.unit.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	/** Count of the carried item (ObjectDef id) in the party's stock. */
	static int stock(int id) {
		for (int i = 0; i < GameScreen.current.partyList.thingCounts.size(); i++) {
			byte[] entry = (byte[]) GameScreen.current.partyList.thingCounts.elementAt(i);
			if (entry[0] == id) {
				return entry[1];
			}
		}
		return 0;
	}
}
