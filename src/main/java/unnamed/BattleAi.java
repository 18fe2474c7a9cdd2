package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Scripted AI for one piece. Each of the five rules is a condition flag plus four bytes at the
 * same index. The rules are tried in order until one of them acts.
 */
public final class BattleAi {

	// when target
	// whom to target
	// what to do
	private boolean[] conditions = new boolean[5];
	private byte[] TYPES_FILTER = new byte[5];
	private byte[] SELECT_MODE = new byte[5];
	private byte[] modifierSubSelection = new byte[5];
	private byte[] ACTION_TO_PERFORM = new byte[5];

	/**
	 * This vector is shared by all instances and cleared per rule and at the end of act, so act
	 * must not run for two pieces at once or re-entrantly.
	 */
	private static Vector candidates = new Vector();

	private boolean acted;
	private boolean moved;
	private core.Piece self;

	public BattleAi(DataInputStream dis) {
		readAiConditions(dis);
	}

	/**
	 * The stream is read in this order: five booleans, then five bytes each of target type,
	 * selection mode, modifier and action. An IOException is only printed, so entries not yet read
	 * stay false or zero.
	 */
	private void readAiConditions(DataInputStream dis) {
		try {
			for (int i = 0; i < conditions.length; i++) {
				conditions[i] = dis.readBoolean();
			}
			dis.read(TYPES_FILTER);
			dis.read(SELECT_MODE);
			dis.read(modifierSubSelection);
			dis.read(ACTION_TO_PERFORM);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A disabled rule, or one with no candidates, falls through to the next rule. Within a rule,
	 * candidates are tried in list order until an action reports done.
	 */
	public final void act(core.Piece self) {
		this.self = self;
		this.acted = false;
		this.moved = false;

		conditionLoop: for (int i = 0; i < this.conditions.length; i++) {
			candidates.removeAllElements();
			if (this.conditions[i]) {
				collectTargets(self, candidates, TYPES_FILTER[i]);
				if (candidates.size() > 0) {
					switch (SELECT_MODE[i]) {
					case 0:
						// Ordering is keyed on the type byte as stored, before collectTargets
						// applies any swap. A swapping state changes which pieces are collected
						// but not which ordering is used.
						switch (TYPES_FILTER[i]) {
						case 0:
							switch (modifierSubSelection[i]) {
							case 0:
								// Lowest hp first.
								sortByHp(candidates);
								break;
							case 1:
								// Keeps only pieces at or below half their maximum hp.
								filterByHp(candidates, 50);
								break;
							default:
								break;
							}
							break;
						case 1:
							switch (modifierSubSelection[i]) {
							case 0:
								filterByHp(candidates, 50);
								break;
							default:
								break;
							}
							break;
						case 2:
							switch (modifierSubSelection[i]) {
							case 1:
								sortByTurn(this.self, candidates);
								break;
							case 2: {
								// farthest first
								core.Piece origin = this.self;
								boolean swapped = true;
								// This bubble sort swaps when the first piece is nearer, so the
								// farthest piece comes first. Distances 2, 5, 3 become 5, 3, 2.
								for (int pass = 0; pass < candidates.size() - 1 && swapped; pass++) {
									swapped = false;
									for (int k = 0; k < candidates.size() - pass - 1; k++) {
										core.Piece first = (core.Piece) candidates.elementAt(k);
										core.Piece second = (core.Piece) candidates.elementAt(k + 1);
										if (Math.abs(origin.posX - first.posX)
												+ Math.abs(origin.posY - first.posY) < Math.abs(origin.posX
												- second.posX) + Math.abs(origin.posY - second.posY)) {
											candidates.setElementAt(first, k + 1);
											candidates.setElementAt(second, k);
											swapped = true;
										}
									}
								}
								break;
							}
							case 3:
								sortByHp(candidates);
								break;
							case 4: {
								boolean swapped = true;
								for (int pass = 0; pass < candidates.size() - 1 && swapped; pass++) {
									swapped = false;
									for (int k = 0; k < candidates.size() - pass - 1; k++) {
										core.Piece first = (core.Piece) candidates.elementAt(k);
										core.Piece second = (core.Piece) candidates.elementAt(k + 1);
										// Ascending power, so the weakest piece comes first.
										if (first.character.power() > second.character.power()) {
											candidates.setElementAt(first, k + 1);
											candidates.setElementAt(second, k);
											swapped = true;
										}
									}
								}
								break;
							}
							case 5: {
								boolean swapped = true;
								for (int pass = 0; pass < candidates.size() - 1 && swapped; pass++) {
									swapped = false;
									for (int k = 0; k < candidates.size() - pass - 1; k++) {
										core.Piece first = (core.Piece) candidates.elementAt(k);
										core.Piece second = (core.Piece) candidates.elementAt(k + 1);
										// Descending power, so the strongest piece comes first.
										if (first.character.power() < second.character.power()) {
											candidates.setElementAt(first, k + 1);
											candidates.setElementAt(second, k);
											swapped = true;
										}
									}
								}
								break;
							}
							case 6: {
								// keep only targets that can be attacked from a reachable cell
								core.Piece origin = this.self;
								AreaShape area = origin.attack.area();
								// This must run before the scan, which treats cells[y][x][4] > 0
								// as usable. The clearMarks call below resets those marks.
								origin.computeReach();
								for (int k = candidates.size() - 1; k >= 0; k--) {
									core.Piece candidate = (core.Piece) candidates.elementAt(k);
									boolean reachable = false;
									// Every cell is tested for every candidate, with no early stop
									// once a cell is found.
									for (int x = core.BattleScene.instance.map.size - 1; x >= 0; x--) {
										for (int y = 0; y < core.BattleScene.instance.map.size; y++) {
											if (core.BattleScene.instance.map.cells[y][x][4] > 0
													&& area.setTarget(x, y, candidate.posX, candidate.posY,
															core.BattleScene.instance.map,
															origin.character.weapon.range())) {
												reachable = true;
											}
										}
									}
									if (!reachable) {
										candidates.removeElementAt(k);
									}
								}
								core.BattleScene.instance.map.clearMarks();
								// The remaining candidates are ordered nearest first.
								sortByTurn(origin, candidates);
								break;
							}
							default:
								break;
							}
							break;
						default:
							break;
						}
						break;
					case 1:
						for (int k = 0; k < candidates.size(); k++) {
						}
						break;
					default:
						break;
					}

					// List order is priority: the first candidate whose action succeeds is the
					// only one acted on.
					for (int j = 0; j < candidates.size(); j++) {
						core.Piece target = (core.Piece) candidates.elementAt(j);
						boolean done;
						switch (ACTION_TO_PERFORM[i]) {
						case 0: {
							done = false;
							AreaShape area;
							// Attacks only from the current cell, and only if the target fits the
							// attack area within weapon range.
							if ((area = self.attack.area()).setTarget(self.posX, self.posY, target.posX,
									target.posY, core.BattleScene.instance.map, self.character.weapon.range())) {
								area.markDirectional(self, self.attack, target.posX, target.posY);
								if (core.BattleScene.instance.targeting.gatherTargets(self, self.attack)) {
									// The first hits are copied here because gatherTargets refills
									// targeting.targets for the counterattack below.
									Vector firstTargets = new Vector();
									for (int k = 0; k < core.BattleScene.instance.targeting.targets.size(); k++) {
										core.Piece hit = (core.Piece) core.BattleScene.instance.targeting.targets
												.elementAt(k);
										// damageMode 1 marks damage; tryUseSkill sets 0 for its
										// healing branch.
										hit.damageMode = 1;
										firstTargets.addElement(hit);
									}
									core.BattleScene.instance.combat.resolver.prepare(self,
											core.BattleScene.instance.targeting.targets, self.attack);
									self.performSkill(null, core.BattleScene.instance.targeting.targets,
											target.posX, target.posY);
									// counterattack by the defender
									if (core.BattleScene.instance.combat.resolver.counterAttacker != null
											&& core.BattleScene.instance.combat.resolver.counterAttacker.character
													.hp() > 0) {
										AreaShape counterArea = target.attack.area();
										counterArea.markDirectional(target, target.attack, self.posX, self.posY);
										core.BattleScene.instance.targeting.gatherTargets(target, target.attack);
										if (!core.BattleScene.instance.targeting.targets.isEmpty()) {
											for (int k = 0; k < core.BattleScene.instance.targeting.targets
													.size(); k++) {
												core.Piece hit = (core.Piece) core.BattleScene.instance.targeting.targets
														.elementAt(k);
												hit.damageMode = 1;
											}
											core.BattleScene.instance.combat.resolver.counterAttacker.performSkill(
													null, core.BattleScene.instance.targeting.targets, self.posX,
													self.posY);
										}
									}
									core.Piece firstTarget;
									// The second attack reuses the first hits, and only happens
									// while the first of them is still alive.
									if (self.character.hasDoubleAttack()
											&& (firstTarget = (core.Piece) firstTargets.firstElement()).isAlive()) {
										core.Dialogs.showTimed("\u4e8c\u6b21\u653b\u51fb",
												new StringBuffer().append(self.character.name)
														.append("\u518d\u5ea6\u4f7f\u51fa\u7b2c\u4e8c\u6b21\u653b\u51fb\uff01")
														.toString(), 1500);
										self.performSkill(null, firstTargets, self.posX, self.posY);
									}
									done = true;
								}
								// Marks are cleared whether or not the area fit.
								core.BattleScene.instance.map.clearMarks();
							}
							break;
						}
						case 1:
							// Only one move is allowed per act. Once moved, a move rule reports
							// not done and the next candidate is tried.
							if (!this.moved) {
								// aiMoving is held at 1 only around the walk.
								core.BattleScene.instance.targeting.aiMoving = 1;
								self.attack.area();
								self.computeReach();
								byte[] step = self.findApproach(target, true);
								self.walkTo(step[0], step[1]);
								core.BattleScene.instance.map.clearMarks();
								core.BattleScene.instance.targeting.aiMoving = 0;
								done = true;
							} else {
								done = false;
							}
							break;
						case 2:
							moveToward(self, target);
							done = true;
							break;
						case 3:
							// Actions 3 to 6 use skill slots 0 to 3. A missing slot counts as not
							// done.
							done = 0 < self.character.skills.size()
									? tryUseSkill(self, target, (Skill) self.character.skills.elementAt(0))
									: false;
							break;
						case 4:
							done = 1 < self.character.skills.size()
									? tryUseSkill(self, target, (Skill) self.character.skills.elementAt(1))
									: false;
							break;
						case 5:
							done = 2 < self.character.skills.size()
									? tryUseSkill(self, target, (Skill) self.character.skills.elementAt(2))
									: false;
							break;
						case 6:
							done = 3 < self.character.skills.size()
									? tryUseSkill(self, target, (Skill) self.character.skills.elementAt(3))
									: false;
							break;
						case 7:
							// Actions 7 to 12 use item slots 0 to 5. They always report not done,
							// so later candidates and rules still run after an item is used.
							tryUseItem(self, target, 0);
							done = false;
							break;
						case 8:
							tryUseItem(self, target, 1);
							done = false;
							break;
						case 9:
							tryUseItem(self, target, 2);
							done = false;
							break;
						case 10:
							tryUseItem(self, target, 3);
							done = false;
							break;
						case 11:
							tryUseItem(self, target, 4);
							done = false;
							break;
						case 12:
							tryUseItem(self, target, 5);
							done = false;
							break;
						case 13:
							done = tryBestSkill(self, target);
							break;
						default:
							done = false;
							break;
						}

						// A successful move ends only the candidate loop, so later rules can still
						// act from the new cell. Any other success ends the turn.
						if (done) {
							// a move still allows a later action
							if (ACTION_TO_PERFORM[i] == 1) {
								this.moved = true;
								break;
							}
							this.acted = true;
							break conditionLoop;
						}
					}
				}
			}
		}

		// If nothing acted, the piece walks toward the nearest opposing piece.
		if (!this.acted) {
			moveToward(self, (core.Piece) null);
		}

		// Clearing here leaves the shared vector holding no pieces between turns.
		candidates.removeAllElements();
	}

	/**
	 * Appends to out. Type 0 adds the same side without self, 1 adds self only, 2 adds the other
	 * side, and any other type adds nothing.
	 */
	private static void collectTargets(core.Piece self, Vector out, int type) {
		Character character = self.character;

		// a state with flagL set swaps allies and enemies
		boolean swapped = false;
		for (int i = character.states.size() - 1; i >= 0; i--) {
			StageObject state = (StageObject) character.states.elementAt(i);
			if (state.flagL) {
				swapped = true;
				break;
			}
		}

		// Only types 0 and 2 are exchanged; self-targeting is unaffected.
		if (swapped) {
			switch (type) {
			case 0:
				type = 2;
				break;
			case 2:
				type = 0;
				break;
			default:
				break;
			}
		}

		switch (type) {
		case 0:
			for (int i = 0; i < core.BattleScene.instance.pieces.size(); i++) {
				core.Piece other = (core.Piece) core.BattleScene.instance.pieces.elementAt(i);
				if (!self.equals(other) && self.side == other.side)
					out.addElement(other);
			}
			break;
		case 1:
			out.addElement(self);
			return;
		case 2:
			for (int i = 0; i < core.BattleScene.instance.pieces.size(); i++) {
				core.Piece other = (core.Piece) core.BattleScene.instance.pieces.elementAt(i);
				if (!self.equals(other) && self.side != other.side) {
					Character otherCharacter = other.character;
					boolean hasStatus = false;
					for (int k = 0; k < otherCharacter.statuses.size(); k++) {
						if (otherCharacter.statuses.elementAt(k).equals(RoleTemplate.statusNames[6])) {
							hasStatus = true;
							break;
						}
					}

					// pieces with this status are only seen from close by
					if (!hasStatus
							|| Math.abs(self.posX - other.posX)
									+ Math.abs(self.posY - other.posY) <= 4)
						out.addElement(other);
				}
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Nearest first by Manhattan distance. The strict comparison keeps equal distances in
	 * collection order.
	 */
	private static void sortByTurn(core.Piece origin, Vector pieces) {
		boolean swapped = true;
		for (int pass = 0; pass < pieces.size() - 1 && swapped; pass++) {
			swapped = false;
			for (int i = 0; i < pieces.size() - pass - 1; i++) {
				core.Piece first = (core.Piece) pieces.elementAt(i);
				core.Piece second = (core.Piece) pieces.elementAt(i + 1);
				if (Math.abs(origin.posX - first.posX)
						+ Math.abs(origin.posY - first.posY) > Math.abs(origin.posX
						- second.posX)
						+ Math.abs(origin.posY - second.posY)) {
					pieces.setElementAt(first, i + 1);
					pieces.setElementAt(second, i);
					swapped = true;
				}
			}
		}
	}

	/**
	 * Lowest hp first; pieces with equal hp keep their order.
	 */
	private static void sortByHp(Vector pieces) {
		boolean swapped = true;
		for (int pass = 0; pass < pieces.size() - 1 && swapped; pass++) {
			swapped = false;
			for (int i = 0; i < pieces.size() - pass - 1; i++) {
				core.Piece first = (core.Piece) pieces.elementAt(i);
				core.Piece second = (core.Piece) pieces.elementAt(i + 1);
				if (first.character.hp() > second.character.hp()) {
					pieces.setElementAt(first, i + 1);
					pieces.setElementAt(second, i);
					swapped = true;
				}
			}
		}
	}

	// drops pieces whose hp is above the given percentage of their maximum
	private static void filterByHp(Vector pieces, int percent) {
		for (int i = pieces.size() - 1; i >= 0; i--) {
			core.Piece piece = (core.Piece) pieces.elementAt(i);
			// Integer cross-multiplication avoids division. At 50 percent, hp 40 of 80 gives 4000
			// against 4000 and is kept, while hp 41 is removed.
			if (piece.character.hp() * 100 > piece.character.maxHp() * percent) {
				pieces.removeElementAt(i);
			}
		}
	}

	/**
	 * With a target, the piece walks toward that target's cell. With null, it walks toward the
	 * nearest piece of type 2, if there is one.
	 */
	private static void moveToward(core.Piece self, core.Piece target) {
		if (target != null) {
			self.moveTo((int) target.posX, (int) target.posY);
			return;
		}
		Vector nearby = new Vector();
		for (int i = 0; i < nearby.size(); i++)
			nearby.addElement(core.BattleScene.instance.pieces.elementAt(i));

		// Type 2 is subject to the same swap, so with a swapping state this walks toward an ally.
		collectTargets(self, nearby, 2);
		if (nearby.size() > 0) {
			sortByTurn(self, nearby);
			core.Piece nearest = (core.Piece) nearby.firstElement();
			self.moveTo((int) nearest.posX, (int) nearest.posY);
		}
	}

	/**
	 * mp must be at least skill.level, which is also the cost paid after casting. Aim uses a fixed
	 * range of 100 rather than the weapon range.
	 */
	private static boolean tryUseSkill(core.Piece self, core.Piece target, Skill skill) {
		AreaShape area = skill.area();
		if (self.character.mp() < skill.level)
			return false;

		if (area.setTarget(self.posX, self.posY, target.posX, target.posY, core.BattleScene.instance.map, 100)) {
			area.markDirectional(self, skill, target.posX, target.posY);
			if (core.BattleScene.instance.targeting.gatherTargets(self, skill)) {
				// Frames 0 and 3 deal damage. Every other frame is treated as healing by
				// skill.value.
				if (skill.frame != 0 && skill.frame != 3) {
					for (int i = 0; i < core.BattleScene.instance.targeting.targets.size(); i++) {
						core.Piece hit = (core.Piece) core.BattleScene.instance.targeting.targets.elementAt(i);
						hit.pendingHeal = skill.value;
						hit.damageMode = 0;
						hit.showHeal = true;
						hit.showDamage = false;
					}
				} else {
					for (int i = 0; i < core.BattleScene.instance.targeting.targets.size(); i++) {
						core.Piece hit = (core.Piece) core.BattleScene.instance.targeting.targets.elementAt(i);
						hit.damageMode = 1;
					}
				}

				core.BattleScene.instance.combat.resolver.prepare(self, core.BattleScene.instance.targeting.targets,
						skill);
				self.performSkill(skill, core.BattleScene.instance.targeting.targets, target.posX, target.posY);
				// mp is deducted only after the skill is performed.
				self.character.addMp(-skill.level);
				core.BattleScene.instance.map.clearMarks();
				return true;
			}
			core.BattleScene.instance.map.clearMarks();
			return false;
		}

		return false;
	}

	/**
	 * The slot must hold an Item whose type is not 2. Once the area fits this returns true, but
	 * the item is consumed only if targets were gathered.
	 */
	private static boolean tryUseItem(core.Piece self, core.Piece target, int slot) {
		Object entry;
		if ((entry = self.character.items.elementAt(slot)) != null && entry instanceof Item) {
			Item item;
			if ((item = (Item) entry).type == 2)
				return false;

			self.itemSkill = self.character.itemSkill();
			AreaShape area;
			if ((area = self.itemSkill.area()).setTarget(self.posX, self.posY, target.posX, target.posY,
					core.BattleScene.instance.map, 100)) {
				area.markDirectional(self, self.itemSkill, target.posX, target.posY);
				if (core.BattleScene.instance.targeting.gatherTargets(self, self.itemSkill)) {
					self.useItem(self.itemSkill, core.BattleScene.instance.targeting.targets, target.posX,
							target.posY, item);
					self.consumeItem(slot);
				}
				core.BattleScene.instance.map.clearMarks();
				return true;
			}
			core.BattleScene.instance.map.clearMarks();
			return false;
		}
		return false;
	}

	// picks the damaging skill that hits the most total value
	private static boolean tryBestSkill(core.Piece self, core.Piece target) {
		// Only frames 0 and 3 score above 0, and ties keep the earlier skill. Value 30 hitting 2
		// pieces scores 60, which beats value 50 hitting 1.
		int bestScore = 0;
		Skill best = null;

		for (int i = 0; i < self.character.skills.size(); i++) {
			Skill skill;
			AreaShape area = (skill = (Skill) self.character.skills.elementAt(i)).area();
			if (self.character.mp() < skill.level)
				return false;

			// Scoring aims with weapon range, but tryUseSkill casts with range 100.
			if (area.setTarget(self.posX, self.posY, target.posX, target.posY, core.BattleScene.instance.map,
					self.character.weapon.range())) {
				area.markDirectional(self, skill, target.posX, target.posY);
				if (core.BattleScene.instance.targeting.gatherTargets(self, skill)) {
					int score = 0;
					if (skill.frame == 0 || skill.frame == 3)
						score = skill.value * core.BattleScene.instance.targeting.targets.size();
					if (score > bestScore) {
						bestScore = score;
						best = skill;
					}
				}
			}
			core.BattleScene.instance.map.clearMarks();
		}

		if (best != null) {
			// This re-aims and casts the chosen skill, paying its mp.
			return tryUseSkill(self, target, best);
		}
		return false;
	}
}
