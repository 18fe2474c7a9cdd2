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
	 * These four values pick the acting unit through UnitFinder when the script runs.
	 */
	private byte side;
	private byte team;
	private byte index;
	private byte kind;
	private Vector actions;

	public ActionScript(DataInputStream datainputstream) {
		actions = new Vector();
		load(datainputstream);
	}

	private void load(DataInputStream datainputstream) {
		try {
			side = datainputstream.readByte();
			team = datainputstream.readByte();
			index = datainputstream.readByte();
			kind = datainputstream.readByte();
			// The count is a signed byte. Type codes other than 0 to 4 add nothing and read no
			// body bytes.
			byte byte0 = datainputstream.readByte();
			for (int i = 0; i < byte0; i++) {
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
			ioexception.printStackTrace();
		}
	}

	/**
	 * Nothing runs if the acting unit is not found. Actions run in file order, all by the same
	 * piece.
	 */
	public final void execute() {
		BattleUnit piece;
		if ((piece = UnitFinder.find(side, team, index, kind)) != null) {
			for (int i = 0; i < actions.size(); i++) {
				if (actions.elementAt(i) instanceof MoveAction) {
					MoveAction moveaction = (MoveAction) actions.elementAt(i);
					BattleUnit piece1 = piece;
					MoveAction moveaction2 = moveaction;
					// 负坐标表示回到起始位置
					if (moveaction.x < 0) {
						byte[] abyte0 = piece1.getNextTile();
						piece1.moveTo(abyte0[0], abyte0[1]);
						BattleUnit.pendingSteps.removeAllElements();
					} else {
						// Old marks and the path are cleared before the range is computed. The
						// silent flag is set only around computeMoveRange, and phase is reset to 0
						// before moveTo.
						GameScreen.current.battlefield.clearTileState();
						BattleUnit.pendingSteps.removeAllElements();
						piece1.ignoreBlock = true;
						piece1.spreadReach((short) GameScreen.current.battlefield.tileState.length, piece1.unit.baseSpeed,
								piece1.tileX, piece1.tileY);
						piece1.ignoreBlock = false;
						GameScreen.current.cursor.state = 0;
						piece1.executePath(moveaction2.x, moveaction2.y);
						GameScreen.current.battlefield.clearTileState();
						System.gc();
					}
				} else
					if (actions.elementAt(i) instanceof AttackAction) {
						AttackAction attackaction = (AttackAction) actions
								.elementAt(i);
						BattleUnit piece2 = piece;
						AttackAction attackaction2 = attackaction;
						BattleUnit piece4;
						if ((piece4 = UnitFinder.find(attackaction.side,
								attackaction2.team, attackaction2.index,
								attackaction2.kind)) != null) {
							// The attack uses the piece's attackSkill range and the weapon's hit
							// rate. A target out of range is skipped without any effect.
							AreaShape pathfinder = piece2.homeTerrain.getTarget();
							if (pathfinder.isInRange(piece2.tileX, piece2.tileY,
									piece4.tileX, piece4.tileY, GameScreen.current.battlefield,
									piece2.unit.stats.getRange())) {
								// Phase stays 2 only while targets are marked and resolved. It
								// returns to 0 and marks are cleared whether or not targets were
								// found.
								GameScreen.current.cursor.state = 2;
								pathfinder.markDirectional(piece2, piece2.homeTerrain,
										piece4.tileX, piece4.tileY);
								if (GameScreen.current.cursor.collectTargets(piece2, piece2.homeTerrain)) {
									GameScreen.current.enemyList.pendingAction.processTurn(piece2, GameScreen.current.cursor.candidates,
											piece2.homeTerrain);
									for (int k = 0; k < GameScreen.current.cursor.candidates.size(); k++) {
										BattleUnit piece5;
										(piece5 = (BattleUnit) GameScreen.current.cursor.candidates
												.elementAt(k)).attackSide = 1;
										switch (attackaction2.reaction) {
											case 0:
												piece5.activate();
												break;

											case 1:
												piece5.deactivate();
												break;

											case 2:
												piece5.activateAttacker();
												break;
										}
										// 将目标的生命值变为最大值的指定百分比
										int j1 = (piece5.unit.getMaxHp() * attackaction2.hpPercent) / 100;
										if (piece5.unit.getHp() > j1) {
											piece5.damage = piece5.unit.getHp() - j1;
										} else {
											piece5.damage = 0;
										}
									}

									piece2.attack(null, GameScreen.current.cursor.candidates,
											piece4.tileX, piece4.tileY);
								}
								GameScreen.current.cursor.state = 0;
								GameScreen.current.battlefield.clearTileState();
							}
						}
					} else
						if (actions.elementAt(i) instanceof SkillAction) {
							SkillAction skillaction = (SkillAction) actions
									.elementAt(i);
							BattleUnit piece3 = piece;
							SkillAction skillaction2 = skillaction;
							BattleUnit piece6;
							if ((piece6 = UnitFinder.find(
									skillaction.side, skillaction2.team,
									skillaction2.index, skillaction2.kind)) != null) {
								// skillId goes through the cached, 0..255-masked skill loader.
								Skill skill = MainCanvas.instance.gameData.loadSkill(skillaction2
										.skillId);
								AreaShape pathfinder1 = skill.getTarget();
								// Scripted skills pass a fixed 100 instead of the weapon's hit
								// rate.
								if (pathfinder1.isInRange(piece3.tileX, piece3.tileY,
										piece6.tileX, piece6.tileY, GameScreen.current.battlefield,
										100)) {
									GameScreen.current.cursor.state = 2;
									pathfinder1.markDirectional(piece3,
											skill, piece6.tileX,
											piece6.tileY);
									if (GameScreen.current.cursor.collectTargets(piece3, skill)) {
										GameScreen.current.enemyList.pendingAction.processTurn(piece3, GameScreen.current.cursor.candidates,
												skill);
										for (int l = 0; l < GameScreen.current.cursor.candidates.size(); l++) {
											BattleUnit piece7 = (BattleUnit) GameScreen.current.cursor.candidates
													.elementAt(l);
											switch (skillaction2.reaction) {
												case 0:
													piece7.activate();
													break;

												case 1:
													piece7.deactivate();
													break;

												case 2:
													piece7.activateAttacker();
													break;
											}
											// 目标生命值高于当前值时为恢复, 否则为伤害
											int i2;
											// For example, maxHp 200 and hpPercent 80 give 160. At
											// hp 100 this is a heal of 60 with type 0; at hp 180
											// it is damage of 20 with type 1.
											if ((i2 = (piece7.unit.getMaxHp() * skillaction2.hpPercent) / 100) > piece7.unit
													.getHp()) {
												piece7.attackSide = 0;
												piece7.damage = i2
														- piece7.unit.getHp();
											} else {
												piece7.attackSide = 1;
												piece7.damage = piece7.unit.getHp()
														- i2;
											}
										}

										piece3.attack(skill, GameScreen.current.cursor.candidates,
												piece6.tileX, piece6.tileY);
									}
									GameScreen.current.cursor.state = 0;
									GameScreen.current.battlefield.clearTileState();
								}
							}
						} else
							if (actions.elementAt(i) instanceof EffectAction) {
								EffectAction effectaction = (EffectAction) actions
										.elementAt(i);
								BattleUnit piece1 = piece;
								EffectAction effectaction2 = effectaction;
								// The thing is loaded before the target lookup, so it is loaded
								// even when the target is missing.
								ObjectDef thing = MainCanvas.instance.gameData
										.loadThing(effectaction2.thingId);
								BattleUnit piece8;
								if ((piece8 = UnitFinder.find(
										effectaction.side, effectaction2.team,
										effectaction2.index, effectaction2.kind)) != null) {
									// itemSkill is overwritten from stats before the range check,
									// even if the item is then out of range.
									piece1.enemyTerrain = piece1.unit.getAccessory();
									AreaShape pathfinder2 = piece1.enemyTerrain
											.getTarget();
									if (pathfinder2.isInRange(piece1.tileX, piece1.tileY,
											piece8.tileX, piece8.tileY, GameScreen.current.battlefield,
											100)) {
										GameScreen.current.cursor.state = 2;
										pathfinder2.markDirectional(piece1,
												piece1.enemyTerrain,
												piece8.tileX,
												piece8.tileY);
										if (GameScreen.current.cursor.collectTargets(piece1,
												piece1.enemyTerrain)) {
											GameScreen.current.enemyList.pendingAction.processTurn(piece1,
													GameScreen.current.cursor.candidates,
													piece1.enemyTerrain);
											GameScreen.current.enemyList.pendingAction.showBattleChoice(0, 0,
													piece1,
													GameScreen.current.cursor.candidates);
											piece1.attackWithItem(
													piece1.enemyTerrain,
													GameScreen.current.cursor.candidates,
													piece8.tileX,
													piece8.tileY, thing);
										}
										GameScreen.current.cursor.state = 0;
										GameScreen.current.battlefield.clearTileState();
									}
								}
							} else
								if (actions.elementAt(i) instanceof DirectAction) {
									DirectAction directaction = (DirectAction) actions
											.elementAt(i);
									// Only the acting piece turns. No target lookup is made.
									piece.setDirection(directaction.direction);
								}
			}

		}
	}

}
