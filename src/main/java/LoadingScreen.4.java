import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen renderer. Slots 0-9 of roles hold one side and 10-19 the other; a role at slot s
 * of the second side maps to enemyIds[s - 10].
 */
public final class LoadingScreen {
	public BattleUnit[] roles = new BattleUnit[20];
	public int state;
	private static byte battleFlag;
	boolean loadComplete = false;
	private int pendingValue;
	private boolean pendingFlag;
	private static byte[][] shakeOffsets;
	private int stepIndex = 0;
	private Image[] tipImgs = new Image[3];
	private Image bgImg;
	private Image cabinLmtImg;
	private Image cabinImg;
	private Image useImg;
	private Image resultImg;
	private Image shadImg;
	private Image dieImg;
	private Image hudImage;
	private Image hudAltImage;
	private AnimPlayer captureFx;
	private Image overlayImg;
	private int subState;
	private Image wxfImg;
	private Image jnImg;
	private Image jnTopImg;
	private int[] optionY;
	private LicenseCheck shopList;
	private LicenseCheck equipList;
	private LicenseCheck backpackList;
	private LicenseCheck itemPanel;
	private int cursorIndex;
	private int activeIndex;
	private int cursorOffset;
	private Image backdropImg;
	private Image cursorImg;
	private Image curtainImg;
	private AnimPlayer idleFx;
	private AnimPlayer hitFx;
	private int barX;
	private int barY;
	private short[] cursorX;
	public PetRecord[] petRecords;
	public CaptureEntry[] captured;
	private short[][] enemyStats;
	private short[][] enemyBufs;
	private short[] enemyIds;
	private String[][] allPets;
	private String[][] petTexts;
	private static byte battleType;
	private short[][] itemTable;
	private DialogWindow dlg;
	private String[] afterLines;
	private byte showStory;
	private int roundValue;
	public static int capturedCount;
	private byte curPage;
	private Vector expList;
	private int expIndex;
	private String[] savedItems;
	private String[] incomes;
	private static short scrollIndex;
	private int tipColor;
	private static int curtainOffset = 0;
	private int tipShadowColor;
	boolean needsRedraw;
	private int shakeFrame;
	private int comboIndex;
	private Image touchImg;
	private int flashCount;
	private int[] leftButtonRect;
	private int[] rightButtonRect;
	private String[] defeatTips;
	private byte tipIndex;
	boolean hitFlash;

	/**
	 * Paints one frame. The state picks the overlay: 28 loading bar, 27 curtain, 0 command input,
	 * 5 new entry, 6 bonus numbers, 4 dialog, 24 victory, 25 defeat, 8 combo gathering.
	 */
	public final void drawScene(Graphics g) {
		// Without needsRedraw the screen is only cleared to black, so no backdrop and no hit flash
		// are drawn.
		if (this.needsRedraw) {
			if (this.backdropImg != null) {
				g.drawImage(this.backdropImg, Device.screenSize[0] >> 1, Device.screenSize[1] >> 1, 3);
			}
			if (this.hitFlash) {
				// Full-screen red fill on every third tick, at most 10 times, so one flash lasts
				// about 30 ticks before it clears itself.
				if (this.flashCount < 10) {
					if (Game.instance.tick % 3 == 0) {
						this.flashCount++;
						g.setColor(16711680);
						g.fillRect(0, 0, Device.screenSize[0], Device.screenSize[1]);
					}
				} else {
					this.flashCount = 0;
					this.hitFlash = false;
				}
			}
		} else {
			g.setColor(0);
			g.fillRect(0, 0, Device.screenSize[0], Device.screenSize[1]);
		}
		if (this.state == 28) {
			g.setColor(0);
			g.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
			g.fillRect(0, 0, Device.screenSize[0], Device.screenSize[1]);
			if (this.idleFx != null) {
				g.setColor(16777113);
				if (GameState.itemDefs != null) {
					String[] parts = TextUtil.wrap(GameState.itemDefs[GameState.selectedIndex], Device.screenSize[0] - 50);
					for (int i = 0; i < parts.length; i++) {
						g.drawString(parts[i], Device.screenSize[0] / 2, Device.screenSize[1] / 3 + i * TextUtil.lineHeight, 17);
					}
				}
				// Marker sits between 15 and width - 15. For example, width 240 and barX 50 give
				// 15 + 210 * 50 / 100 = 120.
				this.idleFx.x = (short) (15 + (Device.screenSize[0] - 30) * this.barX / 100);
				this.idleFx.y = (short) (Device.screenSize[1] - 15);
				this.idleFx.setAnchor(3);
				this.idleFx.draw(g);
				this.idleFx.setPlaying(true);
			}
			// barX moves toward barY by 5 per frame and never passes it, so barY must reach 100
			// before the exit below can trigger.
			if (this.barX < this.barY) {
				this.barX += 5;
				if (this.barX > this.barY) {
					this.barX = this.barY;
				}
			}
			if (this.loadComplete && this.barX >= 100) {
				if (this.afterLines != null) {
					this.showStory = 1;
					playStory(this.afterLines);
				} else {
					this.state = 0;
					this.subState = 0;
					setMode(0);
				}
				this.idleFx = null;
				// Garbage collection is skipped on the listed device models.
				if (!Device.model.equals("N73") && !Device.model.equals("N7610") && !Device.model.equals("N5800") && !Device.model.equals("E62")
						&& !Device.model.equals("W958C")) {
					DrawUtil.collectGarbage();
				}
				this.barY = 0;
				this.barX = 0;
			}
			// Throttles the loading screen to roughly 10 frames per second. Returning here keeps
			// any battle content from being drawn under it.
			try {
				Thread.sleep(100L);
				return;
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				return;
			}
		}
		if (this.state == 27 && this.curtainImg != null) {
			// curtainOffset is static, so it carries over between instances until it is reset
			// below. The clip limits drawing to the image's centred rect, and the image slides up
			// 5 px per frame. With screen height 320 and image height 100, y runs from 205 to 110.
			if (curtainOffset < this.curtainImg.getHeight()) {
				curtainOffset += 5;
				g.setClip(Device.screenSize[0] - this.curtainImg.getWidth() >> 1, Device.screenSize[1] - this.curtainImg.getHeight() >> 1, this.curtainImg.getWidth(),
						this.curtainImg.getHeight());
				g.drawImage(this.curtainImg, Device.screenSize[0] - this.curtainImg.getWidth() >> 1, (Device.screenSize[1] + this.curtainImg.getHeight() >> 1) - curtainOffset,
						20);
				return;
			}
			// Holds the fully revealed curtain for half a second once, then either plays the story
			// or returns to command input.
			try {
				Thread.sleep(500L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			curtainOffset = 0;
			if (this.afterLines != null) {
				this.showStory = 1;
				playStory(this.afterLines);
				return;
			}
			this.state = 0;
			this.subState = 0;
			return;
		}
		// Slots 10-19 are painted first and 0-9 last, in descending order, so lower slots overlap
		// higher ones.
		for (int i = 10; i < 20; i++) {
			if (roles[i] != null && roles[i].sprite != null) {
				roles[i].draw(g);
			}
		}
		for (int i = 9; i >= 0; i--) {
			if (roles[i] != null && roles[i].sprite != null) {
				// Slots 0 and 1 trade draw turns, so slot 1 paints after slot 0 when both exist.
				if (i == 0) {
					if (roles[1] != null) {
						roles[1].draw(g);
					} else {
						roles[0].draw(g);
					}
				} else if (i == 1) {
					roles[0].draw(g);
				} else {
					roles[i].draw(g);
				}
			}
		}
		// Status icons go after all sprites so they stay on top. Only living roles (stats[3] > 0)
		// with statusVisible get one.
		for (int i = 10; i < 20; i++) {
			if (roles[i] != null && roles[i].sprite != null && roles[i].stats[3] > 0 && roles[i].statusVisible) {
				drawStatusIcon(g, roles[i]);
			}
		}
		for (int i = 9; i >= 0; i--) {
			if (roles[i] != null && roles[i].sprite != null && roles[i].stats[3] > 0 && roles[i].statusVisible) {
				drawStatusIcon(g, roles[i]);
			}
		}
		// Mode 5 is the skill cut-in. skillId is 1-based into SkillData.names, and 0 means no
		// skill.
		if (roles != null && roles[activeIndex] != null && roles[activeIndex].mode == 5) {
			if (roles[activeIndex].skillAnim != null) {
				if (!roles[activeIndex].skillDone) {
					roles[activeIndex].skillAnim.setPosition(Device.screenSize[0] >> 1, Device.screenSize[1] >> 1);
					roles[activeIndex].skillAnim.draw(g);
					// The skill name is shown only during frames 5 to 15 of the cut-in.
					if (roles[activeIndex].skillAnim.frame() >= 5 && roles[activeIndex].skillAnim.frame() <= 15) {
						short skillWidth = roles[activeIndex].skillAnim.frameData(0, 0, 0)[2];
						short skillHeight = roles[activeIndex].skillAnim.frameData(0, 0, 0)[3];
						TextUtil.drawText(g, SkillData.names[roles[activeIndex].skillId - 1], (Device.screenSize[0] >> 1) - skillWidth / 2, (Device.screenSize[1] >> 1) - skillHeight,
								13695223, 1196461, 17);
					}
					// On the last frame the cut-in is marked done and rewound, and the role moves
					// to state 4. Before that it advances only every third tick.
					if (roles[activeIndex].skillAnim.frame() >= roles[activeIndex].skillAnim.frameCount(0) - 1) {
						roles[activeIndex].skillDone = true;
						roles[activeIndex].skillAnim.reset(0);
						roles[activeIndex].setState(4, 0);
					} else if (Game.instance.tick % 3 == 0) {
						roles[activeIndex].skillAnim.setPlaying(true);
					}
				}
			} else if (roles[activeIndex].skillId != 0) {
				drawTopBar(g);
				g.setColor(13695223);
				g.drawString(SkillData.names[roles[activeIndex].skillId - 1], Device.screenSize[0] >> 1, 6 + TextUtil.lineHeight, 33);
			}
		}
		if (roles[activeIndex] != null && roles[activeIndex].mode == 10) {
			if (roles[activeIndex].pending && roles[activeIndex].targets != null && !roles[activeIndex].effectPlaying) {
				drawSkillEffects(g, roles[activeIndex].targets);
			}
			if (roles[activeIndex].effectPlaying && !roles[activeIndex].effectDone) {
				byte yOffset = shakeOffsets[shakeFrame][1];
				byte xOffset = shakeOffsets[shakeFrame][1];
				for (int i = 0; i < roles[activeIndex].targets.length; i++) {
					if (roles[roles[activeIndex].targets[i]] != null) {
						// The badge shows displayHp - stats[3] while the two differ, so a loss
						// appears as a positive number.
						if (roles[roles[activeIndex].targets[i]].displayHp != roles[roles[activeIndex].targets[i]].stats[3]) {
							Log.print("掉血1");
							DrawUtil.drawNumberBadge(g, roles[roles[activeIndex].targets[i]].displayHp - roles[roles[activeIndex].targets[i]].stats[3],
									roles[roles[activeIndex].targets[i]].pos.x - xOffset,
									roles[roles[activeIndex].targets[i]].pos.y - roles[roles[activeIndex].targets[i]].yOffset + yOffset, hudImage, 13, 13, 33, 0);
							// The target's label jitters 4 px left and right on alternating shake
							// frames.
							if (shakeFrame % 2 == 0) {
								roles[roles[activeIndex].targets[i]].labelPos.x = roles[roles[activeIndex].targets[i]].pos.x - 4;
							} else {
								roles[roles[activeIndex].targets[i]].labelPos.x = roles[roles[activeIndex].targets[i]].pos.x + 4;
							}
						}
						// Targets whose displayed hp reached zero blink on every other tick.
						if (roles[roles[activeIndex].targets[i]].displayHp <= 0 && Game.instance.tick % 2 == 0) {
							roles[roles[activeIndex].targets[i]].sprite.visible = !roles[roles[activeIndex].targets[i]].sprite.visible;
						}
						// A dodge shows the 43x19 region of the role's image, or text when there
						// is no image.
						if (roles[roles[activeIndex].targets[i]].flashing) {
							if (roles[roles[activeIndex].targets[i]].image != null) {
								g.drawRegion(roles[roles[activeIndex].targets[i]].image, 0, 0, 43, 19, 0, roles[roles[activeIndex].targets[i]].pos.x,
										roles[roles[activeIndex].targets[i]].pos.y - roles[roles[activeIndex].targets[i]].yOffset, 33);
							} else {
								g.setColor(2153971);
								g.drawString("闪避", roles[roles[activeIndex].targets[i]].pos.x,
										roles[roles[activeIndex].targets[i]].pos.y - roles[roles[activeIndex].targets[i]].yOffset, 33);
							}
						}
					}
				}
				if (roles[activeIndex].displayHp != roles[activeIndex].stats[3]) {
					Log.print("掉血2");
					DrawUtil.drawNumberBadge(g, roles[activeIndex].displayHp - roles[activeIndex].stats[3], roles[activeIndex].pos.x - xOffset,
							roles[activeIndex].pos.y - roles[activeIndex].yOffset + yOffset, hudImage, 13, 13, 33, 0);
				}
				// shakeFrame advances every third tick, so the effect lasts about 3 * (rows - 1)
				// ticks. At the end the effect is marked done and targets with an active status
				// show their icons again.
				if (shakeFrame < shakeOffsets.length - 1) {
					if (Game.instance.tick % 3 == 0) {
						shakeFrame++;
					}
				} else {
					shakeFrame = 0;
					roles[activeIndex].effectDone = true;
					Game.instance.gameState.scene.clearPending();
					if (roles[activeIndex].targets != null) {
						for (int i = 0; i < roles[activeIndex].targets.length; i++) {
							if (roles[roles[activeIndex].targets[i]] != null && hasActiveStatus(roles[roles[activeIndex].targets[i]])) {
								roles[roles[activeIndex].targets[i]].statusVisible = true;
							}
						}
					}
				}
			}
		} else if (roles[activeIndex] != null && roles[activeIndex].mode == 17) {
			if (roles[activeIndex].pending) {
				if (roles[activeIndex].pending && roles[activeIndex].targets != null && !roles[activeIndex].effectPlaying) {
					drawSkillEffects(g, roles[activeIndex].targets);
				}
				if (roles[activeIndex].effectPlaying) {
					byte yOffset = shakeOffsets[shakeFrame][1];
					byte xOffset = shakeOffsets[shakeFrame][1];
					for (int i = 0; i < roles[activeIndex].targets.length; i++) {
						if (roles[roles[activeIndex].targets[i]] != null) {
							if (roles[roles[activeIndex].targets[i]].displayHp != roles[roles[activeIndex].targets[i]].stats[3]) {
								Log.print("掉血3");
								DrawUtil.drawNumberBadge(g, roles[roles[activeIndex].targets[i]].displayHp - roles[roles[activeIndex].targets[i]].stats[3],
										roles[roles[activeIndex].targets[i]].pos.x - xOffset,
										roles[roles[activeIndex].targets[i]].pos.y - roles[roles[activeIndex].targets[i]].yOffset + yOffset, hudImage, 13, 13, 33, 0);
							}
						}
					}
					if (shakeFrame < shakeOffsets.length - 1) {
						if (Game.instance.tick % 3 == 0) {
							shakeFrame++;
						}
					} else {
						if (!this.needsRedraw) {
							this.needsRedraw = true;
						}
						shakeFrame = 0;
						roles[activeIndex].pending = false;
						roles[activeIndex].effectPlaying = false;
						roles[activeIndex].mode = 0;
						roles[activeIndex].setState(0, 0);
						Game.instance.gameState.scene.clearPending();
					}
				}
			}
		} else if (roles[activeIndex] != null && roles[activeIndex].mode == 18 && roles[activeIndex].pending) {
			this.captureFx.setPosition(roles[roles[activeIndex].target].pos.x, roles[roles[activeIndex].target].pos.y);
			this.captureFx.draw(g);
			if (this.captureFx.frame() >= this.captureFx.frameCount(0) - 1) {
				boolean success = false;
				int rand = DrawUtil.randomRange(1, 100);
				// capture chance grows as the target's health drops
				int successRate = roles[roles[activeIndex].target].stats[10] * 100 / roles[roles[activeIndex].target].baseValue
						/ roles[roles[activeIndex].target].stats[3] + 5;
				// Order matters here. Floor 5, then item bonuses (+10 for item 9, +30 for item
				// 10), then the cap of 80, and the cheat sets 100 after the cap.
				if (successRate < 5) {
					successRate = 5;
				}
				if (this.itemTable[this.shopList.pickIndex()][0] == 9) {
					successRate += 10;
				}
				if (this.itemTable[this.shopList.pickIndex()][0] == 10) {
					successRate += 30;
				}
				GameState.applySkill(roles[activeIndex], this.itemTable[this.shopList.pickIndex()][0]);
				if (successRate > 80) {
					successRate = 80;
				}
				if (Game.instance.gameState.cheatEnabled) {
					roles[0].stats[16] = 100;
					successRate = 100;
				}
				if (Device.debug) {
					System.out.println("星值 " + roles[roles[activeIndex].target].baseValue);
					System.out.println("血量 " + roles[roles[activeIndex].target].stats[3] + "/" + roles[roles[activeIndex].target].stats[10]);
					System.out.println("抓捕的成功概率为 " + successRate + "%");
				}
				// Capture succeeds when the roll from randomRange(1, 100) is at most the rate.
				if (rand <= successRate) {
					success = true;
				}
				this.captureFx.reset(0);
				if (success) {
					Game.instance.showToast("捕捉成功", 5);
					// The target slot minus 10 indexes enemyIds. A captured enemy gets hp 0 and
					// captureState 1, and the captured list is rebuilt.
					int enemySlot = roles[activeIndex].target - 10;
					GameState.setOwner(this.enemyIds[enemySlot], -1);
					roles[enemySlot + 10].captureState = 1;
					roles[enemySlot + 10].stats[3] = 0;
					roles[enemySlot + 10].displayHp = 0;
					capturedCount++;
					this.captured = null;
					this.captured = GameState.captureList();
				} else {
					Game.instance.showToast("捕捉失败", 10);
					roles[roles[activeIndex].target].sprite.visible = true;
				}
				Game.instance.gameState.scene.clearPending();
				roles[activeIndex].pending = false;
				roles[activeIndex].setState(0, 0);
				roles[activeIndex].mode = 0;
			} else if (Game.instance.tick % 3 == 0) {
				roles[roles[activeIndex].target].sprite.visible = !roles[roles[activeIndex].target].sprite.visible;
				this.captureFx.setPlaying(true);
			}
		}
		drawUnits(g);
		if (roles[activeIndex] != null && roles[activeIndex].comboReady) {
			drawTopBar(g);
			g.setColor(13695223);
			g.drawString("合击", Device.screenSize[0] >> 1, 6 + TextUtil.lineHeight, 33);
		}
		if (this.state != 0) {
			HudPainter.paint(0);
		}
		if (this.state == 0) {
			drawParticles(g);
			if (roles[cursorIndex] != null) {
				if (this.subState != 51) {
					drawUnitPanel(g, roles[cursorIndex]);
				}
				if (this.subState != 21 && this.subState != 41 && this.subState != 51) {
					g.drawRegion(cursorImg, 15, 0, 15, 15, 0, cursorX[cursorIndex], roles[cursorIndex].pos.y - roles[cursorIndex].yOffset + cursorOffset, 33);
				}
			}
			paintScene(g);
			handleAnimEnd(g);
			// The touch cursor is shown only on the listed models and only in these sub-states.
			// Its image loads lazily, so the first such frame draws nothing.
			if ((Device.model.equals("E6") || Device.model.equals("E680") || Device.model.equals("W958C") || Device.model.equals("S1")
					|| Device.model.equals("N95") || Device.model.equals("N5800"))
					&& (this.subState == 1 || this.subState == 21 || this.subState == 41 || this.subState == 51)) {
				if (this.touchImg != null) {
					TextUtil.drawSprite(g, this.touchImg, this.touchImg.getWidth() / 2, this.touchImg.getHeight(), 1, Game.instance.touchX - 15, Game.instance.touchY - 15, 3, 0);
				} else {
					this.touchImg = ImageLoader.load("/pic/D23.gf", 1);
				}
			}
		} else if (this.state == 5) {
			int panelY = (Device.screenSize[1] - 9 * (TextUtil.lineHeight + 1)) / 2;
			int rowY = panelY + 6 * (TextUtil.lineHeight + 1) - 10;
			int panelX = (Device.screenSize[0] - 160) / 2;
			int labelX = panelX + 8;
			DrawUtil.drawPanel(g, panelX, panelY, 160, 9 * (TextUtil.lineHeight + 2));
			g.setColor(16709092);
			g.fillRect(panelX + 10, panelY + 2 + (30 - TextUtil.lineHeight) / 2 + TextUtil.lineHeight + 5, Device.screenSize[0] - 2 * (panelX + 10), 1);
			g.setColor(3027509);
			g.fillRect(panelX + 10, panelY + 2 + (30 - TextUtil.lineHeight) / 2 + TextUtil.lineHeight + 6, Device.screenSize[0] - 2 * (panelX + 10), 1);
			g.setColor(16711680);
			TextUtil.drawText(g, "加入图鉴成功", Device.screenSize[0] >> 1, panelY + 4, 16706636, 9193495, 17);
			DrawUtil.drawAnim(g, null, panelX + 80, panelY - 10 + 5 * (TextUtil.lineHeight + 1), true, 0);
			TextUtil.drawText(g, roles[0].name, Device.screenSize[0] / 2, rowY, 9240572, 2314880, 33);
			// Column 18 of the pet row holds comma-separated trait bytes. petIndex is 1-based, and
			// only the first trait is shown.
			byte[] traits = TextUtil.splitBytes(this.allPets[roles[0].petIndex - 1][18], ",");
			TextUtil.drawLabel(g, "特征基因", labelX - 6, rowY, 16706636, 9128217, 20);
			if (GameState.traitNames == null) {
				GameState.loadTraits();
			}
			int traitIndex = GameState.traitIndex(traits[0]);
			int labelOffset = TextUtil.font.stringWidth("特征基因");
			g.setColor(16777215);
			g.drawString(GameState.traitNames[traitIndex], labelX - 6 + labelOffset, rowY, 20);
		} else if (this.state == 6) {
			for (int i = 0; i < 20; i++) {
				if (roles[i] != null && roles[i].mode == 9 && roles[i].pending) {
					byte yOffset = shakeOffsets[shakeFrame][1];
					byte xOffset = shakeOffsets[shakeFrame][1];
					int bonusHp = 0;
					// The bonus is stats[10] * bonusStats[1] / 100, at least 1 when bonusStats[0]
					// > 0, and otherwise 0. For example, 150 * 5 / 100 = 7, while 10 * 5 / 100 = 0
					// is raised to 1.
					if (roles[i].bonusStats[0] > 0 && (bonusHp = roles[i].stats[10] * roles[i].bonusStats[1] / 100) <= 0) {
						bonusHp = 1;
					}
					if (roles[roles[i].target] != null) {
						if (roles[roles[i].target].displayHp + bonusHp != roles[roles[i].target].stats[3]) {
							Log.print("掉血4");
							DrawUtil.drawNumberBadge(g, roles[roles[i].target].displayHp + bonusHp - roles[roles[i].target].stats[3], roles[roles[i].target].pos.x - xOffset,
									roles[roles[i].target].pos.y - roles[roles[i].target].yOffset + yOffset, hudImage, 13, 13, 33, 0);
						}
					}
					if (roles[roles[i].target] != null) {
						// Attack changes use the second badge image and are drawn 15 px above the
						// hp badge.
						if (roles[roles[i].target].attackPower != roles[roles[i].target].stats[5]) {
							DrawUtil.drawNumberBadge(g, roles[roles[i].target].attackPower - roles[roles[i].target].stats[5], roles[roles[i].target].pos.x - xOffset,
									roles[roles[i].target].pos.y - roles[roles[i].target].yOffset + yOffset - 15, hudAltImage, 13, 13, 33, 1);
						}
					}
					if (shakeFrame < shakeOffsets.length - 1) {
						if (Game.instance.tick % 3 == 0) {
							shakeFrame++;
						}
					} else {
						shakeFrame = 0;
						Game.instance.gameState.scene.clearPending();
						roles[i].pending = false;
						roles[i].setState(0, 0);
						roles[i].mode = 0;
					}
				}
			}
		} else if (this.state == 4) {
			this.dlg.draw(g);
		} else if (this.state == 24) {
			drawArrowButtons(g);
			int panelY = this.optionY[1];
			TextUtil.drawText(g, "战斗胜利", Device.screenSize[0] >> 1, panelY + 4, 16706636, 9193495, 17);
			int listY = panelY + this.optionY[3] / 6;
			g.setColor(16777215);
			if (this.curPage == 0) {
				if (this.savedItems != null) {
					TextUtil.drawText(g, "获得物品", Device.screenSize[0] / 2, listY + 15, 9240572, 2314880, 17);
					// Up to 7 items are listed from scrollIndex, and the scroll bar appears only
					// when there are more than 7.
					if (this.savedItems.length > 7) {
						DrawUtil.drawScrollBar(g, null, null, Device.screenSize[0] - 25, TextUtil.lineHeight + 1 + listY + 5, 3 * (TextUtil.lineHeight + 1), this.savedItems.length, 3,
								scrollIndex);
					}
					for (short i = 0; i < 7; i++) {
						if (scrollIndex + i < this.savedItems.length) {
							g.setColor(16777215);
							g.drawString(this.savedItems[i + scrollIndex], Device.screenSize[0] / 2, listY + 12 + (TextUtil.lineHeight + 1) * (i + 1), 17);
						}
					}
				}
			} else if (this.curPage == 2) {
				PetRecord record = (PetRecord) this.expList.elementAt(this.expIndex);
				int recordIndex = 0;
				// The level-up record is matched by name. If no name matches, entry 0 is used.
				for (int i = 0; i < this.petRecords.length; i++) {
					if (this.petRecords[i] != null && record.name.equals(this.petRecords[i].name)) {
						recordIndex = i;
						break;
					}
				}
				TextUtil.drawText(g, record.name + "升到 " + this.petRecords[recordIndex].stats[0] + "级", Device.screenSize[0] / 2, listY, 16777215, 2314880, 17);
				// Each bar compares a stat before the level-up (record) with the current value.
				drawSelectionBar(g, 1, record.stats[10], this.petRecords[recordIndex].stats[10], listY - 10 + 8 + (TextUtil.lineHeight + 1));
				drawSelectionBar(g, 2, record.stats[11], this.petRecords[recordIndex].stats[11], listY - 10 + 8 + (TextUtil.lineHeight + 1) * 2);
				drawSelectionBar(g, 4, record.stats[12], this.petRecords[recordIndex].stats[12], listY - 10 + 8 + (TextUtil.lineHeight + 1) * 3);
				drawSelectionBar(g, 5, record.stats[13], this.petRecords[recordIndex].stats[13], listY - 10 + 8 + (TextUtil.lineHeight + 1) * 4);
				drawSelectionBar(g, 6, record.stats[14], this.petRecords[recordIndex].stats[14], listY - 10 + 8 + (TextUtil.lineHeight + 1) * 5);
			} else if (this.curPage == 1) {
				TextUtil.drawText(g, "获得经验", Device.screenSize[0] / 2, listY + 15, 9240572, 2314880, 17);
				for (short i = 0; i < 3; i++) {
					if (this.incomes != null && i < this.incomes.length) {
						g.setColor(16777215);
						g.drawString(this.incomes[i], Device.screenSize[0] / 2, listY + 12 + (TextUtil.lineHeight + 1) * (i + 1), 17);
					}
				}
			}
		} else if (this.state == 25) {
			drawArrowButtons(g);
			int panelY = this.optionY[1] + 38;
			TextUtil.drawText(g, "战斗失败", Device.screenSize[0] >> 1, panelY + 4, 16706636, 9193495, 17);
			g.setColor(this.tipColor);
			if (this.defeatTips != null && this.tipIndex < this.defeatTips.length) {
				TextUtil.drawText(g, this.defeatTips[this.tipIndex], Device.screenSize[0] / 2, panelY + TextUtil.lineHeight * 3, this.tipColor, this.tipShadowColor, 33);
			}
			g.setColor(16711680);
			g.drawRect(this.leftButtonRect[0], this.leftButtonRect[1], this.leftButtonRect[2], this.leftButtonRect[3]);
			g.drawRect(this.rightButtonRect[0], this.rightButtonRect[1], this.rightButtonRect[2], this.rightButtonRect[3]);
		} else if (this.state == 8 && roles[activeIndex].mode == 16) {
			// Once every member is idle and all have been visited, the leader enters mode 2 and
			// the members mode 15. All start together, and the screen moves to state 3.
			if (allIdle(roles[activeIndex].groupIds) && this.comboIndex >= roles[activeIndex].groupIds.length) {
				roles[activeIndex].pending = true;
				if (roles[activeIndex].counter == 0) {
					roles[activeIndex].init();
				} else {
					roles[activeIndex].sprite.visible = false;
				}
				roles[activeIndex].setState(2, 0);
				roles[activeIndex].waiting = false;
				roles[activeIndex].mode = 2;
				for (int i = 0; i < roles[activeIndex].groupIds.length; i++) {
					roles[roles[activeIndex].groupIds[i]].pending = true;
					if (roles[roles[activeIndex].groupIds[i]].counter == 0) {
						roles[roles[activeIndex].groupIds[i]].init();
					} else {
						roles[roles[activeIndex].groupIds[i]].sprite.visible = false;
					}
					roles[roles[activeIndex].groupIds[i]].waiting = false;
					roles[roles[activeIndex].groupIds[i]].comboReady = false;
					roles[roles[activeIndex].groupIds[i]].mode = 15;
					roles[roles[activeIndex].groupIds[i]].setState(2, 0);
				}
				roles[activeIndex].comboReady = false;
				this.state = 3;
				this.comboIndex = 0;
				roles[activeIndex].groupIds = null;
			} else if (roles[roles[activeIndex].groupIds[this.comboIndex]].mode == 13) {
				if (roles[roles[activeIndex].groupIds[this.comboIndex]].sprite.actionIndex() == 0) {
					roles[roles[activeIndex].groupIds[this.comboIndex]].setState(3, 0);
				}
			} else if (roles[roles[activeIndex].groupIds[this.comboIndex]].mode == 16 && this.comboIndex < roles[activeIndex].groupIds.length) {
				this.comboIndex++;
			}
		}
		// Drops are drawn only when Config.mode is not 1 and the backdrop is active.
		if (Config.mode != 1 && this.needsRedraw) {
			drawDrops(g);
		}
	}
}
