package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

import unnamed.ChanceObjectDef;
import unnamed.ObjectDef;

/**
 * J8: 部队 → 装备. Both members start wearing 皮甲 (gear 0) and the leader carries 药草 (item 0);
 * the stock starts empty.
 */
public class EquipTest {
	static final int TAKE_OFF = Player.FIRE, SWAP = Player.LEFT;

	/** Field menu, with 部队 focused → member → 装备. */
	static void openEquip(int member) throws Exception {
		Player.press(Player.FIRE);
		Player.press(Player.DOWN, member);
		Player.press(Player.FIRE);
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		PartyTest.seen("drawEquipment", "runMainMenu");
	}

	/** Fire on a full slot, then the 换装 / 卸下 choice. */
	static void onFullSlot(int choice) throws Exception {
		Player.press(Player.FIRE);
		Player.waitUntilIn("chooseBetween", 3000);
		if (choice == SWAP) {
			Player.press(SWAP);
		}
		Player.press(Player.FIRE);
	}

	static String names(Vector slots) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < slots.size(); i++) {
			Object o = slots.elementAt(i);
			sb.append(o == null ? "-" : o instanceof ObjectDef ? ((ObjectDef) o).name : ((ChanceObjectDef) o).name).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void equipSwapTakeOffAndRefuse() throws Exception {
		GameScreen screen = PartyTest.newGame();
		PlayerData stock = screen.partyList;
		MainCanvas canvas = MainCanvas.instance;
		ChanceObjectDef armour = canvas.gameData.loadEquipment((byte) 0);
		ObjectDef herb = canvas.gameData.loadThing((byte) 0);
		BattleUnit leader = (BattleUnit) stock.items.elementAt(0);
		BattleUnit second = (BattleUnit) stock.items.elementAt(1);
		assertEquals(0, stock.getCount(armour));

		// Take off: the second member's 皮甲 goes to the stock; her max HP loses its +10.
		Player.press(Player.RIGHT);
		openEquip(1);
		onFullSlot(TAKE_OFF);
		Player.waitFor("the slot emptied", () -> second.unit.equipment.elementAt(0) == null, 3000);
		assertEquals(1, stock.getCount(armour));
		assertEquals(50, second.unit.getMaxHp());
		Player.press(Player.RIGHT_SOFT);
		Player.press(Player.RIGHT_SOFT);

		// The leader already wears 皮甲: putting the stock's one into an empty slot is refused
		// with a message, and nothing moves.
		openEquip(0);
		Player.press(Player.DOWN, 2);
		Player.press(Player.FIRE);
		Player.waitUntilIn("select", 3000);
		Player.press(Player.RIGHT, 2); // the gear tab
		Player.press(Player.FIRE);
		Player.waitFor("the refusal", () -> Player.isIn("canEquip") && Player.isIn("showMessageAt"), 3000);
		Player.press(Player.FIRE);
		PartyTest.seen("drawEquipment", "runMainMenu");
		assertEquals("药草 皮甲 - - - -", names(leader.unit.equipment));
		assertEquals(1, stock.getCount(armour));

		// Take his off too (stock 2), then swap 药草 in slot 0 for 皮甲: the gear leaves the
		// stock, the item goes back to it.
		Player.press(Player.UP);
		onFullSlot(TAKE_OFF);
		Player.waitFor("slot 1 emptied", () -> leader.unit.equipment.elementAt(1) == null, 3000);
		assertEquals(2, stock.getCount(armour));
		Player.press(Player.UP);
		onFullSlot(SWAP);
		Player.waitUntilIn("select", 3000);
		Player.press(Player.FIRE); // the gear tab is still open
		Player.waitFor("the swap", () -> leader.unit.equipment.elementAt(0) == armour, 3000);
		assertEquals(1, stock.getCount(armour));
		assertEquals(1, stock.getCount(herb));
		assertEquals(70, leader.unit.getMaxHp());

		// 药草 from the items tab into the empty slot 1: the stock's last one leaves it.
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitUntilIn("select", 3000);
		Player.press(Player.LEFT, 2);
		Player.press(Player.FIRE);
		Player.waitFor("the item in slot 1", () -> leader.unit.equipment.elementAt(1) == herb, 3000);
		assertEquals("皮甲 药草 - - - -", names(leader.unit.equipment));
		assertEquals(0, stock.getCount(herb));
		assertEquals(0, stock.thingCounts.size());
		assertNull(second.unit.equipment.elementAt(0));
		Player.press(Player.RIGHT_SOFT);
		PartyTest.seen("drawPartyList");
	}
}
