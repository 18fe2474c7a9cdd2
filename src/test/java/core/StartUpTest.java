package core;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import unnamed.Resources;

/** J1 start-up, J2 title menu, J3 about and exit, J20 pause and resume. */
public class StartUpTest {
	@Test
	public void startsToTheTitleMenu() throws Exception {
		MainCanvas canvas = Player.startToTitle();
		assertEquals(208, MainCanvas.canvasWidth);
		assertEquals(64, canvas.eventFlags.length);
		assertEquals("bgm000.mid", MainCanvas.bgmName);

		// J3: About (item 4) shows the platform page with name and version and returns on a soft key.
		Player.title(4);
		Player.waitFor("the about page", () -> Resources.current != null, 3000);
		assertEquals(0, Resources.selectedId);
		Player.press(Player.RIGHT_SOFT);
		Player.waitUntilIn("runTitle", 3000);
		assertEquals(canvas, Display.getDisplay(GameMIDlet.instance).getCurrent());

		// J20: pause, then start again: the canvas is shown and the looping music restarts.
		GameUtils.stopMusic();
		GameMIDlet.instance.pauseApp();
		GameMIDlet.instance.startApp();
		Player.waitFor("the title music again", () -> "bgm000.mid".equals(GameUtils.currentMusic), 3000);

		// J2 and J3: the cursor is on About (4); up to the first item, then up wraps to Exit, which
		// ends the MIDlet.
		Player.press(Player.UP, 4);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitFor("the exit page", () -> Resources.current != null && Resources.selectedId == 1, 3000);
		Player.press(Player.LEFT_SOFT);
		Player.waitFor("the game loop to end", () -> !Player.isIn("runTitle"), 3000);
		Player.waitFor("the game thread to end", () -> !Player.isIn("run"), 3000);
	}
}
