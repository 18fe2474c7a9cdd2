package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J16: the battle menu on the left soft key: action order, unit list, win/lose conditions and
 * the settings' way back to the title (its music and volume rows are SettingsTest's).
 */
public class BattleMenuTest {
	private static BattleUnit at(int index) {
		return (BattleUnit) GameScreen.current.unitViews.elementAt(index);
	}

	@Test
	public void opensEachPageOfTheBattleMenu() throws Exception {
		BattleFlow.toBattle(1);
		Player.press(Player.LEFT_SOFT);
		Player.waitUntilIn("showMainMenu", 5000);

		// 行动顺序 starts at the unit whose turn it is; two rows down is the third in the order,
		// whose details open on fire (they load its face), and back clears the faces.
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN, 2);
		Player.press(Player.FIRE);
		Player.waitUntilIn("drawDetailPanel", 5000);
		assertNotNull(at(2).faceImage);
		assertNull(at(1).faceImage);
		Player.press(Player.RIGHT_SOFT);
		Player.press(Player.RIGHT_SOFT);
		assertNull(at(2).faceImage);

		// 部队列表 shows the party's cards only.
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor("the party cards", () -> BattleFlow.unit("赵青").faceImage != null, 3000);
		assertNotNull(BattleFlow.unit("李云").faceImage);
		assertNull(BattleFlow.unit("山贼头").faceImage);
		Player.press(Player.RIGHT_SOFT);

		// 胜败条件 shows the battle's lines (none in a fresh battle; a loaded one restores them).
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertEquals(0, BattleFlow.battle().winConditions.length + BattleFlow.battle().loseConditions.length);
		assertTrue(Player.isIn("showMainMenu"));
		Player.press(Player.FIRE);

		// 系统设定: back to the title.
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitUntilIn("runMainMenu", 5000);
		Player.press(Player.DOWN, 7);
		Player.press(Player.FIRE);
		Player.waitUntilIn("confirm", 3000);
		Player.press(Player.FIRE);
		Player.waitFor("the title menu", () -> BattleFlow.atTop("runTitle"), 10000);
		Player.waitFor("the title music", () -> "bgm000.mid".equals(GameUtils.currentMusic), 5000);
	}
}
