/*
 * Runs the field command bar drawn over the map and dispatches its five commands: walking the unit
 * held in mover, a party screen with status, equipment and weapon fusion, a shop, a hunt list and
 * a settings menu. Each screen is its own polling loop. A pass repaints through the shared
 * GameScreen, flushes the canvas, reads one key code and sleeps about 30 ms, so control stays
 * inside runMainMenu until that screen is left. The constructor copies the screen's battlefield,
 * canvas, cursor and graphics into fields, and mover must be assigned before the move command is
 * used. saveGame and buildSaveData write the current map name, flags, counters, party data and a
 * header into numbered records of one store.
 */
package core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ChanceObjectDef;
import unnamed.RoleTemplate;
import unnamed.ObjectDef;
import unnamed.Weapon;
import unnamed.PageInfo;
import unnamed.PlayerCharacter;

/**
 * Keeps no menu state in fields beyond shared references and loop flags. Each sub-screen keeps its
 * state in locals or in the window object it creates for that visit. What carries over between
 * visits is only what those screens write into the party list, unit equipment, weapons and event
 * flags.
 */
public final class MainMenu {
    /**
     * Takes each shared object from the given screen once. If the screen later replaces its
     * battlefield, cursor or graphics, this menu still holds the objects it copied here, since the
     * fields are plain references. mover is not assigned here.
     */
    public MainMenu(GameScreen screen) {
        this.context = screen;
        this.world = screen.battlefield;
        this.canvas = screen.context;
        this.cursor = screen.cursor;
        this.graphics = screen.graphics;
    }

    /**
     * Returns 2 when the settings menu reports 7, and 0 once running is false. focus, the chosen
     * command from 0 to 4, is a local, so each call starts on the first command whatever was
     * chosen last time.
     */
    final byte runMainMenu() {
        int focus = 0;
        // The five bar icons start 33 px right of the canvas offset and sit 22 px apart, so they
        // cover offsets 33 to 121. startY parses as (canvasHeight / 3) << 1, two thirds of the
        // height; a 320 px canvas gives 106 << 1 = 212.
        int startX = 33 + MainCanvas.canvasOffsetLeft;
        int startY = MainCanvas.canvasHeight / 3 << 1;

        // Drops any key press left over from the caller so the first pass does not act on it.
        this.canvas.clearKeyResult();
        while (this.running) {
            // Repaints the map under the bar with map input switched off; the move command
            // switches it on only for its own cursor loop.
            this.world.active = false;
            this.context.renderFrame();
            this.context.drawCommandIcon(10, startX, startY);
            this.context.drawCommandIcon(11, startX + 22, startY);
            // A locked command draws a noIcon frame in the same slot, so the spacing of later
            // icons never shifts. The slot can still be focused, and its case below checks the
            // unlock again and shows a message instead of opening.
            if (MainCanvas.instance.isTradeUnlocked()) {
                this.context.drawCommandIcon(12, startX + 44, startY);
            } else {
                drawIcon(1, startX + 44, startY);
            }
            if (MainCanvas.instance.isHuntUnlocked()) {
                this.context.drawCommandIcon(13, startX + 66, startY);
            } else {
                drawIcon(2, startX + 66, startY);
            }
            this.context.drawCommandIcon(9, startX + 88, startY);
            // Command icon 0 is drawn last, on top of the icon at startX + focus * 22, and serves
            // as the highlight; with focus 3 it lands 66 px right of startX.
            this.context.drawCommandIcon(0, startX + focus * 22, startY);

            // One label per focus value is drawn 20 px below the icons, in the same order as the
            // icons; focus never leaves 0 to 4, so one case always matches.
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
            this.canvas.flushGraphics();

            // The bar wraps: -4 steps focus forward and -3 back, so -4 on 4 gives 0 and -3 on 0
            // gives 4. Both -5 and -6 run the focused command. Any other code only leads to a
            // redraw after the sleep.
            switch (this.canvas.getKeyStates()) {
                case -4:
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
                    // Clears the key that chose the command so the sub-screen does not read it as
                    // its own first input.
                    this.canvas.clearKeyResult();
                    // The label lets the party screen's endless loop leave the whole command
                    // switch in one step; break command is that loop's only exit, so case 1 never
                    // runs on into case 2.
                    command:
                    switch (focus) {
                        case 0: {
                            // Clears tile state left from earlier, then spreads reach from the
                            // mover's current tile with mapSize << 2 (four times mapSize) and 99
                            // as the limits. The cursor loop below tests tiles with isTileActive,
                            // which reads the state set up here.
                            this.world.clearTileState();
                            this.mover.spreadReach((short) (this.world.mapSize << 2), (byte) 99,
                                                             this.mover.tileX, this.mover.tileY);
                            // moveResult records how the cursor loop ended: 0 for -7, 2 for -6, 1
                            // for a confirmed tile. Only 1 moves the unit; 0 and 2 both go
                            // straight to the cleanup after the loop.
                            int moveResult = 0;
                            SelectionCursor cur = this.cursor;
                            GameScreen.current.context.clearKeyResult();
                            // Turns the map on for cursor input. The main bar turns it off again
                            // each frame. State 1 makes MapScene paint the reach marks.
                            cur.map.active = true;
                            cur.state = 1;
                            // Each pass reads one key code, applies it, then waits one frame, so
                            // the cursor moves one tile per accepted key.
                            boolean loop = true;
                            while (loop) {
                                switch (cur.owner.context.getKeyStates()) {
                                    case -7:
                                        cur.state = 0;
                                        moveResult = 0;
                                        loop = false;
                                        // continue jumps to the loop test with loop already false,
                                        // so the loop ends without the final waitFrame.
                                        continue;
                                    case -6:
                                        moveResult = 2;
                                        loop = false;
                                        continue;
                                    case -5:
                                        StatSprite topObject;
                                        // -5 is ignored unless the tile under the cursor is active
                                        // and holds a top object whose type is not 0. The
                                        // assignment inside the condition runs only after
                                        // isTileActive passes, so tileTopObject is never asked
                                        // about an inactive tile.
                                        if (!cur.map.isTileActive(cur.col, cur.row) || (topObject = cur.map.tileTopObject(cur.col, cur.row)) == null || topObject.type == 0) {
                                            break;
                                        }
                                        // The target is stored in lastCol and lastRow because
                                        // planPath reads it from the cursor fields after the loop
                                        // has ended and the cursor may be reused.
                                        cur.lastCol = cur.col;
                                        cur.lastRow = cur.row;
                                        moveResult = 1;
                                        loop = false;
                                        continue;
                                    case -4:
                                        // Each direction code moves the cursor by exactly one tile
                                        // through the matching move method; bounds are left to
                                        // those methods.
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
                            // Reset on every exit path, so MapScene stops painting the reach marks
                            // whatever the result was.
                            cur.state = 0;
                            if (moveResult == 1) {
                                // Plans a route to the confirmed tile and then steps along it.
                                // stepPath returns true while steps remain, and each step advances
                                // layerB once so the layer animates during the walk. Map input
                                // stays off for the whole walk.
                                this.mover.planPath(this.cursor.lastCol, this.cursor.lastRow);
                                this.world.active = false;
                                while (this.mover.stepPath()) {
                                    this.world.layerB.advance();
                                }
                                // After the walk, the mover's final tile is copied into slots 0
                                // and 1 of the party list's extraData and into the screen cursor,
                                // so the cursor sits on the unit when the map is next shown.
                                this.context.partyList.extraData[0] = this.mover.tileX;
                                this.context.partyList.extraData[1] = this.mover.tileY;
                                this.context.cursor.col = this.mover.tileX;
                                this.context.cursor.row = this.mover.tileY;
                            }
                            // Runs for cancel and -6 too, so no reach marks are left behind
                            // whichever way the move command ended.
                            this.world.clearTileState();
                            break;
                        }
                        case 1: {
                            // memberIndex is the highlighted party member. Unlike the bar, the
                            // list clamps at both ends instead of wrapping: -1 stops at 0 and -2
                            // stops at size - 1.
                            int memberIndex = 0;
                            this.canvas.clearKeyResult();
                            while (true) {
                                // The list is read from GameScreen.current each frame, so changes
                                // made by the sub-screens below are shown on the next pass.
                                this.context.drawPartyList(GameScreen.current.partyList.items, memberIndex);
                                this.canvas.flushGraphics();
                                switch (this.canvas.getKeyStates()) {
                                    case -1:
                                        if (--memberIndex < 0) {
                                            memberIndex = 0;
                                        }
                                        break;
                                    case -2:
                                        if (++memberIndex >= GameScreen.current.partyList.items.size()) {
                                            memberIndex = GameScreen.current.partyList.items.size() - 1;
                                        }
                                        break;
                                    case -5:
                                    case -6: {
                                        this.canvas.clearKeyResult();
                                        int opt = 0;
                                        int chosenOption = -1;
                                        // Centres three icons of commandSprite's width: a 240 px
                                        // canvas with 22 px icons gives iconX = (240 - 66) / 2 =
                                        // 87, and the icons sit at 87, 109 and 131. iconY is half
                                        // the canvas height.
                                        int iconX = (MainCanvas.canvasWidth - this.context.commandSprite.getWidth() * 3) / 2;
                                        int iconY = MainCanvas.canvasHeight / 2;
                                        optLoop:
                                        while (true) {
                                            this.context.drawPartyList(GameScreen.current.partyList.items, memberIndex);
                                            this.context.drawCommandIcon(5, iconX, iconY);
                                            this.context.drawCommandIcon(6, iconX + 1 * this.context.commandSprite.getWidth(), iconY);
                                            // The third slot shows the fusion icon only while the
                                            // forge is unlocked and otherwise noIcon frame 0. It
                                            // can still be chosen, and option 2 checks the unlock
                                            // again.
                                            if (MainCanvas.instance.isForgeUnlocked()) {
                                                this.context.drawCommandIcon(14, iconX + 2 * this.context.commandSprite.getWidth(), iconY);
                                            } else {
                                                drawIcon(0, iconX + 2 * this.context.commandSprite.getWidth(), iconY);
                                            }
                                            // The highlight icon 0 is drawn over the slot at opt,
                                            // the same technique as the bar.
                                            this.context.drawCommandIcon(0, iconX + opt * this.context.commandSprite.getWidth(), iconY);
                                            switch (opt) {
                                                case 0:
                                                    MenuPainter.drawCenteredLabel("状态", iconY + 20);
                                                    break;
                                                case 1:
                                                    MenuPainter.drawCenteredLabel("装备", iconY + 20);
                                                    break;
                                                case 2:
                                                    MenuPainter.drawCenteredLabel("炼武", iconY + 20);
                                                    break;
                                            }
                                            this.canvas.flushGraphics();
                                            // opt is clamped to 0 to 2 instead of wrapping. -7
                                            // leaves with -1, while -5 and -6 leave with opt. The
                                            // 30 ms sleep runs only while the option row stays
                                            // open.
                                            switch (this.canvas.getKeyStates()) {
                                                case -7:
                                                    chosenOption = -1;
                                                    break optLoop;
                                                case -6:
                                                case -5:
                                                    chosenOption = opt;
                                                    break optLoop;
                                                case -4:
                                                    opt++;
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
                                        // cancel leaves chosenOption at -1, which matches no case.
                                        BattleUnit unit = (BattleUnit) GameScreen.current.partyList.items.elementAt(memberIndex);
                                        // After the chosen screen returns, the break at the end
                                        // leaves the key switch and the party list resumes on the
                                        // same memberIndex.
                                        switch (chosenOption) {
                                            case 0:
                                                // Option 0 hands the unit to drawDetailPanel and
                                                // returns to the party list when it comes back.
                                                this.context.drawDetailPanel(unit);
                                                break;
                                            case 1: {
                                                // The equipment screen shows slots 0 to 5 of
                                                // unit.unit.equipment. scrollIndex is the chosen
                                                // slot and firstVisible the first slot drawn.
                                                // visibleRows is how many rows fit below a 28 px
                                                // margin; a 100 px panel and a 12 px font give (100
                                                // - 28) / 12 = 6 rows.
                                                ItemSelectMenu equipMenu = new ItemSelectMenu(this.context, unit);
                                                int firstVisible = 0;
                                                equipMenu.game.context.clearKeyResult();
                                                int visibleRows = (equipMenu.game.panelHeight - 28) / GameUtils.getFontHeight();
                                                boolean cont = true;
                                                while (cont) {
                                                    equipMenu.game.renderFrame();
                                                    equipMenu.game.drawCharacterCard(equipMenu.unit, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop, true);
                                                    // Draws the character card at the canvas offset and,
                                                    // under it, the slot list with the current selection
                                                    // and scroll window.
                                                    equipMenu.game.drawEquipment(equipMenu.itemIcon, equipMenu.unit.unit, MainCanvas.canvasOffsetLeft, equipMenu.topOffset + MainCanvas.canvasOffsetTop, equipMenu.scrollIndex, visibleRows, firstVisible);
                                                    MenuPainter.drawSoftKeys();
                                                    equipMenu.game.context.flushGraphics();
                                                    switch (equipMenu.game.context.getKeyStates()) {
                                                        case -1:
                                                            // Up clamps at slot 0 and pulls the window up with
                                                            // the selection once it moves above firstVisible.
                                                            equipMenu.scrollIndex--;
                                                            if (equipMenu.scrollIndex <= 0) {
                                                                equipMenu.scrollIndex = 0;
                                                            }
                                                            if (equipMenu.scrollIndex < firstVisible) {
                                                                firstVisible = equipMenu.scrollIndex;
                                                            }
                                                            break;
                                                        case -2:
                                                            // Down clamps at slot 5. If the selection passes the
                                                            // last drawn row, the window shifts so that slot
                                                            // becomes the bottom row: with visibleRows 4 and
                                                            // scrollIndex 4, firstVisible becomes 4 - 4 + 1 = 1.
                                                            equipMenu.scrollIndex++;
                                                            if (equipMenu.scrollIndex >= 6) {
                                                                equipMenu.scrollIndex = 5;
                                                            }
                                                            if (equipMenu.scrollIndex >= firstVisible + visibleRows) {
                                                                firstVisible = equipMenu.scrollIndex - visibleRows + 1;
                                                            }
                                                            break;
                                                        case -6:
                                                        case -5:
                                                            // A null entry is an empty slot. It goes straight to
                                                            // the item picker, and a picked item is used only
                                                            // when canEquip accepts it; it is taken out of the
                                                            // inventory before it goes into the slot.
                                                            Object equipped = equipMenu.unit.unit.equipment.elementAt(equipMenu.scrollIndex);
                                                            if (equipped == null) {
                                                                Object picked = equipMenu.select();
                                                                if (picked != null && equipMenu.canEquip(picked)) {
                                                                    equipMenu.removeItem(picked);
                                                                    equipMenu.unit.unit.equipment.setElementAt(picked, equipMenu.scrollIndex);
                                                                }
                                                                // This break leaves the key switch before the HP and
                                                                // MP refill below, which is reached only from a
                                                                // filled slot.
                                                                break;
                                                            } else if (!MenuPainter.chooseBetween("换装", "卸下")) {
                                                                equipMenu.unit.clearSlot(equipMenu.scrollIndex);
                                                                equipMenu.addItem(equipped);
                                                            } else {
                                                                Object replacement = equipMenu.select();
                                                                if (replacement != null && equipMenu.canEquip(replacement)) {
                                                                    equipMenu.removeItem(replacement);
                                                                    equipMenu.addItem(equipped);
                                                                    equipMenu.unit.unit.equipment.setElementAt(replacement, equipMenu.scrollIndex);
                                                                }
                                                            }
                                                            // HP and MP are set to the unit's maxima after any
                                                            // filled-slot action, including a cancelled pick, so
                                                            // current values end up full after each such press.
                                                            equipMenu.unit.unit.setHp(equipMenu.unit.unit.getMaxHp());
                                                            equipMenu.unit.unit.setMp(equipMenu.unit.unit.getMaxMp());
                                                            break;
                                                        case -7:
                                                            // Leaving sets cont false and continues, which
                                                            // re-tests the loop and skips the sleep; a
                                                            // collection is requested before returning to the
                                                            // party list.
                                                            cont = false;
                                                            System.gc();
                                                            continue;
                                                    }
                                                    GameUtils.sleepMillis(30);
                                                }
                                                break;
                                            }
                                            case 2:
                                                // Checked again because option 2 can be picked while
                                                // its icon shows as locked; a locked forge only
                                                // shows a message.
                                                if (MainCanvas.instance.isForgeUnlocked()) {
                                                    // A SellWindow serves as the fusion window for this
                                                    // unit. Its loop runs while fusionOpen holds and
                                                    // transaction is non-null, so a window built without
                                                    // a transaction returns at once.
                                                    SellWindow fusionWindow = new SellWindow(this.context, unit);
                                                    fusionWindow.screen.context.clearKeyResult();
                                                    boolean fusionOpen = true;
                                                    fusion:
                                                    while (fusionOpen && fusionWindow.transaction != null) {
                                                        // First stage: the unit card, its status panel and
                                                        // its weapon name in the marquee below. This loop
                                                        // sleeps before reading keys rather than after.
                                                        fusionWindow.screen.renderFrame();
                                                        fusionWindow.screen.drawCharacterCard(fusionWindow.owner, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop, true);
                                                        fusionWindow.screen.drawStatusPanel(fusionWindow.owner.unit, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop + 64);
                                                        MenuPainter.drawMarquee(fusionWindow.screen.panelBuffer, fusionWindow.screen.panelGraphics, fusionWindow.owner.unit.weapon.name, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop + 64 + fusionWindow.screen.panelHeight);
                                                        MenuPainter.drawSoftKeys();
                                                        fusionWindow.screen.context.flushGraphics();
                                                        GameUtils.sleepMillis(30);
                                                        switch (fusionWindow.screen.context.getKeyStates()) {
                                                            case -5:
                                                            case -6:
                                                                // Both checks always run, so a weapon failing both
                                                                // shows both messages before the press is dropped.
                                                                // Fusion needs canUpgrade to pass and the weapon
                                                                // level to lie from 1 to 6.
                                                                boolean canFuse = true;
                                                                if (!fusionWindow.owner.unit.weapon.canUpgrade()) {
                                                                    canFuse = false;
                                                                    MenuPainter.showMessage("超过锻造次数");
                                                                }
                                                                Weapon weapon = fusionWindow.owner.unit.weapon;
                                                                if (!(weapon.level > 0 && weapon.level <= 6)) {
                                                                    canFuse = false;
                                                                    MenuPainter.showMessage("超过等级上限");
                                                                }
                                                                if (!canFuse) {
                                                                    break;
                                                                }
                                                                // Second stage, picking a material. firstRow is the
                                                                // first list index drawn and selectedRow the chosen
                                                                // index; both start at 0 each time this stage opens.
                                                                int firstRow = 0;
                                                                int selectedRow = 0;
                                                                fusionWindow.screen.context.clearKeyResult();
                                                                while (true) {
                                                                    fusionWindow.screen.renderFrame();
                                                                    MenuPainter.drawHeader(fusionWindow.faceImage);
                                                                    int panelY = fusionWindow.margin + fusionWindow.bookmarkSprite.getHeight() - 4;
                                                                    MenuPainter.drawFrame(MenuPainter.menuBox, 0, panelY, MainCanvas.canvasWidth, fusionWindow.panelHeight);
                                                                    int drawn = 0;
                                                                    // Only in-range, non-null entries are drawn, and
                                                                    // drawn counts them, so rows stack without gaps:
                                                                    // rowY is the panel top plus 8 plus one font height
                                                                    // per row already drawn.
                                                                    for (int row = 0; row < fusionWindow.visibleRows; row++) {
                                                                        if (row + firstRow >= 0 && row + firstRow < fusionWindow.sellList.size()) {
                                                                            Object item = fusionWindow.sellList.elementAt(row + firstRow);
                                                                            int rowY = panelY + 8 + drawn * GameUtils.getFontHeight();
                                                                            if (item != null) {
                                                                                // The selected row gets a filled bar in the dark
                                                                                // text colour with its text in white over it; other
                                                                                // rows are drawn in the dark colour straight on the
                                                                                // frame.
                                                                                if (row + firstRow == selectedRow) {
                                                                                    fusionWindow.graphics.setColor(68, 52, 50);
                                                                                    fusionWindow.graphics.fillRect(4, rowY - 2, MainCanvas.canvasWidth - 4, fusionWindow.lineHeight);
                                                                                    fusionWindow.graphics.setColor(0xFFFFFF);
                                                                                } else {
                                                                                    fusionWindow.graphics.setColor(68, 52, 50);
                                                                                }
                                                                                String desc = null;
                                                                                if (item instanceof ObjectDef) {
                                                                                    ObjectDef e = (ObjectDef) item;
                                                                                    e.draw(GameScreen.current.graphics, fusionWindow.itemIconSprite, 4, rowY);
                                                                                    fusionWindow.graphics.drawString(e.name, 15, rowY - 2, 0);
                                                                                    // The number at the right is how many of this item
                                                                                    // the party holds, read from partyList.getCount for
                                                                                    // each row.
                                                                                    MenuPainter.drawNumber(GameScreen.current.numberSprite, GameScreen.current.partyList.getCount(item), MainCanvas.canvasWidth - 35, rowY + 5);
                                                                                    desc = e.description;
                                                                                } else if (item instanceof ChanceObjectDef) {
                                                                                    ChanceObjectDef c = (ChanceObjectDef) item;
                                                                                    c.draw(GameScreen.current.graphics, fusionWindow.itemIconSprite, 4, rowY);
                                                                                    fusionWindow.graphics.drawString(c.name, 15, rowY - 2, 0);
                                                                                    MenuPainter.drawNumber(GameScreen.current.numberSprite, GameScreen.current.partyList.getCount(item), MainCanvas.canvasWidth - 35, rowY + 5);
                                                                                    desc = c.description;
                                                                                }
                                                                                // Only the selected row's description is sent to the
                                                                                // marquee under the panel.
                                                                                if (row + firstRow == selectedRow && desc != null) {
                                                                                    MenuPainter.drawMarquee(fusionWindow.bufferImage, fusionWindow.bufferGraphics, desc, 0, panelY + fusionWindow.panelHeight);
                                                                                }
                                                                                drawn++;
                                                                            }
                                                                        }
                                                                    }
                                                                    // With no drawable rows a placeholder is written
                                                                    // into the panel instead.
                                                                    if (drawn == 0) {
                                                                        fusionWindow.graphics.setColor(68, 52, 50);
                                                                        fusionWindow.graphics.drawString("（空）", 22, panelY + 24, 0);
                                                                    }
                                                                    // Arrows show that rows exist above firstRow or
                                                                    // beyond the last visible row.
                                                                    if (firstRow > 0) {
                                                                        MenuPainter.drawArrow(0, MainCanvas.canvasWidth - 10, fusionWindow.margin + fusionWindow.bookmarkSprite.getHeight());
                                                                    }
                                                                    if (firstRow + fusionWindow.visibleRows < fusionWindow.sellList.size()) {
                                                                        MenuPainter.drawArrow(1, MainCanvas.canvasWidth - 10, fusionWindow.margin + fusionWindow.panelHeight + 10);
                                                                    }
                                                                    // The bookmark tab is painted with frame 2 at margin
                                                                    // + 4 on every pass.
                                                                    fusionWindow.bookmarkSprite.setFrame(2);
                                                                    fusionWindow.bookmarkSprite.setPosition(0, fusionWindow.margin + 4);
                                                                    fusionWindow.bookmarkSprite.paint(fusionWindow.graphics);
                                                                    MenuPainter.drawTitledText("【炼武】", "请选择炼武要使用的素材");
                                                                    fusionWindow.screen.context.flushGraphics();
                                                                    switch (fusionWindow.screen.context.getKeyStates()) {
                                                                        case -2:
                                                                            selectedRow++;
                                                                            // Down clamps at the last index; on an empty list
                                                                            // that yields -1, and the confirm case checks the
                                                                            // size before it reads an element.
                                                                            if (selectedRow >= fusionWindow.sellList.size()) {
                                                                                selectedRow = fusionWindow.sellList.size() - 1;
                                                                            }
                                                                            break;
                                                                        case -1:
                                                                            selectedRow--;
                                                                            if (selectedRow < 0) {
                                                                                selectedRow = 0;
                                                                            }
                                                                            break;
                                                                        case -5:
                                                                        case -6:
                                                                            if (fusionWindow.sellList.size() > 0) {
                                                                                // The cast requires the chosen entry to be an
                                                                                // ObjectDef. A material is accepted only when its
                                                                                // rarity equals the weapon level, so a level 3
                                                                                // weapon takes only rarity 3 materials.
                                                                                ObjectDef material = (ObjectDef) fusionWindow.sellList.elementAt(selectedRow);
                                                                                if (fusionWindow.owner.unit.weapon.level != material.rarity) {
                                                                                    MenuPainter.showMessage("素材等级不合");
                                                                                    // A mismatch shows a message and leaves the player
                                                                                    // on the material list with the same selection.
                                                                                    break;
                                                                                }
                                                                                // Third stage: preview the material's eight signed
                                                                                // bonuses in two columns of four, at x offsets 78
                                                                                // and 159, below the unit's status panel.
                                                                                fusionWindow.screen.context.clearKeyResult();
                                                                                while (true) {
                                                                                    fusionWindow.screen.renderFrame();
                                                                                    fusionWindow.screen.drawCharacterCard(fusionWindow.owner, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop, true);
                                                                                    fusionWindow.screen.drawStatusPanel(fusionWindow.owner.unit, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop + 68);
                                                                                    fusionWindow.drawSignedValue(material.level, MainCanvas.canvasOffsetLeft + 78, MainCanvas.canvasOffsetTop + 68 + 26);
                                                                                    fusionWindow.drawSignedValue(material.cost, MainCanvas.canvasOffsetLeft + 78, MainCanvas.canvasOffsetTop + 68 + 26 + 13);
                                                                                    fusionWindow.drawSignedValue(material.power, MainCanvas.canvasOffsetLeft + 78, MainCanvas.canvasOffsetTop + 68 + 26 + 26);
                                                                                    fusionWindow.drawSignedValue(material.agility, MainCanvas.canvasOffsetLeft + 78, MainCanvas.canvasOffsetTop + 68 + 26 + 37);
                                                                                    fusionWindow.drawSignedValue(material.luck, MainCanvas.canvasOffsetLeft + 159, MainCanvas.canvasOffsetTop + 68 + 26);
                                                                                    fusionWindow.drawSignedValue(material.health, MainCanvas.canvasOffsetLeft + 159, MainCanvas.canvasOffsetTop + 68 + 26 + 13);
                                                                                    fusionWindow.drawSignedValue(material.mana, MainCanvas.canvasOffsetLeft + 159, MainCanvas.canvasOffsetTop + 68 + 26 + 26);
                                                                                    fusionWindow.drawSignedValue(material.armor, MainCanvas.canvasOffsetLeft + 159, MainCanvas.canvasOffsetTop + 68 + 26 + 37);
                                                                                    fusionWindow.screen.context.flushGraphics();
                                                                                    switch (fusionWindow.screen.context.getKeyStates()) {
                                                                                        case -7:
                                                                                            // -7 goes back to the first stage through the
                                                                                            // labelled loop; the material list and its scroll
                                                                                            // position are dropped.
                                                                                            continue fusion;
                                                                                        case -5:
                                                                                        case -6:
                                                                                            // On yes, a bar fills in 20 steps of 30 ms, drawing
                                                                                            // k * 100 / 20 percent, so 0, 5, ... 95, then the
                                                                                            // done image is shown. Answering no also returns to
                                                                                            // the first stage.
                                                                                            if (MenuPainter.confirm("是否进行炼武?")) {
                                                                                                Image barBg = GameUtils.loadImage("/images/title/fusion01.png");
                                                                                                Image barDone = GameUtils.loadImage("/images/title/fusion02.png");
                                                                                                int barX = GameUtils.centerX(barBg.getWidth());
                                                                                                int barY = GameUtils.centerX(barBg.getHeight());
                                                                                                fusionWindow.graphics.drawImage(barBg, barX, barY, 0);
                                                                                                fusionWindow.screen.context.flushGraphics();
                                                                                                for (int k = 0; k < 20; k++) {
                                                                                                    MenuPainter.drawOrangeBar(k * 100 / 20, barX, barY);
                                                                                                    fusionWindow.screen.context.flushGraphics();
                                                                                                    GameUtils.sleepMillis(30);
                                                                                                }
                                                                                                MenuPainter.showImage(barDone, barX, barY);
                                                                                                // One piece of the material's kind is removed and
                                                                                                // the list is rebuilt from the party's things right
                                                                                                // away, so a material whose last piece was used
                                                                                                // drops out before the weapon is upgraded with it.
                                                                                                GameScreen.current.partyList.removeThing(material.kind, (byte) 1);
                                                                                                fusionWindow.setItems(GameScreen.current.partyList.getThings());
                                                                                                fusionWindow.owner.unit.weapon.upgrade(material);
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
                                                                            continue fusion;
                                                                    }
                                                                    // Keeps the selection inside the drawn window after
                                                                    // each key, the same rule as the equipment screen.
                                                                    if (selectedRow < firstRow) {
                                                                        firstRow = selectedRow;
                                                                    } else if (selectedRow >= firstRow + fusionWindow.visibleRows) {
                                                                        firstRow = selectedRow - fusionWindow.visibleRows + 1;
                                                                    }
                                                                    GameUtils.sleepMillis(30);
                                                                }
                                                            // Reached only from -7 in the first stage; the
                                                            // second stage leaves only through continue fusion,
                                                            // so it never falls into this case.
                                                            case -7:
                                                                fusionOpen = false;
                                                                break;
                                                        }
                                                    }
                                                    // Requested after the fusion window closes,
                                                    // whichever loop condition ended it.
                                                    System.gc();
                                                } else {
                                                    MenuPainter.showMessage("目前不可使用");
                                                }
                                                break;
                                        }
                                        break;
                                    }
                                    case -7:
                                        // Leaving the party screen sets every member's faceImage
                                        // to null and requests a collection, then breaks out of
                                        // the command switch, the only exit from this loop.
                                        for (int i = 0; i < GameScreen.current.partyList.items.size(); i++) {
                                            BattleUnit member = (BattleUnit) GameScreen.current.partyList.items.elementAt(i);
                                            member.faceImage = null;
                                        }
                                        System.gc();
                                        break command;
                                }
                                GameUtils.sleepMillis(30);
                            }
                        }
                        case 2:
                            if (MainCanvas.instance.isTradeUnlocked()) {
                                // The shop loop runs until -7 sets shop to null. Each pass
                                // repaints the whole shop: inactive tabs, list, the selected
                                // item's prompt and description, the active tab, money and scroll
                                // arrows.
                                TradeWindow tradeWindow = new TradeWindow(this.context, this.graphics);
                                tradeWindow.owner.context.clearKeyResult();
                                while (tradeWindow.shop != null) {
                                    GameScreen.current.renderFrame();
                                    // tabIndex is used as the tab index 0 to 3 and picks which
                                    // list is shown. Any other value leaves currentList unchanged.
                                    switch (tradeWindow.tabIndex) {
                                        case 0:
                                            tradeWindow.currentList = tradeWindow.buyItems;
                                            break;
                                        case 1:
                                            tradeWindow.currentList = tradeWindow.sellItems;
                                            break;
                                        case 2:
                                            tradeWindow.currentList = tradeWindow.bagItems;
                                            break;
                                        case 3:
                                            tradeWindow.currentList = tradeWindow.buyList;
                                            break;
                                    }
                                    MenuPainter.drawHeader(tradeWindow.faceImage);
                                    int tabY = tradeWindow.margin;
                                    for (int tab = 0; tab < 4; tab++) {
                                        // Tabs are laid out one bookmark width apart from x 0.
                                        // Inactive tabs are painted here, and the active one after
                                        // the list so it lies on top of the panel frame.
                                        int tabX = tab * tradeWindow.bookmarkSprite.getWidth();
                                        if (tradeWindow.tabIndex != tab) {
                                            tradeWindow.bookmarkSprite.setFrame(tab);
                                            tradeWindow.bookmarkSprite.setPosition(tabX, tabY);
                                            tradeWindow.bookmarkSprite.paint(tradeWindow.graphics);
                                        }
                                    }
                                    int panelTop = tradeWindow.margin + tradeWindow.bookmarkSprite.getHeight() - 4;
                                    MenuPainter.drawFrame(MenuPainter.menuBox, 0, panelTop, MainCanvas.canvasWidth, tradeWindow.listHeight);
                                    int drawn = 0;
                                    for (int row = 0; row < tradeWindow.visibleRows; row++) {
                                        // Rows follow the fusion list's rules: only in-range,
                                        // non-null entries count toward drawn. Here the number at
                                        // the right is the item's price, not the owned count.
                                        if (row + tradeWindow.scrollOffset >= 0 && row + tradeWindow.scrollOffset < tradeWindow.currentList.size()) {
                                            Object item = tradeWindow.currentList.elementAt(row + tradeWindow.scrollOffset);
                                            int rowY = panelTop + 8 + drawn * GameUtils.getFontHeight();
                                            if (item != null) {
                                                if (row + tradeWindow.scrollOffset == tradeWindow.selectedIndex) {
                                                    tradeWindow.graphics.setColor(68, 52, 50);
                                                    tradeWindow.graphics.fillRect(4, rowY - 2, MainCanvas.canvasWidth - 4, tradeWindow.lineHeight);
                                                    tradeWindow.graphics.setColor(16777215);
                                                } else {
                                                    tradeWindow.graphics.setColor(68, 52, 50);
                                                }
                                                String desc = null;
                                                if (item instanceof ObjectDef) {
                                                    ObjectDef e = (ObjectDef) item;
                                                    e.draw(GameScreen.current.graphics, tradeWindow.itemIconSprite, 4, rowY);
                                                    tradeWindow.graphics.drawString(e.name, 15, rowY - 2, 0);
                                                    MenuPainter.drawNumberPlain(GameScreen.current.numberSprite, e.price, MainCanvas.canvasWidth - 35, rowY + 5);
                                                    desc = e.description;
                                                } else if (item instanceof ChanceObjectDef) {
                                                    ChanceObjectDef c = (ChanceObjectDef) item;
                                                    c.draw(GameScreen.current.graphics, tradeWindow.itemIconSprite, 4, rowY);
                                                    tradeWindow.graphics.drawString(c.name, 15, rowY - 2, 0);
                                                    MenuPainter.drawNumberPlain(GameScreen.current.numberSprite, c.price, MainCanvas.canvasWidth - 35, rowY + 5);
                                                    desc = c.description;
                                                }
                                                // For the selected row the header shows a not-owned
                                                // line when the party has none, or otherwise the
                                                // owned count placed into chineseText. Only
                                                // tradeMode 0 and 1 have header text.
                                                if (row + tradeWindow.scrollOffset == tradeWindow.selectedIndex) {
                                                    int owned = GameScreen.current.partyList.getCount(item);
                                                    if (owned == 0) {
                                                        switch (tradeWindow.tradeMode) {
                                                            case 0:
                                                                MenuPainter.drawTitledText("【交易】购买", "您没有这项物品");
                                                                break;
                                                            case 1:
                                                                MenuPainter.drawTitledText("【交易】出售", "您没有这项物品");
                                                                break;
                                                        }
                                                    } else {
                                                        // Writes owned into the two chars of numberBuffer
                                                        // from right to left, after padding both with
                                                        // spaces: 7 gives a space then the char for 7, and
                                                        // 42 gives 4 then 2. digits is indexed by each
                                                        // decimal digit. The two chars then replace
                                                        // positions 8 and 9 of chineseText.
                                                        int val = owned;
                                                        tradeWindow.numberBuffer[0] = ' ';
                                                        tradeWindow.numberBuffer[1] = ' ';
                                                        if (val == 0) {
                                                            tradeWindow.digits[1] = '0';
                                                        }
                                                        int digitPos = 1;
                                                        while (val > 0) {
                                                            int digit = val % 10;
                                                            tradeWindow.numberBuffer[digitPos] = tradeWindow.digits[digit];
                                                            // For positive val, subtracting the digit before
                                                            // dividing gives the same result as val / 10; the
                                                            // loop stops when val reaches 0.
                                                            val = (val - digit) / 10;
                                                            digitPos--;
                                                        }
                                                        tradeWindow.chineseText[8] = tradeWindow.numberBuffer[0];
                                                        tradeWindow.chineseText[9] = tradeWindow.numberBuffer[1];
                                                        char[] text = tradeWindow.chineseText;
                                                        tradeWindow.graphics.setColor(68, 52, 50);
                                                        // Wraps the prompt by character count, not by pixel
                                                        // width: perLine is how many of the given wide glyph fit
                                                        // in the box. lines is the ceiling of length / perLine.
                                                        // For example, 20 characters at 7 per line give 2
                                                        // full lines plus 6 left over, so 3 lines, and the
                                                        // last line draws only the 6.
                                                        int perLine = GameUtils.widthToChars(MainCanvas.canvasWidth - 56, '天');
                                                        int lines = text.length / perLine;
                                                        int rem = text.length % perLine;
                                                        int lineHeight = GameUtils.getFontHeight();
                                                        if (rem > 0) {
                                                            lines++;
                                                        }
                                                        switch (tradeWindow.tradeMode) {
                                                            case 0:
                                                                tradeWindow.graphics.drawString("【交易】购买", 56, 4, 0);
                                                                break;
                                                            case 1:
                                                                tradeWindow.graphics.drawString("【交易】出售", 56, 4, 0);
                                                                break;
                                                        }
                                                        // Lines are drawn at x 56, each one font height
                                                        // lower, starting one line below the title at y 4.
                                                        for (int line = 0; line < lines; line++) {
                                                            if (rem > 0 && line == lines - 1) {
                                                                tradeWindow.graphics.drawChars(text, line * perLine, rem, 56, 4 + (line + 1) * lineHeight, 0);
                                                            } else {
                                                                tradeWindow.graphics.drawChars(text, line * perLine, perLine, 56, 4 + (line + 1) * lineHeight, 0);
                                                            }
                                                        }
                                                    }
                                                    if (desc != null) {
                                                        MenuPainter.drawMarquee(tradeWindow.bufferImage, tradeWindow.bufferGraphics, desc, 0, panelTop + tradeWindow.listHeight);
                                                    }
                                                }
                                                drawn++;
                                            }
                                        }
                                    }
                                    // With no drawable rows the panel shows a placeholder.
                                    if (drawn == 0) {
                                        tradeWindow.graphics.setColor(68, 52, 50);
                                        tradeWindow.graphics.drawString("（空）", 22, panelTop + 24, 0);
                                        MenuPainter.drawMarquee(tradeWindow.bufferImage, tradeWindow.bufferGraphics, "", 0, panelTop + tradeWindow.listHeight);
                                    }
                                    // The active tab is painted now, after the list frame, at its
                                    // own slot: tabIndex 2 with 30 px bookmarks lands at x 60.
                                    int selectedTabY = tradeWindow.margin;
                                    int selectedTabX = tradeWindow.tabIndex * tradeWindow.bookmarkSprite.getWidth();
                                    tradeWindow.bookmarkSprite.setFrame(tradeWindow.tabIndex);
                                    tradeWindow.bookmarkSprite.setPosition(selectedTabX, selectedTabY);
                                    tradeWindow.bookmarkSprite.paint(tradeWindow.graphics);
                                    // Money is redrawn by the window's owner on every pass, so a
                                    // purchase or sale shows on the next frame.
                                    tradeWindow.owner.drawMoney();
                                    if (tradeWindow.scrollOffset > 0) {
                                        MenuPainter.drawArrow(0, MainCanvas.canvasWidth - 10, tradeWindow.margin + tradeWindow.bookmarkSprite.getHeight());
                                    }
                                    if (tradeWindow.scrollOffset + tradeWindow.visibleRows < tradeWindow.currentList.size()) {
                                        MenuPainter.drawArrow(1, MainCanvas.canvasWidth - 10, tradeWindow.margin + tradeWindow.listHeight + 10);
                                    }
                                    MenuPainter.drawSoftKeys();
                                    // handle keys
                                    keys:
                                    switch (GameScreen.current.context.getKeyStates()) {
                                        case -5:
                                        case -6:
                                            // Trading starts only on a non-empty list with a
                                            // non-null selected entry; amount starts at 0 for each
                                            // opening of the box.
                                            if (!tradeWindow.currentList.isEmpty()) {
                                                Object item = tradeWindow.currentList.elementAt(tradeWindow.selectedIndex);
                                                if (item != null) {
                                                    int amount = 0;
                                                    // The amount box is three text lines tall and
                                                    // centred vertically. amountX is four character
                                                    // widths plus 24 px; the arrows sit 7 and 47 px
                                                    // right of it and the number at 32.
                                                    int boxTop = (MainCanvas.canvasHeight - tradeWindow.lineHeight * 3) / 2;
                                                    int amountX = (GameUtils.getCharWidth() << 2) + 24;
                                                    int textY = boxTop + 10;
                                                    GameScreen.current.context.clearKeyResult();
                                                    while (true) {
                                                        MenuPainter.drawFrame(MenuPainter.menuBox, 0, boxTop, MainCanvas.canvasWidth, tradeWindow.lineHeight * 3);
                                                        tradeWindow.graphics.setColor(68, 52, 50);
                                                        if (item instanceof ObjectDef) {
                                                            ObjectDef e = (ObjectDef) item;
                                                            e.draw(GameScreen.current.graphics, tradeWindow.itemIconSprite, 24, textY);
                                                            tradeWindow.graphics.drawString(e.name, 35, textY - 2, 0);
                                                        } else if (item instanceof ChanceObjectDef) {
                                                            ChanceObjectDef c = (ChanceObjectDef) item;
                                                            c.draw(GameScreen.current.graphics, tradeWindow.itemIconSprite, 24, textY);
                                                            tradeWindow.graphics.drawString(c.name, 35, textY, 0);
                                                        }
                                                        switch (tradeWindow.tradeMode) {
                                                            case 0:
                                                                tradeWindow.graphics.drawString("购买数量", 24, textY + tradeWindow.lineHeight, 0);
                                                                break;
                                                            case 1:
                                                                tradeWindow.graphics.drawString("卖出数量", 24, textY + tradeWindow.lineHeight, 0);
                                                                break;
                                                        }
                                                        MenuPainter.drawArrow(2, amountX + 7, textY + tradeWindow.lineHeight);
                                                        MenuPainter.drawNumber(GameScreen.current.numberSprite, amount, amountX + 32, textY + tradeWindow.lineHeight + 5);
                                                        MenuPainter.drawArrow(3, amountX + 47, textY + tradeWindow.lineHeight);
                                                        GameScreen.current.context.flushGraphics();
                                                        switch (GameScreen.current.context.getKeyStates()) {
                                                            // -3 lowers amount but never below 0; -4 raises it,
                                                            // subject to the mode's cap below.
                                                            case -3:
                                                                amount--;
                                                                if (amount < 0) {
                                                                    amount = 0;
                                                                }
                                                                break;
                                                            case -4:
                                                                amount++;
                                                                switch (tradeWindow.tradeMode) {
                                                                    case 0:
                                                                        // Buying is capped so that owned plus bought never
                                                                        // goes past 99. For example, owning 95 lets amount reach
                                                                        // 4 at most.
                                                                        if (amount + GameScreen.current.partyList.getCount(item) >= 99) {
                                                                            amount = 99 - GameScreen.current.partyList.getCount(item);
                                                                        }
                                                                        break;
                                                                    case 1:
                                                                        // Selling is capped at the owned count, so with 3
                                                                        // owned, amount stops at 3.
                                                                        if (amount >= GameScreen.current.partyList.getCount(item)) {
                                                                            amount = GameScreen.current.partyList.getCount(item);
                                                                        }
                                                                        break;
                                                                }
                                                                break;
                                                            case -7:
                                                                // -7 leaves the amount box and the whole key switch,
                                                                // back to the shop list.
                                                                break keys;
                                                            case -5:
                                                            case -6:
                                                                // A zero amount does nothing here and reaches the
                                                                // break keys below, closing the box without trading.
                                                                if (amount > 0) {
                                                                    int quantity = amount;
                                                                    // confirm starts false and changes only on -3 (true)
                                                                    // and -4 (false). A -5 or -6 press while it is false
                                                                    // closes the dialog without trading.
                                                                    boolean confirm = false;
                                                                    GameScreen.current.context.clearKeyResult();
                                                                    while (true) {
                                                                        int dialogHeight = tradeWindow.lineHeight * 3;
                                                                        int dialogTop = (MainCanvas.canvasHeight - dialogHeight) / 2;
                                                                        int dialogTextY = dialogTop + 10;
                                                                        short price = 0;
                                                                        StringBuffer sb = new StringBuffer();
                                                                        MenuPainter.drawFrame(MenuPainter.menuBox, 0, dialogTop, MainCanvas.canvasWidth, dialogHeight);
                                                                        tradeWindow.graphics.setColor(0);
                                                                        if (item instanceof ObjectDef) {
                                                                            ObjectDef e = (ObjectDef) item;
                                                                            e.draw(GameScreen.current.graphics, tradeWindow.itemIconSprite, 24, dialogTextY);
                                                                            tradeWindow.graphics.drawString(e.name, 35, dialogTextY - 2, 0);
                                                                            price = e.price;
                                                                        } else if (item instanceof ChanceObjectDef) {
                                                                            ChanceObjectDef c = (ChanceObjectDef) item;
                                                                            c.draw(GameScreen.current.graphics, tradeWindow.itemIconSprite, 24, dialogTextY);
                                                                            tradeWindow.graphics.drawString(c.name, 35, dialogTextY, 0);
                                                                            price = c.price;
                                                                        }
                                                                        // The prompt shows price times quantity to buy, and
                                                                        // half of it rounded down to sell: price 15 and
                                                                        // quantity 3 give 45 to buy and 22 to sell.
                                                                        int cost = price * quantity;
                                                                        sb.append(quantity);
                                                                        sb.append("个");
                                                                        sb.append("共");
                                                                        switch (tradeWindow.tradeMode) {
                                                                            case 0:
                                                                                sb.append(cost);
                                                                                break;
                                                                            case 1:
                                                                                sb.append(cost / 2);
                                                                                break;
                                                                        }
                                                                        sb.append("元");
                                                                        switch (tradeWindow.tradeMode) {
                                                                            case 0:
                                                                                sb.append("是否要买入?");
                                                                                break;
                                                                            case 1:
                                                                                sb.append("是否要卖出?");
                                                                                break;
                                                                        }
                                                                        tradeWindow.graphics.drawString(sb.toString(), 24, dialogTextY + tradeWindow.lineHeight, 0);
                                                                        MenuPainter.drawOkCancel(tradeWindow.okCancelSprite, dialogTextY + tradeWindow.lineHeight + 30, confirm);
                                                                        GameScreen.current.context.flushGraphics();
                                                                        switch (GameScreen.current.context.getKeyStates()) {
                                                                            case -7:
                                                                                break keys;
                                                                            case -5:
                                                                            case -6:
                                                                                if (confirm) {
                                                                                    // The caps above keep quantity within 99, so the
                                                                                    // byte cast keeps its value. The price is read again
                                                                                    // and total is the same product as cost in the
                                                                                    // prompt.
                                                                                    byte count = (byte) quantity;
                                                                                    TradeWindow tsel2 = tradeWindow;
                                                                                    short unitPrice = 0;
                                                                                    if (item instanceof ObjectDef) {
                                                                                        ObjectDef e = (ObjectDef) item;
                                                                                        unitPrice = e.price;
                                                                                    } else if (item instanceof ChanceObjectDef) {
                                                                                        ChanceObjectDef c = (ChanceObjectDef) item;
                                                                                        unitPrice = c.price;
                                                                                    }
                                                                                    int total = unitPrice * count;
                                                                                    if (tradeWindow.tradeMode == 0) {
                                                                                        // A purchase goes through only when gold covers the
                                                                                        // full total. Gold is reduced first, then ObjectDef
                                                                                        // items are added as things and ChanceObjectDef
                                                                                        // items as equipment. With too little gold, addCoins
                                                                                        // with 2000 is offered instead and nothing is
                                                                                        // bought.
                                                                                        if (GameScreen.current.partyList.getGold() >= total) {
                                                                                            GameScreen.current.partyList.reduceGold(total);
                                                                                            if (item instanceof ObjectDef) {
                                                                                                ObjectDef e = (ObjectDef) item;
                                                                                                GameScreen.current.partyList.addThing(e.kind, count);
                                                                                            } else if (item instanceof ChanceObjectDef) {
                                                                                                ChanceObjectDef c = (ChanceObjectDef) item;
                                                                                                GameScreen.current.partyList.addEquipment(c.kind, count);
                                                                                            }
                                                                                        } else if (MenuPainter.confirm("您的钱不够，是否充值？")) {
                                                                                            MenuScreen.addCoins(2000, tsel2.owner.context);
                                                                                        }
                                                                                    } else if (tradeWindow.tradeMode == 1) {
                                                                                        // Selling pays half the total, rounded down, then
                                                                                        // removes the items and rebuilds the window's lists
                                                                                        // from the party's things, so entries sold out are
                                                                                        // dropped.
                                                                                        GameScreen.current.partyList.addGold(total / 2);
                                                                                        if (item instanceof ObjectDef) {
                                                                                            ObjectDef e = (ObjectDef) item;
                                                                                            GameScreen.current.partyList.removeThing(e.kind, count);
                                                                                        } else if (item instanceof ChanceObjectDef) {
                                                                                            ChanceObjectDef c = (ChanceObjectDef) item;
                                                                                            GameScreen.current.partyList.removeEquipment(c.kind, count);
                                                                                        }
                                                                                        tradeWindow.setItems(GameScreen.current.partyList.getThings());
                                                                                    }
                                                                                    System.gc();
                                                                                }
                                                                                // Every confirm press ends the dialog and the amount
                                                                                // box, whether or not a trade happened.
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
                                                                break keys;
                                                        }
                                                        GameUtils.sleepMillis(30);
                                                    }
                                                }
                                            }
                                            break;
                                        // Tab moves clamp at 0 and 3. selectedIndex resets to 0
                                        // only when the tab actually changes, so pressing past
                                        // either end keeps the selection.
                                        case -4:
                                            tradeWindow.tabIndex++;
                                            if (tradeWindow.tabIndex > 3) {
                                                tradeWindow.tabIndex = 3;
                                            } else {
                                                tradeWindow.selectedIndex = 0;
                                            }
                                            break;
                                        case -3:
                                            tradeWindow.tabIndex--;
                                            if (tradeWindow.tabIndex < 0) {
                                                tradeWindow.tabIndex = 0;
                                            } else {
                                                tradeWindow.selectedIndex = 0;
                                            }
                                            break;
                                        case -1:
                                            tradeWindow.selectedIndex--;
                                            if (tradeWindow.selectedIndex < 0) {
                                                tradeWindow.selectedIndex = 0;
                                            }
                                            break;
                                        case -2:
                                            tradeWindow.selectedIndex++;
                                            // On an empty list this clamp sets selectedIndex to
                                            // -1; the confirm case checks isEmpty before reading
                                            // the list.
                                            if (tradeWindow.selectedIndex >= tradeWindow.currentList.size()) {
                                                tradeWindow.selectedIndex = tradeWindow.currentList.size() - 1;
                                            }
                                            break;
                                        case -7:
                                            tradeWindow.shop = null;
                                            break;
                                    }
                                    // Scroll follows the selection after every key, including tab
                                    // changes that reset it to 0.
                                    if (tradeWindow.selectedIndex < tradeWindow.scrollOffset) {
                                        tradeWindow.scrollOffset = tradeWindow.selectedIndex;
                                    } else if (tradeWindow.selectedIndex >= tradeWindow.scrollOffset + tradeWindow.visibleRows) {
                                        tradeWindow.scrollOffset = tradeWindow.selectedIndex - tradeWindow.visibleRows + 1;
                                    }
                                    // The shop flushes once at the end of the pass, after keys are
                                    // handled, while the other loops flush before reading keys.
                                    GameScreen.current.context.flushGraphics();
                                    GameUtils.sleepMillis(30);
                                }
                            } else {
                                MenuPainter.showMessage("目前无法使用");
                            }
                            break;
                        case 3:
                            if (MainCanvas.instance.isHuntUnlocked()) {
                                // The hunt list is built from the canvas and graphics; the
                                // question is asked first, and only answer 0 opens the list.
                                HuntingList huntingList = new HuntingList(this.canvas, this.graphics);
                                if (MenuPainter.selectOption(huntingList.faceImage, "是否要看【猎捕】名单", "是", "否") == 0) {
                                    String catchMsg;
                                    huntingList.owner.clearKeyResult();
                                    // The catch rate text is built once before the loop from
                                    // catchPercent and followed by a percent sign.
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("猎捕率：");
                                    sb.append(huntingList.catchPercent);
                                    sb.append("%");
                                    catchMsg = sb.toString();
                                    hunt:
                                    while (true) {
                                        GameScreen.current.renderFrame();
                                        MenuPainter.drawHeader(huntingList.faceImage);
                                        MenuPainter.drawTitledText("猎捕名单", catchMsg);
                                        huntingList.paint();
                                        huntingList.owner.flushGraphics();
                                        switch (GameScreen.current.context.getKeyStates()) {
                                            case -1:
                                                huntingList.selectedIndex--;
                                                if (huntingList.selectedIndex < 0) {
                                                    huntingList.selectedIndex = 0;
                                                }
                                                break;
                                            case -2:
                                                huntingList.selectedIndex++;
                                                if (huntingList.selectedIndex >= huntingList.items.size()) {
                                                    huntingList.selectedIndex = huntingList.items.size() - 1;
                                                }
                                                break;
                                            case -5:
                                            case -6:
                                                // Confirming a target marks its event flag before its
                                                // details are shown. An empty list makes confirm
                                                // leave the hunt screen instead.
                                                if (!huntingList.items.isEmpty()) {
                                                    PageInfo entry = (PageInfo) huntingList.items.elementAt(huntingList.selectedIndex);
                                                    MainCanvas.instance.eventFlags[entry.flagIndex] = 1;
                                                    // Builds the character's sprite in 40 by 52 frames
                                                    // and loads its face from the face folder plus
                                                    // pc.title. Then it draws the name, role name, rank,
                                                    // status and sprite above the scrolling description
                                                    // lines. After showScrollList returns, keys are
                                                    // cleared and the hunt list continues.
                                                    PlayerCharacter pc = entry.getCharacter();
                                                    Sprite unitSprite = new Sprite(pc.getManImage().getImage(), 40, 52);
                                                    Image face = GameUtils.loadImage("/images/face/" + pc.title);
                                                    RoleTemplate role = pc.vocation;
                                                    huntingList.owner.clearKeyResult();
                                                    Vector skills = entry.getDescriptionLines();
                                                    MenuPainter.drawHeader(face);
                                                    huntingList.graphics.setColor(0);
                                                    huntingList.graphics.drawString(pc.name, 52, 4, 0);
                                                    huntingList.graphics.drawString(role.name, 130, 4, 0);
                                                    huntingList.drawRank(entry, 54, 4 + huntingList.rowHeight);
                                                    huntingList.drawStatus(entry, 54, 4 + (huntingList.rowHeight << 1));
                                                    unitSprite.setPosition(127, 13);
                                                    unitSprite.paint(huntingList.graphics);
                                                    MenuPainter.showScrollList(skills, huntingList.maxRowsHint, MainCanvas.canvasHeight - huntingList.maxRowsHint - MenuPainter.softKeySprite.getHeight(), false, 3294260);
                                                    huntingList.owner.clearKeyResult();
                                                    break;
                                                }
                                                break hunt;
                                            case -7:
                                                break hunt;
                                        }
                                        // Same scroll rule as the shop: the window follows the
                                        // selection after each key.
                                        if (huntingList.selectedIndex < huntingList.scrollOffset) {
                                            huntingList.scrollOffset = huntingList.selectedIndex;
                                        } else if (huntingList.selectedIndex >= huntingList.scrollOffset + huntingList.visibleRows) {
                                            huntingList.scrollOffset = huntingList.selectedIndex - huntingList.visibleRows + 1;
                                        }
                                        GameUtils.sleepMillis(30);
                                    }
                                }
                                // Requested whether or not the list was opened.
                                System.gc();
                            } else {
                                MenuPainter.showMessage("目前无法使用");
                            }
                            break;
                        case 4:
                            // A new MenuScreen runs on top of this menu. A result of 7 ends
                            // runMainMenu with 2, and any other result returns to the bar.
                            if (new MenuScreen(this).runMainMenu() == 7) {
                                return 2;
                            }
                            break;
                    }
                    // Clears keys once more after any command returns so the bar does not act on
                    // the key that closed it.
                    this.canvas.clearKeyResult();
                    break;
            }
            GameUtils.sleepMillis(30);
        }
        // Reached only after running turns false.
        return 0;
    }

    /**
     * Paints one frame of noIcon at x, y with the menu's graphics; frames 0, 1 and 2 fill the
     * locked fusion, trade and hunt slots.
     */
    private void drawIcon(int frame, int x, int y) {
        this.noIcon.setFrame(frame);
        this.noIcon.setPosition(x, y);
        this.noIcon.paint(this.graphics);
    }

    /**
     * Writes the game state into five numbered records of one store, in a fixed order: map name,
     * event flags, event counters, party data, then the header. The progress bar advances after each write. Any
     * loader has to read these record numbers with the same meaning.
     */
    final void saveGame() {
        try {
            Image barBg = GameUtils.loadImage("/images/title/savebar.png");
            Image barDone = GameUtils.loadImage("/images/title/savebar_ok.png");
            int barX = GameUtils.centerX(barBg.getWidth());
            int barY = GameUtils.centerX(barBg.getHeight());
            this.graphics.drawImage(barBg, barX, barY, 0);
            this.canvas.flushGraphics();

            // getBytes uses the platform's default encoding, so a loader has to decode the map
            // name with the same encoding.
            byte[] worldData = this.world.mapName.getBytes();
            GameUtils.saveRecord("bigmaprms3", worldData, 1);
            // The bar is set to 14, 28, 42, 57 and 100 as records 1 to 5 are written, with a flush
            // after each step so it moves between writes.
            MenuPainter.drawOrangeBar(14, barX, barY);
            this.canvas.flushGraphics();

            GameUtils.saveRecord("bigmaprms3", MainCanvas.instance.eventFlags, 2);
            MenuPainter.drawOrangeBar(28, barX, barY);
            this.canvas.flushGraphics();

            GameUtils.saveRecord("bigmaprms3", MainCanvas.instance.eventCounters, 3);
            MenuPainter.drawOrangeBar(42, barX, barY);
            this.canvas.flushGraphics();

            GameUtils.saveRecord("bigmaprms3", GameScreen.current.partyList.serialize(), 4);
            MenuPainter.drawOrangeBar(57, barX, barY);
            this.canvas.flushGraphics();

            byte[] header = buildSaveData();
            GameUtils.saveRecord("bigmaprms3", header, 5);
            MenuPainter.drawOrangeBar(100, barX, barY);
            this.canvas.flushGraphics();

            MenuPainter.showImage(barDone, barX, barY);
            System.gc();
        }
        catch (Exception ex) {
            // Any exception stops the remaining writes and is only printed. Records written before
            // the failure are not undone here, and the done image is not shown.
            ex.printStackTrace();
        }
    }

    /**
     * Builds the header record: one byte for the layerB status bits, then the musicName as modified UTF-8
     * with a two-byte length prefix. Returns null if the stream fails.
     */
    static byte[] buildSaveData() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // writeByte keeps only the low 8 bits of the status bits.
            dos.writeByte(GameScreen.current.battlefield.layerB.bits);
            // writeUTF throws when the encoded name exceeds 65535 bytes; the catch below then
            // returns null.
            dos.writeUTF(GameScreen.current.battlefield.musicName);

            // Pushes any buffered bytes through to bos before toByteArray copies them out.
            dos.flush();
            byte[] data = bos.toByteArray();
            dos.close();
            bos.close();
            return data;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // saveGame passes this result straight to saveRecord as record 5, without a null
            // check.
            return null;
        }
    }

    /**
     * The GameScreen the menu was built from. Its frames, icons and money are drawn through it.
     */
    GameScreen context;
    /**
     * The screen's battlefield, used for map state, reach marks and layerB.
     */
    MapScene world;
    SelectionCursor cursor;
    /**
     * The canvas taken from the screen's context field. It supplies key codes, clears them and
     * flushes frames.
     */
    MainCanvas canvas;
    Graphics graphics;
    /**
     * The unit the move command walks. The constructor does not set it, so it must be assigned
     * before runMainMenu runs the move command.
     */
    public BattleUnit mover;
    /**
     * runMainMenu loops while this is true and returns 0 once it is false; no method shown here
     * clears it.
     */
    public boolean running = true;
    boolean active = true;
    /**
     * True unless this menu was built for a restored save; runLoop clears it on a restore and runs
     * the map's opening events only while it is true.
     */
    public boolean isNewGame = true;
    /**
     * Loaded once per MainMenu with arguments 4 and 1; drawIcon uses frames 0 to 2 for the locked
     * slots.
     */
    private Sprite noIcon = GameUtils.loadSprite("/images/title/no_icon.png", 4, 1);
}
