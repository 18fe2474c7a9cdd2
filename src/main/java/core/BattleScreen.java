/*
 * Runs one turn-based tactical battle on a MIDP GameCanvas. runBattle steps through game.unitViews
 * by activeIndex. Player units (team -1) get a map cursor and then a four-icon command wheel,
 * while units on team 0 or above scroll the view to themselves and act through takeTurn. endTurn
 * ticks statuses, runs layerB events and, when activeIndex wraps, starts a new round; removeUnit
 * keeps activeIndex valid when units leave mid-round. Each pop-up menu runs its own render, flush
 * and key-poll loop on the shared canvas. saveGame writes six records of "battlerms3", and
 * loadGame must read records 5 and 6 in the order they were written.
 */
package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import unnamed.StageObject;
import unnamed.AreaShape;
import unnamed.ChanceObjectDef;
import unnamed.RoleTemplate;
import unnamed.ObjectDef;
import unnamed.Resources;
import unnamed.PlayerCharacter;
import unnamed.Skill;
import unnamed.ItemList;

/**
 * Holds the battle's mutable state. Every loop here blocks the calling thread, sleeping about 30
 * ms between key polls, until the battle or menu it runs is over.
 */
public final class BattleScreen {
	/**
	 * Owner of the shared battle objects: battlefield, cursor, graphics and unitViews, whose order
	 * is the turn order and into which activeIndex points.
	 */
	private GameScreen game;

	/** Battlefield map scene and its layers. */
	private MapScene battle;

	/** Host canvas used for key polling and screen flushes. */
	MainCanvas canvas;

	/** Tile cursor for map navigation and target selection. */
	private SelectionCursor cursor;

	/** Primary rendering context for battle visuals and sprites. */
	Graphics graphics;

	/** Teams taking part in the battle. */
	public Vector teams = new Vector();

	/** Units of the player's side (team -1). */
	private Vector playerUnits = new Vector();

	/** When true, the battle loop keeps running the free cursor menu instead of taking turns. */
	private boolean cancelled;

	/** Resolves and previews the current attack or skill. */
	public CombatResolver pendingAction = new CombatResolver();

	/**
	 * Win text shown on the conditions page of showMainMenu and saved in record 5; its length is
	 * written as a single byte.
	 */
	public String[] winConditions = new String[0];

	public String[] loseConditions = new String[0];

	/**
	 * Round counter: endTurn raises it each time activeIndex wraps to 0, and it is saved and
	 * restored as a short.
	 */
	public short turn = 1;

	/**
	 * Position in game.unitViews of the unit whose turn it is. getActiveUnit indexes with it
	 * unchecked, so it must stay below unitViews.size(); endTurn moves it forward and removeUnit
	 * repairs it after a removal.
	 */
	private int activeIndex;

	/**
	 * Set by removeUnit when the unit whose turn it is leaves: 1 when the next unit slid into
	 * activeIndex, 2 when it was the last one and activeIndex wrapped to 0. endTurn then does not
	 * step past a unit that has not acted.
	 */
	private byte actorRemoved;

	/**
	 * Cleared when the player quits from the system menu or when endTurn ends the battle; both
	 * runBattle's loop and the command wheel stop on it.
	 */
	public boolean running = true;

	/** True unless the battle was restored from a save; enables the intro. */
	private boolean introPending = true;

	/** When set, battle data is released on exit. */
	public boolean battleOver = false;
	
	/**
	 * The eight slot arrays give per-frame offsets, from the acting unit's sprite, of command
	 * icons 1 to 4 (top, left, right, bottom). Frames 0 to 5 open the wheel and 6 to 8 close it,
	 * and every icon starts and ends at (9, 19). Frame 5 equals the resting spots used by the
	 * command loop: icon 1 at (9, -8), icon 2 at (-18, 19), icon 3 at (37, 19) and icon 4 at (9,
	 * 46).
	 */
	private byte[] slotX1 = { 9, 4,  -1,  1,  10, 9, 9, 9, 9 };

	private byte[] slotY1 = { 19,15, 11, -2,  -9,  -8, 0,9, 19 };

	private byte[] slotX4 = { 9, 17, 21,18,  8, 9, 9, 9, 9 };

	private byte[] slotY4 = { 19, 26,30, 43, 47, 46, 36,27, 19 };

	private byte[] slotX2 = { 9, 3, -2, -15, -19,-18,-9,1,9 };

	private byte[] slotY2 = { 19, 28, 32,  29, 18,  19, 19,19,19 };

	private byte[] slotX3 = { 9, 17, 22,  31, 38,  37,28,16,9 };

	private byte[] slotY3 = { 19,  13,  9,  16, 20, 19, 19,19,19 };

	/** Targets of the last normal attack, reused for a second strike. */
	private Vector selectedUnits = new Vector();

	static {
		String[] codes = {
				"1234123421",
				"14231423"
		};
	}

	/**
	 * Copies references out of game, so game.battlefield, context, cursor and graphics must be set
	 * before this runs; later replacements in game are not seen here.
	 */
	public BattleScreen (GameScreen game)
	{
		StringBuffer sb = new StringBuffer();
		this.game = game;

		battle = game.battlefield;
		canvas = game.context;
		cursor = game.cursor;
		graphics= game.graphics;
	}

	/** Bubble sorts units by descending speed. */
	private static void sortBySpeed(Vector vector)
	{
		boolean swapped = true;

		// Stops after the first pass with no swap. Only a strictly slower left unit is swapped, so
		// units of equal speed keep their relative order: speeds 3, 5a, 5b become 5a, 5b, 3 after
		// one pass, and the second pass swaps nothing.
		for(int pass = 0; pass < vector.size() - 1 && swapped; ++ pass) {
			swapped = false;
			for(int idx = 0; idx < vector.size() - pass - 1; ++ idx) {
				BattleUnit left;
				BattleUnit right;

				left = (BattleUnit) vector.elementAt(idx);
				right = (BattleUnit) vector.elementAt(idx + 1);

				if (left.unit.getSpeed() < right.unit.getSpeed()) {
					vector.setElementAt(left, idx + 1);
					vector.setElementAt(right, idx);
					swapped = true;
				}
			}
		}
	}

	public final void collectPlayerUnits()
	{
		// Team -1 units in turn order, read from GameScreen.current rather than game. runBattle
		// calls this once before its loop, and the party list page of showMainMenu reads the
		// result.
		playerUnits.removeAllElements();

		for(int i = 0; i < GameScreen.current.unitViews.size(); ++ i) {
			BattleUnit unit;

			unit = (BattleUnit) GameScreen.current.unitViews.elementAt(i);
			if (unit.team == -1) {
				playerUnits.addElement(unit);
			}
		}

		return;
	}

	/**
	 * Returns the team whose id equals teamId. It returns null when none matches or
	 * Resources.isBlocked() is true.
	 */
	public final ItemList getTeam(int teamId)
	{
		ItemList team;

		team = null;
		if (Resources.isBlocked()) {
			return null;
		}

		// Matches on each ItemList's index field, not on its position in teams.
		for(int i = 0; i < teams.size(); ++ i) {
			team = (ItemList) teams.elementAt(i);
			if (team.index == teamId) {
				return team;
			}
		}

		return null;
	}

	/**
	 * Main battle loop: runs each unit's turn in order until the battle ends.
	 */
	final void runBattle()
	{
		BattleUnit currentUnit;

		// Only a fresh battle resets layerA and sorts by speed; after loadGame, the saved unit
		// order and activeIndex from record 5 are kept as they are.
		if (introPending) {
			battle.layerA.reset();
			sortBySpeed(game.unitViews);
		}

		collectPlayerUnits();
		// The intro runs only for a fresh battle that is still running after setup, and shows
		// frame 0 of the start banner.
		if (introPending && running) {
			playIntro(0);
		}

		// Each pass handles one turn attempt: free-cursor mode, a player turn, a computer turn, or
		// a unit that cannot act.
		while(running) {
			battle.layerA = null;
			battle.layerC = null;

			// Free-cursor mode, set when the player backs out of a unit's first menu. Each pass
			// only runs runCommandMenu and ignores its result, so a tile pick does nothing here;
			// another -7 clears cancelled and hands the turn back to the active unit.
			if (cancelled) {
				runCommandMenu();
				continue;
			}

			currentUnit = getActiveUnit();
			// A unit that cannot act goes straight to endTurn below.
			if (currentUnit.canAct()) {
				// Putting the cursor on the actor makes the player menu start at the unit and
				// gives the computer branch the screen position to scroll to.
				cursor.col = currentUnit.tileX;
				cursor.row = currentUnit.tileY;
				cursor.elevation = currentUnit.tileHeight;

				if (currentUnit.team == -1) {
					boolean acted;
					currentUnit.markReachable();

					// Tile, height and facing are kept so that backing out of the command wheel
					// puts the unit back where it stood before walking.
					byte x = currentUnit.tileX;
					byte y = currentUnit.tileY;
					byte height = currentUnit.tileHeight;
					byte direction = currentUnit.direction;
					// Result 1 means a tile was picked and stored in cursor.lastCol and lastRow; 0
					// means the menu was left with -7 or by quitting through the system menu.
					byte menuResult = runCommandMenu();

					if (menuResult == 1) {
						// Walks to the tile picked in the cursor menu.
						currentUnit.executePath(cursor.lastCol, cursor.lastRow);

						Sprite commandSprite;
						int elapsed;
						
						commandSprite = currentUnit.sprite;
						int currentOption = 0;

						// runCommandMenu set this true; it stays false while the wheel is shown.
						battle.active = false;

						// Drops the key still registered from the tile pick so the wheel does not
						// react to it at once.
						canvas.clearKeyResult();
						// “普通攻击”、“技能”等四个选项逐个出现的动画
						for(int frame = 0; frame < 6; ++ frame) {
							elapsed = game.renderFrame();
							game.drawCommandIcon(1, commandSprite.getX() + slotX1[frame], commandSprite.getY() + slotY1[frame]);
							game.drawCommandIcon(2, commandSprite.getX() + slotX2[frame], commandSprite.getY() + slotY2[frame]);
							game.drawCommandIcon(3, commandSprite.getX() + slotX3[frame], commandSprite.getY() + slotY3[frame]);
							game.drawCommandIcon(4, commandSprite.getX() + slotX4[frame], commandSprite.getY() + slotY4[frame]);

							((GameCanvas) canvas).flushGraphics();
							if (50 > elapsed) {
								GameUtils.sleepMillis(50 - elapsed);
							}
						}

						// Each pass redraws the four icons at rest, highlights currentOption with
						// icon 0, shows its label in a marquee above the soft keys, then handles
						// one key state.
						commandLoop:
						while (true) {
							if (running) {
								game.renderFrame();

								game.drawCommandIcon(1, commandSprite.getX() + 9, commandSprite.getY() - 8);
								game.drawCommandIcon(2, commandSprite.getX() - 18, commandSprite.getY() + 19);
								game.drawCommandIcon(3, commandSprite.getX() + 37, commandSprite.getY() + 19);
								game.drawCommandIcon(4, commandSprite.getX() + 9, commandSprite.getY() + 46);

								switch(currentOption) {
								case 0:
									game.drawCommandIcon(0, commandSprite.getX() + 9, commandSprite.getY() - 8);
									MenuPainter.drawMarquee(game.panelBuffer, game.panelGraphics, "普通攻击", MainCanvas.canvasOffsetLeft, MainCanvas.canvasHeight - MenuPainter.softKeySprite.getHeight() - game.panelBuffer.getHeight()); // show selected command label
									break;
								case 1:
									game.drawCommandIcon(0, commandSprite.getX() - 18, commandSprite.getY() + 19);
									MenuPainter.drawMarquee(game.panelBuffer, game.panelGraphics, "选择技能", MainCanvas.canvasOffsetLeft, MainCanvas.canvasHeight - MenuPainter.softKeySprite.getHeight() - game.panelBuffer.getHeight()); // show selected command label
									break;
								case 2:
									game.drawCommandIcon(0, commandSprite.getX() + 37, commandSprite.getY() + 19);
									MenuPainter.drawMarquee(game.panelBuffer, game.panelGraphics, "选择道具", MainCanvas.canvasOffsetLeft, MainCanvas.canvasHeight - MenuPainter.softKeySprite.getHeight() - game.panelBuffer.getHeight()); // show selected command label
									break;
								case 3:
									game.drawCommandIcon(0, commandSprite.getX() + 9, commandSprite.getY() + 46);
									MenuPainter.drawMarquee(game.panelBuffer, game.panelGraphics, "待命", MainCanvas.canvasOffsetLeft, MainCanvas.canvasHeight - MenuPainter.softKeySprite.getHeight() - game.panelBuffer.getHeight()); // show selected command label
									break;
								default:
									break;
								}

								((GameCanvas) canvas).flushGraphics();
								// Directions pick an option outright instead of cycling: up gives
								// 0 (attack, top icon), left 1 (skill), right 2 (item) and down 3
								// (wait), matching where each icon sits.
								switch(canvas.getKeyStates()) {
								// -7 leaves the switch and the running block, falling through to
								// the closing animation with acted false, the same exit taken once
								// running turns false.
								case -7:
									break;
								case -5: {
									BattleUnit actor = getActiveUnit();
									boolean done;

									switch (currentOption) {
									case 0: {
										boolean attacked;
										// selectedUnits keeps the original targets because the
										// counterattack below refills cursor.candidates, and the
										// second strike must hit the first set.
										selectedUnits.removeAllElements();
										canvas.clearKeyResult();
										if (cursor.runSelection(actor, actor.attackSkill)) {
											for(int i = 0; i < cursor.candidates.size(); ++ i) {
												BattleUnit target;
												(target = (BattleUnit) cursor.candidates.elementAt(i)).effectKind = 1;
												selectedUnits.addElement(target);
											}

											// processTurn prepares the preview for this attack and
											// showBattleChoice shows it at y 55; a false answer
											// counts as no attack and the wheel stays open.
											pendingAction.processTurn(actor, cursor.candidates, actor.attackSkill);
											if (pendingAction.showBattleChoice(MainCanvas.canvasOffsetLeft, 55, actor, cursor.candidates)) {
												game.waitFrame();
												actor.attack(null, cursor.candidates, cursor.col, cursor.row);

												// the defender strikes back if it is still alive
												if (pendingAction.activeUnit != null && pendingAction.activeUnit.isAlive()) {
													// The counter uses the defender's own attackSkill
													// area, marked from the defender toward the
													// attacker's tile, and strikes only when
													// collectTargets finds at least one unit in it.
													AreaShape effect = pendingAction.activeUnit.attackSkill.getAreaShape();
													effect.markDirectional(pendingAction.activeUnit, pendingAction.activeUnit.attackSkill, actor.tileX, actor.tileY);
													GameScreen.current.cursor.collectTargets(pendingAction.activeUnit, pendingAction.activeUnit.attackSkill);
													if (!cursor.candidates.isEmpty()) {
														for(int i = 0; i < cursor.candidates.size(); ++ i) {
															((BattleUnit) cursor.candidates.elementAt(i)).effectKind = 1;
														}
														pendingAction.activeUnit.attack(null, cursor.candidates, actor.tileX, actor.tileY);
													}
												}

												// A second strike needs rollSecondAttack() to
												// succeed and the first originally selected target
												// to be alive; it attacks selectedUnits at
												// cursor.col and cursor.row.
												if (actor.unit.rollSecondAttack() && ((BattleUnit) selectedUnits.firstElement()).isAlive()) {
													MenuPainter.flashMessage("二次攻击", actor.unit.name + "再度使出第二次攻击！", 1500);
													actor.attack(null, selectedUnits, cursor.col, cursor.row);
												}
												attacked = true;
											} else {
												attacked = false;
											}
										} else {
											attacked = false;
										}

										// The turn ends once the attack happened and the battle
										// goes on. A living actor then picks its facing, and
										// cancelling that choice does not undo the turn.
										if (attacked && running) {
											if (actor.isAlive()) {
												showTargetMenu(actor);
											}
											done = true;
											break;
										}
										done = false;
										break;
									}
									case 1:
										if (showSkillMenu(actor) && running) {
											if (actor.isAlive()) {
												showTargetMenu(actor);
											}
											done = true;
											break;
										}
										done = false;
										break;
									case 2:
										if (showItemMenu(actor) && running) {
											if (actor.isAlive()) {
												showTargetMenu(actor);
											}
											done = true;
											break;
										}
										done = false;
										break;
									// Waiting ends the turn only when a facing is confirmed; -7 in
									// the facing menu returns to the wheel.
									case 3:
										done = showTargetMenu(actor) && running;
										break;
									default:
										done = false;
										break;
									}

									if (done) {
										acted = true;
										break commandLoop;
									}

									// A cancelled or refused command clears keys and redraws the
									// wheel with the same option highlighted.
									canvas.clearKeyResult();
									GameUtils.sleepMillis(30);
									continue;
								}
								case -4:
									currentOption = 2;
									GameUtils.sleepMillis(30);
									continue;
								case -3:
									currentOption = 1;
									GameUtils.sleepMillis(30);
									continue;
								case -2:
									currentOption = 3;
									GameUtils.sleepMillis(30);
									continue;
								case -1:
									currentOption = 0;
									GameUtils.sleepMillis(30);
									continue;
								default:
									GameUtils.sleepMillis(30);
									continue;
								}
							}

							// Closing frames 6 to 8 draw the icons back to the unit before its
							// position is restored.
							playSpriteAnim(commandSprite);
							acted = false;
							break;
						}

						// Without an action, the unit returns to its saved tile, height and
						// facing, and endTurn is not called, so the same unit starts again on the
						// next pass.
						if (!acted) {
							currentUnit.tileX = x;
							currentUnit.tileY = y;
							currentUnit.tileHeight = height;
							currentUnit.setDirection(direction);
						} else {
							endTurn();
						}
					} else if (menuResult == 0) {
						// Backing out enters the free-cursor mode handled at the top of the loop.
						cancelled = true;
					} else if (menuResult == 2 && showMainMenu()) {
						running = false;
						game.finished = true;
						continue;
					}

				} else if (currentUnit.team >= 0) {
					// scroll the view to the acting unit
					int destX = game.clampX(cursor.getScreenX(battle));
					int destY = game.clampY(cursor.getScreenY(battle));

					battle.active = false;
					// Waits frame by frame until both scroll offsets are within 10 px of the
					// clamped target; with target 75, scrollX 84 (9 px off) is close enough, while
					// 85 keeps waiting.
					do {
						game.waitFrame();
					} while(Math.abs(GameScreen.scrollX - destX) >= (10) || Math.abs(GameScreen.scrollY - destY) >= (10));

					// Units on team 0 and up act through takeTurn() with no menu.
					currentUnit.takeTurn();

					endTurn();
				}
			} else {
				endTurn();
			}

			// Tile state left by menus and targeting is cleared after every pass, whichever branch
			// ran.
			battle.clearTileState();
		}

		// Only when battleOver is set are teams dropped, data caches cleared and map regions
		// reloaded before layerC is reset.
		if (battleOver) {
			this.teams.removeAllElements();

			MainCanvas.instance.gameData.clearCaches();
			System.gc();

			battle.reloadRegions();
			battle.layerC.reset();
		}

		System.gc();
	}

	/**
	 * Plays the battle intro: slides the start_win banner in, holds it,
	 * then slides it out again.
	 */
	public final void playIntro(int frameIndex)
	{
		int animSpeed;
		Sprite bannerSprite;
		Image banner;
		Graphics bannerGraphics;
		int[] pixels;
		int frame;

		// Two-frame strip, and frameIndex picks which frame is shown.
		bannerSprite = GameUtils.loadSprite("/images/title/start_win.png", 2, 1);
		// frameIndex picks which of the two strip frames is shown; runBattle passes 0.
		bannerSprite.setFrame(frameIndex);
		banner = Image.createImage(bannerSprite.getWidth(), bannerSprite.getHeight());
		bannerGraphics = banner.getGraphics();

		pixels = new int[banner.getWidth() * banner.getHeight()];
		// Eleven steps of a tenth of the banner height each: a 60 px banner moves in 6 px steps
		// from offset 60 down to 0; a 45 px one uses 4 px steps from 40, so 5 rows show at first.
		animSpeed = banner.getHeight() / 10;

		for(frame = 10; frame >= 0; --frame) {
			// The buffer is cleared in the Graphics default colour, black, as no colour is ever
			// set on bannerGraphics. The sprite is then painted lower by frame * animSpeed, so the
			// part below the buffer is clipped.
			bannerGraphics.fillRect(0, 0, banner.getWidth(), banner.getHeight());
			bannerSprite.setPosition(0, frame * animSpeed);
			bannerSprite.paint(bannerGraphics);
			banner.getRGB(pixels, 0, banner.getWidth(), 0, 0, banner.getWidth(), banner.getHeight());
			
			// opaque black becomes transparent
			for(int p = 0; p < pixels.length; ++p) {
				// The black background and any pure black in the art are skipped, because drawRGB
				// is called with processAlpha true.
				if (pixels[p] == 0xFF000000) {
					pixels[p] = 0x00000000;
				}
			}

			game.renderFrame();
			graphics.drawRGB(pixels, 0, banner.getWidth(), GameUtils.centerX(banner.getWidth()), GameUtils.centerY(banner.getHeight()), banner.getWidth(), banner.getHeight(), true);
			
			((GameCanvas) game.context).flushGraphics();
			GameUtils.sleepMillis(30);
		}

		// Holds the fully shown banner for two seconds with nothing redrawn.
		GameUtils.sleepMillis(2000);

		// Slides out by running the offsets back up from 0 to 10 * animSpeed.
		for(frame = 0; frame <= 10; ++frame) {
			bannerGraphics.fillRect(0, 0, banner.getWidth(), banner.getHeight());
			bannerSprite.setPosition(0, frame * animSpeed);
			bannerSprite.paint(bannerGraphics);
			banner.getRGB(pixels, 0, banner.getWidth(), 0, 0, banner.getWidth(), banner.getHeight());
			
			// opaque black becomes transparent
			for(int p = 0; p < pixels.length; ++p) {
				if (pixels[p] == 0xFF000000) {
					pixels[p] = 0x00000000;
				}
			}

			game.renderFrame();
			graphics.drawRGB(pixels, 0, banner.getWidth(), GameUtils.centerX(banner.getWidth()), GameUtils.centerY(banner.getHeight()), banner.getWidth(), banner.getHeight(), true);
			
			((GameCanvas) game.context).flushGraphics();
			GameUtils.sleepMillis(30);
		}

		System.gc();
	}

	/** Free cursor over the map: shows unit info and routes command choices. */
	private byte runCommandMenu()
	{
		// Returns 1, with cursor.lastCol and lastRow set, when fire lands on an accepted tile.
		// Returns 0 on -7 or after quitting through the system menu. Every other key loops.
		canvas.clearKeyResult();

		cursor.state = 1;
		battle.active = true;
		while (true) {
			game.renderFrame();

			BattleUnit hoveredUnit;
			// A unit on the tile shows its stats in the top strip, with tile details below at y
			// 32; an empty walkable tile shows its details at the top instead.
			if ((hoveredUnit = getUnitAt(cursor.col, cursor.row)) != null) {
				drawUnitInfo(hoveredUnit, MainCanvas.canvasOffsetLeft, 0);
				battle.tileTopObject(cursor.col, cursor.row).paintDetails(graphics, game.numberSprite, MainCanvas.canvasOffsetLeft, 32, false);
			} else if (battle.walkableTopAt(cursor.col, cursor.row) != null){
				battle.tileTopObject(cursor.col, cursor.row).paintDetails(graphics, game.numberSprite, MainCanvas.canvasOffsetLeft, 0, true);
			}

			((GameCanvas) canvas).flushGraphics();
			
			switch(canvas.getKeyStates()) {
			// -7 also leaves free-cursor mode. During a unit's turn, runBattle turns this 0 into
			// cancelled = true; in free-cursor mode it hands the turn back.
			case -7:
				cancelled = false;
				return 0;
			case -6: // context menu
				if (showMainMenu()) {
					running = false;
					game.finished = true;
					return 0;
				}
				break;
			case -5: { // select the unit under the cursor
				StatSprite topObject;
				// Fire only accepts a tile that isTileActive reports and whose top StatSprite has
				// a non-zero type; the pick is copied to lastCol and lastRow for executePath.
				if (battle.isTileActive(cursor.col, cursor.row) && ((topObject = battle.tileTopObject(cursor.col, cursor.row)) != null && topObject.type != 0)) {
					cursor.lastCol = cursor.col;
					cursor.lastRow = cursor.row;
					return 1;
				}
				break;
			}
			case -4:
				// Arrow keys move the cursor one tile; bounds are handled inside the
				// SelectionCursor move methods.
				cursor.moveRight(1);
				break;
			case -3:
				cursor.moveLeft(1);
				break;
			case -2:
				cursor.moveDown(1);
				break;
			case -1:
				cursor.moveUp(1);
				break;
			// '#' offers a save after a confirm; key 0 opens the shop and key 3 the hovered unit's
			// detail panel.
			case Canvas.KEY_POUND:
				if (MenuPainter.confirm("是否存档？")) {
					saveGame();
				}
				break;
			case Canvas.KEY_NUM0:
				new MenuScreen(this).runShopMenu(game);
				break;
			case Canvas.KEY_NUM1:
				// With MainCanvas.isPirated set, key 1 zeroes the hovered unit's HP and takes it
				// out of the turn order through removeUnit, and key 7 only runs the garbage
				// collector.
				if (MainCanvas.isPirated && hoveredUnit != null) {
					hoveredUnit.unit.setHp(0);
					removeUnit(hoveredUnit);
				}
				break;
			case Canvas.KEY_NUM3:
				if (hoveredUnit != null) {
					game.drawDetailPanel(hoveredUnit);
				}
				break;
			case Canvas.KEY_NUM7:
				if (MainCanvas.isPirated) {
					System.gc();
				}
				break;
			default:
				break;
			}

			GameUtils.sleepMillis(30);
		}
	}

	/** Ends the current unit's turn; starts a new round when every unit has acted. */
	private void endTurn()
	{
		boolean noPlayerUnits;
		BattleUnit unit;
		StageObject status;
		Sprite healNumberSprite;

		// The battle ends below once no team -1 unit remains or game.finished is already set.
		// Enemy losses only set event-status bit 1 before the per-turn events run, so a layerB
		// event (status condition 0, action "overbattle") can win the battle.
		noPlayerUnits = true;
		// The scan stops at the first team -1 unit; with none left, control falls to the end and
		// the battle ends.
		for(int i = 0; i < game.unitViews.size(); ++ i) {
			BattleUnit candidate;

			candidate = (BattleUnit) game.unitViews.elementAt(i);
			if (candidate.team == -1) {
				noPlayerUnits = false;
				break;
			}
		}

		// Per-turn upkeep runs only while a player unit remains and nothing has finished the
		// battle.
		if (!noPlayerUnits && !game.finished) {
			for(int i = 0; i < game.unitViews.size(); ++ i) {
				unit = (BattleUnit) game.unitViews.elementAt(i);

				// advance every status effect by one step
				for(int j = 0; j < unit.unit.statuses.size(); ++ j) {
					status = (StageObject) unit.unit.statuses.elementAt(j);
					// Statuses count up at every turn end, not once per round: every unit's
					// statuses advance whenever any unit finishes its turn.
					++status.counter;
					status.update(unit);
					// update removes a unit whose HP ran out: its other statuses stop, and the
					// unit that slid into this index still ticks.
					if (game.unitViews.indexOf(unit) < 0) {
						--i;
						break;
					}
				}

				// Runs for every unit at each turn end, including one just removed by a status.
				unit.unit.setSawThrough(false);
			}

			if (noEnemiesLeft()) {
				battle.layerB.bits |= 1;
			}
			battle.layerB.reset();

			// Example with units A, B, C and activeIndex 1: if B was removed during its turn, C
			// already sits at index 1 and actorRemoved 1 blocks the increment. If C at index 2 was
			// removed, activeIndex is already 0 with actorRemoved 2, which forces the new round
			// below.
			if (actorRemoved == 0) {
				++activeIndex;
			}
			// The digit strip for heal numbers is loaded on every call, whether or not anyone
			// regenerates.
			healNumberSprite = GameUtils.loadSprite("/images/title/number_2.png", 10, 1);

			// A new round starts when the index runs past the last unit or removeUnit already
			// wrapped it.
			if (activeIndex >= game.unitViews.size() || actorRemoved == 2) {
				activeIndex = 0;
				++turn;

				for(int i = 0; i < game.unitViews.size(); ++ i) {
					unit = (BattleUnit) game.unitViews.elementAt(i);
					// Every unit, on any team, recovers qiRecovery MP at the start of each round.
					unit.unit.changeMp(unit.unit.qiRecovery);

					PlayerCharacter character;
					character = unit.unit;
					boolean hasRegenTrait = false;
					// The trait is found by comparing each entry in traits with
					// RoleTemplate.traitNames[8] using equals.
					for(int j = 0; j < character.traits.size(); ++ j) {
						if (character.traits.elementAt(j).equals(RoleTemplate.traitNames[8])) {
							hasRegenTrait = true;
							break;
						}
					}

					// 在每个回合开始时，拥有这种特质的武将将会恢复自身最大HP的十分之一
					if (hasRegenTrait) {
						game.animateMove(unit.tileX, unit.tileY);
						// Integer division: a maximum of 95 HP heals 9, and a maximum below 10
						// heals nothing. The view moves to the unit first, then the number is
						// animated at its sprite.
						int hpAmount = unit.unit.getMaxHp() / 10;
						unit.unit.changeHp(hpAmount);
						MenuPainter.animateNumber(healNumberSprite, hpAmount, ((Layer) unit.sprite).getX(), ((Layer) unit.sprite).getY());
					}
				}

				// Re-sorting every round lets speed changes reorder the next round, which starts
				// at index 0 with the fastest unit.
				sortBySpeed(game.unitViews);
			}
			actorRemoved = 0;
			return;
		}

		// Reached when no team -1 unit remains or game.finished was already set; both flags stop
		// runBattle.
		game.finished = true;
		running = false;
	}

	/** Pop-up battle menu; returns true when the system menu asks to quit the battle. */
	private boolean showMainMenu()
	{
		final String[] options = {
				"拉阔商城",
				"行动顺序",
				"部队列表",
				"胜败条件",
				"系统设定"
		};

		int fontWidth;
		int fontHeight;
		int panelWidth;
		int panelHeight;
		int panelX;
		int panelY;
		int selectedOption;

		fontWidth = GameUtils.getCharWidth();
		fontHeight = GameUtils.getFontHeight();
		// Four characters wide plus 8 px of margin fits the five labels, all four characters long,
		// and there is one font line per option.
		panelWidth = (fontWidth << 2) + 8;
		panelHeight = fontHeight * options.length + 8;
		panelX = GameUtils.centerX(panelWidth);
		panelY = GameUtils.centerY(panelHeight);
		selectedOption = 0;

		canvas.clearKeyResult();
		while (true) {
			game.renderFrame();
			MenuPainter.drawFrame(MenuPainter.menuBox, panelX, panelY, panelWidth, panelHeight);
			MenuPainter.drawSoftKeys();
			game.drawMoney();

			for(int optIdx = 0; optIdx < options.length; ++ optIdx) {
				if (optIdx == selectedOption) {
					graphics.setColor(255, 0, 0);
				} else {
					graphics.setColor(68, 52, 50);
				}

				graphics.drawString(options[optIdx], panelX + 4, panelY + fontHeight * optIdx + 4, 0);
			}

			((GameCanvas) canvas).flushGraphics();
			// Fire and the left soft key both open the selected option; up and down wrap around
			// the five entries; -7 closes with false.
			switch(canvas.getKeyStates()) {
			case -7:
				return false;
			case -6:
			case -5:
				optionBlock: {
					if (options[selectedOption].equals("行动顺序")) {
						// Rows are 47 px tall. The highlighted unit's row is centred, with up to
						// two neighbours drawn above and below it; the view starts at the active
						// unit and clamps at both ends.
						int top = (MainCanvas.canvasHeight - 47) / 2;
						int index = activeIndex;
						canvas.clearKeyResult();

						while(true) {
							game.renderFrame();

							drawUnitRow((BattleUnit) game.unitViews.elementAt(index), MainCanvas.canvasOffsetLeft, top, true);
							for(int row = 1; row < 3; ++row) {
								if (index - row >= 0) {
									drawUnitRow((BattleUnit) game.unitViews.elementAt(index - row), MainCanvas.canvasOffsetLeft, top - row * 47, false);
								}
							}

							for(int row = 1; row < 3; ++row) {
								if (index + row < game.unitViews.size()) {
									drawUnitRow((BattleUnit) game.unitViews.elementAt(index + row), MainCanvas.canvasOffsetLeft, top + row * 47, false);
								}
							}

							MenuPainter.drawSoftKeys();
							MenuPainter.drawArrow(0, MainCanvas.canvasWidth / 2, top - 5);
							MenuPainter.drawArrow(1, MainCanvas.canvasWidth / 2, top + 46);
							((GameCanvas) canvas).flushGraphics();
							GameUtils.sleepMillis(30);
							switch(canvas.getKeyStates()) {
							case -7:
								for(int i = 0; i < game.unitViews.size(); ++i) {
									((BattleUnit) game.unitViews.elementAt(i)).faceImage = null;
								}

								System.gc();
								break optionBlock;
							case -5:
								game.drawDetailPanel((BattleUnit) game.unitViews.elementAt(index));
								continue;
							case -2:
								++index;
								if (index >= game.unitViews.size()) {
									index = game.unitViews.size() - 1;
								}
								continue;
							case -1:
								if (--index < 0) {
									index = 0;
								}
								continue;
							default:
								continue;
							}
						}
					} else if (options[selectedOption].equals("拉阔商城")) {
						new MenuScreen(this).runShopMenu(game);
					} else if (options[selectedOption].equals("部队列表")) {
						// playerUnits is refreshed only by collectPlayerUnits at battle start, so
						// this list can differ from unitViews after removals.
						Vector party = playerUnits;
						int partyIndex = 0;

						canvas.clearKeyResult();
						while (true) {
							game.renderFrame();
							game.drawPartyList(party, partyIndex);

							((GameCanvas) canvas).flushGraphics();
							GameUtils.sleepMillis(30);
							switch(canvas.getKeyStates()) {
							case -7:
								for(int i = 0; i < party.size(); ++ i) {
									((BattleUnit) party.elementAt(i)).faceImage = null;
								}
								System.gc();
								break optionBlock;
							case -6:
							case -5:
								game.drawDetailPanel((BattleUnit) party.elementAt(partyIndex));
								continue;
							case -2:
								if (++ partyIndex >= party.size()) {
									partyIndex = party.size() - 1;
								}
								continue;
							case -1:
								if ( -- partyIndex < 0) {
									partyIndex = 0;
								}
								continue;
							default:
								continue;
							}
						}
					} else if (options[selectedOption].equals("胜败条件")) {
						canvas.clearKeyResult();

						while (true) {
							MenuPainter.drawFrame(MenuPainter.menuBox, 0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight / 2);
							int lineCount;
							int lineHeight;

							lineCount = 0;
							lineHeight = GameUtils.getFontHeight();
							if (this.winConditions != null) {
								for(int i = 0; i < this.winConditions.length; ++ i) {
									// drawTextBox returns how many lines it used, so each
									// condition starts below the previous one; win lines fill the
									// top half and lose lines the bottom half.
									lineCount += MenuPainter.drawTextBox(this.winConditions[i], lineCount * lineHeight, false);
								}
							}

							lineCount = 0;
							MenuPainter.drawFrame(MenuPainter.menuBoxDark, 0, MainCanvas.canvasHeight / 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight / 2);
							if (loseConditions != null) {
								for(int i = 0; i < loseConditions.length; ++ i) {
									lineCount += MenuPainter.drawTextBox(loseConditions[i], MainCanvas.canvasHeight / 2 + lineCount * lineHeight, false);
								}
							}

							((GameCanvas) canvas).flushGraphics();
							GameUtils.sleepMillis(30);
							switch(canvas.getKeyStates()) {
							case -7:
							case -5:
								break optionBlock;
							default:
								continue;
							}
						}
					} else if (options[selectedOption].equals("系统设定")) {
						// Only a result of 7 from the system menu ends the battle; the caller then
						// clears running and sets game.finished.
						if (new MenuScreen(this).runMainMenu() == 7) {
							return true;
						}
					}
				}

				System.gc();
				break;
			case -2:
				if (++ selectedOption >= options.length) {
					selectedOption = 0;
				}
				break;
			case -1:
				if ( -- selectedOption < 0) {
					selectedOption = options.length - 1;
				}
				break;
			case Canvas.KEY_POUND:
				if (MenuPainter.confirm("是否存档？")) {
					saveGame();
				}
				break;
			default:
				break;
			}

			GameUtils.sleepMillis(30);
		}
	}

	/**
	 * Draws one 176 x 47 turn-order row, with menuBox frames for team -1 and pink ones for other
	 * teams, the darker variant when not selected. The unit's map sprite is moved into the row and
	 * shown in stand frame 1, then setDirection restores its facing frame.
	 */
	private void drawUnitRow(BattleUnit unit, int leftSide, int topSide, boolean selected)
	{
		if (unit.team == -1) {
			if (selected) {
				MenuPainter.drawFrame(MenuPainter.menuBox, leftSide , topSide , 176, 47);
			} else {
				MenuPainter.drawFrame(MenuPainter.menuBoxDark, leftSide , topSide , 176, 47);
			}
		} else {
			if (selected) {
				MenuPainter.drawFrame(MenuPainter.menuBoxPink, leftSide , topSide , 176, 47);
			} else {
				MenuPainter.drawFrame(MenuPainter.menuBoxPinkDark, leftSide , topSide , 176, 47);
			}
		}

		((Layer) unit.sprite).setPosition(leftSide, topSide);
		unit.setStandFrame((byte)1);
		unit.sprite.paint(graphics);
		unit.setDirection(unit.direction);
		graphics.setColor(68, 52, 50);

		graphics.drawString(unit.unit.name, leftSide + ((Layer) unit.sprite).getWidth(), topSide + 4, 0);
		graphics.drawString(unit.unit.vocation.name, leftSide + ((Layer) unit.sprite).getWidth(), topSide + 4 + GameUtils.getFontHeight(), 0);

		game.drawLvExpIcon(0, leftSide + 113, topSide + 5);
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getLevel(), leftSide + 133, topSide + 9);
		game.drawLvExpIcon(1, leftSide + 148, topSide + 5);
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getExp(), leftSide + 168, topSide + 9);

		game.drawBar(0, leftSide + 114, topSide + 20, unit.unit.getHp(), unit.unit.getMaxHp());
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getHp(), leftSide + 130, topSide + 19);
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getMaxHp(), leftSide + 159, topSide + 19);

		game.drawBar(1, leftSide + 114, topSide + 33, unit.unit.getMp(), unit.unit.getMaxMp());
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getMp(), leftSide + 130, topSide + 33);
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getMaxMp(), leftSide + 159, topSide + 33);
	}

	/**
	 * Fills the 48 px top strip with name, level, experience and HP and MP bars with numbers,
	 * offset by x; it draws nothing while Resources.isBlocked() is true. The frame always spans
	 * the full width from 0, whatever x is.
	 */
	public final void drawUnitInfo(BattleUnit unit, int x, int y)
	{

		if (Resources.isBlocked()) {
			return;
		}

		MenuPainter.drawFrame(MenuPainter.menuBox, 0, 0, MainCanvas.canvasWidth, 48);
		graphics.setColor(0);
		graphics.drawString(unit.unit.name, x + 5, 4, 0);

		game.drawLvExpIcon(0, x +  83, 4);
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getLevel(), x + 103, 8);
		
		game.drawLvExpIcon(1 , x + 83, 18);
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getExp(), x + 103, 22);

		game.drawBar(0, x + 116, 5, unit.unit.getHp(), unit.unit.getMaxHp());
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getHp(), x + 132, 4);
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getMaxHp(), x + 161, 4);

		game.drawBar(1, x + 116, 19, unit.unit.getMp(), unit.unit.getMaxMp());
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getMp(), x + 132, 18);
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getMaxMp(), x + 161, 18);
		
		// The number drawn beside game.moveImage comes from getLuck().
		graphics.drawImage(game.moveImage, x + 50, 22, 0);
		MenuPainter.drawNumber(game.numberSprite, unit.unit.getLuck(), x + 64, 22);
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when activeIndex is not below unitViews.size(), as
	 * with an empty unitViews.
	 */
	public final BattleUnit getActiveUnit()
	{
		return (BattleUnit) game.unitViews.elementAt(activeIndex);
	}

	/**
	 * Returns the first unit on that column and row, or null; tile height is not compared.
	 */
	public final BattleUnit getUnitAt(int column, int row)
	{
		BattleUnit unit;

		for(int i = 0; i < game.unitViews.size(); ++ i) {
			unit = (BattleUnit) game.unitViews.elementAt(i);
			if (unit.tileX == column && unit.tileY == row) {
				return unit;
			}
		}

		return null;
	}

	/** Plays the closing frames of the command wheel. */
	private void playSpriteAnim(Sprite sprite) {
		int elapsed;
		// Frames 6 to 8 of the slot tables, paced to 50 ms like the opening frames.
		for(int frame = 6; frame < 9; ++ frame) {
			elapsed = game.renderFrame();

			game.drawCommandIcon(1, sprite.getX() + slotX1[frame], sprite.getY() + slotY1[frame]);
			game.drawCommandIcon(2, sprite.getX() + slotX2[frame], sprite.getY() + slotY2[frame]);
			game.drawCommandIcon(3, sprite.getX() + slotX3[frame], sprite.getY() + slotY3[frame]);
			game.drawCommandIcon(4, sprite.getX() + slotX4[frame], sprite.getY() + slotY4[frame]);

			((GameCanvas) canvas).flushGraphics();
			if (50 > elapsed) {
				GameUtils.sleepMillis(50 - elapsed);
			}
		}
	}

	/**
	 * 使用技能
	 * @return  true if a skill was used
	 */
	private boolean showSkillMenu(BattleUnit currentUnit)
	{
		// Centres the 176 x 92 panel; on a 240 px wide canvas it starts at x 32.
		int panelX = (MainCanvas.canvasWidth - 176) / 2;
		int panelY = (MainCanvas.canvasHeight - 92) / 2;
		int topIndex = 0;  // first visible row
		int fontHeight = GameUtils.getFontHeight();
		// Rows fit a 68 px list area, so a 12 px font gives 5 rows; topIndex scrolls the window to
		// keep selectedIndex inside it.
		int maxVisible = 68 / fontHeight;
		int selectedIndex = 0;
		Skill selectedSkill = null;

		while (true) {
			int drawY;
			game.renderFrame();

			MenuPainter.drawFrame(MenuPainter.menuBox, panelX, panelY, 176, 92);
			game.drawCommandIcon(2, panelX + 2, panelY + 4);
			graphics.setColor(68, 52, 50);
			graphics.drawString("技能", panelX + 25, panelY + 4, 0);

			int rowsDrawn = 0;
			Skill skill;
			for(int row = 0; row < maxVisible; ++ row) {
				// Rows past the end are skipped, so rowsDrawn counts only real skills and is 0 for
				// an empty list.
				if (topIndex + row >= 0 && topIndex + row < currentUnit.unit.skills.size()) {
					skill = (Skill) currentUnit.unit.skills.elementAt(topIndex + row);
					drawY = panelY + 24 + rowsDrawn * fontHeight;
					graphics.setColor(68, 52, 50);

					if (topIndex + row == selectedIndex) {
						graphics.fillRect(panelX + 4, drawY, 168, fontHeight);
						MenuPainter.drawMarquee(game.panelBuffer, game.panelGraphics, skill.description, MainCanvas.canvasOffsetLeft, panelY + 92);
						graphics.setColor(16777215);
					} else {
						graphics.setColor(68, 52, 50);
					}
					
					skill.paint(graphics, panelX + 7, drawY);
					byte element;
					if ((element = skill.getMaxLevelIndex()) != -1) {
						game.drawElementIcon(element, panelX + 20, drawY);
					}
					graphics.drawString(skill.name, panelX + 30, drawY, 0);
					MenuPainter.drawNumber(game.numberSprite, skill.level, panelX + 140, drawY);

					++rowsDrawn;
				}
			}

			if (rowsDrawn == 0) {
				graphics.drawString("（空）", panelX + 22, panelY + 24, 0);
			} else {
				if (topIndex > 0) {
					MenuPainter.drawArrow(0, panelX + 163, panelY);
				}
				if (topIndex + maxVisible < currentUnit.unit.skills.size()) {
					MenuPainter.drawArrow(1, panelX + 163, panelY + 92 - 10);
				}
			}

			((GameCanvas) canvas).flushGraphics();
			switch(canvas.getKeyStates()) {
			case -7:
				return false;
			case -6:
			case -5:
				// Confirming on an empty list does nothing.
				if (rowsDrawn > 0) {
					selectedSkill = (Skill) currentUnit.unit.skills.elementAt(selectedIndex);
				}
				break;
			case -2:
				// Down clamps at the last skill and scrolls when the selection passes the window's
				// bottom: with 5 visible rows, selectedIndex 5 sets topIndex to 1.
				++selectedIndex;
				if (selectedIndex >= currentUnit.unit.skills.size()) {
					selectedIndex = currentUnit.unit.skills.size() - 1;
				}
				if (selectedIndex >= topIndex + maxVisible) {
					topIndex = selectedIndex - maxVisible + 1;
				}
				break;
			case -1:
				--selectedIndex;
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				if (selectedIndex < topIndex) {
					topIndex = selectedIndex;
				}
				break;
			default:
				break;
			}

			// Targeting is retried with the same skill. A declined confirm or preview clears tile
			// state and calls runSelection again; only a cancelled selection or too little MP
			// returns to the list.
			while (selectedSkill != null) {
				// The MP cost equals skill.level; it is checked before targeting and subtracted
				// only after the attack.
				if (currentUnit.unit.getMp() < selectedSkill.level) {
					// not enough qi
					MenuPainter.showMessage("「气」不足，无法使用！");
					selectedSkill = null;
					break;
				}

				if (cursor.runSelection(currentUnit, selectedSkill)) {
					// Kinds other than 0 and 3 take a plain yes/no confirm and set each target's
					// damage to skill.value with effectKind 0; kinds 0 and 3 use effectKind 1 and
					// the same preview as a normal attack.
					if (selectedSkill.kind != 0 && selectedSkill.kind != 3) {
						if (MenuPainter.confirm("是否要使用：" + selectedSkill.name)) {
							for(int j = 0; j < cursor.candidates.size(); ++ j) {
								BattleUnit unit;
								(unit = (BattleUnit) cursor.candidates.elementAt(j)).damage = selectedSkill.value;
								unit.effectKind = 0;
								unit.active = true;
								unit.blocking = false;
							}

							game.waitFrame();
							currentUnit.attack(selectedSkill, cursor.candidates, cursor.col, cursor.row);
							currentUnit.unit.changeMp(-selectedSkill.level);
							return true;
						}
					} else {
						for(int j = 0; j < cursor.candidates.size(); ++ j) {
							((BattleUnit) cursor.candidates.elementAt(j)).effectKind = 1;
						}

						pendingAction.processTurn(currentUnit, cursor.candidates, selectedSkill);
						if (pendingAction.showBattleChoice(MainCanvas.canvasOffsetLeft, 55, currentUnit, cursor.candidates)) {
							game.waitFrame();
							currentUnit.attack(selectedSkill, cursor.candidates, cursor.col, cursor.row);
							currentUnit.unit.changeMp(-selectedSkill.level);
							return true;
						}
					}
				} else {
					selectedSkill = null;
				}

				battle.clearTileState();
			}

			GameUtils.sleepMillis(30);
		}
	}

	/**
	 * 使用道具
	 * @return  true if an item was used
	 */
	private boolean showItemMenu(BattleUnit currentUnit)
	{
		Sprite itemIconSprite;

		int panelX = (MainCanvas.canvasWidth - 176) / 2;
		int panelY = (MainCanvas.canvasHeight - 92) / 2;
		int offset = 0;
		int fontHeight = GameUtils.getFontHeight();
		// The list has exactly six slots read from equipment positions 0 to 5, so equipment must
		// hold at least six entries; an empty slot is a null entry.
		int maxItems = 68 / fontHeight;
		int selectedSlot = 0;
		ObjectDef chosenItem = null;

		itemIconSprite = GameUtils.loadSprite("/images/title/item_icon.png", 9, 1);

		while (true) {
			game.renderFrame();
			MenuPainter.drawFrame(MenuPainter.menuBox, panelX, panelY, 176, 92);
			game.drawCommandIcon(3, panelX + 2, panelY + 4);
			graphics.setColor(68, 52, 50);
			graphics.drawString("道具", panelX + 25, panelY + 4, 0);

			for(int row = 0; row < maxItems; ++row) {
				if (offset + row < 0 || offset + row >= 6) {
					continue;
				}

				Object item = currentUnit.unit.equipment.elementAt(row + offset);
				int drawY = panelY + 24 + row * fontHeight;

				// the selected slot gets a dark bar and white text
				if (offset + row == selectedSlot) {
					graphics.setColor(68, 52, 50);
					graphics.fillRect(panelX + 4, drawY - 2, 168, fontHeight);
					graphics.setColor(16777215);
				} else {
					graphics.setColor(68, 52, 50);
				}

				String desc = null;
				if (item != null) {
					// Both ObjectDef and ChanceObjectDef entries are listed, but only ObjectDef
					// entries can be chosen below.
					if (item instanceof ObjectDef) {
						ObjectDef thing;
						(thing = (ObjectDef) item).draw(graphics, itemIconSprite, panelX + 7, drawY);
						graphics.drawString(thing.name, panelX + 22, drawY, 0);
						desc = thing.description;
					} else if (item instanceof ChanceObjectDef) {
						ChanceObjectDef equipment;
						(equipment = (ChanceObjectDef) item).draw(graphics, itemIconSprite, panelX + 7, drawY);
						graphics.drawString(equipment.name, panelX + 22, drawY, 0);
						desc = equipment.description;
					}
				} else {
					graphics.drawString("（空）", panelX + 22, drawY, 0);
				}

				// description of the selected slot
				if (offset + row == selectedSlot) {
					if (desc == null) {
						desc = "无";
					}

					MenuPainter.drawMarquee(game.panelBuffer, game.panelGraphics, desc, MainCanvas.canvasOffsetLeft, panelY + 92);
				}
			}

			if (offset > 0) {
				MenuPainter.drawArrow(0, panelX + 163, panelY);
			}

			if (offset + maxItems < 6) {
				MenuPainter.drawArrow(1, panelX + 163, panelY + 92 - 10);
			}

			((GameCanvas) canvas).flushGraphics();
			switch(canvas.getKeyStates()) {
			case -7:
				return false;
			case -6:
			case -5:
				// only equipment-type items can be used from here
				if ((currentUnit.unit.equipment.elementAt(selectedSlot)) instanceof ObjectDef) {
					chosenItem = (ObjectDef) currentUnit.unit.equipment.elementAt(selectedSlot);
				}
				break;
			case -2:
				// Down stops at slot 5 and scrolls the window the same way as the skill list.
				if (++selectedSlot >= 6) {
					selectedSlot = 5;
				}
				if (selectedSlot >= offset + maxItems) {
					offset = selectedSlot - maxItems + 1;
				}
				break;
			case -1:
				if (--selectedSlot < 0) {
					selectedSlot = 0;
				}
				if (selectedSlot < offset) {
					offset = selectedSlot;
				}
				break;
			default:
				break;
			}

			// As with skills, a declined confirm retries targeting with the same item. The selected
			// slot is consumed only after performItem.
			while (chosenItem != null) {
				// Items target with the unit's accessory as itemSkill, fetched again on every
				// retry.
				currentUnit.itemSkill = currentUnit.unit.getAccessory();
				if (cursor.runSelection(currentUnit, currentUnit.itemSkill)) {
					if (MenuPainter.confirm("是否要使用：" + chosenItem.name)) {
						game.waitFrame();
						currentUnit.attackWithItem(currentUnit.itemSkill, cursor.candidates, cursor.col, cursor.row, chosenItem);
						// The slot is cleared only after the item took effect; a cancelled target
						// keeps it.
						currentUnit.clearSlot(selectedSlot);
						return true;
					}
				} else {
					chosenItem = null;
				}

				battle.clearTileState();
			}

			GameUtils.sleepMillis(30);
		}
	}

	/**
	 * Lets the player choose the unit's facing; returns false when cancelled.
	 */
	private boolean showTargetMenu(BattleUnit currentUnit)
	{
		canvas.clearKeyResult();
		while (true) {
			// Keys are read before drawing, so each frame already shows a turn made in the same
			// poll. Up sets direction 0, down 1, left 2 and right 3; a facing change stays on the
			// unit even when -7 cancels.
			switch(canvas.getKeyStates()) {
			case -7:
				return false;
			case -6:
			case -5:
				return true;
			case -4:
				currentUnit.setDirection((byte)3);
				break;
			case -3:
				currentUnit.setDirection((byte)2);
				break;
			case -2:
				currentUnit.setDirection((byte)1);
				break;
			case -1:
				currentUnit.setDirection((byte)0);
				break;
			default:
				break;
			}

			game.renderFrame();
			game.drawFacing(currentUnit);
			((GameCanvas) canvas).flushGraphics();
			GameUtils.sleepMillis(30);
		}
	}

	// true when no unit with a team index of 0 or more is left
	public final boolean noEnemiesLeft()
	{
		BattleUnit unit;

		for(int i = 0; i < game.unitViews.size(); ++ i) {
			unit = (BattleUnit) game.unitViews.elementAt(i);
			if (unit.team >= 0) {
				return false;
			}
		}

		return true;
	}

	// 判断队伍是否被歼灭
	public final boolean isTeamEliminated(int teamId)
	{
		// Reports false while Resources.isRestricted() is true; otherwise true when no unit in
		// unitViews carries teamId, including an id that no team uses.
		if (Resources.isRestricted()) {
			return false;
		}

		for(int i = 0; i < game.unitViews.size(); ++ i) {
			if (((BattleUnit)game.unitViews.elementAt(i)).team == teamId) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Takes unit out of the turn order and repairs activeIndex. The unit must be in unitViews:
	 * indexOf gives -1 otherwise, and removeElementAt rejects it.
	 */
	public final void removeUnit(BattleUnit unit)
	{
		// The active unit is read before the removal so its new index can be found.
		BattleUnit current = getActiveUnit();
		game.unitViews.removeElementAt(game.unitViews.indexOf(unit));
		if (unit.equals(current)) {
			actorRemoved = 1;
			if (activeIndex >= game.unitViews.size()) {
				activeIndex = 0;
				actorRemoved = 2;
			}
		} else {
			// Another unit left, so activeIndex follows the active unit: with A, B, C and C active
			// at 2, removing A moves C and activeIndex to 1.
			activeIndex = game.unitViews.indexOf(current);
		}
	}

	/**
	 * Persists the battle into record store "battlerms3":
	 *   1 = map name
	 *   2, 3 = shared game data
	 *   4 = party list
	 *   5 = battle state (turn, conditions, unit order)
	 *   6 = unit records
	 */
	final void saveGame()
	{
		boolean kazeedbador;
		// Saving goes ahead only when GameMIDlet.checkAccess(canvas, 1) returns true.
		if (!(kazeedbador = GameMIDlet.checkAccess(canvas, 1))) {
			return;
		}

		try {
			Image loadbarBg;
			Image loadbarClockface;
			int x;
			int y;

			loadbarBg = GameUtils.loadImage("/images/title/savebar.png");
			loadbarClockface = GameUtils.loadImage("/images/title/savebar_ok.png");
			x = GameUtils.centerX(loadbarBg.getWidth());
			y = GameUtils.centerY(loadbarBg.getHeight());

			// The bar grows after each record in steps of about a seventh: 14, 28, 42, 57, 71, 85
			// and finally 100.
			graphics.drawImage(loadbarBg, x, y, 0);
			((GameCanvas) canvas).flushGraphics();

			GameUtils.saveRecord("battlerms3", battle.mapName.getBytes(), 1);
			MenuPainter.drawOrangeBar(14, x, y);
			((GameCanvas) canvas).flushGraphics();

			// Records 2 and 3 hold MainCanvas.instance.eventFlags and eventCounters as they are.
			GameUtils.saveRecord("battlerms3", MainCanvas.instance.eventFlags, 2);
			MenuPainter.drawOrangeBar(28, x, y);
			((GameCanvas) canvas).flushGraphics();

			GameUtils.saveRecord("battlerms3", MainCanvas.instance.eventCounters, 3);
			MenuPainter.drawOrangeBar(42, x, y);
			((GameCanvas) canvas).flushGraphics();

			GameUtils.saveRecord("battlerms3", GameScreen.current.partyList.serialize(), 4);
			MenuPainter.drawOrangeBar(57, x, y);
			((GameCanvas) canvas).flushGraphics();

			GameUtils.saveRecord("battlerms3", buildSaveState(), 5);
			MenuPainter.drawOrangeBar(71, x, y);
			((GameCanvas) canvas).flushGraphics();

			GameUtils.saveRecord("battlerms3", buildUnitRecords(), 6);
			MenuPainter.drawOrangeBar(85, x, y);
			((GameCanvas) canvas).flushGraphics();

			MenuPainter.drawOrangeBar(100, x, y);
			((GameCanvas) canvas).flushGraphics();

			// The confirmation image is shown over the bar once every record is written.
			MenuPainter.showImage(loadbarClockface, x, y);

			System.gc();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/** Serializes the turn counter, active index, win/lose text, team ids and unit order into a byte blob (record 5). */
	private byte[] buildSaveState()
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);

			// Field order here must match loadGame exactly: turn, musicName, layerB mode,
			// activeIndex, win lines, lose lines, team ids, then one entry per unit in turn order.
			data.writeShort(turn);
			data.writeUTF(battle.musicName);
			data.writeByte(game.battlefield.layerB.bits);
			data.writeInt(activeIndex);
			// Counts are single bytes, and loadGame reads them back with the signed readByte, so
			// each list must stay at 127 entries or fewer.
			data.writeByte(this.winConditions.length);
			for(int i = 0; i < this.winConditions.length; ++ i) {
				data.writeUTF(this.winConditions[i]);
			}

			data.writeByte(loseConditions.length);
			for(int i = 0; i < loseConditions.length; ++ i) {
				data.writeUTF(loseConditions[i]);
			}

			// Team ids are written in teams order. loadGame rebuilds teams in the same order, so
			// the team positions written below stay valid.
			data.writeByte(teams.size());
			for(int team = 0; team < teams.size(); ++ team) {
				data.writeByte(((ItemList) teams.elementAt(team)).index);
			}

			data.writeByte(game.unitViews.size());
			BattleUnit unit;
			BattleUnit member;
			ItemList teamList;
			for(int i = 0; i < game.unitViews.size(); ++ i) {
				unit = (BattleUnit) game.unitViews.elementAt(i);
				data.writeByte(unit.team);
				// A player unit is stored by its position in game.partyList.items, which must
				// still match on load.
				if (unit.team == -1) {
					for(int partyIndex = 0; partyIndex < game.partyList.items.size(); ++ partyIndex) {
						member = (BattleUnit) game.partyList.items.elementAt(partyIndex);
						if (member.equals(unit)) {
							data.writeByte(partyIndex);
						}
					}
				} else {
					// Other units take three bytes: their team's position in teams, their position
					// in that team, and their aiId.
					for(int team = 0; team < teams.size(); ++ team) {
						teamList = (ItemList) teams.elementAt(team);
						for(int memberIndex = 0; memberIndex < teamList.items.size(); ++ memberIndex) {
							member = (BattleUnit) teamList.items.elementAt(memberIndex);
							if (member.equals(unit)) {
								data.writeByte(team);
								data.writeByte(memberIndex);
								data.writeByte(member.unit.aiId);
							}
						}
					}
				}
			}

			data.flush();
			byte[] result = bytes.toByteArray();

			data.close();
			bytes.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Restores a battle from "battlerms3". Record 5 is read field by field in the order
	 * buildSaveState wrote it, and record 6 as buildUnitRecords wrote it. teams and game.unitViews
	 * are appended to, so both must be empty when it starts; any exception shows its message and
	 * sets game.finished.
	 */
	final void loadGame()
	{
		// Cleared first so runBattle neither re-sorts nor plays the intro for a restored battle,
		// even if the reads below fail.
		introPending = false;
		try {
			RecordStore store;
			ByteArrayInputStream bytes;
			DataInputStream data;
			byte teamCount;
			byte unitCount;
			byte unitTeam;

			store = GameUtils.openRecordStore("battlerms3");

			bytes = new ByteArrayInputStream(store.getRecord(5));
			data = new DataInputStream(bytes);

			turn = data.readShort();
			battle.musicName = data.readUTF();
			game.battlefield.layerB.bits = data.readByte();
			activeIndex = data.readInt();

			this.winConditions = new String[data.readByte()];
			for(int i = 0; i < this.winConditions.length; ++ i) {
				this.winConditions[i] = data.readUTF();
			}

			loseConditions = new String[data.readByte()];
			for(int i = 0; i < loseConditions.length; ++ i) {
				loseConditions[i] = data.readUTF();
			}

			teamCount = data.readByte();
			for(int team = 0; team < teamCount; ++ team) {
				// gameData.loadTeam rebuilds each team from its saved id, in saved order.
				teams.addElement(MainCanvas.instance.gameData.loadTeam(data.readByte()));
			}

			// Record 6 is read as soon as teams exist: load() rebuilds each character and its AI
			// from the data file, so the saved AI ids below must be applied after it. unitViews is
			// still empty here, so every unit returns to its saved tile.
			DataInputStream unitData = new DataInputStream(new ByteArrayInputStream(store.getRecord(6)));
			readUnitStates(unitData);
			unitData.close();

			unitCount = data.readByte();
			BattleUnit partyUnit;
			ItemList teamList;
			BattleUnit unit;
			for(int i = 0; i < unitCount; ++ i) {
				// -1 is followed by a position in game.partyList.items; any other value is
				// followed by team position, member position and aiId.
				if ((unitTeam = data.readByte()) == -1) {
					partyUnit = (BattleUnit) game.partyList.items.elementAt(data.readByte());
					game.unitViews.addElement(partyUnit);
				} else {
					// Team positions refer to the order teams was filled in just above.
					teamList = (ItemList) teams.elementAt(data.readByte());
					unit = (BattleUnit) teamList.items.elementAt(data.readByte());
					unit.unit.aiId = data.readByte();
					unit.controller = MainCanvas.instance.gameData.loadAi(unit.unit.aiId);

					game.unitViews.addElement(unit);
				}
			}

			data.close();
			bytes.close();
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable battle save is not run; the game screen goes back to the title.
			MenuPainter.showMessage(e.toString());
			game.battleScreen = null;
			game.finished = true;
			return;
		}
	}

	/** Serializes the state of every team member for record 6. */
	private byte[] buildUnitRecords()
	{
		try {
			ByteArrayOutputStream bytes;
			DataOutputStream data;
			ItemList teamList;
			BattleUnit member;

			bytes = new ByteArrayOutputStream();
			data = new DataOutputStream(bytes);

			// Only members of teams are written, team by team and member by member; party units
			// are covered by record 4. readUnitStates reads in this same order, so team sizes must
			// match on load.
			for(int team = 0; team < teams.size(); ++ team) {
				teamList = (ItemList) teams.elementAt(team);
				for(int i = 0; i < teamList.items.size(); ++ i) {
					member = (BattleUnit) teamList.items.elementAt(i);
					member.save(data);
				}
			}

			data.flush();
			byte[] result = bytes.toByteArray();

			data.close();
			bytes.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Mirror of buildUnitRecords, invoked by loadGame to restore per-unit state. */
	private void readUnitStates(DataInputStream data)
	{
		// Depends on loadTeam producing the same teams and member counts as when saving; each
		// member's load reads on from where the previous one stopped.
		for(int team = 0; team < teams.size(); ++ team) {
			ItemList teamList = (ItemList) teams.elementAt(team);
			for(int i = 0; i < teamList.items.size(); ++ i) {
				((BattleUnit) teamList.items.elementAt(i)).load(data);
			}
		}
	}
}
