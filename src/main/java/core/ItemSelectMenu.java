package core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Consumable;
import unnamed.Equipment;

//物品选择菜单类
public final class ItemSelectMenu {
    Unit panel;
    Engine game;
    private int tab;                        // 选择的标签
    private int rows;                       // 可显示的条目数
    /**
     * Aliases tabOneItems, tabTwoItems or carried rather than copying them. It is reassigned from
     * tab on every pass, so rebuilt lists show up on the next frame.
     */
    private Vector current;               // 当前列表
    private Vector carried;               // 可装备的
    private Vector tabOneItems = new Vector();   // 选项卡0的物品列表
    private Vector tabTwoItems = new Vector();   // 选项卡1的物品列表
    private int rowHeight = MathUtil.getFontHeight();  // 菜单行高度
    private Graphics graphics;
    private Sprite cursor;             // 选项卡图片
    Sprite itemIcon; // 物品图标
    int scrollIndex = 0;
    int topOffset = 68;

    public ItemSelectMenu(Engine game, Unit unit) {
        this.cursor = MathUtil.loadSprite("/images/title/bookmark.png", 4, 1);
        this.itemIcon = MathUtil.loadSprite("/images/title/item_icon.png", 9, 1);
        this.panel = unit;
        this.game = game;
        this.graphics = game.graphics;
        // Rows that fit below the 8-pixel top padding. For example, listHeight 100 with rowHeight
        // 12 gives 92 / 12 = 7 rows.
        rows = (game.listHeight - 8) / rowHeight;
        refreshLists(Engine.instance.inventory.getEquipments());
        carried = Engine.instance.inventory.getConsumables();
    }

    /**
     * Only Consumable objects are checked, so anything else is always allowed. Both checks run, so
     * one item can raise both messages.
     */
    final boolean canEquip(Object obj) {
        boolean isEquip = true;
        if (obj instanceof Consumable) {
            final Consumable equipment = (Consumable) obj;
            boolean sameType = false;
            for (int i = 0; i < panel.loadout.items.size(); i++) {
                Object item = panel.loadout.items.elementAt(i);
                if (item instanceof Consumable) {
                    final Consumable carried = (Consumable) item;
                    if (carried.type == equipment.type) {
                        sameType = true;
                        break;
                    }
                }
            }

            if (sameType) {
                isEquip = false;
                UiUtil.showMessage("装备种类重复");
            }

            // An equippedCount above three means four are already equipped, so a fifth is refused.
            if (panel.equippedCount() > 3) {
                isEquip = false;
                UiUtil.showMessage("装备不能超过四个");
            }
        }

        return isEquip;
    }

    /**
     * Changes the stored count by one, then rebuilds all three lists so the open menu shows the
     * new counts.
     */
    final void addItem(Object item) {
        // 添加物品到背包
        if (item instanceof Equipment) {
            Equipment equipment = (Equipment) item;
            Engine.instance.inventory.addEquipment(equipment.id, (byte) 1);
        } else if (item instanceof Consumable) {
            Consumable consumable = (Consumable) item;
            Engine.instance.inventory.addConsumable(consumable.id, (byte) 1);
        }
        refreshLists(Engine.instance.inventory.getEquipments());
        carried = Engine.instance.inventory.getConsumables();
    }

    /**
     * Same rebuild as addItem, so a removed last copy disappears from its tab.
     */
    final void removeItem(Object item) {
        // 从背包中移除物品
        if (item instanceof Equipment) {
            Equipment equipment = (Equipment) item;
            Engine.instance.inventory.removeEquipment(equipment.id, (byte) 1);
        } else if (item instanceof Consumable) {
            Consumable consumable = (Consumable) item;
            Engine.instance.inventory.removeConsumable(consumable.id, (byte) 1);
        }
        refreshLists(Engine.instance.inventory.getEquipments());
        carried = Engine.instance.inventory.getConsumables();
    }

    /**
     * Runs its own draw-and-poll loop until the select key or the cancel key is pressed. Returns
     * the chosen object, or null on cancel or when the shown list is empty.
     */
    final Object select() {
        int selection = 0;
        int top = 0;

        // Drops keys still held from the previous screen so they do not act on the first frame.
        game.canvas.clearKeyInput();

        while (true) {
            // 获取当前显示的列表
            switch(tab){
                case 0: current = tabOneItems; break;
                case 1: current = tabTwoItems; break;
                case 2: current = carried; break;
            }

            // 渲染画面和单位面板
            game.renderFrame();
            game.drawUnitPanel(panel, GameScreen.originX, GameScreen.originY, true);

            // 渲染选项卡
            int tabY = GameScreen.originY + topOffset + 4;
            // Unselected tabs are painted here. The selected tab is painted after the list so it
            // is drawn over its neighbours.
            for(int tabIndex = 0; tabIndex < 3; tabIndex++) {
                int tabX = GameScreen.originX + tabIndex * ((Layer)cursor).getWidth();
                if(tab != tabIndex) {
                    setCursorFrame(tabIndex);
                    ((Layer)cursor).setPosition(tabX, tabY);
                    cursor.paint(graphics);
                }
            }

            // 渲染可显示的项目
            int listTop = GameScreen.originY + topOffset +
                ((Layer)cursor).getHeight();
            UiUtil.drawFrame(UiUtil.frameImage, GameScreen.originX, listTop, 176, game.listHeight);
            String description = null;
            int offset = 0;
            for(int i = 0; i < rows; i++){
                if(top + i >= 0 && top + i < current.size()){
                    Object item = current.elementAt(top + i);
                    // y advances by offset, not i, so null entries that are skipped leave no gap
                    // between drawn rows.
                    int y = listTop + 8 + offset * MathUtil.getFontHeight();

                    if(item != null){
                        // 设置颜色并渲染项目名称
                        if(top + i == selection){
                            graphics.setColor(0x443432);
                            graphics.fillRect(GameScreen.originX + 4,
                                y-2, 172, rowHeight);
                            graphics.setColor(0xffffff);
                        } else{
                            graphics.setColor(0x443432);
                        }

                        if(item instanceof Equipment){
                            Equipment equipment = (Equipment)item;
                            equipment.drawIcon(Engine.instance.graphics, itemIcon, GameScreen.originX + 4, y);
                            graphics.drawString(equipment.name,
                                GameScreen.originX + 15, y - 2, 0);
                            description = equipment.description;
                        } else if(item instanceof Consumable){
                            Consumable consumable = (Consumable)item;
                            consumable.drawIcon(Engine.instance.graphics, itemIcon, GameScreen.originX + 4, y);
                            graphics.drawString(consumable.name,
                                GameScreen.originX + 15, y - 2, 0);
                            description = consumable.description;
                        }

                        // 渲染项目的数量
                        UiUtil.drawDigits(Engine.instance.digitsImage,
                            Engine.instance.inventory.getCount(item),
                            176 + GameScreen.originX - 35, y + 5);

                        // 渲染选中项目的描述
                        if(top + i == selection){
                            // description was just set from this same row, so the box always
                            // describes the selected item.
                            UiUtil.drawTextBox(game.textBoxBorder, game.textBoxBackground, description,
                                GameScreen.originX, listTop + game.listHeight);
                        }
                        offset++;
                    }
                }
            }

            // offset stays 0 when nothing was drawn, including a list holding only nulls.
            if(offset == 0){
                graphics.setColor(0x443432);
                graphics.drawString("（空）", GameScreen.originX + 22, listTop + 24, 0);
            }

            // 渲染选项卡游标
            int position = GameScreen.originX + tab * ((Layer)cursor).getWidth();
            setCursorFrame(tab);
            ((Layer)cursor).setPosition(position, tabY);
            cursor.paint(graphics);

            // 渲染状态栏
            game.drawStatusBar();

            // 渲染滚动箭头
            if(top > 0){
                UiUtil.drawArrow(0, GameScreen.originX + 163,
                    GameScreen.originY + topOffset +
                    ((Layer)cursor).getHeight());
            }

            // The down arrow shows only while items remain below the window.
            if(top + rows < current.size()){
                UiUtil.drawArrow(1, GameScreen.originX + 163,
                    GameScreen.originY + topOffset +
                    ((Layer)cursor).getHeight() + game.listHeight - 10);
            }

            UiUtil.flush();
            ((GameCanvas)game.canvas).flushGraphics();

            // 处理用户输入
            switch(game.canvas.getKeyStates()){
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
                    if(selection >= current.size()){
                        selection = current.size() - 1;
                    }
                    break;
                case -3:
                    // 切换左侧标签
                    tab--;
                    // Selection resets only when the tab really changed. Pressing at either end
                    // keeps the current selection.
                    if(tab < 0){
                        tab = 0;
                    } else{
                        selection = 0;
                    }
                    break;
                case -4:
                    // 切换右侧标签
                    tab++;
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

            // A 30 ms pause per pass paces redraw and key polling.
            MathUtil.sleepMillis(30);
        }
    }

    /**
     * Tab 2 uses sprite frame 3, so frame 2 is never shown.
     */
    private void setCursorFrame(int tab) {
        switch (tab) {
            case 0:
            case 1:
                cursor.setFrame(tab);
                break;
            case 2:
                cursor.setFrame(tab + 1);
                break;
        }
    }


    /**
     * Clears both tab lists first so repeated calls do not duplicate entries. Only categories 0
     * and 1 are kept, so other equipment appears in neither tab.
     */
    private void refreshLists(Vector equipments) {
        //根据不同类型别加载所有物品
        tabOneItems.removeAllElements();
        tabTwoItems.removeAllElements();

        for (int i1 = 0; i1 < equipments.size(); i1++) {
            Equipment equipment;
            equipment = (Equipment) equipments.elementAt(i1);

            switch (equipment.category) {
                case 0:
                    tabOneItems.addElement(equipment);
                    break;
                case 1:
                    tabTwoItems.addElement(equipment);
                    break;
            }
        }
    }
}
