/*
 * Runs one enemy unit's turn from up to five rule slots read off a stream, each holding an enabled
 * flag, a target group, a select mode, an ordering modifier and an action. act walks the slots in
 * order: an enabled slot gathers candidates into a shared list, orders or filters them, then tries
 * its action on each candidate until one succeeds. A successful move ends only that slot, any
 * other success ends the turn, and with neither the unit walks toward the nearest visible
 * opponent. Targeting marks tile state on the current battlefield and fills the cursor's candidate
 * list, and every path that marks tiles clears them before returning.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class BattleAi {

	// when target
	// whom to target
	// what to do
	private boolean[] conditions = new boolean[5];
	/**
	 * Target group per slot, passed to collectTargets: 0 other pieces of the same team, 1 the unit
	 * itself, 2 pieces of other teams.
	 */
	private byte[] targetTypes = new byte[5];
	/**
	 * Only mode 0 applies an ordering or filter; other values leave candidates in collection
	 * order.
	 */
	private byte[] selectModes = new byte[5];
	/**
	 * Picks the sort or filter under select mode 0; the same number means different things for
	 * each target type.
	 */
	private byte[] modifierSubSelection = new byte[5];
	/**
	 * Action per slot: 0 basic attack from the current tile, 1 move, 2 walk toward, 3 to 6 skill
	 * slots 0 to 3, 7 to 12 equipment slots 0 to 5, 13 best damaging skill.
	 */
	private byte[] actionTypes = new byte[5];

	/**
	 * Static, so every instance shares one list; it is emptied at the start of each slot and at
	 * the end of act.
	 */
	private static Vector candidates = new Vector();

	/**
	 * Set by any successful action other than a move; it ends the turn and skips the fallback
	 * walk.
	 */
	private boolean acted;
	/**
	 * Set after a successful move so action 1 fails for the rest of this turn while other actions
	 * can still run.
	 */
	private boolean moved;
	private core.BattleUnit self;

	public BattleAi(DataInputStream dis) {
		readAiConditions(dis);
	}

	/**
	 * Expects exactly 25 bytes: five booleans, then the four 5-byte arrays in field order. On an
	 * IOException the trace is printed and entries not yet read keep their defaults, false or 0.
	 */
	private void readAiConditions(DataInputStream dis) {
		try {
			for (int i = 0; i < conditions.length; i++) {
				conditions[i] = dis.readBoolean();
			}
			dis.readFully(targetTypes);
			dis.readFully(selectModes);
			dis.readFully(modifierSubSelection);
			dis.readFully(actionTypes);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void act(core.BattleUnit self) {
		// Per-turn state is reset on each call, so one instance can serve successive turns.
		this.self = self;
		this.acted = false;
		this.moved = false;

		conditionLoop: for (int i = 0; i < this.conditions.length; i++) {
			// Cleared before the enabled check so a skipped slot or an empty result never sees the
			// previous slot's candidates.
			candidates.removeAllElements();
			if (this.conditions[i]) {
				collectTargets(self, candidates, targetTypes[i]);
				if (candidates.size() > 0) {
					switch (selectModes[i]) {
					case 0:
						// The switch uses the stored target type, not the one collectTargets swaps
						// under a flagL status, so a swapped list still gets the ordering chosen
						// for the stored type.
						switch (targetTypes[i]) {
						case 0:
							// Same-team targets: 0 puts lowest current hp first, 1 keeps only
							// pieces at or below half hp.
							switch (modifierSubSelection[i]) {
							case 0:
								sortByHp(candidates);
								break;
							case 1:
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
								// Other-team targets: 1 nearest first, 2 farthest first, 3 lowest
								// hp first, 4 lowest attack first, 5 highest attack first, 6 only
								// pieces attackable from a reachable cell, nearest first.
								sortByTurn(this.self, candidates);
								break;
							case 2: {
								// farthest first
								core.BattleUnit origin = this.self;
								boolean swapped = true;
								// Bubble sort that stops after a pass with no swap; equal
								// distances never swap, so ties keep collection order.
								for (int pass = 0; pass < candidates.size() - 1 && swapped; pass++) {
									swapped = false;
									for (int k = 0; k < candidates.size() - pass - 1; k++) {
										core.BattleUnit first = (core.BattleUnit) candidates.elementAt(k);
										core.BattleUnit second = (core.BattleUnit) candidates.elementAt(k + 1);
										// Manhattan distance; the pair swaps when the first is
										// closer. With self at (0,0), A at (1,0) is 1 away and B
										// at (3,1) is 4 away, so B moves ahead of A.
										if (Math.abs(origin.tileX - first.tileX)
												+ Math.abs(origin.tileY - first.tileY) < Math.abs(origin.tileX
												- second.tileX) + Math.abs(origin.tileY - second.tileY)) {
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
										core.BattleUnit first = (core.BattleUnit) candidates.elementAt(k);
										core.BattleUnit second = (core.BattleUnit) candidates.elementAt(k + 1);
										// Swaps when the first has more attack, giving ascending
										// attack.
										if (first.unit.getAttack() > second.unit.getAttack()) {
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
										core.BattleUnit first = (core.BattleUnit) candidates.elementAt(k);
										core.BattleUnit second = (core.BattleUnit) candidates.elementAt(k + 1);
										// Swaps when the first has less attack, giving descending
										// attack.
										if (first.unit.getAttack() < second.unit.getAttack()) {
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
								core.BattleUnit origin = this.self;
								AreaShape area = origin.attackSkill.getAreaShape();
								// Marks cells this unit can move to; the scan below treats
								// tileState[y][x][4] > 0 as such a cell.
								origin.markReachable();
								// Walks backwards so removeElementAt does not shift an unchecked
								// element into the current index.
								for (int k = candidates.size() - 1; k >= 0; k--) {
									core.BattleUnit candidate = (core.BattleUnit) candidates.elementAt(k);
									boolean reachable = false;
									// A candidate survives if any marked cell has it inside the
									// attack area at the weapon's range.
									for (int x = core.GameScreen.current.battlefield.mapSize - 1; x >= 0; x--) {
										for (int y = 0; y < core.GameScreen.current.battlefield.mapSize; y++) {
											if (core.GameScreen.current.battlefield.tileState[y][x][4] > 0
													&& area.isInRange(x, y, candidate.tileX, candidate.tileY,
															core.GameScreen.current.battlefield,
															origin.unit.weapon.getRange())) {
												reachable = true;
											}
										}
									}
									if (!reachable) {
										candidates.removeElementAt(k);
									}
								}
								// The move marks are cleared before the action phase, which marks
								// its own tiles.
								core.GameScreen.current.battlefield.clearTileState();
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

					// Candidates are tried in their sorted order; the first success ends this
					// loop.
					for (int j = 0; j < candidates.size(); j++) {
						core.BattleUnit target = (core.BattleUnit) candidates.elementAt(j);
						boolean done;
						switch (actionTypes[i]) {
						case 0: {
							done = false;
							AreaShape area;
							// A basic attack only fires from the current tile; if the target is
							// out of range nothing is marked and done stays false.
							if ((area = self.attackSkill.getAreaShape()).isInRange(self.tileX, self.tileY, target.tileX,
									target.tileY, core.GameScreen.current.battlefield, self.unit.weapon.getRange())) {
								area.markDirectional(self, self.attackSkill, target.tileX, target.tileY);
								if (core.GameScreen.current.cursor.collectTargets(self, self.attackSkill)) {
									// Copies the hit list because the counterattack's
									// collectTargets refills cursor.candidates, and the second
									// attack needs the original targets.
									Vector firstTargets = new Vector();
									for (int k = 0; k < core.GameScreen.current.cursor.candidates.size(); k++) {
										core.BattleUnit hit = (core.BattleUnit) core.GameScreen.current.cursor.candidates
												.elementAt(k);
										hit.effectKind = 1;
										firstTargets.addElement(hit);
									}
									// processTurn runs before the attack;
									// pendingAction.activeUnit, read after the attack, names the
									// unit that may counter if its hp is above 0.
									core.GameScreen.current.battleScreen.pendingAction.processTurn(self,
											core.GameScreen.current.cursor.candidates, self.attackSkill);
									self.attack(null, core.GameScreen.current.cursor.candidates,
											target.tileX, target.tileY);
									// counterattack by the defender
									if (core.GameScreen.current.battleScreen.pendingAction.activeUnit != null
											&& core.GameScreen.current.battleScreen.pendingAction.activeUnit.unit
													.getHp() > 0) {
										core.BattleUnit counter = core.GameScreen.current.battleScreen.pendingAction.activeUnit;
										AreaShape counterArea = counter.attackSkill.getAreaShape();
										counterArea.markDirectional(counter, counter.attackSkill, self.tileX, self.tileY);
										core.GameScreen.current.cursor.collectTargets(counter, counter.attackSkill);
										if (!core.GameScreen.current.cursor.candidates.isEmpty()) {
											for (int k = 0; k < core.GameScreen.current.cursor.candidates
													.size(); k++) {
												core.BattleUnit hit = (core.BattleUnit) core.GameScreen.current.cursor.candidates
														.elementAt(k);
												hit.effectKind = 1;
											}
											core.GameScreen.current.battleScreen.pendingAction.activeUnit.attack(
													null, core.GameScreen.current.cursor.candidates, self.tileX,
													self.tileY);
										}
									}
									// The second attack needs both a successful rollSecondAttack
									// and the first originally hit piece still alive.
									if (self.unit.rollSecondAttack()
											&& ((core.BattleUnit) firstTargets.firstElement()).isAlive()) {
										core.MenuPainter.flashMessage("\u4e8c\u6b21\u653b\u51fb",
												new StringBuffer().append(self.unit.name)
														.append("\u518d\u5ea6\u4f7f\u51fa\u7b2c\u4e8c\u6b21\u653b\u51fb\uff01")
														.toString(), 1500);
										self.attack(null, firstTargets, self.tileX, self.tileY);
									}
									done = true;
								}
								// Marks are cleared whether or not any pieces were found in the
								// area.
								core.GameScreen.current.battlefield.clearTileState();
							}
							break;
						}
						case 1:
							if (!this.moved) {
								// Cursor state 1 is held while the path is chosen and walked, then
								// reset to 0.
								core.GameScreen.current.cursor.state = 1;
								self.attackSkill.getAreaShape();
								self.markReachable();
								// Uses the first two bytes of the result as the destination tile
								// for executePath.
								byte[] step = self.chooseAttackTile(target, true);
								self.executePath(step[0], step[1]);
								core.GameScreen.current.battlefield.clearTileState();
								core.GameScreen.current.cursor.state = 0;
								done = true;
							} else {
								done = false;
							}
							break;
						case 2:
							// Always counts as done, so walking toward a candidate ends the turn
							// even if no step is taken.
							moveToward(self, target);
							done = true;
							break;
						case 3:
							// Skill slot 0; fails when the unit has no such skill, letting the
							// next candidate be tried.
							done = 0 < self.unit.skills.size()
									? tryUseSkill(self, target, (Skill) self.unit.skills.elementAt(0))
									: false;
							break;
						case 4:
							done = 1 < self.unit.skills.size()
									? tryUseSkill(self, target, (Skill) self.unit.skills.elementAt(1))
									: false;
							break;
						case 5:
							done = 2 < self.unit.skills.size()
									? tryUseSkill(self, target, (Skill) self.unit.skills.elementAt(2))
									: false;
							break;
						case 6:
							done = 3 < self.unit.skills.size()
									? tryUseSkill(self, target, (Skill) self.unit.skills.elementAt(3))
									: false;
							break;
						case 7:
							// Item actions always leave done false, so after an item use the loop
							// goes on to later candidates and slots.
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
							// Success here means tryBestSkill found a scoring skill and
							// tryUseSkill then fired it.
							done = tryBestSkill(self, target);
							break;
						default:
							done = false;
							break;
						}

						if (done) {
							// a move still allows a later action
							if (actionTypes[i] == 1) {
								this.moved = true;
								// Leaves only the candidate loop; later slots still run with moved
								// set.
								break;
							}
							this.acted = true;
							// Any other success ends all remaining slots.
							break conditionLoop;
						}
					}
				}
			}
		}

		// If nothing acted or moved, the piece walks toward the nearest opposing piece.
		if (!this.acted && !this.moved) {
			moveToward(self, null);
		}

		// Emptied so the shared list holds no unit references between turns.
		candidates.removeAllElements();
	}

	/**
	 * Appends to out without clearing it. An unknown type adds nothing.
	 */
	private static void collectTargets(core.BattleUnit self, Vector out, int type) {
		PlayerCharacter character = self.unit;

		// a state with flagL set swaps allies and enemies
		boolean swapped = false;
		// Any one status with flagL set is enough to swap the groups; types 1 and others are not
		// affected.
		for (int i = character.statuses.size() - 1; i >= 0; i--) {
			StageObject state = (StageObject) character.statuses.elementAt(i);
			if (state.flagL) {
				swapped = true;
				break;
			}
		}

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
			for (int i = 0; i < core.GameScreen.current.unitViews.size(); i++) {
				core.BattleUnit other = (core.BattleUnit) core.GameScreen.current.unitViews.elementAt(i);
				// equals keeps the unit itself out of its own same-team list.
				if (!self.equals(other) && self.team == other.team)
					out.addElement(other);
			}
			break;
		case 1:
			out.addElement(self);
			return;
		case 2:
			for (int i = 0; i < core.GameScreen.current.unitViews.size(); i++) {
				core.BattleUnit other = (core.BattleUnit) core.GameScreen.current.unitViews.elementAt(i);
				if (!self.equals(other) && self.team != other.team) {
					PlayerCharacter otherCharacter = other.unit;
					boolean hasStealth = false;
					for (int k = 0; k < otherCharacter.traits.size(); k++) {
						// A piece with trait traitNames[6] is added only within Manhattan distance
						// 4: from (2,2), a piece at (4,3) at distance 3 is kept and one at (5,4)
						// at distance 5 is left out.
						if (otherCharacter.traits.elementAt(k).equals(RoleTemplate.traitNames[6])) {
							hasStealth = true;
							break;
						}
					}

					// pieces with this status are only seen from close by
					if (!hasStealth
							|| Math.abs(self.tileX - other.tileX)
									+ Math.abs(self.tileY - other.tileY) <= 4)
						out.addElement(other);
				}
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Orders nearest first by Manhattan distance from origin, with ties keeping their order; for
	 * origin (0,0), [(3,1),(1,0)] becomes [(1,0),(3,1)].
	 */
	private static void sortByTurn(core.BattleUnit origin, Vector pieces) {
		boolean swapped = true;
		for (int pass = 0; pass < pieces.size() - 1 && swapped; pass++) {
			swapped = false;
			for (int i = 0; i < pieces.size() - pass - 1; i++) {
				core.BattleUnit first = (core.BattleUnit) pieces.elementAt(i);
				core.BattleUnit second = (core.BattleUnit) pieces.elementAt(i + 1);
				if (Math.abs(origin.tileX - first.tileX)
						+ Math.abs(origin.tileY - first.tileY) > Math.abs(origin.tileX
						- second.tileX)
						+ Math.abs(origin.tileY - second.tileY)) {
					pieces.setElementAt(first, i + 1);
					pieces.setElementAt(second, i);
					swapped = true;
				}
			}
		}
	}

	/**
	 * Orders by ascending current hp with the same early-stopping, tie-keeping bubble sort.
	 */
	private static void sortByHp(Vector pieces) {
		boolean swapped = true;
		for (int pass = 0; pass < pieces.size() - 1 && swapped; pass++) {
			swapped = false;
			for (int i = 0; i < pieces.size() - pass - 1; i++) {
				core.BattleUnit first = (core.BattleUnit) pieces.elementAt(i);
				core.BattleUnit second = (core.BattleUnit) pieces.elementAt(i + 1);
				if (first.unit.getHp() > second.unit.getHp()) {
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
			core.BattleUnit piece = (core.BattleUnit) pieces.elementAt(i);
			// Compares with multiplication, not division, so no remainder is lost: max 60 at 50
			// percent gives 3000, hp 30 gives 3000 and is kept, hp 31 gives 3100 and is removed.
			if (piece.unit.getHp() * 100 > piece.unit.getMaxHp() * percent) {
				pieces.removeElementAt(i);
			}
		}
	}

	/**
	 * With a target, walks toward its tile; with null, walks toward the nearest visible other-team
	 * piece, or does nothing if none is visible.
	 */
	private static void moveToward(core.BattleUnit self, core.BattleUnit target) {
		if (target != null) {
			self.walkToward(target.tileX, target.tileY);
			return;
		}
		Vector nearby = new Vector();
		for (int i = 0; i < nearby.size(); i++)
			nearby.addElement(core.GameScreen.current.unitViews.elementAt(i));

		// Type 2 applies the same close-range rule for pieces with traitNames[6] and the flagL
		// swap.
		collectTargets(self, nearby, 2);
		if (nearby.size() > 0) {
			sortByTurn(self, nearby);
			core.BattleUnit nearest = (core.BattleUnit) nearby.firstElement();
			self.walkToward(nearest.tileX, nearest.tileY);
		}
	}

	/**
	 * Requires mp of at least skill.level and checks range with a fixed 100 instead of the weapon
	 * range. Returns true only when the skill was fired, after which skill.level mp is spent.
	 */
	private static boolean tryUseSkill(core.BattleUnit self, core.BattleUnit target, Skill skill) {
		AreaShape area = skill.getAreaShape();
		if (self.unit.getMp() < skill.level)
			return false;

		if (area.isInRange(self.tileX, self.tileY, target.tileX, target.tileY, core.GameScreen.current.battlefield, 100)) {
			area.markDirectional(self, skill, target.tileX, target.tileY);
			if (core.GameScreen.current.cursor.collectTargets(self, skill)) {
				// Kinds 0 and 3 deal damage. Every other kind is treated as healing by
				// skill.value.
				if (skill.kind != 0 && skill.kind != 3) {
					for (int i = 0; i < core.GameScreen.current.cursor.candidates.size(); i++) {
						core.BattleUnit hit = (core.BattleUnit) core.GameScreen.current.cursor.candidates.elementAt(i);
						hit.damage = skill.value;
						hit.effectKind = 0;
						hit.active = true;
						hit.blocking = false;
					}
				} else {
					for (int i = 0; i < core.GameScreen.current.cursor.candidates.size(); i++) {
						core.BattleUnit hit = (core.BattleUnit) core.GameScreen.current.cursor.candidates.elementAt(i);
						hit.effectKind = 1;
					}
				}

				// The turn is registered before the attack plays and mp is deducted afterwards.
				core.GameScreen.current.battleScreen.pendingAction.processTurn(self, core.GameScreen.current.cursor.candidates,
						skill);
				self.attack(skill, core.GameScreen.current.cursor.candidates, target.tileX, target.tileY);
				self.unit.changeMp(-skill.level);
				core.GameScreen.current.battlefield.clearTileState();
				return true;
			}
			// Marks are cleared when the area held no pieces; when out of range nothing was
			// marked.
			core.GameScreen.current.battlefield.clearTileState();
			return false;
		}

		return false;
	}

	/**
	 * The slot must hold an ObjectDef whose category is not 2, and the area comes from the unit's
	 * accessory skill. Returns true whenever the target is in range, but the item is used and its
	 * slot cleared only when the area holds pieces.
	 */
	private static boolean tryUseItem(core.BattleUnit self, core.BattleUnit target, int slot) {
		Object entry;
		if ((entry = self.unit.equipment.elementAt(slot)) != null && entry instanceof ObjectDef) {
			ObjectDef item;
			if ((item = (ObjectDef) entry).category == 2)
				return false;

			self.itemSkill = self.unit.getAccessory();
			AreaShape area;
			if ((area = self.itemSkill.getAreaShape()).isInRange(self.tileX, self.tileY, target.tileX, target.tileY,
					core.GameScreen.current.battlefield, 100)) {
				area.markDirectional(self, self.itemSkill, target.tileX, target.tileY);
				if (core.GameScreen.current.cursor.collectTargets(self, self.itemSkill)) {
					self.attackWithItem(self.itemSkill, core.GameScreen.current.cursor.candidates, target.tileX,
							target.tileY, item);
					self.clearSlot(slot);
				}
				core.GameScreen.current.battlefield.clearTileState();
				return true;
			}
			core.GameScreen.current.battlefield.clearTileState();
			return false;
		}
		return false;
	}

	// picks the damaging skill that hits the most total value
	private static boolean tryBestSkill(core.BattleUnit self, core.BattleUnit target) {
		// Only kinds 0 and 3 score above 0, and ties keep the earlier skill. Value 30 hitting 2
		// pieces scores 60, which beats value 50 hitting 1.
		int bestScore = 0;
		Skill best = null;

		for (int i = 0; i < self.unit.skills.size(); i++) {
			Skill skill;
			AreaShape area = (skill = (Skill) self.unit.skills.elementAt(i)).getAreaShape();
			// Skills the unit cannot pay for are skipped, not scored.
			if (self.unit.getMp() < skill.level)
				continue;

			// Scoring checks range with the weapon range, while the chosen skill fires through
			// tryUseSkill, which checks again with range 100.
			if (area.isInRange(self.tileX, self.tileY, target.tileX, target.tileY, core.GameScreen.current.battlefield,
					self.unit.weapon.getRange())) {
				area.markDirectional(self, skill, target.tileX, target.tileY);
				if (core.GameScreen.current.cursor.collectTargets(self, skill)) {
					int score = 0;
					if (skill.kind == 0 || skill.kind == 3)
						score = skill.value * core.GameScreen.current.cursor.candidates.size();
					if (score > bestScore) {
						bestScore = score;
						best = skill;
					}
				}
			}
			// Cleared after every skill so one skill's marks do not leak into the next one's area.
			core.GameScreen.current.battlefield.clearTileState();
		}

		if (best != null) {
			return tryUseSkill(self, target, best);
		}
		return false;
	}
}
