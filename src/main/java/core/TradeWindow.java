package core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Equipment;
import unnamed.Transaction;

// 交易UI界面
public final class TradeWindow
{
    //交易Tag
    Transaction shop;
    Image faceImage;
    //列表起始下标
    int iListStartY;
    int listHeight;
    int cursorHeight;
    //面板高度
    int iPage;
    //列表可显示行数
    int listCount;
    int cursorIndex;
    Vector strings;
    //父容器对象
    GameScreen gs;
    Graphics g;
    public Vector buyList;
    public Vector buyItems; // 类别0的物品
    public Vector sellItems; // 类别1的物品
    public Vector bagItems; // 类别2的物品
    //单列表项目高度
    int cursorHeight1;
    //交易类型
    int ntype;
    //书签标识
    public Sprite imgBookMark;
    //提示部分图片，画布
    Image GolddBar;
    Graphics ChgColorImg_Gra;
    //交易是否被确认
    Sprite yesNo;
    //各物品种类图标
    Sprite itemIcon;
    char[] numbers;
    char[] buff;
    char[] PartOfWord;
    
    // 构造函数
  public TradeWindow(GameScreen gS, Graphics graphics)
  {
    this.buyItems = new Vector();
    this.sellItems = new Vector();
    this.bagItems = new Vector();
    
      //每一条项目的高度，有效区域，高度
    this.cursorHeight1 = GameUtils.getFontHeight();
    GameUtils.getCharWidth();
    
    this.imgBookMark = GameUtils.loadSprite("/images/title/bookmark.png", 4, 1);
    // The bar is one text line plus 8 px tall. The same height is subtracted again when listHeight
    // is computed.
    this.GolddBar = Image.createImage(MainCanvas.screenWidth, GameUtils.getFontHeight()+8 );
    this.ChgColorImg_Gra = this.GolddBar.getGraphics();
   
    //yes or no
    this.yesNo = GameUtils.loadSprite("/images/title/ok_cancel.png", 4, 1);
    //物品种类图标
    this.itemIcon = GameUtils.loadSprite("/images/title/item_icon.png", 9, 1);
    
    this.numbers = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    this.buff = new char[2];
    this.PartOfWord = new char[] { '这', '项', '物', '品', '您', '已', '经', '有', 'X', 'X','个', '了' };
    this.gs = gS;
    this.g = graphics;
    this.ChgColorImg_Gra.setFont(MainCanvas.instance.font);
    //总高度和组件高度
    this.iPage = MenuPainter.panelHeight(3);
    //默认界面有三项的高度,不包括软件层
    int l = this.cursorHeight1;
    //总高度-4个编辑组件高度-有效区域4个像素-上栏高度
    this.listHeight = MainCanvas.screenHeight - (this.iPage + l + 4) - ((Layer) MenuPainter.sprite).getHeight() - (GameUtils.getFontHeight()+8 );
     // Integer division drops a partial row. With 196 px and 16 px lines, (196 - 8) / 16 = 11
     // rows.
     this.listCount = ((this.listHeight - 8) / l);
    //系统弹窗交易DB
    this.shop = GameUtils.findTransaction();
    // With no transaction found, shop stays null and all three item lists stay empty.
    if (this.shop != null)
    {
      //脸谱图片
      this.faceImage = GameUtils.loadImage("/images/face/" + this.shop.faceName);
      //选择交易模式
      this.ntype = MenuPainter.chooseOption(this.faceImage, "【交易】请选择", "购买", "出售");
      // -1 drops the shop. Case 1 falls through into the empty case 2, which has no effect.
      switch (this.ntype)
      {
      case -1:
        this.shop = null;
        return;
      case 0:
          //购买
          setItems(this.shop.offers);
          return;
      case 1:
          //出售
          setItems(GameScreen.current.partyList.getBuyList());
      case 2:
      }
    }
  }
  
  //按物品种类排列物品
    final void setItems(Vector vector)
    {
        // All three lists are cleared first. Items whose category is not 0, 1 or 2 are dropped.
        this.buyItems.removeAllElements();
        this.sellItems.removeAllElements();
        this.bagItems.removeAllElements();
        for (int i = 0; i < vector.size(); i++)
        {
            Equipment equip;
            switch ((equip = (Equipment)vector.elementAt(i)).category)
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
        // ntype 0 takes the shop's items, which requires shop to be non-null. ntype 1 takes the
        // party's sell list. Any other value leaves buyList as it was.
        switch (this.ntype)
        {
            case 0:
                this.buyList = this.shop.items;
        }
        switch (this.ntype)
        {
            case 0:
                break;
            case 1:
                this.buyList = GameScreen.current.partyList.getSellList();
            case 2:
        }
        // Scroll position returns to the top after every repopulation.
        this.iListStartY = 0;
        System.gc();
    }
}
