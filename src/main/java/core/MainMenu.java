package core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ChanceObjectDef;
import unnamed.RoleTemplate;
import unnamed.ObjectDef;
import unnamed.Weapon;
import unnamed.PageInfo;
import unnamed.PlayerCharacter;

/**
 * Main field menu. It draws the command bar over the game screen and runs each command's own input
 * loop on the shared canvas and graphics.
 */
public final class MainMenu {
    /**
     * Caches the battlefield, canvas, cursor and graphics of the given screen; all drawing and
     * input go through these.
     */
    public MainMenu(GameScreen gs) {
        this.context = gs;
        this.world = gs.battlefield;
        this.canvas = gs.context;
        this.cursor = gs.cursor;
        this.graphics = gs.graphics;
    }

    /**
     * Runs the command bar (move, party, trade, hunt, settings) until running is cleared or
     * settings return 7. Returns 2 in the settings case and 0 otherwise. Each branch blocks in its
     * own loop until backed out of.
     */
    final byte runMainMenu() {
        int focus = 0;
        // Five command icons 22 px apart, so they span x to x + 88 plus one icon width.
        int startX = 33 + MainCanvas.canvasOffsetLeft;
        // The bar sits at two thirds of the screen height; / binds before <<. For example, a 320
        // px screen gives 106 << 1 = 212.
        int startY = MainCanvas.canvasHeight / 3 << 1;

        this.canvas.clearKeyResult();
        while (this.running) {
            // Kept off while the command bar is shown; only the move command turns the map on.
            this.world.active = false;
            this.context.renderFrame();
            this.context.drawCommandIcon(10, startX, startY);
            this.context.drawCommandIcon(11, startX + 22, startY);
            if (MainCanvas.instance.isGFlagSet()) {
                this.context.drawCommandIcon(12, startX + 44, startY);
            } else {
                drawIcon(1, startX + 44, startY);
            }
            if (MainCanvas.instance.equals0xFF()) {
                this.context.drawCommandIcon(13, startX + 66, startY);
            } else {
                drawIcon(2, startX + 66, startY);
            }
            this.context.drawCommandIcon(9, startX + 88, startY);
            // Frame 0 is the focus marker, drawn over the focused command slot.
            this.context.drawCommandIcon(0, startX + focus * 22, startY);

            switch (focus) {
                case 0:
                    MenuPainter.drawCenteredLabel("移动", startY + 20);
                    break;
                case 1:
                    MenuPainter.drawCenteredLabel("部队", startY + 20);
                    break;
                case 2:
                    MenuPainter.drawCenteredLabel("交易", startY + 20);
                    break;
                case 3:
                    MenuPainter.drawCenteredLabel("猎捕", startY + 20);
                    break;
                case 4:
                    MenuPainter.drawCenteredLabel("设定", startY + 20);
                    break;
            }
            this.context.drawMoney();
            ((GameCanvas) this.canvas).flushGraphics();

            switch (this.canvas.getKeyStates()) {
                case -4:
                    // Focus wraps around the five commands in both directions.
                    focus++;
                    if (focus >= 5) {
                        focus = 0;
                    }
                    break;
                case -3:
                    focus--;
                    if (focus < 0) {
                        focus = 4;
                    }
                    break;
                case -6:
                case -5:
                    // Key input is cleared before and after each command, so the press that opened
                    // it doesn't carry into the next screen.
                    this.canvas.clearKeyResult();
                    command:
                    switch (focus) {
                        case 0: {
                            this.world.clearTileState();
                            // Spreads reach over the map from the mover's tile, with a budget of
                            // four times mapSize. The cursor later accepts only tiles this marks
                            // active.
                            this.mover.spreadReach((short) (this.world.mapSize << 2), (byte) 99,
                                                             this.mover.tileX, this.mover.tileY);
                            int moveResult = 0;
                            SelectionCursor cur = this.cursor;
                            GameScreen.current.context.clearKeyResult();
                            // Turns the map on for cursor input. The main bar turns it off again
                            // each frame. State 1 makes MapScene paint the reach marks.
                            cur.map.active = true;
                            cur.state = 1;
                            boolean loop = true;
                            while (loop) {
                                switch (cur.owner.context.getKeyStates()) {
                                    case -7:
                                        cur.state = 0;
                                        moveResult = 0;
                                        loop = false;
                                        continue;
                                    case -6:
                                        moveResult = 2;
                                        loop = false;
                                        continue;
                                    case -5:
                                        StatSprite s;
                                        // A confirm press counts only on an active tile whose top
                                        // object exists and has a non-zero type. Anything else
                                        // keeps the cursor loop running.
                                        if (!cur.map.isTileActive(cur.col, cur.row) || (s = cur.map.tileTopObject(cur.col, cur.row)) == null || s.type == 0) {
                                            break;
                                        }
                                        // Stores the chosen tile as the path target before leaving
                                        // the cursor loop.
                                        cur.lastCol = cur.col;
                                        cur.lastRow = cur.row;
                                        moveResult = 1;
                                        loop = false;
                                        continue;
                                    case -4:
                                        cur.moveDown(1);
                                        break;
                                    case -3:
                                        cur.moveUp(1);
                                        break;
                                    case -2:
                                        cur.moveLeft(1);
                                        break;
                                    case -1:
                                        cur.moveRight(1);
                                        break;
                                }
                                cur.owner.waitFrame();
                            }
                            cur.state = 0;
                            // Only a confirmed destination moves the unit. Cancel (0) and result 2
                            // leave everything in place.
                            if (moveResult == 1) {
                                this.mover.planPath(this.cursor.lastCol, this.cursor.lastRow);
                                this.world.active = false;
                                // Steps the mover along its path one step at a time, advancing
                                // layerB each step, until stepPath reports the end.
                                while (this.mover.stepPath()) {
                                    this.world.layerB.advance();
                                }
                                // After the walk, the party's stored position and the screen
                                // cursor are both set to the mover's final tile so they stay in
                                // step.
                                this.context.partyList.extraData[0] = this.mover.tileX;
                                this.context.partyList.extraData[1] = this.mover.tileY;
                                this.context.cursor.col = this.mover.tileX;
                                this.context.cursor.row = this.mover.tileY;
                            }
                            // Tile state is cleared on every outcome, so reach marks don't carry
                            // over into the next command.
                            this.world.clearTileState();
                            break;
                        }
                        case 1: {
                            int sel = 0;
                            this.canvas.clearKeyResult();
                            while (true) {
                                this.context.drawPartyList(GameScreen.current.partyList.items, sel);
                                ((GameCanvas) this.canvas).flushGraphics();
                                switch (this.canvas.getKeyStates()) {
                                    case -1:
                                        // Member selection is clamped without wrapping.
                                        if (--sel < 0) {
                                            sel = 0;
                                        }
                                        break;
                                    case -2:
                                        if (++sel >= GameScreen.current.partyList.items.size()) {
                                            sel = GameScreen.current.partyList.items.size() - 1;
                                        }
                                        break;
                                    case -5:
                                    case -6: {
                                        this.canvas.clearKeyResult();
                                        int opt = 0;
                                        int iResult = -1;
                                        // Centres the three option icons horizontally, one icon
                                        // width apart.
                                        int ix = (MainCanvas.canvasWidth - ((Layer) this.context.commandSprite).getWidth() * 3) / 2;
                                        int iy = MainCanvas.canvasHeight / 2;
                                        optLoop:
                                        while (true) {
                                            this.context.drawPartyList(GameScreen.current.partyList.items, sel);
                                            this.context.drawCommandIcon(5, ix, iy);
                                            this.context.drawCommandIcon(6, ix + 1 * ((Layer) this.context.commandSprite).getWidth(), iy);
                                            if (MainCanvas.instance.is0xff()) {
                                                this.context.drawCommandIcon(14, ix + 2 * ((Layer) this.context.commandSprite).getWidth(), iy);
                                            } else {
                                                drawIcon(0, ix + 2 * ((Layer) this.context.commandSprite).getWidth(), iy);
                                            }
                                            this.context.drawCommandIcon(0, ix + opt * ((Layer) this.context.commandSprite).getWidth(), iy);
                                            switch (opt) {
                                                case 0:
                                                    MenuPainter.drawCenteredLabel("状态", iy + 20);
                                                    break;
                                                case 1:
                                                    MenuPainter.drawCenteredLabel("装备", iy + 20);
                                                    break;
                                                case 2:
                                                    MenuPainter.drawCenteredLabel("炼武", iy + 20);
                                                    break;
                                            }
                                            ((GameCanvas) this.canvas).flushGraphics();
                                            switch (this.canvas.getKeyStates()) {
                                                case -7:
                                                    iResult = -1;
                                                    break optLoop;
                                                case -6:
                                                case -5:
                                                    iResult = opt;
                                                    break optLoop;
                                                case -4:
                                                    opt++;
                                                    // Option selection is clamped to 0 to 2 and doesn't
                                                    // wrap, unlike the main bar.
                                                    if (opt >= 3) {
                                                        opt = 2;
                                                    }
                                                    break;
                                                case -3:
                                                    opt--;
                                                    if (opt < 0) {
                                                        opt = 0;
                                                    }
                                                    break;
                                            }
                                            GameUtils.sleepMillis(30);
                                        }
                                        // Looks up the unit only after the option menu closes. A
                                        // cancel leaves iResult at -1, which matches no case.
                                        BattleUnit unit = (BattleUnit) GameScreen.current.partyList.items.elementAt(sel);
                                        switch (iResult) {
                                            case 0:
                                                this.context.drawDetailPanel(unit);
                                                break;
                                            case 1: {
                                                ItemSelectMenu ism = new ItemSelectMenu(this.context, unit);
                                                int firstVisible = 0;
                                                ism.game.context.clearKeyResult();
                                                // Number of equipment rows that fit. For example,
                                                // panelHeight 100 with a 12 px font gives (100 - 28)
                                                // / 12 = 6.
                                                int vis = (ism.game.panelHeight - 28) / GameUtils.getFontHeight();
                                                boolean cont = true;
                                                while (cont) {
                                                    ism.game.renderFrame();
                                                    ism.game.drawCharacterCard(ism.panel, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop, true);
                                                    ism.game.drawEquipment(ism.itemIcon, ism.panel.unit, MainCanvas.canvasOffsetLeft, ism.topOffset + MainCanvas.canvasOffsetTop, ism.scrollIndex, vis, firstVisible);
                                                    MenuPainter.drawSoftKeys();
                                                    ((GameCanvas) ism.game.context).flushGraphics();
                                                    switch (ism.game.context.getKeyStates()) {
                                                        case -1:
                                                            ism.scrollIndex--;
                                                            if (ism.scrollIndex <= 0) {
                                                                ism.scrollIndex = 0;
                                                            }
                                                            // Moves the first visible row so the highlighted
                                                            // slot stays on screen.
                                                            if (ism.scrollIndex < firstVisible) {
                                                                firstVisible = ism.scrollIndex;
                                                            }
                                                            break;
                                                        case -2:
                                                            ism.scrollIndex++;
                                                            // The equipment list is treated as exactly six
                                                            // slots, 0 to 5.
                                                            if (ism.scrollIndex >= 6) {
                                                                ism.scrollIndex = 5;
                                                            }
                                                            if (ism.scrollIndex >= firstVisible + vis) {
                                                                firstVisible = ism.scrollIndex - vis + 1;
                                                            }
                                                            break;
                                                        case -6:
                                                        case -5:
                                                            // An empty slot goes straight to picking an item. An
                                                            // occupied slot first asks whether to swap it or
                                                            // take it off.
                                                            Object obj2 = ism.panel.unit.equipment.elementAt(ism.scrollIndex);
                                                            if (obj2 == null) {
                                                                Object obj3 = ism.select();
                                                                // The picked item is equipped only if it is non-null
                                                                // and passes canEquip. It leaves the bag as it
                                                                // enters the slot.
                                                                if (obj3 != null && ism.canEquip(obj3)) {
                                                                    ism.removeItem(obj3);
                                                                    ism.panel.unit.equipment.setElementAt(obj3, ism.scrollIndex);
                                                                }
                                                                break;
                                                            } else if (!MenuPainter.chooseBetween("换装", "卸下")) {
                                                                // Taking off clears the slot and returns the item to
                                                                // the bag.
                                                                ism.panel.clearSlot(ism.scrollIndex);
                                                                ism.addItem(obj2);
                                                            } else {
                                                                // Swapping takes the new item out of the bag and
                                                                // puts the old one back, so the total item count
                                                                // stays the same.
                                                                Object obj4 = ism.select();
                                                                if (obj4 != null && ism.canEquip(obj4)) {
                                                                    ism.removeItem(obj4);
                                                                    ism.addItem(obj2);
                                                                    ism.panel.unit.equipment.setElementAt(obj4, ism.scrollIndex);
                                                                }
                                                            }
                                                            // After any change to an occupied slot, HP and MP
                                                            // are refilled to the new maximums. The empty-slot
                                                            // path breaks before reaching here, so equipping
                                                            // into an empty slot doesn't refill.
                                                            ism.panel.unit.setHp(ism.panel.unit.getMaxHp());
                                                            ism.panel.unit.setMp(ism.panel.unit.getMaxMp());
                                                            break;
                                                        case -7:
                                                            cont = false;
                                                            System.gc();
                                                            continue;
                                                    }
                                                    GameUtils.sleepMillis(30);
                                                }
                                                break;
                                            }
                                            case 2:
                                                if (MainCanvas.instance.is0xff()) {
                                                    SellWindow sw = new SellWindow(this.context, unit);
                                                    sw.player.context.clearKeyResult();
                                                    boolean swCont = true;
                                                    fusion:
                                                    while (swCont && sw.transaction != null) {
                                                        sw.player.renderFrame();
                                                        sw.player.drawCharacterCard(sw.owner, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop, true);
                                                        sw.player.drawStatusPanel(sw.owner.unit, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop + 64);
                                                        MenuPainter.drawMarquee(sw.player.panelBuffer, sw.player.panelGraphics, sw.owner.unit.stats.name, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop + 64 + sw.player.panelHeight);
                                                        MenuPainter.drawSoftKeys();
                                                        ((GameCanvas) sw.player.context).flushGraphics();
                                                        GameUtils.sleepMillis(30);
                                                        switch (sw.player.context.getKeyStates()) {
                                                            case -5:
                                                            case -6:
                                                                boolean canFuse = true;
                                                                // Both checks always run, so both messages can show
                                                                // for the same press. Fusion needs fusions left and
                                                                // a grade level from 1 to 6.
                                                                if (!sw.owner.unit.stats.canUpgrade()) {
                                                                    canFuse = false;
                                                                    MenuPainter.showMessage("超过锻造次数");
                                                                }
                                                                Weapon g = sw.owner.unit.stats;
                                                                if (!(g.level > 0 && g.level <= 6)) {
                                                                    canFuse = false;
                                                                    MenuPainter.showMessage("超过等级上限");
                                                                }
                                                                if (!canFuse) {
                                                                    break;
                                                                }
                                                                SellWindow fw = sw;
                                                                int idx = 0;
                                                                int idx1 = 0;
                                                                fw.player.context.clearKeyResult();
                                                                while (true) {
                                                                    fw.player.renderFrame();
                                                                    MenuPainter.drawHeader(fw.faceImage);
                                                                    int panelY = fw.margin + ((Layer) fw.bookmarkSprite).getHeight() - 4;
                                                                    MenuPainter.drawFrame(MenuPainter.menuBox, 0, panelY, MainCanvas.canvasWidth, fw.panelHeight);
                                                                    int drawn = 0;
                                                                    for (int li = 0; li < fw.listHeight; li++) {
                                                                        if (li + idx >= 0 && li + idx < fw.sellList.size()) {
                                                                            Object o = fw.sellList.elementAt(li + idx);
                                                                            int ly = panelY + 8 + drawn * GameUtils.getFontHeight();
                                                                            if (o != null) {
                                                                                if (li + idx == idx1) {
                                                                                    fw.graphics.setColor(68, 52, 50);
                                                                                    fw.graphics.fillRect(4, ly - 2, MainCanvas.canvasWidth - 4, fw.lineHeight);
                                                                                    fw.graphics.setColor(0xFFFFFF);
                                                                                } else {
                                                                                    fw.graphics.setColor(68, 52, 50);
                                                                                }
                                                                                String desc = null;
                                                                                if (o instanceof ObjectDef) {
                                                                                    ObjectDef e = (ObjectDef) o;
                                                                                    e.draw(GameScreen.current.graphics, fw.itemIconSprite, 4, ly);
                                                                                    fw.graphics.drawString(e.name, 15, ly - 2, 0);
                                                                                    MenuPainter.drawNumber(GameScreen.current.numberSprite, GameScreen.current.partyList.getBuffValue(o), MainCanvas.canvasWidth - 35, ly + 5);
                                                                                    desc = e.description;
                                                                                } else if (o instanceof ChanceObjectDef) {
                                                                                    ChanceObjectDef c = (ChanceObjectDef) o;
                                                                                    c.draw(GameScreen.current.graphics, fw.itemIconSprite, 4, ly);
                                                                                    fw.graphics.drawString(c.name, 15, ly - 2, 0);
                                                                                    MenuPainter.drawNumber(GameScreen.current.numberSprite, GameScreen.current.partyList.getBuffValue(o), MainCanvas.canvasWidth - 35, ly + 5);
                                                                                    desc = c.imagePath;
                                                                                }
                                                                                if (li + idx == idx1 && desc != null) {
                                                                                    MenuPainter.drawMarquee(fw.bufferImage, fw.bufferGraphics, desc, 0, panelY + fw.panelHeight);
                                                                                }
                                                                                drawn++;
                                                                            }
                                                                        }
                                                                    }
                                                                    if (drawn == 0) {
                                                                        fw.graphics.setColor(68, 52, 50);
                                                                        fw.graphics.drawString("（空）", 22, panelY + 24, 0);
                                                                    }
                                                                    if (idx > 0) {
                                                                        MenuPainter.drawArrow(0, MainCanvas.canvasWidth - 10, fw.margin + ((Layer) fw.bookmarkSprite).getHeight());
                                                                    }
                                                                    if (idx + fw.listHeight < fw.sellList.size()) {
                                                                        MenuPainter.drawArrow(1, MainCanvas.canvasWidth - 10, fw.margin + fw.panelHeight + 10);
                                                                    }
                                                                    fw.bookmarkSprite.setFrame(2);
                                                                    ((Layer) fw.bookmarkSprite).setPosition(0, fw.margin + 4);
                                                                    fw.bookmarkSprite.paint(fw.graphics);
                                                                    MenuPainter.drawTitledText("【炼武】", "请选择炼武要使用的素材");
                                                                    ((GameCanvas) fw.player.context).flushGraphics();
                                                                    switch (fw.player.context.getKeyStates()) {
                                                                        case -2:
                                                                            idx1++;
                                                                            // The material selection is clamped to the list
                                                                            // without wrapping, and the view follows it further
                                                                            // down.
                                                                            if (idx1 >= fw.sellList.size()) {
                                                                                idx1 = fw.sellList.size() - 1;
                                                                            }
                                                                            break;
                                                                        case -1:
                                                                            idx1--;
                                                                            if (idx1 < 0) {
                                                                                idx1 = 0;
                                                                            }
                                                                            break;
                                                                        case -5:
                                                                        case -6:
                                                                            // An empty material list ignores the confirm press.
                                                                            if (fw.sellList.size() > 0) {
                                                                                ObjectDef sel2 = (ObjectDef) fw.sellList.elementAt(idx1);
                                                                                // The material's level must match the character's
                                                                                // current grade level exactly, otherwise nothing
                                                                                // happens.
                                                                                if (fw.owner.unit.stats.level != sel2.rarity) {
                                                                                    MenuPainter.showMessage("素材等级不合");
                                                                                    break;
                                                                                }
                                                                                ObjectDef target = sel2;
                                                                                SellWindow sw2 = fw;
                                                                                sw2.player.context.clearKeyResult();
                                                                                while (true) {
                                                                                    sw2.player.renderFrame();
                                                                                    sw2.player.drawCharacterCard(sw2.owner, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop, true);
                                                                                    sw2.player.drawStatusPanel(sw2.owner.unit, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop + 68);
                                                                                    // Shows each stat of the chosen material in two
                                                                                    // columns, next to the character's current status,
                                                                                    // before the player confirms.
                                                                                    sw2.scroll(target.level, MainCanvas.canvasOffsetLeft + 78, MainCanvas.canvasOffsetTop + 68 + 26);
                                                                                    sw2.scroll(target.cost, MainCanvas.canvasOffsetLeft + 78, MainCanvas.canvasOffsetTop + 68 + 26 + 13);
                                                                                    sw2.scroll(target.power, MainCanvas.canvasOffsetLeft + 78, MainCanvas.canvasOffsetTop + 68 + 26 + 26);
                                                                                    sw2.scroll(target.agility, MainCanvas.canvasOffsetLeft + 78, MainCanvas.canvasOffsetTop + 68 + 26 + 37);
                                                                                    sw2.scroll(target.luck, MainCanvas.canvasOffsetLeft + 159, MainCanvas.canvasOffsetTop + 68 + 26);
                                                                                    sw2.scroll(target.health, MainCanvas.canvasOffsetLeft + 159, MainCanvas.canvasOffsetTop + 68 + 26 + 13);
                                                                                    sw2.scroll(target.mana, MainCanvas.canvasOffsetLeft + 159, MainCanvas.canvasOffsetTop + 68 + 26 + 26);
                                                                                    sw2.scroll(target.armor, MainCanvas.canvasOffsetLeft + 159, MainCanvas.canvasOffsetTop + 68 + 26 + 37);
                                                                                    ((GameCanvas) sw2.player.context).flushGraphics();
                                                                                    switch (sw2.player.context.getKeyStates()) {
                                                                                        case -7:
                                                                                            // Backing out of the preview returns to the fusion
                                                                                            // character screen, not to the material list.
                                                                                            continue fusion;
                                                                                        case -5:
                                                                                        case -6:
                                                                                            // Fusion happens only after this yes/no prompt.
                                                                                            // Either answer then returns to the fusion character
                                                                                            // screen through continue fusion.
                                                                                            if (MenuPainter.confirm("是否进行炼武?")) {
                                                                                                SellWindow s2 = sw2;
                                                                                                Image fr = GameUtils.loadImage("/images/title/fusion01.png");
                                                                                                Image mr = GameUtils.loadImage("/images/title/fusion02.png");
                                                                                                int bx = GameUtils.centerX(fr.getWidth());
                                                                                                int by = GameUtils.centerX(fr.getHeight());
                                                                                                s2.graphics.drawImage(fr, bx, by, 0);
                                                                                                ((GameCanvas) s2.player.context).flushGraphics();
                                                                                                // Plays a 20-step progress bar. k * 100 / 20 goes 0,
                                                                                                // 5, ... 95, so the loop never draws the full 100.
                                                                                                for (int k = 0; k < 20; k++) {
                                                                                                    MenuPainter.drawOrangeBar(k * 100 / 20, bx, by);
                                                                                                    ((GameCanvas) s2.player.context).flushGraphics();
                                                                                                    GameUtils.sleepMillis(30);
                                                                                                }
                                                                                                MenuPainter.showImage(mr, bx, by);
                                                                                                // Uses up exactly one of the chosen material, then
                                                                                                // reloads the material list from the inventory
                                                                                                // before the character absorbs the material's stats.
                                                                                                GameScreen.current.partyList.removeBuff(target.kind, (byte) 1);
                                                                                                sw2.setItems(GameScreen.current.partyList.getBuffNames());
                                                                                                sw2.owner.unit.stats.upgrade(target);
                                                                                            }
                                                                                            continue fusion;
                                                                                        default:
                                                                                            GameUtils.sleepMillis(30);
                                                                                            break;
                                                                                    }
                                                                                }
                                                                            }
                                                                            break;
                                                                        case -7:
                                                                            // Backing out of the material list also returns to
                                                                            // the fusion character screen.
                                                                            continue fusion;
                                                                    }
                                                                    // Scrolls the material window so the selection stays
                                                                    // visible. For example, listHeight 4 with selection
                                                                    // 5 gives a first row of 2.
                                                                    if (idx1 < idx) {
                                                                        idx = idx1;
                                                                    } else if (idx1 >= idx + fw.listHeight) {
                                                                        idx = idx1 - fw.listHeight + 1;
                                                                    }
                                                                    GameUtils.sleepMillis(30);
                                                                }
                                                            case -7:
                                                                // Leaving the fusion screen ends its loop; garbage
                                                                // collection follows.
                                                                swCont = false;
                                                                break;
                                                        }
                                                    }
                                                    System.gc();
                                                } else {
                                                    MenuPainter.showMessage("目前不可使用");
                                                }
                                                break;
                                        }
                                        break;
                                    }
                                    case -7:
                                        // Leaving the party screen drops every member's face image
                                        // before garbage collection, so the faces don't stay in
                                        // memory.
                                        for (int idx8 = 0; idx8 < GameScreen.current.partyList.items.size(); idx8++) {
                                            BattleUnit b = (BattleUnit) GameScreen.current.partyList.items.elementAt(idx8);
                                            b.faceImage = null;
                                        }
                                        System.gc();
                                        // Leaves the whole command switch. The party loop has no
                                        // other exit, so control never falls into the trade case.
                                        break command;
                                }
                                GameUtils.sleepMillis(30);
                            }
                        }
                        case 2:
                            if (MainCanvas.instance.isGFlagSet()) {
                                TradeWindow tw = new TradeWindow(this.context, this.graphics);
                                tw.owner.context.clearKeyResult();
                                while (tw.shop != null) {
                                    GameScreen.current.renderFrame();
                                    // lineSpacing is used as the tab index 0 to 3 and picks which
                                    // list is shown. Any other value leaves currentList unchanged.
                                    switch (tw.lineSpacing) {
                                        case 0:
                                            tw.currentList = tw.buyItems;
                                            break;
                                        case 1:
                                            tw.currentList = tw.sellItems;
                                            break;
                                        case 2:
                                            tw.currentList = tw.bagItems;
                                            break;
                                        case 3:
                                            tw.currentList = tw.buyList;
                                            break;
                                    }
                                    MenuPainter.drawHeader(tw.faceImage);
                                    int ymar = tw.margin;
                                    // Unselected tabs are drawn first. The selected tab is drawn
                                    // after the panel, further down, so it overlaps the panel
                                    // edge.
                                    for (int bi = 0; bi < 4; bi++) {
                                        int x = bi * ((Layer) tw.bookmarkSprite).getWidth();
                                        if (tw.lineSpacing != bi) {
                                            tw.bookmarkSprite.setFrame(bi);
                                            ((Layer) tw.bookmarkSprite).setPosition(x, ymar);
                                            tw.bookmarkSprite.paint(tw.graphics);
                                        }
                                    }
                                    int panelTop = tw.margin + ((Layer) tw.bookmarkSprite).getHeight() - 4;
                                    MenuPainter.drawFrame(MenuPainter.menuBox, 0, panelTop, MainCanvas.canvasWidth, tw.listHeight);
                                    int drawn = 0;
                                    for (int ii = 0; ii < tw.visibleRows; ii++) {
                                        if (ii + tw.scrollOffset >= 0 && ii + tw.scrollOffset < tw.currentList.size()) {
                                            Object o = tw.currentList.elementAt(ii + tw.scrollOffset);
                                            int iy = panelTop + 8 + drawn * GameUtils.getFontHeight();
                                            if (o != null) {
                                                if (ii + tw.scrollOffset == tw.selectedIndex) {
                                                    tw.graphics.setColor(68, 52, 50);
                                                    tw.graphics.fillRect(4, iy - 2, MainCanvas.canvasWidth - 4, tw.lineHeight);
                                                    tw.graphics.setColor(16777215);
                                                } else {
                                                    tw.graphics.setColor(68, 52, 50);
                                                }
                                                String ds = null;
                                                if (o instanceof ObjectDef) {
                                                    ObjectDef e = (ObjectDef) o;
                                                    e.draw(GameScreen.current.graphics, tw.itemIconSprite, 4, iy);
                                                    tw.graphics.drawString(e.name, 15, iy - 2, 0);
                                                    MenuPainter.drawNumberPlain(GameScreen.current.numberSprite, e.duration, MainCanvas.canvasWidth - 35, iy + 5);
                                                    ds = e.description;
                                                } else if (o instanceof ChanceObjectDef) {
                                                    ChanceObjectDef c = (ChanceObjectDef) o;
                                                    c.draw(GameScreen.current.graphics, tw.itemIconSprite, 4, iy);
                                                    tw.graphics.drawString(c.name, 15, iy - 2, 0);
                                                    MenuPainter.drawNumberPlain(GameScreen.current.numberSprite, c.duration, MainCanvas.canvasWidth - 35, iy + 5);
                                                    ds = c.imagePath;
                                                }
                                                // Only the selected row shows the owned count and
                                                // its description.
                                                if (ii + tw.scrollOffset == tw.selectedIndex) {
                                                    int cnt = GameScreen.current.partyList.getBuffValue(o);
                                                    if (cnt == 0) {
                                                        switch (tw.tradeMode) {
                                                            case 0:
                                                                MenuPainter.drawTitledText("【交易】购买", "您没有这项物品");
                                                                break;
                                                            case 1:
                                                                MenuPainter.drawTitledText("【交易】出售", "您没有这项物品");
                                                                break;
                                                        }
                                                    } else {
                                                        // Writes the count into a two-character field,
                                                        // right-aligned and space-padded, by taking decimal
                                                        // digits from the lowest up. For example 7 gives "
                                                        // 7" and 42 gives "42". The buy cap below keeps
                                                        // counts at 99 or less, so two slots are enough.
                                                        int val = cnt;
                                                        tw.numberBuffer[0] = ' ';
                                                        tw.numberBuffer[1] = ' ';
                                                        if (val == 0) {
                                                            tw.digits[1] = '0';
                                                        }
                                                        int idx2 = 1;
                                                        while (val > 0) {
                                                            int rm = val % 10;
                                                            tw.numberBuffer[idx2] = tw.digits[rm];
                                                            val = (val - rm) / 10;
                                                            idx2--;
                                                        }
                                                        // The two count characters are patched into fixed
                                                        // positions 8 and 9 of the prompt text, so that text
                                                        // must keep those two slots free for the number.
                                                        tw.chineseText[8] = tw.numberBuffer[0];
                                                        tw.chineseText[9] = tw.numberBuffer[1];
                                                        char[] text = tw.chineseText;
                                                        tw.graphics.setColor(68, 52, 50);
                                                        // Wraps the prompt by character count, not by pixel
                                                        // width: wi is how many of the given wide glyph fit
                                                        // in the box. lines is the ceiling of length / wi.
                                                        // For example, 20 characters at 7 per line give 2
                                                        // full lines plus 6 left over, so 3 lines, and the
                                                        // last line draws only the 6.
                                                        int wi = GameUtils.widthToChars(MainCanvas.canvasWidth - 56, '天');
                                                        int lines = text.length / wi;
                                                        int rem = text.length % wi;
                                                        int lh = GameUtils.getFontHeight();
                                                        if (rem > 0) {
                                                            lines++;
                                                        }
                                                        switch (tw.tradeMode) {
                                                            case 0:
                                                                tw.graphics.drawString("【交易】购买", 56, 4, 0);
                                                                break;
                                                            case 1:
                                                                tw.graphics.drawString("【交易】出售", 56, 4, 0);
                                                                break;
                                                        }
                                                        for (int li = 0; li < lines; li++) {
                                                            if (rem > 0 && li == lines - 1) {
                                                                tw.graphics.drawChars(text, li * wi, rem, 56, 4 + (li + 1) * lh, 0);
                                                            } else {
                                                                tw.graphics.drawChars(text, li * wi, wi, 56, 4 + (li + 1) * lh, 0);
                                                            }
                                                        }
                                                    }
                                                    if (ds != null) {
                                                        MenuPainter.drawMarquee(tw.bufferImage, tw.bufferGraphics, ds, 0, panelTop + tw.listHeight);
                                                    }
                                                }
                                                drawn++;
                                            }
                                        }
                                    }
                                    // With nothing drawn, the description area is still refreshed
                                    // with an empty string so an old description doesn't stay on
                                    // screen.
                                    if (drawn == 0) {
                                        tw.graphics.setColor(68, 52, 50);
                                        tw.graphics.drawString("（空）", 22, panelTop + 24, 0);
                                        MenuPainter.drawMarquee(tw.bufferImage, tw.bufferGraphics, "", 0, panelTop + tw.listHeight);
                                    }
                                    // Draws the selected tab last, on top of the panel border.
                                    int by = tw.margin;
                                    int bx = tw.lineSpacing * ((Layer) tw.bookmarkSprite).getWidth();
                                    tw.bookmarkSprite.setFrame(tw.lineSpacing);
                                    ((Layer) tw.bookmarkSprite).setPosition(bx, by);
                                    tw.bookmarkSprite.paint(tw.graphics);
                                    tw.owner.drawMoney();
                                    if (tw.scrollOffset > 0) {
                                        MenuPainter.drawArrow(0, MainCanvas.canvasWidth - 10, tw.margin + ((Layer) tw.bookmarkSprite).getHeight());
                                    }
                                    if (tw.scrollOffset + tw.visibleRows < tw.currentList.size()) {
                                        MenuPainter.drawArrow(1, MainCanvas.canvasWidth - 10, tw.margin + tw.listHeight + 10);
                                    }
                                    MenuPainter.drawSoftKeys();
                                    // handle keys
                                    TradeWindow tw2 = tw;
                                    keys:
                                    switch (GameScreen.current.context.getKeyStates()) {
                                        case -5:
                                        case -6:
                                            // An empty list, or a null entry, ignores the confirm
                                            // press.
                                            if (!tw2.currentList.isEmpty()) {
                                                Object obj1 = tw2.currentList.elementAt(tw2.selectedIndex);
                                                if (obj1 != null) {
                                                    Object o = obj1;
                                                    TradeWindow tw3 = tw2;
                                                    int b = 0;
                                                    // The quantity dialog is three lines tall and
                                                    // centred vertically. The number sits four character
                                                    // widths plus 24 from the left, between two arrows.
                                                    int boy = (MainCanvas.canvasHeight - tw3.lineHeight * 3) / 2;
                                                    int bx0 = (GameUtils.getCharWidth() << 2) + 24;
                                                    int bby = boy + 10;
                                                    GameScreen.current.context.clearKeyResult();
                                                    while (true) {
                                                        MenuPainter.drawFrame(MenuPainter.menuBox, 0, boy, MainCanvas.canvasWidth, tw3.lineHeight * 3);
                                                        tw3.graphics.setColor(68, 52, 50);
                                                        if (o instanceof ObjectDef) {
                                                            ObjectDef e = (ObjectDef) o;
                                                            e.draw(GameScreen.current.graphics, tw3.itemIconSprite, 24, bby);
                                                            tw3.graphics.drawString(e.name, 35, bby - 2, 0);
                                                        } else if (o instanceof ChanceObjectDef) {
                                                            ChanceObjectDef c = (ChanceObjectDef) o;
                                                            c.draw(GameScreen.current.graphics, tw3.itemIconSprite, 24, bby);
                                                            tw3.graphics.drawString(c.name, 35, bby, 0);
                                                        }
                                                        switch (tw3.tradeMode) {
                                                            case 0:
                                                                tw3.graphics.drawString("购买数量", 24, bby + tw3.lineHeight, 0);
                                                                break;
                                                            case 1:
                                                                tw3.graphics.drawString("卖出数量", 24, bby + tw3.lineHeight, 0);
                                                                break;
                                                        }
                                                        MenuPainter.drawArrow(2, bx0 + 7, bby + tw3.lineHeight);
                                                        MenuPainter.drawNumber(GameScreen.current.numberSprite, b, bx0 + 32, bby + tw3.lineHeight + 5);
                                                        MenuPainter.drawArrow(3, bx0 + 47, bby + tw3.lineHeight);
                                                        ((GameCanvas) GameScreen.current.context).flushGraphics();
                                                        switch (GameScreen.current.context.getKeyStates()) {
                                                            case -3:
                                                                // The amount can't go below zero.
                                                                b--;
                                                                if (b < 0) {
                                                                    b = 0;
                                                                }
                                                                break;
                                                            case -4:
                                                                b++;
                                                                switch (tw3.tradeMode) {
                                                                    case 0:
                                                                        // Buying is capped so that owned plus bought never
                                                                        // goes past 99. For example, owning 95 lets b reach
                                                                        // 4 at most.
                                                                        if (b + GameScreen.current.partyList.getBuffValue(o) >= 99) {
                                                                            b = 99 - GameScreen.current.partyList.getBuffValue(o);
                                                                        }
                                                                        break;
                                                                    case 1:
                                                                        // When selling, the amount can't go past what the
                                                                        // party owns.
                                                                        if (b >= GameScreen.current.partyList.getBuffValue(o)) {
                                                                            b = GameScreen.current.partyList.getBuffValue(o);
                                                                        }
                                                                        break;
                                                                }
                                                                break;
                                                            case -7:
                                                                break keys;
                                                            case -5:
                                                            case -6:
                                                                if (b > 0) {
                                                                    int quantity = b;
                                                                    Object purchaseObj = o;
                                                                    TradeWindow tsel9 = tw3;
                                                                    boolean confirm = false;
                                                                    GameScreen.current.context.clearKeyResult();
                                                                    while (true) {
                                                                        boolean sel7 = confirm;
                                                                        int qty7 = quantity;
                                                                        Object obj7 = purchaseObj;
                                                                        TradeWindow sc7 = tsel9;
                                                                        int bh7 = tsel9.lineHeight * 3;
                                                                        int boy7 = (MainCanvas.canvasHeight - bh7) / 2;
                                                                        int bby7 = boy7 + 10;
                                                                        short price7 = 0;
                                                                        StringBuffer sb = new StringBuffer();
                                                                        MenuPainter.drawFrame(MenuPainter.menuBox, 0, boy7, MainCanvas.canvasWidth, bh7);
                                                                        sc7.graphics.setColor(0);
                                                                        if (obj7 instanceof ObjectDef) {
                                                                            ObjectDef e = (ObjectDef) obj7;
                                                                            e.draw(GameScreen.current.graphics, sc7.itemIconSprite, 24, bby7);
                                                                            sc7.graphics.drawString(e.name, 35, bby7 - 2, 0);
                                                                            price7 = e.duration;
                                                                        } else if (obj7 instanceof ChanceObjectDef) {
                                                                            ChanceObjectDef c = (ChanceObjectDef) obj7;
                                                                            c.draw(GameScreen.current.graphics, sc7.itemIconSprite, 24, bby7);
                                                                            sc7.graphics.drawString(c.name, 35, bby7, 0);
                                                                            price7 = c.duration;
                                                                        }
                                                                        // The price is a short, so it is promoted to int
                                                                        // before multiplying; the largest cost is price
                                                                        // times 99.
                                                                        int cost = price7 * qty7;
                                                                        sb.append(qty7);
                                                                        sb.append("个");
                                                                        sb.append("共");
                                                                        switch (sc7.tradeMode) {
                                                                            case 0:
                                                                                sb.append(cost);
                                                                                break;
                                                                            case 1:
                                                                                // Selling returns half the price, rounded down by
                                                                                // integer division. For example, price 15 times 3 is
                                                                                // 45, which sells for 22.
                                                                                sb.append(cost / 2);
                                                                                break;
                                                                        }
                                                                        sb.append("元");
                                                                        switch (sc7.tradeMode) {
                                                                            case 0:
                                                                                sb.append("是否要买入?");
                                                                                break;
                                                                            case 1:
                                                                                sb.append("是否要卖出?");
                                                                                break;
                                                                        }
                                                                        sc7.graphics.drawString(sb.toString(), 24, bby7 + sc7.lineHeight, 0);
                                                                        // confirm starts false each time this dialog opens.
                                                                        // The left key sets it true and the right key sets
                                                                        // it false, so a press with no prior move falls
                                                                        // through to the cancel path.
                                                                        MenuPainter.drawOkCancel(sc7.okCancelSprite, bby7 + sc7.lineHeight + 30, sel7);
                                                                        ((GameCanvas) GameScreen.current.context).flushGraphics();
                                                                        switch (GameScreen.current.context.getKeyStates()) {
                                                                            case -7:
                                                                                break keys;
                                                                            case -5:
                                                                            case -6:
                                                                                if (confirm) {
                                                                                    // quantity is at most 99 here because of the caps
                                                                                    // above, so the byte cast keeps its value.
                                                                                    byte tr0 = (byte) quantity;
                                                                                    Object o16 = purchaseObj;
                                                                                    TradeWindow tsel2 = tsel9;
                                                                                    short p1 = 0;
                                                                                    if (o16 instanceof ObjectDef) {
                                                                                        ObjectDef e = (ObjectDef) o16;
                                                                                        p1 = e.duration;
                                                                                    } else if (o16 instanceof ChanceObjectDef) {
                                                                                        ChanceObjectDef c = (ChanceObjectDef) o16;
                                                                                        p1 = c.duration;
                                                                                    }
                                                                                    int tot = p1 * tr0;
                                                                                    if (tsel2.tradeMode == 0) {
                                                                                        // A purchase goes through only if the party can pay
                                                                                        // the whole total. Otherwise nothing is bought, and
                                                                                        // the player is offered a top-up of 2000 instead.
                                                                                        if (GameScreen.current.partyList.getHealth() >= tot) {
                                                                                            GameScreen.current.partyList.reduceHealth(tot);
                                                                                            if (o16 instanceof ObjectDef) {
                                                                                                ObjectDef e = (ObjectDef) o16;
                                                                                                GameScreen.current.partyList.addBuff(e.kind, tr0);
                                                                                            } else if (o16 instanceof ChanceObjectDef) {
                                                                                                ChanceObjectDef c = (ChanceObjectDef) o16;
                                                                                                GameScreen.current.partyList.addDebuff(c.kind, tr0);
                                                                                            }
                                                                                        } else if (MenuPainter.confirm("您的钱不够，是否充值？")) {
                                                                                            MenuScreen.addCoins(2000, tsel2.owner.context);
                                                                                        }
                                                                                    } else if (tsel2.tradeMode == 1) {
                                                                                        // Gold is credited before the items are removed. The
                                                                                        // list is then rebuilt so the sold rows and counts
                                                                                        // match the inventory.
                                                                                        GameScreen.current.partyList.addHealth(tot / 2);
                                                                                        if (o16 instanceof ObjectDef) {
                                                                                            ObjectDef e = (ObjectDef) o16;
                                                                                            GameScreen.current.partyList.removeBuff(e.kind, tr0);
                                                                                        } else if (o16 instanceof ChanceObjectDef) {
                                                                                            ChanceObjectDef c = (ChanceObjectDef) o16;
                                                                                            GameScreen.current.partyList.removeDebuff(c.kind, tr0);
                                                                                        }
                                                                                        tsel2.setItems(GameScreen.current.partyList.getBuffNames());
                                                                                    }
                                                                                    System.gc();
                                                                                }
                                                                                // Every outcome of the confirm dialog, including
                                                                                // cancel and a failed purchase, leaves both dialogs
                                                                                // and returns to the item list.
                                                                                break keys;
                                                                            case -3:
                                                                                confirm = true;
                                                                                break;
                                                                            case -4:
                                                                                confirm = false;
                                                                                break;
                                                                        }
                                                                        GameUtils.sleepMillis(30);
                                                                    }
                                                                }
                                                                // Confirming a zero quantity, or finishing the
                                                                // confirm dialog, leaves the quantity dialog.
                                                                break keys;
                                                        }
                                                        GameUtils.sleepMillis(30);
                                                    }
                                                }
                                            }
                                            break;
                                        case -4:
                                            // The tab index is clamped to 0 to 3 without wrapping.
                                            // The row selection resets only when the tab actually
                                            // changed; pressing at an end keeps the current row.
                                            tw2.lineSpacing++;
                                            if (tw2.lineSpacing > 3) {
                                                tw2.lineSpacing = 3;
                                            } else {
                                                tw2.selectedIndex = 0;
                                            }
                                            break;
                                        case -3:
                                            tw2.lineSpacing--;
                                            if (tw2.lineSpacing < 0) {
                                                tw2.lineSpacing = 0;
                                            } else {
                                                tw2.selectedIndex = 0;
                                            }
                                            break;
                                        case -1:
                                            tw2.selectedIndex--;
                                            if (tw2.selectedIndex < 0) {
                                                tw2.selectedIndex = 0;
                                            }
                                            break;
                                        case -2:
                                            tw2.selectedIndex++;
                                            if (tw2.selectedIndex >= tw2.currentList.size()) {
                                                tw2.selectedIndex = tw2.currentList.size() - 1;
                                            }
                                            break;
                                        case -7:
                                            // A null shop ends the trade loop on the next check.
                                            tw2.shop = null;
                                            break;
                                    }
                                    // Keeps the selected row inside the visible window: the offset
                                    // follows the selection up, or scrolls so the selection
                                    // becomes the last visible row.
                                    if (tw.selectedIndex < tw.scrollOffset) {
                                        tw.scrollOffset = tw.selectedIndex;
                                    } else if (tw.selectedIndex >= tw.scrollOffset + tw.visibleRows) {
                                        tw.scrollOffset = tw.selectedIndex - tw.visibleRows + 1;
                                    }
                                    ((GameCanvas) GameScreen.current.context).flushGraphics();
                                    GameUtils.sleepMillis(30);
                                }
                            } else {
                                MenuPainter.showMessage("目前无法使用");
                            }
                            break;
                        case 3:
                            if (MainCanvas.instance.equals0xFF()) {
                                HuntingList hl = new HuntingList(this.canvas, this.graphics);
                                // The list is shown only when the first choice is picked. Garbage
                                // collection runs afterwards either way.
                                if (MenuPainter.selectOption(hl.faceImage, "是否要看【猎捕】名单", "是", "否") == 0) {
                                    String catchMsg;
                                    hl.owner.clearKeyResult();
                                    // The catch-rate text is built once, before the loop, from the
                                    // value at opening time.
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("猎捕率：");
                                    sb.append(hl.catchPercent);
                                    sb.append("%");
                                    catchMsg = sb.toString();
                                    hunt:
                                    while (true) {
                                        GameScreen.current.renderFrame();
                                        MenuPainter.drawHeader(hl.faceImage);
                                        MenuPainter.drawTitledText("猎捕名单", catchMsg);
                                        hl.paint();
                                        ((GameCanvas) hl.owner).flushGraphics();
                                        switch (GameScreen.current.context.getKeyStates()) {
                                            case -1:
                                                hl.selectedIndex--;
                                                if (hl.selectedIndex < 0) {
                                                    hl.selectedIndex = 0;
                                                }
                                                break;
                                            case -2:
                                                hl.selectedIndex++;
                                                if (hl.selectedIndex >= hl.items.size()) {
                                                    hl.selectedIndex = hl.items.size() - 1;
                                                }
                                                break;
                                            case -5:
                                            case -6:
                                                // Confirming a target marks it in dataA before its
                                                // details are shown. An empty list makes confirm
                                                // leave the hunt screen instead.
                                                if (!hl.items.isEmpty()) {
                                                    PageInfo ht = (PageInfo) hl.items.elementAt(hl.selectedIndex);
                                                    MainCanvas.instance.unitDatas[ht.flagIndex] = 1;
                                                    PlayerCharacter pc = ht.getPage();
                                                    // The unit picture is cut from the job's sprite
                                                    // image in 40 x 52 frames.
                                                    Sprite sh = new Sprite(pc.getJob().getImage(), 40, 52);
                                                    Image face = GameUtils.loadImage("/images/face/" + pc.title);
                                                    RoleTemplate sg = pc.growthTable;
                                                    hl.owner.clearKeyResult();
                                                    Vector skills = ht.getDescriptionLines();
                                                    MenuPainter.drawHeader(face);
                                                    hl.graphics.setColor(0);
                                                    hl.graphics.drawString(pc.name, 52, 4, 0);
                                                    hl.graphics.drawString(sg.name, 130, 4, 0);
                                                    hl.drawRank(ht, 54, 4 + hl.rowHeight);
                                                    hl.drawStatus(ht, 54, 4 + (hl.rowHeight << 1));
                                                    sh.setPosition(127, 13);
                                                    sh.paint(hl.graphics);
                                                    MenuPainter.showScrollList(skills, hl.maxRowsHint, MainCanvas.canvasHeight - hl.maxRowsHint - ((Layer) MenuPainter.softKeySprite).getHeight(), false, 3294260);
                                                    hl.owner.clearKeyResult();
                                                    // After the details, the loop goes back to the hunt
                                                    // list rather than leaving it.
                                                    break;
                                                }
                                                break hunt;
                                            case -7:
                                                break hunt;
                                        }
                                        // Keeps the selected hunt row inside the visible window.
                                        if (hl.selectedIndex < hl.scrollOffset) {
                                            hl.scrollOffset = hl.selectedIndex;
                                        } else if (hl.selectedIndex >= hl.scrollOffset + hl.visibleRows) {
                                            hl.scrollOffset = hl.selectedIndex - hl.visibleRows + 1;
                                        }
                                        GameUtils.sleepMillis(30);
                                    }
                                }
                                System.gc();
                            } else {
                                MenuPainter.showMessage("目前无法使用");
                            }
                            break;
                        case 4:
                            // A result of 7 from the settings screen makes this menu return 2 to
                            // its caller. Every other result returns to the command bar.
                            if (new MenuScreen(this).runMainMenu() == 7) {
                                return 2;
                            }
                            break;
                    }
                    this.canvas.clearKeyResult();
                    break;
            }
            GameUtils.sleepMillis(30);
        }
        // Reached only when running becomes false; the caller gets 0.
        return 0;
    }

    private void drawIcon(int frame, int x, int y) {
        this.noIcon.setFrame(frame);
        ((Layer) this.noIcon).setPosition(x, y);
        this.noIcon.paint(this.graphics);
    }

    /**
     * Writes the game state into five numbered records of one store, in a fixed order: map name,
     * dataA, dataB, party data, then the header. The progress bar advances after each write. Any
     * loader has to read these record numbers with the same meaning.
     */
    final void saveGame() {
        try {
            Image barBg = GameUtils.loadImage("/images/title/savebar.png");
            Image barDone = GameUtils.loadImage("/images/title/savebar_ok.png");
            int cx = GameUtils.centerX(barBg.getWidth());
            int cy = GameUtils.centerX(barBg.getHeight());
            this.graphics.drawImage(barBg, cx, cy, 0);
            ((GameCanvas) this.canvas).flushGraphics();

            // The map name is encoded with the platform default charset, so a reader has to decode
            // it with the same one.
            byte[] worldData = this.world.mapName.getBytes();
            GameUtils.saveRecord("bigmaprms3", worldData, 1);
            MenuPainter.drawOrangeBar(14, cx, cy);
            ((GameCanvas) this.canvas).flushGraphics();

            GameUtils.saveRecord("bigmaprms3", MainCanvas.instance.unitDatas, 2);
            MenuPainter.drawOrangeBar(28, cx, cy);
            ((GameCanvas) this.canvas).flushGraphics();

            GameUtils.saveRecord("bigmaprms3", MainCanvas.instance.enemy_list, 3);
            MenuPainter.drawOrangeBar(42, cx, cy);
            ((GameCanvas) this.canvas).flushGraphics();

            GameUtils.saveRecord("bigmaprms3", GameScreen.current.partyList.serialize(), 4);
            MenuPainter.drawOrangeBar(57, cx, cy);
            ((GameCanvas) this.canvas).flushGraphics();

            byte[] header = buildSaveData();
            GameUtils.saveRecord("bigmaprms3", header, 5);
            MenuPainter.drawOrangeBar(100, cx, cy);
            ((GameCanvas) this.canvas).flushGraphics();

            MenuPainter.showImage(barDone, cx, cy);
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the header record: one byte for the layerB status bits, then the caption as modified UTF-8
     * with a two-byte length prefix. Returns null if the stream fails.
     */
    static byte[] buildSaveData() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // writeByte keeps only the low 8 bits of the status bits.
            dos.writeByte(GameScreen.current.battlefield.layerB.bits);
            dos.writeUTF(GameScreen.current.battlefield.caption);

            // Flush before copying, so every written byte is in the array.
            dos.flush();
            byte[] data = bos.toByteArray();
            dos.close();
            bos.close();
            return data;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    GameScreen context;
    MapScene world;
    SelectionCursor cursor;
    MainCanvas canvas;
    Graphics graphics;
    /**
     * Unit that the move command walks. It must be set before the move command is chosen.
     */
    public BattleUnit mover;
    /**
     * Loop flag for runMainMenu; clearing it ends the menu after the current frame.
     */
    public boolean running = true;
    boolean active = true;
    /**
     * True unless this menu was built for a restored save; runLoop clears it on a restore and runs
     * the map's opening events only while it is true.
     */
    public boolean isNewGame = true;
    private Sprite noIcon = GameUtils.loadSprite("/images/title/no_icon.png", 4, 1);
}
