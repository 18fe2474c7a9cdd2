package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PurchaseDialog;

/**
 * J18: '0' in battle opens the purchase list; every purchase answers unpaid and changes nothing.
 * Paid (tests only), 全体恢复 restores the party.
 */
public class ShopTest {
	@Test
	public void keyZeroListsPurchasesThatAnswerUnpaid() throws Exception {
		BattleFlow.toBattle(1);
		// 李云 waits at (4,4), 赵青 where she stands; the enemies wound him.
		Player.press(Player.RIGHT, 2);
		Player.press(Player.UP);
		for (int turn = 0; turn < 2; turn++) {
			BattleFlow.waitTurn();
			BattleFlow.until("runCommandMenu");
		}
		BattleUnit li = BattleFlow.unit("李云");
		int hp = li.unit.getHp();
		assertTrue(hp < li.unit.getMaxHp());
		int gold = GameScreen.current.partyList.getGold();
		int level = li.unit.getLevel();

		Player.press(Player.ZERO);
		Player.waitUntilIn("runShopMenu", 3000);
		assertArrayEquals(new String[] { "修改器", "双倍经验", "换取金币", "全体恢复", "全体升级", "返回游戏" },
				GameMIDlet.buildMenuItems());
		for (int item = 0; item < 5; item++) {
			Player.press(Player.FIRE);
			Player.press(Player.DOWN);
		}
		assertTrue(Player.isIn("runShopMenu"));
		assertEquals(gold, GameScreen.current.partyList.getGold());
		assertEquals(hp, li.unit.getHp());
		assertEquals(level, li.unit.getLevel());
		assertFalse(GameMIDlet.isUnlocked(4));
		assertFalse(GameMIDlet.isUnlocked(6));

		// Paid, 全体恢复 (two rows up) heals the party; 返回游戏 closes the list.
		PurchaseDialog.paid = true;
		Player.press(Player.UP, 2);
		Player.press(Player.FIRE);
		BattleFlow.until("runShopMenu");
		assertEquals(li.unit.getMaxHp(), li.unit.getHp());
		Player.press(Player.DOWN, 2);
		Player.press(Player.FIRE);
		BattleFlow.until("runCommandMenu");
	}
}
