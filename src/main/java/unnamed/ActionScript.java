/*
 * Parses a scripted sequence of battle actions for one unit from a binary stream and replays it on
 * the current battle screen. Four header bytes select the acting unit through UnitFinder. A count
 * byte follows, then that many records, each a kind byte that picks which action class reads the
 * rest. execute looks the unit up once and runs the actions in stream order: it moves the unit,
 * attacks or casts at another looked-up unit, uses the unit's accessory with an item, or turns it.
 * Each targeted action sets the shared cursor to state 2 while targets are collected, then resets
 * the cursor and the battlefield tile state.
 */
package unnamed;

import core.MainCanvas;
import core.BattleUnit;
import core.GameScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// 动作剧本
public final class ActionScript {

	/**
	 * Together with characterId, team and roleFlag, this forms the selector handed to
	 * UnitFinder.find to pick the unit that performs every action.
	 */
	private byte mode;
	private byte characterId;
	private byte team;
	private byte roleFlag;
	/**
	 * Holds the parsed action objects in stream order; execute dispatches on their runtime class.
	 */
	private Vector actions;

	/**
	 * The vector must exist before load appends to it.
	 */
	public ActionScript(DataInputStream datainputstream) {
		actions = new Vector();
		load(datainputstream);
	}

	private void load(DataInputStream datainputstream) {
		try {
			mode = datainputstream.readByte();
			characterId = datainputstream.readByte();
			team = datainputstream.readByte();
			roleFlag = datainputstream.readByte();
			// Count is a signed byte, so values above 127 come out negative and the loop reads no
			// records.
			byte count = datainputstream.readByte();
			for (int i = 0; i < count; i++) {
				// A kind byte outside 0 to 4 adds no action and reads no further bytes for that
				// record.
				switch (datainputstream.readByte()) {
					case 0:
						actions.addElement(new MoveAction(datainputstream));
						break;

					case 1:
						actions.addElement(new AttackAction(datainputstream));
						break;

					case 2:
						actions.addElement(new SkillAction(datainputstream));
						break;

					case 3:
						actions.addElement(new EffectAction(datainputstream));
						break;

					case 4:
						actions.addElement(new DirectAction(datainputstream));
						break;
				}
			}

		} catch (IOException ioexception) {
			// On a read error, the actions parsed so far are kept and the rest are dropped.
			ioexception.printStackTrace();
		}
	}

	public final void execute() {
		BattleUnit piece;
		// If no unit matches the header selector, none of the actions run.
		if ((piece = UnitFinder.find(mode, characterId, team, roleFlag)) != null) {
			for (int i = 0; i < actions.size(); i++) {
				if (actions.elementAt(i) instanceof MoveAction) {
					MoveAction moveAction = (MoveAction) actions.elementAt(i);
					// 负坐标表示回到起始位置
					if (moveAction.x < 0) {
						// Moves the piece to the tile that getNextTile reports and discards any
						// queued steps.
						byte[] nextTile = piece.getNextTile();
						piece.moveTo(nextTile[0], nextTile[1]);
						BattleUnit.pendingSteps.removeAllElements();
					} else {
						GameScreen.current.battlefield.clearTileState();
						BattleUnit.pendingSteps.removeAllElements();
						// ignoreBlock is true only for the spreadReach call, which spreads reach
						// with baseSpeed from the piece's current tile over the whole tile-state
						// array before executePath walks to the target.
						piece.ignoreBlock = true;
						piece.spreadReach((short) GameScreen.current.battlefield.tileState.length, piece.unit.baseSpeed,
								piece.tileX, piece.tileY);
						piece.ignoreBlock = false;
						GameScreen.current.cursor.state = 0;
						piece.executePath(moveAction.x, moveAction.y);
						// Clears the marks left by spreadReach once the move is done.
						GameScreen.current.battlefield.clearTileState();
						System.gc();
					}
				} else
					if (actions.elementAt(i) instanceof AttackAction) {
						AttackAction attackAction = (AttackAction) actions
								.elementAt(i);
						BattleUnit target;
						if ((target = UnitFinder.find(attackAction.mode,
								attackAction.characterId, attackAction.team,
								attackAction.roleFlag)) != null) {
							AreaShape shape = piece.attackSkill.getAreaShape();
							// Attack reach comes from the weapon range, while the skill and item
							// actions below pass a fixed range of 100.
							if (shape.isInRange(piece.tileX, piece.tileY,
									target.tileX, target.tileY, GameScreen.current.battlefield,
									piece.unit.weapon.getRange())) {
								GameScreen.current.cursor.state = 2;
								shape.markDirectional(piece, piece.attackSkill,
										target.tileX, target.tileY);
								// When no targets are collected the attack is skipped, but the
								// cursor and tile state are still reset below.
								if (GameScreen.current.cursor.collectTargets(piece, piece.attackSkill)) {
									GameScreen.current.battleScreen.pendingAction.processTurn(piece, GameScreen.current.cursor.candidates,
											piece.attackSkill);
									for (int k = 0; k < GameScreen.current.cursor.candidates.size(); k++) {
										BattleUnit candidate;
										(candidate = (BattleUnit) GameScreen.current.cursor.candidates
												.elementAt(k)).effectKind = 1;
										// Reaction codes other than 0, 1 and 2 leave the
										// candidate's state unchanged.
										switch (attackAction.reaction) {
											case 0:
												candidate.activate();
												break;

											case 1:
												candidate.deactivate();
												break;

											case 2:
												candidate.activateBlocking();
												break;
										}
										// 将目标的生命值变为最大值的指定百分比
										int targetHp = (candidate.unit.getMaxHp() * attackAction.hpPercent) / 100;
										// Example: max HP 200 and hpPercent 25 give 50. A
										// candidate at 120 HP takes 70 damage and one at 40 HP
										// takes 0, because this path never heals. Integer division
										// truncates, so 199 at 25 percent gives 49.
										if (candidate.unit.getHp() > targetHp) {
											candidate.damage = candidate.unit.getHp() - targetHp;
										} else {
											candidate.damage = 0;
										}
									}

									// A null skill makes this the plain weapon attack, using the
									// damage values preset above.
									piece.attack(null, GameScreen.current.cursor.candidates,
											target.tileX, target.tileY);
								}
								GameScreen.current.cursor.state = 0;
								GameScreen.current.battlefield.clearTileState();
							}
						}
					} else
						if (actions.elementAt(i) instanceof SkillAction) {
							SkillAction skillAction = (SkillAction) actions
									.elementAt(i);
							BattleUnit target;
							if ((target = UnitFinder.find(
									skillAction.mode, skillAction.characterId,
									skillAction.team, skillAction.roleFlag)) != null) {
								// The skill comes from the resource loader's cache, keyed by the
								// low eight bits of skillId.
								Skill skill = MainCanvas.instance.gameData.loadSkill(skillAction
										.skillId);
								AreaShape shape = skill.getAreaShape();
								if (shape.isInRange(piece.tileX, piece.tileY,
										target.tileX, target.tileY, GameScreen.current.battlefield,
										100)) {
									GameScreen.current.cursor.state = 2;
									shape.markDirectional(piece,
											skill, target.tileX,
											target.tileY);
									if (GameScreen.current.cursor.collectTargets(piece, skill)) {
										GameScreen.current.battleScreen.pendingAction.processTurn(piece, GameScreen.current.cursor.candidates,
												skill);
										for (int l = 0; l < GameScreen.current.cursor.candidates.size(); l++) {
											BattleUnit candidate = (BattleUnit) GameScreen.current.cursor.candidates
													.elementAt(l);
											switch (skillAction.reaction) {
												case 0:
													candidate.activate();
													break;

												case 1:
													candidate.deactivate();
													break;

												case 2:
													candidate.activateBlocking();
													break;
											}
											// 目标生命值高于当前值时为恢复, 否则为伤害
											int targetHp;
											// Example: max HP 200 and hpPercent 80 give 160. At
											// 100 HP the candidate is healed by 60 with effectKind
											// 0. At 180 HP it takes 20 with effectKind 1. At
											// exactly 160 it gets effectKind 1 with 0 damage.
											if ((targetHp = (candidate.unit.getMaxHp() * skillAction.hpPercent) / 100) > candidate.unit
													.getHp()) {
												candidate.effectKind = 0;
												candidate.damage = targetHp
														- candidate.unit.getHp();
											} else {
												candidate.effectKind = 1;
												candidate.damage = candidate.unit.getHp()
														- targetHp;
											}
										}

										piece.attack(skill, GameScreen.current.cursor.candidates,
												target.tileX, target.tileY);
									}
									GameScreen.current.cursor.state = 0;
									GameScreen.current.battlefield.clearTileState();
								}
							}
						} else
							if (actions.elementAt(i) instanceof EffectAction) {
								EffectAction effectAction = (EffectAction) actions
										.elementAt(i);
								// The item is loaded before the target lookup, so it is fetched
								// and cached even when no target matches.
								ObjectDef thing = MainCanvas.instance.gameData
										.loadThing(effectAction.thingId);
								BattleUnit target;
								if ((target = UnitFinder.find(
										effectAction.mode, effectAction.characterId,
										effectAction.team, effectAction.roleFlag)) != null) {
									// The accessory replaces itemSkill on the piece and stays
									// there after this action.
									piece.itemSkill = piece.unit.getAccessory();
									AreaShape shape = piece.itemSkill
											.getAreaShape();
									if (shape.isInRange(piece.tileX, piece.tileY,
											target.tileX, target.tileY, GameScreen.current.battlefield,
											100)) {
										GameScreen.current.cursor.state = 2;
										shape.markDirectional(piece,
												piece.itemSkill,
												target.tileX,
												target.tileY);
										if (GameScreen.current.cursor.collectTargets(piece,
												piece.itemSkill)) {
											GameScreen.current.battleScreen.pendingAction.processTurn(piece,
													GameScreen.current.cursor.candidates,
													piece.itemSkill);
											// Unlike the attack and skill actions, this one
											// presets no effectKind or damage; showBattleChoice
											// runs on the collected candidates before
											// attackWithItem.
											GameScreen.current.battleScreen.pendingAction.showBattleChoice(0, 0,
													piece,
													GameScreen.current.cursor.candidates);
											piece.attackWithItem(
													piece.itemSkill,
													GameScreen.current.cursor.candidates,
													target.tileX,
													target.tileY, thing);
										}
										GameScreen.current.cursor.state = 0;
										GameScreen.current.battlefield.clearTileState();
									}
								}
							} else
								if (actions.elementAt(i) instanceof DirectAction) {
									DirectAction directAction = (DirectAction) actions
											.elementAt(i);
									// Turns the piece without moving it or touching the cursor.
									piece.setDirection(directAction.direction);
								}
			}

		}
	}

}
