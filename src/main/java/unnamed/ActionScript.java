package unnamed;

import core.App;
import core.Piece;
import core.Scene;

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
		Piece piece;
		if ((piece = UnitFinder.find(side, team, index, kind)) != null) {
			for (int i = 0; i < actions.size(); i++) {
				if (actions.elementAt(i) instanceof MoveAction) {
					MoveAction moveaction = (MoveAction) actions.elementAt(i);
					Piece piece1 = piece;
					MoveAction moveaction2 = moveaction;
					// 负坐标表示回到起始位置
					if (moveaction.x < 0) {
						byte[] abyte0 = piece1.getStartPosition();
						piece1.placeAt(abyte0[0], abyte0[1]);
						Piece.movePath.removeAllElements();
					} else {
						// Old marks and the path are cleared before the range is computed. The
						// silent flag is set only around computeMoveRange, and phase is reset to 0
						// before moveTo.
						Scene.current.map.clearMarks();
						Piece.movePath.removeAllElements();
						piece1.silent = true;
						piece1.computeMoveRange((short) Scene.current.map.tiles.length, piece1.stats.move,
								piece1.x, piece1.y);
						piece1.silent = false;
						Scene.current.battle.phase = 0;
						piece1.moveTo(moveaction2.x, moveaction2.y);
						Scene.current.map.clearMarks();
						System.gc();
					}
				} else
					if (actions.elementAt(i) instanceof AttackAction) {
						AttackAction attackaction = (AttackAction) actions
								.elementAt(i);
						Piece piece2 = piece;
						AttackAction attackaction2 = attackaction;
						Piece piece4;
						if ((piece4 = UnitFinder.find(attackaction.side,
								attackaction2.team, attackaction2.index,
								attackaction2.kind)) != null) {
							// The attack uses the piece's attackSkill range and the weapon's hit
							// rate. A target out of range is skipped without any effect.
							Pathfinder pathfinder = piece2.attackSkill.getRange();
							if (pathfinder.canReach(piece2.x, piece2.y,
									piece4.x, piece4.y, Scene.current.map,
									piece2.stats.weapon.getHitRate())) {
								// Phase stays 2 only while targets are marked and resolved. It
								// returns to 0 and marks are cleared whether or not targets were
								// found.
								Scene.current.battle.phase = 2;
								pathfinder.markTargets(piece2, piece2.attackSkill,
										piece4.x, piece4.y);
								if (Scene.current.battle.findTargets(piece2, piece2.attackSkill)) {
									Scene.current.rules.calculator.computeResults(piece2, Scene.current.battle.targets,
											piece2.attackSkill);
									for (int k = 0; k < Scene.current.battle.targets.size(); k++) {
										Piece piece5;
										(piece5 = (Piece) Scene.current.battle.targets
												.elementAt(k)).changeType = 1;
										switch (attackaction2.reaction) {
											case 0:
												piece5.setHurtPose();
												break;

											case 1:
												piece5.setDodgePose();
												break;

											case 2:
												piece5.setGuardPose();
												break;
										}
										// 将目标的生命值变为最大值的指定百分比
										int j1 = (piece5.stats.getMaxHp() * attackaction2.hpPercent) / 100;
										if (piece5.stats.getHp() > j1) {
											piece5.changeAmount = piece5.stats.getHp() - j1;
										} else {
											piece5.changeAmount = 0;
										}
									}

									piece2.playSkill(null, Scene.current.battle.targets,
											piece4.x, piece4.y);
								}
								Scene.current.battle.phase = 0;
								Scene.current.map.clearMarks();
							}
						}
					} else
						if (actions.elementAt(i) instanceof SkillAction) {
							SkillAction skillaction = (SkillAction) actions
									.elementAt(i);
							Piece piece3 = piece;
							SkillAction skillaction2 = skillaction;
							Piece piece6;
							if ((piece6 = UnitFinder.find(
									skillaction.side, skillaction2.team,
									skillaction2.index, skillaction2.kind)) != null) {
								// skillId goes through the cached, 0..255-masked skill loader.
								Skill skill = App.instance.resources.loadSkill(skillaction2
										.skillId);
								Pathfinder pathfinder1 = skill.getRange();
								// Scripted skills pass a fixed 100 instead of the weapon's hit
								// rate.
								if (pathfinder1.canReach(piece3.x, piece3.y,
										piece6.x, piece6.y, Scene.current.map,
										100)) {
									Scene.current.battle.phase = 2;
									pathfinder1.markTargets(piece3,
											skill, piece6.x,
											piece6.y);
									if (Scene.current.battle.findTargets(piece3, skill)) {
										Scene.current.rules.calculator.computeResults(piece3, Scene.current.battle.targets,
												skill);
										for (int l = 0; l < Scene.current.battle.targets.size(); l++) {
											Piece piece7 = (Piece) Scene.current.battle.targets
													.elementAt(l);
											switch (skillaction2.reaction) {
												case 0:
													piece7.setHurtPose();
													break;

												case 1:
													piece7.setDodgePose();
													break;

												case 2:
													piece7.setGuardPose();
													break;
											}
											// 目标生命值高于当前值时为恢复, 否则为伤害
											int i2;
											// For example, maxHp 200 and hpPercent 80 give 160. At
											// hp 100 this is a heal of 60 with type 0; at hp 180
											// it is damage of 20 with type 1.
											if ((i2 = (piece7.stats.getMaxHp() * skillaction2.hpPercent) / 100) > piece7.stats
													.getHp()) {
												piece7.changeType = 0;
												piece7.changeAmount = i2
														- piece7.stats.getHp();
											} else {
												piece7.changeType = 1;
												piece7.changeAmount = piece7.stats.getHp()
														- i2;
											}
										}

										piece3.playSkill(skill, Scene.current.battle.targets,
												piece6.x, piece6.y);
									}
									Scene.current.battle.phase = 0;
									Scene.current.map.clearMarks();
								}
							}
						} else
							if (actions.elementAt(i) instanceof EffectAction) {
								EffectAction effectaction = (EffectAction) actions
										.elementAt(i);
								Piece piece1 = piece;
								EffectAction effectaction2 = effectaction;
								// The thing is loaded before the target lookup, so it is loaded
								// even when the target is missing.
								Thing thing = App.instance.resources
										.loadThing(effectaction2.thingId);
								Piece piece8;
								if ((piece8 = UnitFinder.find(
										effectaction.side, effectaction2.team,
										effectaction2.index, effectaction2.kind)) != null) {
									// itemSkill is overwritten from stats before the range check,
									// even if the item is then out of range.
									piece1.itemSkill = piece1.stats.getItemSkill();
									Pathfinder pathfinder2 = piece1.itemSkill
											.getRange();
									if (pathfinder2.canReach(piece1.x, piece1.y,
											piece8.x, piece8.y, Scene.current.map,
											100)) {
										Scene.current.battle.phase = 2;
										pathfinder2.markTargets(piece1,
												piece1.itemSkill,
												piece8.x,
												piece8.y);
										if (Scene.current.battle.findTargets(piece1,
												piece1.itemSkill)) {
											Scene.current.rules.calculator.computeResults(piece1,
													Scene.current.battle.targets,
													piece1.attackSkill);
											Scene.current.rules.calculator.applyModifiers(0, 0,
													piece1,
													Scene.current.battle.targets);
											piece1.playItem(
													piece1.itemSkill,
													Scene.current.battle.targets,
													piece8.x,
													piece8.y, thing);
										}
										Scene.current.battle.phase = 0;
										Scene.current.map.clearMarks();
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
