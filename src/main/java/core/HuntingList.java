/*
 * Builds and draws a scrollable list of hunting targets. The constructor reads the target count
 * from a resource and loads each target through gameData. It keeps only the targets whose event
 * flag is 1, but computes the completion percentage over all of them. paint draws the window of
 * rows that starts at scrollOffset and highlights selectedIndex. It adds up and down arrows when
 * more rows lie beyond the window.
 */
package core;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;

import unnamed.PageInfo;
import unnamed.Resources;

// 狩猎列表
public final class HuntingList {
  MainCanvas owner;
  Graphics graphics;
  Image faceImage;
  Vector items = new Vector();
  int rowHeight = GameUtils.getFontHeight(); // 行高
  private int listHeight; // 列表区域的高度
  int visibleRows; // 可见的行数
  /**
   * Index of the first item shown; paint leaves a row blank when its index falls outside the list.
   */
  int scrollOffset; // 滚动
  /**
   * Absolute index into items; paint compares it with scrollOffset + row to pick the highlighted
   * row.
   */
  int selectedIndex; // 点击
  int maxRowsHint = 65;
  int catchPercent; // 完成度
  
  public HuntingList(MainCanvas owner, Graphics graphics) {
    this.owner = owner;
    this.graphics = graphics;
    loadHuntingList();
  }
  
  private void loadHuntingList()
  {
    // The list area is the canvas minus the style-3 header and the height of the soft-key sprite.
    listHeight = MainCanvas.canvasHeight - MenuPainter.headerHeight(3) - ((Layer)MenuPainter.softKeySprite).getHeight();
    // 8 pixels of top padding, e.g. listHeight 200 with 16-pixel rows gives 12 rows.
    visibleRows = (listHeight - 8) / rowHeight;
    
    try {
      DataInputStream stream = new DataInputStream(
                Resources.openStream(getClass(), "/file/hunting/hunting"));
      // The resource's first byte is the target count. It is a signed byte, so the loop runs at
      // most 127 times.
      byte targetsCount = stream.readByte();
      stream.close();
      int caught = 0;
      for (int i = 0; i < targetsCount; i++) {
        PageInfo target = MainCanvas.instance.gameData.loadHunting(i);
        // Only targets whose event flag is 1 are listed, but every target counts toward
        // catchPercent.
        if (MainCanvas.instance.eventFlags[target.flagIndex] == 1) items.addElement(target);
        if (target.isCaught()) caught++;
      }
      // Integer percent rounded down, e.g. 7 caught out of 30 gives 700 / 30 = 23.
      catchPercent = (caught * 100) / targetsCount;
      faceImage = GameUtils.loadImage("/images/face/face01007.png");
    } catch (Exception e) { e.printStackTrace(); }
  }
  
  // 绘画清单
  final void paint()
  {
    PageInfo target;
    int panelY = MenuPainter.headerHeight(3);
    MenuPainter.drawFrame(MenuPainter.menuBox, 0, panelY, MainCanvas.canvasWidth, listHeight);
    int y = 0;
    for (int row = 0; row < visibleRows; row++) {
      if ((scrollOffset + row < 0) || (scrollOffset + row >= items.size()));
      else {
        target = (PageInfo)items.elementAt(scrollOffset + row);
        // Rows start 8 pixels below the panel top, which matches the padding taken out of
        // visibleRows.
        y = panelY + 8 + row * GameUtils.getFontHeight();
        if (target != null) {
          graphics.setColor(0x1111);
          // The highlight bar is inset 4 pixels on each side and starts 2 pixels above the text.
          if (scrollOffset + row == selectedIndex) graphics.fillRect(4, y - 2, MainCanvas.canvasWidth - 8, rowHeight);
          graphics.setColor(0xffffff);
          drawRank(target, 15, y - 2);
          // The name starts two row heights to the right of the rank text, which is at x 15.
          graphics.drawString(target.getCharacter().name, 15 + (rowHeight << 1), y - 2, 0);
          // Placed so that the wider status label ends 20 pixels from the right edge.
          drawStatus(target, MainCanvas.canvasWidth - GameUtils.stringWidth("未猎捕") - 20, y - 2);
        }
      }
    }
    if (items.size() == 0) {
    	graphics.drawString("（空）",  22, panelY + 24, 0);
    }
    if (scrollOffset > 0) MenuPainter.drawArrow(0, MainCanvas.canvasWidth - 10, panelY);
    // Down arrow only while the window ends before the last item.
    if (scrollOffset + visibleRows < items.size()) {
    	MenuPainter.drawArrow(1, MainCanvas.canvasWidth - 10, panelY + y - 60);
    }
  }
  
  // 绘画等级
  final void drawRank(PageInfo target, int x, int y)
  {
    // A kind other than 0, 1 or 2 draws no rank text.
    switch (target.kind) {
    case 0:
      graphics.drawString("甲级", x, y, 0);
      break;
    case 1:
      graphics.drawString("乙级", x, y, 0);
      break;
    case 2:
      graphics.drawString("丙级", x, y, 0); 
    }
  }
  
  // 绘画状态
  final void drawStatus(PageInfo target, int x, int y) {
    if (target.isCaught()) graphics.drawString("猎捕", x, y, 0);
    else graphics.drawString("未猎捕", x, y, 0);
  }
}
