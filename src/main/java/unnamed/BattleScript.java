/*
 * Runs the player's pre-battle deployment from a list of five-byte records read from a stream. run
 * first applies the scripted records in order: fixed placements of party members, exclusions from
 * deployment, and tiles marked as open slots, which it counts. It then loops on key input. The
 * player moves the cursor, and on a marked tile either takes back the unit standing there or
 * places a new one through selectUnit and chooseFacing. When no slot or no candidate is left, it
 * may ask for confirmation, then clears the tile marks and hands the placed units to the battle
 * screen. All shared state lives on core.GameScreen.current: the cursor, the battlefield tile
 * marks and unitViews.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * 战斗脚本
 */
public final class BattleScript {
    
    /** 战斗脚本的动作，每条五个字节 */
    private byte[][] actions;
    
    /**
     * 是否需要确认出击
     */
    private boolean confirmAttack;

    /**
     * 构造新实例
     * @param   dis             输入流
     */
    public BattleScript(DataInputStream dis) {
        // Read errors are printed and swallowed, so the constructor never throws for a bad stream.
        readFrom(dis);
    }
    
    /**
     * 从输入流读取
     * @param   dis             输入流
     */
    private void readFrom(DataInputStream dis) {
        try {
            confirmAttack = dis.readBoolean();
            // The layout is one boolean, then a signed count byte, then that many records, so at
            // most 127 records.
            actions = new byte[dis.readByte()][5];
            for (int i = 0; i < actions.length; i ++) {
                // Record layout as used by run: [0] opcode, [1] unit id, [2] column, [3] row, [4]
                // direction.
                dis.readFully(actions[i]);
            }
        } catch (IOException e) { e.printStackTrace(); }        
    }
    
    /**
     * 展开使用本类型的事件行动
     */
    public final void run() {
        // Cursor mode 2 and the deploying flag hold for the whole placement phase. The exit path
        // puts the mode back to 0.
        core.GameScreen.current.cursor.state = 2;
        core.GameScreen.current.battlefield.active = true;
        
        /* 创建我方临时单位集合 */
        Vector candidates = new Vector();
        // Copying into a new Vector lets placement and exclusion change candidates without
        // touching the party list; the unit objects are the same, so moveTo and setDirection
        // change the party members themselves.
        for (int i = 0; i < core.GameScreen.current.partyList.items.size(); i ++) {
            candidates.addElement(core.GameScreen.current.partyList.items.elementAt(i));
        }

        core.BattleUnit piece = null;    /* 战斗单位 */
        int freeSlots = 0;              /* 剩余出击位置数 */

        // Only opcode 2 adds to freeSlots; a fixed placement by opcode 0 uses no slot. Other
        // opcodes are ignored.
        for (int i = 0; i < actions.length; i ++) {

            switch (actions[i][0]) {

                case 0:     /* 设定我方出击 */
                    // The search covers candidates only, so an id that was already placed or
                    // excluded is not found and shows the message instead.
                    if ((piece = findUnitById(candidates, actions[i][1])) == null) {
                        core.MenuPainter.showMessage("设定我方出击，没有这个人");
                        break;
                    }
                    piece.moveTo(actions[i][2], actions[i][3]);
                    piece.setDirection(actions[i][4]);
                    core.GameScreen.current.unitViews.addElement(piece);
                    // piece came from candidates, so indexOf is a valid index here.
                    candidates.removeElementAt(candidates.indexOf(piece));
                    break;
                    
                case 1:     /* 指定我方不出击 */
                    // If the id is not among candidates, findUnitById gives null and removeElement
                    // finds nothing to remove.
                    candidates.removeElement(findUnitById(candidates, actions[i][1]));
                    break;
                    
                case 2:     /* 指定可出击的位置 */
                    // tileState is indexed [row][column], so record byte 3 is the row and byte 2
                    // the column; a 1 in slot 0 is what the placement loop checks at the cursor.
                    core.GameScreen.current.battlefield.tileState[actions[i][3]][actions[i][2]][0] = 1;
                    freeSlots ++;
                    break;
                    
            }            
        }

        // Drops any key press left over from before the phase, so it cannot place a unit on the
        // first pass.
        core.GameScreen.current.context.clearKeyResult();
        // From here piece holds the most recently placed unit. A refused confirmation takes
        // back exactly this unit.
        piece = null;

        /* 出击位置选择阶段 */
        while (true) {
            // -5 acts on the cursor tile, -4 to -1 move the cursor right, left, down and up; any
            // other key value leaves only the redraw below.
            switch (core.GameScreen.current.context.getKeyStates()) {
                case -5:

                    // Only tiles marked by opcode 2 accept a placement or a take-back.
                    if (core.GameScreen.current.battlefield.tileState[core.GameScreen.current.cursor.row][core.GameScreen.current.cursor.col][0] != 1) {
                        break;
                    }
                    // A unit already standing on the tile is taken back: it leaves unitViews, goes
                    // back to candidates and frees its slot. This is only possible while a battle
                    // screen exists.
                    if (core.GameScreen.current.battleScreen != null && (piece = core.GameScreen.current.battleScreen.getUnitAt(core.GameScreen.current.cursor.col, core.GameScreen.current.cursor.row)) != null) {
                        core.GameScreen.current.unitViews.removeElementAt(core.GameScreen.current.unitViews.indexOf(piece));
                        candidates.addElement(piece);
                        freeSlots ++;
                        break;
                    }
                    // The unit is placed at the cursor tile as it was when the select key was
                    // pressed.
                    byte x = core.GameScreen.current.cursor.col;
                    byte y = core.GameScreen.current.cursor.row;
                    // A cancel in selectUnit returns null and nothing is placed.
                    if ((piece = selectUnit(candidates)) == null) {
                        break;
                    }
                    piece.moveTo(x, y);
                    core.GameScreen.current.unitViews.addElement(piece);
                    candidates.removeElementAt(candidates.indexOf(piece));
                    // chooseFacing blocks until the select key is pressed, so freeSlots drops only
                    // after the facing is fixed.
                    chooseFacing(piece);
                    freeSlots --;
                    break;
                    
                case -4:
                    core.GameScreen.current.cursor.moveRight(1);
                    break;
                    
                case -3:
                    core.GameScreen.current.cursor.moveLeft(1);
                    break;
                    
                case -2:
                    core.GameScreen.current.cursor.moveDown(1);
                    break;
                    
                case -1:
                    core.GameScreen.current.cursor.moveUp(1);
                    break;
            }
            
            core.GameScreen.current.update();
            // Each pass redraws and waits 30 ms, setting the pace of the placement loop.
            core.GameUtils.sleepMillis(30);

            /* 退出 */
            if (freeSlots == 0 || candidates.size() == 0) {
                // Clears the key that filled the last slot so the confirmation dialog does not
                // read it as an answer.
                core.GameScreen.current.context.clearKeyResult();                
            }
            // A refusal returns piece to the candidates, removes it from deployed and reopens its
            // slot, so placement goes on. Acceptance ends deployment and starts the battle if one
            // exists.
            while (freeSlots == 0 || candidates.size() == 0) {

                /* 二次确认，取消则收回上次放置的单位 */
                if (confirmAttack && !core.MenuPainter.confirm("决定出击？")) {
                    core.GameScreen.current.context.clearKeyResult();
                    // With no unit placed by hand there is nothing to take back, and it asks again.
                    if (piece != null) {
                        candidates.addElement(piece);
                        core.GameScreen.current.unitViews.removeElementAt(core.GameScreen.current.unitViews.indexOf(piece));
                        freeSlots ++;
                    }
                    // continue re-tests the loop condition: after a take-back freeSlots is above
                    // zero and placement resumes; with no unit to take back the question is asked
                    // again.
                    continue;
                }
                // Tile marks and cursor mode are reset before collectPlayerUnits, and
                // collectPlayerUnits runs only when a battle screen exists.
                core.GameScreen.current.battlefield.clearTileState();
                core.GameScreen.current.cursor.state = 0;
                if (core.GameScreen.current.battleScreen != null) {
                    core.GameScreen.current.battleScreen.collectPlayerUnits();
                }
                return;
            }
        }
    }
    
    /**
     * 选择已放置单位的朝向
     * @param   piece           单位实例
     */
    private static void chooseFacing(core.BattleUnit piece) {
        // Setting the unit's current direction again makes the view show it before the first key
        // is read.
        piece.setDirection(piece.direction);
        core.GameScreen.current.update();
        // Clears the select press that placed the unit, so the loop does not return at once.
        core.MainCanvas.instance.clearKeyResult();
        while (true) {
            // Right, left, down and up set directions 3, 2, 1 and 0; only -5 leaves the loop.
            switch (core.MainCanvas.instance.getKeyStates()) {
                case -5:
                    return;
                    
                case -4:
                    piece.setDirection((byte) 3);
                    break;
                    
                case -3:
                    piece.setDirection((byte) 2);
                    break;
                    
                case -2:
                    piece.setDirection((byte) 1);
                    break;
                    
                case -1:
                    piece.setDirection((byte) 0);
                    break;
            }
            
            // Each frame draws the scene and then the facing marker for this unit on top.
            core.GameScreen.current.renderFrame();
            core.GameScreen.current.drawFacing(piece);
            ((GameCanvas) core.MainCanvas.instance).flushGraphics();
            core.GameUtils.sleepMillis(30);
        }        
    }
    
    /**
     * 根据单位的唯一id，从集合中查找目标单位
     * @param   ui              单位集合。指向Piece实例
     * @param   id              唯一id
     * @return  Piece           单位实例。失败返回null。
     */
    private static core.BattleUnit findUnitById(Vector units, int id) {
        core.BattleUnit piece;
        // Linear search on unit.typeId that returns the first match, or null for no match or an
        // empty Vector.
        for (int i = 0; i < units.size(); i ++) {
            if ((piece = (core.BattleUnit) units.elementAt(i))
                    .unit.typeId == id) {
                return piece;
            }
        }
        return null;        
    }
    
    /**
     * 选择出击单位
     * @param   units           单位集合
     * @return                  成功返回Piece实例，取消返回null
     */
    private static core.BattleUnit selectUnit(Vector units) {
        // i indexes units, so units must not be empty when this is called.
        int i   = 0;
        // Each card is 63 pixels high and the centre card is centred vertically; for example a
        // canvas height of 320 gives cardY 128, with neighbours at 65 and 2 above and 191 and 254
        // below.
        int cardY = (core.MainCanvas.canvasHeight - 63) / 2;
        while (true) {
            
            /* 在当前单位两侧各展示两个单位 */
            core.GameScreen.current.renderFrame();
            core.GameScreen.current.drawCharacterCard((core.BattleUnit) units.elementAt(i),
                    core.MainCanvas.canvasOffsetLeft, cardY, true);
            // Up to two earlier units are drawn above the selected card, each 63 pixels higher.
            for (int j = 1; j < 3; j ++) {
                if (i - j >= 0) {
                    core.GameScreen.current.drawCharacterCard((core.BattleUnit) units.elementAt(i - j),
                            core.MainCanvas.canvasOffsetLeft, cardY - j * 63, false);
                }
            }
            // Up to two later units are drawn below, stopping at the end of the Vector.
            for (int j = 1; j < 3; j ++) {
                if (i + j < units.size()) {
                    core.GameScreen.current.drawCharacterCard((core.BattleUnit) units.elementAt(i + j),
                            core.MainCanvas.canvasOffsetLeft, cardY + j * 63, false);
                }
            }
            core.MenuPainter.drawSoftKeys();
            // The arrows sit just outside the centre card, which spans cardY to cardY + 62.
            core.MenuPainter.drawArrow(0,
                    83, cardY - 5);
            core.MenuPainter.drawArrow(1,
                    83, cardY + 62);
            ((GameCanvas) core.GameScreen.current.context).flushGraphics();
            core.GameUtils.sleepMillis(30);

            // Keys are read after drawing, so the first frame shows index 0. Up and down clamp the
            // index to 0 and size − 1, -7 cancels, and -5 or -6 choose.
            switch (core.GameScreen.current.context.getKeyStates()) {
                case -1:
                    if (--i < 0) {
                        i = 0;
                    }
                    break;
                    
                case -2:
                    if (++i >= units.size()) {
                        i = units.size() - 1;
                    }
                    break;
                    
                case -7:
                    return null;
                    
                case -5:
                case -6:
                    return (core.BattleUnit) units.elementAt(i);
            }
        }
    }
    
}
