package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4 title settings (title item 3 → MenuScreen). */
public class SettingsTest {
	/** Fire on the focused row; the page it opens shows until a soft key closes it. */
	private static void page(String method) throws Exception {
		Player.press(Player.FIRE);
		Player.waitUntilIn(method, 3000);
		Player.press(Player.RIGHT_SOFT);
		Player.waitFor("the settings list", () -> !Player.isIn("showScrollList"), 3000);
	}

	@Test
	public void everySettingsRow() throws Exception {
		Player.startToTitle();
		Player.title(3);
		Player.waitUntilIn("core.MenuScreen.runMainMenu", 3000);

		// Music on/off: the title music stops, then loops again.
		Player.press(Player.FIRE);
		assertFalse(MenuScreen.musicOn);
		assertTrue(GameUtils.musicPlayer.getState() != 400);
		Player.press(Player.FIRE);
		assertTrue(MenuScreen.musicOn);
		Player.waitFor("the music again", () -> GameUtils.musicPlayer.getState() == 400, 3000);

		// Volume: right raises it by 1, 2, 3 (the step grows per press), left lowers it; the bar
		// is drawn from this value.
		Player.press(Player.DOWN);
		int volume = MenuScreen.musicVolume;
		Player.press(Player.RIGHT, 3);
		assertEquals(volume + 6, MenuScreen.musicVolume);
		Player.press(Player.LEFT);
		assertEquals(volume + 5, MenuScreen.musicVolume);
		Player.press(Player.RIGHT, 30);
		assertEquals(100, MenuScreen.musicVolume);

		// Controls text, makers (maker.txt, read as a list rather than the "no find" message), version.
		Player.press(Player.DOWN);
		page("showHelp");
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showScrollList", 3000);
		assertTrue(Player.isIn("showMakerFile"));
		assertEquals("制作人员", MenuScreen.readTextLines("maker.txt").elementAt(0));
		Player.press(Player.RIGHT_SOFT);
		Player.press(Player.DOWN);
		page("showCredits");

		// Screen size: full → medium → small → full; the black bands grow by a tile height each.
		Player.press(Player.DOWN);
		int[] bands = { 20, 40, 0 };
		for (int i = 0; i < 3; i++) {
			Player.press(Player.FIRE);
			assertEquals((i + 1) % 3, MainCanvas.shakeStep);
			assertEquals(bands[i], MainCanvas.shakedistance);
		}

		// Game intro, then back: a refused confirm stays, a confirmed one returns to the title.
		Player.press(Player.DOWN);
		page("showScrollList");
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitUntilIn("confirm", 3000);
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		Player.waitFor("the list again", () -> !Player.isIn("confirm"), 3000);
		assertTrue(Player.isIn("core.MenuScreen.runMainMenu"));
		Player.press(Player.FIRE);
		Player.waitUntilIn("confirm", 3000);
		Player.press(Player.FIRE);
		Player.waitFor("the title", () -> !Player.isIn("core.MenuScreen.runMainMenu"), 3000);
		assertTrue(Player.isIn("runTitle"));
	}
}
