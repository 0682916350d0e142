import javax.microedition.lcdui.Image;

public final class LoadingScreen {

	public Unit[] units = new Unit[20];

	public int state;
	private static byte battleFlag;
	boolean dirty = false;
	private int counter;
	private boolean attacking;
	private int frameCounter = 0;
	private Image[] statusIcons = new Image[3];
	private Image backgroundImage;
	private Image arrowImage;
	private Image cursorImage;
	private Image arrowImage2;
	private Image attrIcon;
	private Image arrowIcon;
	private Image buttonSheet;
	private Image frameImage;
	private Image panelImage;
	private int actionType;
	private Image arrowImage3;
	private Image backImage;
	private int[] layout;
	private LicenseCheck actionPicker;
	private int activeIndex;
	private int currentId;
	private int orders[][];
	private short[][] queue;
	private int blinkPhase;
	private AnimPlayer attackAnim;
	private AnimPlayer effectSprite;
	private int barTarget;
	private byte lastAction;
	private short bufferTable[][];
	private short buffTable[][];
	private String labels[][];
	public short[] fixedPetIds;
	public boolean battleEnded;
	private static byte difficulty;
	private short[][] actionTable;
	private DialogBox animator;
	private int attackPower;
	public static int capturedCount;
	private int entryIndex;
	private String[] itemNames;
	private int stepIndex;
	boolean effectApplied;
	boolean alertShown;

	public final void updateBattle() {

		// blinkPhase flips between 0 and 3 every third tick, even before any unit exists.
		if (Game.instance.tick % 3 == 0) {
			blinkPhase = (blinkPhase == 0) ? 3 : 0;
		}

		// With no unit in slot 0, neither units nor battle state advance.
		if (units[0] == null) {
			return;
		}

		for (int i = 0; i < units.length; i++) {
			if (units[i] == null) {
				continue;
			}
			Unit unit = units[i];
			if (!unit.active) {
				continue;
			}
			if (unit.phase == 0) {
				continue;
			}

			if (unit.phase == 6) {
				// Waits for the last frame of animation kind 1 before starting the approach. The
				// path is split over as many steps as animation kind 2 has frames.
				if (unit.anim.currentFrame() >= unit.anim.frameCount(1) - 1) {
					if (unit.mode == 1) {
						unit.anim.looping = false;
						unit.arrived = false;
					} else {
						Point from = unit.homePos;
						Point to = unit.targetPos;
						unit.heading = Pathfinder.angleTo(from.x, to.x);
						unit.path = Pathfinder.pathTo(from.x, from.y, to.x, to.y, unit.anim.frameCount(2));
						unit.arrived = false;
					}
					Unit.playAnim(unit.anim, 2, 0);
					unit.waitTicks = 0;
					unit.phase = 14;
				}
			} else if (unit.phase == 14) {
				if (unit.mode == 0) {
					// Position advances only every third tick, matching the animation pace.
					if (Game.instance.tick % 3 == 0) {
						unit.pos = Pathfinder.moveToward(unit.pos.x, unit.pos.y, unit.path[0], unit.path[1], unit.heading);
					}
					// Units 0–9 close in toward smaller x and stop within range of the target.
					// Higher units move toward larger x.
					if (unit.side < 10) {
						if (unit.pos.x <= unit.targetPos.x + unit.range) {
							if (unit.returns) {
								unit.phase = 13;
								if (unit.escort != null) {
									Game.instance.scene.loading.state = 8;
									Unit.playAnim(unit.anim, 3, 0);
								} else {
									Unit.playAnim(unit.anim, 0, 0);
								}
							} else {
								if (unit.alerts) {
									Game.instance.scene.loading.alertShown = true;
								}
								unit.phase = 1;
								Unit.playAnim(unit.anim, 3, 0);
							}
						}
					} else {
						if (unit.pos.x >= unit.targetPos.x - unit.range) {
							if (unit.returns) {
								unit.phase = 13;
								if (unit.escort != null) {
									Game.instance.scene.loading.state = 8;
									Unit.playAnim(unit.anim, 3, 0);
								} else {
									Unit.playAnim(unit.anim, 0, 0);
								}

							} else {
								if (unit.alerts) {
									Game.instance.scene.loading.alertShown = true;
								}

								unit.phase = 1;
								Unit.playAnim(unit.anim, 3, 0);
							}
						}
					}
				} else {
					// Mode 1 teleports instead of walking. waitTicks rises every third tick, so
					// the jump happens after about 21 ticks, to half of Device.stats[0] on the
					// target's row.
					if (unit.waitTicks > 6) {
						unit.anim.looping = true;
						if (unit.returns) {
							unit.phase = 13;
							if (unit.escort != null) {
								Game.instance.scene.loading.state = 8;
								Unit.playAnim(unit.anim, 3, 0);
							} else {
								Unit.playAnim(unit.anim, 0, 0);
							}

						} else {
							if (unit.alerts) {
								Game.instance.scene.loading.alertShown = true;
							}
							Unit.playAnim(unit.anim, 3, 0);
							unit.phase = 1;
						}

						unit.waitTicks = 0;
						unit.pos.x = Device.stats[0] >> 1;
						unit.pos.y = Game.instance.scene.loading.units[unit.slot].homePos.y;

					} else {
						if (Game.instance.tick % 3 == 0) {
							unit.waitTicks++;
						}

					}
				}
			}

			else if (unit.phase == 1) {
				if (unit.anim.currentFrame() >= unit.anim.frameCount(3) - 1) {
					if (!unit.marked) {
						// the target may get a follow-up hit by chance
						if (Game.instance.scene.loading.units[unit.slot].ready
								&& !Game.instance.scene.loading.units[unit.slot].marked
								&& unit.silenced == 0
								&& unit.stun == 0
								&& 50 > DrawUtil.randomRange(
										1, 100)) {

							Game.instance.scene.loading.units[unit.slot].marked = true;
						}
					}
					unit.done = true;
					if (unit.mode == 0) {
						unit.clearState();
					}
					Unit.playAnim(unit.anim, 0, 0);
					unit.arrived = false;
					if (unit.anim.currentFrame() <= unit.hitFrames.length) {
						unit.step = 0;
						unit.redraw = true;
					}


					unit.phase = 2;
				} else {
					if (unit.anim.currentFrame() <= unit.hitFrames.length) {
						continue;
					}
					for (int j = 0; j < unit.hitFrames.length; j++) {
						if (unit.anim.currentFrame() == unit.hitFrames[j]) {
							unit.redraw = true;
							break;
						}
					}
				}
			}

			else if (unit.phase == 8) {
				if (Game.instance.scene.loading.units[unit.slot].phase == 0) {
					Game.instance.scene.loading.units[unit.slot].marked = false;

					Unit.playAnim(unit.anim, 0, 0);
					// HP is copied into stats[3] only after the counter finishes. A value at or
					// below zero clamps both to 0 and moves the unit to phase 128, which order
					// selection skips.
					unit.stats[3] = unit.hp;

					if (unit.stats[3] <= 0) {
						unit.stats[3] = 0;
						unit.hp = 0;
						unit.dead = true;
						unit.anim.looping = false;
						unit.phase = 128;
					} else {
						unit.phase = 0;
					}
				}
			}

			else if (unit.phase == 15) {
				if (!unit.arrived) {
					if (unit.mode == 0) {
						if (Game.instance.tick % 3 == 0) {
							unit.pos = Pathfinder.moveToward(unit.pos.x, unit.pos.y, unit.path[0], unit.path[1], unit.heading);
						}

						if (unit.side < 10) {
							// The return trip stops at half the attack range and then snaps
							// exactly to home.
							if (unit.pos.x >= unit.homePos.x - unit.range / 2) {
								unit.arrived = true;
								Unit.playAnim(unit.anim, 0, 0);
							}
						} else {
							if (unit.pos.x <= unit.homePos.x + unit.range / 2) {
								unit.arrived = true;
								Unit.playAnim(unit.anim, 0, 0);
							}
						}
					} else {
						if (unit.waitTicks > 6) {
							unit.pos.x = unit.homePos.x;
							unit.pos.y = unit.homePos.y;
							unit.anim.looping = true;
							unit.arrived = true;
							Unit.playAnim(unit.anim, 0, 0);
							unit.waitTicks = 0;
						} else {
							if (Game.instance.tick % 3 == 0) {
								unit.waitTicks++;
							}

						}
					}
				}
				if (unit.arrived) {
					unit.pos.x = unit.homePos.x;
					unit.pos.y = unit.homePos.y;
					// A marked target counters: it aims back at this unit, which waits in phase 8
					// until the target returns to phase 0.
					if (Game.instance.scene.loading.units[unit.slot].marked) {
						// the target strikes back
						unit.phase = 8;
						Unit.playAnim(
								Game.instance.scene.loading.units[unit.slot].anim,
								3, 0);
						Game.instance.scene.loading.units[unit.slot].slot = unit.side;
						Game.instance.scene.loading.attack(unit.slot, unit.side);
						Game.instance.scene.loading.units[unit.slot].targetPos = Game.instance.scene.loading
								.calcHitPoint(unit.side, unit.slot);
						Game.instance.scene.loading.units[unit.slot].phase = 6;
						Game.instance.scene.loading.units[unit.slot].anim
								.setLoop(1);
						// Skips the reset below so this unit stays in phase 8 during the counter.
						continue;
					} else {
						unit.pos.x = unit.homePos.x;
						unit.pos.y = unit.homePos.y;
						unit.phase = 0;
						unit.chosen = false;
					}
				}
			}

			else if (unit.phase == 13) {
				if (unit.anim.kind() == 3) {
					if (unit.anim.currentFrame() >= unit.anim.frameCount(3) - 1) {
						if (unit.anim.currentFrame() <= unit.hitFrames.length) {
							unit.redraw = true;
						}
						Unit.playAnim(unit.anim, 0, 0);
						unit.phase = 16;

					} else {
						if (unit.anim.currentFrame() <= unit.hitFrames.length) {
							continue;
						}
						for (int j = 0; j < unit.hitFrames.length; j++) {
							if (unit.anim.currentFrame() == unit.hitFrames[j]) {
								// shake the target on each hit frame
								if (Game.instance.tick % 2 == 0) {
									Game.instance.scene.loading.units[unit.slot].pos.x = Game.instance.scene.loading.units[unit.slot].homePos.x - 4;
								} else {
									Game.instance.scene.loading.units[unit.slot].pos.x = Game.instance.scene.loading.units[unit.slot].homePos.x + 4;
								}

								unit.redraw = true;
								break;
							}
						}
					}
				}
			}

			else if (unit.phase == 5) {
				if (unit.casting) {
					if (unit.anim.currentFrame() >= unit.anim.frameCount(4) - 1) {

						Unit.playAnim(unit.anim, 0, 0);
						unit.done = true;
						// Each finished cast uses one repeat, and the count never goes below zero.
						if (unit.buffLeft > 0)
							unit.buffLeft--;
						unit.phase = 10;
					}
				}
			}

			else if ((unit.phase == 9) || (unit.phase == 17) || (unit.phase == 18)) {
				if (!unit.done) {
					if (unit.phase == 18) {
						// Phase 18 waits on animation kind 4, and phases 9 and 17 on kind 5.
						if (unit.anim.currentFrame() >= unit.anim
								.frameCount(4) - 1) {
							Unit.playAnim(unit.anim, 0, 0);

							unit.done = true;

						}
					} else {
						if (unit.anim.currentFrame() >= unit.anim
								.frameCount(5) - 1) {
							Unit.playAnim(unit.anim, 0, 0);
							unit.done = true;
						}
					}

				}
			}

			else if (unit.phase == 10) {
				if (unit.hasOrder && unit.chosen) {
					unit.chosen = false;
					if (unit.hasOrder) {
						// scouting skill: records the target's pet once
						if (unit.skillId == 39) {
							if (!TextUtil.containsItem(
									GameState.inventory,
									Game.instance.scene.loading.units[unit.slot].petId)) {

								GameState.inventory = TextUtil.addItem(
										GameState.inventory,
										Game.instance.scene.loading.units[unit.slot].petId);

								Game.instance.scene.loading.state = 5;
							} else {
								Game.instance.showMessage("已有该宠侦查无效", 8);
							}
						}

						unit.hasOrder = false;
						if (!Game.instance.scene.loading.effectApplied) {
							Game.instance.scene.loading.effectApplied = true;
						}
					}

					// Casting repeats through phase 5 while repeats remain and the target is
					// alive. Otherwise the unit goes idle.
					if (unit.buffLeft == 0) {
						unit.buffLeft = 0;
						unit.casting = false;
						unit.phase = 0;
						continue;
					} else {
						if (Game.instance.scene.loading.units[unit.slot].dead) {
							unit.buffLeft = 0;
							unit.casting = false;
							unit.phase = 0;
							continue;
						} else {
							unit.casting = true;
							unit.setState(4, 0);
							Game.instance.scene.loading.attack(unit.side, unit.slot);
							unit.phase = 5;
						}
					}
				}

			}

		}

		if (state == 2) {
			// enemy units choose their orders
			for (int i = 10; i < orders.length; i++) {

				if (units[i] == null) {
					continue;
				}
				if (units[i].phase == 128) {
					continue;
				}

				if (units[i].stun != 0) {
					continue;
				}
				// Order row layout: [0] acting unit, [1] order type, [2] target slot, [3] skill
				// id, [4] skill level. Types seen here are 1 attack, 2 defend, 4 skill and 6; -1
				// marks an order already resolved.
				orders[i][0] = i;
				if (units[i].silenced == 0) {

					// While on cooldown, the unit may only attack a random living unit among slots
					// 0–9.
					if (units[i].cooldown > 0) {
						byte[] temp = collectAlive(0, 10);
						orders[i][1] = 1;
						if (temp.length > 1) {
							int tt = DrawUtil.randomInt(0, temp.length);
							orders[i][2] = temp[tt];
						} else {
							orders[i][2] = temp[0];
						}

					} else {
						int sameROW = 0;
						int random = DrawUtil.randomRange(1, 100);
						int aa,bb;
						// Above half of stats[10] HP, random below 50 is a plain attack and below
						// 100 a skill, and sameROW stays 0 so defending is never picked. Otherwise
						// below 20 attacks, below 80 uses a skill and below 100 defends.
						if (units[i].hp > (units[i].stats[10]/2) ) {
							aa=50;
							bb=100;
						} else {
							aa=20;
							bb=80;
							sameROW=100;
						}
						if (random < aa) {
							byte[] temp = collectAlive(0, 10);
							orders[i][1] = 1;

							if (temp.length > 1) {
								int tt = DrawUtil.randomInt(0, temp.length);
								orders[i][2] = temp[tt];
							} else {
								orders[i][2] = temp[0];
							}
						} else if (random < bb) {

							if (units[i].skills != null) {

								int tt = DrawUtil.randomInt(0,
										units[i].skills.length);
								orders[i][3] = units[i].skills[tt];

								int value=-1;

								int skill2 = GameState.skillIndex(units[i].skills[tt]);

								int levelTmep = units[i].skillLevels[tt];

								// highest skill level the unit can use
								for (int j = 0; j < levelTmep; j++) {

									if ((SkillData.levelTable[skill2][j] <= (units[i].attack))) {
										value=j;
									}
								}

								if (value != -1) {
									orders[i][1] = 4;
									orders[i][4] = value+1;
									// Kind 0 skills target the caster. Kind 1 with flag 1 targets
									// slots 10–19, and kind 2 with flag 1 targets slots 0–9.
									if (SkillData.kindTable[skill2] == 0) {
										orders[i][2] = i;

									} else if (SkillData.kindTable[skill2] == 1) {
										if (SkillData.flagTable[skill2] == 1) {
											byte[] temp;
											if ((temp = collectAlive(10,20)) == null) {
												continue;
											}

											if (temp.length > 1) {
												// Heals itself when its own HP is under a third of
												// stats[10]. Otherwise it heals the first ally under
												// a third, and defaults to itself if none is.
												for (int k = 0; k < temp.length; k++) {
													if (units[i].hp < (units[i].stats[10]/3)) {
														Log.write("优先给自己加血");
														orders[i][2] = i;
														break;
													} else if (units[temp[k]].hp < (units[temp[k]].stats[10]/3)) {
														Log.write("给"+temp[k]+"号队友加血");
														orders[i][2] = temp[k];
														break;
													}
													Log.write("只能给自己加血了");

													orders[i][2] = i;

												}
											} else {
												Log.write("给自己加血");
												orders[i][2] = temp[0];
											}

										}
									} else {
										if (SkillData.kindTable[skill2] == 2) {
											if (SkillData.flagTable[skill2] == 1) {
												byte[] temp;
												if ((temp = collectAlive(0,10)) == null) {
													continue;
												}
												if (temp.length > 1) {
													int tt2 = DrawUtil.randomInt(0,temp.length);
													orders[i][2] = temp[tt2];
												} else {
													orders[i][2] = temp[0];
												}
											}
										}
									}
								} else {
									byte[] temp = collectAlive(0,10);
									orders[i][1] = 1;
									if (temp.length > 1) {
										int t = DrawUtil.randomInt(0,temp.length);
										orders[i][2] = temp[t];
									} else {
										orders[i][2] = temp[0];
									}
									Log.write(temp,"333temp=");

									Log.write("333downOrderCollect[i][COLLECT_TYPE.TYPE_TARGET]="+ orders[i][2]);
								}
							} else {
								byte[] temp = collectAlive(0,10);
								orders[i][1] = 1;
								if (temp.length > 1) {
									int t = DrawUtil.randomInt(0,temp.length);
									orders[i][2] = temp[t];
								} else {
									orders[i][2] = temp[0];
								}
								Log.write(temp, "444temp=");
								Log.write("444downOrderCollect[i][COLLECT_TYPE.TYPE_TARGET]="+ orders[i][2]);
							}
						} else if (random < sameROW) {
							orders[i][1] = 2;
						}
					}

				} else {
					// a confused unit may hit anyone but itself
					byte[] temp = collectAlive(0,20);
					byte[] temp2=TextUtil.filterBytes(temp, i);
					orders[i][1] = 1;
					if (temp2.length > 1) {
						int tt = DrawUtil.randomInt(0, temp2.length);
						orders[i][2] = temp2[tt];
					} else {
						orders[i][2] = temp2[0];
					}
					System.out.println("aaaa混亂目標"+i+"   "+orders[i][2]);
				}

			}
			// Defend and type-6 orders are resolved right away and set to -1 so they are not run
			// again. The state then moves to 6 instead of going straight to 3.
			if (hasStunSkill()) {
				for (int i = 0; i < orders.length; i++) {
					int order = orders[i][1];
					if (order == 2) {
						orders[i][1] = -1;
						Log.write("6currentId="+currentId+",order="+orders[currentId][1]);
						units[orders[i][0]].defending = true;
						units[orders[i][0]].phase = 3;
					} else if (order == 6) {
						if (i == 0) {
							// Slot 0's type-6 order raises stats[16] by 2 + 2 * battleFlag, capped
							// at 100. For example, battleFlag 1 adds 4.
							int ot = 2 + battleFlag * 2;
							units[activeIndex].stats[16] += ot;
							if (units[activeIndex].stats[16] > 100) {
								units[activeIndex].stats[16] = 100;
							}
						}
						orders[i][1] = -1;
						Log.write("7currentId="+currentId+",order="+orders[currentId][1]);
						// With no unit in the target slot, the unit falls back to its own index.
						if (units[orders[i][2]] == null) {

							if (i > 9) {
								if (units[i].slot > 9) {
									units[i].slot = i;
								}
							} else if (i < 9) {
								units[i].slot = i;
							}

						} else {

							units[i].slot = orders[i][2];
						}
						units[i].phase = 9;
						units[i].setState(5, 0);
						GameState.applyAction(units[units[i].slot], actionTable[actionPicker.nextIndex()][0]);
					}
				}
				state = 6;
			} else {
				state = 3;
			}
			Log.write(queue,"222queue=");
			// The turn starts with the first entry of the action queue.
			currentId = queue[0][0];

		} else if (state == 6) {

			// State 6 holds until allAlliesDefeated. A skill 39 or type 8 order from slot 0 then
			// returns control to unit 0 immediately.
			if (allAlliesDefeated()) {
				state = 3;
				if (orders[0][3] == 39
						|| orders[0][1] == 8) {
					currentId = 0;
					return;
				}
			}

		}

		else if (state == 3) {
			runTurn();
		}

	}

}
