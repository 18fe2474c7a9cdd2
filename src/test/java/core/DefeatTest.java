package core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J15 defeat, with the dice seeded and the party's HP cut to 1: when no party unit is left the
 * battle ends back at the title; when the leader falls, the battle map's GameOver action shows
 * the game-over screen, then the title.
 */
public class DefeatTest {
	private static void toTitle() throws Exception {
		Player.waitFor("the title menu", () -> BattleFlow.atTop("runTitle"), 60000);
		Player.waitFor("the title music", () -> "bgm000.mid".equals(GameUtils.currentMusic), 5000);
	}

	@Test
	public void losingEndsAtTheTitle() throws Exception {
		// Both wait where they stand: the enemies fell 赵青, then 李云.
		BattleFlow.toBattle(5);
		BattleFlow.unit("李云").unit.setHp(1);
		BattleFlow.unit("赵青").unit.setHp(1);
		BattleFlow.waitTurn();
		BattleFlow.until("runCommandMenu");
		BattleFlow.waitTurn();
		BattleFlow.until("runCommandMenu");
		assertNull(BattleFlow.unit("赵青"));
		// No key is pressed from here: the title comes back without a game-over screen.
		BattleFlow.waitTurn();
		toTitle();

		// A new game: 李云 waits at (4,4), where 山贼 strikes him down; 赵青 still stands.
		BattleFlow.fromTitle(1);
		BattleFlow.unit("李云").unit.setHp(1);
		Player.press(Player.RIGHT, 2);
		Player.press(Player.UP);
		BattleFlow.waitTurn();
		BattleFlow.until("runCommandMenu");
		BattleFlow.waitTurn();
		// Layer B's list runs after each action, so the music tells the game-over screen apart.
		Player.waitFor("the game-over screen", () -> BattleFlow.atTop("runActions") && "bgm003.mid".equals(GameUtils.currentMusic), 30000);
		assertTrue(BattleFlow.unit("赵青") != null);
		// GameOver clears the keys after its music starts, then waits for one.
		Thread.sleep(500);
		Player.press(Player.FIRE);
		toTitle();
	}
}
