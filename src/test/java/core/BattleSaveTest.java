package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.PurchaseDialog;

/**
 * J17: '#' in battle. Unpaid, the purchase answers no and nothing is saved; paid (tests only),
 * "battlerms3" is written and title item 2 brings back the same battle at the same turn.
 */
public class BattleSaveTest {
	/** Who stands where, with what HP, MP and facing, in turn order. */
	private static String field() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < GameScreen.current.unitViews.size(); i++) {
			BattleUnit u = (BattleUnit) GameScreen.current.unitViews.elementAt(i);
			s.append(u.unit.name).append('@').append(u.tileX).append(',').append(u.tileY).append(" hp")
					.append(u.unit.getHp()).append(" mp").append(u.unit.getMp()).append(" dir").append(u.direction)
					.append("; ");
		}
		return s.toString();
	}

	@Test
	public void savesOnlyWhenPaidAndLoadsTheSameBattle() throws Exception {
		BattleFlow.toBattle(1);
		Player.press(Player.POUND);
		Player.waitUntilIn("confirm", 3000);
		Player.press(Player.FIRE);
		BattleFlow.until("runCommandMenu");
		assertFalse(GameUtils.recordStoreExists("battlerms3"));

		// 李云 walks to (4,4) and waits; then it is 赵青's turn.
		Player.press(Player.RIGHT, 2);
		Player.press(Player.UP);
		BattleFlow.waitTurn();
		BattleFlow.until("runCommandMenu");
		BattleUnit zhao = BattleFlow.unit("赵青");
		assertEquals(zhao, BattleFlow.battle().getActiveUnit());
		String before = field();
		short turn = BattleFlow.battle().turn;

		PurchaseDialog.paid = true;
		Player.press(Player.POUND);
		Player.waitUntilIn("confirm", 3000);
		Player.press(Player.FIRE);
		Player.waitUntilIn("showImage", 5000); // the full save bar
		Player.press(Player.FIRE);
		RecordStore store = RecordStore.openRecordStore("battlerms3", false);
		assertEquals(6, store.getNumRecords());
		assertEquals("s0", new String(store.getRecord(1)));
		store.closeRecordStore();

		// Back to the title (battle menu, 系统设定, 回主选单), then title item 2.
		Player.press(Player.LEFT_SOFT);
		Player.press(Player.DOWN, 4);
		Player.press(Player.FIRE);
		Player.waitUntilIn("runMainMenu", 5000);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitUntilIn("confirm", 3000);
		Player.press(Player.FIRE);
		Player.waitFor("the title menu", () -> BattleFlow.atTop("runTitle"), 10000);
		GameScreen old = GameScreen.current;
		Player.title(2);
		Player.waitUntilIn("waitForAnyKey", 5000); // the cheat hint
		Player.press(Player.FIRE);
		BattleFlow.until("runCommandMenu");
		assertNotSame(old, GameScreen.current);
		assertEquals("s0", GameScreen.current.battlefield.mapName);
		assertEquals(before, field());
		assertEquals(turn, BattleFlow.battle().turn);
		assertEquals("赵青", BattleFlow.battle().getActiveUnit().unit.name);
		assertTrue(GameUtils.recordStoreExists("battlerms3"));
	}
}
