/*
 * Stand-in for the SMS billing SDK, which is not shipped with this game. It charges nothing and
 * answers unpaid: show(...) returns false and isPurchased(...) is false, unless a test has set
 * PurchaseDialog.paid (main code never sets it). record(...) keeps what it is given.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PurchaseDialog {
	/** Tests only: when true, show(...) succeeds and records the purchase. */
	public static boolean paid = false;
	/** The dialog while shown; the caller nulls it afterwards. */
	public static Object current;
	/** itemId -> Integer price of what was bought or recorded. */
	private static Hashtable records = new Hashtable();

	/** The purchase prompt: unpaid unless a test set paid; a paid purchase keeps itemId -> price. */
	public static boolean show(MIDlet m, Displayable prior, String text, String gameCode, String itemId,
			String extra, int price, boolean flag) {
		if (!paid) {
			return false;
		}
		records.put(itemId, new Integer(price));
		return true;
	}

	/** True when the kept value for id covers price. */
	public static boolean isPurchased(String id, int price) {
		Integer v = (Integer) records.get(id);
		return v != null && v.intValue() >= price;
	}

	/** Keeps v for id (0 re-arms a consumable). */
	public static void record(String id, int v) {
		records.put(id, new Integer(v));
	}
}
