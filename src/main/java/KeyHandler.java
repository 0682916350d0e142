/*
 * Routes key presses to the current scene mode, but only while the scene's state is 2 and
 * taskReady is set. handleKey branches on scene.mode. Mode 1 handles FIRE on the choice panel,
 * hit-test target, chest or highlighted sprite, and the soft keys open the pet menu or the SMS
 * menu. Mode 3 scrolls a message list, mode 2 drives a dialog box, mode 8 grants a settlement
 * reward, mode 9 walks the task panels and mode 10 starts a purchase. Handlers change
 * Game.instance.scene and static GameState fields directly, then set the next mode; openHeroMenu
 * and toggleFlight are helpers reached from mode 1.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * 方向键与游戏键事件处理。
 */
public final class KeyHandler {

	/**
	 * Sprite picked by FIRE for a scripted talk; it is cleared once its ScriptEvent goes to
	 * hitTester, but stays set when no script is found.
	 */
	static Role talkTarget;

	/**
	 * 处理按键
	 * 
	 * @param keycode
	 *            键值
	 */
	public static void handleKey(int keycode) {
		// Every key is ignored unless both conditions hold, for example while toggleFlight has
		// cleared taskReady.
		if (Game.instance.scene.state != 2 || !Game.instance.scene.taskReady) {
			return;
		}
		if (Game.instance.scene.mode == 1) {
			// While hitTester is active, mode-1 keys are dropped unless the choice panel is
			// visible, so only the panel can still be driven.
			if (Game.instance.scene.hitTester.active && !Game.instance.scene.choiceVisible) {
				return;
			}
			// FIRE shares the choice-panel speed logic: mode 1 raises scale by one,
			// otherwise it drops by 2 but never below 2 (e.g. 5 -> 3, 3 -> 2).
			if (keycode == Canvas.FIRE) {
				if (Game.instance.scene.choiceVisible) {
					if (Game.instance.scene.choicePanel.mode == 1) {
						Game.instance.scene.scale++;
					} else {
						if (Game.instance.scene.scale >= 4) {
							Game.instance.scene.scale -= 2;
						} else {
							Game.instance.scene.scale = 2;
						}
					}
					return;
				}
				// Priority order for FIRE is choice panel, hit-test target, chest hint, then
				// highlighted sprite; only the first match acts.
				if (Game.instance.scene.hitTester.hasTarget) {
					Game.instance.scene.hitTester.handle(Game.instance.scene.hitTester.targetIndex);
					return;
				}
				if (Game.instance.scene.showingHint) { // 宝箱
					Effect box = Game.instance.scene.effect;
					// hasKey decides whether the chest opens: type 0 opens freely, type 1 needs
					// item 19 with a count above zero, and any other type never opens.
					boolean hasKey = false;
					if (box.type == 0) {
						hasKey = true; // 无钥匙启动
					} else if (box.type == 1) {
						// 判断是否是万能钥匙
						if (GameState.inventory != null) {
							for (int i = 0; i < GameState.inventory.length; i++) {
								if (GameState.inventory[i][0] == 19 && GameState.inventory[i][1] > 0) {
									Log.print("宝箱开启状态为" + box.opened);
									// The item is spent only when the chest is not yet opened; an
									// opened chest still counts as unlocked so it can report that
									// it is open.
									if (box.opened != 1) {
										// 用掉一个万能钥匙
										GameState.consumeItem(19, 1);
									}
									hasKey = true;
									break;
								}
							}
						}
					}
					Vector vector = new Vector();
					if (hasKey) {
						// openedBoxes remembers chests by keyText; if the key is already listed,
						// the chest is forced to opened so its rewards are not granted again.
						if (!TextUtil.containsKey(GameState.openedBoxes, box.keyText)) {
							GameState.openedBoxes = TextUtil.appendString(GameState.openedBoxes,
									box.keyText);
						} else {
							box.opened = 1;
						}

						String[] itemNames = null;
						String[] equipNames = null;
						if (box.opened == 1) {
							vector.addElement("宝箱己打开");
						} else {
							if (box.coins > 0) {
								vector.addElement("获得金币" + box.coins);
								GameState.gold += box.coins;
								box.coins = 0;
							}
							if (box.itemRewards != null) {
								// Item and equipment tables are parsed only on first need and
								// cached in GameState; the name arrays hold column 1 of each row
								// in row order.
								if (GameState.itemData == null) {
									String itemData = TextUtil.readText("/bin/item.bin");
									GameState.itemData = TextUtil.parseTable(itemData, "item", "itemend",
											null, "\t");
								}
								for (int i = 0; i < GameState.itemData.length; i++) {
									itemNames = TextUtil.appendString(itemNames,
											GameState.itemData[i][1]);
								}
							}
							if (box.equipRewards != null) {
								if (GameState.equipData == null) {
									String equipData = TextUtil.readText("/bin/equip.bin");
									GameState.equipData = TextUtil.parseTable(equipData, "equip",
											"equipend", null, "\t");
								}
								for (int i = 0; i < GameState.equipData.length; i++) {
									equipNames = TextUtil.appendString(equipNames,
											GameState.equipData[i][1]);
								}
							}
							for (int i = 0; box.itemRewards != null
									&& i < box.itemRewards.length; i++) {
								// Reward ids are 1-based against the name table, so id 3 reads
								// itemNames[2].
								vector.addElement("获得"
										+ itemNames[box.itemRewards[i][0] - 1]);
								GameState.addItem(box.itemRewards[i][0],
										box.itemRewards[i][1]);
							}
							// Clearing coins and rewards and setting opened makes a second FIRE on
							// this chest take the already-opened branch.
							box.itemRewards = null;
							for (int i = 0; box.equipRewards != null
									&& i < box.equipRewards.length; i++) {
								vector.addElement("获得"
										+ equipNames[box.equipRewards[i][0] - 1]);
								GameState.addEquip(box.equipRewards[i][0],
										1);
							}
							box.equipRewards = null;
							// Frame 1 shows the opened chest, now marked opened.
							box.setFrame(1);
							box.opened = 1;
						}
						// The list is still empty only for an unopened chest with no coins, items
						// or equipment.
						if (vector.size() <= 0) {
							vector.addElement("宝箱是空的");
						}
					} else {
						vector.addElement("没有道具万能钥匙");
					}
					// The collected lines become the mode 3 message list, shown from the top.
					Game.instance.scene.messages = new String[vector.size()];
					vector.copyInto(Game.instance.scene.messages);
					Game.instance.scene.scrollOffset = 0;
					Game.instance.scene.mode = 3;
					return;
				}
				if (Game.instance.scene.hasHighlight) {
					if (GameState.party[0].flying) {
						Game.instance.showMessage("飞行状态不能对话", 10);
						return;
					}
					talkTarget = Game.instance.scene.hoverSprite;
					boolean isPartyMember = false;
					// A highlighted party member never starts a talk.
					for (int i = 0; GameState.party != null && i < GameState.party.length; i++) {
						if (talkTarget == GameState.party[i]) {
							isPartyMember = true;
						}
					}
					if (isPartyMember) {
						return;
					}
					String[][] script = null;
					// Only roles with a positive roleId look for a script; the chapter file name
					// is built from chapterCode, so chapterCode 3 reads /bin/s3c.bin.
					if (talkTarget.roleId > 0) { // 读对应角色的剧情表
						String name = "/bin/s" + GameState.chapterCode + "c.bin";
						String storyBin = TextUtil.readText(name);
						if (storyBin == null) {
							return;
						}
						String totalScript = null;
						String csBinName = "role" + talkTarget.roleId + ":";
						String csBinEnd = "role" + talkTarget.roleId + "End";
						totalScript = TextUtil.between(storyBin, csBinName, csBinEnd);
						if (totalScript == null) {
							return;
						}
						// The role block holds amount groups named group1 to groupN. The first
						// group whose text exists is the only one used, and its script is parsed
						// only when the phase read from the whole role block is 0 or equals
						// GameState.phase.
						byte amount = TextUtil.readByte(totalScript, "amount");
						for (int j = 0; j < amount; j++) {
							int index = j + 1;
							csBinName = "group" + index + ":";
							csBinEnd = "group" + index + "End";
							// groupScript 表示总剧情表下的某章的某人的剧情内容
							String groupScript = null;
							groupScript = TextUtil.between(totalScript, csBinName, csBinEnd);
							byte groupPhase = TextUtil.readByte(totalScript, "phase");
							if (groupScript != null) {
								if (groupPhase == 0 || groupPhase == GameState.phase) {
									script = TextUtil.parseTable(groupScript, "script:", "scriptEnd", null, ",");
								}
								// 只看第一个存在的分组
								break;
							}
						}
						if (script == null) {
							return;
						}
						// The parsed script rows reach hitTester as a ScriptEvent with the talk
						// target as actor.
						ScriptEvent event = new ScriptEvent();
						event.script = script;
						event.actor = talkTarget;
						Game.instance.scene.hitTester.handle(event);
						talkTarget = null;
						return;
					}
					return;
				}
			} else if (keycode == KeyCodes.SOFT_LEFT) { // 确定键
				if (!Game.instance.scene.choiceVisible) {
					// With no choice panel, FIRE opens the pet panel on its side menu.
					openHeroMenu();
					// screenMode is set before enterScreen so the panel opens in screen mode 0.
					PetMenuScreen.screenMode = 0;
					Game.instance.scene.petPanel.enterScreen();
					return;
				}
				// With the panel visible, SOFT_LEFT applies the same scale change as FIRE.
				if (Game.instance.scene.choicePanel.mode == 1) {
					Game.instance.scene.scale++;
				} else {
					if (Game.instance.scene.scale >= 4) {
						Game.instance.scene.scale -= 2;
					} else {
						Game.instance.scene.scale = 2;
					}
				}
				return;
			} else if (keycode == KeyCodes.SOFT_RIGHT) {
				if (Game.instance.scene.choiceVisible) {
					// Dismissing the panel sends event 5 to hitTester, the same step StoryPlayer
					// takes when a story ends.
					Game.instance.scene.choiceVisible = false;
					Game.instance.scene.hitTester.handle(5);
					Game.instance.scene.choicePanel.lines = null;
					return;
				} else {
					// 切换到手机菜单
					ResourceLoader.loadConfig("/bin/smsmenu.bin");
					if (Device.clearOnEnter) {
						Game.instance.scene.clearResources();
					}
					return;
				}
			} else if (keycode == Canvas.KEY_NUM9) {
				toggleFlight();
			} else if (keycode == Canvas.KEY_POUND) {
				// POUND toggles the leader's status display only when cheatEnabled is set.
				if (Device.cheatEnabled) {
					GameState.party[0].showStatus = !GameState.party[0].showStatus;
					return;
				} else {
					return;
				}
			}
		} else if (Game.instance.scene.mode == 3) {
			// Mode 3 keys act only while the text box has entries; otherwise every key is
			// swallowed.
			if (Game.instance.scene.textBox != null && Game.instance.scene.textBox.entries != null) {
				if (keycode == Canvas.FIRE) {
					// Scrolling continues while more entries remain below the visible page; at the
					// end, FIRE closes the text view and returns to mode 1.
					if (Game.instance.scene.scrollOffset + Game.instance.scene.statusPage < Game.instance.scene.textBox.entries.length) {
						// With 5 entries and a page of 3, offsets 0 and 1 advance; at offset 2,
						// since 2+3 equals 5, FIRE closes instead.
						Game.instance.scene.scrollOffset++;
						return;
					} else {
						Game.instance.scene.mode = 1;
						Game.instance.scene.messages = null;
						Game.instance.scene.scrollOffset = 0;
						// Event 0 goes to hitTester after the view closes, as the mode 8 exit also
						// does.
						Game.instance.scene.hitTester.handle(0);
						return;
					}
				} else if (keycode == Canvas.DOWN) {
					if (Game.instance.scene.scrollOffset + Game.instance.scene.statusPage < Game.instance.scene.textBox.entries.length) {
						Game.instance.scene.scrollOffset++;
						return;
					} else {
						return;
					}
				} else if (keycode == Canvas.UP) {
					if (Game.instance.scene.scrollOffset > 0) {
						Game.instance.scene.scrollOffset--;
						return;
					} else {
						return;
					}
				} else {
					return;
				}
			}
			return;
		} else if (Game.instance.scene.mode == 10) {
			// Mode 10 turns SOFT_LEFT or FIRE into purchase 6 after loading the SMS menu config;
			// other keys do nothing.
			if (keycode == KeyCodes.SOFT_LEFT || keycode == Canvas.FIRE) {
				ResourceLoader.loadConfig("/bin/smsmenu.bin");
				Game.instance.scene.screen.startPurchase(6);
				return;
			}
			return;
		} else if (Game.instance.scene.mode == 2) {
			// 模式：对话框
			if (keycode == Canvas.FIRE) {
				if (Game.instance.scene.dialog.type == 0) {
					// 文本
					if (Game.instance.scene.dialog != null) {
						if (Game.instance.scene.dialog.isShowing()) {
							// On the last line, FIRE ends the talk. The target is committed at its
							// current index unless it is kind 1 with an owner whose kind is
							// neither 8 nor 4, then it is released and the scene returns to mode
							// 1. Before the last line FIRE shows the next line, and if the box is
							// not showing FIRE closes it.
							if (Game.instance.scene.dialog.lineIndex >= Game.instance.scene.dialog.lines.length - 1) {
								if (Game.instance.scene.dialog.target != null) {
									boolean flag = false;
									if (Game.instance.scene.dialog.target.kind == 1
											&& Game.instance.scene.dialog.target.owner.getKind() != 8
											&& Game.instance.scene.dialog.target.owner.getKind() != 4) {
										flag = true;
									}
									if (!flag) {
										Game.instance.scene.dialog.target
												.setIndex(Game.instance.scene.dialog.target.index);
										Game.instance.scene.dialog.target.commit();
									}
									Game.instance.scene.dialog.target.release();
								}
								Game.instance.scene.stopTalk();
								Game.instance.scene.mode = 1;
								return;
							}
							Game.instance.scene.dialog.nextLine();
							return;
						} else {
							Game.instance.scene.dialog.close();
							return;
						}
					}
				} else if (Game.instance.scene.dialog.type == DialogBox.TYPE_LIST) {
					// 列表
					Game.instance.scene.title = Game.instance.scene.dialog.items[Game.instance.scene.dialog.selected];
					Game.instance.scene.dialog.selected = 0;
					Game.instance.scene.dialog.scrollTop = 0;
					Game.instance.scene.stopTalk();
					Game.instance.scene.mode = 1;
					return;
				}
			}
			if (keycode == Canvas.DOWN) {
				// 下键
				if (Game.instance.scene.dialog.type == 0) {
					// 文本
					if (Game.instance.scene.dialog != null) {
						Game.instance.scene.dialog.close();
						return;
					}
				} else if (Game.instance.scene.dialog.type == DialogBox.TYPE_LIST) {
					// 列表
					if (Game.instance.scene.dialog.selected < Game.instance.scene.dialog.items.length - 1) {
						Game.instance.scene.dialog.selected++;
					}
					if (Game.instance.scene.dialog.selected - Game.instance.scene.dialog.scrollTop == DialogBox.VISIBLE_ROWS) {
						Game.instance.scene.dialog.scrollTop++;
					}
					return;
				}
			} else if (keycode == Canvas.UP) {
				// 上键
				if (Game.instance.scene.dialog.type == 0) {
					// 文本
					if (Game.instance.scene.dialog != null) {
						Game.instance.scene.dialog.previous();
						return;
					}
					return;
				} else if (Game.instance.scene.dialog.type == DialogBox.TYPE_LIST) {
					// 列表
					if (Game.instance.scene.dialog.scrollTop > 0) {
						if (Game.instance.scene.dialog.scrollTop == Game.instance.scene.dialog.selected)
							Game.instance.scene.dialog.scrollTop--;
					}
					if (Game.instance.scene.dialog.selected > 0) {
						Game.instance.scene.dialog.selected--;
						return;
					}
					return;
				}
			}
		} else if (Game.instance.scene.mode == 8) {
			// 模式：结算界面
			// 响应确认键
			if (keycode == KeyCodes.SOFT_LEFT || keycode == KeyCodes.SOFT_RIGHT) {
				// Only SOFT_LEFT claims the reward; both soft keys then close the settlement and
				// return to mode 1.
				if (keycode == KeyCodes.SOFT_LEFT) {
					GameState.exp += 5;
					// rewardData[0] picks the kind: 1 adds item rewardData[1] with count
					// rewardData[2], 2 adds one equipment, 3 adds gold, and 4 adds a pet only when
					// the bag holds fewer than bagCapacity.
					if (Game.instance.scene.rewardData[0] == 1) {
						GameState.addItem(Game.instance.scene.rewardData[1], Game.instance.scene.rewardData[2]);
					} else if (Game.instance.scene.rewardData[0] == 2) {
						GameState.addEquip(Game.instance.scene.rewardData[1], 1);
					} else if (Game.instance.scene.rewardData[0] == 3) {
						GameState.gold += Game.instance.scene.rewardData[1];
					} else if (Game.instance.scene.rewardData[0] == 4) {
						PetMenuScreen.petsInBag = null;
						PetMenuScreen.petsInBag = DrawUtil.getBagPets();
						if (PetMenuScreen.petsInBag == null || (PetMenuScreen.petsInBag != null && PetMenuScreen.petsInBag.length < Config.bagCapacity)) {
							GameState.addPet(Game.instance.scene.rewardData[1], -1);
						} else {
							Game.instance.showMessage("幻兽背包己满", 10);
						}
					}
					int[] bonus = null;
					// Searches bonusList for an entry starting with 5; if none exists, bonus is
					// left as the last entry parsed, which the check below rejects. A match such
					// as 5,10 adds 10 to the leader's stats[1] and to stats[13] of each active
					// pet.
					for (int i = 0; GameState.bonusList != null && i < GameState.bonusList.length; i++) {
						bonus = TextUtil.splitInts(GameState.bonusList[i], ",");
						if (bonus[0] == 5) {
							break;
						}
					}
					if (bonus != null && bonus[0] == 5) {
						GameState.party[0].stats[1] += bonus[1];
						for (int i = 0; GameState.pets != null && i < GameState.pets.length; i++) {
							if (GameState.pets[i].active) {
								GameState.pets[i].stats[13] += bonus[1];
							}
						}
					}
					// Level-up runs after exp and the bonus are added; a level-up line is appended
					// when skillEffectActive is set, and all pending reward lines are shown and
					// then cleared.
					Game.instance.scene.levelUpSprite(GameState.party[0]);
					if (Game.instance.scene.skillEffectActive) {
						Game.instance.scene.rewardMessages = TextUtil.appendString(
								Game.instance.scene.rewardMessages, GameState.party[0].name + "升级了");
					}
					PetLevelUtil.checkLevelUp(GameState.pets);
					Game.instance.scene.showMessage(Game.instance.scene.rewardMessages);
					Game.instance.scene.rewardMessages = null;
				}
				Game.instance.scene.petRewardName = null;
				Game.instance.scene.mode = 1;
				Game.instance.scene.hitTester.handle(0);
				DrawUtil.showNameAt(GameState.focusPos[0], GameState.focusPos[1], TextUtil.getName(GameState.nameTable[0]));
				return;
			}
		} else if (Game.instance.scene.mode == 9) {
			// 模式：显示任务
			// 响应确认键
			if (Game.instance.scene.panelType == 0) { // 面板0
				if (keycode == KeyCodes.SOFT_LEFT || keycode == Canvas.FIRE) {
					// 显示任务内容
					Game.instance.scene.rewardTaskId = Game.instance.scene.taskIds[Game.instance.scene.taskList
							.getIndex()];
					Game.instance.scene.panelType = 1;
					return;
				}
				// 响应取消键
				if (keycode == KeyCodes.SOFT_RIGHT) {
					Game.instance.scene.petRewardName = null;
					Game.instance.scene.hitTester.handle(3);
					Game.instance.scene.mode = 1;
					return;
				}
				if (keycode == Canvas.UP) {
					Game.instance.scene.taskList.moveUp();
					return;
				} else if (keycode == Canvas.DOWN) {
					Game.instance.scene.taskList.moveDown();
					return;
				}
			} else if (Game.instance.scene.panelType == 1) { // 显示任务剧情内容
				// Any key on panel 1 resets the draw scroll, and SOFT_LEFT moves on to
				// confirmation.
				DrawUtil.resetScroll();
				if (keycode == KeyCodes.SOFT_LEFT) {
					Game.instance.scene.panelType = 2;
				}
				// 响应取消键
				if (keycode == KeyCodes.SOFT_RIGHT) {
					Game.instance.scene.panelType = 0;
					return;
				}
			} else if (Game.instance.scene.panelType == 2) { // 确认领取任务
				if (keycode == KeyCodes.SOFT_LEFT) {
					// Claiming uses the id stored on panel 0, then closes the panel with event 3,
					// as cancelling on panel 0 does.
					GameState.claimTask(Game.instance.scene.rewardTaskId);
					Game.instance.scene.petRewardName = null;
					Game.instance.scene.hitTester.handle(3);
					Game.instance.scene.mode = 1;
					Game.instance.showMessage("任务领取成功", 20);
				}
				// 响应取消键
				if (keycode == KeyCodes.SOFT_RIGHT) {
					Game.instance.scene.panelType = 0;
					return;
				}
			}
		}
	}

	/**
	 * This does nothing while an overlay is shown. It builds a fresh PetMenuScreen from the
	 * scene's pets and the pets in the bag and switches to mode 4.
	 */
	public static void openHeroMenu() {
		if (Game.instance.scene.screen != null) {
			return;
		}
		// sleepOnEnter adds a 200 ms pause before the menu is built; an interrupt is only printed.
		if (Device.sleepOnEnter) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		// The static pet lists are reset and fetched again so the new PetMenuScreen reads current
		// data.
		PetMenuScreen.hero = GameState.party[0];
		PetMenuScreen.pets = null;
		PetMenuScreen.petsInBag = null;
		PetMenuScreen.pets = DrawUtil.getScenePets();
		PetMenuScreen.petsInBag = DrawUtil.getBagPets();
		Game.instance.scene.petPanel = new PetMenuScreen();
		Game.instance.scene.mode = 4;
		if (Device.clearOnEnter) {
			Game.instance.scene.clearResources();
		}
	}

	/**
	 * 飞行
	 */
	public static void toggleFlight() {
		// Without the tool, one message is shown in mode 3. With it, flightState 0 or 1 refuses
		// flight, and any other state clears taskReady, which blocks handleKey until it is set
		// again, and marks the skill active.
		if (ResourceLoader.hasTool) {
			if (GameState.flightState == 0) {
				Game.instance.showMessage("当前不能使用飞行功能", 10);
				return;
			} else if (GameState.flightState == 1) {
				Game.instance.showMessage("当前不能使用飞行功能", 10);
				return;
			}
			Game.instance.scene.taskReady = false;
			Game.instance.scene.skillActive = true;
			GameState.party[0].grounded = false;
			Game.instance.scene.effectKind = 0;
			return;
		}
		Game.instance.scene.messages = new String[] { "飞行器未开启！" };
		Game.instance.scene.scrollOffset = 0;
		Game.instance.scene.mode = 3;
	}

}
