/*
 * Builds the trade screen: it loads the bookmark, ok/cancel and item-icon sprites, sizes the list
 * from the canvas, then takes the first trade entry from GameUtils.findTransaction and asks
 * through MenuPainter.selectOption whether to buy or sell. Buying lists the shop's things and
 * equipment, and selling lists the party's. setItems splits the things into three lists by
 * category, sets buyList from the equipment side and resets scroll and selection. A cancelled
 * choice leaves shop null.
 */
package core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ObjectDef;
import unnamed.Transaction;

// 交易UI界面
public final class TradeWindow
{
    //交易Tag
    Transaction shop;
    Image faceImage;
    //列表起始下标
    int scrollOffset;
    int listHeight;
    int tabIndex;
    //面板高度
    int margin;
    //列表可显示行数
    int visibleRows;
    int selectedIndex;
    Vector currentList;
    //父容器对象
    GameScreen owner;
    Graphics graphics;
    public Vector buyList;
    public Vector buyItems; // 类别0的物品
    public Vector sellItems; // 类别1的物品
    public Vector bagItems; // 类别2的物品
    //单列表项目高度
    int lineHeight;
    //交易类型
    int tradeMode;
    //书签标识
    public Sprite bookmarkSprite;
    //提示部分图片，画布
    Image bufferImage;
    Graphics bufferGraphics;
    //交易是否被确认
    Sprite okCancelSprite;
    //各物品种类图标
    Sprite itemIconSprite;
    char[] digits;
    char[] numberBuffer;
    char[] chineseText;
    
    // 构造函数
  public TradeWindow(GameScreen gameScreen, Graphics graphics)
  {
    this.buyItems = new Vector();
    this.sellItems = new Vector();
    this.bagItems = new Vector();
    
      //每一条项目的高度，有效区域，高度
    this.lineHeight = GameUtils.getFontHeight();
    GameUtils.getCharWidth();
    
    this.bookmarkSprite = GameUtils.loadSprite("/images/title/bookmark.png", 4, 1);
    // A strip one text line plus 8 px high; listHeight below subtracts this same height.
    this.bufferImage = Image.createImage(MainCanvas.canvasWidth, GameUtils.getFontHeight()+8 );
    this.bufferGraphics = this.bufferImage.getGraphics();
   
    //yes or no
    this.okCancelSprite = GameUtils.loadSprite("/images/title/ok_cancel.png", 4, 1);
    //物品种类图标
    this.itemIconSprite = GameUtils.loadSprite("/images/title/item_icon.png", 9, 1);
    
    this.digits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    this.numberBuffer = new char[2];
    this.chineseText = new char[] { '这', '项', '物', '品', '您', '已', '经', '有', 'X', 'X','个', '了' };
    this.owner = gameScreen;
    this.graphics = graphics;
    this.bufferGraphics.setFont(MainCanvas.instance.f);
    //总高度和组件高度
    this.margin = MenuPainter.headerHeight(3);
    //默认界面有三项的高度,不包括软件层
    int rowHeight = this.lineHeight;
    //总高度-4个编辑组件高度-有效区域4个像素-上栏高度
    this.listHeight = MainCanvas.canvasHeight - (this.margin + rowHeight + 4) - ((Layer) MenuPainter.softKeySprite).getHeight() - (GameUtils.getFontHeight()+8 );
     // With listHeight 196 and 16 px rows: (196 - 8) / 16 = 11 rows.
     this.visibleRows = ((this.listHeight - 8) / rowHeight);
    //系统弹窗交易DB
    this.shop = GameUtils.findTransaction();
    // With no trade entry, tradeMode stays 0, every list stays empty and buyList stays null.
    if (this.shop != null)
    {
      //脸谱图片
      this.faceImage = GameUtils.loadImage("/images/face/" + this.shop.name);
      //选择交易模式
      this.tradeMode = MenuPainter.selectOption(this.faceImage, "【交易】请选择", "购买", "出售");
      switch (this.tradeMode)
      {
      // -1 is the cancelled dialog; clearing shop is the only sign left that no trade is open.
      case -1:
        this.shop = null;
        return;
      case 0:
          //购买
          setItems(this.shop.things);
          return;
      case 1:
          //出售
          setItems(GameScreen.current.partyList.getThings());
      case 2:
      }
    }
  }
  
  //按物品种类排列物品
    final void setItems(Vector items)
    {
        this.buyItems.removeAllElements();
        this.sellItems.removeAllElements();
        this.bagItems.removeAllElements();
        // The lists are cleared first, so each call replaces the previous split; categories other
        // than 0, 1 and 2 are dropped.
        for (int i = 0; i < items.size(); i++)
        {
            ObjectDef equip;
            switch ((equip = (ObjectDef)items.elementAt(i)).category)
            {
                case 0:
                    this.buyItems.addElement(equip);
                    break;
                case 1:
                    this.sellItems.addElement(equip);
                    break;
                case 2:
                    this.bagItems.addElement(equip);
                    break;
            }
        }
        // tradeMode 0 takes the shop's items, which requires shop to be non-null. tradeMode 1 takes the
        // party's sell list. Any other value leaves buyList as it was.
        switch (this.tradeMode)
        {
            case 0:
                this.buyList = this.shop.equipments;
        }
        switch (this.tradeMode)
        {
            case 0:
                break;
            case 1:
                this.buyList = GameScreen.current.partyList.getEquipments();
            case 2:
        }
        // Scroll position and selection return to the top after every repopulation, so a sold-out
        // last row leaves no selection past the end of the shorter list.
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        // Asks the VM to collect the vectors that were just dropped.
        System.gc();
    }
}
