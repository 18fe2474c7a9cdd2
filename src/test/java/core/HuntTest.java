package core;

import static core.Player.FIRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.PageInfo;
import unnamed.PlayerCharacter;

/** J11: field menu 猎捕 -- the listed targets, the catch rate, a target's details. */
public class HuntTest {
	@BeforeClass
	public static void start() throws Exception {
		PartyTest.newGame();
	}

	static HuntingList list() {
		return new HuntingList(MainCanvas.instance, GameScreen.current.graphics);
	}

	@Test
	public void showsTargetsAndDetails() throws Exception {
		// Both targets were unlocked by the opening; none is in the party yet.
		HuntingList hl = list();
		assertEquals(2, hl.items.size());
		assertEquals(0, hl.catchPercent);
		PageInfo boss = (PageInfo) hl.items.elementAt(1);
		assertEquals("山贼头", boss.getCharacter().name);
		assertTrue(boss.getDescriptionLines().contains("出现地点：西山"));

		// 猎捕 → 是 → second row → its details, then back to the list and out.
		Player.press(Player.RIGHT, 3);
		Player.press(FIRE);
		Player.waitUntilIn("selectOption", 3000);
		Player.press(FIRE);
		Player.press(Player.DOWN);
		Player.press(FIRE);
		Player.waitUntilIn("showScrollList", 3000);
		Player.press(FIRE);
		Player.waitFor("the hunt list", () -> !Player.isIn("showScrollList"), 3000);
		Player.press(Player.RIGHT_SOFT);
		Player.press(Player.LEFT, 3);
	}

	@Test
	public void listNeedsTheFlagAndCatchRateCountsTheParty() throws Exception {
		byte[] flags = MainCanvas.instance.eventFlags;
		PageInfo first = MainCanvas.instance.gameData.loadHunting(0);
		PlayerCharacter member = ((BattleUnit) GameScreen.current.partyList.items.elementAt(1)).unit;
		int id = member.typeId;
		try {
			// A target whose flag is off is not listed but still counts toward the rate.
			flags[first.flagIndex] = 0;
			assertEquals(1, list().items.size());
			// Once the second target's character is in the party, it counts as caught: 1 of 2.
			member.typeId = 3;
			HuntingList hl = list();
			assertEquals(50, hl.catchPercent);
			assertTrue(((PageInfo) hl.items.elementAt(0)).isCaught());
		} finally {
			flags[first.flagIndex] = 1;
			member.typeId = id;
		}
	}
}
