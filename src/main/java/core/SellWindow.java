/*
 * Sets up a sell panel for the first trade entry that findTransaction returns. It sizes the list
 * area from the canvas, header and soft-key heights, loads the entry's face image, and keeps only
 * the party's category 2 things in sellList. drawSignedValue draws a plus or minus icon beside a
 * number.
 */
package core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ObjectDef;
import unnamed.Transaction;

public final class SellWindow
{
  BattleUnit owner;
  GameScreen screen;
  Image faceImage;
  int visibleRows;
  Graphics graphics;
  int lineHeight = GameUtils.getFontHeight();
  public Vector sellList = new Vector();
  int margin;
  int panelHeight;
  /**
   * One text line plus 8 px of padding, spanning the canvas width; panelHeight subtracts this
   * height.
   */
  Image bufferImage = Image.createImage(MainCanvas.canvasWidth, GameUtils.getFontHeight() + 8);
  Graphics bufferGraphics = this.bufferImage.getGraphics();
  Sprite itemIconSprite = GameUtils.loadSprite("/images/title/item_icon.png", 9, 1);
  Transaction transaction;
  public Sprite bookmarkSprite = GameUtils.loadSprite("/images/title/bookmark.png", 4, 1);
  
  public SellWindow(GameScreen screen, BattleUnit owner)
  {
    this.owner = owner;
    this.screen = screen;
    this.graphics = screen.graphics;
    this.bufferGraphics.setFont(MainCanvas.instance.f);
    this.margin = MenuPainter.headerHeight(3);
    // Space left after the header, one text row with 4 px, the soft-key bar and the buffer strip.
    this.panelHeight = (MainCanvas.canvasHeight - (this.margin + this.lineHeight + 4) - ((Layer) MenuPainter.softKeySprite).getHeight() - this.bufferImage.getHeight());
    // A row count: 196 px at 16 px per line gives (196 - 8) / 16 =
    // 11.
    this.visibleRows = ((this.panelHeight - 8) / this.lineHeight);
    this.transaction = GameUtils.findTransaction();
    // Without a trade entry, no face image is loaded and sellList stays empty.
    if (this.transaction != null)
    {
      this.faceImage = GameUtils.loadImage("/images/face/" + this.transaction.name);
      setItems(GameScreen.current.partyList.getThings());
    }
    else
    {
      MenuPainter.showMessage("没有商店可以启用");
    }
  }
  
  final void setItems(Vector items)
  {
    // The list is rebuilt from scratch on each call, so repeated calls never duplicate entries.
    this.sellList.removeAllElements();
    for (int i = 0; i < items.size(); i++)
    {
      ObjectDef equipment;
      // Only category 2 things are kept; any other category is skipped.
      switch ((equipment = (ObjectDef)items.elementAt(i)).category)
      {
      case 2:
        this.sellList.addElement(equipment);
        break;
      }
    }
  }
  
  final void drawSignedValue(int value, int x, int y)
  {
    // Positive values draw icon 0 and negative values draw icon 1 with the magnitude; zero draws
    // nothing. The icon sits 21 px left of x.
    if (value > 0)
    {
      this.screen.drawPlusMinusIcon(0, x - 21, y);
      MenuPainter.drawNumber(this.screen.numberSprite, value, x, y);
      return;
    }
    if (value < 0)
    {
      this.screen.drawPlusMinusIcon(1, x - 21, y);
      MenuPainter.drawNumber(this.screen.numberSprite, Math.abs(value), x, y);
      return;
    }
  }
}
