package core;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's Headless host, as a player starts it, and
 * presses its keys. Each test class runs in its own JVM (see pom.xml), so each starts one MIDlet.
 */
public final class Player {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, POUND = 35, ZERO = 48;

	private static Field keyResult;

	private Player() {
	}

	/** Starts the MIDlet and waits until its title menu loop runs. */
	public static MainCanvas startToTitle() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "game.jad",
				"--resizableDevice", "208", "208", "core.GameMIDlet" });
		keyResult = MainCanvas.class.getDeclaredField("keyResult");
		keyResult.setAccessible(true);
		waitUntilIn("fadeInTitle", 20000);
		// fadeInTitle clears any key once the title has faded in, then waits for one.
		Thread.sleep(1500);
		press(FIRE);
		waitUntilIn("runTitle", 5000);
		return MainCanvas.instance;
	}

	/** Presses a key on the screen shown, and waits until the game has read it. */
	public static void press(int key) throws Exception {
		MainCanvas canvas = MainCanvas.instance;
		Object shown = javax.microedition.lcdui.Display.getDisplay(GameMIDlet.instance).getCurrent();
		if (shown != canvas && shown != null) {
			java.lang.reflect.Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
			m.setAccessible(true);
			m.invoke(shown, Integer.valueOf(key));
			Thread.sleep(200);
			return;
		}
		canvas.keyPressed(key);
		for (int i = 0; i < 500 && keyResult.getInt(canvas) != 0; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(120);
	}

	public static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/**
	 * Picks item index of the title menu, counted down from the top. Back from a choice, the title
	 * clears the keys after starting its music, so a key pressed at once can be lost.
	 */
	public static void title(int index) throws Exception {
		Thread.sleep(500);
		press(DOWN, index);
		press(FIRE);
	}

	/** True while the game's own thread is inside a method of that name (or "pkg.Class.method"). */
	public static boolean isIn(String method) {
		Thread game = gameThread();
		for (StackTraceElement e : game == null ? new StackTraceElement[0] : game.getStackTrace()) {
			if (e.getMethodName().equals(method) || (e.getClassName() + "." + e.getMethodName()).equals(method)) {
				return true;
			}
		}
		return false;
	}

	/** The game's own thread, the one running MainCanvas.run. */
	public static Thread gameThread() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("core.MainCanvas") && e.getMethodName().equals("run")) {
					return t;
				}
			}
		}
		return null;
	}

	public static void waitUntilIn(String method, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!isIn(method)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game never reached " + method);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until nothing changes the condition's answer to true, or fails. */
	public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call().booleanValue()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
