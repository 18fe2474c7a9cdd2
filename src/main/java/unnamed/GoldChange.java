/*
 * Reads one gold change record from a stream and later applies it to the party's gold. Kind 0 sets
 * the total, 1 adds and 2 subtracts; the last two can also show a message with the amount.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GoldChange {
    
    private byte kind;
    private int amount;
    private boolean showMessage;
    
    public GoldChange(DataInputStream in) {
        try {
            // Record layout is a kind byte, then a four-byte int amount, then a one-byte boolean
            // message flag.
            kind = in.readByte();
            amount = in.readInt();
            showMessage = in.readBoolean();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public final void apply() {
        // Any kind other than 0, 1 or 2 leaves the gold unchanged.
        if (kind == 0) {
            core.GameScreen.current.partyList.setGold(amount);
        } else if (kind == 1) {
            core.GameScreen.current.partyList.addGold(amount);
            if (showMessage) {
                core.MenuPainter.showMessage("得到金钱" + amount);
            }
        } else if (kind == 2) {
            core.GameScreen.current.partyList.reduceGold(amount);
            if (showMessage) {
                core.MenuPainter.showMessage("失去金钱" + amount);
            }
        }
    }
    
}
