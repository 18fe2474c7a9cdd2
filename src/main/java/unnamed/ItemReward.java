/*
 * Reads an item id, a signed count and a message flag. apply removes the item when count is
 * negative and adds it otherwise, and can show a loss or gain message with the item's name and the
 * count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemReward
{
  private byte itemId;
  private byte count;
  private boolean showMessage;

  public ItemReward(DataInputStream in)
  {
    try {
      this.itemId = in.readByte();
      this.count = in.readByte();
      this.showMessage = in.readBoolean();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final void apply() {
    // count is negated for removeThing but shown still negative, so losing two items displays -2.
    if (this.count < 0) {
      core.GameScreen.current.partyList.removeThing(this.itemId, (byte) -this.count);

      if (this.showMessage) {
        ObjectDef item = core.MainCanvas.instance.gameData.loadThing(this.itemId);
        StringBuffer msg = new StringBuffer("失去物品：");
        msg.append(item.name);
        msg.append(" 数量");
        msg.append(this.count);
        core.MenuPainter.showMessage(msg.toString());
      }
    } else {
      // Zero falls into this branch, so a count of 0 calls addThing with 0 and, with the flag set,
      // reports a gain of 0.
      core.GameScreen.current.partyList.addThing(this.itemId, this.count);

      if (this.showMessage) {
        ObjectDef item = core.MainCanvas.instance.gameData.loadThing(this.itemId);
        StringBuffer msg = new StringBuffer("获得物品：");
        msg.append(item.name);
        msg.append(" 数量");
        msg.append(this.count);
        core.MenuPainter.showMessage(msg.toString());
      }
    }
  }
}
