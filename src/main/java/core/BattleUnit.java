package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.StageObject;
import unnamed.BattleAi;
import unnamed.AreaShape;
import unnamed.ChanceObjectDef;
import unnamed.RoleTemplate;
import unnamed.StageData;
import unnamed.EffectDefine;
import unnamed.EffectFrame;
import unnamed.FrameGroup;
import unnamed.ObjectDef;
import unnamed.ByteTriple;
import unnamed.Weapon;
import unnamed.PlayerCharacter;
import unnamed.Resources;
import unnamed.Skill;

/**
 * A unit on the battle map: its tile and facing, its map sprite, movement along planned paths, and
 * the whole attack from effect playback to damage and experience. actionState selects how paint
 * draws it: 0 idle, 1 stepping, 2 attacking, 3 reaction frames, 4 jumping, 5 fading in.
 */
public final class BattleUnit {
    /**
     * Ping-pong cycle: frameIndex 0..3 maps to frames 0, 1, 2, 1.
     */
    private static byte[] frameCycle = {0, 1, 2, 1};
    /**
     * Shared by all units. It holds the path being walked with the next move on top, coded 0..3
     * like directions.
     */
    public static Stack pendingSteps = new Stack();
    // 跳跃时的抛物线轨迹, 由起点、终点和顶点拟合
    private static QuadraticCurve pathPlanner = new QuadraticCurve();
    /**
     * Scratch image for per-pixel effects, one sprite frame in size; pixelBuffer holds 40 × 52 =
     * 2080 pixels. All units share it, so only one tinted or faded draw can use it at a time.
     */
    private static Image snapshotBuffer = Image.createImage(40, 52);
    private static int[] pixelBuffer = new int[2080];
    private static Graphics bufferGraphics = snapshotBuffer.getGraphics();
    /**
     * Start tile for a new unit; a loaded unit takes its saved tile through searchPath.
     */
    public byte tileX = 2;
    public byte tileY = 4;
    public byte tileHeight;
    public Sprite sprite;
    public byte direction = 0;
    public byte actionState;
    public BattleAi controller;
    private Sprite mainSprite;
    private Sprite attackSprite;
    private Sprite skillSprite;
    private Sprite effectSprite;
    public PlayerCharacter unit;
    public Skill homeTerrain;
    private Skill flashTerrain;
    public Skill enemyTerrain;
    private EffectDefine frames;
    Image faceImage;
    private boolean flashing;
    boolean selected;
    public byte attackSide;
    public int damage;
    public int power;
    public boolean active;
    public boolean counterAttacker;
    public byte team;
    public byte roleFlag;
    private FrameGroup step;
    private EffectFrame effectFrame;
    private MapScene map;
    private GameScreen screen;
    private int tintColor;
    private Skill actionTerrain;
    private ObjectDef activeItem;
    private Vector targets;
    private int statusIndex = 0;
    private int fadeAlpha = 0;
    public boolean ignoreBlock;
    private static byte[] tileOut = new byte[2];
    private byte frameDelay = 4;
    private byte frameTick = 0;
    private byte frameIndex = 0;
    boolean effectActive;

    public BattleUnit(GameScreen gameScreen, byte team, byte roleFlag, PlayerCharacter playerCharacter) {
        this.team = team;
        this.roleFlag = roleFlag;
        this.unit = playerCharacter;
        this.screen = gameScreen;
        this.map = gameScreen.battlefield;
        initSprite();
    }

    /**
     * load must run before initSprite, which reads the character and the tile.
     */
    public BattleUnit(GameScreen gameScreen, DataInputStream dataInputStream) {
        this.screen = gameScreen;
        this.map = gameScreen.battlefield;
        load(dataInputStream);
        initSprite();
    }

    /**
     * Read order mirrors save: tile x, y, direction, team, roleFlag, character type, then the
     * character's own data. The saved tile goes through searchPath with depth mapSize, so an
     * occupied or unwalkable tile moves the unit to a free one.
     */
    final void load(DataInputStream dataInputStream) {
        try {
            searchPath(dataInputStream.readByte(), dataInputStream.readByte(), this.map.mapSize);
            this.direction = dataInputStream.readByte();
            this.team = dataInputStream.readByte();
            this.roleFlag = dataInputStream.readByte();
            this.unit = MainCanvas.instance.gameData.loadCharacter((int) dataInputStream.readByte());
            this.unit.loadFrom(dataInputStream);
            this.controller = MainCanvas.instance.gameData.loadAi(this.unit.baseDefense);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the layout load reads back; tile coordinates are written as single bytes.
     */
    public final byte[] save(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeByte(this.tileX);
            dataOutputStream.writeByte(this.tileY);
            dataOutputStream.writeByte(this.direction);
            dataOutputStream.writeByte(this.team);
            dataOutputStream.writeByte(this.roleFlag);
            dataOutputStream.writeByte(this.unit.typeId);
            this.unit.saveTo(dataOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing while Resources.isBlocked(). The sheet is cut into 40 × 52 frames, the same
     * size as the shared snapshot buffer. The sprite must exist before setDirection, which reads
     * its position.
     */
    private void initSprite() {
        if (!Resources.isBlocked()) {
            this.sprite = new Sprite(this.unit.getJob().getImage(), 40, 52);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            setDirection(this.direction);
            PlayerCharacter playerCharacter = this.unit;
            this.homeTerrain = MainCanvas.instance.gameData.loadSkill(playerCharacter.growth);
            this.controller = MainCanvas.instance.gameData.loadAi(this.unit.baseDefense);
        }
    }

    /**
     * False when the unit is dead or when any status has blocking set.
     */
    public final boolean canAct() {
        if (!hasSoldiers()) {
            return false;
        }
        for (int i = 0; i < this.unit.statuses.size(); i++) {
            StageObject ability;
            if ((ability = (StageObject) this.unit.statuses.elementAt(i)).flagK) {
                return false;
            }
        }
        return true;
    }

    public final boolean hasSoldiers() {
        return !Resources.isBlocked() && this.unit.getHp() > 0;
    }

    public final void clearSlot(int i) {
        if (!Resources.isBlocked()) {
            this.unit.equipment.setElementAt(null, i);
        }
    }

    /**
     * Counts only Consumable entries; empty slots and Equipment are skipped.
     */
    public final int countEquipment() {
        int i = 0;
        for (int i2 = 0; i2 < this.unit.equipment.size(); i2++) {
            Object obj;
            if ((obj = this.unit.equipment.elementAt(i2)) instanceof ChanceObjectDef) {
                i++;
            }
        }
        return i;
    }

    /**
     * Loaded once and cached; a null result is tried again on the next call.
     */
    public final Image getFaceImage() {
        if (this.faceImage == null) {
            this.faceImage = GameUtils.loadImage(new StringBuffer().append("/images/face/").append(this.unit.title).toString());
        }
        return this.faceImage;
    }

    /**
     * Relocates to the first free tile searchPath finds, with no animation.
     */
    public final void moveTo(byte b, byte b2) {
        if (!Resources.isBusy()) {
            searchPath(b, b2, this.map.mapSize);
        }
    }

    // 从 (b, b2) 开始向四周寻找未被占用的可站立格子, b3 为剩余搜索深度
    private boolean searchPath(byte b, byte b2, byte b3) {
        // Depth spent: parks the unit at (0, 0) and reports failure. A later successful branch
        // overwrites this, so (0, 0) sticks only when every branch fails.
        if (b3 == 0) {
            this.tileX = 0;
            this.tileY = 0;
            this.tileHeight = this.map.cellHeight(0, 0);
            return false;
        }
        boolean occupied = false;
        // Any unit in unitViews counts, this one included if it is listed, so a placed unit treats
        // its own tile as taken.
        for (int i = 0; i < this.screen.unitViews.size(); i++) {
            BattleUnit battleUnit = (BattleUnit) this.screen.unitViews.elementAt(i);
            if (battleUnit.tileX == b && battleUnit.tileY == b2) {
                occupied = true;
                break;
            }
        }
        if (!occupied && this.map.hasTileAt(b, b2) && this.map.walkableTopAt(b, b2) != null) {
            this.tileX = b;
            this.tileY = b2;
            this.tileHeight = this.map.cellHeight(b, b2);
            return true;
        }
        // Depth-first in the order +x, -x, -y, +y, so the result is the first free tile in that
        // order, not the nearest. With depth 3, (x+2, y) is tried before (x-1, y). Each call
        // branches four ways, so a blocked area can cost up to 4^b3 calls.
        if (searchPath((byte) (b + 1), b2, (byte) (b3 - 1))) {
            return true;
        }
        if (searchPath((byte) (b - 1), b2, (byte) (b3 - 1))) {
            return true;
        }
        if (searchPath(b, (byte) (b2 - 1), (byte) (b3 - 1))) {
            return true;
        }
        if (searchPath(b, (byte) (b2 + 1), (byte) (b3 - 1))) {
            return true;
        }
        return false;
    }

    public final void refresh() {
        // controller must be set by initSprite or load before a turn.
        this.controller.act(this);
    }

    /**
     * One tile toward +x (direction 0, screen step (4, -2)); does nothing while
     * Resources.isBusy(). A height difference of 0 walks, 1 steps up and -1 steps down. At 2 or
     * more either way, unit.evade 0 jumps and 1 climbs or sinks; any other evade value leaves the
     * unit where it is.
     */
    private void stepRight() {
        if (!Resources.isBusy()) {
            setDirection((byte) 0);
            int pixelX = getPixelX();
            int pixelY = getPixelY();
            int heightDiff;
            // heightDiff is positive when the next tile is higher: 1 lifts the sprite by
            // stepHeight, and 2 or more puts the apex above the start.
            if ((heightDiff = this.map.heightDiff(this.tileX, this.tileY, this.tileX + 1, this.tileY)) == 0) {
                animateWalk(pixelX, pixelY, 4, -2);
                this.tileX = (byte) (this.tileX + 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            } else if (heightDiff == 1) {
                for (int i = 1; i < 7; i++) {
                    animateStep(i, pixelX, pixelY, 4, -2);
                }
                this.tileX = (byte) (this.tileX + 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            } else if (heightDiff == -1) {
                for (int i2 = 1; i2 < 7; i2++) {
                    // The tile switches on sub-step 4, the same sub-step where the sprite drops to
                    // the lower level.
                    if (i2 == 4) {
                        this.tileX = (byte) (this.tileX + 1);
                        this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                    }
                    animateSideStep(i2, pixelX, pixelY, 4, -2);
                }
            } else if (heightDiff >= 2) {
                // Jump: pathPlanner fits a parabola through the start, the end and an apex at the
                // middle x, heightDiff × stepHeight + 10 px above the start (heightDiff 2 with
                // stepHeight 8 gives 26 px up). x moves 2 px per frame and y is read from the
                // curve. The loop stops before the end, so the sprite snaps to the exact end
                // afterwards.
                if (this.unit.evade == 0) {
                    this.actionState = 4;
                    int pixelX2 = MapScene.isoXAlt(this.tileX + 1, this.tileY);
                    int pixelY2 = tileToPixelY(this.tileX + 1, this.tileY);
                    int i3 = (pixelX + pixelX2) / 2;
                    int i4 = pixelY - heightDiff * MapScene.stepHeight - 10;
                    pathPlanner.fitCurve(pixelX, pixelY, pixelX2, pixelY2, i3, i4);
                    setIdleFrame();
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    // Holds 300 ms on the idle frame before and after the jump, blocking the
                    // calling thread for that time.
                    GameUtils.sleepMillis(300);
                    this.sprite.setFrame(3);
                    while (pixelX < pixelX2) {
                        this.sprite.setPosition(pixelX, pixelY);
                        this.screen.scrollTo(pixelX, pixelY);
                        pixelX += 2;
                        pixelY = pathPlanner.evaluate(pixelX);
                    }
                    setIdleFrame();
                    this.sprite.setPosition(pixelX2, pixelY2);
                    this.screen.scrollTo(pixelX2, pixelY2);
                    GameUtils.sleepMillis(300);
                    this.tileX = (byte) (this.tileX + 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                } else if (this.unit.evade == 1) {
                    animateHop(heightDiff, pixelX, pixelY, 4, -2);
                    this.tileX = (byte) (this.tileX + 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                }
            } else if (heightDiff <= -2) {
                if (this.unit.evade == 0) {
                    this.actionState = 4;
                    int pixelX3 = MapScene.isoXAlt(this.tileX + 1, this.tileY);
                    int pixelY3 = tileToPixelY(this.tileX + 1, this.tileY);
                    int i6 = (pixelX + pixelX3) / 2;
                    // Drop: the third point sits at the middle x at start height, so the parabola
                    // rises slightly and then falls to the lower tile.
                    pathPlanner.fitCurve(pixelX, pixelY, pixelX3, pixelY3, i6, pixelY);
                    setIdleFrame();
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    GameUtils.sleepMillis(300);
                    boolean z = true;
                    this.sprite.setFrame(3);
                    while (pixelX < pixelX3) {
                        // The tile changes once, as the sprite crosses the middle x; z keeps it
                        // from repeating.
                        if (z && pixelX >= i6) {
                            this.tileX = (byte) (this.tileX + 1);
                            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                            z = false;
                        }
                        this.sprite.setPosition(pixelX, pixelY);
                        this.screen.scrollTo(pixelX, pixelY);
                        pixelX += 2;
                        pixelY = pathPlanner.evaluate(pixelX);
                    }
                    setIdleFrame();
                    this.sprite.setPosition(pixelX3, pixelY3);
                    this.screen.scrollTo(pixelX3, pixelY3);
                    GameUtils.sleepMillis(300);
                } else if (this.unit.evade == 1) {
                    animateRetreat(heightDiff, pixelX, pixelY, 4, -2);
                    this.tileX = (byte) (this.tileX + 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                }
            }
        }
    }

    /**
     * One tile toward -x (direction 1, step (-4, 2)) with the same height branches. Here tileX
     * changes before or during the slide, so anything reading the tile while the sprite moves sees
     * the new value.
     */
    private void stepLeft() {
        setDirection((byte) 1);
        int pixelX = getPixelX();
        int pixelY = getPixelY();
        int heightDiff;
        if ((heightDiff = this.map.heightDiff(this.tileX, this.tileY, this.tileX - 1, this.tileY)) == 0) {
            this.tileX = (byte) (this.tileX - 1);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            animateWalk(pixelX, pixelY, -4, 2);
        } else if (heightDiff == 1) {
            // This loop starts at sub-step 0, which places the sprite at its start. The tile
            // switches at sub-step 3, where animateStep lifts the sprite.
            for (int i = 0; i < 7; i++) {
                if (i == 3) {
                    this.tileX = (byte) (this.tileX - 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                }
                animateStep(i, pixelX, pixelY, -4, 2);
            }
        } else if (heightDiff == -1) {
            this.tileX = (byte) (this.tileX - 1);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            for (int i2 = 1; i2 < 7; i2++) {
                animateSideStep(i2, pixelX, pixelY, -4, 2);
            }
        } else if (heightDiff >= 2) {
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int pixelX2 = MapScene.isoXAlt(this.tileX - 1, this.tileY);
                int pixelY2 = tileToPixelY(this.tileX - 1, this.tileY);
                int i3 = (pixelX + pixelX2) / 2;
                int i4 = pixelY - heightDiff * MapScene.stepHeight - 10;
                pathPlanner.fitCurve(pixelX, pixelY, pixelX2, pixelY2, i3, i4);
                this.sprite.setFrame(6);
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                boolean z = true;
                this.sprite.setFrame(0);
                while (pixelX > pixelX2) {
                    if (z && pixelX <= i3) {
                        this.tileX = (byte) (this.tileX - 1);
                        this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                        z = false;
                    }
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX -= 2;
                    pixelY = pathPlanner.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(pixelX2, pixelY2);
                this.screen.scrollTo(pixelX2, pixelY2);
                GameUtils.sleepMillis(300);
            } else if (this.unit.evade == 1) {
                this.tileX = (byte) (this.tileX - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                animateHop(heightDiff, pixelX, pixelY, -4, 2);
            }
        } else if (heightDiff <= -2) {
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int pixelX3 = MapScene.isoXAlt(this.tileX - 1, this.tileY);
                int pixelY3 = tileToPixelY(this.tileX - 1, this.tileY);
                this.tileX = (byte) (this.tileX - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                int i5 = (pixelX + pixelX3) / 2;
                pathPlanner.fitCurve(pixelX, pixelY, pixelX3, pixelY3, i5, pixelY);
                setIdleFrame();
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                this.sprite.setFrame(0);
                while (pixelX > pixelX3) {
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX -= 2;
                    pixelY = pathPlanner.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(pixelX3, pixelY3);
                this.screen.scrollTo(pixelX3, pixelY3);
                GameUtils.sleepMillis(300);
            } else if (this.unit.evade == 1) {
                this.tileX = (byte) (this.tileX - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                animateRetreat(heightDiff, pixelX, pixelY, -4, 2);
            }
        }
    }

    /**
     * One tile toward -y (direction 2, step (-4, -2)). Pixel x falls, so the jump loops run while
     * x is above the end.
     */
    private void stepUp() {
        setDirection((byte) 2);
        int pixelX = getPixelX();
        int pixelY = getPixelY();
        int heightDiff;
        if ((heightDiff = this.map.heightDiff(this.tileX, this.tileY, this.tileX, this.tileY - 1)) == 0) {
            animateWalk(pixelX, pixelY, -4, -2);
            this.tileY = (byte) (this.tileY - 1);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
        } else if (heightDiff == 1) {
            for (int i = 1; i < 7; i++) {
                animateStep(i, pixelX, pixelY, -4, -2);
            }
            this.tileY = (byte) (this.tileY - 1);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
        } else if (heightDiff == -1) {
            for (int i2 = 1; i2 < 7; i2++) {
                if (i2 == 4) {
                    this.tileY = (byte) (this.tileY - 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                }
                animateSideStep(i2, pixelX, pixelY, -4, -2);
            }
        } else if (heightDiff >= 2) {
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int pixelX2 = MapScene.isoXAlt(this.tileX, this.tileY - 1);
                int pixelY2 = tileToPixelY(this.tileX, this.tileY - 1);
                int i3 = (pixelX + pixelX2) / 2;
                int i4 = pixelY - heightDiff * MapScene.stepHeight - 10;
                pathPlanner.fitCurve(pixelX, pixelY, pixelX2, pixelY2, i3, i4);
                setIdleFrame();
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                this.sprite.setFrame(3);
                while (pixelX > pixelX2) {
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX -= 2;
                    pixelY = pathPlanner.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(pixelX2, pixelY2);
                this.screen.scrollTo(pixelX2, pixelY2);
                GameUtils.sleepMillis(300);
                this.tileY = (byte) (this.tileY - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            } else if (this.unit.evade == 1) {
                animateHop(heightDiff, pixelX, pixelY, -4, -2);
                this.tileY = (byte) (this.tileY - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            }
        } else if (heightDiff <= -2) {
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int pixelX3 = MapScene.isoXAlt(this.tileX, this.tileY - 1);
                int pixelY3 = tileToPixelY(this.tileX, this.tileY - 1);
                int i5 = (pixelX + pixelX3) / 2;
                pathPlanner.fitCurve(pixelX, pixelY, pixelX3, pixelY3, i5, pixelY);
                setIdleFrame();
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                boolean z2 = true;
                this.sprite.setFrame(3);
                while (pixelX > pixelX3) {
                    if (z2 && pixelX <= i5) {
                        this.tileY = (byte) (this.tileY - 1);
                        this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                        z2 = false;
                    }
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX -= 2;
                    pixelY = pathPlanner.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(pixelX3, pixelY3);
                this.screen.scrollTo(pixelX3, pixelY3);
                GameUtils.sleepMillis(300);
            } else if (this.unit.evade == 1) {
                animateRetreat(heightDiff, pixelX, pixelY, -4, -2);
                this.tileY = (byte) (this.tileY - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            }
        }
    }

    /**
     * One tile toward +y (direction 3, step (4, 2)).
     */
    private void stepDown() {
        setDirection((byte) 3);
        int pixelX = getPixelX();
        int pixelY = getPixelY();
        int heightDiff;
        if ((heightDiff = this.map.heightDiff(this.tileX, this.tileY, this.tileX, this.tileY + 1)) == 0) {
            this.tileY = (byte) (this.tileY + 1);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            animateWalk(pixelX, pixelY, 4, 2);
        } else if (heightDiff == 1) {
            for (int i = 0; i < 7; i++) {
                if (i == 3) {
                    this.tileY = (byte) (this.tileY + 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                }
                animateStep(i, pixelX, pixelY, 4, 2);
            }
        } else if (heightDiff == -1) {
            this.tileY = (byte) (this.tileY + 1);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            for (int i2 = 1; i2 < 7; i2++) {
                animateSideStep(i2, pixelX, pixelY, 4, 2);
            }
        } else if (heightDiff >= 2) {
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int pixelX2 = MapScene.isoXAlt(this.tileX, this.tileY + 1);
                int pixelY2 = tileToPixelY(this.tileX, this.tileY + 1);
                int i3 = (pixelX + pixelX2) / 2;
                int i4 = pixelY - heightDiff * MapScene.stepHeight - 10;
                pathPlanner.fitCurve(pixelX, pixelY, pixelX2, pixelY2, i3, i4);
                setIdleFrame();
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                this.sprite.setFrame(0);
                boolean z = true;
                while (pixelX < pixelX2) {
                    if (z && pixelX >= i3) {
                        this.tileY = (byte) (this.tileY + 1);
                        this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                        z = false;
                    }
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX += 2;
                    pixelY = pathPlanner.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(pixelX2, pixelY2);
                this.screen.scrollTo(pixelX2, pixelY2);
                GameUtils.sleepMillis(300);
            } else if (this.unit.evade == 1) {
                this.tileY = (byte) (this.tileY + 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                animateHop(heightDiff, pixelX, pixelY, 4, 2);
            }
        } else if (heightDiff <= -2) {
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int pixelX3 = MapScene.isoXAlt(this.tileX, this.tileY + 1);
                int pixelY3 = tileToPixelY(this.tileX, this.tileY + 1);
                this.tileY = (byte) (this.tileY + 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                int i6 = (pixelX + pixelX3) / 2;
                pathPlanner.fitCurve(pixelX, pixelY, pixelX3, pixelY3, i6, pixelY);
                setIdleFrame();
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                this.sprite.setFrame(0);
                while (pixelX < pixelX3) {
                    this.sprite.setPosition(pixelX, pathPlanner.evaluate(pixelX));
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX += 2;
                    pixelY = pathPlanner.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(pixelX3, pixelY3);
                this.screen.scrollTo(pixelX3, pixelY3);
                GameUtils.sleepMillis(300);
            } else if (this.unit.evade == 1) {
                this.tileY = (byte) (this.tileY + 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                animateRetreat(heightDiff, pixelX, pixelY, 4, 2);
            }
        }
    }

    /**
     * Idle pose: frame 7 for directions 0 and 2, frame 6 for 1 and 3. The mirror transform from
     * setDirection stays.
     */
    private void setIdleFrame() {
        switch (this.direction) {
            case 0:
                this.sprite.setFrame(7);
                return;
            case 1:
                this.sprite.setFrame(6);
                return;
            case 2:
                this.sprite.setFrame(7);
                return;
            case 3:
                this.sprite.setFrame(6);
                return;
            default:
                return;
        }
    }

    /**
     * Five sub-steps of (dx, dy); dx 4 and dy -2 end 20 px across and 10 up. This loop has no
     * sleep of its own.
     */
    private void animateWalk(int i, int i2, int i3, int i4) {
        this.actionState = 1;
        for (int i5 = 1; i5 < 6; i5++) {
            int i6 = i + (i3 * i5);
            int i7 = i2 + (i4 * i5);
            this.sprite.setPosition(i6, i7);
            this.screen.scrollTo(i6, i7);
        }
    }

    /**
     * Up to sub-step 2 the offset is i × (dx, dy). From 3 on it uses i-1 and lifts by stepHeight,
     * so sub-steps 2 and 3 share an offset and the sprite rises in place. With dx 4 and i = 1..6
     * the x offsets are 4, 8, 8, 12, 16, 20: the same 20 px as a flat walk.
     */
    private void animateStep(int i, int i2, int i3, int i4, int i5) {
        this.actionState = 1;
        if (i >= 3) {
            int i6 = i2 + (i4 * (i - 1));
            int i7 = (i3 + (i5 * (i - 1))) - MapScene.stepHeight;
            this.sprite.setPosition(i6, i7);
            this.screen.scrollTo(i6, i7);
            return;
        }
        int i8 = i2 + (i4 * i);
        int i9 = i3 + (i5 * i);
        this.sprite.setPosition(i8, i9);
        this.screen.scrollTo(i8, i9);
    }

    /**
     * Like animateStep, but the repeated offset falls between sub-steps 3 and 4 and the sprite is
     * lowered by stepHeight. With dx 4 the x offsets are 4, 8, 12, 12, 16, 20.
     */
    private void animateSideStep(int i, int i2, int i3, int i4, int i5) {
        this.actionState = 1;
        if (i >= 4) {
            int i6 = i2 + (i4 * (i - 1));
            int i7 = (i3 + (i5 * (i - 1))) + MapScene.stepHeight;
            this.sprite.setPosition(i6, i7);
            this.screen.scrollTo(i6, i7);
            return;
        }
        int i8 = i2 + (i4 * i);
        int i9 = i3 + (i5 * i);
        this.sprite.setPosition(i8, i9);
        this.screen.scrollTo(i8, i9);
    }

    /**
     * Rises first: 4 × heightDiff frames, each stepHeight/4 higher with integer division, then
     * five sliding sub-steps a full heightDiff × stepHeight up. Worked: heightDiff 2 and
     * stepHeight 8 rise through 0, 2, ... 14, then slide at 16 above.
     */
    private void animateHop(int i, int i2, int i3, int i4, int i5) {
        this.actionState = 1;
        for (int i6 = 0; i6 < (i << 2); i6++) {
            int i7 = i2;
            int i8 = i3 - ((MapScene.stepHeight * i6) / 4);
            this.sprite.setPosition(i7, i8);
            this.screen.scrollTo(i7, i8);
        }
        for (int i9 = 1; i9 < 6; i9++) {
            int i10 = i2 + (i4 * i9);
            int i11 = (i3 + (i5 * i9)) - (MapScene.stepHeight * i);
            this.sprite.setPosition(i10, i11);
            this.screen.scrollTo(i10, i11);
        }
    }

    /**
     * Mirror of animateHop: five sliding sub-steps on the old level, then 4 × |heightDiff| frames
     * sinking stepHeight/4 each at the end x.
     */
    private void animateRetreat(int i, int i2, int i3, int i4, int i5) {
        this.actionState = 1;
        for (int i6 = 1; i6 < 6; i6++) {
            int i7 = i2 + (i4 * i6);
            int i8 = i3 + (i5 * i6);
            this.sprite.setPosition(i7, i8);
            this.screen.scrollTo(i7, i8);
        }
        for (int i9 = 0; i9 < (Math.abs(i) << 2); i9++) {
            int i10 = i2 + (i4 * 5);
            int i11 = (i3 + (i5 * 5)) + ((MapScene.stepHeight * i9) / 4);
            this.sprite.setPosition(i10, i11);
            this.screen.scrollTo(i10, i11);
        }
    }

    /**
     * Only turns toward the tile; the attack itself runs in performAttack.
     */
    public final void attackAt(int i, int i2) {
        if (!Resources.isBusy()) {
            setDirection(directionTo(i, i2));
        }
    }

    public final byte directionTo(int i, int i2) {
        return computeDirection(this.tileX, this.tileY, i, i2);
    }

    /**
     * Directions: 0 = +x, 1 = -x, 2 = -y, 3 = +y. The larger axis wins, and equal |dx| and |dy| go
     * to the y axis (dx 2, dy -2 gives 2). The same tile keeps the current direction.
     */
    private byte computeDirection(int i, int i2, int i3, int i4) {
        int i5 = i3 - i;
        int i6 = i4 - i2;
        if (i5 == 0 && i6 == 0) {
            return this.direction;
        }
        if (Math.abs(i5) > Math.abs(i6)) {
            if (i5 > 0) {
                return 0;
            }
            if (i5 < 0) {
                return 1;
            }
            if (i6 < 0) {
                return 2;
            }
            if (i6 > 0) {
                return 3;
            }
            return 0;
        } else if (i6 < 0) {
            return 2;
        } else {
            if (i6 > 0) {
                return 3;
            }
            if (i5 > 0) {
                return 0;
            }
            if (i5 < 0) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Frames 0..2 and 3..5 are the two drawn facings, and transform 2 (Sprite.TRANS_MIRROR) makes
     * directions 0 and 3 their mirrors. The position is saved and restored because setTransform
     * moves the sprite to keep its reference pixel fixed.
     */
    public final void setDirection(byte b) {
        this.direction = b;
        int x = this.sprite.getX();
        int y = this.sprite.getY();
        switch (this.direction) {
            case 0:
                this.sprite.setFrame(frameCycle[this.frameIndex % 4] + 3);
                this.sprite.setTransform(2);
                break;
            case 1:
                this.sprite.setFrame(frameCycle[this.frameIndex % 4]);
                this.sprite.setTransform(0);
                break;
            case 2:
                this.sprite.setFrame(frameCycle[this.frameIndex % 4] + 3);
                this.sprite.setTransform(0);
                break;
            case 3:
                this.sprite.setFrame(frameCycle[this.frameIndex % 4]);
                this.sprite.setTransform(2);
                break;
        }
        this.sprite.setPosition(x, y);
    }

    public final void setStandFrame(byte b) {
        int x = this.sprite.getX();
        int y = this.sprite.getY();
        this.sprite.setTransform(0);
        this.sprite.setFrame(1);
        this.sprite.setPosition(x, y);
    }

    /**
     * The budget is getLuck()+1, so over cost-1 tiles the unit reaches exactly getLuck() tiles.
     * The start tile is marked first so it counts as reachable with no budget spent. Afterwards
     * every other unit's tile loses its reachable flag: allies can be passed through but never
     * ended on.
     */
    public final void markReachable() {
        if (!Resources.isBusy()) {
            this.map.tileState[this.tileY][this.tileX][4] = 1;
            spreadReach((short) (this.unit.getLuck() + 1), this.unit.baseSpeed, this.tileX, this.tileY);
            for (int i = 0; i < this.screen.unitViews.size(); i++) {
                BattleUnit battleUnit;
                if (!(battleUnit = (BattleUnit) this.screen.unitViews.elementAt(i)).equals(this)) {
                    this.map.tileState[battleUnit.tileY][battleUnit.tileX][4] = 0;
                }
            }
        }
    }

    /**
     * Floods the move budget outward from (i, i2). tileState[y][x] slots 0..3 hold the best budget
     * seen crossing each side (0 = +x, 1 = -x, 2 = -y, 3 = +y), and slot 4 marks the tile
     * reachable. A move writes the budget into the leaving side of this cell and into the facing
     * side of the neighbour, so planPath can later tell which side a tile was entered from.
     */
    public final void spreadReach(short s, byte b, int i, int i2) {
        int b2;
        if (s >= 0) {
            // The flood goes on only when s beats the budget already stored on that side; that
            // pruning is what ends the recursion. scoreTileCost gives a cost only for an existing
            // neighbour, so the i±1 / i2±1 indexing stays on the map. Worked: a budget of 4 over
            // cost-1 tiles goes 4, 3, 2, 1 and stops, because a step needs s strictly above its
            // cost. That is three tiles.
            if ((b2 = scoreTileCost(i, i2, i + 1, i2, s, b)) >= 0 && s > this.map.tileState[i2][i][0]) {
                this.map.tileState[i2][i][0] = s;
                this.map.tileState[i2][i + 1][1] = s;
                this.map.tileState[i2][i + 1][4] = 1;
                spreadReach((short) (s - b2), b, i + 1, i2);
            }
            if ((b2 = scoreTileCost(i, i2, i - 1, i2, s, b)) >= 0 && s > this.map.tileState[i2][i][1]) {
                this.map.tileState[i2][i][1] = s;
                this.map.tileState[i2][i - 1][0] = s;
                this.map.tileState[i2][i - 1][4] = 1;
                spreadReach((short) (s - b2), b, i - 1, i2);
            }
            if ((b2 = scoreTileCost(i, i2, i, i2 - 1, s, b)) >= 0 && s > this.map.tileState[i2][i][2]) {
                this.map.tileState[i2][i][2] = s;
                this.map.tileState[i2 - 1][i][3] = s;
                this.map.tileState[i2 - 1][i][4] = 1;
                spreadReach((short) (s - b2), b, i, i2 - 1);
            }
            if ((b2 = scoreTileCost(i, i2, i, i2 + 1, s, b)) >= 0 && s > this.map.tileState[i2][i][3]) {
                this.map.tileState[i2][i][3] = s;
                this.map.tileState[i2 + 1][i][2] = s;
                this.map.tileState[i2 + 1][i][4] = 1;
                spreadReach((short) (s - b2), b, i, i2 + 1);
            }
        }
    }

    /**
     * Scores every active tile by counter type against the target's facing. It keeps the first
     * tile with the highest score from which the home skill's range reaches the target. Both loops
     * use tileState.length, so the map is scanned as a square. The result is the shared tileOut
     * array: copy it before the next call to this method or getNextTile.
     */
    public final byte[] chooseTarget(BattleUnit battleUnit, boolean z) {
        byte b = -1;
        byte b2;
        AreaShape range = this.homeTerrain.getTarget();
        for (int i = 0; i < this.map.tileState.length; i++) {
            for (int i2 = 0; i2 < this.map.tileState.length; i2++) {
                if (this.map.isTileActive(i2, i) && (b2 = CombatResolver.getCounterType(computeDirection(i2, i, battleUnit.tileX, battleUnit.tileY), battleUnit.direction)) > b && range.isInRange(i2, i, battleUnit.tileX, battleUnit.tileY, GameScreen.current.battlefield, this.unit.stats.getRange())) {
                    b = b2;
                    tileOut[0] = (byte) i2;
                    tileOut[1] = (byte) i;
                }
            }
        }
        // No tile qualified, so fall back to distance: start from the unit's own tile and replace
        // it with active tiles closer to the target by Manhattan distance.
        if (b >= 0) {
            return tileOut;
        }
        int i3 = 1000;
        if (Math.abs(battleUnit.tileX - this.tileX) + Math.abs(battleUnit.tileY - this.tileY) < 1000) {
            tileOut[0] = this.tileX;
            tileOut[1] = this.tileY;
            i3 = Math.abs(battleUnit.tileX - this.tileX) + Math.abs(battleUnit.tileY - this.tileY);
        }
        for (int i4 = 0; i4 < this.map.tileState.length; i4++) {
            for (int i5 = 0; i5 < this.map.tileState.length; i5++) {
                if (this.map.isTileActive(i5, i4) && (i5 != this.tileX || i4 != this.tileY) && Math.abs(battleUnit.tileX - i5) + Math.abs(battleUnit.tileY - i4) < i3) {
                    tileOut[0] = (byte) i5;
                    tileOut[1] = (byte) i4;
                    i3 = Math.abs(battleUnit.tileX - i5) + Math.abs(battleUnit.tileY - i4);
                }
            }
        }
        return tileOut;
    }

    /**
     * Neighbour by direction: 0 gives x-1, 1 gives x+1, 2 gives y+1, 3 gives y-1. Off the map it
     * falls back to the unit's own tile. Returns the shared tileOut.
     */
    public final byte[] getNextTile() {
        switch (this.direction) {
            case 0:
                tileOut[0] = (byte) (this.tileX - 1);
                tileOut[1] = this.tileY;
                break;
            case 1:
                tileOut[0] = (byte) (this.tileX + 1);
                tileOut[1] = this.tileY;
                break;
            case 2:
                tileOut[0] = this.tileX;
                tileOut[1] = (byte) (this.tileY + 1);
                break;
            case 3:
                tileOut[0] = this.tileX;
                tileOut[1] = (byte) (this.tileY - 1);
                break;
        }
        if (!GameScreen.current.battlefield.hasTileAt(tileOut[0], tileOut[1])) {
            tileOut[0] = this.tileX;
            tileOut[1] = this.tileY;
        }
        return tileOut;
    }

    // 返回从 (i, i2) 走到 (i3, i4) 的消耗, 不可通行时返回 -1
    private int scoreTileCost(int i, int i2, int i3, int i4, int i5, int i6) {
        // A tile blocks only if it holds a unit of another team, and not at all when ignoreBlock
        // is set; allies never block. A tile missing from the map also gives -1.
        boolean z = false;
        if (this.map.hasTileAt(i3, i4)) {
            z = true;
            for (int i11 = 0; i11 < this.screen.unitViews.size(); i11++) {
                BattleUnit battleUnit;
                if ((battleUnit = (BattleUnit) this.screen.unitViews.elementAt(i11)).tileX == i3 && battleUnit.tileY == i4 && !this.ignoreBlock && this.team != battleUnit.team) {
                    z = false;
                    break;
                }
            }
        }
        if (z) {
            StatSprite cell;
            int a;
            // With no standable top the cost is 10000, and the budget must be above that to pass.
            if ((cell = this.map.walkableTopAt(i3, i4)) == null) {
                a = 10000;
            } else {
                // A height change of more than one level adds 1 to the tile's own move cost.
                a = (Math.abs(this.map.heightDiff(i, i2, i3, i4)) > 1 ? 1 : 0) + cell.getSlotCount();
            }
            // Both rules must hold: the budget is strictly above the cost, and jump is at least
            // the absolute height difference. Worked: climbing 2 onto a cost-1 tile costs 2, so it
            // needs a budget of 3 or more and a jump of 2 or more.
            if (i5 > a && i6 >= Math.abs(this.map.heightDiff(i, i2, i3, i4))) {
                return a;
            }
        }
        return -1;
    }

    /**
     * planPath reads tileState, so it must run before clearTileState. The map stays inactive while
     * the steps play, and afterwards the cursor follows the unit.
     */
    public final void executePath(byte b, byte b2) {
        planPath(b, b2);
        this.map.clearTileState();
        this.map.active = false;
        Stack stack = pendingSteps;
        this.actionState = 1;
        this.map.active = false;
        while (stack.size() > 0) {
            TradeKey tradeKey = (TradeKey) stack.pop();
            switch (tradeKey.code) {
                case 0:
                    stepRight();
                    break;
                case 1:
                    stepLeft();
                    break;
                case 2:
                    stepUp();
                    break;
                case 3:
                    stepDown();
                    break;
            }
        }
        this.map.active = true;
        this.actionState = 0;
        this.screen.cursor.col = this.tileX;
        this.screen.cursor.row = this.tileY;
    }

    /**
     * AI walk toward (x, y): marks the reachable tiles, then walks to the one nearest (x, y) by
     * Manhattan distance. The unit stays where it is when no reachable tile is nearer.
     */
    public final void walkToward(int x, int y) {
        markReachable();
        byte bx = this.tileX;
        byte by = this.tileY;
        int best = Math.abs(x - bx) + Math.abs(y - by);
        for (int i = 0; i < this.map.tileState.length; i++) {
            for (int i2 = 0; i2 < this.map.tileState.length; i2++) {
                if (this.map.isTileActive(i2, i) && Math.abs(x - i2) + Math.abs(y - i) < best) {
                    bx = (byte) i2;
                    by = (byte) i;
                    best = Math.abs(x - i2) + Math.abs(y - i);
                }
            }
        }
        executePath(bx, by);
    }

    // 从目标格沿可达度最高的方向倒推回当前位置, 把每一步压入 pendingSteps
    final void planPath(byte b, byte b2) {
        // Walks back from the target. The side with the highest stored budget is the side the
        // flood entered through, since a leaving side holds the cell's own smaller budget; this
        // holds while every step costs at least 1. Ties go to the lowest slot. spreadReach must
        // have run from the current tile and reached (b, b2), because the loop ends only on
        // arriving at tileX/tileY.
        while (!(b == this.tileX && b2 == this.tileY)) {
            short[] cell = this.map.tileState[b2][b];
            byte b3 = 0;
            short s = cell[0];
            for (byte b4 = 0; b4 < 4; b4++) {
                if (cell[b4] > s) {
                    b3 = b4;
                    s = cell[b4];
                }
            }
            // Steps are pushed from the target end, so popping pendingSteps replays them from the
            // current tile outward. The stored code is the forward move: entering through slot 0
            // (the +x side) means the unit walked -x, so the code is 1 (stepLeft).
            TradeKey tradeKey = new TradeKey(b, b2);
            pendingSteps.push(tradeKey);
            switch (b3) {
                case 0:
                    tradeKey.code = (byte) 1;
                    b = (byte) (b + 1);
                    break;
                case 1:
                    tradeKey.code = (byte) 0;
                    b = (byte) (b - 1);
                    break;
                case 2:
                    tradeKey.code = (byte) 3;
                    b2 = (byte) (b2 - 1);
                    break;
                case 3:
                    tradeKey.code = (byte) 2;
                    b2 = (byte) (b2 + 1);
                    break;
            }
        }
    }

    /**
     * Plays one queued step per call and returns false once the queue is empty.
     */
    final boolean stepPath() {
        this.actionState = 1;
        if (pendingSteps.size() > 0) {
            TradeKey tradeKey = (TradeKey) pendingSteps.pop();
            switch (tradeKey.code) {
                case 0:
                    stepRight();
                    break;
                case 1:
                    stepLeft();
                    break;
                case 2:
                    stepUp();
                    break;
                case 3:
                    stepDown();
                    break;
            }
            this.actionState = 0;
            return true;
        }
        this.actionState = 0;
        return false;
    }

    final void paint(Graphics graphics, int i, int i2) {
        // Units with evade 1 are drawn 5 px higher; states 2 and 3 apply the same lift.
        if (this.unit.evade == 1) {
            i2 -= 5;
        }
        if (this.actionState == 0) {
            // statusLevel sets the idle speed: 1 is fastest (2), 0 normal (4), 2 slow (6). Level 4
            // freezes on the idle frame, and other values keep the last delay.
            switch (this.unit.statusLevel) {
                case 0:
                    this.frameDelay = 4;
                    advanceFrame();
                    break;
                case 1:
                    this.frameDelay = 2;
                    advanceFrame();
                    break;
                case 2:
                    this.frameDelay = 6;
                    advanceFrame();
                    break;
                case 4:
                    setIdleFrame();
                    break;
            }
            this.sprite.setPosition(i, i2);
            this.sprite.paint(graphics);
        } else if (this.actionState == 1) {
            // In state 1 the sprite holds the map position set by the step animations, offset here
            // by the scroll for drawing.
            this.sprite.move(GameScreen.scrollX, GameScreen.scrollY);
            advanceFrame();
            this.sprite.paint(graphics);
        } else {
            if (this.actionState == 2) {
                int pixelX = getPixelX() + GameScreen.scrollX;
                int pixelY = getPixelY() + GameScreen.scrollY;
                if (this.unit.evade == 1) {
                    pixelY -= 5;
                }
                paintSprite(graphics, this.mainSprite, this.step.hitBoxes, pixelX, pixelY);
                paintOverlay(graphics, pixelX, pixelY);
                return;
            }
            if (this.actionState == 3) {
                int pixelX2 = getPixelX() + GameScreen.scrollX;
                int pixelY2 = getPixelY() + GameScreen.scrollY;
                if (this.unit.evade == 1) {
                    pixelY2 -= 5;
                }
                Sprite sprite3 = this.attackSprite;
                ByteTriple[] framePartArr = this.effectFrame.attackParts;
                int i5 = 0;
                switch (this.direction) {
                    case 0:
                        i5 = 1;
                        break;
                    case 1:
                        i5 = 0;
                        break;
                    case 2:
                        i5 = 1;
                        break;
                    case 3:
                        i5 = 0;
                        break;
                }
                // tintColor is taken as 0xRRGGBB with a zero top byte. Subtracting 0x01000000
                // wraps it to opaque, e.g. 0x00FF0000 becomes 0xFFFF0000. A non-zero top byte
                // gives a different alpha.
                int i10 = this.tintColor - 16777216;
                for (int i11 = 0; i11 < framePartArr.length; i11++) {
                    int drawX;
                    if (isFacingRight()) {
                        sprite3.setTransform(2);
                        drawX = pixelX2 + MapScene.tileWidth - sprite3.getWidth() - framePartArr[i11].second[i5];
                    } else {
                        sprite3.setTransform(0);
                        drawX = framePartArr[i11].second[i5] + pixelX2;
                    }
                    int drawY = framePartArr[i11].third[i5] + pixelY2;
                    sprite3.setFrame(framePartArr[i11].first[i5]);
                    sprite3.setPosition(0, 0);
                    // The frame is drawn over a fill of the shared 40x52 buffer in its current
                    // colour, which nothing here changes from black, and then read back. Pixels
                    // equal to opaque black (-16777216) count as background and become
                    // transparent, so pure black artwork vanishes too.
                    bufferGraphics.fillRect(0, 0, 40, 52);
                    sprite3.paint(bufferGraphics);
                    snapshotBuffer.getRGB(pixelBuffer, 0, snapshotBuffer.getWidth(), 0, 0, snapshotBuffer.getWidth(), snapshotBuffer.getHeight());
                    sprite3.setPosition(drawX, drawY);
                    for (int i16 = 0; i16 < pixelBuffer.length; i16++) {
                        if (pixelBuffer[i16] == -16777216) {
                            pixelBuffer[i16] = 0;
                        } else if (this.active && this.effectFrame.tinted) {
                            if (this.counterAttacker) {
                                pixelBuffer[i16] = this.frames.flashColor;
                            } else {
                                pixelBuffer[i16] = i10;
                            }
                        }
                    }
                    // processAlpha is true so the zeroed background pixels let the map show
                    // through.
                    GameUtils.drawRGB(graphics, pixelBuffer, drawX, drawY, 40, 52);
                }
                paintOverlay(graphics, pixelX2, pixelY2);
                return;
            }
            if (this.actionState == 4) {
                this.sprite.move(GameScreen.scrollX, GameScreen.scrollY);
                this.sprite.paint(graphics);
            } else {
                if (this.actionState != 5) {
                    return;
                }
                // Fade-in: fadeAlpha rises by 0x0F000000 per paint. After 17 paints 17 × 0x0F =
                // 0xFF, so it lands exactly on 0xFF000000 and state 5 ends. fadeAlpha is not reset
                // here, so a later entry into state 5 ends at once unless it is set back to 0.
                if (this.fadeAlpha != -16777216) {
                    int alpha = this.fadeAlpha;
                    this.sprite.setPosition(0, 0);
                    bufferGraphics.fillRect(0, 0, 40, 52);
                    this.sprite.paint(bufferGraphics);
                    snapshotBuffer.getRGB(pixelBuffer, 0, snapshotBuffer.getWidth(), 0, 0, snapshotBuffer.getWidth(), snapshotBuffer.getHeight());
                    for (int i19 = 0; i19 < pixelBuffer.length; i19++) {
                        if (pixelBuffer[i19] == -16777216) {
                            pixelBuffer[i19] = 0;
                        } else {
                            // Keeps the RGB and replaces the alpha byte with fadeAlpha.
                            pixelBuffer[i19] = (pixelBuffer[i19] & 0xffffff) + alpha;
                        }
                    }
                    GameUtils.drawRGB(graphics, pixelBuffer, getPixelX() + GameScreen.scrollX, getPixelY() + GameScreen.scrollY, 40, 52);
                    this.fadeAlpha += 251658240;
                } else {
                    this.actionState = 0;
                    this.sprite.setPosition(i, i2);
                    advanceFrame();
                    this.sprite.paint(graphics);
                }
            }
        }
        paintOverlay(graphics, this.sprite.getX(), this.sprite.getY());
    }

    private void paintOverlay(Graphics graphics, int i, int i2) {
        if (!this.unit.statuses.isEmpty()) {
            // statuses can shrink between frames, so the index is clamped before use.
            if (this.statusIndex >= this.unit.statuses.size()) {
                this.statusIndex = 0;
            }
            StageObject ability;
            (ability = (StageObject) this.unit.statuses.elementAt(this.statusIndex)).paint(graphics, i, i2);
        }
    }

    final void paintSkill(Graphics graphics) {
        int pixelX = getPixelX() + GameScreen.scrollX;
        int pixelY = getPixelY() + GameScreen.scrollY;
        if (this.actionState == 2) {
            paintSprite(graphics, this.skillSprite, this.step.hurtBoxes, pixelX, pixelY);
        } else if (this.actionState == 3) {
            paintSprite(graphics, this.skillSprite, this.effectFrame.skillParts, pixelX, pixelY);
        }
    }

    /**
     * Draws the skill name, or the item name when the action is enemyTerrain and not homeTerrain.
     * Mode 0 draws the effect at the attacker and mode 1 at each target. Home and critical skills
     * draw it only on targets that are active and not counterAttackers.
     */
    final void paintEffect(Graphics graphics) {
        if (this.actionState == 2) {
            if (this.actionTerrain != null) {
                if (this.actionTerrain.equals(this.homeTerrain) || !this.actionTerrain.equals(this.enemyTerrain)) {
                    MenuPainter.drawCenteredLabel(this.actionTerrain.name, MainCanvas.shakedistance + 10);
                } else {
                    MenuPainter.drawCenteredLabel(this.activeItem.name, MainCanvas.shakedistance + 10);
                }
            }
            if (this.step.tier == 0) {
                int pixelX2 = getPixelX() + GameScreen.scrollX;
                int pixelY2 = getPixelY() + GameScreen.scrollY;
                paintSprite(graphics, this.effectSprite, this.step.moveBoxes, pixelX2, pixelY2);
            } else if (this.step.tier == 1) {
                for (int i = 0; i < this.targets.size(); i++) {
                    BattleUnit battleUnit;
                    int pixelX3 = (battleUnit = (BattleUnit) this.targets.elementAt(i)).getPixelX() + GameScreen.scrollX;
                    int pixelY3 = battleUnit.getPixelY() + GameScreen.scrollY;
                    if ((!this.actionTerrain.equals(this.homeTerrain) && !this.actionTerrain.equals(this.flashTerrain))
                            || battleUnit.active && !battleUnit.counterAttacker) {
                        paintSprite(graphics, this.effectSprite, this.step.moveBoxes, pixelX3, pixelY3);
                    }
                }
            }
        }
    }

    /**
     * Frame column 1 for directions 0 and 2, column 0 for 1 and 3. Facing right mirrors both the
     * sprite and its x offset within the tile: x = base + tileWidth - spriteWidth - offset.
     */
    private void paintSprite(Graphics graphics, Sprite sprite2, ByteTriple[] framePartArr, int i, int i2) {
        if (sprite2 != null) {
            int i3 = 0;
            switch (this.direction) {
                case 0:
                    i3 = 1;
                    break;
                case 1:
                    i3 = 0;
                    break;
                case 2:
                    i3 = 1;
                    break;
                case 3:
                    i3 = 0;
                    break;
            }
            for (int i6 = 0; i6 < framePartArr.length; i6++) {
                int i5;
                if (isFacingRight()) {
                    sprite2.setTransform(2);
                    i5 = i + MapScene.tileWidth - sprite2.getWidth() - framePartArr[i6].second[i3];
                } else {
                    sprite2.setTransform(0);
                    i5 = framePartArr[i6].second[i3] + i;
                }
                int i7 = framePartArr[i6].third[i3] + i2;
                sprite2.setFrame(framePartArr[i6].first[i3]);
                sprite2.setPosition(i5, i7);
                sprite2.paint(graphics);
            }
        }
    }

    /**
     * Fade-out over 17 frames of about 30 ms each; every frame renders the screen and then draws
     * the sprite with lower alpha. i starts at 0 and drops by 0x0F000000 per frame, so alpha goes
     * 0xFF, 0xF0, ... 0x0F. Adding to the pixel assumes it is fully opaque; a lower alpha would
     * wrap.
     */
    private void paintFade(Graphics graphics) {
        int i = 0;
        for (int i2 = 0; i2 < 17; i2++) {
            this.screen.renderFrame();
            this.sprite.setPosition(0, 0);
            bufferGraphics.fillRect(0, 0, 40, 52);
            this.sprite.paint(bufferGraphics);
            snapshotBuffer.getRGB(pixelBuffer, 0, snapshotBuffer.getWidth(), 0, 0, snapshotBuffer.getWidth(), snapshotBuffer.getHeight());
            for (int i4 = 0; i4 < pixelBuffer.length; i4++) {
                if (pixelBuffer[i4] == -16777216) {
                    pixelBuffer[i4] = 0;
                } else {
                    pixelBuffer[i4] = pixelBuffer[i4] + i;
                }
            }
            GameUtils.drawRGB(graphics, pixelBuffer, getPixelX() + GameScreen.scrollX, getPixelY() + GameScreen.scrollY, 40, 52);
            ((GameCanvas) this.screen.context).flushGraphics();
            i -= 251658240;
            GameUtils.sleepMillis(30);
        }
    }

    /**
     * Must match the mirrored directions in setDirection (0 and 3).
     */
    private boolean isFacingRight() {
        switch (this.direction) {
            case 0:
                return true;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * frameTick counts paints. When it wraps to 0 after frameDelay paints, frameIndex moves on and
     * the status overlay turns to the next status. With frameDelay 4 that is one frame per 4
     * paints and the 0, 1, 2, 1 cycle every 16; frameDelay must be non-zero.
     */
    private void advanceFrame() {
        switch (this.direction) {
            case 0:
                this.sprite.setFrame(frameCycle[this.frameIndex] + 3);
                this.sprite.setTransform(2);
                break;
            case 1:
                this.sprite.setFrame(frameCycle[this.frameIndex]);
                this.sprite.setTransform(0);
                break;
            case 2:
                this.sprite.setFrame(frameCycle[this.frameIndex] + 3);
                this.sprite.setTransform(0);
                break;
            case 3:
                this.sprite.setFrame(frameCycle[this.frameIndex]);
                this.sprite.setTransform(2);
                break;
        }
        this.frameTick = (byte) (this.frameTick + 1);
        this.frameTick = (byte) (this.frameTick % this.frameDelay);
        if (this.frameTick == 0) {
            this.frameIndex = (byte) ((this.frameIndex + 1) % 4);
            this.statusIndex++;
            if (this.statusIndex >= this.unit.statuses.size()) {
                this.statusIndex = 0;
            }
        }
    }

    /**
     * The active/counterAttacker pair drives the reaction and result branches. active alone takes
     * the full effect, and active with counterAttacker takes the reduced counter handling.
     * deactivate leaves counterAttacker as it is.
     */
    public final void activate() {
        this.active = true;
        this.counterAttacker = false;
    }

    public final void deactivate() {
        this.active = false;
    }

    public final void activateAttacker() {
        if (!Resources.isBlocked()) {
            this.active = true;
            this.counterAttacker = true;
        }
    }

    /**
     * A home or critical skill returns the target's base damage, enemyTerrain returns 100,
     * category 0 returns 3, category 1 returns 100, and anything else -1.
     */
    public final int getMatchupBonus(BattleUnit battleUnit, Skill skill) {
        byte b;
        if (skill.equals(this.homeTerrain) || skill.equals(this.flashTerrain)) {
            b = 0;
        } else if (skill.equals(this.enemyTerrain)) {
            b = 3;
        } else if (skill.rank == 0) {
            b = 1;
        } else if (skill.rank == 1) {
            b = 2;
        } else {
            b = -1;
        }
        switch (b) {
            case 0:
                return battleUnit.unit.stats.getRange();
            case 1:
                return 3;
            case 2:
                return 100;
            case 3:
                return 100;
            default:
                return -1;
        }
    }

    /**
     * Every target is set to plain active before the item takes effect, so none reacts as a
     * counterAttacker.
     */
    public final void attackWithItem(Skill skill, Vector vector, int i, int i2, ObjectDef equipment) {
        for (int size = vector.size() - 1; size >= 0; size--) {
            BattleUnit battleUnit;
            (battleUnit = (BattleUnit) vector.elementAt(size)).active = true;
            battleUnit.counterAttacker = false;
        }
        performAttack(skill, vector, i, i2, equipment);
    }

    public final void attack(Skill skill, Vector vector, int i, int i2) {
        performAttack(skill, vector, i, i2, null);
    }

    private void performAttack(Skill skill, Vector vector, int i, int i2, ObjectDef equipment) {
        boolean z;
        boolean z2;
        boolean z3;
        this.activeItem = equipment;
        Sprite sprite2 = null;
        this.targets = vector;
        boolean z4 = false;
        boolean z5 = false;
        boolean z6 = false;
        if (skill == null) {
            PlayerCharacter playerCharacter = this.unit;
            int i3 = 0;
            while (true) {
                // With no skill given this is a basic attack. Each trait entry matching
                // traitKinds[1], [3] or [7] gets its own 20% roll and the first success sets the
                // flag, so duplicate traits add chances.
                if (i3 >= playerCharacter.traits.size()) {
                    z = false;
                    break;
                } else if (playerCharacter.traits.elementAt(i3).equals(RoleTemplate.statusNames[1]) && GameUtils.randomInt(100) < 20) {
                    z = true;
                    break;
                } else {
                    i3++;
                }
            }
            z4 = z;
            int i4 = 0;
            while (true) {
                if (i4 >= playerCharacter.traits.size()) {
                    z2 = false;
                    break;
                } else if (playerCharacter.traits.elementAt(i4).equals(RoleTemplate.statusNames[3]) && GameUtils.randomInt(100) < 20) {
                    z2 = true;
                    break;
                } else {
                    i4++;
                }
            }
            z5 = z2;
            int i5 = 0;
            while (true) {
                if (i5 >= playerCharacter.traits.size()) {
                    z3 = false;
                    break;
                } else if (playerCharacter.traits.elementAt(i5).equals(RoleTemplate.statusNames[7]) && GameUtils.randomInt(100) < 20) {
                    z3 = true;
                    break;
                } else {
                    i5++;
                }
            }
            z6 = z3;
            BattleUnit firstTarget = (BattleUnit) vector.elementAt(0);
            // Critical check: the regen difference plus accuracyBonus must reach the roll. Worked:
            // regen 30 against 20 with bonus 5 gives 15, so rolls of 15 or less pass. Only the
            // first target is used, so a basic attack needs a non-empty target vector.
            this.flashing = (this.unit.getMagicPower() - firstTarget.unit.getMagicPower()) + this.unit.stats.stun >= GameUtils.randomInt(100);
            if (this.flashing) {
                sprite2 = GameUtils.loadSprite("/images/title/flash.png", 5, 1);
                // A critical swaps in a second skill, looked up by unit.power, as flashTerrain.
                // Later checks compare against both it and homeTerrain.
                this.flashTerrain = MainCanvas.instance.gameData.loadSkill(this.unit.baseMagic);
                skill = this.flashTerrain;
            } else {
                skill = this.homeTerrain;
            }
        } else {
            this.flashing = false;
        }
        this.actionTerrain = skill;
        attackAt(i, i2);
        StageData effectAttack = MainCanvas.instance.gameData.loadEffectAttack(skill.effectId & 0xff);
        Image battleImage = this.unit.getJob().getAltImage();
        this.mainSprite = new Sprite(battleImage, battleImage.getWidth() / 12, battleImage.getHeight());
        Vector vector2 = new Vector();
        this.skillSprite = this.unit.stats.getSprite(vector2);
        for (int i6 = 0; i6 < this.targets.size(); i6++) {
            BattleUnit battleUnit;
            Image battleImage2 = (battleUnit = (BattleUnit) this.targets.elementAt(i6)).unit.getJob().getAltImage();
            // Target kinds 1, 2, 4 and 5 reuse the target's map sprite with its baseEvade effect.
            // Other kinds load the battle image cut into 12 frames and pick the reaction by state:
            // counterAttacker uses initialSkill, active initialAgility, and the rest initialGuard.
            if (this.actionTerrain.kind == 1 || this.actionTerrain.kind == 4 || this.actionTerrain.kind == 2 || this.actionTerrain.kind == 5) {
                battleUnit.attackSprite = battleUnit.sprite;
                battleUnit.frames = MainCanvas.instance.gameData.loadEffectDefine(battleUnit.unit.baseEvade);
            } else {
                if (battleUnit.active) {
                    if (battleUnit.counterAttacker) {
                        battleUnit.frames = MainCanvas.instance.gameData.loadEffectDefine(battleUnit.unit.initialSkill);
                    } else {
                        battleUnit.frames = MainCanvas.instance.gameData.loadEffectDefine(battleUnit.unit.initialAgility);
                    }
                } else {
                    battleUnit.frames = MainCanvas.instance.gameData.loadEffectDefine(battleUnit.unit.initialGuard);
                }
                battleUnit.attackSprite = new Sprite(battleImage2, battleImage2.getWidth() / 12, battleImage2.getHeight());
            }
            battleUnit.skillSprite = battleUnit.unit.stats.getSprite(vector2);
            battleUnit.tintColor = this.actionTerrain.value;
        }
        if (skill.equals(this.homeTerrain) || skill.equals(this.flashTerrain)) {
            Weapon grade = this.unit.stats;
            byte b = effectAttack.level;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("/images/effect/");
            stringBuffer.append(grade.variant);
            stringBuffer.append(grade.level);
            stringBuffer.append(".png");
            this.effectSprite = GameUtils.loadSprite(stringBuffer.toString(), b, 1);
        } else if (equipment != null) {
            byte b2 = effectAttack.level;
            StringBuffer stringBuffer2 = new StringBuffer();
            stringBuffer2.append("/images/effect/");
            stringBuffer2.append(equipment.imagePath);
            this.effectSprite = GameUtils.loadSprite(stringBuffer2.toString(), b2, 1);
        } else {
            Image loadImage = GameUtils.loadImage(new StringBuffer().append("/images/effect/").append(effectAttack.name).toString());
            if (loadImage == null) {
                this.effectSprite = null;
            } else {
                this.effectSprite = new Sprite(loadImage, loadImage.getWidth() / effectAttack.level, loadImage.getHeight());
            }
        }
        // The critical flash plays each frame for 30 ms, drawn at (-13, -14) from the unit's
        // sprite.
        if (sprite2 != null) {
            for (int i7 = 0; i7 < sprite2.getFrameSequenceLength(); i7++) {
                this.screen.renderFrame();
                sprite2.setPosition(this.sprite.getX() - 13, this.sprite.getY() - 14);
                sprite2.paint(this.screen.graphics);
                sprite2.nextFrame();
                ((GameCanvas) this.screen.context).flushGraphics();
                GameUtils.sleepMillis(30);
            }
        }
        this.actionState = 2;
        if (this.flashing) {
            Display.getDisplay(GameMIDlet.instance).vibrate(500);
        }
        this.map.active = false;
        if (z4) {
            // Costs 5% of max HP before the hit, truncated toward zero: max 250 gives -12.
            this.unit.changeHp(-this.unit.getMaxHp() * 5 / 100);
            MenuPainter.flashMessage("嗜血剑", new StringBuffer().append("仑吾剑吸取了").append(this.unit.name).append("的鲜血！对敌人造成更大的伤害！").toString(), 1500);
        }
        if (z5) {
            MenuPainter.flashMessage("魅惑", new StringBuffer().append(this.unit.name).append("散发的女性魅力让敌人陷入了混乱！").toString(), 1500);
        }
        playEffects(effectAttack, vector, i, i2, false);
        // Target frame data and images are dropped once the effects have played; the results below
        // use only the map sprites and the number images.
        for (int i8 = 0; i8 < vector.size(); i8++) {
            BattleUnit battleUnit;
            (battleUnit = (BattleUnit) vector.elementAt(i8)).frames = null;
            battleUnit.attackSprite = null;
            battleUnit.skillSprite = null;
            battleUnit.unit.stats.sprite = null;
            battleUnit.unit.getJob().altImage = null;
        }
        if (equipment != null) {
            Sprite loadSprite = GameUtils.loadSprite("/images/title/number_2.png", 10, 1);
            for (int i9 = 0; i9 < vector.size(); i9++) {
                BattleUnit battleUnit2 = (BattleUnit) vector.elementAt(i9);
                // Items of kind 0 restore HP, or MP when hpAmount is 0. Every item then applies
                // its own effect to each target.
                if (equipment.category == 0) {
                    if (equipment.offsetX != 0) {
                        MenuPainter.animateNumber(loadSprite, equipment.offsetX, battleUnit2.getPixelX() + GameScreen.scrollX, battleUnit2.getPixelY() + GameScreen.scrollY);
                        battleUnit2.unit.changeHp(equipment.offsetX);
                    } else {
                        MenuPainter.animateNumber(loadSprite, equipment.offsetY, battleUnit2.getPixelX() + GameScreen.scrollX, battleUnit2.getPixelY() + GameScreen.scrollY);
                        battleUnit2.unit.changeMp(equipment.offsetY);
                    }
                }
                equipment.applyEffects(battleUnit2.unit);
            }
        } else {
            applyResults(skill, vector, z4, z5, z6);
        }
        // Clears everything loaded for this attack, flashTerrain and enemyTerrain included, so
        // each attack must set enemyTerrain again. System.gc() then asks the VM to reclaim the
        // images.
        this.map.clearTileState();
        this.actionState = 0;
        this.mainSprite = null;
        this.attackSprite = null;
        this.skillSprite = null;
        this.effectSprite = null;
        this.unit.stats.sprite = null;
        this.unit.getJob().altImage = null;
        this.flashTerrain = null;
        this.enemyTerrain = null;
        System.gc();
    }

    private void playEffects(StageData effectAttack, Vector vector, int i, int i2, boolean z) {
        for (int i3 = 0; i3 < effectAttack.entries.length; i3++) {
            this.step = effectAttack.entries[i3];
            long timeNow = Resources.timeNow();
            this.screen.renderFrame();
            ((GameCanvas) this.screen.context).flushGraphics();
            long timeNow2 = Resources.timeNow();
            int wait;
            // Each step lasts at least step.delay ms, render time included: a delay of 100 with a
            // 40 ms render sleeps 60, and a render longer than the delay adds no sleep.
            if ((wait = this.step.weight - (int) (timeNow2 - timeNow)) > 0) {
                GameUtils.sleepMillis(wait);
            }
            if (effectAttack.tier == i3) {
                this.effectActive = true;
                if (this.unit.stats.type != 1 && effectAttack.visible) {
                    int fromX;
                    int fromY;
                    int toX;
                    int toY;
                    // trailDirection 0 runs from the target tile to the attacker; any other value
                    // runs the other way.
                    if (effectAttack.rank == 0) {
                        fromX = MapScene.isoX(i, i2) + GameScreen.scrollX;
                        fromY = this.map.isoY(i, i2, this.map.cellHeight(i, i2)) + GameScreen.scrollY;
                        toX = MapScene.isoX(this.tileX, this.tileY) + GameScreen.scrollX;
                        toY = this.map.isoY(this.tileX, this.tileY, this.map.cellHeight(this.tileX, this.tileY)) + GameScreen.scrollY;
                    } else {
                        fromX = MapScene.isoX(this.tileX, this.tileY) + GameScreen.scrollX;
                        fromY = this.map.isoY(this.tileX, this.tileY, this.map.cellHeight(this.tileX, this.tileY)) + GameScreen.scrollY;
                        toX = MapScene.isoX(i, i2) + GameScreen.scrollX;
                        toY = this.map.isoY(i, i2, this.map.cellHeight(i, i2)) + GameScreen.scrollY;
                    }
                    // The trail moves in 10 equal integer steps and the last one drawn is step 9,
                    // so it stops short of the end: from 0 to 95 the step is 9 and the last
                    // position is 81.
                    int i6 = (toX - fromX) / 10;
                    int i7 = (toY - fromY) / 10;
                    for (int i8 = 0; i8 < 10; i8++) {
                        this.effectSprite.setPosition(fromX + (i8 * i6), fromY + (i8 * i7));
                        // The map skips paintEffect while effectActive, so the trail is drawn here.
                        this.screen.renderFrame();
                        this.effectSprite.paint(this.screen.graphics);
                        ((GameCanvas) this.screen.context).flushGraphics();
                        GameUtils.sleepMillis(30);
                    }
                }
            }
            this.effectActive = false;
            // At blockStep each target is shown in turn. The cursor moves to it, and the loop
            // waits until the view is within 10 px on both axes before the target reacts.
            if (effectAttack.flags == i3) {
                Sprite loadSprite = GameUtils.loadSprite("/images/title/block.png", 3, 1);
                Sprite loadSprite2 = GameUtils.loadSprite("/images/title/duck.png", 3, 1);
                for (int i9 = 0; i9 < vector.size(); i9++) {
                    BattleUnit battleUnit3 = (BattleUnit) vector.elementAt(i9);
                    this.screen.cursor.col = battleUnit3.tileX;
                    this.screen.cursor.row = battleUnit3.tileY;
                    this.screen.cursor.elevation = battleUnit3.tileHeight;
                    int clampX = this.screen.clampX(this.screen.cursor.getTerrain(this.map));
                    int clampY = this.screen.clampY(this.screen.cursor.getCostAt(this.map));
                    this.map.active = false;
                    // 等待镜头移动到目标附近
                    do {
                        this.screen.waitFrame();
                    } while (Math.abs(GameScreen.scrollX - clampX) >= 10 || Math.abs(GameScreen.scrollY - clampY) >= 10);
                    // Reactions: a counterAttacker plays its frames with block.png, another active
                    // target only plays frames, and an inactive one plays frames with duck.png.
                    // For target kinds 0 and 3 the defender turns first.
                    if (battleUnit3.active) {
                        if (battleUnit3.counterAttacker) {
                            if (battleUnit3.unit.dirty) {
                                MenuPainter.flashMessage("心眼", new StringBuffer().append(battleUnit3.unit.name).append("看穿了敌人的攻击！").toString(), 1500);
                            }
                            if (this.actionTerrain.kind == 0 || this.actionTerrain.kind == 3) {
                                battleUnit3.turnToward(this);
                            }
                            battleUnit3.playFrames(battleUnit3.frames);
                            MenuPainter.animateLetters(loadSprite, battleUnit3.getPixelX() + GameScreen.scrollX, battleUnit3.getPixelY() + GameScreen.scrollY);
                        } else {
                            battleUnit3.playFrames(battleUnit3.frames);
                        }
                    } else {
                        if (this.actionTerrain.kind == 0 || this.actionTerrain.kind == 3) {
                            battleUnit3.turnToward(this);
                        }
                        battleUnit3.playFrames(battleUnit3.frames);
                        MenuPainter.animateLetters(loadSprite2, battleUnit3.getPixelX() + GameScreen.scrollX, battleUnit3.getPixelY() + GameScreen.scrollY);
                    }
                    battleUnit3.frames = null;
                    battleUnit3.skillSprite = null;
                }
            }
        }
    }

    private void applyResults(Skill skill, Vector vector, boolean z, boolean z2, boolean z3) {
        Sprite loadSprite = GameUtils.loadSprite("/images/title/number_1.png", 10, 1);
        Sprite loadSprite2 = GameUtils.loadSprite("/images/title/number_2.png", 10, 1);
        Sprite loadSprite3 = GameUtils.loadSprite("/images/title/number_3.png", 10, 1);
        int exp = 0;
        int bonus = 0;
        for (int i3 = 0; i3 < vector.size(); i3++) {
            BattleUnit battleUnit;
            if ((battleUnit = (BattleUnit) vector.elementAt(i3)).active) {
                // Multipliers stack in this order: critical ×3/2, then +15%, then the
                // counterAttacker cut. Worked: 40 → 60 → 69 → 13.
                if (this.flashing) {
                    battleUnit.damage = battleUnit.damage * 3 / 2;
                }
                if (z) {
                    battleUnit.damage += battleUnit.damage * 15 / 100;
                }
                if (z2) {
                    battleUnit.unit.addStatus((byte) 6);
                }
                if (z3) {
                    // Steal takes from the highest-numbered non-empty slot, one item per target,
                    // and then empties that slot.
                    for (int size = battleUnit.unit.equipment.size() - 1; size >= 0; size--) {
                        Object obj;
                        if ((obj = battleUnit.unit.equipment.elementAt(size)) != null) {
                            MenuPainter.flashMessage("盗取", new StringBuffer().append(this.unit.name).append("在攻击时以极快的速度盗取了敌人的物品！").toString(), 1500);
                            if (obj instanceof ObjectDef) {
                                ObjectDef equipment = (ObjectDef) obj;
                                GameScreen.current.partyList.addBuff(equipment.kind, (byte) 1);
                                MenuPainter.showMessageAt(new StringBuffer().append("获得物品").append(obj.toString()).toString(), GameUtils.centerY(20));
                            } else if (obj instanceof ChanceObjectDef) {
                                ChanceObjectDef consumable = (ChanceObjectDef) obj;
                                GameScreen.current.partyList.addDebuff(consumable.kind, (byte) 1);
                                MenuPainter.showMessageAt(new StringBuffer().append("获得装备").append(obj.toString()).toString(), GameUtils.centerY(20));
                            }
                            battleUnit.unit.equipment.setElementAt(null, size);
                            break;
                        }
                    }
                }
                if (battleUnit.counterAttacker) {
                    // A counterAttacker takes a fifth of the damage, as (d << 1) / 10; 57 becomes
                    // 11.
                    battleUnit.damage = (battleUnit.damage << 1) / 10;
                    battleUnit.unit.changeHp(-battleUnit.damage);
                    if (skill.kind == 0 || skill.kind == 3) {
                        if (this.flashing) {
                            MenuPainter.animateNumber(loadSprite3, battleUnit.damage, battleUnit.sprite.getX(), battleUnit.sprite.getY());
                        } else {
                            MenuPainter.animateNumber(loadSprite, battleUnit.damage, battleUnit.sprite.getX(), battleUnit.sprite.getY());
                        }
                    }
                    // Gain is levelBonus × rate / 100. bonus still holds the value from an earlier
                    // target in this vector (0 for the first), plus 2, and a kill adds 30. Worked:
                    // same level (100), bonus 0, kill: 100 × 32 / 100 = 32.
                    int levelBonus = 1 * getLevelBonus(battleUnit);
                    int rate = bonus + 2;
                    if (!battleUnit.hasSoldiers()) {
                        rate += 30;
                        applySkillBonus(this, battleUnit);
                        GameScreen.current.enemyList.removeUnit(battleUnit);
                        battleUnit.paintFade(this.screen.graphics);
                    }
                    exp += levelBonus * rate / 100;
                } else {
                    if (skill.kind == 0 || skill.kind == 3 || skill.kind == 2 || skill.kind == 5) {
                        // attackSide picks the effect: 0 adds HP, 1 removes HP, 2 adds MP, 3
                        // removes MP. Only target kinds 0, 2, 3 and 5 change HP or MP here.
                        switch (battleUnit.attackSide) {
                            case 0:
                                battleUnit.unit.changeHp(battleUnit.damage);
                                MenuPainter.animateNumber(loadSprite2, battleUnit.damage, battleUnit.sprite.getX(), battleUnit.sprite.getY());
                                break;
                            case 1:
                                battleUnit.unit.changeHp(-battleUnit.damage);
                                if (this.flashing) {
                                    MenuPainter.animateNumber(loadSprite3, battleUnit.damage, battleUnit.sprite.getX(), battleUnit.sprite.getY());
                                    break;
                                }
                                MenuPainter.animateNumber(loadSprite, battleUnit.damage, battleUnit.sprite.getX(), battleUnit.sprite.getY());
                                break;
                            case 2:
                                battleUnit.unit.changeMp(battleUnit.damage);
                                MenuPainter.animateNumber(loadSprite2, battleUnit.damage, battleUnit.sprite.getX(), battleUnit.sprite.getY());
                                break;
                            case 3:
                                battleUnit.unit.changeMp(-battleUnit.damage);
                                if (this.flashing) {
                                    MenuPainter.animateNumber(loadSprite3, battleUnit.damage, battleUnit.sprite.getX(), battleUnit.sprite.getY());
                                    break;
                                }
                                MenuPainter.animateNumber(loadSprite, battleUnit.damage, battleUnit.sprite.getX(), battleUnit.sprite.getY());
                                break;
                        }
                    }
                    this.unit.removeStatusIf(true);
                    skill.applyEffects(battleUnit.unit);
                    for (int i5 = 0; i5 < battleUnit.unit.equipment.size(); i5++) {
                        Object obj2;
                        if ((obj2 = battleUnit.unit.equipment.elementAt(i5)) != null && obj2 instanceof ChanceObjectDef) {
                            ChanceObjectDef consumable2;
                            (consumable2 = (ChanceObjectDef) obj2).applyChanceEffects(battleUnit.unit);
                        }
                    }
                    // bonus depends on the skill and on whether it hit one target or several. It
                    // stays set for the targets that follow in the vector.
                    if (vector.size() == 1) {
                        if (skill.equals(this.homeTerrain)) {
                            bonus = 5;
                        } else {
                            switch (skill.rank) {
                                case 0:
                                    bonus = 10;
                                    break;
                                case 1:
                                    if (skill.kind == 1 || skill.kind == 4) {
                                        bonus = 10;
                                    } else if (skill.kind == 2 || skill.kind == 5) {
                                        bonus = 10;
                                    } else {
                                        bonus = 15;
                                    }
                                    break;
                                default:
                                    bonus = 1;
                                    break;
                            }
                        }
                    } else if (skill.equals(this.homeTerrain)) {
                        bonus = 3;
                    } else {
                        switch (skill.rank) {
                            case 0:
                                bonus = 8;
                                break;
                            case 1:
                                bonus = 10;
                                break;
                            default:
                                bonus = 1;
                                break;
                        }
                    }
                    int levelBonus2 = 1 * getLevelBonus(battleUnit);
                    int rate2 = bonus;
                    if (!battleUnit.hasSoldiers()) {
                        if (!skill.equals(this.homeTerrain)) {
                            switch (skill.rank) {
                                case 0:
                                    rate2 += 30;
                                    break;
                                case 1:
                                    rate2 += 30;
                                    break;
                            }
                        } else {
                            rate2 += 30;
                        }
                        applySkillBonus(this, battleUnit);
                        GameScreen.current.enemyList.removeUnit(battleUnit);
                        battleUnit.paintFade(this.screen.graphics);
                    }
                    // exp adds up over the targets, and the integer division drops fractions per
                    // target: level bonus 5 × rate 8 / 100 adds 0.
                    exp += levelBonus2 * rate2 / 100;
                }
            } else {
                // A target not made active still gives a small share, using the current bonus plus
                // 1.
                exp += 1 * getLevelBonus(battleUnit) * (bonus + 1) / 100;
            }
            if (skill.kind == 0 || skill.kind == 3) {
                battleUnit.turnToward(this);
            }
        }
        // Only a unit with roleFlag -1 gains experience, and only while it is still alive.
        if (this.roleFlag == -1 && hasSoldiers()) {
            this.unit.gainExp(exp, this);
        }
    }

    // 我方击败敌方时, 按装备栏位概率掉落一件物品
    private void applySkillBonus(BattleUnit battleUnit, BattleUnit battleUnit2) {
        // Drops happen only when the attacker has roleFlag -1 and the defeated unit does not.
        // Slots are tried from the last one down, each with its own threshold on randomInt(100).
        // Later slots drop more readily (slot 5 needs a roll above 70, slot 0 above 96), and slots
        // past 5 never drop. At most one item drops, since the method returns after the first.
        if (battleUnit.roleFlag == -1 && battleUnit2.roleFlag != -1) {
            for (int size = battleUnit2.unit.equipment.size() - 1; size >= 0; size--) {
                Object obj;
                if ((obj = battleUnit2.unit.equipment.elementAt(size)) != null) {
                    int roll = GameUtils.randomInt(100);
                    boolean drop;
                    switch (size) {
                        case 0:
                            drop = roll > 96;
                            break;
                        case 1:
                            drop = roll > 94;
                            break;
                        case 2:
                            drop = roll > 90;
                            break;
                        case 3:
                            drop = roll > 85;
                            break;
                        case 4:
                            drop = roll > 75;
                            break;
                        case 5:
                            drop = roll > 70;
                            break;
                        default:
                            drop = false;
                            break;
                    }
                    if (drop) {
                        PlayerData partyData = GameScreen.current.partyList;
                        if (obj instanceof ObjectDef) {
                            partyData.addBuff(((ObjectDef) obj).kind, (byte) 1);
                        } else if (obj instanceof ChanceObjectDef) {
                            partyData.addDebuff(((ChanceObjectDef) obj).kind, (byte) 1);
                        }
                        if (obj instanceof ObjectDef) {
                            MenuPainter.showMessageAt(new StringBuffer().append("获得物品").append(obj.toString()).toString(), GameUtils.centerY(20));
                            return;
                        }
                        MenuPainter.showMessageAt(new StringBuffer().append("获得装备").append(obj.toString()).toString(), GameUtils.centerY(20));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Faces opposite the attacker's facing rather than toward its tile: an attacker facing +x
     * turns the defender to -x.
     */
    private void turnToward(BattleUnit battleUnit) {
        switch (battleUnit.direction) {
            case 0:
                setDirection((byte) 1);
                return;
            case 1:
                setDirection((byte) 0);
                return;
            case 2:
                setDirection((byte) 3);
                return;
            case 3:
                setDirection((byte) 2);
                return;
            default:
                return;
        }
    }

    /**
     * Experience percentage by level gap (own level minus target's). Same level gives 100. Each
     * level above lowers it (1 gives 50, 4 gives 5, 5 or more gives 0), and levels below raise it
     * (1 gives 120, 3 gives 140, 4 or more gives 150). Level 10 against 12 gives 130.
     */
    private int getLevelBonus(BattleUnit battleUnit) {
        int level = this.unit.getLevel() - battleUnit.unit.getLevel();
        if (level >= 0) {
            switch (level) {
                case 0:
                    return 100;
                case 1:
                    return 50;
                case 2:
                    return 25;
                case 3:
                    return 10;
                case 4:
                    return 5;
                case 5:
                    return 0;
                default:
                    return 0;
            }
        } else {
            switch (level) {
                case -5:
                    return 150;
                case -4:
                    return 150;
                case -3:
                    return 140;
                case -2:
                    return 130;
                case -1:
                    return 120;
                default:
                    return 150;
            }
        }
    }

    /**
     * State 3 while the frames play, 30 ms apiece; paint reads effectFrame for the current one.
     */
    private void playFrames(EffectDefine effectDef) {
        this.actionState = (byte) 3;
        for (int i = 0; i < effectDef.frames.length; i++) {
            this.effectFrame = effectDef.frames[i];
            this.screen.renderFrame();
            ((GameCanvas) this.screen.context).flushGraphics();
            GameUtils.sleepMillis(30);
        }
        this.actionState = (byte) 0;
    }

    /**
     * Offsets the cell's iso y up by 31 px to give the sprite's top-left corner.
     */
    private int tileToPixelY(int i, int i2) {
        return this.map.isoYOfCell(i, i2) - 31;
    }

    /**
     * Map coordinates; add GameScreen.scrollX and scrollY for the screen position.
     */
    public final int getPixelX() {
        return MapScene.isoXAlt(this.tileX, this.tileY);
    }

    public final int getPixelY() {
        return tileToPixelY((int) this.tileX, (int) this.tileY);
    }
}
