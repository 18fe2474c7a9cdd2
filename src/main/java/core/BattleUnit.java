/*
 * Runs one battle unit on an isometric tile map: its tile, facing and sprite, and its movement,
 * attacks and drawing. Movement starts in markReachable, which floods move budgets into the map's
 * tileState through spreadReach and scoreTileCost. planPath then walks back from a chosen tile and
 * pushes step codes onto the shared pendingSteps stack, and executePath or stepPath pop them into
 * the four step methods. performAttack picks the skill, loads per-attack sprites, plays the steps
 * in playEffects, settles results in applyResults and frees what it loaded. paint draws according
 * to actionState, using static buffers shared by every unit.
 */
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

public final class BattleUnit {
    /**
     * Walk cycle indices: advanceFrame steps frameIndex through 0, 1, 2, 1 and adds 3 for the
     * other drawn facing, so a walking unit shows frames 0..2 or 3..5 and never 6 or 7, which
     * setIdleFrame uses.
     */
    private static byte[] frameCycle = {0, 1, 2, 1};
    /**
     * Step codes from planPath, shared by every unit. planPath pushes from the target back to the
     * start, so popping yields the steps in walking order. Its contents belong to whichever unit
     * last planned a path.
     */
    public static Stack pendingSteps = new Stack();
    // 跳跃时的抛物线轨迹, 由起点、终点和顶点拟合
    private static QuadraticCurve jumpCurve = new QuadraticCurve();
    /**
     * Off-screen canvas the size of one 40×52 sprite frame, used to read a frame's pixels back so
     * they can be recoloured or faded. It is static, so whichever unit draws next overwrites it.
     */
    private static Image snapshotBuffer = Image.createImage(40, 52);
    /**
     * Holds the 40 × 52 = 2080 ARGB pixels that getRGB copies out of snapshotBuffer.
     */
    private static int[] pixelBuffer = new int[2080];
    private static Graphics bufferGraphics = snapshotBuffer.getGraphics();
    /**
     * Start tile for a new unit; a loaded unit takes its saved tile through findFreeTile.
     */
    public byte tileX = 2;
    public byte tileY = 4;
    /**
     * Height level of the current cell, refreshed from the map on every tile change; the cursor
     * copies it when the camera aims at a target.
     */
    public byte tileHeight;
    public Sprite sprite;
    /**
     * Facing code used throughout: 0 = +x, 1 = -x, 2 = -y, 3 = +y, the same numbering as the step
     * codes and the tileState side slots.
     */
    public byte direction = 0;
    /**
     * Drawing mode read by paint: 0 standing, 1 walking, 2 attacking, 3 playing reaction frames, 4
     * jumping, 5 fading in. executePath, stepPath, performAttack and playFrames put it back to 0
     * when they finish.
     */
    public byte actionState;
    public BattleAi controller;
    private Sprite mainSprite;
    private Sprite attackSprite;
    private Sprite skillSprite;
    private Sprite effectSprite;
    public PlayerCharacter unit;
    public Skill attackSkill;
    private Skill criticalSkill;
    public Skill itemSkill;
    private EffectDefine frames;
    Image faceImage;
    private boolean flashing;
    boolean selected;
    /**
     * Chooses how applyResults applies damage to a non-blocking target; a value outside 0..3
     * changes neither HP nor MP.
     */
    public byte effectKind;
    /**
     * Set before the attack and scaled in place by applyResults, so after a hit it holds the final
     * number that is shown and applied.
     */
    public int damage;
    public int power;
    public boolean active;
    public boolean blocking;
    /**
     * A unit on another team blocks movement in scoreTileCost; a same-team unit can be passed
     * through but its tile is not offered as a destination.
     */
    public byte team;
    /**
     * -1 marks the side that earns experience in applyResults and loot from dropLoot; loot drops
     * only when the defeated unit's flag is not -1.
     */
    public byte roleFlag;
    private FrameGroup step;
    private EffectFrame effectFrame;
    private MapScene map;
    private GameScreen screen;
    /**
     * Copied from the current skill's value onto each target in performAttack, and used by paint
     * state 3 to tint the reacting frames.
     */
    private int tintColor;
    private Skill currentSkill;
    private ObjectDef activeItem;
    /**
     * Targets of the running attack, kept so that paintEffect can draw the tier 1 effect on each
     * of them.
     */
    private Vector targets;
    /**
     * Index of the status that paintOverlay draws; advanceFrame moves it on once per animation
     * frame, so several statuses take turns.
     */
    private int statusIndex = 0;
    /**
     * Alpha added to each pixel in paint state 5. Each pass adds 0x0F000000, and after 17 passes
     * it reaches 0xFF000000 (-16777216), which ends the fade.
     */
    private int fadeAlpha = 0;
    /**
     * When true, enemy units no longer block scoreTileCost, so the flood can pass over their
     * tiles.
     */
    public boolean ignoreBlock;
    /**
     * Shared two-byte result returned by chooseAttackTile and getNextTile.
     */
    private static byte[] tileOut = new byte[2];
    /**
     * Paint calls per walk-cycle frame. paint sets it from statusLevel and advanceFrame takes
     * frameTick modulo it, so it must stay above zero.
     */
    private byte frameDelay = 4;
    private byte frameTick = 0;
    private byte frameIndex = 0;
    /**
     * True only while playEffects draws the projectile trail.
     */
    boolean effectActive;

    public BattleUnit(GameScreen gameScreen, byte team, byte roleFlag, PlayerCharacter playerCharacter) {
        this.team = team;
        this.roleFlag = roleFlag;
        this.unit = playerCharacter;
        this.screen = gameScreen;
        // The map is taken from gameScreen before initSprite runs, because initSprite reads cell
        // heights from it.
        this.map = gameScreen.battlefield;
        initSprite();
    }

    public BattleUnit(GameScreen gameScreen, DataInputStream dataInputStream) {
        this.screen = gameScreen;
        // map is set before load because load calls findFreeTile, which reads the map and
        // screen.unitViews.
        this.map = gameScreen.battlefield;
        load(dataInputStream);
        initSprite();
    }

    /**
     * Read order mirrors save: tile x, y, direction, team, roleFlag, character type, then the
     * character's own data. The saved tile goes through findFreeTile with depth mapSize, so an
     * occupied or unwalkable tile moves the unit to a free one.
     */
    final void load(DataInputStream dataInputStream) {
        try {
            findFreeTile(dataInputStream.readByte(), dataInputStream.readByte(), this.map.mapSize);
            this.direction = dataInputStream.readByte();
            this.team = dataInputStream.readByte();
            this.roleFlag = dataInputStream.readByte();
            // The character type byte selects which character loadCharacter builds, and its fields
            // then come from the same stream, so this order must match save.
            this.unit = MainCanvas.instance.gameData.loadCharacter(dataInputStream.readByte());
            this.unit.loadFrom(dataInputStream);
            this.controller = MainCanvas.instance.gameData.loadAi(this.unit.aiId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes in the order load reads. The returned array is always null, and any exception is
     * printed rather than passed on.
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

    private void initSprite() {
        // When Resources.isBlocked() is true nothing is set up and sprite stays null. setDirection
        // needs the sprite, so it runs after the sprite is cut from the character's map image into
        // 40×52 frames.
        if (!Resources.isBlocked()) {
            this.sprite = new Sprite(this.unit.getManImage().getImage(), 40, 52);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            setDirection(this.direction);
            this.attackSkill = MainCanvas.instance.gameData.loadSkill(this.unit.growth);
            this.controller = MainCanvas.instance.gameData.loadAi(this.unit.aiId);
        }
    }

    /**
     * False when the unit is dead or when any status has preventsAction set.
     */
    public final boolean canAct() {
        if (!isAlive()) {
            return false;
        }
        for (int i = 0; i < this.unit.statuses.size(); i++) {
            if (((StageObject) this.unit.statuses.elementAt(i)).preventsAction) {
                return false;
            }
        }
        return true;
    }

    public final boolean isAlive() {
        // Also false whenever Resources.isBlocked() is true, whatever the HP.
        return !Resources.isBlocked() && this.unit.getHp() > 0;
    }

    public final void clearSlot(int slot) {
        if (!Resources.isBlocked()) {
            // Empties the slot without shrinking the vector, so slot indices keep their meaning
            // for dropLoot's per-slot chances.
            this.unit.equipment.setElementAt(null, slot);
        }
    }

    /**
     * Counts only ChanceObjectDef entries; empty slots and ObjectDef entries are skipped.
     */
    public final int countEquipment() {
        int count = 0;
        for (int i = 0; i < this.unit.equipment.size(); i++) {
            if (this.unit.equipment.elementAt(i) instanceof ChanceObjectDef) {
                count++;
            }
        }
        return count;
    }

    public final Image getFaceImage() {
        // Loaded on first use from /images/face/ plus the unit's title, then cached in faceImage.
        if (this.faceImage == null) {
            this.faceImage = GameUtils.loadImage(new StringBuffer().append("/images/face/").append(this.unit.title).toString());
        }
        return this.faceImage;
    }

    /**
     * Relocates to the first free tile findFreeTile finds, with no animation.
     */
    public final void moveTo(byte x, byte y) {
        if (!Resources.isBusy()) {
            findFreeTile(x, y, this.map.mapSize);
        }
    }

    // 从 (x, y) 开始向四周寻找未被占用的可站立格子, depth 为剩余搜索深度
    private boolean findFreeTile(byte x, byte y, byte depth) {
        // Each dead end writes (0, 0) before it returns false. A later branch that succeeds
        // overwrites it, so (0, 0) sticks only when no branch within the depth finds a tile.
        if (depth == 0) {
            this.tileX = 0;
            this.tileY = 0;
            this.tileHeight = this.map.cellHeight(0, 0);
            return false;
        }
        boolean occupied = false;
        // The scan includes this unit when it is already in unitViews, so its own current tile
        // counts as taken.
        for (int i = 0; i < this.screen.unitViews.size(); i++) {
            BattleUnit battleUnit = (BattleUnit) this.screen.unitViews.elementAt(i);
            if (battleUnit.tileX == x && battleUnit.tileY == y) {
                occupied = true;
                break;
            }
        }
        // A tile qualifies when it exists, holds no unit, and walkableTopAt finds a surface to
        // stand on.
        if (!occupied && this.map.hasTileAt(x, y) && this.map.walkableTopAt(x, y) != null) {
            this.tileX = x;
            this.tileY = y;
            this.tileHeight = this.map.cellHeight(x, y);
            return true;
        }
        // Depth-first in the order +x, -x, -y, +y, so the result is the first free tile in that
        // order, not the nearest. With depth 3, (x+2, y) is tried before (x-1, y). Each call
        // branches four ways, so a blocked area can cost up to 4^depth calls.
        if (findFreeTile((byte) (x + 1), y, (byte) (depth - 1))) {
            return true;
        }
        if (findFreeTile((byte) (x - 1), y, (byte) (depth - 1))) {
            return true;
        }
        if (findFreeTile(x, (byte) (y - 1), (byte) (depth - 1))) {
            return true;
        }
        if (findFreeTile(x, (byte) (y + 1), (byte) (depth - 1))) {
            return true;
        }
        return false;
    }

    public final void takeTurn() {
        // Hands the turn to the BattleAi loaded for the character's aiId in initSprite or load.
        this.controller.act(this);
    }

    private void stepRight() {
        // Does nothing while Resources.isBusy() is true. Direction 0 moves each sub-step by (+4,
        // -2) px, so a flat step ends 20 px right and 10 px up.
        if (!Resources.isBusy()) {
            setDirection((byte) 0);
            int pixelX = getPixelX();
            int pixelY = getPixelY();
            int heightDiff;
            // The height difference from the current tile to the next picks the motion: 0 slides,
            // ±1 steps with a stepHeight lift or drop, and ±2 or more jumps, climbs or sinks
            // according to unit.evade. On those larger gaps, an evade value other than 0 or 1
            // leaves the unit where it is and keeps its tile.
            if ((heightDiff = this.map.heightDiff(this.tileX, this.tileY, this.tileX + 1, this.tileY)) == 0) {
                animateWalk(pixelX, pixelY, 4, -2);
                // Flat step: the tile changes after the slide, so during the frames the unit still
                // counts as standing on its old tile.
                this.tileX = (byte) (this.tileX + 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            } else if (heightDiff == 1) {
                // Sub-steps 1..6 come from animateStepUp, and the tile changes only after the last
                // one.
                for (int i = 1; i < 7; i++) {
                    animateStepUp(i, pixelX, pixelY, 4, -2);
                }
                this.tileX = (byte) (this.tileX + 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            } else if (heightDiff == -1) {
                for (int i = 1; i < 7; i++) {
                    // Going down one level, the tile switches just before sub-step 4, the first
                    // sub-step that draws the sprite at the lower height.
                    if (i == 4) {
                        this.tileX = (byte) (this.tileX + 1);
                        this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                    }
                    animateStepDown(i, pixelX, pixelY, 4, -2);
                }
            } else if (heightDiff >= 2) {
                // Jump: jumpCurve fits a parabola through the start, the end and an apex at the
                // middle x, heightDiff × stepHeight + 10 px above the start (heightDiff 2 with
                // stepHeight 8 gives 26 px up). x moves 2 px per frame and y is read from the
                // curve. The loop stops before the end, so the sprite snaps to the exact end
                // afterwards.
                if (this.unit.evade == 0) {
                    this.actionState = 4;
                    int endX = MapScene.isoXAlt(this.tileX + 1, this.tileY);
                    int endY = tileToPixelY(this.tileX + 1, this.tileY);
                    int apexX = (pixelX + endX) / 2;
                    int apexY = pixelY - heightDiff * MapScene.stepHeight - 10;
                    jumpCurve.fitCurve(pixelX, pixelY, endX, endY, apexX, apexY);
                    setIdleFrame();
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    // Holds the idle frame for 300 ms before frame 3 is shown for the flight, and
                    // again for 300 ms after landing.
                    GameUtils.sleepMillis(300);
                    this.sprite.setFrame(3);
                    while (pixelX < endX) {
                        this.sprite.setPosition(pixelX, pixelY);
                        this.screen.scrollTo(pixelX, pixelY);
                        pixelX += 2;
                        pixelY = jumpCurve.evaluate(pixelX);
                    }
                    setIdleFrame();
                    this.sprite.setPosition(endX, endY);
                    this.screen.scrollTo(endX, endY);
                    GameUtils.sleepMillis(300);
                    // The tile changes only after landing here, while the downward jump changes it
                    // in mid-air.
                    this.tileX = (byte) (this.tileX + 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                } else if (this.unit.evade == 1) {
                    animateClimb(heightDiff, pixelX, pixelY, 4, -2);
                    this.tileX = (byte) (this.tileX + 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                }
            } else if (heightDiff <= -2) {
                // Downward jump: the curve's third point is at the middle x and at the start
                // height, so the arc comes back to the starting height halfway before it falls to
                // the lower end.
                if (this.unit.evade == 0) {
                    this.actionState = 4;
                    int endX = MapScene.isoXAlt(this.tileX + 1, this.tileY);
                    int endY = tileToPixelY(this.tileX + 1, this.tileY);
                    int midX = (pixelX + endX) / 2;
                    jumpCurve.fitCurve(pixelX, pixelY, endX, endY, midX, pixelY);
                    setIdleFrame();
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    GameUtils.sleepMillis(300);
                    boolean tilePending = true;
                    this.sprite.setFrame(3);
                    while (pixelX < endX) {
                        // The tile changes once, as the sprite crosses the middle x; tilePending
                        // keeps it from repeating.
                        if (tilePending && pixelX >= midX) {
                            this.tileX = (byte) (this.tileX + 1);
                            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                            tilePending = false;
                        }
                        this.sprite.setPosition(pixelX, pixelY);
                        this.screen.scrollTo(pixelX, pixelY);
                        pixelX += 2;
                        pixelY = jumpCurve.evaluate(pixelX);
                    }
                    setIdleFrame();
                    this.sprite.setPosition(endX, endY);
                    this.screen.scrollTo(endX, endY);
                    GameUtils.sleepMillis(300);
                } else if (this.unit.evade == 1) {
                    animateSink(heightDiff, pixelX, pixelY, 4, -2);
                    this.tileX = (byte) (this.tileX + 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                }
            }
        }
    }

    private void stepLeft() {
        // Direction 1 moves each sub-step by (-4, +2) px. Unlike stepRight, the flat and
        // one-level-down cases change the tile before the slide, so the unit already counts as
        // standing on the new tile during every frame.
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
            // switches at sub-step 3, where animateStepUp lifts the sprite.
            for (int i = 0; i < 7; i++) {
                if (i == 3) {
                    this.tileX = (byte) (this.tileX - 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                }
                animateStepUp(i, pixelX, pixelY, -4, 2);
            }
        } else if (heightDiff == -1) {
            this.tileX = (byte) (this.tileX - 1);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            for (int i = 1; i < 7; i++) {
                animateStepDown(i, pixelX, pixelY, -4, 2);
            }
        } else if (heightDiff >= 2) {
            // Upward jump toward -x: frame 6 is held before take-off and frame 0 is shown in
            // flight, and the tile changes once the sprite passes apexX, the middle x.
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int endX = MapScene.isoXAlt(this.tileX - 1, this.tileY);
                int endY = tileToPixelY(this.tileX - 1, this.tileY);
                int apexX = (pixelX + endX) / 2;
                int apexY = pixelY - heightDiff * MapScene.stepHeight - 10;
                jumpCurve.fitCurve(pixelX, pixelY, endX, endY, apexX, apexY);
                this.sprite.setFrame(6);
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                boolean tilePending = true;
                this.sprite.setFrame(0);
                // x falls by 2 px per frame here, because the -x neighbour lies to the left on
                // screen.
                while (pixelX > endX) {
                    if (tilePending && pixelX <= apexX) {
                        this.tileX = (byte) (this.tileX - 1);
                        this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                        tilePending = false;
                    }
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX -= 2;
                    pixelY = jumpCurve.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(endX, endY);
                this.screen.scrollTo(endX, endY);
                GameUtils.sleepMillis(300);
            } else if (this.unit.evade == 1) {
                // The tile changes before the climb animation here, while stepRight changes it
                // afterwards.
                this.tileX = (byte) (this.tileX - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                animateClimb(heightDiff, pixelX, pixelY, -4, 2);
            }
        } else if (heightDiff <= -2) {
            // endX and endY are taken from the old tile's neighbour first, and the tile then
            // changes before the jump starts.
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int endX = MapScene.isoXAlt(this.tileX - 1, this.tileY);
                int endY = tileToPixelY(this.tileX - 1, this.tileY);
                this.tileX = (byte) (this.tileX - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                int midX = (pixelX + endX) / 2;
                jumpCurve.fitCurve(pixelX, pixelY, endX, endY, midX, pixelY);
                setIdleFrame();
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                this.sprite.setFrame(0);
                while (pixelX > endX) {
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX -= 2;
                    pixelY = jumpCurve.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(endX, endY);
                this.screen.scrollTo(endX, endY);
                GameUtils.sleepMillis(300);
            } else if (this.unit.evade == 1) {
                this.tileX = (byte) (this.tileX - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                animateSink(heightDiff, pixelX, pixelY, -4, 2);
            }
        }
    }

    private void stepUp() {
        // Direction 2 moves each sub-step by (-4, -2) px. Tile timing matches stepRight: the tile
        // changes after the slide, the climb, the sink or the landing of an upward jump, and
        // halfway through a one-level drop or a downward jump.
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
                animateStepUp(i, pixelX, pixelY, -4, -2);
            }
            this.tileY = (byte) (this.tileY - 1);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
        } else if (heightDiff == -1) {
            for (int i = 1; i < 7; i++) {
                if (i == 4) {
                    this.tileY = (byte) (this.tileY - 1);
                    this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                }
                animateStepDown(i, pixelX, pixelY, -4, -2);
            }
        } else if (heightDiff >= 2) {
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int endX = MapScene.isoXAlt(this.tileX, this.tileY - 1);
                int endY = tileToPixelY(this.tileX, this.tileY - 1);
                int apexX = (pixelX + endX) / 2;
                int apexY = pixelY - heightDiff * MapScene.stepHeight - 10;
                jumpCurve.fitCurve(pixelX, pixelY, endX, endY, apexX, apexY);
                setIdleFrame();
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                this.sprite.setFrame(3);
                // Screen x falls for a -y move, so the flight runs while pixelX > endX.
                while (pixelX > endX) {
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX -= 2;
                    pixelY = jumpCurve.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(endX, endY);
                this.screen.scrollTo(endX, endY);
                GameUtils.sleepMillis(300);
                this.tileY = (byte) (this.tileY - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            } else if (this.unit.evade == 1) {
                animateClimb(heightDiff, pixelX, pixelY, -4, -2);
                this.tileY = (byte) (this.tileY - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            }
        } else if (heightDiff <= -2) {
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int endX = MapScene.isoXAlt(this.tileX, this.tileY - 1);
                int endY = tileToPixelY(this.tileX, this.tileY - 1);
                int midX = (pixelX + endX) / 2;
                jumpCurve.fitCurve(pixelX, pixelY, endX, endY, midX, pixelY);
                setIdleFrame();
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                boolean tilePending = true;
                this.sprite.setFrame(3);
                while (pixelX > endX) {
                    if (tilePending && pixelX <= midX) {
                        this.tileY = (byte) (this.tileY - 1);
                        this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                        tilePending = false;
                    }
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX -= 2;
                    pixelY = jumpCurve.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(endX, endY);
                this.screen.scrollTo(endX, endY);
                GameUtils.sleepMillis(300);
            } else if (this.unit.evade == 1) {
                animateSink(heightDiff, pixelX, pixelY, -4, -2);
                this.tileY = (byte) (this.tileY - 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            }
        }
    }

    private void stepDown() {
        // Direction 3 moves each sub-step by (+4, +2) px. Tile timing matches stepLeft: the tile
        // changes before flat, one-level-down, climb, sink and downward-jump moves, at sub-step 3
        // when climbing one level, and at the middle x of an upward jump.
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
                animateStepUp(i, pixelX, pixelY, 4, 2);
            }
        } else if (heightDiff == -1) {
            this.tileY = (byte) (this.tileY + 1);
            this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
            for (int i = 1; i < 7; i++) {
                animateStepDown(i, pixelX, pixelY, 4, 2);
            }
        } else if (heightDiff >= 2) {
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int endX = MapScene.isoXAlt(this.tileX, this.tileY + 1);
                int endY = tileToPixelY(this.tileX, this.tileY + 1);
                int apexX = (pixelX + endX) / 2;
                int apexY = pixelY - heightDiff * MapScene.stepHeight - 10;
                jumpCurve.fitCurve(pixelX, pixelY, endX, endY, apexX, apexY);
                setIdleFrame();
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                this.sprite.setFrame(0);
                boolean tilePending = true;
                while (pixelX < endX) {
                    if (tilePending && pixelX >= apexX) {
                        this.tileY = (byte) (this.tileY + 1);
                        this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                        tilePending = false;
                    }
                    this.sprite.setPosition(pixelX, pixelY);
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX += 2;
                    pixelY = jumpCurve.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(endX, endY);
                this.screen.scrollTo(endX, endY);
                GameUtils.sleepMillis(300);
            } else if (this.unit.evade == 1) {
                this.tileY = (byte) (this.tileY + 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                animateClimb(heightDiff, pixelX, pixelY, 4, 2);
            }
        } else if (heightDiff <= -2) {
            if (this.unit.evade == 0) {
                this.actionState = 4;
                int endX = MapScene.isoXAlt(this.tileX, this.tileY + 1);
                int endY = tileToPixelY(this.tileX, this.tileY + 1);
                // The tile changes before the jump, and each frame places the sprite at the y read
                // straight from the curve.
                this.tileY = (byte) (this.tileY + 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                int midX = (pixelX + endX) / 2;
                jumpCurve.fitCurve(pixelX, pixelY, endX, endY, midX, pixelY);
                setIdleFrame();
                this.sprite.setPosition(pixelX, pixelY);
                this.screen.scrollTo(pixelX, pixelY);
                GameUtils.sleepMillis(300);
                this.sprite.setFrame(0);
                while (pixelX < endX) {
                    this.sprite.setPosition(pixelX, jumpCurve.evaluate(pixelX));
                    this.screen.scrollTo(pixelX, pixelY);
                    pixelX += 2;
                    pixelY = jumpCurve.evaluate(pixelX);
                }
                setIdleFrame();
                this.sprite.setPosition(endX, endY);
                this.screen.scrollTo(endX, endY);
                GameUtils.sleepMillis(300);
            } else if (this.unit.evade == 1) {
                this.tileY = (byte) (this.tileY + 1);
                this.tileHeight = this.map.cellHeight(this.tileX, this.tileY);
                animateSink(heightDiff, pixelX, pixelY, 4, 2);
            }
        }
    }

    private void setIdleFrame() {
        // Frame 7 for directions 0 and 2 and frame 6 for directions 1 and 3. The transform is left
        // as setDirection set it, so mirroring still applies.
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
     * Five positions, from start + 1×(dx, dy) to start + 5×(dx, dy); sub-step 0, the start itself,
     * is not drawn. With (4, -2) the sprite ends 20 px right and 10 px up.
     */
    private void animateWalk(int startX, int startY, int dx, int dy) {
        this.actionState = 1;
        for (int subStep = 1; subStep < 6; subStep++) {
            int x = startX + (dx * subStep);
            int y = startY + (dy * subStep);
            this.sprite.setPosition(x, y);
            this.screen.scrollTo(x, y);
        }
    }

    /**
     * Up to sub-step 2 the offset is subStep × (dx, dy). From 3 on it uses subStep-1 and lifts by
     * stepHeight, so sub-steps 2 and 3 share an offset and the sprite rises in place. With dx 4 and
     * subStep = 1..6 the x offsets are 4, 8, 8, 12, 16, 20: the same 20 px as a flat walk.
     */
    private void animateStepUp(int subStep, int startX, int startY, int dx, int dy) {
        this.actionState = 1;
        if (subStep >= 3) {
            int x = startX + (dx * (subStep - 1));
            int y = (startY + (dy * (subStep - 1))) - MapScene.stepHeight;
            this.sprite.setPosition(x, y);
            this.screen.scrollTo(x, y);
            return;
        }
        int x = startX + (dx * subStep);
        int y = startY + (dy * subStep);
        this.sprite.setPosition(x, y);
        this.screen.scrollTo(x, y);
    }

    /**
     * Like animateStepUp, but the repeated offset falls between sub-steps 3 and 4 and the sprite is
     * lowered by stepHeight. With dx 4 the x offsets are 4, 8, 12, 12, 16, 20.
     */
    private void animateStepDown(int subStep, int startX, int startY, int dx, int dy) {
        this.actionState = 1;
        if (subStep >= 4) {
            int x = startX + (dx * (subStep - 1));
            int y = (startY + (dy * (subStep - 1))) + MapScene.stepHeight;
            this.sprite.setPosition(x, y);
            this.screen.scrollTo(x, y);
            return;
        }
        int x = startX + (dx * subStep);
        int y = startY + (dy * subStep);
        this.sprite.setPosition(x, y);
        this.screen.scrollTo(x, y);
    }

    /**
     * First 4 × heightDiff frames rise in place by stepHeight/4 each, so the last rise frame stops
     * a quarter step short. Five sub-steps then slide at the full raised height. Worked example,
     * if stepHeight were 8 and heightDiff 2: the rise offsets are 0, -2, ..., -14, and the slide
     * runs 16 px up.
     */
    private void animateClimb(int heightDiff, int startX, int startY, int dx, int dy) {
        this.actionState = 1;
        for (int frame = 0; frame < (heightDiff << 2); frame++) {
            int x = startX;
            int y = startY - ((MapScene.stepHeight * frame) / 4);
            this.sprite.setPosition(x, y);
            this.screen.scrollTo(x, y);
        }
        for (int subStep = 1; subStep < 6; subStep++) {
            int x = startX + (dx * subStep);
            int y = (startY + (dy * subStep)) - (MapScene.stepHeight * heightDiff);
            this.sprite.setPosition(x, y);
            this.screen.scrollTo(x, y);
        }
    }

    /**
     * Mirror of animateClimb: five sliding sub-steps on the old level, then 4 × |heightDiff| frames
     * sinking stepHeight/4 each at the end x.
     */
    private void animateSink(int heightDiff, int startX, int startY, int dx, int dy) {
        this.actionState = 1;
        for (int subStep = 1; subStep < 6; subStep++) {
            int x = startX + (dx * subStep);
            int y = startY + (dy * subStep);
            this.sprite.setPosition(x, y);
            this.screen.scrollTo(x, y);
        }
        // The sinking frames stay at the fifth sub-step's position, start + 5×(dx, dy), and drop
        // by stepHeight/4 each; the last frame is a quarter step short of the full drop.
        for (int frame = 0; frame < (Math.abs(heightDiff) << 2); frame++) {
            int x = startX + (dx * 5);
            int y = (startY + (dy * 5)) + ((MapScene.stepHeight * frame) / 4);
            this.sprite.setPosition(x, y);
            this.screen.scrollTo(x, y);
        }
    }

    public final void faceTile(int x, int y) {
        // Does nothing while Resources.isBusy() is true; otherwise it turns toward the tile by the
        // rule in computeDirection.
        if (!Resources.isBusy()) {
            setDirection(directionTo(x, y));
        }
    }

    public final byte directionTo(int x, int y) {
        return computeDirection(this.tileX, this.tileY, x, y);
    }

    /**
     * The longer axis wins, and when |dx| equals |dy| the y axis wins. Worked: dx 2, dy -2 gives 2
     * (-y); dx 3, dy -2 gives 0 (+x). A zero offset keeps the current facing.
     */
    private byte computeDirection(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dx == 0 && dy == 0) {
            return this.direction;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                return 0;
            }
            if (dx < 0) {
                return 1;
            }
            if (dy < 0) {
                return 2;
            }
            if (dy > 0) {
                return 3;
            }
            return 0;
        } else if (dy < 0) {
            return 2;
        } else {
            if (dy > 0) {
                return 3;
            }
            if (dx > 0) {
                return 0;
            }
            if (dx < 0) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Frames 0..2 and 3..5 are the two drawn facings, and Sprite.TRANS_MIRROR makes
     * directions 0 and 3 their mirrors. The position is saved and restored because setTransform
     * moves the sprite to keep its reference pixel fixed.
     */
    public final void setDirection(byte newDirection) {
        this.direction = newDirection;
        int x = this.sprite.getX();
        int y = this.sprite.getY();
        switch (this.direction) {
            case 0:
                this.sprite.setFrame(frameCycle[this.frameIndex % 4] + 3);
                this.sprite.setTransform(Sprite.TRANS_MIRROR);
                break;
            case 1:
                this.sprite.setFrame(frameCycle[this.frameIndex % 4]);
                this.sprite.setTransform(Sprite.TRANS_NONE);
                break;
            case 2:
                this.sprite.setFrame(frameCycle[this.frameIndex % 4] + 3);
                this.sprite.setTransform(Sprite.TRANS_NONE);
                break;
            case 3:
                this.sprite.setFrame(frameCycle[this.frameIndex % 4]);
                this.sprite.setTransform(Sprite.TRANS_MIRROR);
                break;
        }
        this.sprite.setPosition(x, y);
    }

    /**
     * The argument is not read: the sprite always shows frame 1 unmirrored and keeps its position,
     * as in setDirection.
     */
    public final void setStandFrame(byte b) {
        int x = this.sprite.getX();
        int y = this.sprite.getY();
        this.sprite.setTransform(Sprite.TRANS_NONE);
        this.sprite.setFrame(1);
        this.sprite.setPosition(x, y);
    }

    public final void markReachable() {
        if (!Resources.isBusy()) {
            // Marks the start tile reachable, then floods with a budget of getLuck() + 1 and with
            // baseSpeed as the largest height gap one step may cross. tileState must be cleared
            // beforehand, because spreadReach prunes against the budgets already stored;
            // executePath and performAttack clear it.
            this.map.tileState[this.tileY][this.tileX][4] = 1;
            spreadReach((short) (this.unit.getLuck() + 1), this.unit.baseSpeed, this.tileX, this.tileY);
            // The tiles of other units are then unmarked, so allies passed through during the
            // flood cannot be chosen as destinations.
            for (int i = 0; i < this.screen.unitViews.size(); i++) {
                BattleUnit battleUnit;
                if (!(battleUnit = (BattleUnit) this.screen.unitViews.elementAt(i)).equals(this)) {
                    this.map.tileState[battleUnit.tileY][battleUnit.tileX][4] = 0;
                }
            }
        }
    }

    /**
     * Floods the move budget outward from (x, y). tileState[y][x] slots 0..3 hold the best budget
     * seen crossing each side (0 = +x, 1 = -x, 2 = -y, 3 = +y), and slot 4 marks the tile
     * reachable. A move writes the budget into the leaving side of this cell and into the facing
     * side of the neighbour, so planPath can later tell which side a tile was entered from.
     */
    public final void spreadReach(short budget, byte jump, int x, int y) {
        int cost;
        if (budget >= 0) {
            // The flood goes on only when budget beats the budget already stored on that side;
            // that pruning is what ends the recursion. scoreTileCost gives a cost only for an
            // existing neighbour, so the x±1 / y±1 indexing stays on the map. Worked: a budget of 4
            // over cost-1 tiles goes 4, 3, 2, 1 and stops, because a step needs budget strictly
            // above its cost. That is three tiles.
            if ((cost = scoreTileCost(x, y, x + 1, y, budget, jump)) >= 0 && budget > this.map.tileState[y][x][0]) {
                this.map.tileState[y][x][0] = budget;
                this.map.tileState[y][x + 1][1] = budget;
                this.map.tileState[y][x + 1][4] = 1;
                spreadReach((short) (budget - cost), jump, x + 1, y);
            }
            if ((cost = scoreTileCost(x, y, x - 1, y, budget, jump)) >= 0 && budget > this.map.tileState[y][x][1]) {
                this.map.tileState[y][x][1] = budget;
                this.map.tileState[y][x - 1][0] = budget;
                this.map.tileState[y][x - 1][4] = 1;
                spreadReach((short) (budget - cost), jump, x - 1, y);
            }
            if ((cost = scoreTileCost(x, y, x, y - 1, budget, jump)) >= 0 && budget > this.map.tileState[y][x][2]) {
                this.map.tileState[y][x][2] = budget;
                this.map.tileState[y - 1][x][3] = budget;
                this.map.tileState[y - 1][x][4] = 1;
                spreadReach((short) (budget - cost), jump, x, y - 1);
            }
            if ((cost = scoreTileCost(x, y, x, y + 1, budget, jump)) >= 0 && budget > this.map.tileState[y][x][3]) {
                this.map.tileState[y][x][3] = budget;
                this.map.tileState[y + 1][x][2] = budget;
                this.map.tileState[y + 1][x][4] = 1;
                spreadReach((short) (budget - cost), jump, x, y + 1);
            }
        }
    }

    /**
     * Scores every active tile by counter type against the target's facing. It keeps the first
     * tile with the highest score from which the attack skill's range reaches the target. Both loops
     * use tileState.length, so the map is scanned as a square. The result is the shared tileOut
     * array: copy it before the next call to this method or getNextTile.
     */
    public final byte[] chooseAttackTile(BattleUnit target, boolean z) {
        byte bestScore = -1;
        byte score;
        AreaShape range = this.attackSkill.getAreaShape();
        for (int y = 0; y < this.map.tileState.length; y++) {
            for (int x = 0; x < this.map.tileState.length; x++) {
                // A tile must be active, score strictly above the best so far, and put the target
                // inside the skill's area shape at the weapon's range. Ties keep the earlier tile
                // in row-major order.
                if (this.map.isTileActive(x, y) && (score = CombatResolver.getCounterType(computeDirection(x, y, target.tileX, target.tileY), target.direction)) > bestScore && range.isInRange(x, y, target.tileX, target.tileY, GameScreen.current.battlefield, this.unit.weapon.getRange())) {
                    bestScore = score;
                    tileOut[0] = (byte) x;
                    tileOut[1] = (byte) y;
                }
            }
        }
        if (bestScore >= 0) {
            return tileOut;
        }
        // Fallback when no active tile is in range: the unit's own tile and its Manhattan distance
        // to the target are the baseline, and the first active tile strictly nearer replaces it.
        // Worked: from (2, 4) with the target at (6, 4) the baseline is 4, so an active (4, 5) at
        // distance 3 wins.
        int bestDistance = 1000;
        if (Math.abs(target.tileX - this.tileX) + Math.abs(target.tileY - this.tileY) < 1000) {
            tileOut[0] = this.tileX;
            tileOut[1] = this.tileY;
            bestDistance = Math.abs(target.tileX - this.tileX) + Math.abs(target.tileY - this.tileY);
        }
        for (int y = 0; y < this.map.tileState.length; y++) {
            for (int x = 0; x < this.map.tileState.length; x++) {
                if (this.map.isTileActive(x, y) && (x != this.tileX || y != this.tileY) && Math.abs(target.tileX - x) + Math.abs(target.tileY - y) < bestDistance) {
                    tileOut[0] = (byte) x;
                    tileOut[1] = (byte) y;
                    bestDistance = Math.abs(target.tileX - x) + Math.abs(target.tileY - y);
                }
            }
        }
        return tileOut;
    }

    /**
     * Picks the neighbour opposite the facing; facing 0 (+x) gives (tileX - 1, tileY). When that
     * tile is off the map, the unit's own tile is returned.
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

    // 返回从 (fromX, fromY) 走到 (toX, toY) 的消耗, 不可通行时返回 -1
    private int scoreTileCost(int fromX, int fromY, int toX, int toY, int budget, int jump) {
        boolean passable = false;
        if (this.map.hasTileAt(toX, toY)) {
            passable = true;
            for (int i = 0; i < this.screen.unitViews.size(); i++) {
                BattleUnit battleUnit;
                // Only a unit on another team blocks, and only while ignoreBlock is false; an ally
                // leaves the tile passable.
                if ((battleUnit = (BattleUnit) this.screen.unitViews.elementAt(i)).tileX == toX && battleUnit.tileY == toY && !this.ignoreBlock && this.team != battleUnit.team) {
                    passable = false;
                    break;
                }
            }
        }
        if (passable) {
            StatSprite cell;
            int cost;
            if ((cell = this.map.walkableTopAt(toX, toY)) == null) {
                // With no surface to stand on, the cost is 10000, so only a budget above 10000
                // could enter.
                cost = 10000;
            } else {
                // A height gap of more than one level adds 1. Worked: getMoveCost 1 and a 2-level
                // climb give cost 2, so the step needs a budget of at least 3 and a jump of at
                // least 2.
                cost = (Math.abs(this.map.heightDiff(fromX, fromY, toX, toY)) > 1 ? 1 : 0) + cell.getMoveCost();
            }
            if (budget > cost && jump >= Math.abs(this.map.heightDiff(fromX, fromY, toX, toY))) {
                return cost;
            }
        }
        return -1;
    }

    public final void executePath(byte targetX, byte targetY) {
        // planPath reads the flood data, so it must run before clearTileState wipes it. The map
        // stays inactive while the steps play.
        planPath(targetX, targetY);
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
        // The cursor is moved to the tile where the walk ended.
        this.screen.cursor.col = this.tileX;
        this.screen.cursor.row = this.tileY;
    }

    /**
     * AI walk toward (x, y): marks the reachable tiles, then walks to the one nearest (x, y) by
     * Manhattan distance. The unit stays where it is when no reachable tile is nearer.
     */
    public final void walkToward(int x, int y) {
        markReachable();
        byte bestX = this.tileX;
        byte bestY = this.tileY;
        int best = Math.abs(x - bestX) + Math.abs(y - bestY);
        for (int row = 0; row < this.map.tileState.length; row++) {
            for (int col = 0; col < this.map.tileState.length; col++) {
                if (this.map.isTileActive(col, row) && Math.abs(x - col) + Math.abs(y - row) < best) {
                    bestX = (byte) col;
                    bestY = (byte) row;
                    best = Math.abs(x - col) + Math.abs(y - row);
                }
            }
        }
        executePath(bestX, bestY);
    }

    // 从目标格沿可达度最高的方向倒推回当前位置, 把每一步压入 pendingSteps
    final void planPath(byte x, byte y) {
        // Walks back from the target. The side with the highest stored budget is the side the
        // flood entered through, since a leaving side holds the cell's own smaller budget; this
        // holds while every step costs at least 1. Ties go to the lowest slot. spreadReach must
        // have run from the current tile and reached (x, y), because the loop ends only on
        // arriving at tileX/tileY.
        while (!(x == this.tileX && y == this.tileY)) {
            short[] cell = this.map.tileState[y][x];
            byte entrySide = 0;
            short best = cell[0];
            for (byte side = 0; side < 4; side++) {
                if (cell[side] > best) {
                    entrySide = side;
                    best = cell[side];
                }
            }
            // Worked: start (2, 4), target (4, 4). At (4, 4) side 1 holds the highest budget, so
            // code 0 (stepRight) is pushed and x becomes 3. The same happens at (3, 4) and x
            // reaches 2, and popping then gives two stepRight calls in order.
            TradeKey tradeKey = new TradeKey(x, y);
            pendingSteps.push(tradeKey);
            switch (entrySide) {
                case 0:
                    tradeKey.code = 1;
                    x = (byte) (x + 1);
                    break;
                case 1:
                    tradeKey.code = 0;
                    x = (byte) (x - 1);
                    break;
                case 2:
                    tradeKey.code = 3;
                    y = (byte) (y - 1);
                    break;
                case 3:
                    tradeKey.code = 2;
                    y = (byte) (y + 1);
                    break;
            }
        }
    }

    /**
     * Plays at most one queued step per call and returns false once the stack is empty, so a
     * caller can advance a path one step per loop.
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

    final void paint(Graphics graphics, int x, int y) {
        // With evade 1 the unit is drawn 5 px higher, here and in attack states 2 and 3.
        if (this.unit.evade == 1) {
            y -= 5;
        }
        if (this.actionState == 0) {
            // statusLevel sets the walk-cycle speed while standing: 0 changes the frame every 4
            // paints, 1 every 2 and 2 every 6. 4 freezes on the idle frame, and any other value
            // leaves the frame as it is.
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
            this.sprite.setPosition(x, y);
            this.sprite.paint(graphics);
        } else if (this.actionState == 1) {
            // The walk and jump code set map-space positions, so the scroll offset is added before
            // painting.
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
                // Attacking: the battle-image parts listed in the current step's hitBoxes are
                // drawn at the unit's tile position, not at the sprite's position.
                paintSprite(graphics, this.mainSprite, this.step.hitBoxes, pixelX, pixelY);
                paintOverlay(graphics, pixelX, pixelY);
                return;
            }
            if (this.actionState == 3) {
                int pixelX = getPixelX() + GameScreen.scrollX;
                int pixelY = getPixelY() + GameScreen.scrollY;
                if (this.unit.evade == 1) {
                    pixelY -= 5;
                }
                Sprite partSprite = this.attackSprite;
                ByteTriple[] parts = this.effectFrame.attackParts;
                int column = 0;
                switch (this.direction) {
                    case 0:
                        column = 1;
                        break;
                    case 1:
                        column = 0;
                        break;
                    case 2:
                        column = 1;
                        break;
                    case 3:
                        column = 0;
                        break;
                }
                // For an RGB value below 0x01000000, subtracting 16777216 wraps the top byte to
                // 0xFF; 0x00FF0000 becomes 0xFFFF0000, the same colour fully opaque.
                int tint = this.tintColor - 16777216;
                for (int i = 0; i < parts.length; i++) {
                    int drawX;
                    if (isFacingRight()) {
                        partSprite.setTransform(Sprite.TRANS_MIRROR);
                        drawX = pixelX + MapScene.tileWidth - partSprite.getWidth() - parts[i].second[column];
                    } else {
                        partSprite.setTransform(Sprite.TRANS_NONE);
                        drawX = parts[i].second[column] + pixelX;
                    }
                    int drawY = parts[i].third[column] + pixelY;
                    partSprite.setFrame(parts[i].first[column]);
                    // Each part is drawn alone at (0, 0) into the shared buffer, read back as
                    // ARGB, and then drawn at (drawX, drawY) with drawRGB; this round trip lets
                    // its pixels be recoloured.
                    partSprite.setPosition(0, 0);
                    bufferGraphics.fillRect(0, 0, 40, 52);
                    partSprite.paint(bufferGraphics);
                    snapshotBuffer.getRGB(pixelBuffer, 0, snapshotBuffer.getWidth(), 0, 0, snapshotBuffer.getWidth(), snapshotBuffer.getHeight());
                    partSprite.setPosition(drawX, drawY);
                    // Pixels still equal to opaque black 0xFF000000 from the fill become
                    // transparent. When this unit is active and the frame is marked tinted, every
                    // other pixel becomes one flat colour: the frames' flashColor when blocking,
                    // otherwise the tint.
                    for (int j = 0; j < pixelBuffer.length; j++) {
                        if (pixelBuffer[j] == -16777216) {
                            pixelBuffer[j] = 0;
                        } else if (this.active && this.effectFrame.tinted) {
                            if (this.blocking) {
                                pixelBuffer[j] = this.frames.flashColor;
                            } else {
                                pixelBuffer[j] = tint;
                            }
                        }
                    }
                    GameUtils.drawRGB(graphics, pixelBuffer, drawX, drawY, 40, 52);
                }
                paintOverlay(graphics, pixelX, pixelY);
                return;
            }
            if (this.actionState == 4) {
                this.sprite.move(GameScreen.scrollX, GameScreen.scrollY);
                this.sprite.paint(graphics);
            } else {
                if (this.actionState != 5) {
                    return;
                }
                // Each pass keeps the RGB of every non-background pixel and adds fadeAlpha as its
                // alpha, so alpha goes 0x00, 0x0F, ... 0xF0 over 17 passes. Once fadeAlpha reaches
                // 0xFF000000, the unit returns to state 0 and is drawn normally.
                if (this.fadeAlpha != -16777216) {
                    int alpha = this.fadeAlpha;
                    this.sprite.setPosition(0, 0);
                    bufferGraphics.fillRect(0, 0, 40, 52);
                    this.sprite.paint(bufferGraphics);
                    snapshotBuffer.getRGB(pixelBuffer, 0, snapshotBuffer.getWidth(), 0, 0, snapshotBuffer.getWidth(), snapshotBuffer.getHeight());
                    for (int i = 0; i < pixelBuffer.length; i++) {
                        if (pixelBuffer[i] == -16777216) {
                            pixelBuffer[i] = 0;
                        } else {
                            pixelBuffer[i] = (pixelBuffer[i] & 0xffffff) + alpha;
                        }
                    }
                    GameUtils.drawRGB(graphics, pixelBuffer, getPixelX() + GameScreen.scrollX, getPixelY() + GameScreen.scrollY, 40, 52);
                    this.fadeAlpha += 251658240;
                } else {
                    this.actionState = 0;
                    this.sprite.setPosition(x, y);
                    advanceFrame();
                    this.sprite.paint(graphics);
                }
            }
        }
        paintOverlay(graphics, this.sprite.getX(), this.sprite.getY());
    }

    private void paintOverlay(Graphics graphics, int x, int y) {
        // statusIndex is wrapped here as well, because statuses may have shrunk since advanceFrame
        // last moved it on.
        if (!this.unit.statuses.isEmpty()) {
            if (this.statusIndex >= this.unit.statuses.size()) {
                this.statusIndex = 0;
            }
            ((StageObject) this.unit.statuses.elementAt(this.statusIndex)).paint(graphics, x, y);
        }
    }

    /**
     * Draws the weapon sprite over the unit: state 2 uses the step's hurtBoxes and state 3 the
     * reaction frame's skillParts. Any other state draws nothing.
     */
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
     * Draws the skill name, or the item name when the action is itemSkill and not attackSkill.
     * Mode 0 draws the effect at the attacker and mode 1 at each target. Home and critical skills
     * draw it only on targets that are active and not counterAttackers.
     */
    final void paintEffect(Graphics graphics) {
        // Draws nothing outside state 2. In state 2 the name label is drawn whenever currentSkill
        // is set, before the effect sprite.
        if (this.actionState == 2) {
            if (this.currentSkill != null) {
                if (this.currentSkill.equals(this.attackSkill) || !this.currentSkill.equals(this.itemSkill)) {
                    MenuPainter.drawCenteredLabel(this.currentSkill.name, MainCanvas.shakedistance + 10);
                } else {
                    MenuPainter.drawCenteredLabel(this.activeItem.name, MainCanvas.shakedistance + 10);
                }
            }
            if (this.step.tier == 0) {
                int pixelX = getPixelX() + GameScreen.scrollX;
                int pixelY = getPixelY() + GameScreen.scrollY;
                paintSprite(graphics, this.effectSprite, this.step.moveBoxes, pixelX, pixelY);
            } else if (this.step.tier == 1) {
                for (int i = 0; i < this.targets.size(); i++) {
                    BattleUnit target;
                    int pixelX = (target = (BattleUnit) this.targets.elementAt(i)).getPixelX() + GameScreen.scrollX;
                    int pixelY = target.getPixelY() + GameScreen.scrollY;
                    if ((!this.currentSkill.equals(this.attackSkill) && !this.currentSkill.equals(this.criticalSkill))
                            || target.active && !target.blocking) {
                        paintSprite(graphics, this.effectSprite, this.step.moveBoxes, pixelX, pixelY);
                    }
                }
            }
        }
    }

    private void paintSprite(Graphics graphics, Sprite partSprite, ByteTriple[] parts, int x, int y) {
        if (partSprite != null) {
            // Directions 0 and 2 use column 1 of each part and directions 1 and 3 use column 0,
            // while 0 and 3 are mirrored, so two columns cover four facings. Mirroring reflects
            // the x offset across the tile: drawX = x + tileWidth - frame width - offset.
            int column = 0;
            switch (this.direction) {
                case 0:
                    column = 1;
                    break;
                case 1:
                    column = 0;
                    break;
                case 2:
                    column = 1;
                    break;
                case 3:
                    column = 0;
                    break;
            }
            for (int i = 0; i < parts.length; i++) {
                int drawX;
                if (isFacingRight()) {
                    partSprite.setTransform(Sprite.TRANS_MIRROR);
                    drawX = x + MapScene.tileWidth - partSprite.getWidth() - parts[i].second[column];
                } else {
                    partSprite.setTransform(Sprite.TRANS_NONE);
                    drawX = parts[i].second[column] + x;
                }
                int drawY = parts[i].third[column] + y;
                partSprite.setFrame(parts[i].first[column]);
                partSprite.setPosition(drawX, drawY);
                partSprite.paint(graphics);
            }
        }
    }

    /**
     * Fade-out over 17 frames of about 30 ms each; every frame renders the screen and then draws
     * the sprite with lower alpha. alphaDelta starts at 0 and drops by 0x0F000000 per frame, so
     * alpha goes 0xFF, 0xF0, ... 0x0F. Adding to the pixel assumes it is fully opaque; a lower
     * alpha would wrap.
     */
    private void paintFade(Graphics graphics) {
        int alphaDelta = 0;
        for (int frame = 0; frame < 17; frame++) {
            // Each frame renders the whole screen first and then draws the fading unit over it.
            // The loop blocks for 17 × 30 ms plus the render time.
            this.screen.renderFrame();
            this.sprite.setPosition(0, 0);
            bufferGraphics.fillRect(0, 0, 40, 52);
            this.sprite.paint(bufferGraphics);
            snapshotBuffer.getRGB(pixelBuffer, 0, snapshotBuffer.getWidth(), 0, 0, snapshotBuffer.getWidth(), snapshotBuffer.getHeight());
            for (int i = 0; i < pixelBuffer.length; i++) {
                if (pixelBuffer[i] == -16777216) {
                    pixelBuffer[i] = 0;
                } else {
                    pixelBuffer[i] = pixelBuffer[i] + alphaDelta;
                }
            }
            GameUtils.drawRGB(graphics, pixelBuffer, getPixelX() + GameScreen.scrollX, getPixelY() + GameScreen.scrollY, 40, 52);
            ((GameCanvas) this.screen.context).flushGraphics();
            alphaDelta -= 251658240;
            GameUtils.sleepMillis(30);
        }
    }

    private boolean isFacingRight() {
        // True for directions 0 and 3, the two that setDirection draws with TRANS_MIRROR.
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

    private void advanceFrame() {
        switch (this.direction) {
            case 0:
                this.sprite.setFrame(frameCycle[this.frameIndex] + 3);
                this.sprite.setTransform(Sprite.TRANS_MIRROR);
                break;
            case 1:
                this.sprite.setFrame(frameCycle[this.frameIndex]);
                this.sprite.setTransform(Sprite.TRANS_NONE);
                break;
            case 2:
                this.sprite.setFrame(frameCycle[this.frameIndex] + 3);
                this.sprite.setTransform(Sprite.TRANS_NONE);
                break;
            case 3:
                this.sprite.setFrame(frameCycle[this.frameIndex]);
                this.sprite.setTransform(Sprite.TRANS_MIRROR);
                break;
        }
        // frameTick counts calls modulo frameDelay, and when it wraps to 0 both the cycle index
        // and the status shown advance. With frameDelay 4 the walk frame changes every fourth
        // call, so a full 0, 1, 2, 1 cycle takes 16 calls.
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
     * The active/blocking pair drives the reaction and result branches. active alone takes
     * the full effect, and active with blocking takes the reduced counter handling.
     * deactivate leaves blocking as it is.
     */
    public final void activate() {
        this.active = true;
        this.blocking = false;
    }

    public final void deactivate() {
        this.active = false;
    }

    public final void activateBlocking() {
        // Skipped entirely while Resources.isBlocked() is true.
        if (!Resources.isBlocked()) {
            this.active = true;
            this.blocking = true;
        }
    }

    /**
     * An attack or critical skill returns the target's base damage, itemSkill returns 100,
     * category 0 returns 3, category 1 returns 100, and anything else -1.
     */
    public final int getMatchupBonus(BattleUnit target, Skill skill) {
        // The category is picked in this order: attack or critical skill, then itemSkill, then
        // rank 0, then rank 1. A skill that is both attackSkill and itemSkill therefore counts as
        // category 0.
        byte category;
        if (skill.equals(this.attackSkill) || skill.equals(this.criticalSkill)) {
            category = 0;
        } else if (skill.equals(this.itemSkill)) {
            category = 3;
        } else if (skill.rank == 0) {
            category = 1;
        } else if (skill.rank == 1) {
            category = 2;
        } else {
            category = -1;
        }
        // Category 0 returns the target's weapon range, category 1 returns 3, categories 2 and 3
        // return 100, and -1 (any other rank) returns -1.
        switch (category) {
            case 0:
                return target.unit.weapon.getRange();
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
     * blocking.
     */
    public final void attackWithItem(Skill skill, Vector targetUnits, int targetX, int targetY, ObjectDef item) {
        for (int i = targetUnits.size() - 1; i >= 0; i--) {
            BattleUnit target;
            (target = (BattleUnit) targetUnits.elementAt(i)).active = true;
            target.blocking = false;
        }
        performAttack(skill, targetUnits, targetX, targetY, item);
    }

    public final void attack(Skill skill, Vector targetUnits, int targetX, int targetY) {
        // With no item, performAttack settles the results through applyResults. A null skill makes
        // it a basic attack with the trait and critical rolls.
        performAttack(skill, targetUnits, targetX, targetY, null);
    }

    private void performAttack(Skill skill, Vector targetUnits, int targetX, int targetY, ObjectDef item) {
        boolean bloodRoll;
        boolean charmRoll;
        boolean stealRoll;
        this.activeItem = item;
        Sprite flashSprite = null;
        this.targets = targetUnits;
        boolean bloodSword = false;
        boolean charm = false;
        boolean steal = false;
        // A null skill means a basic attack. Each of three traits is searched in traits, and every
        // entry matching the trait's name rolls randomInt(100) < 20, stopping at the first
        // success. These rolls and the critical check happen only here; a given skill never
        // triggers them.
        if (skill == null) {
            PlayerCharacter playerCharacter = this.unit;
            int bloodIndex = 0;
            while (true) {
                if (bloodIndex >= playerCharacter.traits.size()) {
                    bloodRoll = false;
                    break;
                } else if (playerCharacter.traits.elementAt(bloodIndex).equals(RoleTemplate.traitNames[1]) && GameUtils.randomInt(100) < 20) {
                    bloodRoll = true;
                    break;
                } else {
                    bloodIndex++;
                }
            }
            bloodSword = bloodRoll;
            int charmIndex = 0;
            while (true) {
                if (charmIndex >= playerCharacter.traits.size()) {
                    charmRoll = false;
                    break;
                } else if (playerCharacter.traits.elementAt(charmIndex).equals(RoleTemplate.traitNames[3]) && GameUtils.randomInt(100) < 20) {
                    charmRoll = true;
                    break;
                } else {
                    charmIndex++;
                }
            }
            charm = charmRoll;
            int stealIndex = 0;
            while (true) {
                if (stealIndex >= playerCharacter.traits.size()) {
                    stealRoll = false;
                    break;
                } else if (playerCharacter.traits.elementAt(stealIndex).equals(RoleTemplate.traitNames[7]) && GameUtils.randomInt(100) < 20) {
                    stealRoll = true;
                    break;
                } else {
                    stealIndex++;
                }
            }
            steal = stealRoll;
            BattleUnit firstTarget = (BattleUnit) targetUnits.elementAt(0);
            // The critical check uses only the first target: the attacker's magic power minus the
            // target's, plus weapon stun, must reach randomInt(100). Worked: 30 - 20 + 5 = 15, so
            // a roll of 15 or less is a critical.
            this.flashing = (this.unit.getMagicPower() - firstTarget.unit.getMagicPower()) + this.unit.weapon.stun >= GameUtils.randomInt(100);
            if (this.flashing) {
                flashSprite = GameUtils.loadSprite("/images/title/flash.png", 5, 1);
                // A critical swaps in a second skill, looked up by unit.power, as criticalSkill.
                // Later checks compare against both it and attackSkill.
                this.criticalSkill = MainCanvas.instance.gameData.loadSkill(this.unit.baseMagic);
                skill = this.criticalSkill;
            } else {
                skill = this.attackSkill;
            }
        } else {
            this.flashing = false;
        }
        // currentSkill remains set after the attack ends; paintEffect reads it only in state 2.
        this.currentSkill = skill;
        // The attacker turns toward the aimed tile before any attack frame is drawn.
        faceTile(targetX, targetY);
        StageData effectAttack = MainCanvas.instance.gameData.loadEffectAttack(skill.effectId & 0xff);
        Image battleImage = this.unit.getManImage().getAltImage();
        // The battle image is cut into 12 equal frames for paint state 2.
        this.mainSprite = new Sprite(battleImage, battleImage.getWidth() / 12, battleImage.getHeight());
        Vector loadedWeapons = new Vector();
        this.skillSprite = this.unit.weapon.getSprite(loadedWeapons);
        for (int i = 0; i < this.targets.size(); i++) {
            BattleUnit target;
            Image targetImage = (target = (BattleUnit) this.targets.elementAt(i)).unit.getManImage().getAltImage();
            // Target kinds 1, 2, 4 and 5 reuse the target's map sprite with its baseEvade effect.
            // Other kinds load the battle image cut into 12 frames and pick the reaction by state:
            // blocking uses initialSkill, active initialAgility, and the rest initialGuard.
            if (this.currentSkill.kind == 1 || this.currentSkill.kind == 4 || this.currentSkill.kind == 2 || this.currentSkill.kind == 5) {
                target.attackSprite = target.sprite;
                target.frames = MainCanvas.instance.gameData.loadEffectDefine(target.unit.baseEvade);
            } else {
                if (target.active) {
                    if (target.blocking) {
                        target.frames = MainCanvas.instance.gameData.loadEffectDefine(target.unit.initialSkill);
                    } else {
                        target.frames = MainCanvas.instance.gameData.loadEffectDefine(target.unit.initialAgility);
                    }
                } else {
                    target.frames = MainCanvas.instance.gameData.loadEffectDefine(target.unit.initialGuard);
                }
                target.attackSprite = new Sprite(targetImage, targetImage.getWidth() / 12, targetImage.getHeight());
            }
            // Each target's weapon sprite and the skill's tint are prepared here for paint state 3
            // and paintSkill.
            target.skillSprite = target.unit.weapon.getSprite(loadedWeapons);
            target.tintColor = this.currentSkill.value;
        }
        // Source of the effect sprite: a weapon attack builds the path from the weapon's variant
        // and level, an item uses its imagePath, and any other skill uses the effect's name; in
        // each case effectAttack.level is the frame count. A missing image in the last case leaves
        // effectSprite null, which paintSprite skips.
        if (skill.equals(this.attackSkill) || skill.equals(this.criticalSkill)) {
            Weapon weapon = this.unit.weapon;
            byte frameCount = effectAttack.level;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("/images/effect/");
            stringBuffer.append(weapon.variant);
            stringBuffer.append(weapon.level);
            stringBuffer.append(".png");
            this.effectSprite = GameUtils.loadSprite(stringBuffer.toString(), frameCount, 1);
        } else if (item != null) {
            byte frameCount = effectAttack.level;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("/images/effect/");
            stringBuffer.append(item.imagePath);
            this.effectSprite = GameUtils.loadSprite(stringBuffer.toString(), frameCount, 1);
        } else {
            Image effectImage = GameUtils.loadImage(new StringBuffer().append("/images/effect/").append(effectAttack.name).toString());
            if (effectImage == null) {
                this.effectSprite = null;
            } else {
                this.effectSprite = new Sprite(effectImage, effectImage.getWidth() / effectAttack.level, effectImage.getHeight());
            }
        }
        if (flashSprite != null) {
            // Critical flash: one frame per frame-sequence entry, drawn 13 px left of and 14 px
            // above the sprite, 30 ms apart.
            for (int i = 0; i < flashSprite.getFrameSequenceLength(); i++) {
                this.screen.renderFrame();
                flashSprite.setPosition(this.sprite.getX() - 13, this.sprite.getY() - 14);
                flashSprite.paint(this.screen.graphics);
                flashSprite.nextFrame();
                ((GameCanvas) this.screen.context).flushGraphics();
                GameUtils.sleepMillis(30);
            }
        }
        // State 2 is entered only after every sprite is loaded and the flash has played.
        this.actionState = 2;
        if (this.flashing) {
            Display.getDisplay(GameMIDlet.instance).vibrate(500);
        }
        this.map.active = false;
        if (bloodSword) {
            // The blood trait costs 5% of max HP with integer division: with 250 max HP the unit
            // loses 12.
            this.unit.changeHp(-this.unit.getMaxHp() * 5 / 100);
            MenuPainter.flashMessage("嗜血剑", new StringBuffer().append("仑吾剑吸取了").append(this.unit.name).append("的鲜血！对敌人造成更大的伤害！").toString(), 1500);
        }
        if (charm) {
            MenuPainter.flashMessage("魅惑", new StringBuffer().append(this.unit.name).append("散发的女性魅力让敌人陷入了混乱！").toString(), 1500);
        }
        playEffects(effectAttack, targetUnits, targetX, targetY, false);
        // The per-target images loaded for this attack are dropped right after the animation,
        // before the results are settled.
        for (int i = 0; i < targetUnits.size(); i++) {
            BattleUnit target;
            (target = (BattleUnit) targetUnits.elementAt(i)).frames = null;
            target.attackSprite = null;
            target.skillSprite = null;
            target.unit.weapon.sprite = null;
            target.unit.getManImage().altImage = null;
        }
        // Items skip applyResults. Category 0 shows and applies hpChange, or mpChange when
        // hpChange is 0, and every item then runs applyEffects on each target. An item brings no
        // damage multipliers, experience or loot.
        if (item != null) {
            Sprite numberSprite = GameUtils.loadSprite("/images/title/number_2.png", 10, 1);
            for (int i = 0; i < targetUnits.size(); i++) {
                BattleUnit target = (BattleUnit) targetUnits.elementAt(i);
                if (item.category == 0) {
                    if (item.hpChange != 0) {
                        MenuPainter.animateNumber(numberSprite, item.hpChange, target.getPixelX() + GameScreen.scrollX, target.getPixelY() + GameScreen.scrollY);
                        target.unit.changeHp(item.hpChange);
                    } else {
                        MenuPainter.animateNumber(numberSprite, item.mpChange, target.getPixelX() + GameScreen.scrollX, target.getPixelY() + GameScreen.scrollY);
                        target.unit.changeMp(item.mpChange);
                    }
                }
                item.applyEffects(target.unit);
            }
        } else {
            applyResults(skill, targetUnits, bloodSword, charm, steal);
        }
        // Clears everything loaded for this attack, criticalSkill and itemSkill included, so
        // each attack must set itemSkill again. System.gc() then asks the VM to reclaim the
        // images.
        this.map.clearTileState();
        this.actionState = 0;
        this.mainSprite = null;
        this.attackSprite = null;
        this.skillSprite = null;
        this.effectSprite = null;
        this.unit.weapon.sprite = null;
        this.unit.getManImage().altImage = null;
        this.criticalSkill = null;
        this.itemSkill = null;
        System.gc();
    }

    private void playEffects(StageData effectAttack, Vector targetUnits, int targetX, int targetY, boolean z) {
        // Each entry is one animation step shown for at least step.weight ms: the render time is
        // measured and only the rest is slept. Worked: weight 120 with a 40 ms render sleeps 80
        // ms, and a 150 ms render sleeps nothing.
        for (int stepIndex = 0; stepIndex < effectAttack.entries.length; stepIndex++) {
            this.step = effectAttack.entries[stepIndex];
            long timeNow = Resources.timeNow();
            this.screen.renderFrame();
            ((GameCanvas) this.screen.context).flushGraphics();
            long timeNow2 = Resources.timeNow();
            int wait;
            if ((wait = this.step.weight - (int) (timeNow2 - timeNow)) > 0) {
                GameUtils.sleepMillis(wait);
            }
            // At step index tier, a projectile crosses from attacker to target in 10 positions, or
            // from target to attacker when rank is 0. It is skipped for weapon type 1 or when the
            // effect is not visible.
            if (effectAttack.tier == stepIndex) {
                this.effectActive = true;
                if (this.unit.weapon.type != 1 && effectAttack.visible) {
                    int fromX;
                    int fromY;
                    int toX;
                    int toY;
                    if (effectAttack.rank == 0) {
                        fromX = MapScene.isoX(targetX, targetY) + GameScreen.scrollX;
                        fromY = this.map.isoY(targetX, targetY, this.map.cellHeight(targetX, targetY)) + GameScreen.scrollY;
                        toX = MapScene.isoX(this.tileX, this.tileY) + GameScreen.scrollX;
                        toY = this.map.isoY(this.tileX, this.tileY, this.map.cellHeight(this.tileX, this.tileY)) + GameScreen.scrollY;
                    } else {
                        fromX = MapScene.isoX(this.tileX, this.tileY) + GameScreen.scrollX;
                        fromY = this.map.isoY(this.tileX, this.tileY, this.map.cellHeight(this.tileX, this.tileY)) + GameScreen.scrollY;
                        toX = MapScene.isoX(targetX, targetY) + GameScreen.scrollX;
                        toY = this.map.isoY(targetX, targetY, this.map.cellHeight(targetX, targetY)) + GameScreen.scrollY;
                    }
                    // Integer division by 10, with i from 0 to 9, stops short of the end: a 95 px
                    // span gives stepX 9 and positions 0 to 81.
                    int stepX = (toX - fromX) / 10;
                    int stepY = (toY - fromY) / 10;
                    for (int i = 0; i < 10; i++) {
                        this.effectSprite.setPosition(fromX + (i * stepX), fromY + (i * stepY));
                        // The map skips paintEffect while effectActive, so the trail is drawn here.
                        this.screen.renderFrame();
                        this.effectSprite.paint(this.screen.graphics);
                        ((GameCanvas) this.screen.context).flushGraphics();
                        GameUtils.sleepMillis(30);
                    }
                }
            }
            this.effectActive = false;
            // At step index flags, each target in turn is brought into view and plays its
            // reaction.
            if (effectAttack.flags == stepIndex) {
                Sprite blockSprite = GameUtils.loadSprite("/images/title/block.png", 3, 1);
                Sprite duckSprite = GameUtils.loadSprite("/images/title/duck.png", 3, 1);
                for (int i = 0; i < targetUnits.size(); i++) {
                    BattleUnit target = (BattleUnit) targetUnits.elementAt(i);
                    this.screen.cursor.col = target.tileX;
                    this.screen.cursor.row = target.tileY;
                    this.screen.cursor.elevation = target.tileHeight;
                    // The camera goal is the cursor's clamped screen position, and the loop below
                    // waits frame by frame until both scroll axes are within 10 px of it.
                    int clampX = this.screen.clampX(this.screen.cursor.getScreenX(this.map));
                    int clampY = this.screen.clampY(this.screen.cursor.getScreenY(this.map));
                    this.map.active = false;
                    // 等待镜头移动到目标附近
                    do {
                        this.screen.waitFrame();
                    } while (Math.abs(GameScreen.scrollX - clampX) >= 10 || Math.abs(GameScreen.scrollY - clampY) >= 10);
                    // Reactions: a blocking target plays its frames with block.png, another active
                    // target only plays frames, and an inactive one plays frames with duck.png.
                    // For target kinds 0 and 3 the defender turns first.
                    if (target.active) {
                        if (target.blocking) {
                            if (target.unit.sawThrough) {
                                MenuPainter.flashMessage("心眼", new StringBuffer().append(target.unit.name).append("看穿了敌人的攻击！").toString(), 1500);
                            }
                            if (this.currentSkill.kind == 0 || this.currentSkill.kind == 3) {
                                target.turnToward(this);
                            }
                            target.playFrames(target.frames);
                            MenuPainter.animateLetters(blockSprite, target.getPixelX() + GameScreen.scrollX, target.getPixelY() + GameScreen.scrollY);
                        } else {
                            target.playFrames(target.frames);
                        }
                    } else {
                        if (this.currentSkill.kind == 0 || this.currentSkill.kind == 3) {
                            target.turnToward(this);
                        }
                        target.playFrames(target.frames);
                        MenuPainter.animateLetters(duckSprite, target.getPixelX() + GameScreen.scrollX, target.getPixelY() + GameScreen.scrollY);
                    }
                    // The reaction resources are released for each target once its reaction has
                    // played.
                    target.frames = null;
                    target.skillSprite = null;
                }
            }
        }
    }

    private void applyResults(Skill skill, Vector targetUnits, boolean bloodSword, boolean charm, boolean steal) {
        // Three digit sprites: number_1 for normal damage, number_2 for healing and number_3 for
        // critical damage.
        Sprite damageDigits = GameUtils.loadSprite("/images/title/number_1.png", 10, 1);
        Sprite healDigits = GameUtils.loadSprite("/images/title/number_2.png", 10, 1);
        Sprite criticalDigits = GameUtils.loadSprite("/images/title/number_3.png", 10, 1);
        // exp is summed over all targets and granted once at the end. bonus carries over between
        // passes, so a blocking or inactive target uses the bonus set by an earlier target, or 0
        // for the first.
        int exp = 0;
        int bonus = 0;
        for (int i = 0; i < targetUnits.size(); i++) {
            BattleUnit target;
            if ((target = (BattleUnit) targetUnits.elementAt(i)).active) {
                // Multipliers stack in this order: critical ×3/2, then +15%, then the
                // blocking cut. Worked: 40 → 60 → 69 → 13.
                if (this.flashing) {
                    target.damage = target.damage * 3 / 2;
                }
                if (bloodSword) {
                    target.damage += target.damage * 15 / 100;
                }
                if (charm) {
                    target.unit.addStatus((byte) 6);
                }
                if (steal) {
                    // Steal takes the last non-empty equipment slot. It adds an ObjectDef to the
                    // party as a thing or a ChanceObjectDef as equipment, then empties the slot,
                    // so at most one item is taken per target.
                    for (int slot = target.unit.equipment.size() - 1; slot >= 0; slot--) {
                        Object stolen;
                        if ((stolen = target.unit.equipment.elementAt(slot)) != null) {
                            MenuPainter.flashMessage("盗取", new StringBuffer().append(this.unit.name).append("在攻击时以极快的速度盗取了敌人的物品！").toString(), 1500);
                            if (stolen instanceof ObjectDef) {
                                ObjectDef item = (ObjectDef) stolen;
                                GameScreen.current.partyList.addThing(item.kind, (byte) 1);
                                MenuPainter.showMessageAt(new StringBuffer().append("获得物品").append(stolen.toString()).toString(), GameUtils.centerY(20));
                            } else if (stolen instanceof ChanceObjectDef) {
                                ChanceObjectDef equipment = (ChanceObjectDef) stolen;
                                GameScreen.current.partyList.addEquipment(equipment.kind, (byte) 1);
                                MenuPainter.showMessageAt(new StringBuffer().append("获得装备").append(stolen.toString()).toString(), GameUtils.centerY(20));
                            }
                            target.unit.equipment.setElementAt(null, slot);
                            break;
                        }
                    }
                }
                if (target.blocking) {
                    // A blocking target takes a fifth of the damage, as (d << 1) / 10; 57 becomes
                    // 11.
                    target.damage = (target.damage << 1) / 10;
                    target.unit.changeHp(-target.damage);
                    if (skill.kind == 0 || skill.kind == 3) {
                        if (this.flashing) {
                            MenuPainter.animateNumber(criticalDigits, target.damage, target.sprite.getX(), target.sprite.getY());
                        } else {
                            MenuPainter.animateNumber(damageDigits, target.damage, target.sprite.getX(), target.sprite.getY());
                        }
                    }
                    // Blocking: rate is bonus + 2, plus 30 on a kill. Worked at equal level
                    // (factor 100) with bonus 0: 100 × 2 / 100 = 2 exp, or 32 on a kill.
                    int levelBonus = 1 * getLevelBonus(target);
                    int rate = bonus + 2;
                    if (!target.isAlive()) {
                        rate += 30;
                        // On a kill, loot is rolled and the unit is removed from the battle screen
                        // before its fade plays.
                        dropLoot(this, target);
                        GameScreen.current.battleScreen.removeUnit(target);
                        target.paintFade(this.screen.graphics);
                    }
                    exp += levelBonus * rate / 100;
                } else {
                    if (skill.kind == 0 || skill.kind == 3 || skill.kind == 2 || skill.kind == 5) {
                        // effectKind picks the effect: 0 adds HP, 1 removes HP, 2 adds MP, 3
                        // removes MP. Only target kinds 0, 2, 3 and 5 change HP or MP here.
                        switch (target.effectKind) {
                            case 0:
                                target.unit.changeHp(target.damage);
                                MenuPainter.animateNumber(healDigits, target.damage, target.sprite.getX(), target.sprite.getY());
                                break;
                            case 1:
                                target.unit.changeHp(-target.damage);
                                if (this.flashing) {
                                    MenuPainter.animateNumber(criticalDigits, target.damage, target.sprite.getX(), target.sprite.getY());
                                    break;
                                }
                                MenuPainter.animateNumber(damageDigits, target.damage, target.sprite.getX(), target.sprite.getY());
                                break;
                            case 2:
                                target.unit.changeMp(target.damage);
                                MenuPainter.animateNumber(healDigits, target.damage, target.sprite.getX(), target.sprite.getY());
                                break;
                            case 3:
                                target.unit.changeMp(-target.damage);
                                if (this.flashing) {
                                    MenuPainter.animateNumber(criticalDigits, target.damage, target.sprite.getX(), target.sprite.getY());
                                    break;
                                }
                                MenuPainter.animateNumber(damageDigits, target.damage, target.sprite.getX(), target.sprite.getY());
                                break;
                        }
                    }
                    // removeStatusIf(true) runs on the attacker, not the target. After it, the
                    // skill's effects and the target's equipment chance effects apply to the
                    // target.
                    this.unit.removeStatusIf(true);
                    skill.applyEffects(target.unit);
                    for (int slot = 0; slot < target.unit.equipment.size(); slot++) {
                        Object entry;
                        if ((entry = target.unit.equipment.elementAt(slot)) != null && entry instanceof ChanceObjectDef) {
                            ((ChanceObjectDef) entry).applyChanceEffects(target.unit);
                        }
                    }
                    // bonus by target count and skill. With a single target: 5 for the basic
                    // attack, 10 for rank 0, 15 for rank 1 except kinds 1, 2, 4 and 5, which get
                    // 10, and 1 otherwise. With several targets: 3, 8 and 10, else 1.
                    if (targetUnits.size() == 1) {
                        if (skill.equals(this.attackSkill)) {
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
                    } else if (skill.equals(this.attackSkill)) {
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
                    // rate is bonus, plus 30 on a kill by the basic attack or by a rank 0 or 1
                    // skill. Worked: one level above the target (factor 50), single-target basic
                    // attack that kills: 50 × 35 / 100 = 17.
                    int levelBonus = 1 * getLevelBonus(target);
                    int rate = bonus;
                    if (!target.isAlive()) {
                        if (!skill.equals(this.attackSkill)) {
                            switch (skill.rank) {
                                case 0:
                                    rate += 30;
                                    break;
                                case 1:
                                    rate += 30;
                                    break;
                            }
                        } else {
                            rate += 30;
                        }
                        dropLoot(this, target);
                        GameScreen.current.battleScreen.removeUnit(target);
                        target.paintFade(this.screen.graphics);
                    }
                    exp += levelBonus * rate / 100;
                }
            } else {
                // An inactive target gives factor × (bonus + 1) / 100 and takes no damage here.
                exp += 1 * getLevelBonus(target) * (bonus + 1) / 100;
            }
            // Kinds 0 and 3 turn each target to face the attacker afterwards.
            if (skill.kind == 0 || skill.kind == 3) {
                target.turnToward(this);
            }
        }
        // Only a living unit with roleFlag -1 gains the summed exp.
        if (this.roleFlag == -1 && isAlive()) {
            this.unit.gainExp(exp, this);
        }
    }

    // 我方击败敌方时, 按装备栏位概率掉落一件物品
    private void dropLoot(BattleUnit attacker, BattleUnit defeated) {
        // Runs only when a -1 unit defeats a unit whose flag is not -1. Slots are tried from last
        // to first, each with its own threshold on randomInt(100), from > 70 for slot 5 to > 96
        // for slot 0; slots above 5 never drop. The first success adds one item to the party and
        // returns, so at most one item drops per defeat.
        if (attacker.roleFlag == -1 && defeated.roleFlag != -1) {
            for (int slot = defeated.unit.equipment.size() - 1; slot >= 0; slot--) {
                Object item;
                if ((item = defeated.unit.equipment.elementAt(slot)) != null) {
                    int roll = GameUtils.randomInt(100);
                    boolean drop;
                    switch (slot) {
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
                        if (item instanceof ObjectDef) {
                            partyData.addThing(((ObjectDef) item).kind, (byte) 1);
                        } else if (item instanceof ChanceObjectDef) {
                            partyData.addEquipment(((ChanceObjectDef) item).kind, (byte) 1);
                        }
                        if (item instanceof ObjectDef) {
                            MenuPainter.showMessageAt(new StringBuffer().append("获得物品").append(item.toString()).toString(), GameUtils.centerY(20));
                            return;
                        }
                        MenuPainter.showMessageAt(new StringBuffer().append("获得装备").append(item.toString()).toString(), GameUtils.centerY(20));
                        return;
                    }
                }
            }
        }
    }

    private void turnToward(BattleUnit attacker) {
        // Takes the opposite of the attacker's facing, swapping 0 with 1 and 2 with 3, so the
        // defender looks back along the line of the attack.
        switch (attacker.direction) {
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

    private int getLevelBonus(BattleUnit target) {
        // Percent factor from the level gap. At equal level it is 100; 1..4 levels above the
        // target give 50, 25, 10 and 5, and 5 or more give 0. 1..3 levels below give 120, 130 and
        // 140, and 4 or more give 150.
        int levelGap = this.unit.getLevel() - target.unit.getLevel();
        if (levelGap >= 0) {
            switch (levelGap) {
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
            switch (levelGap) {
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

    private void playFrames(EffectDefine effectDef) {
        // Blocks while playing. State 3 makes paint draw effectFrame, which advances one frame per
        // render with 30 ms between frames, then the unit returns to state 0.
        this.actionState = 3;
        for (int i = 0; i < effectDef.frames.length; i++) {
            this.effectFrame = effectDef.frames[i];
            this.screen.renderFrame();
            ((GameCanvas) this.screen.context).flushGraphics();
            GameUtils.sleepMillis(30);
        }
        this.actionState = 0;
    }

    private int tileToPixelY(int x, int y) {
        // The jump end points use this same helper, so a landing matches the position getPixelY
        // reports for the new tile.
        return this.map.isoYOfCell(x, y) - 31;
    }

    public final int getPixelX() {
        // Position from the tile alone, ignoring any animation in progress; attack, effect and
        // fade drawing use it.
        return MapScene.isoXAlt(this.tileX, this.tileY);
    }

    public final int getPixelY() {
        return tileToPixelY(this.tileX, this.tileY);
    }
}
