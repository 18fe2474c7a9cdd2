/*
 * Runs a modal item picker for one battle unit, showing party things in two tabs by category and
 * the party's equipment in a third. The constructor fills the three lists and computes how many
 * rows fit. select() redraws the whole screen and handles one key per pass until the player
 * confirms or cancels. It returns the chosen object or null. addItem and removeItem change the
 * party inventory by one unit and rebuild the lists, so the next pass draws fresh entries and
 * counts. canEquip checks one candidate against the unit's worn gear before it is equipped.
 */
package core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ChanceObjectDef;
import unnamed.ObjectDef;

//物品选择菜单类
public final class ItemSelectMenu {
    /**
     * The unit whose card is drawn and whose worn equipment canEquip inspects.
     */
    BattleUnit unit;
    GameScreen game;
    private int tab;                        // 选择的标签
    private int rows;                       // 可显示的条目数
    /**
     * Points at one of tabOneItems, tabTwoItems or carried; select() sets it again on every pass
     * from the tab index.
     */
    private Vector current;               // 当前列表
    /**
     * Replaced with a fresh vector after every add or remove, unlike the two tab lists, which are
     * cleared and refilled in place.
     */
    private Vector carried;               // 可装备的
    private Vector tabOneItems = new Vector();   // 选项卡0的物品列表
    private Vector tabTwoItems = new Vector();   // 选项卡1的物品列表
    private int rowHeight = GameUtils.getFontHeight();  // 菜单行高度
    private Graphics graphics;
    private Sprite tabSprite;             // 选项卡图片
    Sprite itemIcon; // 物品图标
    int scrollIndex = 0;
    /**
     * Vertical distance in pixels from the canvas top to the tab row; the list frame starts one
     * tab-sprite height below it.
     */
    int topOffset = 68;

    /**
     * rows leaves an 8 pixel margin because list text starts at listTop + 8; for example
     * panelHeight 100 and rowHeight 12 give (100 - 8) / 12 = 7 rows.
     */
    public ItemSelectMenu(GameScreen game, BattleUnit unit) {
        this.tabSprite = GameUtils.loadSprite("/images/title/bookmark.png", 4, 1);
        this.itemIcon = GameUtils.loadSprite("/images/title/item_icon.png", 9, 1);
        this.unit = unit;
        this.game = game;
        this.graphics = game.graphics;
        rows = (game.panelHeight - 8) / rowHeight;
        refreshLists(GameScreen.current.partyList.getThings());
        carried = GameScreen.current.partyList.getEquipments();
    }

    /**
     * Only ChanceObjectDef objects are checked, so anything else is always allowed. Both checks run, so
     * one item can raise both messages.
     */
    final boolean canEquip(Object obj) {
        boolean isEquip = true;
        if (obj instanceof ChanceObjectDef) {
            final ChanceObjectDef equipment = (ChanceObjectDef) obj;
            boolean sameType = false;
            // Stops at the first worn item of the same type, so one match is enough to refuse.
            for (int i = 0; i < unit.unit.equipment.size(); i++) {
                Object item = unit.unit.equipment.elementAt(i);
                if (item instanceof ChanceObjectDef) {
                    final ChanceObjectDef worn = (ChanceObjectDef) item;
                    if (worn.type == equipment.type) {
                        sameType = true;
                        break;
                    }
                }
            }

            if (sameType) {
                isEquip = false;
                MenuPainter.showMessage("装备种类重复");
            }

            // A count of four or more is refused, so a fifth item can never be added here.
            if (unit.countEquipment() > 3) {
                isEquip = false;
                MenuPainter.showMessage("装备不能超过四个");
            }
        }

        return isEquip;
    }

    final void addItem(Object item) {
        // 添加物品到背包
        if (item instanceof ObjectDef) {
            ObjectDef thing = (ObjectDef) item;
            // Adds exactly one of this kind; anything that is neither type changes nothing but
            // still triggers the rebuild below.
            GameScreen.current.partyList.addThing(thing.kind, (byte) 1);
        } else if (item instanceof ChanceObjectDef) {
            ChanceObjectDef equipment = (ChanceObjectDef) item;
            GameScreen.current.partyList.addEquipment(equipment.kind, (byte) 1);
        }
        // Rebuilds the lists so the menu does not show the party state from before the change.
        refreshLists(GameScreen.current.partyList.getThings());
        carried = GameScreen.current.partyList.getEquipments();
    }

    final void removeItem(Object item) {
        // 从背包中移除物品
        if (item instanceof ObjectDef) {
            ObjectDef thing = (ObjectDef) item;
            GameScreen.current.partyList.removeThing(thing.kind, (byte) 1);
        } else if (item instanceof ChanceObjectDef) {
            ChanceObjectDef equipment = (ChanceObjectDef) item;
            GameScreen.current.partyList.removeEquipment(equipment.kind, (byte) 1);
        }
        refreshLists(GameScreen.current.partyList.getThings());
        carried = GameScreen.current.partyList.getEquipments();
    }

    /**
     * Selection and scroll position start at zero on every call, so reopening the menu always
     * starts at the top of the current tab.
     */
    final Object select() {
        int selection = 0;
        int top = 0;

        game.context.clearKeyResult();

        // Each pass draws one full frame, then reads keys once; only the confirm and cancel cases
        // leave the loop.
        while (true) {
            // 获取当前显示的列表
            switch(tab){
                case 0: current = tabOneItems; break;
                case 1: current = tabTwoItems; break;
                case 2: current = carried; break;
            }

            // 渲染画面和单位面板
            game.renderFrame();
            game.drawCharacterCard(unit, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop, true);

            // 渲染选项卡
            int tabY = MainCanvas.canvasOffsetTop + topOffset + 4;
            // Draws only the unselected tabs here; the selected tab is painted after the list
            // frame so it sits on top.
            for(int tabIndex = 0; tabIndex < 3; tabIndex++) {
                // Tabs sit side by side, each shifted by one sprite width.
                int tabX = MainCanvas.canvasOffsetLeft + tabIndex * ((Layer)tabSprite).getWidth();
                if(tab != tabIndex) {
                    setTabFrame(tabIndex);
                    ((Layer)tabSprite).setPosition(tabX, tabY);
                    tabSprite.paint(graphics);
                }
            }

            // 渲染可显示的项目
            int listTop = MainCanvas.canvasOffsetTop + topOffset +
                ((Layer)tabSprite).getHeight();
            MenuPainter.drawFrame(MenuPainter.menuBox, MainCanvas.canvasOffsetLeft, listTop, 176, game.panelHeight);
            String description = null;
            int offset = 0;
            // Walks at most rows entries starting at top; the index check also covers top being
            // -1, which happens after moving down in an empty list.
            for(int i = 0; i < rows; i++){
                if(top + i >= 0 && top + i < current.size()){
                    Object item = current.elementAt(top + i);
                    // offset counts only drawn rows, so null entries leave no gap; for example
                    // listTop 100, font height 12 and offset 2 give y = 124.
                    int y = listTop + 8 + offset * GameUtils.getFontHeight();

                    if(item != null){
                        // 设置颜色并渲染项目名称
                        if(top + i == selection){
                            // The selected row gets a filled bar with white text on it; other rows
                            // use the dark colour directly.
                            graphics.setColor(0x443432);
                            graphics.fillRect(MainCanvas.canvasOffsetLeft + 4,
                                y-2, 172, rowHeight);
                            graphics.setColor(0xffffff);
                        } else{
                            graphics.setColor(0x443432);
                        }

                        if(item instanceof ObjectDef){
                            ObjectDef thing = (ObjectDef)item;
                            thing.draw(GameScreen.current.graphics, itemIcon, MainCanvas.canvasOffsetLeft + 4, y);
                            graphics.drawString(thing.name,
                                MainCanvas.canvasOffsetLeft + 15, y - 2, 0);
                            // Each drawn item overwrites description, but the marquee below runs
                            // only for the selected row, right after its own description is set.
                            description = thing.description;
                        } else if(item instanceof ChanceObjectDef){
                            ChanceObjectDef equipment = (ChanceObjectDef)item;
                            equipment.draw(GameScreen.current.graphics, itemIcon, MainCanvas.canvasOffsetLeft + 4, y);
                            graphics.drawString(equipment.name,
                                MainCanvas.canvasOffsetLeft + 15, y - 2, 0);
                            description = equipment.description;
                        }

                        // 渲染项目的数量
                        MenuPainter.drawNumberPlain(GameScreen.current.numberSprite,
                            GameScreen.current.partyList.getCount(item),
                            176 + MainCanvas.canvasOffsetLeft - 35, y + 5);

                        // 渲染选中项目的描述
                        if(top + i == selection){
                            // The description scrolls in the area just below the list panel.
                            MenuPainter.drawMarquee(game.panelBuffer, game.panelGraphics, description,
                                MainCanvas.canvasOffsetLeft, listTop + game.panelHeight);
                        }
                        offset++;
                    }
                }
            }

            // No entries were drawn, so an empty-list placeholder is shown instead.
            if(offset == 0){
                graphics.setColor(0x443432);
                graphics.drawString("（空）", MainCanvas.canvasOffsetLeft + 22, listTop + 24, 0);
            }

            // 渲染选项卡游标
            int selectedTabX = MainCanvas.canvasOffsetLeft + tab * ((Layer)tabSprite).getWidth();
            // Drawn last so the selected tab overlaps the frame and its neighbours.
            setTabFrame(tab);
            ((Layer)tabSprite).setPosition(selectedTabX, tabY);
            tabSprite.paint(graphics);

            // 渲染状态栏
            game.drawMoney();

            // 渲染滚动箭头
            if(top > 0){
                // Up arrow appears only when entries are hidden above the first visible row.
                MenuPainter.drawArrow(0, MainCanvas.canvasOffsetLeft + 163,
                    MainCanvas.canvasOffsetTop + topOffset +
                    ((Layer)tabSprite).getHeight());
            }

            // Down arrow appears when entries lie past the last visible row; for example 10
            // entries, 7 rows and top 0 give 7 < 10.
            if(top + rows < current.size()){
                MenuPainter.drawArrow(1, MainCanvas.canvasOffsetLeft + 163,
                    MainCanvas.canvasOffsetTop + topOffset +
                    ((Layer)tabSprite).getHeight() + game.panelHeight - 10);
            }

            MenuPainter.drawSoftKeys();
            ((GameCanvas)game.context).flushGraphics();

            // 处理用户输入
            switch(game.context.getKeyStates()){
                // Confirm returns the entry under the selection, or null when the list is empty.
                case -5:
                    //选择项目
                    if (current.size() != 0) {
                        return current.elementAt(selection);
                    }
                    return null;
                case -7:
                    // 取消选择
                    return null;
                case -1:
                    // 向上移动选择
                    selection--;
                    if(selection < 0){
                        selection = 0;
                    }
                    break;
                case -2:
                    // 向下移动选择
                    selection++;
                    // With an empty list this clamps selection to -1, which the empty-list check
                    // in the confirm case guards against.
                    if(selection >= current.size()){
                        selection = current.size() - 1;
                    }
                    break;
                case -3:
                    // 切换左侧标签
                    tab--;
                    // Selection resets to 0 only when the tab really changed; pressing past the
                    // first or last tab keeps it.
                    if(tab < 0){
                        tab = 0;
                    } else{
                        selection = 0;
                    }
                    break;
                case -4:
                    // 切换右侧标签
                    tab++;
                    // Three tabs exist, so the index is clamped to 0..2.
                    if(tab > 2){
                        tab = 2;
                    } else{
                        selection = 0;
                    }
                    break;
            }

            // 调整滚动位置
            if(selection < top){
                top = selection;
            } else if(selection >= top + rows){
                top = selection - rows + 1;
            }

            // A 30 ms pause sets the pace of the redraw loop.
            GameUtils.sleepMillis(30);
        }
    }

    /**
     * Tabs 0 and 1 use frames 0 and 1, while tab 2 uses frame 3, so frame 2 of the four-frame
     * strip is never shown here.
     */
    private void setTabFrame(int tabIndex) {
        switch (tabIndex) {
            case 0:
            case 1:
                tabSprite.setFrame(tabIndex);
                break;
            case 2:
                tabSprite.setFrame(tabIndex + 1);
                break;
        }
    }


    /**
     * Clears both tab lists first so repeated calls do not duplicate entries. Only categories 0
     * and 1 are kept, so things of other categories appear in neither tab.
     */
    private void refreshLists(Vector things) {
        //根据不同类型别加载所有物品
        tabOneItems.removeAllElements();
        tabTwoItems.removeAllElements();

        for (int i = 0; i < things.size(); i++) {
            ObjectDef thing;
            thing = (ObjectDef) things.elementAt(i);

            // Every element is cast to ObjectDef, so the list passed in must hold only ObjectDef
            // entries.
            switch (thing.category) {
                case 0:
                    tabOneItems.addElement(thing);
                    break;
                case 1:
                    tabTwoItems.addElement(thing);
                    break;
            }
        }
    }
}
