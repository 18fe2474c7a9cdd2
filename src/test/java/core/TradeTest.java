package core;

import static core.Player.FIRE;
import static core.Player.LEFT;
import static core.Player.RIGHT;
import static core.Player.RIGHT_SOFT;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.ChanceObjectDef;
import unnamed.ObjectDef;
import unnamed.PurchaseDialog;

/** J10: field menu 交易 -- buy, sell for half, the stock cap, and the top-up offer when gold is short. */
public class TradeTest {
	/** In the trade list: buys or sells n of the selected row (quantity dialog, then OK). */
	static void deal(int n) throws Exception {
		Player.press(FIRE);
		Player.press(RIGHT, n);
		Player.press(FIRE);
		Player.press(LEFT);
		Player.press(FIRE);
	}

	static void waitGold(final PlayerData party, final int gold) throws Exception {
		Player.waitFor("gold " + gold + " (is " + party.getGold() + ")", () -> party.getGold() == gold, 3000);
	}

	@Test
	public void buysSellsAndOffersTopUp() throws Exception {
		PlayerData party = PartyTest.newGame().partyList;
		ObjectDef ore = MainCanvas.instance.gameData.loadThing((byte) 1);
		ObjectDef herb = MainCanvas.instance.gameData.loadThing((byte) 0);
		int gold = party.getGold();

		// 交易 → 购买, tab 2 (materials) holds the ore: one costs its price.
		Player.press(RIGHT, 2);
		Player.press(FIRE);
		Player.waitUntilIn("selectOption", 3000);
		Player.press(FIRE);
		Player.press(RIGHT, 2);
		deal(1);
		waitGold(party, gold - ore.price);
		assertEquals(1, party.getCount(ore));

		// 出售 gives half the price back and takes the ore from the stock.
		ChanceObjectDef armour = MainCanvas.instance.gameData.loadEquipment((byte) 0);
		ChanceObjectDef charm = MainCanvas.instance.gameData.loadEquipment((byte) 1);
		party.addEquipment(armour.kind, (byte) 1);
		party.addEquipment(charm.kind, (byte) 1);
		Player.press(RIGHT_SOFT);
		Player.press(FIRE);
		Player.waitUntilIn("selectOption", 3000);
		Player.press(Player.DOWN);
		Player.press(FIRE);
		Player.press(RIGHT, 2);
		deal(1);
		waitGold(party, gold - ore.price + ore.price / 2);
		assertEquals(0, party.getCount(ore));

		// Gear (tab 3): selling out the second row leaves the first one selected, which sells next.
		gold = party.getGold();
		Player.press(RIGHT);
		Player.press(Player.DOWN);
		deal(1);
		waitGold(party, gold + charm.price / 2);
		deal(1);
		waitGold(party, gold + charm.price / 2 + armour.price / 2);
		assertEquals(0, party.getCount(armour));

		// Owning 98, the quantity stops at 1 however far it is pushed: the stock never passes 99.
		party.addThing(ore.kind, (byte) 98);
		gold = party.getGold();
		Player.press(RIGHT_SOFT);
		Player.press(FIRE);
		Player.waitUntilIn("selectOption", 3000);
		Player.press(FIRE);
		Player.press(RIGHT, 2);
		deal(3);
		waitGold(party, gold - ore.price);
		assertEquals(99, party.getCount(ore));

		// Too little gold: the top-up offer; the purchase prompt answers unpaid and nothing changes.
		party.setGold(10);
		Player.press(LEFT, 2);
		deal(1);
		Player.waitUntilIn("confirm", 3000);
		Player.press(FIRE);
		Player.waitFor("the trade list again", () -> !Player.isIn("confirm") && !Player.isIn("addCoins"), 3000);
		assertEquals(10, party.getGold());
		assertEquals(0, party.getCount(herb));

		// Paid (tests only), the same offer adds 2000 gold and still buys nothing.
		PurchaseDialog.paid = true;
		try {
			deal(1);
			Player.waitUntilIn("confirm", 3000);
			Player.press(FIRE);
			for (int i = 0; i < 2; i++) {
				Player.waitUntilIn("showMessageAt", 3000);
				Player.press(FIRE);
			}
			waitGold(party, 2010);
			assertEquals(0, party.getCount(herb));
		} finally {
			PurchaseDialog.paid = false;
		}
	}
}
