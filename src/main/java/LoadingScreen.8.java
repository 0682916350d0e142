import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景
 * 管理战场单位、触屏操作、行动决策与战斗结束信息
 */
public final class LoadingScreen {

	// === 战场单位列表 ===
	public Unit[] units = new Unit[20];
	public int state;

	// === 实例字段 ===
	private static byte battleFlag;
	private int cursor;
	boolean needsRedraw = false;
	private int counter;

	// === 图片字段 ===
	private Image[] statusIcons = new Image[3];
	private Image backgroundImage;
	private Image arrowImage;
	private Image cursorImage;
	private Image attrIcon;
	private Image panelImage;
	private int actionType;
	private int action;
	private Image arrowImage3;
	private Image defendIcon;
	private Image itemIcon;
	private Image emblem;
	private Image backImage;
	private Image iconImage;

	// === 布局 ===
	private int[] layout;

	// === 效果动画 ===
	private LicenseCheck actionPicker;
	private LicenseCheck attackFrame;
	private LicenseCheck counterEffect;
	private LicenseCheck defenseEffect;

	// === 战斗流程 ===
	private int activeIndex;
	private int[][] orders;
	private short[] attackValues;
	private short[] baseMp;

	// === 战斗源数据 ===
	public Character[] actors;
	public boolean battleEnded;

	private short[] bannedSkills;
	private AnimPlayer animPlayer;

	// === 攻击脚本 ===
	private String attackScript;

	// === 触屏区域与提示 ===
	private int[] attackArea;
	private int[] defendArea;
	private String[] helpLines;
	private byte helpPage;

	/**
	 * 检查指定范围内的所有单位是否都是待机状态
	 */
	private boolean allIdle(byte[] indices) {
		// A null array counts as all idle. Empty slots are skipped, and only kind 16 counts as
		// idle.
		if (indices != null)
			for (int i = 0; i < indices.length; i++)
				if (units[indices[i]] != null && units[indices[i]].kind != 16)
					return false;
		return true;
	}

	/**
	 * 触屏事件分发 - 根据状态和操作类型分发到对应的按键处理逻辑
	 */
	public final void onTouch(int x, int y) {
		// Touch is ignored until a layout exists, because every soft-key hit box below is placed
		// relative to it.
		if (layout == null)
			return;
		int baseX = layout[0];
		// baseY is the top of a 30-pixel strip along the layout's bottom edge. The soft-key boxes
		// sit at its left end (baseX) and right end (baseX + gap - 30).
		int baseY = layout[1] + layout[3] - 30;
		int gap = layout[2];
		if (state == 0) {
			if (action == 2 || action == 3 || action == 4 || action == 5) {
				// On the models "E2" and "V8" the two boxes are mirrored, so the left box sends
				// rightSoft and the right box sends leftSoft.
				if (!Device.model.equals("E2") && !Device.model.equals("V8")) {
					if (action == 5) {
						// For action 5 the boxes are lifted 30 pixels. The three models below add
						// 30 back, which puts their boxes at baseY as for the other actions.
						int offset = 0;
						if (Device.model.equals("U5")
								|| Device.model.equals("N5800")
								|| Device.model.equals("W958C"))
							offset = 30;
						if (KeyInputHandler.isPointInRect(x, y, baseX, baseY - 30 + offset, 30, 30))
							this.handleKeyPress(KeyCodes.leftSoft);
						else if (KeyInputHandler.isPointInRect(x, y, baseX + gap - 30, baseY - 30 + offset, 30, 30))
							this.handleKeyPress(KeyCodes.rightSoft);
					} else if (KeyInputHandler.isPointInRect(x, y, baseX, baseY, 30, 30))
						this.handleKeyPress(KeyCodes.leftSoft);
					else if (KeyInputHandler.isPointInRect(x, y, baseX + gap - 30, baseY, 30, 30))
						this.handleKeyPress(KeyCodes.rightSoft);
				} else if (KeyInputHandler.isPointInRect(x, y, baseX, baseY, 30, 30))
					this.handleKeyPress(KeyCodes.rightSoft);
				else if (KeyInputHandler.isPointInRect(x, y, baseX + gap - 30, baseY, 30, 30))
					this.handleKeyPress(KeyCodes.leftSoft);
			} else if ((action == 1 || action == 21
					|| action == 41 || action == 51)
					&& KeyInputHandler.isPointInRect(x, y, Device.screenSize[0] - 30,
							Device.screenSize[1] - 30, 30, 30))
				if (Device.model.equals("E6")
						|| Device.model.equals("E680")
						|| Device.model.equals("W958C")
						|| Device.model.equals("S1")
						|| Device.model.equals("N95")
						|| Device.model.equals("N5800"))
					this.handleKeyPress(KeyCodes.rightSoft);
		}
		if (state == 24) {
			if (!Device.model.equals("E2") && !Device.model.equals("V8")) {
				if (KeyInputHandler.isPointInRect(x, y, baseX, baseY, 30, 30))
					this.handleKeyPress(KeyCodes.leftSoft);
				else if (KeyInputHandler.isPointInRect(x, y, baseX + gap - 30, baseY, 30, 30))
					this.handleKeyPress(KeyCodes.rightSoft);
			} else if (KeyInputHandler.isPointInRect(x, y, baseX, baseY, 30, 30))
				this.handleKeyPress(KeyCodes.rightSoft);
			else if (KeyInputHandler.isPointInRect(x, y, baseX + gap - 30, baseY, 30, 30))
				this.handleKeyPress(KeyCodes.leftSoft);
		} else if (state == 25) {
			// Hit boxes are {x, y, width, height}. Only the models listed here assign a box. Any
			// other model uses the value the field already holds.
			if (Device.model.equals("E6")
					|| Device.model.equals("E680"))
				attackArea = new int[]{30, 235, 30, 30};
			else if (Device.model.equals("U5")
					|| Device.model.equals("N5800"))
				attackArea = new int[]{89, 250, 30, 30};
			else if (Device.model.equals("W958C"))
				;
			else if (Device.model.equals("S1"));
			if (Device.model.equals("E6")
					|| Device.model.equals("E680"))
				defendArea = new int[]{180, 235, 30, 30};
			else if (Device.model.equals("U5")
					|| Device.model.equals("N5800"))
				defendArea = new int[]{235, 250, 30, 30};
			else if (Device.model.equals("W958C"))
				;
			else if (Device.model.equals("S1"));
			if (KeyInputHandler.isPointInRect(x, y, attackArea[0],
					attackArea[1], attackArea[2], attackArea[3]))
				this.handleKeyPress(KeyCodes.leftSoft);
			else if (KeyInputHandler.isPointInRect(x, y,
					defendArea[0], defendArea[1], defendArea[2],
					defendArea[3]))
				this.handleKeyPress(KeyCodes.rightSoft);
		}
	}

	/**
	 * 重置所有单位状态 - 清除待机、重置精灵帧、恢复HP
	 */
	private void resetUnits() {
		for (int i = 0; i < units.length; i++)
			if (units[i] != null) {
				units[i].idle = false;
				units[i].sprite.setFrame(0);
				units[i].setHp(units[i].hp);
			}
	}

	/**
	 * 初始化单个战斗单位 - 加载精灵、动画、技能、装备等数据
	 */
	private void initUnit(int index) {
		units[index] = UnitFactory.create();
		units[index].animId = actors[index].animId;
		units[index].index = index;
		units[index].templateId = actors[index].templateId;
		units[index].sprite = new AnimPlayer();
		units[index].sprite = DrawUtil.loadFrameAnim(
				actors[index].templateId, true);
		// A unit whose animation 2 has more than one frame gets side 0, otherwise side 1.
		if (units[index].sprite.frameCount(2) > 1)
			units[index].side = 0;
		else
			units[index].side = 1;
		units[index].attackRange = units[index].sprite.getFrame(0, 0, 0)[2];
		units[index].attackSpeed = units[index].sprite.getFrame(0, 0, 0)[3];
		String attackText = TextUtil.extractBetween(
				attackScript, "attackDefault:", "attackDefaultEnd");
		String effectText = TextUtil.getField(attackText, "actEffect");
		String frameText = TextUtil.getField(attackText, "frame");
		units[index].effectIds = TextUtil.splitString(frameText, ",");
		units[index].attackAnim = new AnimPlayer();
		units[index].attackAnim.load(effectText, 1);
		units[index].defenseAnim = new AnimPlayer();
		units[index].defenseAnim.load("/ft/defense.av", 1);
		units[index].poisonAnim = new AnimPlayer();
		units[index].poisonAnim.load("/ft/zhongdu.av", 1);
		units[index].critAnim = new AnimPlayer();
		units[index].critAnim.load("/ft/zhunluan.av", 1);
		units[index].dodgeAnim = new AnimPlayer();
		units[index].dodgeAnim.load("/ft/zhongyun.av", 1);
		for (int i = 0; i < 6; i++)
			if (actors[index].skills != null
					&& actors[index].skills[i] != null)
				units[index].damageTotal += (short) (actors[index].skills[i].power + actors[index].skills[i].bonus);
		// Unit 1 copies slot 0's start values, so units 0 and 1 start with the same hp.a and hp.b.
		// calcHitPoint reads these as the unit's position.
		if (index == 1) {
			units[index].hp.a = attackValues[0];
			units[index].hp.b = baseMp[0];
		} else {
			units[index].hp.a = attackValues[index];
			units[index].hp.b = baseMp[index];
		}
		units[index].hpMax.a = units[index].hp.a;
		units[index].hpMax.b = units[index].hp.b;
		units[index].active = true;
		Vector skillIdList = new Vector();
		Vector skillList = new Vector();
		units[index].skills = null;
		units[index].skillIds = null;
		// Ids found in bannedSkills are dropped. skillIdList and skillList are filled together, so
		// they stay index-aligned. Id 7 sets hasCover even when that id is dropped.
		for (int i = 0; actors[index].bannedSkillIds != null
				&& i < actors[index].bannedSkillIds.length; i++) {
			if (!TextUtil.containsValue(bannedSkills,
					actors[index].bannedSkillIds[i])) {
				skillIdList.addElement(new Short(
						actors[index].bannedSkillIds[i]));
				skillList.addElement(actors[index].skillList[i]);
			}
			if (actors[index].bannedSkillIds[i] == 7)
				units[index].hasCover = true;
		}
		if (skillIdList.size() > 0) {
			units[index].skillIds = new short[skillIdList.size()];
			units[index].skills = new SkillData[skillList.size()];
			Short[] ids = new Short[skillIdList.size()];
			skillIdList.copyInto(ids);
			for (int i = 0; i < units[index].skillIds.length; i++) {
				units[index].skillIds[i] = ids[i].shortValue();
				units[index].skills[i] = (SkillData) skillList
						.elementAt(i);
			}
		}
		units[index].equipSlots = new byte[4];
		units[index].equipLevels = new byte[4];
		// equipment may hold at most 4 entries, the size of equipSlots.
		for (int i = 0; i < actors[index].equipment.length; i++) {
			units[index].equipSlots[i] = actors[index].equipment[i];
			units[index].equipLevels[i] = actors[index].equipment[i];
		}
		int bonus = 0;
		// This reads units[0], so unit 0 must be initialised before any other index. If unit 0 has
		// skill 46, every unit gets +5%. With stat 199 the result is 199 * 105 / 100 = 208,
		// truncated.
		if (units[0].skillIds != null
				&& TextUtil.containsValue(units[0].skillIds, 46))
			bonus = 5;
		for (int i = 0; i < actors[index].stats.length; i++)
			units[index].stats[i] = actors[index].stats[i];
		units[index].attack = actors[index].stats[12]
				* (bonus + 100) / 100;
		units[index].magic = actors[index].stats[13]
				* (bonus + 100) / 100;
		units[index].speed = actors[index].stats[14]
				* (bonus + 100) / 100;
		// The difficulty multiplier is applied after the percent bonus. The equipment bonus is
		// added afterwards, so it is not multiplied.
		if (GameState.difficultyBonus > 0) {
			units[index].attack *= GameState.difficultyBonus;
			units[index].magic *= GameState.difficultyBonus;
			units[index].speed *= GameState.difficultyBonus;
		}
		units[index].attack += equipmentBonus(units[index]);
		// Defense and resist get the 5% bonus but not the difficulty multiplier.
		units[index].defense = units[index].stats[3]
				* (bonus + 100) / 100;
		units[index].resist = units[index].stats[5]
				* (bonus + 100) / 100;
		if (index != 0)
			checkCommanderSkill(units[0], units[index]);
	}

	/**
	 * 加载图片资源 - 加载战场UI所需的图标和图片
	 */
	private void loadImages() {
		// Images are created only when missing, so repeated calls reuse them.
		if (emblem == null)
			emblem = DrawUtil.createTranslucentImage(193, 30,
					2959909, 85);
		if (arrowImage3 == null)
			arrowImage3 = ImageLoader.load(
					"/pic/D03.gf");
		if (defendIcon == null)
			defendIcon = ImageLoader.load(
					"/pic/D46.gf");
		if (itemIcon == null)
			itemIcon = ImageLoader.load(
					"/pic/D23.gf");
	}

	/**
	 * 查找下一个存活的单位索引 - 在指定范围内按顺序查找第一个存活的单位
	 */
	private int nextLiveIndex(int from, int to) {
		// If no live unit is found the result is from - 1, so a scan of 10..19 with no live unit
		// returns 9.
		int found = -1;
		for (int i = from; i < to; i++)
			if (units[i] != null && !units[i].dead) {
				found = i;
				break;
			}
		return found == -1
				? from - 1
				: found;
	}

	/**
	 * 查找上一个存活的单位索引 - 从指定位置向下查找到索引10为止，找不到则返回from + 1
	 */
	private int prevLiveIndex(int from, int to) {
		int found = -1;
		// The to argument is unused. The scan runs down from `from` and stops after index 10. If
		// nothing is found it returns from + 1.
		for (int i = from; i > 9; i--)
			if (units[i] != null && !units[i].dead) {
				found = i;
				break;
			}
		return found == -1
				? from + 1
				: found;
	}

	/**
	 * 决策行动 - 根据当前行动方和存活单位数量决定进入哪个状态
	 */
	private void decideAction() {
		int i;
		byte[] alive;
		byte[] targets;
		if (activeIndex == 0) {
			// The cursor becomes the chosen target of the acting unit. Slots 0..9 are one side and
			// 10..19 the other.
			orders[activeIndex][2] = cursor;
			// When countAlive(0, 10) is 0, neither branch runs, and state and activeIndex stay as
			// they were.
			if (countAlive(0, 10) == 1) {
				state = 2;
				activeIndex = 0;
				actionType = 0;
			} else if (countAlive(0, 10) > 1) {
				// Unit 0 is removed, so alive lists only the other live units of its side.
				alive = TextUtil.removeValue(
						alive = collectAlive(0, 10), 0);
				if (alive.length == 1)
					if (units[alive[0]] != null
							&& units[alive[0]].actionCount > 0) {
						state = 2;
						activeIndex = 0;
						actionType = 0;
					} else if (units[alive[0]] != null
							&& units[alive[0]].readyCount > 0) {
						// A follower with readyCount > 0 attacks a random live unit other than
						// itself, which may be on either side. The player then makes no choice for
						// it.
						byte[] allAlive = collectAlive(0, units.length);
						orders[alive[0]][1] = 1;
						targets = TextUtil.removeValue(allAlive,
								alive[0]);
						i = DrawUtil.randomInt(0, targets.length);
						orders[alive[0]][2] = targets[i];
						state = 2;
						activeIndex = 0;
						actionType = 0;
					} else {
						// The follower needs a manual choice. It becomes the active unit and the
						// cursor starts on the first live unit in 10..19.
						activeIndex = alive[0];
						actionType = 7;
						cursor = nextLiveIndex(10, 20);
					}
				else if (alive.length == 2)
					if (units[alive[0]] != null
							&& units[alive[0]].actionCount > 0) {
						if (units[alive[1]] != null
								&& units[alive[1]].actionCount > 0) {
							state = 2;
							activeIndex = 0;
							actionType = 0;
						} else if (units[alive[1]] != null
								&& units[alive[1]].readyCount > 0) {
							byte[] allAlive = collectAlive(0, units.length);
							orders[alive[1]][1] = 1;
							targets = TextUtil.removeValue(
									allAlive, alive[1]);
							i = DrawUtil.randomInt(0,
									targets.length);
							orders[alive[1]][2] = targets[i];
							activeIndex = 0;
							actionType = 0;
							state = 2;
						} else {
							activeIndex = alive[1];
							actionType = 7;
							cursor = nextLiveIndex(10,
									20);
						}
					} else if (units[alive[0]] != null
							&& units[alive[0]].readyCount > 0) {
						byte[] allAlive = collectAlive(0, units.length);
						orders[alive[0]][1] = 1;
						targets = TextUtil.removeValue(
								allAlive, alive[0]);
						i = DrawUtil.randomInt(0, targets.length);
						orders[alive[0]][2] = targets[i];
						if (units[alive[1]] != null
								&& units[alive[1]].actionCount > 0) {
							state = 2;
							activeIndex = 0;
							actionType = 0;
						} else if (units[alive[1]] != null
								&& units[alive[1]].readyCount > 0) {
							orders[alive[1]][1] = 1;
							targets = TextUtil.removeValue(
									allAlive, alive[1]);
							i = DrawUtil.randomInt(0,
									targets.length);
							orders[alive[1]][2] = targets[i];
							activeIndex = 0;
							actionType = 0;
							state = 2;
						} else {
							activeIndex = alive[1];
							actionType = 7;
							cursor = nextLiveIndex(10,
									20);
						}
					} else {
						activeIndex = alive[0];
						actionType = 7;
						cursor = nextLiveIndex(10, 20);
					}
			}
		} else {
			orders[activeIndex][2] = cursor;
			// Only unit 1 hands over to unit 2. Every other case ends selection and moves to state
			// 2.
			if (activeIndex == 1 && units[2] != null && !units[2].dead) {
				if (units[2].actionCount > 0) {
					state = 2;
					activeIndex = 0;
				} else if (units[2].readyCount <= 0) {
					activeIndex = 2;
					actionType = 7;
					cursor = nextLiveIndex(10, 20);
				} else {
					byte[] allAlive = collectAlive(0, units.length);
					orders[2][1] = 1;
					alive = TextUtil
							.removeValue(allAlive, 2);
					i = DrawUtil.randomInt(0, alive.length);
					orders[2][2] = alive[i];
					state = 2;
					activeIndex = 0;
					actionType = 0;
				}
			} else {
				state = 2;
				activeIndex = 0;
				actionType = 0;
			}
		}
		// The pending touch/key action is cleared so it cannot fire again in the next state.
		action = 0;
	}

	/**
	 * 释放所有资源
	 */
	public final void release() {
		for (int i = 0; i < units.length; i++) {
			// The sprite reference is dropped before the slot is cleared.
			if (units[i] != null)
				units[i].sprite = null;
			units[i] = null;
		}
		if (defenseEffect != null) {
			defenseEffect.dispose();
			defenseEffect = null;
		}
		if (attackFrame != null) {
			attackFrame.dispose();
			attackFrame = null;
		}
		if (actionPicker != null) {
			actionPicker.dispose();
			actionPicker = null;
		}
		if (counterEffect != null) {
			counterEffect.dispose();
			counterEffect = null;
		}
		animPlayer = null;
	}

	/**
	 * 战斗结束 - 准备结算提示和资源并切换到战斗信息显示状态
	 */
	public final void startBattle() {
		setPhase(2);
		// Only a battle that did not end with battleEnded set shows the two penalty lines.
		if (battleEnded)
			helpLines = null;
		else
			helpLines = new String[]{"金钱损失一半", "自动回村"};
		helpPage = 0;
		loadImages();
		// Stats are synced back into actors before those actors are handed to GameState.
		syncUnitStats();
		syncSkillStats();
		GameState.setPartyMembers(new Character[]{actors[0]});
		for (int i = 0; i < actors.length; i++)
			if (i == 0)
				GameState.addLeader(actors[i]);
			else if (actors[i] != null)
				GameState.addMember(actors[i]);
		state = 25;
	}

	/**
	 * 计算命中点坐标 - 根据攻击方和目标方坐标计算命中效果位置
	 */
	public final Point calcHitPoint(int attackerIndex, int targetIndex) {
		Point result = new Point();
		System.out.println(
				"aimID::" + attackerIndex + "main::" + targetIndex);
		// An attacker in slots 10 and up is offset to the right by the target's attackRange, any
		// other attacker to the left.
		if (attackerIndex >= 10)
			result.a = units[attackerIndex].hp.a + units[targetIndex].attackRange;
		else
			result.a = units[attackerIndex].hp.a - units[targetIndex].attackRange;
		result.b = units[attackerIndex].hp.b;
		return result;
	}
}
