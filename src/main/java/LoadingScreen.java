/*
 * Runs one turn-based battle on a 20-slot units array, with the party in slots 0 to 9 and the
 * enemies in 10 to 19. loadResources reads positions, party, enemies, skills and images while
 * drawScene shows the loading bar in state 28. Afterwards the player picks commands in state 0
 * through handleKeyPress, onTouch and decideAction, which write into the per-slot orders table.
 * updateBattle fills enemy orders (state 2), waits for item and defend results (state 6) and steps
 * through the speed-sorted queue with runTurn (state 3), while drawScene, drawUnits and drawDrops
 * animate each unit and commit hp into stats. advanceBattleTurn ticks statuses and opens the next
 * round; the fight ends in finishBattle and grantRewards (state 24) or startBattle (state 25),
 * both closed by leaveBattle, and nearly every method reads or changes the shared units, orders,
 * queue, state, action, activeIndex and currentId.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {
	/**
	 * Party units live in slots 0 to 9 (0 the hero, 1 and 2 the partners) and enemies in slots 10
	 * to 19. Almost every loop tells the two sides apart by comparing an index with 10, and a null
	 * slot means the position is empty.
	 */
	public Unit[] units = new Unit[20];
	/**
	 * Fight state read by drawScene, updateBattle and handleKeyPress: 0 command choice, 2 enemy
	 * orders, 3 running the turn, 4 dialog, 5 scouting panel, 6 item and defend results, 8
	 * combined attack, 24 victory pages, 25 defeat pages, 27 end curtain, 28 loading bar.
	 */
	public int state;
	/**
	 * Set to 3 when the hero holds ability 35 and to 0 otherwise. dealDamage multiplies gauge
	 * gains by it, so a hit on a party slot adds 4 + 4 * 3 = 16 gauge points instead of 4.
	 */
	private static byte battleFlag;
	/**
	 * Set to 1 when a defeat opens purchase menu 7 instead of going straight to the defeat pages.
	 */
	public int menuState = 0;
	/**
	 * Enemy slot under the target cursor, kept within 10 to 19 by nextLiveIndex and prevLiveIndex;
	 * it becomes 9 when nextLiveIndex(10, 20) finds no live enemy. decideAction copies it into the
	 * active member's order row as the target.
	 */
	private int cursor;
	/**
	 * drawScene leaves the loading state only once this is true and barValue has reached 100.
	 */
	boolean loadComplete = false;
	/**
	 * Position in queue of the unit now acting; runTurn moves it forward and advanceBattleTurn
	 * sets it back to 0.
	 */
	private int counter;
	/**
	 * Set after a pet is summoned or swapped in, and cleared again by advanceBattleTurn at the
	 * next round.
	 */
	private boolean attacking;
	/**
	 * Static rows parsed from the headNum section of skill.bin by loadBattleData, loaded once.
	 * Column 1 of each row is the vertical bob of a damage number, and the number of rows sets how
	 * many steps every damage badge animation lasts.
	 */
	private static byte[][] animFrames;
	private int frameCounter = 0;
	/**
	 * Index 0 is the backdrop of the bottom-left unit panel, 1 the bar labels and 2 the bar fill;
	 * drawUnitPanel cuts the last two into three rows each.
	 */
	private Image[] statusIcons = new Image[3];
	private Image backgroundImage;
	private Image arrowImage;
	private Image cursorImage;
	private Image arrowImage2;
	private Image attrIcon;
	private Image arrowIcon;
	private Image nameImage;
	private Image buttonSheet;
	private Image hudImage;
	private Image hudAltImage;
	/**
	 * Played over the target while a net capture (unit state 18) resolves; reaching its last frame
	 * decides success or failure.
	 */
	private AnimPlayer captureFx;
	/**
	 * Sheet of 11 side-by-side frames for the centre of the command dial; frameImage below holds
	 * the neighbouring entries and numberSheet 11 stacked rows drawn beside the dial.
	 */
	private Image dialSheet;
	private Image frameImage;
	private Image numberSheet;
	private Image heroFrame;
	private Image borderImage;
	private Image panelImage;
	/**
	 * Entry highlighted on the command dial: 0 to 6 while the hero chooses, 7 to 10 while a
	 * partner chooses; chooseCommand acts on it when confirmed.
	 */
	private int actionType;
	/**
	 * Sub-state within state 0: 0 dial, 1 enemy target for an attack, 2 skill list, 3 level list,
	 * 4 item list, 5 pet list, 21 enemy target for a skill or net, 41 ally target, 51 slot for a
	 * pet, 66 pet retreat.
	 */
	private int action;
	private Image arrowImage3;
	private Image defendIcon;
	private Image itemIcon;
	private Image emblem;
	private Image backImage;
	private Image iconImage;
	/**
	 * Panel rectangle as x, y, width, height: a 176 by 208 box centred on the screen, used by
	 * every menu, the result pages and the touch boxes.
	 */
	private int[] layout;
	/**
	 * Menus built by chooseCommand and handleKeyPress; idAt returns table indices, item indices
	 * for itemMenu and skill indices for skillMenu, rather than raw ids.
	 */
	private LicenseCheck itemMenu;
	private LicenseCheck skillMenu;
	private LicenseCheck levelMenu;
	private LicenseCheck petMenu;
	private TextBox textPanel;
	/**
	 * Party slot whose command is being chosen; dealDamage also credits this slot's gauge in
	 * stats[16], whoever strikes.
	 */
	private int activeIndex;
	/**
	 * Slot whose action runTurn is resolving and whose skill, capture or combo animation drawScene
	 * follows; it is always taken from queue.
	 */
	private int currentId;
	/**
	 * One row of five per slot: column 0 the slot id, 1 the command (1 attack, 2 defend, 4 skill,
	 * 6 item, 8 net, -1 none), 2 the target slot, 3 the skill or item id, 4 the skill level
	 * counted from 1.
	 */
	private int[][] orders;
	/**
	 * Pairs of slot and speed for the units alive when built, ordered on the speed column by
	 * buildSortedUnits; runTurn walks it with counter.
	 */
	private short[][] queue;
	/**
	 * Toggled between 0 and 3 so cursors and arrows bob; updateBattle flips it every third frame.
	 */
	private int blinkPhase;
	private Image backdropImg;
	private Image cursorIcon;
	private Image starImg;
	private Image endImg;
	private AnimPlayer attackAnim;
	private AnimPlayer effectSprite;
	private AnimPlayer dialog;
	/**
	 * Loading bar value drawn in state 28; drawScene moves it toward barTarget, which
	 * loadResources raises in steps of 10 up to 100.
	 */
	private int barValue;
	private int barTarget;
	/**
	 * Party x positions from the x list of the team pos section of battlepos.bin; baseMp holds the
	 * matching y positions. Entries 0 and 1 are used swapped for the hero and the first partner.
	 */
	private short[] attackValues;
	private short[] baseMp;
	/**
	 * Party characters with index equal to their unit slot; syncUnitStats and syncSkillStats write
	 * battle results back into them.
	 */
	public Character[] actors;
	/**
	 * Captured pets from GameState.loadCaptured, listed in the pet menu and refreshed after every
	 * capture, summon or retreat.
	 */
	public Actor[] captured;
	/**
	 * Enemy x and y positions chosen in loadResources, one entry per enemy row, grown with
	 * TextUtil.appendShort.
	 */
	private short[] heroxy;
	private short[] heroyy;
	/**
	 * Enemy count for this fight: the length of enemyIds, or a roll within GameState.enemyRange
	 * for random fights.
	 */
	private byte randomCnt;
	private String[] enemyNames;
	/**
	 * Per-enemy reward tables filled by initPets from petdata.bin columns 14 to 17 and read by
	 * grantRewards; a null row means that enemy gives nothing of that kind.
	 */
	private short[][] dropItems;
	private short[][] dropRates;
	private short[][] petRewards;
	private short[][] petRates;
	/**
	 * Species id of each enemy row, used to add the right pet when a capture succeeds.
	 */
	private short[] enemyPetIds;
	/**
	 * Per-enemy flags for story fights; an entry of 0 makes that enemy start inactive.
	 */
	public short[] rewardIds;
	/**
	 * petRecords holds the petdata rows and labels the stardata rows of petdata.bin; a species id
	 * n reads row n - 1.
	 */
	private String[][] petRecords;
	private String[][] labels;
	/**
	 * Fixed enemy species; null means a random fight, which changes how initPets picks species and
	 * levels.
	 */
	public short[] enemyIds;
	public short[] enemyLevels;
	/**
	 * Story fights cannot be fled, show no defeat penalty lines and may open with a dialog.
	 */
	public boolean storyBattle;
	/**
	 * Index of the item last confirmed in the item menu; filterBattleItems resets it to 0.
	 */
	private static byte difficulty;
	/**
	 * Inventory rows usable in battle, column 0 the item id and column 1 the count; null when
	 * there are none.
	 */
	private short[][] actionTable;
	private short[] bannedSkills;
	private DialogBox dialogVec;
	/**
	 * Tutorial step: loadResources sets it to 1 for the teach1 lines and each round raises it,
	 * showing teach2 and teach3 while it stays below 4.
	 */
	private byte teachMode;
	/**
	 * Dialog lines shown before the fight and by tutorial rounds; null means no dialog.
	 */
	private String[] introLines;
	private byte dialogStep;
	/**
	 * Party slot under the ally cursor (action 41), cycled among slots 0 to 2.
	 */
	private int allySlot;
	/**
	 * Number of captures made; being static it keeps counting across battles.
	 */
	public static int capturedCount;
	private AnimPlayer animPlayer;
	private AnimPlayer jieji;
	private int[] iconnum;
	private byte resultPage;
	/**
	 * Copies of characters taken before they levelled up; result page 2 shows them beside the new
	 * values.
	 */
	private Vector levelUps;
	private int levelUpIndex;
	/**
	 * Lines for result page 0 (items and pets); altListItems holds the page 1 experience lines.
	 */
	private String[] itemMessages;
	private String[] altListItems;
	/**
	 * First item line shown on result page 0; static, so grantRewards sets it back to 0.
	 */
	private static short scrollIndex;
	private String attackScript;
	private int textColor;
	/**
	 * Pixels of the end image revealed so far in state 27; static and reset to 0 once the curtain
	 * is done.
	 */
	private static int curtainOffset = 0;
	private int panelColor;
	/**
	 * Cleared while a group skill runs and set again when its effects finish; while false
	 * drawScene paints black instead of the backdrop.
	 */
	boolean canAct;
	/**
	 * Step through animFrames for the damage badges of states 6, 10 and 17.
	 */
	private int shakeFrame;
	/**
	 * Position in the leader's comboMembers whose animation state 8 is waiting on.
	 */
	private int comboIndex;
	private int shakeTime;
	private AnimPlayer hitAnim;
	private boolean autoBattle;
	/**
	 * Background particles, one row each of x, y and kind (0 nothing, 1 raindrop image, 2
	 * snowflake image); created on the first draw.
	 */
	private short[][] particles;
	private Image raindropImage;
	private Image snowflakeImage;
	/**
	 * Step through animFrames shared by drawUnits and drawDrops for their damage badges.
	 */
	private int actionTimer;
	/**
	 * Set once drawDrops has finished its badge steps for the round; advanceBattleTurn clears it.
	 */
	private boolean phaseDone;
	private Image touchImg;
	/**
	 * Red flashes drawn so far after a critical hit; ten end the alert.
	 */
	private int flashCount;
	/**
	 * Touch rectangles (x, y, width, height) of the two buttons on the defeat screen; onTouch
	 * replaces them on some models.
	 */
	private int[] attackArea;
	private int[] defendArea;
	/**
	 * Index into captured of the pet chosen to come in; handleAnimEnd resets it to 0.
	 */
	private int savedPetIndex;
	/**
	 * Defeat lines paged through in state 25; null for story fights.
	 */
	private String[] helpLines;
	private byte helpPage;
	/**
	 * Set when a critical hit lands; drawScene then flashes the screen red.
	 */
	boolean alertShown;

	/**
	 * Portrait drawn in the unit panel for type 0 units; the first portrait loaded stays for the
	 * whole fight.
	 */
	private AnimPlayer faceAnim;
	private Image overlayImg;
	private Image wxfImg;
	private Image jnImg;
	private Image jnTopImg;
	/**
	 * Slot choice in action 51: 0 puts the pet in unit slot 1, 2 in unit slot 2.
	 */
	private int cursorIndex;
	/**
	 * True while hitAnim plays; handleAnimEnd applies the summon or retreat on its last frame, and
	 * command keys are ignored meanwhile.
	 */
	private boolean actionPending;
	private int activeIndex2;
	private static final int MAX_UNITS = 20;
	private static final int SKILL_AXE_COURAGE = 34;

	public LoadingScreen() {
		int[][] ringOffsets = {{-17, -65}, {28, -40}, {31, -1}, {1, 27}, {-45, 24}, {-68, -10}, {-59, -49}};
		int[][] innerRingOffsets = {{8, -57}, {32, -17}, {15, 21}, {-24, 31}, {-56, 12}, {-62, -25}, {-43, -60}};
		int[][] crossOffsets = {{-17, -65}, {30, -15}, {-17, 32}, {-60, -17}};
		int[][] squareOffsets = {{25, -30}, {30, 15}, {-45, 15}, {-45, -30}};
		String[] battletext = {"攻击", "防御", "技能", "物品", "宠物", "秒杀", "逃跑", "攻击", "防御", "技能", "退却"};
		actionType = 0;
		activeIndex = 0;
		currentId = 0;
		// One row per unit slot; resetGrid fills column 0 with the slot id before the first round.
		orders = new int[20][5];
		barValue = 0;
		barTarget = 0;
		heroxy = null;
		heroyy = null;
		randomCnt = 0;
		// These ids are left out of skillIds and so out of the skill menu, but stay in abilities,
		// where equipmentBonus and the ability 35 check read them.
		bannedSkills = new short[]{7, 29, 30, 31, 32, 35, 36, 37, 38};
		allySlot = 0;
		jieji = null;
		levelUps = new Vector();
		levelUpIndex = 0;
		textColor = 16777215;
		panelColor = 556710;
		canAct = true;
		shakeFrame = 0;
		comboIndex = 0;
		shakeTime = 0;
		autoBattle = false;
		particles = null;
		int[] hitColors = {15629412, 6868447, 16513925};
		actionTimer = 0;
		phaseDone = false;
		int[] flashColors = {16660536, 12175614, 15964940, 9693914};
		flashCount = 0;
		// Default defeat-screen buttons; onTouch swaps in other rectangles for some models.
		attackArea = new int[]{30, 235, 30, 30};
		defendArea = new int[]{180, 235, 30, 30};
		savedPetIndex = 0;
		alertShown = false;
	}

	/**
	 * Loads everything a fight needs and builds all units, raising barTarget in steps so the
	 * loading bar drawn in state 28 tracks progress. Order matters: party positions come before
	 * initTeam, enemy positions and per-enemy arrays before initPets, and both before
	 * buildSortedUnits. Always returns true.
	 */
	public final boolean loadResources() {
		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Example: a 240 by 320 screen gives a panel at (32, 56) of 176 by 208.
		layout = new int[]{(Device.screenSize[0] - 176) / 2, (Device.screenSize[1] - 208) / 2, 176, 208};
		if (cursorIcon == null) {
			cursorIcon = ImageLoader.loadWithMode("/pic/arrow.gf", 2);
		}
		// Provisional target until the first live enemy is found at the end of loading.
		cursor = 10;
		this.attackAnim = new AnimPlayer();
		this.effectSprite = new AnimPlayer();

		this.attackAnim.load("/av/long1.av");
		this.effectSprite.load("/pic/zdui.av");
		// The shared animations are created only when absent, so a second call reuses them.
		if (jieji == null) {
			this.jieji = new AnimPlayer();
			this.jieji.load("/ft/tanshe.av");
		}
		if (captureFx == null) {
			this.captureFx = new AnimPlayer();
			this.captureFx.load("/ft/zhencha.av");
		}
		if (raindropImage == null) {
			raindropImage = ImageLoader.load("/pic/grain1.gf");
		}
		if (snowflakeImage == null) {
			snowflakeImage = ImageLoader.load("/pic/grain2.gf");
		}
		if (starImg == null) {
			starImg = ImageLoader.loadWithMode("/pic/star.gf", 2);
		}
		if (backImage == null) {
			backImage = ImageLoader.load("/icon/12.gf");
		}
		if (iconImage == null) {
			iconImage = ImageLoader.load("/icon/10.gf");
		}

		// SkillData.load is tried first; if the table is still missing, skill.bin is parsed
		// between skill: and skillend with tab-separated columns.
		if (SkillData.table == null) {
			SkillData.load();
		}
		if (SkillData.table == null) {
			String allskill = TextUtil.readText("/bin/skill.bin");
			SkillData.table = TextUtil.parseTable(allskill, "skill:", "skillend", null, "\t");
		}

		barTarget = 10;

		// The backdrop image is named after the current map.
		backdropImg = ImageLoader.load("/ftmap/" + GameState.mapName + ".jpg");
		endImg = ImageLoader.load("/pic/E020q03.gf");
		heroFrame = ImageLoader.loadWithMode("/pic/number01.gf", 2);
		dialSheet = ImageLoader.load("/pic/D26.gf");
		// frameImage is decoded from the same bytes as dialSheet after ImageDecoder.transform;
		// paintScene uses it for the dial entries above and below the centre.
		byte[] N = ImageDecoder.transform(TextUtil.readBytes("/pic/D26.gf"), 50);
		frameImage = Image.createImage(N, 0, N.length);
		numberSheet = ImageLoader.load("/pic/D27.gf");
		statusIcons[0] = ImageLoader.load("/pic/chat.gf");
		statusIcons[1] = ImageLoader.load("/pic/D32.gf");
		statusIcons[2] = ImageLoader.load("/pic/D33.gf");
		arrowImage2 = ImageLoader.load("/pic/D09.gf");
		barTarget = 20;
		backgroundImage = ImageLoader.loadWithMode("/pic/number01.gf", 2);
		arrowImage = ImageLoader.loadWithMode("/pic/number03.gf", 2);
		ImageLoader.loadWithMode("/pic/number04.gf", 2);
		hudImage = ImageLoader.load("/pic/battleNumber1.gf");
		hudAltImage = ImageLoader.load("/pic/battleNumber2.gf");

		if (attrIcon == null) {
			attrIcon = ImageLoader.load("/pic/tzjy.gf");
		}
		cursorImage = ImageLoader.loadWithMode("/pic/D02.gf", 2);

		borderImage = ImageLoader.loadWithMode("/pic/block2.gf", 2);
		panelImage = ImageLoader.loadWithMode("/pic/block1.gf", 2);
		ImageLoader.load("/pic/D05.gf");
		arrowIcon = ImageLoader.load("/pic/D13.gf");
		buttonSheet = ImageLoader.load("/pic/D29.gf");
		nameImage = ImageLoader.load("/pic/D11.gf");
		cursorIcon = ImageLoader.loadWithMode("/pic/arrow.gf", 2);
		ImageLoader.load("/pic/battlelist.gf");
		ImageLoader.load("/pic/battlelist1.gf");
		barTarget = 30;
		// Every order row starts as its own slot with no command.
		resetGrid();
		// battlepos.bin holds a team section with party positions and an enemy section with enemy
		// positions and amount lists.
		String battle = TextUtil.readText("/bin/battlepos.bin");
		String team = TextUtil.between(battle, "team:", "teamEnd");
		String enemy = TextUtil.between(battle, "enemy:", "enemyEnd");
		String enemyAll = TextUtil.readText("/bin/enemy.bin");
		// Story fights may open with dialog: in teach mode the teach1 lines (teachMode becomes 1),
		// otherwise the start lines of the first enemy id's section.
		if (storyBattle) {
			if (Game.instance.scene.teachMode) {
				String str = TextUtil.between(enemyAll, "teachMode:", "teachModeEnd");
				if (str != null) {
					teachMode = 1;
					introLines = TextUtil.split(TextUtil.between(str, "teach1:", "teach1End"), "\r\n");
				}
			} else {
				// Example: enemyIds[0] of 5 reads the text between enemy5: and enemy5End of
				// enemy.bin.
				String str = TextUtil.between(enemyAll, "enemy" + enemyIds[0] + ":", "enemy" + enemyIds[0] + "End");
				if (str != null) {
					introLines = TextUtil.split(TextUtil.between(str, "start:", "startEnd"), "\r\n");
				}
			}
		}

		attackValues = new short[3];
		baseMp = new short[3];
		// The x list goes into attackValues and the y list into baseMp, one entry per party
		// position.
		String cap = TextUtil.between(team, "pos:", "posEnd");
		attackValues = TextUtil.parseShorts(TextUtil.findValue(cap, "x"), ",");
		baseMp = TextUtil.parseShorts(TextUtil.findValue(cap, "y"), ",");
		barTarget = 40;
		// without fixed enemy ids the enemy count is rolled from the configured range
		if (enemyIds == null) {
			if (GameState.enemyRange != null) {
				randomCnt = (byte) DrawUtil.randomInt(GameState.enemyRange[0], GameState.enemyRange[1] - GameState.enemyRange[0] + 1);
			}
		} else {
			randomCnt = (byte) enemyIds.length;
		}
		// The amount<N> entry lists which enemy positions N enemies use: with randomCnt 3 it reads
		// amount3, and each listed index picks one x and one y.
		int[] xs = TextUtil.splitInts(TextUtil.findValue(enemy, "x"), ",");
		int[] ys = TextUtil.splitInts(TextUtil.findValue(enemy, "y"), ",");
		byte[] posdata = TextUtil.parseBytes(TextUtil.findValue(enemy, "amount" + randomCnt), ",");
		for (int i = 0; posdata != null && i < posdata.length; i++) {
			heroxy = TextUtil.appendShort(heroxy, xs[posdata[i]]);
			heroyy = TextUtil.appendShort(heroyy, ys[posdata[i]]);
		}
		barTarget = 50;
		// Per-enemy tables are sized to the enemy count; initPets fills them row by row.
		enemyNames = new String[randomCnt];
		dropItems = new short[randomCnt][];
		dropRates = new short[randomCnt][];
		petRewards = new short[randomCnt][];
		petRates = new short[randomCnt][];
		enemyPetIds = new short[randomCnt];
		barTarget = 60;
		// animFrames is static, so skill and headNum data are read once per run.
		if (animFrames == null) {
			loadBattleData();
		}
		barTarget = 70;

		initTeam();
		barTarget = 80;

		initPets();
		barTarget = 90;

		// The battle item list is built before the turn queue and the dialog images.
		filterBattleItems();
		buildSortedUnits();
		loadImages();

		// First live enemy from slot 10, or 9 when none is alive.
		cursor = nextLiveIndex(10, 20);
		barTarget = 100;
		return true;
	}

	/**
	 * Stops the current track and plays the battle (0), victory (1) or defeat (2) track named in
	 * GameState; a null or empty name leaves the music stopped.
	 */
	public static void playMusic(int state) {
		Main.stopMusic();
		String musicName = null;
		if (state == 0) {
			musicName = GameState.battleMusic;
		} else if (state == 1) {
			musicName = GameState.winMusic;
		} else if (state == 2) {
			musicName = GameState.loseMusic;
		}

		if (musicName == null || musicName.equals("")) {
			return;
		}

		// The shared Music object is created on first use and reused.
		if (Main.music == null) {
			Main.music = new Music();
		}

		Main.music.load("/music/" + musicName + ".mid");
		Main.music.setVolume(GameState.musicVolume);
		Main.music.play();
	}

	/**
	 * Victory path: clears every unit's statuses and order columns, adds 2 to battleScore, then
	 * builds rewards and switches to the result pages.
	 */
	public final void finishBattle() {
		resetAllUnits();
		GameState.battleScore += 2;
		grantRewards();
	}

	/**
	 * Kills every living enemy in slots 10 and up: hp 0, hidden and state 128, which makes
	 * allEnemiesDefeated return true.
	 */
	public final void resetPets() {
		for (int i = 10; i < this.units.length; i++) {
			if (this.units[i] != null && !this.units[i].dead) {
				this.units[i].hp = 0;
				this.units[i].dead = true;
				this.units[i].sprite.visible = false;
				this.units[i].state = 128;
			}
		}
	}

	/**
	 * 奖励
	 */
	public final void grantRewards() {
		// Builds both victory lists. The experience pool is the sum of stats[1] over enemies not
		// captured; the hero always receives it, each partner only while its current HP is above
		// 0. Items and pets are then rolled per enemy, and the result pages open in state 24.
		Vector itemLines = new Vector();
		Vector expLines = new Vector();
		int exp = 0;
		int j;

		// HP and MP are copied back into stats before syncUnitStats and syncSkillStats run, so the
		// values left after the fight carry over.
		for (int i = 0; i < this.units.length; i++) {
			if (this.units[i] != null) {
				this.units[i].stats[3] = this.units[i].hp;
				this.units[i].stats[5] = this.units[i].mp;
			}
		}

		// Only enemy slots count, and captured enemies (captureState 1) give nothing.
		for (int i = 10; this.units != null && i < this.units.length; i++) {
			if (this.units[i] != null && this.units[i].captureState == 0) {
				exp = exp + this.units[i].stats[1];
			}
		}

		// A noExperience scene zeroes the pool, so the whole level-up block is skipped.
		if (Game.instance.scene.noExperience) {
			exp = 0;
		}
		iconnum = TextUtil.appendInt(iconnum, 0);
		// With a bought multiplier above 1 a line announces it and every member's gain is
		// multiplied by it.
		if (exp > 0 && ResourceLoader.boughtCount > 1) {
			itemLines.addElement(ResourceLoader.boughtCount + "倍经验状态");
			iconnum = TextUtil.appendInt(iconnum, 0);
		}
		if (AttributionData.petNames == null) {
			AttributionData.load();
		}
		GameState.loadItemText();
		// Stats, including the HP and MP just committed, go back to the party before experience is
		// added.
		syncUnitStats();
		syncSkillStats();

		//计算经验
		if (exp > 0) {
			for (j = 0; j < actors.length; j++) {
				if (actors[j] != null) {
					// The pool is summed again for each member, so each receives the full amount
					// rather than a share: enemies worth 20 and 30 give the hero 50 and each
					// living partner 50.
					int gained = 0;
					for (int k = 10; this.units != null && k < this.units.length; k++) {
						if (this.units[k] != null && this.units[k].captureState == 0) {
							gained = gained + this.units[k].stats[1];
						}
					}
					if (ResourceLoader.boughtCount > 1) {
						gained = gained * ResourceLoader.boughtCount;
					}

					if (j == 0) {
						expLines.addElement(actors[j].name + "经验+" + gained);
						iconnum = TextUtil.appendInt(iconnum, 0);
						// The snapshot is taken before any level change so page 2 can compare old
						// and new values; it is listed at most once however many levels are
						// gained.
						Character snapshot = new Character();
						snapshot.name = actors[j].name;
						snapshot.stats = new int[actors[j].stats.length];
						for (int i = 0; i < actors[j].stats.length; i++) {
							snapshot.stats[i] = actors[j].stats[i];
						}

						// The while loop below runs once per level, since a large gain can cross
						// several thresholds; stats[1] restarts at 0 each time, so surplus
						// experience is not carried over.
						actors[j].stats[1] = actors[j].stats[1] + gained;

						// 升级
						while (actors[j].stats[1] >= actors[j].stats[2]) {
							if (!levelUps.contains(snapshot)) {
								levelUps.addElement(snapshot);
							}
							actors[j].stats[0] = actors[j].stats[0] + 1;
							actors[j].stats[15] = actors[j].stats[2];
							// experience needed for the next level: n^3 / 2 + n^2
							int next = actors[j].stats[0] + 1;
							// Example: reaching level 4 gives next = 5, so level 5 needs 125 / 2 +
							// 25 = 87 experience.
							actors[j].stats[2] = next * next * next / 2 + next * next;
							actors[j].stats[1] = 0;

							//加点
							actors[j].stats[4] = actors[j].stats[4] + actors[j].growth[0];
							actors[j].stats[6] = actors[j].stats[6] + actors[j].growth[1];
							actors[j].stats[7] = actors[j].stats[7] + actors[j].growth[2];
							actors[j].stats[8] = actors[j].stats[8] + actors[j].growth[3];
							actors[j].stats[9] = actors[j].stats[9] + actors[j].growth[4];

							// The hero's growth values were just added to stats 4 and 6 to 9;
							// GameState.recalcStats derives the rest before HP and MP refill to
							// the new maxima in stats 10 and 11.
							GameState.recalcStats(actors[j]);

							//血蓝
							actors[j].stats[3] = actors[j].stats[10];
							actors[j].stats[5] = actors[j].stats[11];
						}
					} else if (actors[j].stats[3] > 0) {
						// Partners knocked out (stats[3] at 0 or less) gain nothing.
						expLines.addElement(actors[j].name + "经验 +" + gained);
						actors[j].stats[1] = actors[j].stats[1] + gained;

						while (actors[j].stats[1] >= actors[j].stats[2]) {
							// Partners get a fresh snapshot on every level pass; their stat growth
							// comes from GameState.levelUpPet.
							Character snapshot = new Character();
							snapshot.name = actors[j].name;
							snapshot.stats = new int[actors[j].stats.length];
							for (int i = 0; i < actors[j].stats.length; i++) {
								snapshot.stats[i] = actors[j].stats[i];
							}
							if (!levelUps.contains(snapshot)) {
								levelUps.addElement(snapshot);
							}
							actors[j].stats[0] = actors[j].stats[0] + 1;
							actors[j].stats[15] = actors[j].stats[2];
							int next = actors[j].stats[0] + 1;
							actors[j].stats[2] = next * next * next / 2 + next * next;
							actors[j].stats[1] = 0;
							GameState.levelUpPet(actors[j]);

							//血蓝
							actors[j].stats[3] = actors[j].stats[10];
							actors[j].stats[5] = actors[j].stats[11];
							iconnum = TextUtil.appendInt(iconnum, 0);
						}
					}
				}
			}
		}

		// One extra food item by roll: below 15 gives item 17, below 30 item 16, below 45 item 15,
		// otherwise nothing.
		int rand = DrawUtil.randomInt(0, 100);
		if (rand < 15) {
			itemLines.addElement("优质肉 X 1");
			iconnum = TextUtil.appendInt(iconnum, 0);
			GameState.addItem(17, 1);
		} else if (rand < 30) {
			itemLines.addElement("普通肉 X 1");
			iconnum = TextUtil.appendInt(iconnum, 0);
			GameState.addItem(16, 1);
		} else if (rand < 45) {
			itemLines.addElement("劣质肉 X 1");
			iconnum = TextUtil.appendInt(iconnum, 0);
			GameState.addItem(15, 1);
		}

		// item drops of the defeated enemies
		for (int i = 0; this.dropItems != null && i < this.dropItems.length; i++) {
			for (int k = 0; this.dropItems[i] != null && k < this.dropItems[i].length; k++) {
				if (this.units[i + 10] != null && this.units[i + 10].captureState == 0) {
					boolean flag = true;
					// Without a rate entry the drop is always given; otherwise it drops when a 0
					// to 100 roll is at or below the rate, doubled when doubleDrops is on.
					// Example: rate 30 with doubling drops on rolls up to 60.
					if (this.dropRates[i] != null && k < this.dropRates[i].length) {
						int randPer = this.dropRates[i][k];

						if (ResourceLoader.doubleDrops) {
							randPer = randPer << 1;
						}

						int rd = DrawUtil.randomRange(0, 100);
						if (rd <= randPer) {
							flag = true;
						} else {
							flag = false;
						}
					}
					// Ids are 1-based into itemNames; a repeated drop adds the item again but
					// shows its line only once.
					if (flag && this.dropItems[i][k] <= GameState.itemNames.length) {
						boolean listed = false;
						for (j = 0; j < itemLines.size(); j++) {
							if (((String) itemLines.elementAt(j)).equals(GameState.itemNames[this.dropItems[i][k] - 1] + " X 1")) {
								listed = true;
							}
						}
						if (!listed) {
							itemLines.addElement(GameState.itemNames[this.dropItems[i][k] - 1] + " X 1");
							iconnum = TextUtil.appendInt(iconnum, 0);
						}
						GameState.addItem(this.dropItems[i][k], 1);
					}
				}
			}
		}

		// pets won from the defeated enemies, at most one per enemy
		for (int i = 0; this.petRewards != null && i < this.petRewards.length; i++) {
			for (int k = 0; this.petRewards[i] != null && k < this.petRewards[i].length; k++) {
				if (this.units[i + 10].captureState == 0) {
					boolean flag = true;
					// Pet rates are per thousand: a 1 to 1000 roll against the rate, doubled with
					// doubleDrops, so rate 5 gives a 5 in 1000 chance.
					if (this.petRates[i] != null && k < this.petRates[i].length) {
						int randPer2 = this.petRates[i][k];
						if (ResourceLoader.doubleDrops) {
							randPer2 = randPer2 << 1;
						}
						int rd = DrawUtil.randomRange(1, 1000);
						if (rd <= randPer2) {
							flag = true;
						} else {
							flag = false;
						}
					}
					if (flag) {
						AttributionData.load();
						if (this.petRewards[i][k] <= AttributionData.petNames.length) {
							boolean petstate = false;
							for (j = 0; j < itemLines.size(); j++) {
								if (((String) itemLines.elementAt(j)).equals("获得" + AttributionData.petNames[this.petRewards[i][k] - 1])) {
									petstate = true;
								}
							}
							if (!petstate) {
								itemLines.addElement("获得" + AttributionData.petNames[this.petRewards[i][k] - 1]);
								iconnum = TextUtil.appendInt(iconnum, 0);
							}
							GameState.addPet(this.petRewards[i][k], -1);
						}
						// The first successful entry ends this enemy's list, even when its id lies
						// outside petNames.
						break;
					}
				}
			}
		}

		// Empty lists leave the arrays as they were; with itemMessages null the pages start at
		// page 1.
		if (itemLines.size() > 0) {
			itemMessages = new String[itemLines.size()];
			itemLines.copyInto(itemMessages);
		}
		if (expLines.size() > 0) {
			altListItems = new String[expLines.size()];
			expLines.copyInto(altListItems);
		}
		loadImages();

		// State 24 shows the victory pages; handleKeyPress pages through them and then calls
		// leaveBattle.
		state = 24;
		scrollIndex = 0;

		if (itemMessages == null) {
			resultPage = 1;
		} else {
			resultPage = 0;
		}

		// Sprites return to home positions in idle pose for the result screen.
		resetUnits();
	}

	/**
	 * sets must hold at least one line, or dialogLines stays null and the speaker lookup fails.
	 * Lines holding "&" are rewritten in the caller's array with the first player name.
	 */
	private void showDialog(String[] sets) {
		// One DialogBox is created and reused for every dialog of the fight.
		if (dialogVec == null) {
			dialogVec = new DialogBox();
		}
		Vector lineVector = new Vector();
		String[] dialogLines = null;
		for (int i = 0; i < sets.length; i++) {
			if (sets[i].indexOf("&") != -1) {
				sets[i] = DrawUtil.replaceAll(sets[i], "&", GameState.playerNames[0]);
			}
			lineVector.addElement(sets[i]);
		}

		if (lineVector.size() > 0) {
			dialogLines = new String[lineVector.size()];
			lineVector.copyInto(dialogLines);
		}
		// 需要显示的头像
		int dotIndex = dialogLines[0].indexOf(".");
		// The speaker key is the text between the first $ and the first dot of the first line: a
		// line starting 3$12.Hello gives 12, and without a $ the key starts at index 0.
		int dollarIndex = dialogLines[0].indexOf("$");
		TextUtil.prepareSpeaker(dialogLines[0].substring(dollarIndex + 1, dotIndex));

		dialogVec.lines = dialogLines;

		dialogVec.lineIndex = 0;

		dialogVec.reset();

		dialogVec.visible = true;
		// State 4 routes keys to the dialog until the last line is confirmed.
		state = 4;
	}










    /**
     * Fills SkillData.table if it is empty (parsing skill.bin first, SkillData.load as fallback)
     * and parses the headNum section into animFrames, splitting each entry on =.
     */
    private static void loadBattleData() {
        String skillText = TextUtil.readText("/bin/skill.bin");
        if (SkillData.table == null) {
            SkillData.table = TextUtil.parseTable(skillText, "skill:", "skillend", null, "\t");
        }

        if (SkillData.table == null) {
            SkillData.load();
        }

        animFrames = TextUtil.parseBytes(skillText, "headNum:", "headNumEnd", "=");
    }

    /**
     * Keeps only the inventory rows whose item category (looked up through column 0) is 1. If
     * there is no inventory or no such row, actionTable becomes null. difficulty is reset to 0
     * either way.
     */
    private void filterBattleItems() {
        GameState.loadItemText();
        Vector rows = new Vector();

        int row;
        for(row = 0; GameState.inventory != null && row < GameState.inventory.length; ++row) {
            // Column 0 of an inventory row is the item id; itemIndexOf maps it to the index into
            // itemCategories.
            int flagIndex = GameState.itemIndexOf(GameState.inventory[row][0]);
            if (GameState.itemCategories[flagIndex] == 1) {
                rows.addElement(GameState.inventory[row]);
            }
        }

        if (rows.size() > 0) {
            actionTable = new short[rows.size()][];
            rows.copyInto(actionTable);
        } else {
            actionTable = null;
        }

        if (actionTable != null) {
            difficulty = 0;
            if (0 > actionTable.length - 1) {
                difficulty = (byte)(actionTable.length - 1);
                return;
            }
        } else {
            difficulty = 0;
        }

    }

    /**
     * Builds party units from actors, one per index: sprite, attack effect, status animations,
     * position, skills, elements, stats and battle values. The hero's sprite file comes from
     * teamTable; partners use DrawUtil.loadFrameAnim by roleId. attackValues and baseMp must be
     * set first.
     */
    private void initTeam() {
        if (animFrames == null) {
            loadBattleData();
        }

        String text;
        // teamTable and attackScript both come from team.bin and are read only when missing.
        if (GameState.teamTable == null) {
            text = TextUtil.readText("/bin/team.bin");
            GameState.teamTable = TextUtil.parseTable(text, "role:", "roleEnd", null, "\t");
        }

        if (attackScript == null) {
            attackScript = TextUtil.readText("/bin/team.bin");
        }

        for(int rowIndex = 0; rowIndex < actors.length; ++rowIndex) {
            this.units[rowIndex] = new Unit();
            this.units[rowIndex].name = actors[rowIndex].name;
            this.units[rowIndex].index = rowIndex;
            this.units[rowIndex].typeId = actors[rowIndex].roleId;
            this.units[rowIndex].serial = actors[rowIndex].serial;
            byte roleRow;
            if (rowIndex == 0) {
                roleRow = 0;

                // Finds the teamTable row whose column 1 equals the hero's roleId; roleRow holds
                // that row plus 1, and column 2 of the row names the sprite file.
                for(int row = 0; row < GameState.teamTable.length; ++row) {
                    if (TextUtil.parseInt(GameState.teamTable[row][1]) == actors[rowIndex].roleId) {
                        roleRow = (byte)(row + 1);
                        break;
                    }
                }

                actors[rowIndex].spriteFile = GameState.teamTable[roleRow - 1][2];
                // .av files are animations; any other file is preloaded as an image and the hero
                // is treated as a walker.
                if (actors[rowIndex].spriteFile.toLowerCase().endsWith(".av")) {
                    ImageLoader.preload("/pic/battleNumber1.gf");
                    ImageLoader.preload("/pic/battleNumber2.gf");
                    this.units[rowIndex].sprite = new AnimPlayer();
                    this.units[rowIndex].sprite.load(actors[rowIndex].spriteFile, 1);
                    // moveType 0 walks to the target when action 2 has more than one frame;
                    // moveType 1 teleports instead, as updateBattle shows.
                    if (this.units[rowIndex].sprite.getFrameCount(2) > 1) {
                        this.units[rowIndex].moveType=0;
                    } else {
                        this.units[rowIndex].moveType=1;
                    }

                    // Size comes from frame 0 of action 0; the width later sets where attackers
                    // stop beside this unit.
                    this.units[rowIndex].width = this.units[rowIndex].sprite.getFrameData(0, 0, 0)[2];
                    this.units[rowIndex].height = this.units[rowIndex].sprite.getFrameData(0, 0, 0)[3];
                    this.units[rowIndex].defenseAnim = new AnimPlayer();
                    this.units[rowIndex].defenseAnim.load("/ft/defense.av", 1);
                    String section;
                    String startTag;
                    String endTag;
                    // Role types 1 and 2 get a portrait, a skill cut-in (skillAnim) and their own
                    // attack section of team.bin; other roles use attackDefault.
                    if (this.units[rowIndex].typeId == 1) {
                        // faceAnim is shared by the whole screen; once created, later calls
                        // keep the first face loaded.
                        if (faceAnim == null) {
                            faceAnim = new AnimPlayer();
                            faceAnim.load("/face/1.av");
                            faceAnim.setAction(0);
                        }

                        this.units[rowIndex].skillAnim = new AnimPlayer();
                        this.units[rowIndex].skillAnim.load("/face/zdtx1.av", 1);
                        String script = attackScript;
                        startTag = "attack1:";
                        endTag = "attack1End";
                        section = TextUtil.between(script, startTag, endTag);
                        // actEffect names the hit animation file and frame lists the sprite frames
                        // on which that effect shows.
                        String effectPath = TextUtil.findValue(section, "actEffect");
                        String frameText = TextUtil.findValue(section, "frame");
                        this.units[rowIndex].hitFrames = TextUtil.parseShorts(frameText, ",");
                        this.units[rowIndex].attackAnim = new AnimPlayer();
                        this.units[rowIndex].attackAnim.load(effectPath, 1);
                    } else if (this.units[rowIndex].typeId == 2) {
                        if (faceAnim == null) {
                            faceAnim = new AnimPlayer();
                            faceAnim.load("/face/2.av");
                            faceAnim.setAction(0);
                        }

                        this.units[rowIndex].skillAnim = new AnimPlayer();
                        this.units[rowIndex].skillAnim.load("/face/zdtx2.av", 1);
                        this.units[rowIndex].skillAnim.setSpeed(0);
                        String script = attackScript;
                        startTag = "attack2:";
                        endTag = "attack2End";
                        section = TextUtil.between(script, startTag, endTag);
                        String effectPath = TextUtil.findValue(section, "actEffect");
                        String frameText = TextUtil.findValue(section, "frame");
                        this.units[rowIndex].hitFrames = TextUtil.parseShorts(frameText, ",");
                        this.units[rowIndex].attackAnim = new AnimPlayer();
                        this.units[rowIndex].attackAnim.load(effectPath, 1);
                    } else {
                        String script = attackScript;
                        startTag = "attackDefault:";
                        endTag = "attackDefaultEnd";
                        section = TextUtil.between(script, startTag, endTag);
                        String effectPath = TextUtil.findValue(section, "actEffect");
                        String frameText = TextUtil.findValue(section, "frame");
                        this.units[rowIndex].hitFrames = TextUtil.parseShorts(frameText, ",");
                        this.units[rowIndex].attackAnim = new AnimPlayer();
                        this.units[rowIndex].attackAnim.load(effectPath, 1);
                    }
                } else {
                    this.units[rowIndex].moveType=0;
                    ImageLoader.preload(actors[rowIndex].spriteFile);
                }
            } else {
                // Partners take their sprite from the species table by roleId rather than from
                // teamTable.
                this.units[rowIndex].sprite = new AnimPlayer();
                this.units[rowIndex].sprite = DrawUtil.loadFrameAnim(actors[rowIndex].roleId, true);
                if (this.units[rowIndex].sprite.getFrameCount(2) > 1) {
                    this.units[rowIndex].moveType=0;
                } else {
                    this.units[rowIndex].moveType=1;
                }

                this.units[rowIndex].width = this.units[rowIndex].sprite.getFrameData(0, 0, 0)[2];
                this.units[rowIndex].height = this.units[rowIndex].sprite.getFrameData(0, 0, 0)[3];
                this.units[rowIndex].defenseAnim = new AnimPlayer();
                this.units[rowIndex].defenseAnim.load("/ft/defense.av", 1);
                ImageLoader.preload("/pic/battleNumber1.gf");
                text = attackScript;
                String startTag = "attackDefault:";
                String endTag = "attackDefaultEnd";
                String section = TextUtil.between(text, startTag, endTag);
                String effectPath = TextUtil.findValue(section, "actEffect");
                String frameText = TextUtil.findValue(section, "frame");
                this.units[rowIndex].hitFrames = TextUtil.parseShorts(frameText, ",");
                this.units[rowIndex].attackAnim = new AnimPlayer();
                this.units[rowIndex].attackAnim.load(effectPath, 1);
            }

            this.units[rowIndex].poisonAnim = new AnimPlayer();
            this.units[rowIndex].poisonAnim.load("/ft/zhongdu.av", 1);
            this.units[rowIndex].confuseAnim = new AnimPlayer();
            this.units[rowIndex].confuseAnim.load("/ft/zhunluan.av", 1);
            this.units[rowIndex].stunAnim = new AnimPlayer();
            this.units[rowIndex].stunAnim.load("/ft/zhongyun.av", 1);
            // The first two team members swap their slots.
            if (rowIndex == 0) {
                this.units[rowIndex].homePos.x = attackValues[1];
                this.units[rowIndex].homePos.y = baseMp[1];
            } else if (rowIndex == 1) {
                this.units[rowIndex].homePos.x = attackValues[0];
                this.units[rowIndex].homePos.y = baseMp[0];
            } else {
                this.units[rowIndex].homePos.x = attackValues[rowIndex];
                this.units[rowIndex].homePos.y = baseMp[rowIndex];
            }

            this.units[rowIndex].drawPos.x = this.units[rowIndex].homePos.x;
            this.units[rowIndex].drawPos.y = this.units[rowIndex].homePos.y;
            this.units[rowIndex].active = true;
            Vector skillVec = new Vector();
            Vector valueVec = new Vector();
            this.units[rowIndex].skills = null;
            this.units[rowIndex].skillIds = null;
            // Allocated only for a non-empty list; otherwise abilities stays as new Unit() left
            // it.
            if (actors[rowIndex].skillIds != null && actors[rowIndex].skillIds.length > 0) {
                this.units[rowIndex].abilities = new short[actors[rowIndex].skillIds.length];
            }

            int slot;
            for(slot = 0; actors[rowIndex].skillIds != null && slot < actors[rowIndex].skillIds.length; ++slot) {
                this.units[rowIndex].abilities[slot] = actors[rowIndex].skillIds[slot];
                // Banned abilities still go into abilities and still set hasSkill7 below;
                // they are only left out of skillIds and skills.
                if (!TextUtil.contains(bannedSkills, actors[rowIndex].skillIds[slot])) {
                    skillVec.addElement(new Short(actors[rowIndex].skillIds[slot]));
                    // actors.skills is read in step with skillIds, so it must be at least as
                    // long.
                    valueVec.addElement(actors[rowIndex].skills[slot]);
                }

                if (actors[rowIndex].skillIds[slot] == 7) {
                    this.units[rowIndex].hasSkill7 = true;
                }

                if (actors[rowIndex].skillIds[slot] == 37) {
                    this.units[rowIndex].hasSkill37 = true;
                }

                if (actors[rowIndex].skillIds[slot] == 36) {
                    this.units[rowIndex].hasSkill36 = true;
                }
            }

            if (skillVec.size() > 0) {
                this.units[rowIndex].skillIds = new short[skillVec.size()];
                this.units[rowIndex].skills = new SkillData[valueVec.size()];
                Short[] boxedIds = new Short[skillVec.size()];
                skillVec.copyInto(boxedIds);

                for(slot = 0; slot < this.units[rowIndex].skillIds.length; ++slot) {
                    this.units[rowIndex].skillIds[slot] = boxedIds[slot];
                    this.units[rowIndex].skills[slot] = (SkillData)valueVec.elementAt(slot);
                }
            }

            this.units[rowIndex].elements = new byte[4];
            this.units[rowIndex].elements2 = new byte[4];

            for(slot = 0; slot < actors[rowIndex].elements.length; ++slot) {
                this.units[rowIndex].elements[slot] = actors[rowIndex].elements[slot];
                this.units[rowIndex].elements2[slot] = actors[rowIndex].elements[slot];
            }

            // Checked on every row but it depends only on the hero, so battleFlag ends up 3
            // exactly when the hero holds ability 35.
            if (this.units[0].abilities != null && TextUtil.contains(this.units[0].abilities, 35)) {
                Log.print("现在你有指挥专长");
                battleFlag = 3;
            } else {
                Log.print("你没有指挥专长");
                battleFlag = 0;
            }

            for(slot = 0; slot < actors[rowIndex].stats.length; ++slot) {
                this.units[rowIndex].stats[slot] = actors[rowIndex].stats[slot];
            }

            // Scaling by 100 / 100 keeps the base values; a positive statScale then multiplies all
            // three.
            this.units[rowIndex].attack = actors[rowIndex].stats[12] * 100 / 100;
            this.units[rowIndex].defense = actors[rowIndex].stats[13] * 100 / 100;
            this.units[rowIndex].speed = actors[rowIndex].stats[14] * 100 / 100;
            if (GameState.statScale > 0) {
                Unit unit = this.units[rowIndex];
                unit.attack *= GameState.statScale;
                unit = this.units[rowIndex];
                unit.defense *= GameState.statScale;
                unit = this.units[rowIndex];
                unit.speed *= GameState.statScale;
            }

            // Ability 38 adds a fifth of base speed: stats[14] of 50 adds 10.
            if (this.units[rowIndex].skillIds != null && TextUtil.contains(this.units[rowIndex].skillIds, 38)) {
                Unit unit = this.units[rowIndex];
                unit.speed += actors[rowIndex].stats[14] * 20 / 100;
            }

            Log.print(this.units[rowIndex].elements, "地水火風 ");
            Unit self = this.units[rowIndex];
            // equipmentBonus is added after scaling, so statScale does not multiply it.
            self.attack += equipmentBonus(this.units[rowIndex]);

            // Six equipment slots; null entries are skipped. bonusPower is only added to here, so
            // it starts from whatever new Unit() set.
            for(slot = 0; slot < 6; ++slot) {
                if (actors[rowIndex].equipment != null && actors[rowIndex].equipment[slot] != null) {
                    Unit owner = this.units[rowIndex];
                    owner.bonusPower += (short)(actors[rowIndex].equipment[slot].attack + actors[rowIndex].equipment[slot].defense);
                }
            }

            // Battle HP and MP start from the stored current values, not from the maxima.
            this.units[rowIndex].hp = this.units[rowIndex].stats[3];
            this.units[rowIndex].mp = this.units[rowIndex].stats[5];
        }
    }

    // Pets occupy the unit slots from index 10 on.
    private void initPets() {
        if (attackScript == null) {
            attackScript = TextUtil.readText("/bin/team.bin");
        }

        // randomCnt is used as the pet count here; pet row r lives in units[r + 10].
        for(int rowIndex = 0; rowIndex < this.randomCnt; ++rowIndex) {
            short petId;
            // Without enemyIds each pet is drawn at random from GameState.petIds; petId is
            // 1-based into petRecords.
            if (this.enemyIds == null) {
                int randomIdx = DrawUtil.randomRange(0, GameState.petIds.length - 1);
                petId = GameState.petIds[randomIdx];
            } else {
                petId = this.enemyIds[rowIndex];
            }

            // petdata.bin is read for every enemy, but each table is parsed only on the first
            // pass.
            String rawPet = TextUtil.readText("/bin/petdata.bin");
            if (this.petRecords == null) {
                this.petRecords = TextUtil.parseTable(rawPet, "petdata", "end", null, "\t");
            }

            if (this.labels == null) {
                this.labels = TextUtil.parseTable(rawPet, "stardata", "end", null, "\t");
            }

            // Column 0 of a pet record is its name.
            this.enemyNames[rowIndex] = this.petRecords[petId - 1][0];
            this.units[rowIndex + 10] = new Unit();
            ImageLoader.preload("/pic/battleNumber1.gf");
            ImageLoader.preload("/pic/battleNumber2.gf");
            this.units[rowIndex + 10].sprite = DrawUtil.loadFrameAnim(petId, false);
            if (this.units[rowIndex + 10].sprite.getFrameCount(2) > 1) {
                this.units[rowIndex + 10].moveType=0;
            } else {
                this.units[rowIndex + 10].moveType=1;
            }

            // Size comes from frame 0 of action 0, as for the party.
            short[] frame = this.units[rowIndex + 10].sprite.getFrameData(0, 0, 0);
            this.units[rowIndex + 10].width = frame[2];
            this.units[rowIndex + 10].height = frame[3];
            this.units[rowIndex + 10].name = this.enemyNames[rowIndex];
            this.units[rowIndex + 10].typeId = petId;
            this.units[rowIndex + 10].defenseAnim = new AnimPlayer();
            this.units[rowIndex + 10].defenseAnim.load("/ft/defense.av", 1);
            this.units[rowIndex + 10].poisonAnim = new AnimPlayer();
            this.units[rowIndex + 10].poisonAnim.load("/ft/zhongdu.av", 1);
            this.units[rowIndex + 10].confuseAnim = new AnimPlayer();
            this.units[rowIndex + 10].confuseAnim.load("/ft/zhunluan.av", 1);
            this.units[rowIndex + 10].stunAnim = new AnimPlayer();
            this.units[rowIndex + 10].stunAnim.load("/ft/zhongyun.av", 1);
            String script = attackScript;
            String startTag = "attackDefault:";
            String endTag = "attackDefaultEnd";
            String section = TextUtil.between(script, startTag, endTag);
            String effectPath = TextUtil.findValue(section, "actEffect");
            String frameText = TextUtil.findValue(section, "frame");
            this.units[rowIndex + 10].hitFrames = TextUtil.parseShorts(frameText, ",");
            this.units[rowIndex + 10].attackAnim = new AnimPlayer();
            this.units[rowIndex + 10].attackAnim.load(effectPath, 1);
            int petIndex = petId - 1;
            // A fresh stats array of Character.STAT_COUNT entries; the level goes into stats[0].
            this.units[rowIndex + 10].stats = new int[Character.STAT_COUNT];
            if (this.enemyIds == null) {
                DrawUtil.randomInt(1, 1000);
                // Random-fight level: the hero's level plus or minus 3, or, when
                // GameState.positionText is set, a roll from its first number over the span to its
                // second (at least 1). Example: text 5,9 rolls from 5 with span 4.
                if (GameState.positionText == null) {
                    this.units[rowIndex + 10].stats[0] = DrawUtil.randomRange(this.units[0].stats[0] - 3, this.units[0].stats[0] + 3);
                } else {
                    int[] posRange = TextUtil.splitInts(GameState.positionText, ",");
                    int span = posRange[1] - posRange[0];
                    if (span <= 0) {
                        span = 1;
                    }

                    int rolled = DrawUtil.randomInt(posRange[0], span);
                    this.units[rowIndex + 10].stats[0] = rolled;
                }
            } else if (this.enemyLevels != null) {
                this.units[rowIndex + 10].stats[0] = this.enemyLevels[rowIndex];
            } else {
                this.units[rowIndex + 10].stats[0] = 1;
            }

            int statRow = petId - 1;
            // Five level-scaled values from record columns 3, 5, 7, 9 and 11, keeping element 1 of
            // each, go into stats 3, 5, 12, 13 and 14; stats 10 and 11 then copy 3 and 5, so every
            // enemy starts at full HP and MP.
            int[] speedRange = DrawUtil.getEnemyColorRange(this.petRecords, this.labels, statRow, 3, this.units[rowIndex + 10].stats[0]);
            this.units[rowIndex + 10].stats[3] = speedRange[1];
            int[] defenseRange = DrawUtil.getEnemyColorRange(this.petRecords, this.labels, statRow, 5, this.units[rowIndex + 10].stats[0]);
            this.units[rowIndex + 10].stats[5] = defenseRange[1];
            int[] hpRange = DrawUtil.getEnemyColorRange(this.petRecords, this.labels, statRow, 7, this.units[rowIndex + 10].stats[0]);
            this.units[rowIndex + 10].stats[12] = hpRange[1];
            int[] mpRange = DrawUtil.getEnemyColorRange(this.petRecords, this.labels, statRow, 9, this.units[rowIndex + 10].stats[0]);
            this.units[rowIndex + 10].stats[13] = mpRange[1];
            int[] attackRange = DrawUtil.getEnemyColorRange(this.petRecords, this.labels, statRow, 11, this.units[rowIndex + 10].stats[0]);
            this.units[rowIndex + 10].stats[14] = attackRange[1];
            this.units[rowIndex + 10].stats[11] = this.units[rowIndex + 10].stats[5];
            this.units[rowIndex + 10].stats[10] = this.units[rowIndex + 10].stats[3];
            this.units[rowIndex + 10].hp = this.units[rowIndex + 10].stats[3];
            this.units[rowIndex + 10].mp = this.units[rowIndex + 10].stats[5];
            int baseLevel = TextUtil.parseInt(this.petRecords[petIndex][1]);
            this.units[rowIndex + 10].level = baseLevel;
            // The capture chance divides by this: species of a higher base level are harder.
            this.units[rowIndex + 10].baseValue = baseLevel * 10;
            // The experience reward is base level squared times level: base 3 at level 5 gives 45,
            // which grantRewards adds to the pool.
            this.units[rowIndex + 10].stats[1] = this.units[rowIndex + 10].level * this.units[rowIndex + 10].level * this.units[rowIndex + 10].stats[0];
            this.units[rowIndex + 10].activeIndex = 0;
            if (!this.storyBattle && this.units[rowIndex + 10].stats[0] == 1) {
                DrawUtil.randomRange(1, 10);
            }

            String separator;
            String column;
            // Columns 14 to 17 hold drop items, drop rates, pet rewards and pet rates as comma
            // lists, or -1 for none.
            if (this.petRecords[petIndex][14].equals("-1")) {
                this.dropItems[rowIndex] = null;
            } else {
                column = this.petRecords[petIndex][14];
                separator = ",";
                this.dropItems[rowIndex] = TextUtil.parseShorts(column, separator);
            }

            if (this.petRecords[petIndex][15].equals("-1")) {
                this.dropRates[rowIndex] = null;
            } else {
                column = this.petRecords[petIndex][15];
                separator = ",";
                this.dropRates[rowIndex] = TextUtil.parseShorts(column, separator);
            }

            if (this.petRecords[petIndex][16].equals("-1")) {
                this.petRewards[rowIndex] = null;
            } else {
                column = this.petRecords[petIndex][16];
                separator = ",";
                this.petRewards[rowIndex] = TextUtil.parseShorts(column, separator);
            }

            if (this.petRecords[petIndex][17].equals("-1")) {
                this.petRates[rowIndex] = null;
            } else {
                column = this.petRecords[petIndex][17];
                separator = ",";
                this.petRates[rowIndex] = TextUtil.parseShorts(column, separator);
            }

            // Column 13 lists abilities as id,level pairs separated by |. Every id goes into
            // abilities; ids not in bannedSkills also go into skillIds with their level in
            // skillLevels, kept in step.
            if (this.petRecords[petIndex][13].equals("-1")) {
                this.units[rowIndex + 10].abilities = null;
            } else {
                String[] entries = TextUtil.split(this.petRecords[petIndex][13], "|");

                for(int entry = 0; entry < entries.length; ++entry) {
                    short[] pair = TextUtil.parseShorts(entries[entry], ",");
                    this.units[rowIndex + 10].abilities = TextUtil.appendShort(this.units[rowIndex + 10].abilities, pair[0]);
                    if (!TextUtil.contains(this.bannedSkills, pair[0])) {
                        this.units[rowIndex + 10].skillIds = TextUtil.appendShort(this.units[rowIndex + 10].skillIds, pair[0]);
                        this.units[rowIndex + 10].skillLevels = TextUtil.appendShort(this.units[rowIndex + 10].skillLevels, pair[1]);
                    }

                    if (pair[0] == 7) {
                        this.units[rowIndex + 10].hasSkill7 = true;
                    }
                }
            }

            int slot;
            String element;
            // Column 2 holds four element characters; a becomes 10 and the others are read as
            // digits, so 0a20 gives 0, 10, 2, 0.
            if (this.petRecords[petIndex][2] != null) {
                for(slot = 0; slot < 4; ++slot) {
                    element = this.petRecords[petIndex][2].substring(slot, slot + 1);
                    if (element.equals("a")) {
                        this.units[rowIndex + 10].elements2 = TextUtil.appendByte(this.units[rowIndex + 10].elements2, 10);
                    } else {
                        this.units[rowIndex + 10].elements2 = TextUtil.appendByte(this.units[rowIndex + 10].elements2, TextUtil.parseInt(element));
                    }
                }
            }

            this.units[rowIndex + 10].elements = new byte[4];

            // elements2 may hold at most four entries to fit elements.
            for(slot = 0; slot < this.units[rowIndex + 10].elements2.length; ++slot) {
                this.units[rowIndex + 10].elements[slot] = this.units[rowIndex + 10].elements2[slot];
            }

            // Enemy attack is stats[12] plus equipmentBonus, without statScale; defense and speed
            // are the plain stats.
            this.units[rowIndex + 10].attack = this.units[rowIndex + 10].stats[12] + equipmentBonus(this.units[rowIndex + 10]);
            this.units[rowIndex + 10].defense = this.units[rowIndex + 10].stats[13];
            this.units[rowIndex + 10].speed = this.units[rowIndex + 10].stats[14];
            this.units[rowIndex + 10].homePos.x = this.heroxy[rowIndex];
            this.units[rowIndex + 10].homePos.y = this.heroyy[rowIndex];
            this.units[rowIndex + 10].drawPos.x = this.heroxy[rowIndex];
            this.units[rowIndex + 10].drawPos.y = this.heroyy[rowIndex];
            this.units[rowIndex + 10].typeId = petId;
            this.units[rowIndex + 10].index = rowIndex + 10;
            // enemyPetIds records the chosen petId for each pet row.
            this.enemyPetIds[rowIndex] = petId;
            // Once storyBattle is set, a pet whose rewardIds entry is 0 starts inactive.
            if (this.storyBattle && this.rewardIds != null && this.rewardIds[rowIndex] == 0) {
                this.units[rowIndex + 10].active = false;
            }
        }

    }

    // Ability 35 is the command specialty.
    private static void checkCommanderSkill(Unit unit, Unit other) {
        if (unit.abilities != null) {
            for(int slot = 0; slot < unit.abilities.length; ++slot) {
                if (unit.abilities[slot] == 35) {
                    battleFlag = 3;
                    return;
                }
            }
        }
    }



	/**
	 * Hit check from speed: chance = attacker speed * 100 / (both speeds) + attacker speed + bonus
	 * + 20, floored at 20, against a roll from 1 to 100. Example: speeds 30 and 30 with bonus 0
	 * give 50 + 30 + 20 = 100, so every roll hits; speeds 10 and 40 give 20 + 10 + 20 = 50.
	 */
	private static boolean rollHit(Unit attacker, Unit defender, int bonus) {
		boolean hit = false;
		int roll = DrawUtil.randomInt(1, 100);

		// hit chance grows with the attacker's share of the combined speed
		int atk = 0 + attacker.speed;
		int chance;
		int total = (chance = atk * 100 / (atk + (0 + defender.speed)) + atk) + bonus;
		total += 20;
		if (total < 20)
			total = 20;
		if (roll <= total)
			hit = true;
		return hit;
	}

	/**
	 * A plain attack by one slot on another with their attack and defense and no hit bonus; the
	 * damage lands at once, ahead of the animation that shows it.
	 */
	public final void attack(int attacker, int target) {
		dealDamage(units[attacker], units[target], units[attacker].attack, units[target].defense, 0, false);
	}

	/**
	 * Damage of a combined attack, with no hit roll: each member adds attack * (200 + element
	 * bonus) / 100 - target defense + 0 to 5; the sum is tripled, cut to a fifth when shielded,
	 * floored at 10 and applied at 110%. Example: two members of attack 50 against defense 20, no
	 * elements, variance 0: 2 * 80 = 160, times 3 is 480, so hp falls by 528. The hero's gauge
	 * then empties.
	 */
	private void applyGroupAttack(byte[] attackers, int target) {
		int total = 0;
		for (int idx = 0; idx < attackers.length; idx++) {
			int bonus = 200 + adjacencyBonus(
				units[attackers[idx]].elements, units[target].elements);
			int variance = DrawUtil.randomRange(0, 5);
			int id;
			total += (id = units[attackers[idx]].attack) * bonus / 100
				- units[target].defense + variance;
		}
		int dmg = total * 3;
		if (units[target].shielded)
			dmg /= 5;
		if (dmg < 10)
			dmg = 10;
		units[target].hp -= dmg * 110 / 100;
		units[0].stats[16] = 0;
	}

	/**
	 * Resolves one hit: rollHit decides unless force is set, then damage = power (doubled with
	 * powerUp) * (200 + element bonus) / 100 - defense + 0 to 5. Guarding halves it on a roll
	 * under 15, shielded divides by 5, defending halves, and it never falls below 10. Example:
	 * power 60, defense 30, no elements, variance 2: 120 - 30 + 2 = 92. A miss only sets missed on
	 * the defender.
	 */
	private void dealDamage(Unit attacker, Unit defender, int power,
	int defense, int bonusChance, boolean force) {
		if (rollHit(attacker, defender, bonusChance) || force) {
			int bonus = 200 + adjacencyBonus(
				attacker.elements, defender.elements);
			int variance = DrawUtil.randomRange(0, 5);
			int effectivePower = power;
			if (attacker.powerUp)
				effectivePower = power * 2;
			int dmg = effectivePower * bonus / 100 - defense + variance;
			int roll = DrawUtil.randomRange(0, 100);
			if (defender.guarding && roll < 15)
				dmg /= 2;
			if (defender.shielded)
				dmg /= 5;
			if (defender.defending)
				dmg /= 2;
			if (dmg < 10)
				dmg = 10;
			defender.hp -= dmg;
			Log.print("dropBlood");
			// the loadComplete unit's gauge fills faster when the defender is one of the first ten slots
			if (defender.index < 10) {
				units[activeIndex].stats[16] += 4 + 4 * battleFlag;
				if (units[activeIndex].stats[16] > 100) {
					units[activeIndex].stats[16] = 100;
					return;
				}
			} else {
				units[activeIndex].stats[16] += 2 + 2 * battleFlag;
				if (units[activeIndex].stats[16] > 100)
					units[activeIndex].stats[16] = 100;
			}
		} else {
			defender.missed = true;
		}
	}

	// each of the four elements gains against the next one and loses against the previous one, cyclically
	private static int adjacencyBonus(byte[] ownGrid, byte[] otherGrid) {
		// Adds own[i] * other[next] and subtracts own[i] * other[previous] for each own element
		// above 0, wrapping between 3 and 0. Example: own 2,0,0,0 against other 0,3,0,1 gives 6 -
		// 2 = 4, so the callers strike at 204%.
		int total = 0;
		for (int side = 0; side < 4; side++) {
			if (ownGrid[side] > 0) {
				if (side == 0) {
					if (otherGrid[side + 1] > 0)
						total += ownGrid[side]
							* otherGrid[side + 1];
					if (otherGrid[3] > 0)
						total -= ownGrid[side] * otherGrid[3];
				} else if (side == 1) {
					if (otherGrid[side + 1] > 0)
						total += ownGrid[side]
							* otherGrid[side + 1];
					if (otherGrid[side - 1] > 0)
						total -= ownGrid[side]
							* otherGrid[side - 1];
				} else if (side == 2) {
					if (otherGrid[side + 1] > 0)
						total += ownGrid[side]
							* otherGrid[side + 1];
					if (otherGrid[side - 1] > 0)
						total -= ownGrid[side]
							* otherGrid[side - 1];
				} else if (side == 3) {
					if (otherGrid[0] > 0)
						total += ownGrid[side] * otherGrid[0];
					if (otherGrid[side - 1] > 0)
						total -= ownGrid[side]
							* otherGrid[side - 1];
				}
			}
		}
		return total;
	}

	/**
	 * Abilities 29, 30, 31 and 32 add a tenth of stats[12] per point of elements 0, 3, 2 and 1.
	 * Example: ability 29 with element 0 at 3 and stats[12] of 80 adds 24.
	 */
	private static int equipmentBonus(Unit unit) {
		int total = 0;
		if (unit.abilities != null)
			for (int idx = 0; idx < unit.abilities.length; idx++) {
				if (unit.abilities[idx] == 29 && unit.elements[0] > 0)
					total += unit.elements[0] * unit.stats[12] / 10;
				if (unit.abilities[idx] == 30 && unit.elements[3] > 0)
					total += unit.elements[3] * unit.stats[12] / 10;
				if (unit.abilities[idx] == 31 && unit.elements[2] > 0)
					total += unit.elements[2] * unit.stats[12] / 10;
				if (unit.abilities[idx] == 32 && unit.elements[1] > 0)
					total += unit.elements[1] * unit.stats[12] / 10;
			}
		return total;
	}

	/**
	 * Counts non-null, non-dead units in slots from up to to, exclusive.
	 */
	private int countAlive(int from, int to) {
		int count = 0;
		for (int idx = from; idx < to; idx++)
			if (units[idx] != null && !units[idx].dead)
				count++;
		return count;
	}

	/**
	 * Slot numbers of living units in the range, in slot order; null when none qualifies.
	 */
	private byte[] collectAlive(int from, int to) {
		byte[] alive = null;
		for (int idx = from; idx < to; idx++)
			if (units[idx] != null && !units[idx].dead)
				alive = TextUtil.appendByte(alive, idx);
		return alive;
	}

	/**
	 * Rebuilds queue from the units alive now, so it must run again after deaths, summons or
	 * retreats; DrawUtil.sortRows orders it on the speed column.
	 */
	private void buildSortedUnits() {
		queue = new short[countAlive(0, units.length)][2];
		int count = 0;
		for (int idx = 0; idx < units.length; idx++) {
			if (units[idx] != null && !units[idx].dead) {
				queue[count][0] = (short) idx;
				queue[count][1] = (short) units[idx].speed;
				count++;
			}
		}
		DrawUtil.sortRows(queue, 1, 0);
	}

	/**
	 * Clears poison, confusion, sleep, action step and the three timed buffs, and blanks order
	 * columns 1 to 4 while keeping the slot id. Attack or defense already changed by a buff is
	 * left as it is.
	 */
	public final void resetUnit(Unit unit) {
		unit.poison = new byte[2];
		unit.poison[0] = 0;
		unit.poison[1] = 0;
		unit.confuseTurns = 0;
		unit.sleepTurns = 0;
		unit.actionStep = 0;
		unit.attackBuff = new byte[2];
		unit.defenseDebuff = new byte[2];
		unit.growthBuff = new byte[2];
		for (int idx = 1; idx < orders[unit.index].length; idx++)
			orders[unit.index][idx] = -1;
	}

	/**
	 * Applies resetUnit to every present slot.
	 */
	private void resetAllUnits() {
		for (int idx = 0; idx < units.length; idx++)
			if (units[idx] != null)
				resetUnit(units[idx]);
	}

	/**
	 * Each row becomes its slot id followed by -1 in every other column, which runTurn treats as
	 * no command.
	 */
	private void resetGrid() {
		for (int row = 0; row < orders.length; row++) {
			orders[row][0] = row;
			for (int col = 1; col < orders[row].length; col++)
				orders[row][col] = -1;
		}
	}

	/**
	 * Hands this screen to a new BattleTurn.
	 */
	public final void start() {
		new BattleTurn(this);
	}



	/**
	 * Paints one frame according to state. Loading (28) and the end curtain (27) return early;
	 * otherwise units, status icons, the running skill or capture, hit effects and the state's
	 * panel are drawn in that order, with damage badges from drawDrops last. Several branches also
	 * move the fight on when their animation ends.
	 */
	public final void drawScene(Graphics g) {
		// Without canAct the screen is only cleared to black, so no backdrop and no hit flash
		// are drawn.
		if (this.canAct) {
			if (this.backdropImg != null) {
				g.drawImage(this.backdropImg, Device.screenSize[0] >> 1, Device.screenSize[1] >> 1, 3);
			}
			// After a critical hit the screen is filled red on every third frame until ten fills
			// have been drawn, then alertShown is cleared.
			if (this.alertShown) {
				if (this.flashCount < 10) {
					if (Game.instance.frameCount % 3 == 0) {
						this.flashCount++;
						g.setColor(16711680);
						g.fillRect(0, 0, Device.screenSize[0], Device.screenSize[1]);
					}
				} else {
					this.flashCount = 0;
					this.alertShown = false;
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
			if (this.attackAnim != null) {
				g.setColor(16777113);
				// During loading a hint line from GameState.choices is wrapped to the screen width
				// less 50.
				if (GameState.choices != null) {
					String[] parts = TextUtil.wrap(GameState.choices[GameState.choiceIndex], Device.screenSize[0] - 50);
					for (int i = 0; i < parts.length; i++) {
						g.drawString(parts[i], Device.screenSize[0] / 2, Device.screenSize[1] / 3 + i * TextUtil.lineHeight, 17);
					}
				}
				// Marker sits between 15 and width - 15. For example, width 240 and barValue 50 give
				// 15 + 210 * 50 / 100 = 120.
				this.attackAnim.x = (short) (15 + (Device.screenSize[0] - 30) * this.barValue / 100);
				this.attackAnim.y = (short) (Device.screenSize[1] - 15);
				this.attackAnim.setAnchor(3);
				this.attackAnim.paint(g);
				this.attackAnim.nextFrame(true);
			}
			// barValue moves toward barTarget by 5 per frame and never passes it, so barTarget must reach 100
			// before the exit below can trigger.
			if (this.barValue < this.barTarget) {
				this.barValue += 5;
				if (this.barValue > this.barTarget) {
					this.barValue = this.barTarget;
				}
			}
			if (this.loadComplete && this.barValue >= 100) {
				if (this.introLines != null) {
					this.dialogStep = 1;
					showDialog(this.introLines);
				} else {
					this.state = 0;
					this.action = 0;
					playMusic(0);
				}
				// Loading finished: the loading animation is dropped and the bar reset; a fixed
				// list of device models skips the garbage collection call.
				this.attackAnim = null;
				if (!Device.model.equals("N73") && !Device.model.equals("N7610") && !Device.model.equals("N5800") && !Device.model.equals("E62")
						&& !Device.model.equals("W958C")) {
					DrawUtil.collectGarbage();
				}
				this.barTarget = 0;
				this.barValue = 0;
			}
			// Sleeping 100 ms holds the loading screen to about ten frames a second, and the
			// return keeps the battle from being drawn underneath.
			try {
				Thread.sleep(100L);
				return;
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				return;
			}
		}
		// End curtain: endImg slides up 5 pixels per frame inside its own clip; once fully shown
		// there is a 500 ms pause, then the intro dialog or command choice.
		if (this.state == 27 && this.endImg != null) {
			if (curtainOffset < this.endImg.getHeight()) {
				curtainOffset += 5;
				g.setClip(Device.screenSize[0] - this.endImg.getWidth() >> 1, Device.screenSize[1] - this.endImg.getHeight() >> 1, this.endImg.getWidth(),
						this.endImg.getHeight());
				g.drawImage(this.endImg, Device.screenSize[0] - this.endImg.getWidth() >> 1, (Device.screenSize[1] + this.endImg.getHeight() >> 1) - curtainOffset,
						20);
				return;
			}
			try {
				Thread.sleep(500L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			curtainOffset = 0;
			if (this.introLines != null) {
				this.dialogStep = 1;
				showDialog(this.introLines);
				return;
			}
			this.state = 0;
			this.action = 0;
			return;
		}
		// Enemies are drawn first, then party slots from 9 down to 0, so lower slots lie on top.
		for (int i = 10; i < 20; i++) {
			if (units[i] != null && units[i].sprite != null) {
				units[i].draw(g);
			}
		}
		for (int i = 9; i >= 0; i--) {
			if (units[i] != null && units[i].sprite != null) {
				// Slots 0 and 1 are drawn in swapped order to match their swapped positions: the
				// hero at step 1 and the first partner last, while a lone hero is drawn at step 0.
				if (i == 0) {
					if (units[1] != null) {
						units[1].draw(g);
					} else {
						units[0].draw(g);
					}
				} else if (i == 1) {
					units[0].draw(g);
				} else {
					units[i].draw(g);
				}
			}
		}
		// Status icons go over all sprites, only for units still above 0 HP whose statusVisible
		// flag is set.
		for (int i = 10; i < 20; i++) {
			if (units[i] != null && units[i].sprite != null && units[i].stats[3] > 0 && units[i].statusVisible) {
				drawStatusIcon(g, units[i]);
			}
		}
		for (int i = 9; i >= 0; i--) {
			if (units[i] != null && units[i].sprite != null && units[i].stats[3] > 0 && units[i].statusVisible) {
				drawStatusIcon(g, units[i]);
			}
		}
		// Skill cast (state 5): the caster's skillAnim plays centred with the skill name over
		// frames 5 to 15, and its last frame sets skillDone and switches the sprite with
		// setState(4, 0). Casters without skillAnim get the name in the top bar. Names are indexed
		// by skillId - 1.
		if (units != null && units[currentId] != null && units[currentId].state == 5) {
			if (units[currentId].skillAnim != null) {
				if (!units[currentId].skillDone) {
					units[currentId].skillAnim.setPosition(Device.screenSize[0] >> 1, Device.screenSize[1] >> 1);
					units[currentId].skillAnim.paint(g);
					if (units[currentId].skillAnim.getFrame() >= 5 && units[currentId].skillAnim.getFrame() <= 15) {
						short skillWidth = units[currentId].skillAnim.getFrameData(0, 0, 0)[2];
						short skillHeight = units[currentId].skillAnim.getFrameData(0, 0, 0)[3];
						TextUtil.drawOutlined(g, SkillData.names[units[currentId].skillId - 1], (Device.screenSize[0] >> 1) - skillWidth / 2, (Device.screenSize[1] >> 1) - skillHeight,
								13695223, 1196461, 17);
					}
					if (units[currentId].skillAnim.getFrame() >= units[currentId].skillAnim.getFrameCount(0) - 1) {
						units[currentId].skillDone = true;
						units[currentId].skillAnim.setAction(0);
						units[currentId].setState(4, 0);
					} else if (Game.instance.frameCount % 3 == 0) {
						units[currentId].skillAnim.nextFrame(true);
					}
				}
			} else if (units[currentId].skillId != 0) {
				drawTopBar(g);
				g.setColor(13695223);
				g.drawString(SkillData.names[units[currentId].skillId - 1], Device.screenSize[0] >> 1, 6 + TextUtil.lineHeight, 33);
			}
		}
		// State 10: effect animations first; once they end (effectPlaying), a damage badge over
		// each hurt target for animFrames steps, shaking it 4 pixels to either side, blinking
		// targets at 0 HP and showing a miss label.
		if (units[currentId] != null && units[currentId].state == 10) {
			if (units[currentId].done && units[currentId].targets != null && !units[currentId].effectPlaying) {
				drawSkillEffects(g, units[currentId].targets);
			}
			if (units[currentId].effectPlaying && !units[currentId].effectDone) {
				byte yOffset = animFrames[shakeFrame][1];
				byte xOffset = animFrames[shakeFrame][1];
				for (int i = 0; i < units[currentId].targets.length; i++) {
					if (units[units[currentId].targets[i]] != null) {
						// The badge shows hp - stats[3] while the two differ, so a loss
						// appears as a positive number.
						if (units[units[currentId].targets[i]].hp != units[units[currentId].targets[i]].stats[3]) {
							Log.print("掉血1");
							DrawUtil.drawNumberBadge(g, units[units[currentId].targets[i]].hp - units[units[currentId].targets[i]].stats[3],
									units[units[currentId].targets[i]].homePos.x - xOffset,
									units[units[currentId].targets[i]].homePos.y - units[units[currentId].targets[i]].height + yOffset, hudImage, 13, 13, 33, 0);
							if (shakeFrame % 2 == 0) {
								units[units[currentId].targets[i]].drawPos.x = units[units[currentId].targets[i]].homePos.x - 4;
							} else {
								units[units[currentId].targets[i]].drawPos.x = units[units[currentId].targets[i]].homePos.x + 4;
							}
						}
						if (units[units[currentId].targets[i]].hp <= 0 && Game.instance.frameCount % 2 == 0) {
							units[units[currentId].targets[i]].sprite.visible = !units[units[currentId].targets[i]].sprite.visible;
						}
						if (units[units[currentId].targets[i]].missed) {
							if (units[units[currentId].targets[i]].labelImage != null) {
								g.drawRegion(units[units[currentId].targets[i]].labelImage, 0, 0, 43, 19, 0, units[units[currentId].targets[i]].homePos.x,
										units[units[currentId].targets[i]].homePos.y - units[units[currentId].targets[i]].height, 33);
							} else {
								g.setColor(2153971);
								g.drawString("闪避", units[units[currentId].targets[i]].homePos.x,
										units[units[currentId].targets[i]].homePos.y - units[units[currentId].targets[i]].height, 33);
							}
						}
					}
				}
				if (units[currentId].hp != units[currentId].stats[3]) {
					Log.print("掉血2");
					DrawUtil.drawNumberBadge(g, units[currentId].hp - units[currentId].stats[3], units[currentId].homePos.x - xOffset,
							units[currentId].homePos.y - units[currentId].height + yOffset, hudImage, 13, 13, 33, 0);
				}
				// One step every third frame; the last sets effectDone, which updateBattle waits
				// for before leaving state 10, and shows status icons on afflicted targets.
				if (shakeFrame < animFrames.length - 1) {
					if (Game.instance.frameCount % 3 == 0) {
						shakeFrame++;
					}
				} else {
					shakeFrame = 0;
					units[currentId].effectDone = true;
					Game.instance.scene.collectGarbage();
					if (units[currentId].targets != null) {
						for (int i = 0; i < units[currentId].targets.length; i++) {
							if (units[units[currentId].targets[i]] != null && hasActiveStatus(units[units[currentId].targets[i]])) {
								units[units[currentId].targets[i]].statusVisible = true;
							}
						}
					}
				}
			}
		} else if (units[currentId] != null && units[currentId].state == 17) {
			// State 17 (skills on the caster's own side) shows the badges the same way; when done
			// it restores canAct and returns the caster to idle.
			if (units[currentId].done) {
				if (units[currentId].done && units[currentId].targets != null && !units[currentId].effectPlaying) {
					drawSkillEffects(g, units[currentId].targets);
				}
				if (units[currentId].effectPlaying) {
					byte yOffset = animFrames[shakeFrame][1];
					byte xOffset = animFrames[shakeFrame][1];
					for (int i = 0; i < units[currentId].targets.length; i++) {
						if (units[units[currentId].targets[i]] != null) {
							if (units[units[currentId].targets[i]].hp != units[units[currentId].targets[i]].stats[3]) {
								Log.print("掉血3");
								DrawUtil.drawNumberBadge(g, units[units[currentId].targets[i]].hp - units[units[currentId].targets[i]].stats[3],
										units[units[currentId].targets[i]].homePos.x - xOffset,
										units[units[currentId].targets[i]].homePos.y - units[units[currentId].targets[i]].height + yOffset, hudImage, 13, 13, 33, 0);
							}
						}
					}
					if (shakeFrame < animFrames.length - 1) {
						if (Game.instance.frameCount % 3 == 0) {
							shakeFrame++;
						}
					} else {
						if (!this.canAct) {
							this.canAct = true;
						}
						shakeFrame = 0;
						units[currentId].done = false;
						units[currentId].effectPlaying = false;
						units[currentId].state = 0;
						units[currentId].setState(0, 0);
						Game.instance.scene.collectGarbage();
					}
				}
			}
		} else if (units[currentId] != null && units[currentId].state == 18 && units[currentId].done) {
			// Capture (state 18): the net animation plays on the target, which blinks every third
			// frame until the last frame.
			this.captureFx.setPosition(units[units[currentId].target].homePos.x, units[units[currentId].target].homePos.y);
			this.captureFx.paint(g);
			if (this.captureFx.getFrame() >= this.captureFx.getFrameCount(0) - 1) {
				boolean success = false;
				int rand = DrawUtil.randomRange(1, 100);
				// capture chance grows as the target's health drops
				int successRate = units[units[currentId].target].stats[10] * 100 / units[units[currentId].target].baseValue
						/ units[units[currentId].target].stats[3] + 5;
				if (successRate < 5) {
					successRate = 5;
				}
				// Item ids 9 and 10 add 10 and 30 points, and the total is then capped at 80.
				// Example: max HP 200, baseValue 30, current HP 50: 20000 / 30 = 666, / 50 = 13, +
				// 5 = 18%, or 48% with item 10.
				if (this.actionTable[this.itemMenu.selectedIndex()][0] == 9) {
					successRate += 10;
				}
				if (this.actionTable[this.itemMenu.selectedIndex()][0] == 10) {
					successRate += 30;
				}
				GameState.applySkill(units[currentId], this.actionTable[this.itemMenu.selectedIndex()][0]);
				if (successRate > 80) {
					successRate = 80;
				}
				if (Device.cheatEnabled) {
					units[0].stats[16] = 100;
					successRate = 100;
				}
				if (Device.cheatEnabled) {
					System.out.println("星值 " + units[units[currentId].target].baseValue);
					System.out.println("血量 " + units[units[currentId].target].stats[3] + "/" + units[units[currentId].target].stats[10]);
					System.out.println("抓捕的成功概率为 " + successRate + "%");
				}
				if (rand <= successRate) {
					success = true;
				}
				this.captureFx.setAction(0);
				if (success) {
					Game.instance.showMessage("捕捉成功", 5);
					// The target slot minus 10 indexes enemyPetIds. A captured enemy gets hp 0 and
					// captureState 1, and the captured list is rebuilt.
					int enemySlot = units[currentId].target - 10;
					GameState.addPet(this.enemyPetIds[enemySlot], -1);
					units[enemySlot + 10].captureState = 1;
					units[enemySlot + 10].stats[3] = 0;
					units[enemySlot + 10].hp = 0;
					capturedCount++;
					this.captured = null;
					this.captured = GameState.loadCaptured();
				} else {
					// A failed capture makes the target visible again and leaves it in the fight.
					Game.instance.showMessage("捕捉失败", 10);
					units[units[currentId].target].sprite.visible = true;
				}
				Game.instance.scene.collectGarbage();
				units[currentId].done = false;
				units[currentId].setState(0, 0);
				units[currentId].state = 0;
			} else if (Game.instance.frameCount % 3 == 0) {
				units[units[currentId].target].sprite.visible = !units[units[currentId].target].sprite.visible;
				this.captureFx.nextFrame(true);
			}
		}
		drawUnits(g);
		// Banner shown while the acting unit takes part in a combined attack.
		if (units[currentId] != null && units[currentId].comboJoined) {
			drawTopBar(g);
			g.setColor(13695223);
			g.drawString("合击", Device.screenSize[0] >> 1, 6 + TextUtil.lineHeight, 33);
		}
		// Soft keys switch to mode 0 in every state except command choice.
		if (this.state != 0) {
			SoftKeys.setMode(0);
		}
		// Command state: particles, the active unit's panel and a bobbing cursor over it, the view
		// for the current action, then any pending summon or retreat animation.
		if (this.state == 0) {
			drawParticles(g);
			if (units[activeIndex] != null) {
				if (this.action != 51) {
					drawUnitPanel(g, units[activeIndex]);
				}
				if (this.action != 21 && this.action != 41 && this.action != 51) {
					g.drawRegion(cursorIcon, 15, 0, 15, 15, 0, attackValues[activeIndex], units[activeIndex].homePos.y - units[activeIndex].height + blinkPhase, 33);
				}
			}
			paintScene(g);
			handleAnimEnd(g);
			// On a listed set of touch models the touch marker follows the last touch while a
			// target is chosen; its image loads on the first frame that needs it.
			if ((Device.model.equals("E6") || Device.model.equals("E680") || Device.model.equals("W958C") || Device.model.equals("S1")
					|| Device.model.equals("N95") || Device.model.equals("N5800"))
					&& (this.action == 1 || this.action == 21 || this.action == 41 || this.action == 51)) {
				if (this.touchImg != null) {
					TextUtil.drawFrame(g, this.touchImg, this.touchImg.getWidth() / 2, this.touchImg.getHeight(), 1, Game.instance.touchX - 15, Game.instance.touchY - 15, 3, 0);
				} else {
					this.touchImg = ImageLoader.loadWithMode("/pic/D23.gf", 1);
				}
			}
		} else if (this.state == 5) {
			// Scouting result panel: title, portrait, name and the first trait gene from record
			// column 18.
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
			TextUtil.drawOutlined(g, "加入图鉴成功", Device.screenSize[0] >> 1, panelY + 4, 16706636, 9193495, 17);
			DrawUtil.drawAnim(g, null, panelX + 80, panelY - 10 + 5 * (TextUtil.lineHeight + 1), true, 0);
			TextUtil.drawOutlined(g, units[0].name, Device.screenSize[0] / 2, rowY, 9240572, 2314880, 33);
			byte[] traits = TextUtil.parseBytes(this.petRecords[units[0].typeId - 1][18], ",");
			TextUtil.drawOutlined(g, "特征基因", labelX - 6, rowY, 16706636, 9128217, 20);
			if (GameState.traitNames == null) {
				GameState.loadTraits();
			}
			int traitIndex = GameState.traitIndex(traits[0]);
			int labelOffset = TextUtil.font.stringWidth("特征基因");
			g.setColor(16777215);
			g.drawString(GameState.traitNames[traitIndex], labelX - 6 + labelOffset, rowY, 20);
		} else if (this.state == 6) {
			// State 6: for each unit whose item or defend step (unit state 9) is done, HP and MP
			// change badges appear over its target for animFrames steps, then the unit returns to
			// idle.
			for (int i = 0; i < 20; i++) {
				if (units[i] != null && units[i].state == 9 && units[i].done) {
					byte yOffset = animFrames[shakeFrame][1];
					byte xOffset = animFrames[shakeFrame][1];
					// While bonusStats[0] is above 0, stats[10] * bonusStats[1] / 100, at least 1,
					// is added to the shown HP: max HP 120 at 5% adds 6.
					int bonusHp = 0;
					if (units[i].bonusStats[0] > 0 && (bonusHp = units[i].stats[10] * units[i].bonusStats[1] / 100) <= 0) {
						bonusHp = 1;
					}
					if (units[units[i].target] != null) {
						if (units[units[i].target].hp + bonusHp != units[units[i].target].stats[3]) {
							Log.print("掉血4");
							DrawUtil.drawNumberBadge(g, units[units[i].target].hp + bonusHp - units[units[i].target].stats[3], units[units[i].target].homePos.x - xOffset,
									units[units[i].target].homePos.y - units[units[i].target].height + yOffset, hudImage, 13, 13, 33, 0);
						}
					}
					if (units[units[i].target] != null) {
						if (units[units[i].target].mp != units[units[i].target].stats[5]) {
							// MP changes use hudAltImage, 15 pixels above the HP badge.
							DrawUtil.drawNumberBadge(g, units[units[i].target].mp - units[units[i].target].stats[5], units[units[i].target].homePos.x - xOffset,
									units[units[i].target].homePos.y - units[units[i].target].height + yOffset - 15, hudAltImage, 13, 13, 33, 1);
						}
					}
					if (shakeFrame < animFrames.length - 1) {
						if (Game.instance.frameCount % 3 == 0) {
							shakeFrame++;
						}
					} else {
						shakeFrame = 0;
						Game.instance.scene.collectGarbage();
						units[i].done = false;
						units[i].setState(0, 0);
						units[i].state = 0;
					}
				}
			}
		} else if (this.state == 4) {
			this.dialogVec.paint(g);
		} else if (this.state == 24) {
			// Victory pages: 0 items and pets (seven rows from scrollIndex, with a scroll bar
			// beyond seven), 1 the first three experience lines, 2 one level-up at a time with old
			// and new maxima and stats.
			drawArrowButtons(g);
			int panelY = this.layout[1];
			TextUtil.drawOutlined(g, "战斗胜利", Device.screenSize[0] >> 1, panelY + 4, 16706636, 9193495, 17);
			int listY = panelY + this.layout[3] / 6;
			g.setColor(16777215);
			if (this.resultPage == 0) {
				if (this.itemMessages != null) {
					TextUtil.drawOutlined(g, "获得物品", Device.screenSize[0] / 2, listY + 15, 9240572, 2314880, 17);
					if (this.itemMessages.length > 7) {
						DrawUtil.drawScrollBar(g, null, null, Device.screenSize[0] - 25, TextUtil.lineHeight + 1 + listY + 5, 3 * (TextUtil.lineHeight + 1), this.itemMessages.length, 3,
								scrollIndex);
					}
					for (short i = 0; i < 7; i++) {
						if (scrollIndex + i < this.itemMessages.length) {
							g.setColor(16777215);
							g.drawString(this.itemMessages[i + scrollIndex], Device.screenSize[0] / 2, listY + 12 + (TextUtil.lineHeight + 1) * (i + 1), 17);
						}
					}
				}
			} else if (this.resultPage == 2) {
				Character record = (Character) this.levelUps.elementAt(this.levelUpIndex);
				int recordIndex = 0;
				// The current character is found by name; recordIndex stays 0 when no name
				// matches.
				for (int i = 0; i < this.actors.length; i++) {
					if (this.actors[i] != null && record.name.equals(this.actors[i].name)) {
						recordIndex = i;
						break;
					}
				}
				TextUtil.drawOutlined(g, record.name + "升到 " + this.actors[recordIndex].stats[0] + "级", Device.screenSize[0] / 2, listY, 16777215, 2314880, 17);
				drawSelectionBar(g, 1, record.stats[10], this.actors[recordIndex].stats[10], listY - 10 + 8 + (TextUtil.lineHeight + 1));
				drawSelectionBar(g, 2, record.stats[11], this.actors[recordIndex].stats[11], listY - 10 + 8 + (TextUtil.lineHeight + 1) * 2);
				drawSelectionBar(g, 4, record.stats[12], this.actors[recordIndex].stats[12], listY - 10 + 8 + (TextUtil.lineHeight + 1) * 3);
				drawSelectionBar(g, 5, record.stats[13], this.actors[recordIndex].stats[13], listY - 10 + 8 + (TextUtil.lineHeight + 1) * 4);
				drawSelectionBar(g, 6, record.stats[14], this.actors[recordIndex].stats[14], listY - 10 + 8 + (TextUtil.lineHeight + 1) * 5);
			} else if (this.resultPage == 1) {
				TextUtil.drawOutlined(g, "获得经验", Device.screenSize[0] / 2, listY + 15, 9240572, 2314880, 17);
				for (short i = 0; i < 3; i++) {
					if (this.altListItems != null && i < this.altListItems.length) {
						g.setColor(16777215);
						g.drawString(this.altListItems[i], Device.screenSize[0] / 2, listY + 12 + (TextUtil.lineHeight + 1) * (i + 1), 17);
					}
				}
			}
		} else if (this.state == 25) {
			// Defeat page: the current help line and the two touch rectangles outlined.
			drawArrowButtons(g);
			int panelY = this.layout[1] + 38;
			TextUtil.drawOutlined(g, "战斗失败", Device.screenSize[0] >> 1, panelY + 4, 16706636, 9193495, 17);
			g.setColor(this.textColor);
			if (this.helpLines != null && this.helpPage < this.helpLines.length) {
				TextUtil.drawOutlined(g, this.helpLines[this.helpPage], Device.screenSize[0] / 2, panelY + TextUtil.lineHeight * 3, this.textColor, this.panelColor, 33);
			}
			g.setColor(16711680);
			g.drawRect(this.attackArea[0], this.attackArea[1], this.attackArea[2], this.attackArea[3]);
			g.drawRect(this.defendArea[0], this.defendArea[1], this.defendArea[2], this.defendArea[3]);
		} else if (this.state == 8 && units[currentId].state == 16) {
			// Combined attack: members animate one after another, comboIndex moving on when a
			// member reaches state 16; when all are done the leader and members head home (states
			// 2 and 15) and the fight returns to state 3.
			if (allIdle(units[currentId].comboMembers) && this.comboIndex >= units[currentId].comboMembers.length) {
				units[currentId].done = true;
				// Units whose counter is 0 are reset with init; the others are hidden.
				if (units[currentId].counter == 0) {
					units[currentId].init();
				} else {
					units[currentId].sprite.visible = false;
				}
				units[currentId].setState(2, 0);
				units[currentId].waiting = false;
				units[currentId].state = 2;
				for (int i = 0; i < units[currentId].comboMembers.length; i++) {
					units[units[currentId].comboMembers[i]].done = true;
					if (units[units[currentId].comboMembers[i]].counter == 0) {
						units[units[currentId].comboMembers[i]].init();
					} else {
						units[units[currentId].comboMembers[i]].sprite.visible = false;
					}
					units[units[currentId].comboMembers[i]].waiting = false;
					units[units[currentId].comboMembers[i]].comboJoined = false;
					units[units[currentId].comboMembers[i]].state = 15;
					units[units[currentId].comboMembers[i]].setState(2, 0);
				}
				units[currentId].comboJoined = false;
				this.state = 3;
				this.comboIndex = 0;
				units[currentId].comboMembers = null;
			} else if (units[units[currentId].comboMembers[this.comboIndex]].state == 13) {
				if (units[units[currentId].comboMembers[this.comboIndex]].sprite.actionIndex() == 0) {
					units[units[currentId].comboMembers[this.comboIndex]].setState(3, 0);
				}
			} else if (units[units[currentId].comboMembers[this.comboIndex]].state == 16 && this.comboIndex < units[currentId].comboMembers.length) {
				this.comboIndex++;
			}
		}
		// Drops are drawn only when Config.state is not 1 and the backdrop is active.
		if (Config.mode != 1 && this.canAct) {
			drawDrops(g);
		}
	}


/**
 * One level-up row: a row of attrIcon (cut into 7), the old value on the left, an arrow from
 * arrowIcon, the new value on the right, with margins of an eighth of the panel width.
 */
private void drawSelectionBar(Graphics g, final int frame, final int leftValue, final int rightValue, final int y) {
 
        final int margin = layout[2] / 8;
        final int left = layout[0] + margin;
        TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, frame, left, y, 17, 0);
        TextUtil.drawNumber(g, leftValue, Device.screenSize[0] / 2 - margin, y + 5, arrowImage, 6, 8, 17);
        g.drawRegion(arrowIcon, 8, 0, 8, 7, 0, Device.screenSize[0] / 2 + margin, y + 5, 17);
        TextUtil.drawNumber(g, rightValue, layout[0] + layout[2] - margin, y + 5, arrowImage, 6, 8, 17);
}
/**
 * Finishes a summon or retreat started by playSummon. hitAnim is drawn at the slot's position each
 * frame; on its last frame action 66 withdraws the active pet and any other action brings the
 * chosen pet into slot 1 or 2, then decideAction carries on the command flow. actionPending is
 * cleared either way.
 */
private void handleAnimEnd(Graphics g) {
        if (actionPending) {
            if (this.hitAnim != null) {
                if (this.action == 66) {
                    // A retreat uses the active slot's position, with slot 1 standing on position
                    // 0 as in initTeam.
                    if (this.activeIndex == 1) {
                        this.hitAnim.x = this.attackValues[0];
                        this.hitAnim.y = this.baseMp[0];
                    }
                    else {
                        this.hitAnim.x = this.attackValues[this.activeIndex];
                        this.hitAnim.y = this.baseMp[this.activeIndex];
                    }
                }else {
                    this.hitAnim.x = this.attackValues[this.cursorIndex];
                    this.hitAnim.y = this.baseMp[this.cursorIndex];
                }
                DrawUtil.drawAnim(g, this.hitAnim, this.hitAnim.x, this.hitAnim.y, true, 0);
                if (this.hitAnim.getFrame() >= this.hitAnim.getFrameCount() - 1) {                   
                    // 66：宠物退场
                    if (this.action == 66) {    
                    	// Stats are written back first so the pet record gets its final HP.
                    	syncUnitStats();
                        Log.print("宠物退却");
                        if (this.actors[this.activeIndex]!=null) {
                        	Log.print("宠物退却1");
        					for(int i=0;i<GameState.pets.length;i++){
        						// Only the first record that matches the pet id and is in the
        						// fight is updated. It is marked dead when current HP (stats[3])
        						// is zero or less.
        						if(GameState.pets[i].speciesId==this.actors[this.activeIndex].roleId&&GameState.pets[i].deployed){
        							Log.print("宠物退却2");
        							GameState.pets[i].deployed=false;//未出战
        							if(this.actors[this.activeIndex].stats[3]>0){
        								GameState.pets[i].dead=false;
        							}else{
        								GameState.pets[i].dead=true;
        							}
        							break;
        						}
        				}
        				}
                        // The pet and captured lists are refreshed, the slot emptied and the queue
                        // rebuilt without it.
                        GameState.syncPets(this.actors);
        				this.captured=GameState.loadCaptured();
    		        	this.actors[this.activeIndex]=null;
    		        	this.units[this.activeIndex]=null;
    		        	this.buildSortedUnits();
    		        	this.decideAction(); 
                    }else {
                    	Log.print("召唤宠物或者交换宠物");
                    	syncUnitStats();
                   
                    	// cursorIndex 0 fills slot 1 and cursorIndex 2 fills slot 2. When the slot
                    	// is occupied, the pets are swapped. Otherwise the actors array grows to
                    	// hold the slot, and the new pet lands at index 1 (or 2), matching the
                    	// following initUnit call.
                    	if(this.cursorIndex==0){//交换宠物
                    		// With at least two actors slot 1 exists, so its current pet, if any,
                    		// is sent back and marked dead at 0 HP or less before the new one is
                    		// created from the captured entry.
                    		if(this.actors.length>=2){
                    			Log.print("交换宠物名称为 "+this.captured[this.savedPetIndex].name);
                    			Log.print("交换宠物血量为 "+this.captured[this.savedPetIndex].stats[1]);
                    			// A captured entry with stats[1] at 0 or less is not brought in,
                    			// the same test the pet list makes.
                    			if(this.captured[this.savedPetIndex].stats[1]>0){
                    				Log.print("宠物交换了");
                    				
                    				boolean flags=false;
                    				if(this.actors[1]!=null){
	                    				for(int i=0;i<GameState.pets.length;i++){
	                    					if(GameState.pets[i].speciesId==this.actors[1].roleId){
	                    						GameState.pets[i].deployed=false;//未出战
	                    						if(this.actors[1].stats[3]<=0){
	                    							GameState.pets[i].dead=true;
	                    							GameState.pets[i].deployed=false;
	                    						}
	                    						flags=true;
	                    						break;
	                    					}
	                    				}
                    				}else{
                    					flags=true;
                    				}
                    				if(flags){
		                    			GameState.syncPets(this.actors);
		                    			this.captured[this.savedPetIndex].deployed=true;
	                    				this.actors[1]=GameState.createCharacter(this.captured[this.savedPetIndex]);
	                    				this.initUnit(1);
	                    				this.buildSortedUnits();
	                    				this.captured=null;
	                    				this.captured=GameState.loadCaptured();
	                        			this.attacking=true;
                    				}else{
                    					System.out.println("队列中的宠物在宠物数组中没有找到");
                    				}
                    			}
                    		}else{
                    			// With only the hero, the actors array grows by one and the new
                    			// pet takes index 1.
                    			Log.print("召唤了一只宠物");	
                    			   Character newPet = new Character();
                    			      newPet=GameState.createCharacter(this.captured[this.savedPetIndex]);
                    	         if (this.actors == null) {
                    	        	 this.actors = new Character[1];
                    	         } else {
                    	        	 Character[] newActorsArray = new Character[this.actors.length + 1];
	                    		        System.arraycopy(this.actors, 0, newActorsArray, 0, this.actors.length);
	                    		        this.actors = newActorsArray;
                    	         }
                    		     this.actors[this.actors.length - 1] = newPet;
                    		     this.initUnit(1);
                    			this.buildSortedUnits();
                    			this.captured[this.savedPetIndex].deployed=true;
                    			this.attacking=true;
                    			this.captured=null;
                				this.captured=GameState.loadCaptured();
                    		}	
                    	}
                    		else if(this.cursorIndex==2){//替换宠物	
                    			// Slot 2 works like slot 1: the old pet is sent back and the new
                    			// one built at index 2.
                    			if(this.actors.length>=3){	
                        			if(this.captured[this.savedPetIndex].stats[1]>0){
                        				
                        				boolean flags=false;
                        				if(this.actors[2]!=null){
		                    				for(int i=0;i<GameState.pets.length;i++){
		                    					if(GameState.pets[i].speciesId==this.actors[2].roleId){
		                    						GameState.pets[i].deployed=false;//未出战
		                    						if(this.actors[2].stats[3]<=0){
		                    							GameState.pets[i].dead=true;
		                    						}
		                    						flags=true;
		                    						break;
		                    					}
		                    				}
                        				}else{
                        					flags=true;
                        				}
                        				if(flags){	
                        				GameState.syncPets(this.actors);
                        				this.captured[this.savedPetIndex].deployed=true;
                        				this.actors[2]=GameState.createCharacter(this.captured[this.savedPetIndex]);
                        				this.initUnit(2);
                        				this.buildSortedUnits();
                        				this.captured=null;
                        				this.captured=GameState.loadCaptured();
                            			this.attacking=true;
                        				}
                        					
                        			}
                    			}else{
                    				// With fewer than three actors the array becomes length 3 and
                    				// the pet goes to index 2, leaving index 1 as it was or null.
                    				Character newPet = new Character();
                  			      newPet=GameState.createCharacter(this.captured[this.savedPetIndex]);
                  	         if (this.actors == null) {
                  	        	 this.actors = new Character[1];
                  	         } else {
                  	        	 Character[] newActorsArray = new Character[3];
	                  		        System.arraycopy(this.actors, 0, newActorsArray, 0, this.actors.length);
	                  		        this.actors = newActorsArray;
                  	         }
                  		     this.actors[this.actors.length - 1] = newPet;
                  		     this.initUnit(2);
                  			this.buildSortedUnits();
                  			this.captured[this.savedPetIndex].deployed=true;
                  			this.attacking=true;
                  			this.captured=null;
              				this.captured=GameState.loadCaptured();
                    			} 
                    		}	
                    	this.savedPetIndex=0;
                    	this.decideAction();
                    }
                    actionPending = false;
                }
            }
            else {
                actionPending = false;
            }
        }
}

/**
 * Shows damage badges for every unit whose hp is below its stored stats[3], for animFrames steps.
 * On the last step it commits hp into stats and clamps enemies at 0; when active enemies have no
 * HP left the fight ends with finishBattle, otherwise dead party units are removed and a hero at 0
 * HP leads to defeat handling.
 */
private void drawDrops(Graphics graphics) {
        if (!this.phaseDone && animFrames != null) {
            final byte yOffset = LoadingScreen.animFrames[this.actionTimer][1];
            final byte xOffset = LoadingScreen.animFrames[this.actionTimer][1];
            for (int i = 0; i < this.units.length; ++i) {
                // The badge shows hp minus stats[3], so damage appears negative. For example,
                // HP 50 going to 38 shows -12.
                if (this.units[i] != null && this.units[i].hp < this.units[i].stats[3]) {
                    Log.print("掉血5");
                    DrawUtil.drawNumberBadge(graphics, this.units[i].hp - this.units[i].stats[3], this.units[i].homePos.x
                            - xOffset, this.units[i].homePos.y - this.units[i].height + yOffset, this.hudImage, 13, 13,
                            33, 0);
                        graphics.setColor(16711680);
                } }
            // One step every third frame; the method returns each frame until the last step.
            if (this.actionTimer < LoadingScreen.animFrames.length - 1) {
                if (Game.instance.frameCount % 3 == 0) {
                    ++this.actionTimer;
                    return;
                }
                return;
            }
            else {
                this.phaseDone = true;
                this.actionTimer = 0;
                int enemyHp = 0;
                for (int k = 10; k < this.units.length; ++k) {
                    if (this.units[k] != null) {
                        this.units[k].stats[3] = this.units[k].hp;
                        // Enemy HP is clamped to zero, also for a dying enemy hidden on a blink tick.
                        if (this.units[k].stats[3] <= 0) {
                        	this.units[k].stats[3] = 0;
                            this.units[k].hp = 0;
                        }
                        // Only active enemies count, so story enemies left inactive cannot hold
                        // off victory.
                        if (this.units[k].active) {
                            enemyHp += this.units[k].stats[3];
                        }
                    }
                }

                if (enemyHp <= 0) {
                		this.finishBattle();
                		return;
            		}
                else {
                    for (int k = 0; k < 10; ++k) {
                        if (this.units[k] != null) {
                            Log.print("headNum");
                            this.units[k].stats[3] = this.units[k].hp;
                            if (this.units[k].hp <= 0) {
                                this.units[k].stats[3] = 0;
                                this.units[k].hp = 0;
                                this.units[k].sprite.visible = false;
                                this.units[k].dead = true;
                                this.units[k].state = 128;

                            }

                            // Negative MP is raised to 0 in both fields.
                            if (this.units[k].mp < 0) {
                            	this.units[k].stats[5] = 0;
                                this.units[k].mp = 0;
                            }
                        }
                    }
                    // 我方主角血量归零
                    if (this.units[0].stats[3] <= 0) {
                    	
                    	// An immortal player restarts the battle before any menu is shown.
                    	// Otherwise ResourceLoader.fullRestore decides between opening menu 7
                    	// (menuState becomes 1) and a restart.
                    	if(Game.instance.scene.hitTester.questMode){
                    		//免死判断
                    		this.startBattle();
                    		return;
                    	}
                        if(ResourceLoader.fullRestore){
                        	ResourceLoader.loadConfig("/bin/smsmenu.bin");
                        	Game.instance.scene.screen.startPurchase(7);
                        	this.menuState=1;
                        	return;
                        }else{
                        	this.startBattle();
                        	return;
                        }
                    }
                }
            }
        }
}

/**
 * Only one icon is drawn, by priority: poison, then confusion, then sleep. It sits half the unit
 * height above drawPos.
 */
private static void drawStatusIcon(Graphics g, final Unit unit) {
    final int x = unit.drawPos.x;
    final int y = unit.drawPos.y - unit.height / 2;
    if(unit.poison[0]>0){
    	 DrawUtil.drawAnim(g, unit.poisonAnim, x, y, true, 0);
    }else if (unit.confuseTurns > 0) {
         DrawUtil.drawAnim(g, unit.confuseAnim, x, y, true, 0);
    }else if (unit.sleepTurns > 0) {
       DrawUtil.drawAnim(g, unit.stunAnim, x, y, true, 0);
    }
}

/**
 * For each unit, advances its hit effect and, in state 2, shows the result of its attack on its
 * target: damage badge with shake, miss or critical label. After animFrames steps the attacker
 * heads home (state 15), kind 1 sprites are hidden, and the target's hp is committed, killing it
 * at 0.
 */
private void drawUnits(Graphics graphics) {
        for (int i = 0; i < this.units.length; i++) {
        	if(this.units[i]!=null){
            if(this.units[i].attackAnim!=null){
                if(this.units[i].hitEffectShown&&this.units[this.units[i].target]!=null){
               	  // The hit effect is placed on the target's position and loops back to frame 0
               	  // after its last frame, which hides it again. A cleared target slot shows none.
               	  this.units[i].attackAnim.setPosition(this.units[this.units[i].target].homePos.x, this.units[this.units[i].target].homePos.y);
               	  this.units[i].attackAnim.paint(graphics);
           		  if(Game.instance.frameCount%3==0){
           			    this.units[i].attackAnim.nextFrame(true);
           		  }
           		  if(this.units[i].attackAnim.getFrame()>=this.units[i].attackAnim.getFrameCount(0)-1){
           			   this.units[i].attackAnim.setAction(0);
           			   this.units[i].hitEffectShown=false;
           		  }
                }
      	  }
            if (this.units[i].state==2) {
    			final byte yOffset = LoadingScreen.animFrames[this.actionTimer][1];
                final byte xOffset = LoadingScreen.animFrames[this.actionTimer][1];
				if (this.units[this.units[i].target]!=null) {
					if (this.units[this.units[i].target].hp != this.units[this.units[i].target].stats[3]) {
						if (this.units[this.units[i].target].hp <= 0 && Game.instance.frameCount % 2 == 0) {
							this.units[this.units[i].target].sprite.visible = !this.units[this.units[i].target].sprite.visible;
						}
						DrawUtil.drawNumberBadge(graphics, this.units[this.units[i].target].hp - this.units[this.units[i].target].stats[3], this.units[this.units[i].target].homePos.x - xOffset, this.units[this.units[i].target].homePos.y - this.units[this.units[i].target].height + yOffset, this.hudImage, 13, 13, 33, 0);
						if (Game.instance.frameCount % 2 == 0) {
							this.units[this.units[i].target].drawPos.x = this.units[this.units[i].target].homePos.x - 4;
						}
						else {
							this.units[this.units[i].target].drawPos.x = this.units[this.units[i].target].homePos.x + 4;
						}
					}
                if (this.units[this.units[i].target].missed) {
                    if (this.units[this.units[i].target].labelImage != null) {
                    	graphics.drawRegion(this.units[this.units[i].target].labelImage, 0, 0, 43, 19, 0, this.units[this.units[i].target].homePos.x, this.units[this.units[i].target].homePos.y - this.units[this.units[i].target].height, 33);
                    }
                    else {
                    	graphics.setColor(2153971);
                    	graphics.drawString("闪避", this.units[this.units[i].target].homePos.x, this.units[this.units[i].target].homePos.y - this.units[this.units[i].target].height, 33);
                    }
                }
                // Critical hits use the lower half of the target's labelImage, misses the upper
                // half.
                if (this.units[i].critical) {
                	
                    if (this.units[this.units[i].target].labelImage != null) {
                    	graphics.drawRegion(this.units[this.units[i].target].labelImage, 0, this.units[this.units[i].target].labelImage.getHeight() >> 1, 43, this.units[this.units[i].target].labelImage.getHeight() >> 1, 0, this.units[this.units[i].target].homePos.x, this.units[this.units[i].target].homePos.y - this.units[this.units[i].target].height, 33);
                    }
                    else {
                    	graphics.setColor(2153971);
                        graphics.drawString("暴击", this.units[this.units[i].target].homePos.x, this.units[this.units[i].target].homePos.y - this.units[this.units[i].target].height, 33);
                    }
                }
				}
       
            // actionTimer is a single shared frameCounter, advanced once for each unit in state 2 on a
            // tick divisible by 3.
            if (this.actionTimer < LoadingScreen.animFrames.length - 1) {
                if (Game.instance.frameCount % 3 == 0) {
                    ++this.actionTimer;
                }
            }
            else {
                this.actionTimer = 0;
                if(this.units[i].critical){
                	this.units[i].critical=false;
                	this.alertShown=false;//重置暴击
                }
                this.units[i].done=true;
                this.units[i].state=15;
                if(this.units[i].kind==1){
                	this.units[i].sprite.visible=false;
                }
                this.units[i].setState(2,0);
                if(this.units[this.units[i].target]!=null){
	            	this.units[this.units[i].target].stats[3]=this.units[this.units[i].target].hp;
	                if(this.units[this.units[i].target].stats[3]<=0){
	            		this.units[this.units[i].target].stats[3]=0;
			        	this.units[this.units[i].target].hp=0;
			        	this.units[this.units[i].target].dead=true;
			        	this.units[this.units[i].target].state=128;
			        	this.units[this.units[i].target].sprite.visible=false;
	    		}
                }
            }
            }
          }
      }
    }
    /**
     * Plays one effect per target; an effect reaching its last frame sets effectPlaying, returns
     * to frame 0 and shows its target. Effects advance every third frame, and without effects
     * effectPlaying is set at once so state 10 goes straight to the badges.
     */
    private void drawSkillEffects(Graphics g, final byte[] targets) {
        if (this.units[this.currentId].skillEffects != null) {
            if (!this.units[this.currentId].effectPlaying && targets.length != this.units[this.currentId].skillEffects.length) {
                System.out.println("new的时候有问题");
            }
            for (int i = 0; i < targets.length; ++i) {
                this.units[this.currentId].skillEffects[i].paint(g);
                if (this.units[this.currentId].skillEffects[i].getFrame() >= this.units[this.currentId].skillEffects[i].getFrameCount(0) - 1) {
                    this.units[this.currentId].effectPlaying = true;
                    this.units[this.currentId].skillEffects[i].setAction(0);
                    this.units[targets[i]].sprite.visible = true;
                }
                else if (Game.instance.frameCount % 3 == 0) {
                    this.units[this.currentId].skillEffects[i].nextFrame(true);
                }
            }
        }
        else {
            this.units[this.currentId].effectPlaying = true;
        }
}



   /**
    * Five particles, or ten on screens wider than 240; each rises 1 pixel per frame and, once
    * above y 5, respawns at random between a quarter and about two thirds of the screen height.
    */
   private void drawParticles(Graphics g) {
      int particleCount = 5;
      if (Device.screenSize[0] > 240) {
         particleCount = 10;
      }

      if (this.particles == null) {
         this.particles = new short[particleCount][3];

         for (int i = 0; i < this.particles.length; i++) {
            this.particles[i][0] = (short)DrawUtil.randomRange(5, Device.screenSize[0] - 10);
            this.particles[i][1] = (short)DrawUtil.randomRange(Device.screenSize[1] >> 2, Device.screenSize[1] - 20);
            this.particles[i][2] = (short)DrawUtil.randomRange(0, 2);
         }
      }

      for (int ix = 0; this.particles != null && ix < this.particles.length; ix++) {
         if (this.particles[ix][2] == 1) {
            g.drawImage(this.raindropImage, this.particles[ix][0], this.particles[ix][1], 3);
         } else if (this.particles[ix][2] == 2) {
            g.drawImage(this.snowflakeImage, this.particles[ix][0], this.particles[ix][1], 3);
         }

         this.particles[ix][1]--;
         if (this.particles[ix][1] < 5) {
            this.particles[ix][0] = (short)DrawUtil.randomRange(5, Device.screenSize[0] - 10);
            this.particles[ix][1] = (short)DrawUtil.randomRange(Device.screenSize[1] / 4, (Device.screenSize[1] << 1) / 3 - 10);
            this.particles[ix][2] = (short)DrawUtil.randomRange(0, 2);
         }
      }
   }

   /**
    * Bottom panel for the active unit: portrait and name, element icons down the left edge, and
    * bars for HP (stats 3 of 10), MP (5 of 11) and, for type 0 units, the gauge (stats[16] of
    * 100). The 54-pixel block is split between the bars: 18 pixels each for three, 27 for two.
    */
   private void drawUnitPanel(Graphics g, Unit unit) {
      int[][] hpMpData = new int[][]{{unit.stats[3], unit.stats[10]}, {unit.stats[5], unit.stats[11]}, {unit.stats[16], 100}};
      g.drawImage(this.statusIcons[0], 0, Device.screenSize[1], 36);
      int hpCount = 3;
      if (unit.type == 0) {
         // Without faceAnim, a type 0 unit gets no name drawn at all.
         if (this.faceAnim != null) {
            DrawUtil.drawAnim(g, this.faceAnim, Device.screenSize[0] - 50, Device.screenSize[1], true, 0);
            if (this.nameImage != null) {
               TextUtil.drawFrame(g, this.nameImage, this.nameImage.getWidth(), this.nameImage.getHeight() >> 1, unit.typeId - 1, Device.screenSize[0] - 5, Device.screenSize[1] - 5, 40, 0);
            } else {
               TextUtil.drawOutlined(g, unit.name, Device.screenSize[0] - 5, Device.screenSize[1] - 5, 9502459, 540331, 40);
            }
         }
      } else {
         hpCount = 2;
         g.drawImage(this.buttonSheet, Device.screenSize[0], Device.screenSize[1], 40);
         TextUtil.drawOutlined(g, unit.name, Device.screenSize[0] - 5, Device.screenSize[1] - 5, 9502459, 540331, 40);
      }

      int n = 54;
      int s = n / hpCount;
      int hpY = Device.screenSize[1] - 3 - 54;
      if (this.cursorImage != null) {
         byte[] mpBonus = unit.elements;
         int rowY = hpY + 15;
         // each element icon is one quadrant of the image
         if (mpBonus != null) {
            // Quadrants: element 0 bottom right, 1 top right, 2 top left, 3 bottom left; each
            // element shown moves the next one 28 pixels down.
            if (mpBonus[0] > 0) {
               g.drawRegion(
                  this.cursorImage,
                  this.cursorImage.getWidth() / 2,
                  this.cursorImage.getHeight() / 2,
                  this.cursorImage.getWidth() / 2,
                  this.cursorImage.getHeight() / 2,
                  0,
                  12,
                  rowY,
                  3
               );
               TextUtil.drawNumber(g, mpBonus[0], 12 + this.cursorImage.getWidth() / 2, rowY, this.arrowImage, 6, 8, 3);
               rowY += 28;
            }

            if (mpBonus[1] > 0) {
               g.drawRegion(
                  this.cursorImage,
                  this.cursorImage.getWidth() / 2,
                  0,
                  this.cursorImage.getWidth() / 2,
                  this.cursorImage.getHeight() / 2,
                  0,
                  12,
                  rowY,
                  3
               );
               TextUtil.drawNumber(g, mpBonus[1], 12 + this.cursorImage.getWidth() / 2, rowY, this.arrowImage, 6, 8, 3);
               rowY += 28;
            }

            if (mpBonus[2] > 0) {
               g.drawRegion(this.cursorImage, 0, 0, this.cursorImage.getWidth() / 2, this.cursorImage.getHeight() / 2, 0, 12, rowY, 3);
               TextUtil.drawNumber(g, mpBonus[2], 12 + this.cursorImage.getWidth() / 2, rowY, this.arrowImage, 6, 8, 3);
               rowY += 28;
            }

            if (mpBonus[3] > 0) {
               g.drawRegion(
                  this.cursorImage, 0, this.cursorImage.getHeight() / 2, this.cursorImage.getWidth() / 2, this.cursorImage.getHeight() / 2, 0, 12, rowY, 3
               );
               TextUtil.drawNumber(g, mpBonus[3], 12 + this.cursorImage.getWidth() / 2, rowY, this.arrowImage, 6, 8, 3);
            }
         }
      } else {
         System.out.println("地水火風圖片為空");
      }

      for (int i = 0; i < hpCount; i++) {
         TextUtil.drawFrame(g, this.statusIcons[1], this.statusIcons[1].getWidth(), this.statusIcons[1].getHeight() / 3, i, 35, hpY + i * s, 20, 0);
         // Fill width is value over maximum of the bar image width: HP 30 of 120 on an 80-pixel
         // bar fills 20 pixels.
         TextUtil.drawFrame(
            g,
            this.statusIcons[2],
            hpMpData[i][0] * this.statusIcons[2].getWidth() / hpMpData[i][1],
            this.statusIcons[2].getHeight() / 3,
            i,
            40 + this.statusIcons[1].getWidth() - 2,
            hpY + 3 + i * s,
            20,
            0
         );
         int barX = 40 + this.statusIcons[1].getWidth() - 2;
         int barY = hpY + 3 + i * s;
         int barWidth = this.statusIcons[2].getWidth() - 2;
         int barHeight = this.statusIcons[2].getHeight() / 3;
         g.setColor(16773874);
         g.drawRect(barX, barY, barWidth, barHeight - 2);
         g.setColor(6509908);
         g.drawRoundRect(barX - 1, barY - 1, barWidth + 2, barHeight, 4, 4);
         TextUtil.drawNumber(
            g,
            hpMpData[i][0],
            50 + this.statusIcons[1].getWidth() + 2 + (i << 1),
            hpY + i * s,
            this.backgroundImage,
            this.backgroundImage.getWidth() / 14,
            this.backgroundImage.getHeight(),
            20
         );
      }
   }



    /**
     * Modes 0, 1, 2, 3, 4, 5, 21, 41, 51 and 66 draw something; any other action leaves the frame
     * untouched.
     */
    private void paintScene(Graphics g) {
        switch (action) {
        case 0:
        {
            // Dial state: the active unit's name and a label (as a marquee when wider than the
            // screen), then sleep, defense debuff and poison counters in a row under the top bar.
            drawTopBar(g);
            if (units[activeIndex] != null) {
                if (units[activeIndex].stats[3] > 0) {
                    String l = units[activeIndex].name + "\u5f00\u59cb\u653b\u51fb";
                    if (TextUtil.font.stringWidth(l) <= Device.screenSize[0]) {
                        g.setColor(15987162);
                        g.drawString(l, Device.screenSize[0] / 2, 6 + TextUtil.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        DrawUtil.drawMarquee(g, l, 2);
                    }
                    int sx, sy, row;
                    sx = 2; sy = 11 + TextUtil.lineHeight; row = 0;
                    if (units[activeIndex].sleepTurns > 0) {
                        g.drawImage(backImage, sx, sy, 0x14);
                        TextUtil.drawNumber(g, units[activeIndex].sleepTurns, sx + 4, sy + 4, backgroundImage, 6, 7, 0x14);
                        row = 1;
                    }
                    if (units[activeIndex].defenseDebuff[0] > 0) {
                        g.drawImage(iconImage, sx + row * 20, sy, 0x14);
                        TextUtil.drawNumber(g, units[activeIndex].defenseDebuff[0], sx + 4 + row * 21, sy + 4, backgroundImage, 6, 7, 0x14);
                        row++;
                    }
                    if (units[activeIndex].poison[0] > 0) {
                        g.drawImage(iconImage, sx + row * 20, sy, 0x14);
                        TextUtil.drawNumber(g, units[activeIndex].poison[0], sx + 4 + row * 21, sy + 4, backgroundImage, 6, 7, 0x14);
                    }
                } else {
                    TextUtil.drawOutlined(g, units[activeIndex].name + "\u6b7b\u4ea1", Device.screenSize[0] / 2, 6 + TextUtil.lineHeight, textColor, panelColor, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            // effectSprite plays centred, one frame every second tick.
            if (effectSprite != null) {
                effectSprite.paint(g, Device.screenSize[0] / 2, Device.screenSize[1] / 2);
                if (Game.instance.frameCount % 2 == 0) {
                    effectSprite.nextFrame(true);
                }
            }
            int centerX = Device.screenSize[0] / 2;
            // the first squad's dial has 7 frames, the others use all 11
            if (activeIndex != 0) {
                for (int s = 0; s < 3; s++) {
                    if (s == 0) {
                        // actionType picks the centre frame; the frames above and below show its
                        // neighbours, wrapping at 11.
                        TextUtil.drawFrame(g, dialSheet, dialSheet.getWidth() / 11, dialSheet.getHeight(), actionType % 11, centerX, Device.screenSize[1] / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                    } else if (s == 1) {
                        // Adding 11 before the modulo keeps the index non-negative: actionType 0
                        // gives frame 10 instead of -1.
                        TextUtil.drawFrame(g, frameImage, frameImage.getWidth() / 11, frameImage.getHeight(), ((actionType - 1) + 11) % 11, centerX, Device.screenSize[1] / 2 - 30, Graphics.VCENTER | Graphics.HCENTER, 0);
                    } else {
                        TextUtil.drawFrame(g, frameImage, frameImage.getWidth() / 11, frameImage.getHeight(), (actionType + 1) % 11, centerX, Device.screenSize[1] / 2 + 30, Graphics.VCENTER | Graphics.HCENTER, 0);
                    }
                    // numberSheet is cut into 11 rows and indexed by actionType without wrapping,
                    // so actionType must stay within 0..10 in both branches.
                    TextUtil.drawFrame(g, numberSheet, numberSheet.getWidth(), numberSheet.getHeight() / 11, actionType, centerX + 34, Device.screenSize[1] / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            } else {
                for (int s = 0; s < 3; s++) {
                    if (s == 0) {
                        TextUtil.drawFrame(g, dialSheet, dialSheet.getWidth() / 11, dialSheet.getHeight(), actionType % 7, centerX, Device.screenSize[1] / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                    } else if (s == 1) {
                        // Same wrap with 7 frames: actionType 0 gives frame 6.
                        TextUtil.drawFrame(g, frameImage, frameImage.getWidth() / 11, frameImage.getHeight(), ((actionType - 1) + 7) % 7, centerX, Device.screenSize[1] / 2 - 30, Graphics.VCENTER | Graphics.HCENTER, 0);
                    } else {
                        TextUtil.drawFrame(g, frameImage, frameImage.getWidth() / 11, frameImage.getHeight(), (actionType + 1) % 7, centerX, Device.screenSize[1] / 2 + 30, Graphics.VCENTER | Graphics.HCENTER, 0);
                    }
                    TextUtil.drawFrame(g, numberSheet, numberSheet.getWidth(), numberSheet.getHeight() / 11, actionType, centerX + 34, Device.screenSize[1] / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
        break;
        // Skill list: the selected entry's description in a text box at the bottom of the panel;
        // idAt yields a skill table index.
        case 2:
            drawArrowButtons(g);
            if (skillMenu != null) {
                skillMenu.paint(g);
                String text = SkillData.descriptions[skillMenu.idAt(skillMenu.selectedIndex())];
                if (textPanel != null) {
                    textPanel.clear();
                } else {
                    textPanel = new TextBox();
                }
                textPanel.addText(text, layout[2] - 10, null, 0xffffff);
                textPanel.setBounds(layout[0] + 5, layout[1] + layout[3] - 40, layout[2] - 10, TextUtil.lineHeight, 1);
                textPanel.paint(g, textPanel, Graphics.HCENTER, true, false);
            }
            break;
        case 3:
            drawArrowButtons(g);
            if (levelMenu != null) {
                levelMenu.paint(g);
                g.setColor(13629944);
                // Reads skillMenu's selection as well, so skillMenu must be non-null whenever
                // levelMenu is; the row is the skill, the column the chosen level.
                g.drawString("\u6b64\u7b49\u7ea7\u9700\u6c14\u529b : " + SkillData.mpCosts[skillMenu.idAt(skillMenu.selectedIndex())][levelMenu.selectedIndex()], Device.screenSize[0] >> 1, layout[1] + layout[3] - 35, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        // Enemy target: info for the slot under cursor.
        case 1:
        case 21:
            drawUnitInfo(g, cursor);
            break;
        // Item list with the selected item's name below it.
        case 4:
            drawArrowButtons(g);
            if (itemMenu != null) {
                itemMenu.paint(g);
                if (textPanel != null) {
                    textPanel.clear();
                } else {
                    textPanel = new TextBox();
                }
                textPanel.addText(GameState.itemNames[itemMenu.idAt(itemMenu.selectedIndex())], layout[2] - 10,
                        null, 0xffffff);
                textPanel.setBounds(layout[0] + 5, layout[1] + layout[3] - 40, layout[2] - 10, TextUtil.lineHeight, 1);
                textPanel.paint(g, textPanel, Graphics.HCENTER, true, false);
            }
            break;
        case 41:
            // The ally picked as the target.
            drawUnitInfo(g, allySlot);
            break;
        // Retreat confirmation: cursor over the active unit until the animation starts.
        case 66:
            drawTopBar(g);
            if (!actionPending) {
                g.drawRegion(cursorIcon, 15, 0, 15, 15, 0, units[activeIndex].homePos.x, units[activeIndex].homePos.y - units[activeIndex].height + blinkPhase, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;
        // Slot choice: cursor over party position cursorIndex, 0 or 2.
        case 51:
            if (!actionPending) {
                g.drawRegion(cursorIcon, 15, 0, 15, 15, 0, attackValues[cursorIndex], baseMp[cursorIndex] - 20 + blinkPhase, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;
        // Pet list page: a 110 by 94 portrait box with page n of total, name and level, element
        // icons and five stats (1, 4, 7, 9 and 11) of the selected captured pet.
        case 5:
        {
            if (petMenu == null) break;
            int px = layout[0];
            int py = layout[1];
            int pw = layout[2];
            int ph = layout[3];
            DrawUtil.drawPanel(g, px, py, pw, ph);
            // blinkPhase also toggles every fifth frame here, on top of updateBattle's toggling.
            if (Game.instance.frameCount % 5 == 0) {
                blinkPhase = blinkPhase == 0 ? 3 : 0;
            }
            // portrait box of the captured unit
            int boxX = px + 32;
            int boxY = py + 17;
            g.setColor(0);
            g.fillRect(boxX, boxY, 110, 94);
            g.setClip(boxX, boxY, 110, 94);
            DrawUtil.drawAnim(g, animPlayer, boxX + 55, boxY + 94 - 15, true, 0);
            int page = petMenu.selectedIndex() + 1;
            int total = captured.length;
            int pageY = boxY + 94 - 10;
            int pageX = boxX + 5 + 55;
            g.drawRegion(heroFrame, 60, 0, 6, 7, 0, pageX, pageY, Graphics.TOP | Graphics.HCENTER);
            TextUtil.drawNumber(g, page, pageX - 6, pageY, heroFrame, 6, 7, Graphics.TOP | Graphics.RIGHT);
            TextUtil.drawNumber(g, total, pageX + 6, pageY, heroFrame, 6, 7, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
            TextUtil.drawOutlined(g, captured[petMenu.selectedIndex()].name + captured[petMenu.selectedIndex()].stats[0] + "\u7ea7", Device.screenSize[0] / 2, boxY + 94, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
            for (int s = 0; s < 2; s++) {
                if (s == 0) {
                    TextUtil.drawFrame(g, arrowIcon, arrowIcon.getWidth() / 2, arrowIcon.getHeight(), 0, boxX - blinkPhase, boxY + 47, Graphics.VCENTER | Graphics.HCENTER, 0);
                } else {
                    TextUtil.drawFrame(g, arrowIcon, arrowIcon.getWidth() / 2, arrowIcon.getHeight(), 1, boxX + blinkPhase + 110, boxY + 47, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
            int statY = boxY + 94 + 10 + TextUtil.lineHeight;
            Actor d = captured[petMenu.selectedIndex()];
            int colWidth = pw - 20;
            int ty = statY;
            int tx = px + 20;
            int[] val = new int[]{d.stats[1], d.stats[4], d.stats[7], d.stats[9], d.stats[11]};
            int drawX = tx;
            if (d.elements != null && cursorImage != null) {
                if (d.elements[0] > 0) {
                    g.drawRegion(cursorImage, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, drawX, ty, Graphics.VCENTER | Graphics.LEFT);
                    TextUtil.drawNumber(g, d.elements[0], drawX + cursorImage.getWidth() / 2, ty, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
                    drawX += 20;
                }
                if (d.elements[1] > 0) {
                    g.drawRegion(cursorImage, cursorImage.getWidth() / 2, 0, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, drawX, ty, Graphics.VCENTER | Graphics.LEFT);
                    TextUtil.drawNumber(g, d.elements[1], drawX + cursorImage.getWidth() / 2, ty, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
                    drawX += 20;
                }
                if (d.elements[2] > 0) {
                    g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, drawX, ty, Graphics.VCENTER | Graphics.LEFT);
                    TextUtil.drawNumber(g, d.elements[2], drawX + cursorImage.getWidth() / 2, ty, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
                    drawX += 20;
                }
                if (d.elements[3] > 0) {
                    g.drawRegion(cursorImage, 0, cursorImage.getHeight() / 2, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, drawX, ty, Graphics.VCENTER | Graphics.LEFT);
                    TextUtil.drawNumber(g, d.elements[3], drawX + cursorImage.getWidth() / 2, ty, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
                }
            }
            TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, 1, tx, ty + 20, Graphics.VCENTER | Graphics.LEFT, 0);
            TextUtil.drawNumber(g, val[0], tx + attrIcon.getWidth(), ty + 20, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
            TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, 2, tx, ty + 40, Graphics.VCENTER | Graphics.LEFT, 0);
            TextUtil.drawNumber(g, val[1], tx + attrIcon.getWidth(), ty + 40, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
            TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, 4, tx + colWidth / 2, ty, Graphics.VCENTER | Graphics.LEFT, 0);
            TextUtil.drawNumber(g, val[2], tx + colWidth / 2 + attrIcon.getWidth(), ty, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
            TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, 5, tx + colWidth / 2, ty + 20, Graphics.VCENTER | Graphics.LEFT, 0);
            TextUtil.drawNumber(g, val[3], tx + colWidth / 2 + attrIcon.getWidth(), ty + 20, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
            TextUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, 6, tx + colWidth / 2, ty + 40, Graphics.VCENTER | Graphics.LEFT, 0);
            TextUtil.drawNumber(g, val[4], tx + colWidth / 2 + attrIcon.getWidth(), ty + 40, heroFrame, 6, 7, Graphics.VCENTER | Graphics.LEFT);
            int bottomY = py + (ph - 15);
            for (int s = 0; s < 2; s++) {
                if (Device.model.equals("E2") || Device.model.equals("V8")) {
                    TextUtil.drawFrame(g, itemIcon, itemIcon.getWidth() / 2, itemIcon.getHeight(), s, px + 15 + (pw - 30) * s, bottomY - 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                } else {
                    TextUtil.drawFrame(g, itemIcon, itemIcon.getWidth() / 2, itemIcon.getHeight(), s, px + 15 + (pw - 30) * s, bottomY - 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
        break;
        }
    }

    /**
     * Panel background plus itemIcon frame 0 at the bottom left and frame 1 at the bottom right,
     * the two boxes onTouch treats as soft keys.
     */
    private void drawArrowButtons(Graphics g) {
        DrawUtil.drawTiledPanel(g, borderImage, panelImage, layout[0], layout[1], layout[2], layout[3]);
        int sy = layout[1] + layout[3] - 10;
        for (int i = 0; i < 2; i++) {
            if (Device.model.equals("E2") || Device.model.equals("V8")) {
                TextUtil.drawFrame(g, itemIcon, itemIcon.getWidth() / 2, itemIcon.getHeight(), i, layout[0] + 15 + (layout[2] - 30) * i, sy - 2, Graphics.VCENTER | Graphics.HCENTER, 0);
            } else {
                TextUtil.drawFrame(g, itemIcon, itemIcon.getWidth() / 2, itemIcon.getHeight(), i, layout[0] + 15 + (layout[2] - 30) * i, sy - 2, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }
    }

    /**
     * n is a slot index into units; the counter check also reads units[activeIndex], so
     * the active slot must be non-null.
     */
    private void drawUnitInfo(Graphics g, int n) {
        // Slot n must be present for anything past the top bar to draw.
        drawTopBar(g);
        if (units[n] != null) {
            int sy = TextUtil.lineHeight - 2;
            if (cursorImage != null) {
                byte[] skill = units[n].elements;
                int sx = 8; int y = sy - 2; int x = sx;
                if (cursorImage != null) {
                    if (skill[0] > 0) {
                        g.drawRegion(cursorImage, cursorImage.getWidth() / 2,
                                cursorImage.getHeight() / 2, cursorImage.getWidth() / 2,
                                cursorImage.getHeight() / 2, 0, x, y, Graphics.VCENTER | Graphics.HCENTER);
                        TextUtil.drawNumber(g, skill[0], x + cursorImage.getWidth() / 4,
                                y + cursorImage.getHeight() / 4, arrowImage, 6, 8,
                                Graphics.VCENTER | Graphics.HCENTER);
                        x += 20;
                    }
                    if (skill[1] > 0) {
                        g.drawRegion(cursorImage, cursorImage.getWidth() / 2, 0, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, x, y, Graphics.VCENTER | Graphics.HCENTER);
                        TextUtil.drawNumber(g, skill[1], x + cursorImage.getWidth() / 4, y + cursorImage.getHeight() / 4, arrowImage, 6, 8, Graphics.VCENTER | Graphics.HCENTER);
                        x += 20;
                    }
                    if (skill[2] > 0) {
                        g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, x, y, Graphics.VCENTER | Graphics.HCENTER);
                        TextUtil.drawNumber(g, skill[2], x + cursorImage.getWidth() / 4, y + cursorImage.getHeight() / 4, arrowImage, 6, 8, Graphics.VCENTER | Graphics.HCENTER);
                        x += 20;
                    }
                    if (skill[3] > 0) {
                        g.drawRegion(cursorImage, 0, cursorImage.getHeight() / 2, cursorImage.getWidth() / 2, cursorImage.getHeight() / 2, 0, x, y, Graphics.VCENTER | Graphics.HCENTER);
                        TextUtil.drawNumber(g, skill[3], x + cursorImage.getWidth() / 4, y + cursorImage.getHeight() / 4, arrowImage, 6, 8, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
            sy += 8;
            // positive: the active squad counters this one, negative: it is countered
            int bonus = adjacencyBonus(units[activeIndex].elements2, units[n].elements2);
            String prefix = "";
            // A bonus of 10 or more marks the target as countered by the active unit, -10 or less
            // as countering it; see adjacencyBonus.
            if (bonus >= 10) {
                prefix = "[克]";
            } else if (bonus <= -10) {
                prefix = "[被克]";
            }
            g.setColor(15987162);
            g.drawString(prefix + units[n].name + units[n].stats[0] + "\u7ea7",
                    Device.screenSize[0] >> 1, sy, Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(16773874);
            g.drawRect(Device.screenSize[0] - 40, 9, 37, 5);
            g.setColor(15626599);
            // 36-pixel bars: HP 45 of 90 fills 18 pixels.
            g.fillRect(Device.screenSize[0] - 40 + 1, 9 + 1,
                    units[n].stats[3] * 36 / units[n].stats[10], 4);
            TextUtil.drawNumber(g, units[n].stats[3], Device.screenSize[0] - 40 + 10, 9 + 2,
                    backgroundImage, backgroundImage.getWidth() / 14, backgroundImage.getHeight(),
                    Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(16773874);
            g.drawRect(Device.screenSize[0] - 40, 21, 37, 5);
            g.setColor(6793964);
            g.fillRect(Device.screenSize[0] - 40 + 1, 21 + 1,
                    units[n].stats[5] * 36 / units[n].stats[11], 4);
            TextUtil.drawNumber(g, units[n].stats[5], Device.screenSize[0] - 40 + 10,
                    21 + 2, backgroundImage,
                    backgroundImage.getWidth() / 14, backgroundImage.getHeight(),
                    Graphics.BOTTOM | Graphics.LEFT);
            // Cursor 50 pixels above the unit's drawn position, bobbing with blinkPhase.
            g.drawRegion(cursorIcon, 15, 0, 15, 15, 0, units[n].drawPos.x,
                    units[n].drawPos.y - 50 + blinkPhase,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Drawn only on screens at least 240 wide; narrower screens show the text without the bar.
     */
    private static void drawTopBar(Graphics g) {
        if (Device.screenSize[0] >= 240) {
            DrawUtil.drawButtonFrame(g, 0, 0, Device.screenSize[0],
                    TextUtil.lineHeight + 10, 1317669, 80, false);
        }
    }













	/**
	 * 检查指定范围内的所有单位是否都是待机状态
	 */
	private boolean allIdle(byte[] indices) {
		// A null list counts as idle, and null slots are skipped.
		if (indices != null)
			for (int i = 0; i < indices.length; i++)
				if (units[indices[i]] != null && units[indices[i]].state != 16)
					return false;
		return true;
	}

	/**
	 * 触屏事件分发 - 根据状态和操作类型分发到对应的按键处理逻辑
	 */
	public final void onTouch(int x, int y) {
		// Ignored until loadResources has set layout.
		if (layout == null)
			return;
		// The soft-key boxes are 30 by 30 at the panel's bottom-left and bottom-right corners,
		// starting 30 pixels above its bottom edge.
		int baseX = layout[0];
		int baseY = layout[1] + layout[3] - 30;
		int gap = layout[2];
		if (state == 0) {
			if (action == 2 || action == 3 || action == 4 || action == 5) {
				// On the models "E2" and "V8" the two boxes are mirrored, so the left box sends
				// SOFT_RIGHT and the right box sends SOFT_LEFT.
				if (!Device.model.equals("E2") && !Device.model.equals("V8")) {
					// The pet panel's boxes sit 30 pixels higher, except on three listed models,
					// where the offset cancels that.
					if (action == 5) {
						int offset = 0;
						if (Device.model.equals("U5")
								|| Device.model.equals("N5800")
								|| Device.model.equals("W958C"))
							offset = 30;
						if (KeyInputHandler.isPointInRect(x, y, baseX, baseY - 30 + offset, 30, 30))
							this.handleKeyPress(KeyCodes.SOFT_LEFT);
						else if (KeyInputHandler.isPointInRect(x, y, baseX + gap - 30, baseY - 30 + offset, 30, 30))
							this.handleKeyPress(KeyCodes.SOFT_RIGHT);
					} else if (KeyInputHandler.isPointInRect(x, y, baseX, baseY, 30, 30))
						this.handleKeyPress(KeyCodes.SOFT_LEFT);
					else if (KeyInputHandler.isPointInRect(x, y, baseX + gap - 30, baseY, 30, 30))
						this.handleKeyPress(KeyCodes.SOFT_RIGHT);
				} else if (KeyInputHandler.isPointInRect(x, y, baseX, baseY, 30, 30))
					this.handleKeyPress(KeyCodes.SOFT_RIGHT);
				else if (KeyInputHandler.isPointInRect(x, y, baseX + gap - 30, baseY, 30, 30))
					this.handleKeyPress(KeyCodes.SOFT_LEFT);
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
					this.handleKeyPress(KeyCodes.SOFT_RIGHT);
		}
		if (state == 24) {
			if (!Device.model.equals("E2") && !Device.model.equals("V8")) {
				if (KeyInputHandler.isPointInRect(x, y, baseX, baseY, 30, 30))
					this.handleKeyPress(KeyCodes.SOFT_LEFT);
				else if (KeyInputHandler.isPointInRect(x, y, baseX + gap - 30, baseY, 30, 30))
					this.handleKeyPress(KeyCodes.SOFT_RIGHT);
			} else if (KeyInputHandler.isPointInRect(x, y, baseX, baseY, 30, 30))
				this.handleKeyPress(KeyCodes.SOFT_RIGHT);
			else if (KeyInputHandler.isPointInRect(x, y, baseX + gap - 30, baseY, 30, 30))
				this.handleKeyPress(KeyCodes.SOFT_LEFT);
		} else if (state == 25) {
			// Defeat screen: some models get their own rectangles before the hit test; the rest
			// keep the defaults.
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
				this.handleKeyPress(KeyCodes.SOFT_LEFT);
			else if (KeyInputHandler.isPointInRect(x, y,
					defendArea[0], defendArea[1], defendArea[2],
					defendArea[3]))
				this.handleKeyPress(KeyCodes.SOFT_RIGHT);
		}
	}

	/**
	 * 重置所有单位状态 - 清除待机、重置精灵帧、恢复HP
	 */
	private void resetUnits() {
		// Returns each unit to idle pose at its home position.
		for (int i = 0; i < units.length; i++)
			if (units[i] != null) {
				units[i].idle = false;
				units[i].sprite.setAction(0);
				units[i].setPosition(units[i].homePos);
			}
	}

	/**
	 * 初始化单个战斗单位 - 加载精灵、动画、技能、装备等数据
	 */
	private void initUnit(int index) {
		// Rebuilds one party slot for a pet brought in during the fight, following the partner
		// path of initTeam without portrait or cut-in.
		units[index] = new Unit();
		units[index].name = actors[index].name;
		units[index].index = index;
		units[index].typeId = actors[index].roleId;
		units[index].serial = actors[index].serial;
		units[index].sprite = new AnimPlayer();
		units[index].sprite = DrawUtil.loadFrameAnim(
				actors[index].roleId, true);
		if (units[index].sprite.getFrameCount(2) > 1)
			units[index].moveType = 0;
		else
			units[index].moveType = 1;
		units[index].width = units[index].sprite.getFrameData(0, 0, 0)[2];
		units[index].height = units[index].sprite.getFrameData(0, 0, 0)[3];
		String attackText = TextUtil.between(
				attackScript, "attackDefault:", "attackDefaultEnd");
		String effectText = TextUtil.findValue(attackText, "actEffect");
		String frameText = TextUtil.findValue(attackText, "frame");
		units[index].hitFrames = TextUtil.parseShorts(frameText, ",");
		units[index].attackAnim = new AnimPlayer();
		units[index].attackAnim.load(effectText, 1);
		units[index].defenseAnim = new AnimPlayer();
		units[index].defenseAnim.load("/ft/defense.av", 1);
		units[index].poisonAnim = new AnimPlayer();
		units[index].poisonAnim.load("/ft/zhongdu.av", 1);
		units[index].confuseAnim = new AnimPlayer();
		units[index].confuseAnim.load("/ft/zhunluan.av", 1);
		units[index].stunAnim = new AnimPlayer();
		units[index].stunAnim.load("/ft/zhongyun.av", 1);
		for (int i = 0; i < 6; i++)
			if (actors[index].equipment != null
					&& actors[index].equipment[i] != null)
				units[index].bonusPower += (short) (actors[index].equipment[i].attack + actors[index].equipment[i].defense);
		// Unit 1 stands at position 0, as in initTeam, where the hero (unit 0) takes position 1.
		// calcHitPoint reads these as the unit's position.
		if (index == 1) {
			units[index].homePos.x = attackValues[0];
			units[index].homePos.y = baseMp[0];
		} else {
			units[index].homePos.x = attackValues[index];
			units[index].homePos.y = baseMp[index];
		}
		units[index].drawPos.x = units[index].homePos.x;
		units[index].drawPos.y = units[index].homePos.y;
		units[index].active = true;
		Vector skillIdList = new Vector();
		Vector skillList = new Vector();
		units[index].skills = null;
		units[index].skillIds = null;
		// Ids found in bannedSkills are dropped. skillIdList and skillList are filled together, so
		// they stay index-aligned. Id 7 sets hasSkill7 even when that id is dropped.
		for (int i = 0; actors[index].skillIds != null
				&& i < actors[index].skillIds.length; i++) {
			if (!TextUtil.contains(bannedSkills,
					actors[index].skillIds[i])) {
				skillIdList.addElement(new Short(
						actors[index].skillIds[i]));
				skillList.addElement(actors[index].skills[i]);
			}
			if (actors[index].skillIds[i] == 7)
				units[index].hasSkill7 = true;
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
		units[index].elements = new byte[4];
		units[index].elements2 = new byte[4];
		// elements holds 4 entries, the size of the unit's elements.
		for (int i = 0; i < actors[index].elements.length; i++) {
			units[index].elements[i] = actors[index].elements[i];
			units[index].elements2[i] = actors[index].elements[i];
		}
		// Ability 46 on the hero raises the new unit's attack, defense, speed, HP and MP by 5%:
		// stats[12] of 60 gives 63.
		int bonus = 0;
		if (units[0].skillIds != null
				&& TextUtil.contains(units[0].skillIds, 46))
			bonus = 5;
		for (int i = 0; i < actors[index].stats.length; i++)
			units[index].stats[i] = actors[index].stats[i];
		units[index].attack = actors[index].stats[12]
				* (bonus + 100) / 100;
		units[index].defense = actors[index].stats[13]
				* (bonus + 100) / 100;
		units[index].speed = actors[index].stats[14]
				* (bonus + 100) / 100;
		if (GameState.statScale > 0) {
			units[index].attack *= GameState.statScale;
			units[index].defense *= GameState.statScale;
			units[index].speed *= GameState.statScale;
		}
		units[index].attack += equipmentBonus(units[index]);
		// Battle HP and MP take the 5% too, so HP may start above stats[3].
		units[index].hp = units[index].stats[3]
				* (bonus + 100) / 100;
		units[index].mp = units[index].stats[5]
				* (bonus + 100) / 100;
		// A new partner can raise battleFlag to 3 through the hero's abilities.
		if (index != 0)
			checkCommanderSkill(units[0], units[index]);
	}

	/**
	 * 加载图片资源 - 加载战场UI所需的图标和图片
	 */
	private void loadImages() {
		// Each image loads only when missing, so grantRewards and advanceBattleTurn can call this
		// again without reloading.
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
		// Example: from 10 to 20 with slots 10 and 11 dead returns 12; with no live enemy it
		// returns 9, one below the range.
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
		// Scans downward from from and stops above 9; from 19 with slots 18 and 19 dead returns
		// 17, and with none alive it returns from + 1.
		int found = -1;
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
		// Called when the active member's command is final. It stores cursor as that member's
		// target, then either hands the dial to the next partner who can act (actionType 7) or,
		// when none is left, starts enemy order choice (state 2) with the hero active. Sleeping
		// partners are skipped and confused ones get an attack on a random other live unit; action
		// returns to 0.
		int i;
		byte[] alive;
		byte[] targets;
		if (activeIndex == 0) {
			orders[activeIndex][2] = cursor;
			// Only the hero is alive: enemies choose next.
			if (countAlive(0, 10) == 1) {
				state = 2;
				activeIndex = 0;
				actionType = 0;
			} else if (countAlive(0, 10) > 1) {
				// alive lists the living partners with the hero removed.
				alive = TextUtil.removeValue(
						alive = collectAlive(0, 10), 0);
				if (alive.length == 1)
					if (units[alive[0]] != null
							&& units[alive[0]].sleepTurns > 0) {
						state = 2;
						activeIndex = 0;
						actionType = 0;
					} else if (units[alive[0]] != null
							&& units[alive[0]].confuseTurns > 0) {
						// A follower with confuseTurns > 0 attacks a random live unit other than
						// itself, which may be on either side. The player then makes no choice for
						// it.
						byte[] allAlive = collectAlive(0, units.length);
						orders[alive[0]][1] = 1;
						targets = TextUtil.removeValue(allAlive,
								alive[0]);
						// The random pick indexes targets, the live units other than the confused
						// partner, on either side.
						i = DrawUtil.randomInt(0, targets.length);
						orders[alive[0]][2] = targets[i];
						state = 2;
						activeIndex = 0;
						actionType = 0;
					} else {
						activeIndex = alive[0];
						actionType = 7;
						cursor = nextLiveIndex(10, 20);
					}
				else if (alive.length == 2)
					if (units[alive[0]] != null
							&& units[alive[0]].sleepTurns > 0) {
						if (units[alive[1]] != null
								&& units[alive[1]].sleepTurns > 0) {
							state = 2;
							activeIndex = 0;
							actionType = 0;
						} else if (units[alive[1]] != null
								&& units[alive[1]].confuseTurns > 0) {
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
							&& units[alive[0]].confuseTurns > 0) {
						byte[] allAlive = collectAlive(0, units.length);
						orders[alive[0]][1] = 1;
						targets = TextUtil.removeValue(
								allAlive, alive[0]);
						i = DrawUtil.randomInt(0, targets.length);
						orders[alive[0]][2] = targets[i];
						if (units[alive[1]] != null
								&& units[alive[1]].sleepTurns > 0) {
							state = 2;
							activeIndex = 0;
							actionType = 0;
						} else if (units[alive[1]] != null
								&& units[alive[1]].confuseTurns > 0) {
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
			// After partner 1, partner 2 may still choose; any other active slot ends the party's
			// choice.
			if (activeIndex == 1 && units[2] != null && !units[2].dead) {
				if (units[2].sleepTurns > 0) {
					state = 2;
					activeIndex = 0;
				} else if (units[2].confuseTurns <= 0) {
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
		action = 0;
	}

	/**
	 * 释放所有资源
	 */
	public final void release() {
		// Drops sprites and units and clears the four menus; leaveBattle calls it before the scene
		// lets this screen go.
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null)
				units[i].sprite = null;
			units[i] = null;
		}
		if (petMenu != null) {
			petMenu.clear();
			petMenu = null;
		}
		if (skillMenu != null) {
			skillMenu.clear();
			skillMenu = null;
		}
		if (itemMenu != null) {
			itemMenu.clear();
			itemMenu = null;
		}
		if (levelMenu != null) {
			levelMenu.clear();
			levelMenu = null;
		}
		animPlayer = null;
	}

	/**
	 * 战斗结束 - 准备结算提示和资源并切换到战斗信息显示状态
	 */
	public final void startBattle() {
		// Defeat: plays the defeat track, prepares penalty lines for non-story fights, writes
		// stats and skills back, rebuilds the party from the hero and remaining pets, and shows
		// the defeat pages (state 25).
		playMusic(2);
		// Only a battle that did not end with storyBattle set shows the two penalty lines.
		if (storyBattle)
			helpLines = null;
		else
			helpLines = new String[]{"金钱损失一半", "自动回村"};
		helpPage = 0;
		loadImages();
		syncUnitStats();
		syncSkillStats();
		// The party is set to the hero alone, then the hero is added as leader and each other
		// present actor as member.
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
		// Point where a mover stops beside the unit in the first slot: for a slot of 10 or more,
		// to its right by the second slot's width, otherwise to its left, on the first slot's row.
		// runTurn passes the target first and the attacker second; a target at x 60 in slot 12
		// with an attacker 40 wide gives x 100.
		Point result = new Point();
		System.out.println(
				"aimID::" + attackerIndex + "main::" + targetIndex);
		if (attackerIndex >= 10)
			result.x = units[attackerIndex].homePos.x + units[targetIndex].width;
		else
			result.x = units[attackerIndex].homePos.x - units[targetIndex].width;
		result.y = units[attackerIndex].homePos.y;
		return result;
	}




	/**
	 * Per-frame driver. It steps every active unit through its animation states (6 wind-up, 14
	 * approach, 1 strike, 2 damage shown, 15 return, 8 waiting on a counter, 13 and 16 combined
	 * attack, 5 and 10 skills, 9, 17 and 18 items and nets), then acts on the fight state: 2 enemy
	 * orders, 6 waiting for item and defend results, 3 the next queued action.
	 */
	public final void updateBattle() {

		if (Game.instance.frameCount % 3 == 0) {
			blinkPhase = (blinkPhase == 0) ? 3 : 0;
		}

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
			if (unit.state == 0) {
				continue;
			}

			// Wind-up ends on the last frame of action 1; a walker (moveType 0) gets a path to
			// targetPos, a teleporter only stops looping, then action 2 plays on the way.
			if (unit.state == 6) {
				if (unit.sprite.getFrame() >= unit.sprite.getFrameCount(1) - 1) {
					if (unit.moveType == 1) {
						unit.sprite.loop = false;
						unit.arrived = false;
					} else {
						Point from = unit.homePos;
						Point to = unit.targetPos;
						unit.heading = Pathfinder.angleTo(from.x, to.x);
						unit.path = Pathfinder.pathTo(from.x, from.y, to.x, to.y, unit.sprite.getFrameCount(2));
						unit.arrived = false;
					}
					Unit.playAnim(unit.sprite, 2, 0);
					unit.waitTicks = 0;
					unit.state = 14;
				}
			} else if (unit.state == 14) {
				// Walkers step along the path every third frame. Party units move left and stop
				// once within their width of targetPos; enemies move right and stop at targetPos
				// minus their width.
				if (unit.moveType == 0) {
					if (Game.instance.frameCount % 3 == 0) {
						unit.drawPos = Pathfinder.moveToward(unit.drawPos.x, unit.drawPos.y, unit.path[0], unit.path[1], unit.heading);
					}
					if (unit.index < 10) {
						if (unit.drawPos.x <= unit.targetPos.x + unit.width) {
							// A combined-attack member goes to state 13; the leader (comboMembers
							// set) also switches the fight to state 8 and starts its strike.
							if (unit.comboJoined) {
								unit.state = 13;
								if (unit.comboMembers != null) {
									Game.instance.scene.battle.state = 8;
									Unit.playAnim(unit.sprite, 3, 0);
								} else {
									Unit.playAnim(unit.sprite, 0, 0);
								}
							} else {
								if (unit.critical) {
									Game.instance.scene.battle.alertShown = true;
								}
								unit.state = 1;
								Unit.playAnim(unit.sprite, 3, 0);
							}
						}
					} else {
						if (unit.drawPos.x >= unit.targetPos.x - unit.width) {
							if (unit.comboJoined) {
								unit.state = 13;
								if (unit.comboMembers != null) {
									Game.instance.scene.battle.state = 8;
									Unit.playAnim(unit.sprite, 3, 0);
								} else {
									Unit.playAnim(unit.sprite, 0, 0);
								}

							} else {
								if (unit.critical) {
									Game.instance.scene.battle.alertShown = true;
								}

								unit.state = 1;
								Unit.playAnim(unit.sprite, 3, 0);
							}
						}
					}
				} else {
					// Mode 1 teleports instead of walking. waitTicks rises every third tick, so
					// the jump happens after about 21 ticks, to half of Device.screenSize[0] on the
					// target's row.
					if (unit.waitTicks > 6) {
						unit.sprite.loop = true;
						if (unit.comboJoined) {
							unit.state = 13;
							if (unit.comboMembers != null) {
								Game.instance.scene.battle.state = 8;
								Unit.playAnim(unit.sprite, 3, 0);
							} else {
								Unit.playAnim(unit.sprite, 0, 0);
							}

						} else {
							if (unit.critical) {
								Game.instance.scene.battle.alertShown = true;
							}
							Unit.playAnim(unit.sprite, 3, 0);
							unit.state = 1;
						}

						unit.waitTicks = 0;
						unit.drawPos.x = Device.screenSize[0] >> 1;
						unit.drawPos.y = Game.instance.scene.battle.units[unit.target].homePos.y;

					} else {
						if (Game.instance.frameCount % 3 == 0) {
							unit.waitTicks++;
						}

					}
				}
			}

			else if (unit.state == 1) {
				// Strike: when action 3 ends, a 50% chance marks an awake, ready, unmarked target
				// to hit back; the unit then returns to idle pose and state 2, where drawUnits
				// shows the damage.
				if (unit.sprite.getFrame() >= unit.sprite.getFrameCount(3) - 1) {
					if (!unit.marked) {
						// the target may get a follow-up hit by chance
						if (Game.instance.scene.battle.units[unit.target].ready
								&& !Game.instance.scene.battle.units[unit.target].marked
								&& unit.confuseTurns == 0
								&& unit.sleepTurns == 0
								&& 50 > DrawUtil.randomRange(
										1, 100)) {

							Game.instance.scene.battle.units[unit.target].marked = true;
						}
					}
					unit.done = true;
					if (unit.moveType == 0) {
						unit.clearState();
					}
					Unit.playAnim(unit.sprite, 0, 0);
					unit.arrived = false;
					if (unit.sprite.getFrame() <= unit.hitFrames.length) {
						unit.step = 0;
						unit.hitEffectShown = true;
					}


					unit.state = 2;
				} else {
					if (unit.sprite.getFrame() <= unit.hitFrames.length) {
						continue;
					}
					for (int j = 0; j < unit.hitFrames.length; j++) {
						if (unit.sprite.getFrame() == unit.hitFrames[j]) {
							unit.hitEffectShown = true;
							break;
						}
					}
				}
			}

			else if (unit.state == 8) {
				// Waits for the counter-attacker to return to state 0, then commits this unit's
				// damage, killing it at 0 HP.
				if (Game.instance.scene.battle.units[unit.target].state == 0) {
					Game.instance.scene.battle.units[unit.target].marked = false;

					Unit.playAnim(unit.sprite, 0, 0);
					unit.stats[3] = unit.hp;

					if (unit.stats[3] <= 0) {
						unit.stats[3] = 0;
						unit.hp = 0;
						unit.dead = true;
						unit.sprite.loop = false;
						unit.state = 128;
					} else {
						unit.state = 0;
					}
				}
			}

			else if (unit.state == 15) {
				// Returning home: walkers move back until within half their width of homePos,
				// teleporters jump back after the same wait as on the way out.
				if (!unit.arrived) {
					if (unit.moveType == 0) {
						if (Game.instance.frameCount % 3 == 0) {
							unit.drawPos = Pathfinder.moveToward(unit.drawPos.x, unit.drawPos.y, unit.path[0], unit.path[1], unit.heading);
						}

						if (unit.index < 10) {
							if (unit.drawPos.x >= unit.homePos.x - unit.width / 2) {
								unit.arrived = true;
								Unit.playAnim(unit.sprite, 0, 0);
							}
						} else {
							if (unit.drawPos.x <= unit.homePos.x + unit.width / 2) {
								unit.arrived = true;
								Unit.playAnim(unit.sprite, 0, 0);
							}
						}
					} else {
						if (unit.waitTicks > 6) {
							unit.drawPos.x = unit.homePos.x;
							unit.drawPos.y = unit.homePos.y;
							unit.sprite.loop = true;
							unit.arrived = true;
							Unit.playAnim(unit.sprite, 0, 0);
							unit.waitTicks = 0;
						} else {
							if (Game.instance.frameCount % 3 == 0) {
								unit.waitTicks++;
							}

						}
					}
				}
				if (unit.arrived) {
					unit.drawPos.x = unit.homePos.x;
					unit.drawPos.y = unit.homePos.y;
					if (Game.instance.scene.battle.units[unit.target].marked) {
						// the target strikes back
						unit.state = 8;
						Unit.playAnim(
								Game.instance.scene.battle.units[unit.target].sprite,
								3, 0);
						// The counter is resolved at once through attack(), then the target walks
						// to this unit while it waits in state 8.
						Game.instance.scene.battle.units[unit.target].target = unit.index;
						Game.instance.scene.battle.attack(unit.target, unit.index);
						Game.instance.scene.battle.units[unit.target].targetPos = Game.instance.scene.battle
								.calcHitPoint(unit.index, unit.target);
						Game.instance.scene.battle.units[unit.target].state = 6;
						Game.instance.scene.battle.units[unit.target].sprite
								.setLoop(1);
						continue;
					} else {
						unit.drawPos.x = unit.homePos.x;
						unit.drawPos.y = unit.homePos.y;
						unit.state = 0;
						unit.effectDone = false;
					}
				}
			}

			else if (unit.state == 13) {
				// Combined-attack strike: the target shakes on hit frames, and the end of action 3
				// puts the member into state 16, which state 8 in drawScene waits for.
				if (unit.sprite.actionIndex() == 3) {
					if (unit.sprite.getFrame() >= unit.sprite.getFrameCount(3) - 1) {
						if (unit.sprite.getFrame() <= unit.hitFrames.length) {
							unit.hitEffectShown = true;
						}
						Unit.playAnim(unit.sprite, 0, 0);
						unit.state = 16;

					} else {
						if (unit.sprite.getFrame() <= unit.hitFrames.length) {
							continue;
						}
						for (int j = 0; j < unit.hitFrames.length; j++) {
							if (unit.sprite.getFrame() == unit.hitFrames[j]) {
								// shake the target on each hit frame
								if (Game.instance.frameCount % 2 == 0) {
									Game.instance.scene.battle.units[unit.target].drawPos.x = Game.instance.scene.battle.units[unit.target].homePos.x - 4;
								} else {
									Game.instance.scene.battle.units[unit.target].drawPos.x = Game.instance.scene.battle.units[unit.target].homePos.x + 4;
								}

								unit.hitEffectShown = true;
								break;
							}
						}
					}
				}
			}

			else if (unit.state == 5) {
				// Skill cast: when action 4 ends the unit is done, one repeat is used up from
				// buffLeft, and the effects play in state 10.
				if (unit.casting) {
					if (unit.sprite.getFrame() >= unit.sprite.getFrameCount(4) - 1) {

						Unit.playAnim(unit.sprite, 0, 0);
						unit.done = true;
						if (unit.buffLeft > 0)
							unit.buffLeft--;
						unit.state = 10;
					}
				}
			}

			else if ((unit.state == 9) || (unit.state == 17) || (unit.state == 18)) {
				// Items, supports and nets wait for action 5 (action 4 for nets) to end; drawScene
				// then shows the results.
				if (!unit.done) {
					if (unit.state == 18) {
						if (unit.sprite.getFrame() >= unit.sprite
								.getFrameCount(4) - 1) {
							Unit.playAnim(unit.sprite, 0, 0);

							unit.done = true;

						}
					} else {
						if (unit.sprite.getFrame() >= unit.sprite
								.getFrameCount(5) - 1) {
							Unit.playAnim(unit.sprite, 0, 0);
							unit.done = true;
						}
					}

				}
			}

			else if (unit.state == 10) {
				// After the effects: with repeats left and a live target the unit attacks again
				// and recasts (state 5), otherwise it returns to idle.
				if (unit.done && unit.effectDone) {
					unit.effectDone = false;
					if (unit.done) {
						// scouting skill: records the target's pet once
						if (unit.skillId == 39) {
							if (!TextUtil.contains(
									GameState.discoveredPets,
									Game.instance.scene.battle.units[unit.target].typeId)) {

								GameState.discoveredPets = TextUtil.appendShort(
										GameState.discoveredPets,
										Game.instance.scene.battle.units[unit.target].typeId);

								Game.instance.scene.battle.state = 5;
							} else {
								Game.instance.showMessage("已有该宠侦查无效", 8);
							}
						}

						unit.done = false;
						if (!Game.instance.scene.battle.canAct) {
							Game.instance.scene.battle.canAct = true;
						}
					}

					if (unit.buffLeft == 0) {
						unit.buffLeft = 0;
						unit.casting = false;
						unit.state = 0;
						continue;
					} else {
						if (Game.instance.scene.battle.units[unit.target].dead) {
							unit.buffLeft = 0;
							unit.casting = false;
							unit.state = 0;
							continue;
						} else {
							unit.casting = true;
							unit.setState(4, 0);
							Game.instance.scene.battle.attack(unit.index, unit.target);
							unit.state = 5;
						}
					}
				}

			}

		}

		// Enemy orders. Each enemy not null, not dead (128) and awake gets a row; a cooldown
		// forces an attack on a random party member.
		if (state == 2) {
			// enemy units choose their orders
			for (int i = 10; i < orders.length; i++) {

				if (units[i] == null) {
					continue;
				}
				if (units[i].state == 128) {
					continue;
				}

				if (units[i].sleepTurns != 0) {
					continue;
				}
				orders[i][0] = i;
				if (units[i].confuseTurns == 0) {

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
						int defendBelow = 0;
						int random = DrawUtil.randomRange(1, 100);
						int attackBelow,skillBelow;
						// Above half of stats[10] HP, random below 50 is a plain attack and below
						// 100 a skill, and defendBelow stays 0 so defending is never picked. Otherwise
						// below 20 attacks, below 80 uses a skill and below 100 defends.
						if (units[i].hp > (units[i].stats[10]/2) ) {
							attackBelow=50;
							skillBelow=100;
						} else {
							attackBelow=20;
							skillBelow=80;
							defendBelow=100;
						}
						if (random < attackBelow) {
							byte[] temp = collectAlive(0, 10);
							orders[i][1] = 1;

							if (temp.length > 1) {
								int tt = DrawUtil.randomInt(0, temp.length);
								orders[i][2] = temp[tt];
							} else {
								orders[i][2] = temp[0];
							}
						} else if (random < skillBelow) {

							// Skill choice: a random skill and the highest level under its
							// skillLevels entry whose MP cost fits. Side 0 targets itself; side 1
							// heals itself below a third of max HP, else a weak ally, else itself;
							// side 2 picks a random party member. No affordable level falls back
							// to an attack.
							if (units[i].skillIds != null) {

								int tt = DrawUtil.randomInt(0,
										units[i].skillIds.length);
								orders[i][3] = units[i].skillIds[tt];

								int value=-1;

								int skillIdx = GameState.skillIndexOf(units[i].skillIds[tt]);

								int maxLevel = units[i].skillLevels[tt];

								// highest skill level the unit can use
								for (int j = 0; j < maxLevel; j++) {

									if ((SkillData.mpCosts[skillIdx][j] <= (units[i].mp))) {
										value=j;
									}
								}

								// Column 4 stores level + 1 because levels start at 1 there.
								if (value != -1) {
									orders[i][1] = 4;
									orders[i][4] = value+1;
									if (SkillData.sides[skillIdx] == 0) {
										orders[i][2] = i;

									} else if (SkillData.sides[skillIdx] == 1) {
										if (SkillData.ranges[skillIdx] == 1) {
											byte[] temp;
											if ((temp = collectAlive(10,20)) == null) {
												continue;
											}

											if (temp.length > 1) {
												for (int k = 0; k < temp.length; k++) {
													if (units[i].hp < (units[i].stats[10]/3)) {
														Log.print("优先给自己加血");
														orders[i][2] = i;
														break;
													} else if (units[temp[k]].hp < (units[temp[k]].stats[10]/3)) {
														Log.print("给"+temp[k]+"号队友加血");
														orders[i][2] = temp[k];
														break;
													}
													Log.print("只能给自己加血了");

													orders[i][2] = i;

												}
											} else {
												Log.print("给自己加血");
												orders[i][2] = temp[0];
											}

										}
									} else {
										if (SkillData.sides[skillIdx] == 2) {
											if (SkillData.ranges[skillIdx] == 1) {
												byte[] temp;
												if ((temp = collectAlive(0,10)) == null) {
													continue;
												}
												if (temp.length > 1) {
													int pick = DrawUtil.randomInt(0,temp.length);
													orders[i][2] = temp[pick];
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
									Log.print(temp,"333temp=");

									Log.print("333downOrderCollect[i][COLLECT_TYPE.TYPE_TARGET]="+ orders[i][2]);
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
								Log.print(temp, "444temp=");
								Log.print("444downOrderCollect[i][COLLECT_TYPE.TYPE_TARGET]="+ orders[i][2]);
							}
						} else if (random < defendBelow) {
							orders[i][1] = 2;
						}
					}

				} else {
					// a confused unit may hit anyone but itself
					byte[] temp = collectAlive(0,20);
					byte[] others=TextUtil.removeValue(temp, i);
					orders[i][1] = 1;
					if (others.length > 1) {
						int tt = DrawUtil.randomInt(0, others.length);
						orders[i][2] = others[tt];
					} else {
						orders[i][2] = others[0];
					}
					System.out.println("aaaa混亂目標"+i+"   "+orders[i][2]);
				}

			}
			// When any row holds defend or item, or the active unit's skill is 39, defends and
			// items resolve now: defenders enter state 3 with defending set, item users state 9
			// and the item applies through GameState.applySkill; the fight goes to state 6.
			// Otherwise it goes straight to state 3.
			if (hasStunSkill()) {
				for (int i = 0; i < orders.length; i++) {
					int order = orders[i][1];
					if (order == 2) {
						orders[i][1] = -1;
						Log.print("6currentId="+currentId+",order="+orders[currentId][1]);
						units[orders[i][0]].defending = true;
						units[orders[i][0]].state = 3;
					} else if (order == 6) {
						if (i == 0) {
							// Using an item fills the hero's gauge like a hit on a party slot: 2 +
							// 2 * battleFlag points, capped at 100.
							int ot = 2 + battleFlag * 2;
							units[activeIndex].stats[16] += ot;
							if (units[activeIndex].stats[16] > 100) {
								units[activeIndex].stats[16] = 100;
							}
						}
						orders[i][1] = -1;
						Log.print("7currentId="+currentId+",order="+orders[currentId][1]);
						if (units[orders[i][2]] == null) {

							if (i > 9) {
								if (units[i].target > 9) {
									units[i].target = i;
								}
							} else if (i < 9) {
								units[i].target = i;
							}

						} else {

							units[i].target = orders[i][2];
						}
						units[i].state = 9;
						units[i].setState(5, 0);
						GameState.applySkill(units[units[i].target], actionTable[itemMenu.selectedIndex()][0]);
					}
				}
				state = 6;
			} else {
				state = 3;
			}
			Log.print(queue,"222queue=");
			// The first row of queue acts first.
			currentId = queue[0][0];

		} else if (state == 6) {

			// State 6 ends when every present unit is dead or idle.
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
			// Runs the queue one action at a time until the round ends.
			runTurn();
		}

	}




	/**
	 * Keys of the fight: the command dial (state 0, sub-state action), the dialog (4), the scout
	 * panel (5), the result pages (24) and the defeat text (25).
	 */
	public final void handleKeyPress(int key) {
		// ok is fire or the left soft key, back the right soft key; left and right act as up and
		// down.
		boolean ok = key == Canvas.FIRE || key == KeyCodes.SOFT_LEFT;
		boolean back = key == KeyCodes.SOFT_RIGHT;
		boolean up = key == Canvas.UP || key == Canvas.LEFT;
		boolean down = key == Canvas.DOWN || key == Canvas.RIGHT;
		if (state == 4) {
			if (ok) {
				// Each press shows the next line; after the last the dialog closes and command
				// choice starts with battle music.
				if (dialogVec.lineIndex < dialogVec.lines.length - 1) {
					dialogVec.nextLine();
				} else {
					dialogVec.visible = false;
					state = 0;
					action = 0;
					playMusic(0);
				}
			}
			return;
		}
		if (state == 5) {
			if (ok || back) state = 3;
			return;
		}
		if (state == 24) {
			// Page 0 scrolls while lines are hidden, so with 10 lines scrollIndex runs 0 to 3. ok
			// moves from page 0 to 1, from 1 to 2 when someone levelled up, then through each
			// level-up, then leaves the fight as won.
			if (resultPage == 0 && itemMessages != null && up && scrollIndex > 0) {
				scrollIndex--;
			} else if (resultPage == 0 && itemMessages != null && down && scrollIndex + 7 < itemMessages.length) {
				scrollIndex++;
			} else if (ok) {
				if (resultPage == 0) {
					resultPage = 1;
				} else if (resultPage == 1 && levelUps.size() > 0) {
					resultPage = 2;
					levelUpIndex = 0;
				} else if (resultPage == 2 && levelUpIndex < levelUps.size() - 1) {
					levelUpIndex++;
				} else {
					leaveBattle(true);
				}
			}
			return;
		}
		if (state == 25) {
			if (ok || back) {
				// Defeat lines page forward; after the last, or at once for story fights, the
				// fight is left as lost.
				if (helpLines != null && helpPage < helpLines.length - 1) {
					helpPage++;
				} else {
					leaveBattle(false);
				}
			}
			return;
		}
		// Command keys are ignored outside state 0 and while a summon or retreat animation plays.
		if (state != 0 || actionPending) return;
		int ai = activeIndex;
		switch (action) {
		case 0:
			// The hero's dial holds 0 to 6 and a partner's 7 to 10, wrapping both ways: up from 0
			// gives 6 for the hero, up from 7 gives 10 for a partner.
			int first = ai == 0 ? 0 : 7;
			int count = ai == 0 ? 7 : 4;
			if (up) {
				actionType = first + (actionType - first + count - 1) % count;
			} else if (down) {
				actionType = first + (actionType - first + 1) % count;
			} else if (ok) {
				chooseCommand(ai);
			}
			break;
		case 1:
		case 21:
			if (up) {
				// The target cursor wraps within enemy slots 10 to 19 and skips dead or empty
				// ones.
				cursor = prevLiveIndex(cursor - 1 < 10 ? 19 : cursor - 1, 10);
			} else if (down) {
				cursor = nextLiveIndex(cursor + 1 > 19 ? 10 : cursor + 1, 20);
			} else if (ok) {
				// Action 21 keeps the skill or net order already stored, so only a plain attack
				// writes command 1.
				if (action == 1) orders[ai][1] = 1;
				decideAction();
			} else if (back) {
				// Back from the enemy target: to the dial for an attack, the item list for a net,
				// the level list for a skill.
				action = action == 1 ? 0 : orders[ai][1] == 8 ? 4 : 3;
			}
			break;
		case 2:
			if (up) {
				skillMenu.prev();
			} else if (down) {
				skillMenu.next();
			} else if (ok) {
				int skill = skillMenu.idAt(skillMenu.selectedIndex());
				levelMenu = new LicenseCheck(layout[0] + 10, layout[1] + 30, layout[2] - 20, layout[3] - 80);
				CardPanel levels = new CardPanel((byte) 1, new int[][]{{0xffffff, 0}, {0xffd040, 0}});
				// Levels offered run from 1 to the skill level (1 without skillLevels), capped by
				// the cost table's length; skillLevels is read at the menu position.
				int level = units[ai].skillLevels == null ? 1 : units[ai].skillLevels[skillMenu.selectedIndex()];
				for (int l = 1; l <= level && l <= SkillData.mpCosts[skill].length; l++) {
					levels.add(l + "级");
					levelMenu.itemIds = TextUtil.appendInt(levelMenu.itemIds, l);
				}
				levels.setBounds(layout[0] + 10, layout[1] + 30, layout[2] - 20, layout[3] - 80);
				levelMenu.addColumn(levels);
				action = 3;
			} else if (back) {
				action = 0;
			}
			break;
		case 3:
			if (up) {
				levelMenu.prev();
			} else if (down) {
				levelMenu.next();
			} else if (ok) {
				// idAt gives the skill table index, and SkillData.ids maps it back to the skill id
				// stored in the order.
				int skill = skillMenu.idAt(skillMenu.selectedIndex());
				int id = SkillData.ids[skill];
				int level = levelMenu.selectedIndex();
				// Not enough MP keeps the level list open with a message.
				if (SkillData.mpCosts[skill][level] > units[ai].mp) {
					Game.instance.showMessage("气力不足", 10);
					return;
				}
				orders[ai][1] = 4;
				orders[ai][3] = id;
				orders[ai][4] = level + 1;
				// Side 0 targets the caster at once, side 1 opens the ally cursor, any other side
				// the enemy cursor.
				if (SkillData.sides[skill] == 0) {
					cursor = ai;
					decideAction();
				} else if (SkillData.sides[skill] == 1) {
					allySlot = ai;
					action = 41;
				} else {
					cursor = nextLiveIndex(10, 20);
					action = 21;
				}
			} else if (back) {
				action = 2;
			}
			break;
		case 4:
			if (up) {
				itemMenu.prev();
			} else if (down) {
				itemMenu.next();
			} else if (ok) {
				// The chosen index is kept in difficulty; capture in drawScene and item use in
				// updateBattle read the selection through itemMenu.
				difficulty = (byte) itemMenu.selectedIndex();
				orders[ai][3] = actionTable[itemMenu.selectedIndex()][0];
				if (GameState.isNet(orders[ai][3])) {
					// A net, an item that only a battle may use, is thrown at an enemy: the
					// capture order.
					orders[ai][1] = 8;
					cursor = nextLiveIndex(10, 20);
					action = 21;
				} else {
					orders[ai][1] = 6;
					allySlot = ai;
					action = 41;
				}
			} else if (back) {
				action = 0;
			}
			break;
		case 41:
			if (up || down) {
				for (int i = 1; i <= 3; i++) {
					// down tries the slots after allySlot and up those before it, modulo 3, taking
					// the first present and alive one; from 0 with slot 1 empty, down reaches 2.
					int slot = (allySlot + (down ? i : 3 - i)) % 3;
					if (units[slot] != null && !units[slot].dead) {
						allySlot = slot;
						break;
					}
				}
			} else if (ok) {
				cursor = allySlot;
				decideAction();
			} else if (back) {
				action = orders[ai][1] == 6 ? 4 : 3;
			}
			break;
		case 5:
			if (up) {
				petMenu.prev();
				showPet();
			} else if (down) {
				petMenu.next();
				showPet();
			} else if (ok) {
				// Deployed pets and pets with stats[1] at 0 or less are refused with a message.
				Actor pet = captured[petMenu.selectedIndex()];
				if (pet.deployed) {
					Game.instance.showMessage("该宠物已出战", 10);
				} else if (pet.stats[1] <= 0) {
					Game.instance.showMessage("该宠物无法出战", 10);
				} else {
					savedPetIndex = petMenu.selectedIndex();
					cursorIndex = 0;
					action = 51;
				}
			} else if (back) {
				action = 0;
			}
			break;
		case 51:
			if (up || down) {
				// Only slot choices 0 and 2 exist, so up and down just toggle.
				cursorIndex = cursorIndex == 0 ? 2 : 0;
			} else if (ok) {
				playSummon();
			} else if (back) {
				action = 5;
			}
			break;
		case 66:
			if (ok) {
				playSummon();
			} else if (back) {
				action = 0;
			}
			break;
		}
	}

	/** The command picked on the dial: 0-6 the hero's, 7-10 the partner's. */
	private void chooseCommand(int ai) {
		switch (actionType) {
		case 0:
		case 7:
			cursor = nextLiveIndex(10, 20);
			action = 1;
			break;
		case 1:
		case 8:
			orders[ai][1] = 2;
			decideAction();
			break;
		case 2:
		case 9:
			if (units[ai].skillIds == null) {
				Game.instance.showMessage("没有技能", 10);
				return;
			}
			// skillMenu stores skill table indices, not ids, as its item ids.
			skillMenu = new LicenseCheck(layout[0] + 10, layout[1] + 30, layout[2] - 20, layout[3] - 80);
			CardPanel names = new CardPanel((byte) 1, new int[][]{{0xffffff, 0}, {0xffd040, 0}});
			for (int i = 0; i < units[ai].skillIds.length; i++) {
				names.add(SkillData.names[GameState.skillIndexOf(units[ai].skillIds[i])]);
				skillMenu.itemIds = TextUtil.appendInt(skillMenu.itemIds, GameState.skillIndexOf(units[ai].skillIds[i]));
			}
			names.setBounds(layout[0] + 10, layout[1] + 30, layout[2] - 20, layout[3] - 80);
			skillMenu.addColumn(names);
			action = 2;
			break;
		case 3:
			// The list is rebuilt each time so counts are current; an empty inventory shows a
			// message instead.
			filterBattleItems();
			if (actionTable == null) {
				Game.instance.showMessage("没有可用物品", 10);
				return;
			}
			itemMenu = new LicenseCheck(layout[0] + 10, layout[1] + 30, layout[2] - 20, layout[3] - 80);
			CardPanel items = new CardPanel((byte) 1, new int[][]{{0xffffff, 0}, {0xffd040, 0}});
			NumberRow counts = new NumberRow((byte) 0, 10, null);
			for (int i = 0; i < actionTable.length; i++) {
				items.add(GameState.itemNames[GameState.itemIndexOf(actionTable[i][0])]);
				counts.add(String.valueOf(actionTable[i][1]));
				itemMenu.itemIds = TextUtil.appendInt(itemMenu.itemIds, GameState.itemIndexOf(actionTable[i][0]));
			}
			items.setBounds(layout[0] + 10, layout[1] + 30, layout[2] - 70, layout[3] - 80);
			counts.setBounds(layout[0] + layout[2] - 60, layout[1] + 30, 50, layout[3] - 80);
			itemMenu.addColumn(items);
			itemMenu.addColumn(counts);
			action = 4;
			break;
		case 4:
			captured = GameState.loadCaptured();
			if (captured == null) {
				Game.instance.showMessage("没有宠物", 10);
				return;
			}
			petMenu = new LicenseCheck(layout[0], layout[1], layout[2], layout[3]);
			CardPanel pets = new CardPanel((byte) 1, new int[][]{{0xffffff, 0}, {0xffd040, 0}});
			for (int i = 0; i < captured.length; i++) pets.add(captured[i].name);
			petMenu.addColumn(pets);
			showPet();
			action = 5;
			break;
		case 5:
			// Dial entry 5 opens purchase menu 8.
			ResourceLoader.loadConfig("/bin/smsmenu.bin");
			Game.instance.scene.screen.startPurchase(8);
			break;
		case 6:
			if (storyBattle) {
				Game.instance.showMessage("无法逃跑", 10);
			} else {
				// Fled: no rewards, and the script that started the fight ends here.
				resetAllUnits();
				syncUnitStats();
				Game.instance.scene.hitTester.script = null;
				leaveBattle(true);
			}
			break;
		// Partner entry 10 asks to withdraw; ok then plays the retreat animation. Entries 7 to 9
		// share the hero's attack, defend and skill cases.
		case 10:
			action = 66;
			break;
		}
	}

	/** The portrait of the pet picked in the pet list. */
	private void showPet() {
		animPlayer = DrawUtil.loadFrameAnim(captured[petMenu.selectedIndex()].speciesId, true);
	}

	/** A pet comes in (action 51) or leaves (66): handleAnimEnd ends it on the last frame. */
	private void playSummon() {
		// hitAnim does not loop, so handleAnimEnd can detect its last frame.
		hitAnim = new AnimPlayer();
		hitAnim.load("/ft/tanshe.av");
		hitAnim.loop = false;
		actionPending = true;
	}

	/** Back to the world: the party is written back, the script goes on. */
	private void leaveBattle(boolean won) {
		// won is false only from the defeat pages, and the penalties apply only when helpLines
		// exist, that is, outside story fights.
		GameScene scene = Game.instance.scene;
		if (!won && helpLines != null) {
			// Lost: the fight's script ends here.
			scene.hitTester.script = null;
			GameState.gold /= 2;
			actors[0].stats[3] = actors[0].stats[10];
			actors[0].stats[5] = actors[0].stats[11];
		}
		updateActors(actors);
		// Every pet record is marked as not deployed after any fight.
		for (int i = 0; GameState.pets != null && i < GameState.pets.length; i++) GameState.pets[i].deployed = false;
		release();
		scene.battle = null;
		// Scene mode 5 goes back to 1 and the script handler resumes; a lost non-story fight first
		// moves to map 1 at 1.
		if (scene.mode == 5) {
			scene.mode = 1;
			if (!won && helpLines != null) scene.enterMap(1, 1);
			scene.hitTester.handle(0);
		}
	}

  /** Lost: the SMS revive is offered when it is on, outside a task fight; else the defeat pages. */
  private void handleDefeat() {
    if (!Game.instance.scene.hitTester.questMode && ResourceLoader.fullRestore) {
      ResourceLoader.loadConfig("/bin/smsmenu.bin");
      Game.instance.scene.screen.startPurchase(7);
      this.menuState = 1;
    } else {
      this.startBattle();
    }
  }

  /**
   * Resolves the unit at currentId from its orders row: attack, skill or net. The damage is
   * applied immediately and the unit's state then plays it out; once the unit is idle again (state
   * 0 or 3), counter moves to the next living unit in queue. Defeat and victory are checked at the
   * start and whenever the turn moves on.
   */
  private void runTurn() {
    // Unit 0 at state 128 loses the battle, or opens the SMS panel first when enabled. Quest
    // mode loses at once.
    if (this.units[0].state == 128) {
      this.resetUnits();
      this.resetAllUnits();
      if (Game.instance.scene.hitTester.questMode) {
        this.startBattle();
        return;
      }
      if (ResourceLoader.fullRestore) {
        ResourceLoader.loadConfig("/bin/smsmenu.bin");
        Game.instance.scene.screen.startPurchase(7);
        this.menuState = 1;
      } else {
        this.startBattle();
      }
      return;
    } else {
      if (allEnemiesDefeated()) {
        this.resetUnits();
        this.finishBattle();
        return;
      }
      // All queued units have acted, so advanceBattleTurn starts the next round.
      if (this.counter >= this.queue.length) {
        this.resetUnits();
        this.advanceBattleTurn();
        return;
      }

      // Dead units are hidden and their orders dropped before anything acts.
      for (int ii = 0; ii < this.units.length; ++ii) {
        if (this.units[ii] != null && this.units[ii].dead) {
          this.units[ii].sprite.visible = false;

          for (int iii = 1; iii < this.orders[ii].length; ++iii) {
            this.orders[ii][iii] = -1;
          }
        }
      }

      if (this.units[this.currentId] != null) {
        int order;
        byte[] idResult;
        int randomAction;
        if ((order = this.orders[this.currentId][1]) == 1 && this.units[this.currentId].sleepTurns == 0) {
          if (this.orders[this.currentId][2] != -1) {
            // a confused unit picks a random target other than itself
            if (this.units[this.currentId].confuseTurns != 0) {
              idResult = this.collectAlive(0, this.units.length);
              byte[] row = TextUtil.removeValue(idResult, this.currentId);
              if (row.length > 1) {
                randomAction = DrawUtil.randomInt(0, row.length);
                this.orders[this.currentId][2] = row[randomAction];
              } else {
                this.orders[this.currentId][2] = row[0];
              }
            }
            Log.print("位置1");
            // A dead target is replaced by a random living unit on the same side.
            this.units[this.currentId].target = this.pickTarget(this.orders[this.currentId][2]);
            this.orders[this.currentId][2] = this.units[this.currentId].target;
            this.units[this.currentId].target = this.orders[this.currentId][2];
            this.units[this.currentId].targetPos = this.calcHitPoint(this.units[this.currentId].target, this.currentId);

            // Slots 0 to 8 roll for a critical hit against critRate; alwaysCrit forces it.
            if (this.currentId < 9) {
              if ((randomAction = DrawUtil.randomInt(1, 100)) <= this.units[this.currentId].critRate) {
                this.units[this.currentId].critical = true;
              }

              if (this.units[this.currentId].alwaysCrit) {
                this.units[this.currentId].critical = true;
              }
            }

            this.attack(this.currentId, this.units[this.currentId].target);

            // A confused unit hitting its own side plays a gongji1 effect on the target instead of
            // walking (state 5); hitting the other side it walks as usual (state 6).
            if (this.units[this.currentId].confuseTurns != 0) {
              byte[] targetidd;
              if (this.currentId > 9) {
                if (this.units[this.currentId].target > 9) {
                  this.units[this.currentId].moveToTarget = true;
                  targetidd = new byte[1];
                  targetidd[0] = (byte) this.units[this.currentId].target;
                  this.units[this.currentId].skillEffects = new AnimPlayer[1];
                  this.units[this.currentId].skillEffects[0] = new AnimPlayer();
                  this.units[this.currentId].skillEffects[0].load("/ft/gongji1.av", 1);
                  this.units[this.currentId].targets = targetidd;
                  this.units[this.currentId].state = 5;
                  System.out.println("敵方中混亂currentId：："+this.currentId+"混亂攻擊目標：："+this.units[this.currentId].target);
                  this.units[this.currentId].sprite.setAction(4);
                } else {
                  this.units[this.currentId].state = 6;
                  this.units[this.currentId].sprite.setAction(1);
                }
              } else if (this.units[this.currentId].target < 10) {
                targetidd = new byte[1];
                targetidd[0] = (byte) this.units[this.currentId].target;
                this.units[this.currentId].skillEffects = new AnimPlayer[1];
                this.units[this.currentId].skillEffects[0] = new AnimPlayer();
                this.units[this.currentId].skillEffects[0].load("/ft/gongji1.av");
                this.units[this.currentId].targets = targetidd;
                this.units[this.currentId].moveToTarget = true;
                this.units[this.currentId].setState(4, 0);
                this.units[this.currentId].state = 5;
              } else {
                this.units[this.currentId].state = 6;
                this.units[this.currentId].sprite.setAction(1);
              }
            } else {
              this.units[this.currentId].state = 6;
              this.units[this.currentId].sprite.setAction(1);
            }

            this.orders[this.currentId][1] = -1;
            this.orders[this.currentId][2] = -1;
          }
        } else if (order == 4 && this.units[this.currentId].sleepTurns == 0) {
          int skillIndex;
          if (this.orders[this.currentId][3] != -1) {
            if (this.units[this.currentId].confuseTurns == 0) {
              // skill 39 is the combined attack of all able party members
              if (this.orders[this.currentId][3] == 39) {
                byte[] attackers = this.collectAttackers();
                this.units[this.currentId].comboMembers = attackers;
                this.units[this.currentId].target = this.orders[this.currentId][2];
                Log.print(attackers, "合擊");
                Log.print(this.orders, "指令");
                this.applyGroupAttack(attackers, this.orders[this.currentId][2]);

                // Each attacker is a row index into orders, and column 0 of that row gives the
                // unit id. Living members take the leader's target, get their own targetPos, and
                // have their orders cleared so they do not act again this turn.
                for (int index = 0; index < attackers.length; ++index) {
                  if (!this.units[this.orders[attackers[index]][0]].dead) {
                    this.units[this.orders[attackers[index]][0]].target = this.units[this.currentId].target;
                    this.units[this.orders[attackers[index]][0]].targetPos = this.calcHitPoint(this.units[this.currentId].target, this.orders[attackers[index]][0]);
                    this.units[this.orders[attackers[index]][0]].comboJoined = true;
                    this.units[this.orders[attackers[index]][0]].state = 6;
                    this.units[this.orders[attackers[index]][0]].sprite.setAction(1);
                    this.orders[this.orders[attackers[index]][0]][1] = -1;
                    this.orders[this.orders[attackers[index]][0]][2] = -1;
                    Log.print("2currentId=" + this.currentId + ",order=" + this.orders[this.currentId][1]);
                  }
                }

                this.units[this.currentId].comboMembers = TextUtil.removeValue(this.units[this.currentId].comboMembers, this.units[this.currentId].index);
              } else {
                // For side 1 skills a dead or empty target falls back to the caster; other skills
                // only need a present target.
                randomAction = GameState.skillIndexOf(this.orders[this.currentId][3]);
                if (SkillData.sides[randomAction] == 1) {
                  if (this.orders[this.currentId][2] != -1 && this.units[this.orders[this.currentId][2]] != null && !this.units[this.orders[this.currentId][2]].dead) {
                    this.units[this.currentId].target = this.orders[this.currentId][2];
                  } else {
                    this.units[this.currentId].target = this.currentId;
                  }
                } else if (this.orders[this.currentId][2] != -1 && this.units[this.orders[this.currentId][2]] != null) {
                  this.units[this.currentId].target = this.orders[this.currentId][2];
                } else {
                  this.units[this.currentId].target = this.currentId;
                }

                this.units[this.currentId].skillId = this.orders[this.currentId][3];
                this.castSkill(this.units[this.currentId], this.units[this.currentId].skillId, this.orders[this.currentId][4]);
                // Side 1 skills play in state 17; the rest in state 5, the hero casting in place
                // and other casters moving to the target.
                if (SkillData.sides[randomAction] == 1) {
                  this.units[this.currentId].setState(5, 0);
                  this.units[this.currentId].state = 17;
                } else if (this.units[this.currentId].index == 0) {
                  this.units[this.currentId].state = 5;
                } else {
                  this.units[this.currentId].moveToTarget = true;
                  this.units[this.currentId].setState(4, 0);
                  this.units[this.currentId].state = 5;
                }

                // Only party skill use earns skill experience.
                if (this.units[this.currentId].skillId != 39 && this.currentId < 10) {
                  skillIndex = -1;

                  for (int index = 0; index < this.units[this.currentId].skills.length; ++index) {
                    if (this.units[this.currentId].skills[index].id == this.orders[this.currentId][3]) {
                      skillIndex = index;
                      break;
                    }
                  }

                  // using a skill gains it experience; a full bar raises its level
                  if (skillIndex != -1 && this.units[this.currentId].skills[skillIndex].level <= this.units[this.currentId].skills[skillIndex].maxLevel) {
                    // Gain equals the level used, doubled with doubleExp. At expNeeded a skill
                    // below maxLevel gains a level (up to 10) and next needs 2 * (level + 1)
                    // squared, so reaching level 3 needs 32.
                    byte levelUp = 0;
                    if (ResourceLoader.doubleExp) {
                      this.units[this.currentId].skills[skillIndex].exp += 2 * this.orders[this.currentId][4];
                    } else {
                      this.units[this.currentId].skills[skillIndex].exp += this.orders[this.currentId][4];
                    }

                    if (this.units[this.currentId].skills[skillIndex].exp >= this.units[this.currentId].skills[skillIndex].expNeeded) {
                      levelUp = (byte)(this.units[this.currentId].skills[skillIndex].level < this.units[this.currentId].skills[skillIndex].maxLevel ? 0 : 1);
                      if (levelUp == 0) {
                        levelUp = 1;
                      } else {
                        // At its top level the bar stays full and the level stays.
                        this.units[this.currentId].skills[skillIndex].exp = this.units[this.currentId].skills[skillIndex].expNeeded;
                        levelUp = 0;
                      }

                      if (levelUp != 0 && this.units[this.currentId].skills[skillIndex].level < 10) {
                        ++this.units[this.currentId].skills[skillIndex].level;
                        this.units[this.currentId].skills[skillIndex].exp = 0;
                        this.units[this.currentId].skills[skillIndex].expNeeded = (this.units[this.currentId].skills[skillIndex].level + 1) * (this.units[this.currentId].skills[skillIndex].level + 1) << 1;
                        int nameIndex = GameState.skillIndexOf(this.units[this.currentId].skills[skillIndex].id);
                        String message = SkillData.names[nameIndex] + "  " + (this.units[this.currentId].skills[skillIndex].level - 1) + "级->" + this.units[this.currentId].skills[skillIndex].level + "级";
                        Game.instance.showMessage(message, 10);
                      }
                    }
                  }
                }

                this.orders[this.currentId][1] = -1;
                this.orders[this.currentId][2] = -1;
              }
            } else {
              // A confused caster drops the skill and attacks a random other unit, as in the
              // attack path.
              idResult = this.collectAlive(0, this.units.length);
              byte[] result = TextUtil.removeValue(idResult, this.currentId);
              if (result.length > 1) {
                int skillIdx = DrawUtil.randomInt(0, result.length);
                this.orders[this.currentId][2] = result[skillIdx];
              } else {
                this.orders[this.currentId][2] = result[0];
              }
              Log.print("位置2");
              this.units[this.currentId].target = this.pickTarget(this.orders[this.currentId][2]);
              this.attack(this.currentId, this.units[this.currentId].target);
              this.units[this.currentId].targetPos = this.calcHitPoint(this.units[this.currentId].target, this.currentId);
              byte[] targetList;
              if (this.currentId > 9) {
                if (this.units[this.currentId].target > 9) {
                  Log.print("技能目标>9 id为" + this.units[this.currentId].target);
                  this.units[this.currentId].moveToTarget = true;
                  targetList = new byte[1];
                  targetList[0] = (byte)this.units[this.currentId].target;
                  this.units[this.currentId].skillEffects = new AnimPlayer[1];
                  this.units[this.currentId].skillEffects[0] = new AnimPlayer();
                  this.units[this.currentId].skillEffects[0].load("/ft/gongji1.av", 1);
                  this.units[this.currentId].targets = targetList;
                  this.units[this.currentId].setState(4, 0);
                  this.units[this.currentId].state = 5;
                  System.out.println("技能回合敵方中混亂currentId：："+this.currentId+"混亂攻擊目標：："+this.units[this.currentId].target);
                } else {
                  this.units[this.currentId].state = 6;
                  this.units[this.currentId].sprite.setAction(1);
                }
              } else if (this.units[this.currentId].target < 10) {
                targetList = new byte[1];
                targetList[0] = (byte)this.units[this.currentId].target;
                this.units[this.currentId].skillEffects = new AnimPlayer[1];
                this.units[this.currentId].skillEffects[0] = new AnimPlayer();
                this.units[this.currentId].skillEffects[0].load("/ft/gongji1.av", 1);
                this.units[this.currentId].targets = targetList;
                this.units[this.currentId].moveToTarget = true;
                this.units[this.currentId].setState(4, 0);
                this.units[this.currentId].state = 5;
                System.out.println("技能回合我方中混亂currentId：："+this.currentId+"混亂攻擊目標：："+this.units[this.currentId].target);
              } else {
                this.units[this.currentId].state = 6;
                this.units[this.currentId].sprite.setAction(1);
              }
            }
          }
        } else if (order == 8) {
          // Net: the target is fixed and the capture plays out in state 18.
          this.units[this.currentId].target = this.orders[this.currentId][2];
          this.units[this.currentId].setState(4, 0);
          this.units[this.currentId].state = 18;
          this.orders[this.currentId][1] = -1;
          this.orders[this.currentId][2] = -1;
          Log.print("4currentId=" + this.currentId + ",order=" + this.orders[this.currentId][1]);
        }

        this.orders[this.currentId][1] = -1;
        this.orders[this.currentId][2] = -1;
        // The counter moves on only once the current unit's state is back to 0, or 3 for a unit
        // that defends this round. A dead unit next in the queue leaves currentId unchanged while
        // the counter still advances.
        if ((this.units[this.currentId].state == 0 || this.units[this.currentId].state == 3) && this.orders[this.currentId][1] == -1) {
          ++this.counter;
          this.actionTimer = 0;
          // When the next unit in queue is dead currentId stays as it is; defeat and victory are
          // checked instead.
          if (this.counter < this.queue.length) {
            if (!this.units[this.queue[this.counter][0]].dead) {
              this.currentId = this.queue[this.counter][0];
              return;
            }

            if (this.units[0].state == 128) {
              this.resetUnits();
              this.resetAllUnits();
              if (Game.instance.scene.hitTester.questMode) {
                this.startBattle();
                return;
              }

              if (ResourceLoader.fullRestore) {
                ResourceLoader.loadConfig("/bin/smsmenu.bin");
                Game.instance.scene.screen.startPurchase(7);
                this.menuState = 1;
              } else {
                this.startBattle();
              }

              return;
            }

            if (allEnemiesDefeated()) {
              this.resetUnits();
              this.finishBattle();
              return;
            }
          }
        } else if (this.units[this.currentId].state == 128 || this.units[this.currentId].dead) {
          // The acting unit died, for example to a counter: the end of the fight is checked, every
          // counter mark cleared, and currentId moves on when the next unit lives.
          if (this.units[0].state == 128 || this.units[0].dead) {
            this.resetUnits();
            this.resetAllUnits();
            if (Game.instance.scene.hitTester.questMode) {
              this.startBattle();
              return;
            }

            if (ResourceLoader.fullRestore) {
              ResourceLoader.loadConfig("/bin/smsmenu.bin");
              Game.instance.scene.screen.startPurchase(7);
              this.menuState = 1;
            } else {
              this.startBattle();
            }

            return;
          }

          if (allEnemiesDefeated()) {
            this.resetUnits();
            this.finishBattle();
            return;
          }
          ++this.counter;
          for (int y = 0; y < this.units.length; y++) {
            if (this.units[y] != null && this.units[y].marked) {
              this.units[y].marked = false;
            }
          }
          Log.print("111Subscript="+this.counter);
          Log.print(this.queue, "111queue=");
          if (this.counter < this.queue.length && !this.units[this.queue[this.counter][0]].dead) {
            this.currentId = this.queue[this.counter][0];
          }
        }
      }
    }
  }

  /**
   * True when no party unit is both above 0 HP and awake, that is, everyone is down or asleep.
   */
  private boolean isAllReady() {
    for (int i = 0; i < 10; ++i) {
      if (units[i] != null) {
        if (units[i].stats[3] > 0 && units[i].sleepTurns == 0) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * True when no party unit above 0 HP is free of confusion.
   */
  private boolean hasNoSkills() {
    for (int i = 0; i < 10; ++i) {
      if (units[i] != null) {
        if (units[i].stats[3] > 0 && units[i].confuseTurns == 0) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Party slots above 0 HP that are neither asleep nor confused (actionTypeOf -1); null when none.
   * These join skill 39.
   */
  private byte[] collectAttackers() {
    byte[] attackers = null;
    for (int i = 0; i < 10; ++i) {
      if (units[i] != null) {
        int type = 0;
        if (units[i].stats[3] > 0) {
          type = this.actionTypeOf(i);
          if ((units[i].sleepTurns == 0 || units[i].confuseTurns == 0) && type != 0 && type != 1) {
            attackers = TextUtil.appendByte(attackers, i);
          }
        }
      }
    }
    return attackers;
  }

  /**
   * 0 asleep, 1 confused, -1 free; sleep wins when both apply.
   */
  private int actionTypeOf(int id) {
    int result = -1;
    if (units[id].sleepTurns != 0) {
      result = 0;
    } else if (units[id].confuseTurns > 0) {
      result = 1;
    }
    return result;
  }

  /**
   * Commits the pending hp before copying, so the actor receives the hp left after the fight.
   */
  private void syncUnitStats() {
    // Only party slots 0 to 9, half of units. Actors match by roleId and serial, and after copying
    // the actor and unit share one stats array.
    for(int index = 0; index < units.length / 2; ++index) {
      if (units[index] != null) {
        if (units[index].stats[3] != units[index].hp) {
          units[index].stats[3] = units[index].hp;
        }
        for(int i = 0; i < actors.length; ++i) {
          if (actors[i] != null && actors[i].roleId == units[index].typeId && actors[i].serial == units[index].serial) {
            for(int j = 0; j < actors[i].stats.length; ++j) {
              actors[i].stats[j] = units[index].stats[j];
            }
          }
          if (actors[i] != null && actors[i].roleId == units[index].typeId && actors[i].serial == units[index].serial) {
            actors[i].stats = units[index].stats;
          }
        }
      }
    }
  }

  /**
   * True when fixed enemies are set or GameState holds pending pets.
   */
  public final boolean hasPendingData() {
    return this.enemyIds == null && GameState.pendingPets == null ? false : true;
  }

  /**
   * Writes the party into GameState and the saved record, resets the view and, after a quest fight
   * that owes a reward, hides the quest target on the map and rolls the drop table before the
   * scene resumes.
   */
  private static void updateActors(Character[] actorList) {
    int i;
    if (Game.instance.scene.hitTester.questMode) {
      // restore the stats kept at indices 10 and 11
      for(i = 0; i < actorList.length; ++i) {
        if (actorList[i] != null) {
          actorList[i].stats[3] = actorList[i].stats[10];
          actorList[i].stats[5] = actorList[i].stats[11];
        }
      }
    }

    GameState.updateParty(actorList);
    GameState.updateRoster(actorList);
    GameState.writeRecord(GameState.record);
    Game.instance.scene.resetView();
    if (Game.instance.scene.rewardPending) {
      Game.instance.scene.rewardPending = false;
      for(i = 0; Game.instance.scene.actorManager.actors != null && i < Game.instance.scene.actorManager.actors.length; ++i) {
        if (Game.instance.scene.actorManager.actors[i] != null && Game.instance.scene.actorManager.actors[i].type == 1 && Game.instance.scene.actorManager.actors[i].roleId == GameState.questTargets[0][0]) {
          Game.instance.scene.actorManager.actors[i].visible = false;
          break;
        }
      }

      int roll = DrawUtil.randomRange(0, 100);

      // the first drop entry whose chance covers the roll is taken
      for(int entry = 0; GameState.dropTable != null && entry < GameState.dropTable.length; ++entry) {
        Game.instance.scene.rewardData = null;
        Game.instance.scene.rewardData = TextUtil.splitInts(GameState.dropTable[entry], ",");
        // Column 3 is the chance; type 4 entries name a pet reward when the bag has room. Example:
        // roll 40 against chances 30 then 60 takes the second entry.
        if (Game.instance.scene.rewardData[3] >= roll) {
          if (Game.instance.scene.rewardData[0] == 4) {
            PetMenuScreen.petsInBag = null;
            PetMenuScreen.petsInBag = DrawUtil.getBagPets();
            if (PetMenuScreen.petsInBag == null || PetMenuScreen.petsInBag != null && PetMenuScreen.petsInBag.length < Config.maxItems) {
              short petIndex = (short)Game.instance.scene.rewardData[1];
              String petData = TextUtil.readText("/bin/petdata.bin");
              String petName = TextUtil.parseTable(petData, "petdata", "end", null, "\t")[petIndex - 1][0];
              Game.instance.scene.petRewardName = petName;
            }
          }
          break;
        }
      }

      Game.instance.scene.mode = 8;
    }

    if (Device.compactMenu) {
      Game.instance.scene.resume();
    } else {
      Game.instance.scene.resume();
    }

    Game.instance.scene.hitTester.setMode(0);
  }

  /**
   * Copies level, exp and expNeeded of each battle skill back to the actor's skill with the same
   * id; actors match by roleId only.
   */
  private void syncSkillStats() {
    for(int index = 0; index < this.units.length / 2; ++index) {
      if (this.units[index] != null) {
        for(int i = 0; i < this.actors.length; ++i) {
          if (this.actors[i] != null && this.units[index].typeId == this.actors[i].roleId) {
            for(int j = 0; this.units[index].skills != null && j < this.units[index].skills.length; ++j) {
              Character src = this.actors[i];
              SkillData obj = this.units[index].skills[j];
              Character dst = src;

              for(int k = 0; k < dst.skillIds.length; ++k) {
                if (dst.skillIds[k] == obj.id) {
                  dst.skills[k].level = obj.level;
                  dst.skills[k].exp = obj.exp;
                  dst.skills[k].expNeeded = obj.expNeeded;
                }
              }
            }
          }
        }
      }
    }

  }






//把hp和mp写回stats，并处理死亡和上限
	private void clampFighterStats()
	{
		int k = 0;
		do
		{
			if(k >= units.length)
				break;
			if(units[k] != null)
			{
				units[k].stats[3] = units[k].hp;
				// Death is checked before the max caps, so a dead unit keeps HP 0. The HP cap
				// changes stats[3] but not hp.
				if(units[k].stats[3] <= 0)
				{
					units[k].stats[3] = 0;
					units[k].hp = 0;
					units[k].dead = true;
					units[k].state = 128;
					units[k].sprite.visible = false;
					units[k].defending = false;
				}
				units[k].stats[5] = units[k].mp;
				// MP is capped by stats[11] and HP by stats[10].
				if(units[k].stats[5] > units[k].stats[11])
					units[k].stats[5] = units[k].stats[11];
				if(units[k].stats[3] > units[k].stats[10])
					units[k].stats[3] = units[k].stats[10];
			}
			k++;
		} while(true);
		// MP also goes back to the actor at the same index when the roleIds match.
		for(int l = 0; actors != null && l < actors.length; l++)
			if(actors[l] != null && actors[l].roleId == units[l].typeId)
				actors[l].stats[5] = units[l].mp;

	}
//把攻击的对象重新选择一次
//1，判断对象是否是死人
//2，是死人得话
//3，从同一方活着的人里随机重新选择一个
	private int pickTarget(int i)
	{
		// Example: target 12 dead with 13 and 15 alive returns 13 or 15 at random; a living target
		// is returned unchanged.
		if(units[i].dead)
		{
			if(i > 9)
			{
				int aliveCount = countAlive(10, units.length);
				int candidates[] = new int[aliveCount];
				int found = 0;
				for(int idx = 10; idx < units.length; idx++)
					if(units[idx] != null && !units[idx].dead)
					{
						candidates[found] = idx;
						found++;
					}

				Log.printArray(candidates, "重選對手陣列");
				if(candidates.length > 1)
					i = candidates[DrawUtil.randomInt(0, candidates.length)];
				else
					i = candidates[0];
			} else
			{
				int aliveCount = countAlive(0, 10);
				int candidates[] = new int[aliveCount];
				int found = 0;
				for(int idx = 0; idx < 10; idx++)
					if(units[idx] != null && !units[idx].dead)
					{
						candidates[found] = idx;
						found++;
					}

				if(candidates.length > 1)
					i = candidates[DrawUtil.randomInt(0, candidates.length)];
				else
					i = candidates[0];
			}
		}
		Log.print((new StringBuffer()).append("返回的目标id为").append(i).toString());
		return i;
	}

    /**
     * Ends a round and sets up the next: commits hp and mp, checks victory and defeat, ticks every
     * living unit's statuses and timed buffs, shows tutorial dialog while it lasts, rebuilds
     * orders and queue, and decides who chooses commands. When the party is all asleep or down,
     * state 2 lets the enemies act.
     */
    public final void advanceBattleTurn()
    {
        phaseDone = false;
        actionTimer = 0;
        filterBattleItems();
        // Copies hp/mp into stats and clears per-turn action flags before any end
        // check reads them.
        for(int n = 0; n < this.units.length; n++)
        {
            if(this.units[n] == null)
                continue;
            this.units[n].stats[3] = this.units[n].hp;
            this.units[n].stats[5] = this.units[n].mp;
            this.units[n].lastTarget = null;
            this.units[n].acting = false;
            this.units[n].moving = false;
            this.units[n].casting = false;
            this.units[n].hurt = false;
            this.units[n].lastSkill = null;
            this.units[n].evading = false;
            this.units[n].actionStep = 0;
            this.units[n].countering = false;
            this.units[n].lastItem = null;
            activeIndex2 = 0;
        }
        //如果所有怪都死光了的话
        if(allEnemiesDefeated())
        {
            finishBattle();
            loadImages();
            resetUnits();
            return;
        }

        //如果主角死了的话
        if(this.units[0].dead || this.units[0].state == 128)
        {
            resetUnits();
            resetAllUnits();
            handleDefeat();
            return;
        }
        
        LoadingScreen screen = this;

        for(int i = 0; i < screen.units.length; i++)
        {
            if(screen.units[i] == null)
                continue;
            if(screen.units[i].defending)
            {
                screen.units[i].defending = false;
            }
            if(!hasActiveStatus(screen.units[i]))
            {
                screen.units[i].statusVisible = false;
            }
            if(screen.units[i].state == 3 )
            {
                screen.units[i].sprite.visible = true;
                screen.units[i].state = 0;
            }
            if(screen.units[i].stunned)
            {
                screen.units[i].stunned = false;
            }
            //结算中毒和各种增减益状态的回合
            if(screen.units[i].stats[3] > 0)
            {
                if(screen.units[i].attackBuff[0] > 0)
                {
                    screen.units[i].attackBuff[0]--;
                    if(screen.units[i].attackBuff[0] == 0)
                    {
                        // On expiry, removes the attack bonus, computed as a percentage of
                        // stats[12]; base 80 at 25% takes 20 back off. Attack is then floored
                        // at 0.
                        screen.units[i].attack -= (screen.units[i].stats[12] * screen.units[i].attackBuff[1]) / 100;
                        screen.units[i].attackBuff = new byte[2];
                    }
                    if(screen.units[i].attack < 0)
                    {
                        screen.units[i].attack = 0;
                    }
                }
                if(screen.units[i].poison[0] > 0)
                {
                    // Poison drains a percentage of max HP (stats[10]) from hp, at least 1; max HP
                    // 150 at 5% gives 7, since integer division drops the .5. The loss reaches
                    // stats[3] only at the next sync.
                    int lostBlood = (screen.units[i].stats[10] * screen.units[i].poison[1]) / 100;
                    if(lostBlood <= 0)
                    {
                        lostBlood = 1;
                    }
                    System.out.println((new StringBuffer()).append("中毒lostBlood").append(lostBlood).toString());
                    screen.units[i].hp -= lostBlood;
                    System.out.println((new StringBuffer()).append("_fighter[i].hp ").append(screen.units[i].hp).append("_fighter[j].stats[MySprite.STATUS_HP]").append(screen.units[i].stats[3]).toString());
                    screen.units[i].poison[0]--;
                    if(screen.units[i].poison[0] == 0)
                    {
                        screen.units[i].poison = new byte[2];
                    }
                }
                if(screen.units[i].confuseTurns > 0)
                {
                    screen.units[i].confuseTurns--;
                }
                if(screen.units[i].sleepTurns > 0)
                {
                    screen.units[i].sleepTurns--;
                }
                if(screen.units[i].defenseDebuff[0] > 0)
                {
                    screen.units[i].defenseDebuff[0]--;
                    if(screen.units[i].defenseDebuff[0] == 0)
                    {
                        // Defense debuff expiry restores the same percentage of stats[13]
                        // that it removed.
                        screen.units[i].defense += (screen.units[i].stats[13] * screen.units[i].defenseDebuff[1]) / 100;
                        screen.units[i].defenseDebuff = new byte[2];
                    }
                }
                // While the buff runs it adds its share of stats[12] and stats[13] again each
                // round, and at expiry one share is taken back. Example: stats[12] of 100 at 15%
                // adds 15 per remaining round and removes 15 at the end.
                if(screen.units[i].growthBuff[0] > 0)
                {
                    screen.units[i].growthBuff[0]--;
                    if(screen.units[i].growthBuff[0] == 0)
                    {
                        screen.units[i].attack -= (screen.units[i].stats[12] * screen.units[i].growthBuff[1]) / 100;
                        screen.units[i].defense -= (screen.units[i].stats[13] * screen.units[i].growthBuff[1]) / 100;
                        screen.units[i].growthBuff = new byte[2];
                    } else
                    {
                        screen.units[i].attack += (screen.units[i].stats[12] * screen.units[i].growthBuff[1]) / 100;
                        screen.units[i].defense += (screen.units[i].stats[13] * screen.units[i].growthBuff[1]) / 100;
                    }
                }
                // cooldown counts down; an enemy with cooldown left only attacks.
                if(screen.units[i].cooldown > 0)
                {
                    screen.units[i].cooldown--;
                }
            } else
            {
                // Units at 0 HP are marked dead and hidden and get no status ticks.
                if(screen.units[i].stats[3] <= 0)
                {
                    screen.units[i].state = 128;
                    screen.units[i].dead = true;
                    screen.units[i].sprite.visible = false;
                }
                continue;
            }
        }

        // teachMode counts rounds; tutorial dialogs run while it is below 4, reading teach2 and
        // then teach3.
        teachMode++;
        //scene 是否需要使用teach
        if(!(!Game.instance.scene.teachMode || teachMode >= 4))
        {
            introLines = null;
            String raw = TextUtil.readText("/bin/enemy.bin");
            raw = TextUtil.between(raw, "teachMode:", "teachModeEnd");
            String s = TextUtil.between(raw, (new StringBuffer()).append("teach").append(teachMode).append(":").toString(), (new StringBuffer()).append("teach").append(teachMode).append("End").toString());
            introLines = TextUtil.split(s, "\r\n");
            if(introLines != null)
            {
                dialogStep = 1;
                showDialog(introLines);
            }
            resetGrid();
            buildSortedUnits();
            cursor = nextLiveIndex(10, 20);
            counter = 0;
            return;
        }
        resetGrid();
        buildSortedUnits();
        if(attacking)
        {
            attacking = false;
        }
        cursor = nextLiveIndex(10, 20);
        counter = 0;
        if(!isAllReady())
        {
            // Every able member is confused: each gets an attack on a random other live unit and
            // the enemies choose next.
            if(hasNoSkills())
            {
                byte allies[] = collectAlive(0, 10);
                byte everyone[] = collectAlive(0, units.length);
                for(int n = 0; n < allies.length; n++)
                {
                    orders[allies[n]][1] = 1;
                    byte others[] = TextUtil.removeValue(everyone, allies[n]);
                    if(others.length > 1)
                    {
                        int pick = DrawUtil.randomInt(0, others.length);
                        orders[allies[n]][2] = others[pick];
                    } else
                    {
                        orders[allies[n]][2] = others[0];
                    }
                }

                state = 2;
                return;
            }
            //主角状态正常时交给玩家操作
            if(this.units[0].confuseTurns == 0 && this.units[0].sleepTurns == 0)
            {
                activeIndex = 0;
                state = 0;
                action = 0;
                actionType = 0;
                return;
            }
            // The hero cannot choose. A partner who can is handed the dial (actionType 7);
            // confused partners get random attacks.
            byte party[] = collectAlive(0, 10);
            byte partners[] = TextUtil.removeValue(party, 0);
            if(actionTypeOf(0) == 0)
            {
                if(partners.length != 1)
                {
                    if(actionTypeOf(partners[0]) == -1)
                    {
                        activeIndex = partners[0];
                        state = 0;
                        action = 0;
                        actionType = 7;
                        return;
                    }
                    if(actionTypeOf(partners[0]) == 0 && actionTypeOf(partners[1]) == 1)
                    {
                        byte everyone[] = collectAlive(0, units.length);
                        orders[partners[1]][1] = 1;
                        byte others[] = TextUtil.removeValue(everyone, partners[1]);
                        int pick = DrawUtil.randomInt(0, others.length);
                        orders[partners[1]][2] = others[pick];
                        state = 2;
                    } else
                    if(actionTypeOf(partners[0]) == 1 && actionTypeOf(partners[1]) == 0)
                    {
                        byte everyone[] = collectAlive(0, units.length);
                        orders[partners[0]][1] = 1;
                        byte others[] = TextUtil.removeValue(everyone, partners[0]);
                        int pick = DrawUtil.randomInt(0, others.length);
                        orders[partners[0]][2] = others[pick];
                    } else
                    if(actionTypeOf(partners[0]) == 1 && actionTypeOf(partners[1]) == 1)
                    {
                        byte everyone[] = collectAlive(0, units.length);
                        for(int n = 0; n < partners.length; n++)
                        {
                            orders[partners[n]][1] = 1;
                            byte others[] = TextUtil.removeValue(everyone, partners[n]);
                            if(others.length > 1)
                            {
                                int pick = DrawUtil.randomInt(0, others.length);
                                orders[partners[n]][2] = others[pick];
                            } else
                            {
                                orders[partners[n]][2] = others[0];
                            }
                        }
                    }
                    state = 2;
                    return;
                }
                if(actionTypeOf(partners[0]) == -1)
                {
                    activeIndex = partners[0];
                    state = 0;
                    action = 0;
                    actionType = 7;
                    return;
                }
                if(actionTypeOf(partners[0]) != 1)
                    return;
                byte everyone[] = collectAlive(0, units.length);
                orders[partners[0]][1] = 1;
                byte others[] = TextUtil.removeValue(everyone, partners[0]);
                int pick = DrawUtil.randomInt(0, others.length);
                orders[partners[0]][2] = others[pick];
            } else
            {
                if(actionTypeOf(0) != 1)
                    return;
                byte everyone[] = collectAlive(0, units.length);
                orders[0][1] = 1;
                byte others[] = TextUtil.removeValue(everyone, 0);
                int pick = DrawUtil.randomInt(0, others.length);
                orders[0][2] = others[pick];
                if(partners.length == 1)
                {
                    if(actionTypeOf(partners[0]) == -1)
                    {
                        activeIndex = partners[0];
                        state = 0;
                        action = 0;
                        actionType = 7;
                        return;
                    }
                    if(actionTypeOf(partners[0]) != 0)
                        return;
                } else
                {
                    if(actionTypeOf(partners[0]) == -1)
                    {
                        activeIndex = partners[0];
                        state = 0;
                        action = 0;
                        actionType = 7;
                        return;
                    }
                    if(actionTypeOf(partners[0]) == 0 && actionTypeOf(partners[1]) == 1)
                    {
                        orders[partners[1]][1] = 1;
                        byte rest[] = TextUtil.removeValue(everyone, partners[1]);
                        int choice = DrawUtil.randomInt(0, rest.length);
                        orders[partners[1]][2] = rest[choice];
                        state = 2;
                    } else
                    if(actionTypeOf(partners[0]) == 1 && actionTypeOf(partners[1]) == 0)
                    {
                        orders[partners[0]][1] = 1;
                        byte rest[] = TextUtil.removeValue(everyone, partners[0]);
                        int choice = DrawUtil.randomInt(0, rest.length);
                        orders[partners[0]][2] = rest[choice];
                    }
                }
            }
        }
        state = 2;
    }

    /**
     * Every enemy slot is null or in state 128; with no enemies at all it is true.
     */
    private boolean allEnemiesDefeated()
    {
        for(int i = 10; i < units.length; i++)
        {
            if(units[i] == null)
                continue;
            if(units[i].state != 128)
                return false;
        }

        return true;
    }

    /**
     * Scans every slot, enemies included. Returns true when each present unit is dead or in state
     * 0 or 3.
     */
    private boolean allAlliesDefeated()
    {
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] == null)
                continue;
            // A defending unit (state 3) waits for the round's end and counts as idle.
            if(!units[i].dead && units[i].state != 0 && units[i].state != 3)
                return false;
        }

        return true;
    }

    /**
     * Poison, confusion or sleep; a null poison array counts as no poison. Status skills skip
     * targets that already have one.
     */
    private static boolean hasActiveStatus(Unit unit)
    {
        if(unit.poison != null)
        {
            if(unit.poison[0] > 0)
                return true;
            if(unit.confuseTurns > 0)
                return true;
            if(unit.sleepTurns > 0)
                return true;
        } else
        {
            if(unit.confuseTurns > 0)
                return true;
            if(unit.sleepTurns > 0)
                return true;
        }
        return false;
    }















	/**
	 * Applies a skill at level (at least 1) for caster: gathers targets, builds one effect
	 * animation per target from column 3 of the skill table at the target's position, pays the MP
	 * cost, then applies the effect by id. Finally every regenerating unit gets back most of its
	 * lost HP.
	 */
	private void castSkill(Unit caster, int skillId, int level) {
		Unit[] targets = null;

		if (level <= 0) {
			level = 1;
		}
		if (SkillData.table == null) {
			SkillData.load();
		}

		int skillType = GameState.skillIndexOf(skillId);
		Log.print(skillId + "");
		Log.print(caster.target + "");
		if (caster.target >= 0) {
			Log.print("判断技能范围为" + SkillData.ranges[skillType]);
			// Range 1 hits one target, re-picked if dead; other ranges hit all living units of one
			// side and blank the backdrop (canAct false) until the effects end.
			if (SkillData.ranges[skillType] == 1) {
				targets = new Unit[1];
				Log.print("");
				Log.print("单体攻击技能");
				caster.target = pickTarget(caster.target);
				targets[0] = units[caster.target];
			} else {
				Log.print("群体攻击技能");
				if (canAct) {
					canAct = false;
				}
				// side 1 targets the caster's own half, side 2 the opposing half
				if (SkillData.sides[skillType] == 1) {
					if (caster.index < 10) {

						targets = new Unit[countAlive(0, 10)];
						int i = 0;

						for (int idx = 0; idx < 10; idx++) {
							if (units[idx] != null && !units[idx].dead) {
								targets[i] = units[idx];
								i++;
							}
						}
					} else {
						targets = new Unit[countAlive(10, 20)];
						int i = 0;

						for (int idx = 10; idx < 20; idx++) {
							if (units[idx] != null && !units[idx].dead) {
								targets[i] = units[idx];
								i++;
							}
						}
					}
				} else if (SkillData.sides[skillType] == 2) {
					if (caster.index < 10) {
						targets = new Unit[countAlive(10, 20)];
						int i = 0;
						for (int idx = 10; idx < 20; idx++) {
							if (units[idx] != null && !units[idx].dead) {
								targets[i] = units[idx];
								i++;
							}
						}
					} else {
						targets = new Unit[countAlive(0, 10)];
						int i = 0;
						for (int idx = 0; idx < 10; idx++) {
							if (units[idx] != null && !units[idx].dead) {
								targets[i] = units[idx];
								i++;
							}
						}
					}
				}
			}

		}
		byte[] targetIds = null;
		if (targets != null) {
			for (int idx = 0; idx < targets.length; idx++) {
				targetIds = TextUtil.appendByte(targetIds, targets[idx].index);
			}
		}
		caster.targets = targetIds;
		caster.skillEffects = null;
		String attackClip = "" + SkillData.table[skillType][3];
		if (targetIds != null && targetIds.length != 0) {
			caster.skillEffects = new AnimPlayer[targetIds.length];
			for (int idx = 0; idx < targetIds.length; idx++) {
				caster.skillEffects[idx] = new AnimPlayer();
				caster.skillEffects[idx].load(attackClip);
				byte tid = targetIds[idx];
				int cx = units[tid].homePos.x;
				tid = targetIds[idx];
				int cy = units[tid].homePos.y;
				caster.skillEffects[idx].x = (short) cx;
				caster.skillEffects[idx].y = (short) cy;
			}
		}
		short bloodCost;
		// The cost for level l is mpCosts[type][l - 1]; MP never drops below 0.
		bloodCost = SkillData.mpCosts[skillType][level - 1];
		caster.mp -= bloodCost;
		if (caster.mp < 0) {
			caster.mp = 0;
		}
		// Damage, then 2 + level / 4 to 3 + level / 4 rounds of sleep if it hit and the target had
		// no status.
		if (skillId == 1) {
			dealDamage(caster, targets[0], caster.attack, targets[0].defense, 0, false);
			if (!targets[0].missed && !hasActiveStatus(targets[0])) {
				targets[0].sleepTurns = (byte) DrawUtil.randomRange(2 + level / 4, 3 + level / 4);
			}
		}

		else if (skillId == 2) {
			// Attack buff for 3 rounds at 25 + 5 * level percent: level 3 gives 40%, so attack =
			// stats[12] * 140 / 100.
			targets[0].attackBuff[0] = 3;
			int modifier = 25 + level * 5;
			targets[0].attackBuff[1] = (byte) modifier;
			targets[0].attack = targets[0].stats[12]
					* (100 + targets[0].attackBuff[1]) / 100;
		} else if (skillId == 3) {
			// Every living target takes (62 + 8 * level)% of the caster's attack: level 2 gives
			// 78%.
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					dealDamage(caster, targets[idx], caster.attack
							* (62 + (level << 3)) / 100, targets[idx].defense, 0,
							false);
				}
			}
		}
		else if (skillId == 4) {
			// Hit count 2 + (level - 1) / 4, so level 5 gives 3; the strike itself is a plain
			// attack.
			caster.hitCount = (byte) (2 + (level - 1) / 4);

			if (Device.cheatEnabled) {
				System.out.println("mainRole.DUOCHONG " + caster.hitCount);
			}

			attack(caster.index, targets[0].index);
		} else if (skillId == 5) {
			// (110 + 10 * level)% power with a hit chance 20 points lower.
			int multiplier;
			multiplier = 110 + level * 10;
			dealDamage(caster, targets[0],
					caster.attack * multiplier / 100, targets[0].defense,
					-20, false);
		}
		else if (skillId == 6) {
			// Always hits and ignores defense, then lowers the caster's own defense for one round
			// by 54 - 4 * level percent: level 3 gives 42%.
			dealDamage(caster, targets[0], caster.attack, 0, 0, true);

			caster.defenseDebuff[0] = 1;
			caster.defenseDebuff[1] = (byte) (54 - level * 8 / 2);

			caster.defense -= caster.defense * caster.defenseDebuff[1] / 100;
		}

		else if (skillId == 8) {
			// (140 + 10 * level)% power: level 2 gives 160%.
			int multiplier;
			multiplier = 140 + level * 10;
			dealDamage(caster, targets[0],
					caster.attack * multiplier / 100, targets[0].defense,
					0, false);

			// 15% chance of an instant kill
			if (!targets[0].missed
					&& DrawUtil.randomRange(0, 100) < 15) {
				targets[0].hp = 0;
			}
		} else if (skillId == 9) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					if (rollHit(caster, targets[idx], 0)
							&& !hasActiveStatus(targets[idx])) {
						// Poison lasts 2 + level / 2 rounds and drains 4 + level percent of max HP
						// per round: level 4 gives 4 rounds at 8%.
						targets[idx].poison[0] = (byte) (2 + level / 2);
						targets[idx].poison[1] = (byte) (4 + level);
						if (targets[idx].confuseTurns > 0) {
							orders[targets[idx].index][2] = -1;
						}
					} else {
						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == SKILL_AXE_COURAGE) {
			// Damage, then 2 + level / 2 rounds of confusion if it hit and the target had no
			// status.
			dealDamage(caster, targets[0], caster.attack, targets[0].defense, 0, false);
			if (!targets[0].missed && !hasActiveStatus(targets[0])) {
				targets[0].confuseTurns = (byte) (2 + level / 2);
			}
		} else if (skillId == 10) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					if (rollHit(caster, targets[idx], 0)
							&& !hasActiveStatus(targets[idx])) {
						targets[idx].confuseTurns = (byte) (2 + level / 2);
					} else {
						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 11) {
			if (targets[0].hp > 0) {
				if (rollHit(caster, targets[0], 0)
						&& !hasActiveStatus(targets[0])) {
					targets[0].sleepTurns = (byte) DrawUtil.randomRange(2 + level / 4, 3 + level / 4);
				} else {
					targets[0].missed = true;
				}
			}
		} else if (skillId == 12) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					if (rollHit(caster, targets[idx], 0)
							&& !hasActiveStatus(targets[idx])) {
						targets[idx].sleepTurns = (byte) DrawUtil.randomRange(2 + level / 4, 3 + level / 4);
					} else {
						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 13) {
			// Heals (10 + 5 * level)% of max HP plus (20 + 2 * level)% of the caster's attack,
			// capped at max: level 2 with max 200 and attack 50 gives 40 + 12 = 52.
			targets[0].hp += targets[0].stats[10] * (10 + level * 5) / 100
					+ caster.attack * (20 + level * 2) / 100;
			if (targets[0].hp > targets[0].stats[10]) {

				targets[0].hp = targets[0].stats[10];
			}
		} else if (skillId == 14) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					targets[idx].hp += targets[idx].stats[10]
							* (10 + level * 5) / 100 + caster.attack
							* (20 + level * 2) / 100;
				}
				if (targets[idx].hp > targets[idx].stats[10]) {
					targets[idx].hp = targets[idx].stats[10];
				}
			}
		} else if (skillId == 15) {
			// Cleanse: poisoned targets get hp back to the stored stats[3]; poison, sleep,
			// confusion and field effect are cleared, and a confused target's order becomes an
			// attack on a random enemy slot.
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].poison[0] > 0) {
					targets[idx].hp = targets[idx].stats[3];
				}
				targets[idx].poison = new byte[2];
				targets[idx].sleepTurns = 0;
				if (targets[idx].confuseTurns > 0) {
					byte allies[] = collectAlive(10, units.length);
					orders[targets[idx].index][1] = 1;
					int iii = DrawUtil.randomInt(0, allies.length);
					orders[targets[idx].index][2] = allies[iii];
				}

				targets[idx].confuseTurns = 0;
				targets[idx].fieldEffect = 0;
			}
		} else if (skillId == 16) {
			// Field effect value 1 to 5, or 6 to 10 from level 6, given to every living unit that
			// has none.
			int iii;
			if (level < 6) {
				iii = DrawUtil.randomRange(1, 5);
			} else {
				iii = DrawUtil.randomRange(6, 10);
			}
			for (int idx = 0; idx < units.length; idx++) {
				if (units[idx] != null && !units[idx].dead) {
					if (units[idx].fieldEffect == 0) {
						units[idx].fieldEffect = (byte) iii;
					}
				}
			}
		} else if (skillId == 17) {
			// Growth buff of 12 + 3 * level percent on attack and defense, 3 rounds or 5 from
			// level 6; targets already buffed are skipped.
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					if (targets[idx].growthBuff[0] != 0) {
						;
					} else {
						if (level < 6) {
							targets[idx].growthBuff[0] = 3;
						} else {
							targets[idx].growthBuff[0] = 5;
						}
						targets[idx].growthBuff[1] = (byte) (12 + level * 3);
						targets[idx].attack += targets[idx].stats[12]
								* targets[idx].growthBuff[1] / 100;
						targets[idx].defense += targets[idx].stats[13]
								* targets[idx].growthBuff[1] / 100;
					}
				}
			}
		} else if (skillId == 18) {
			// Own formula with no element bonus: (125 + 5 * level)% of attack minus defense plus 0
			// to 5, at least 10.
			if (targets[0].hp > 0) {
				if (rollHit(caster, targets[0], 0)) {
					int iii = DrawUtil.randomRange(0, 5);
					int multiplier;
					multiplier = 125 + level * 5;
					int s = caster.attack * multiplier / 100;
					int aaa = s - targets[0].defense + iii;
					if (aaa < 10) {
						aaa = 10;
					}
					targets[0].hp -= aaa;
				} else {
					targets[0].missed = true;
				}
			}
		} else if (skillId == 19) {
			// Like skill 18 for every target, at (145 + 5 * level)%.
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					if (rollHit(caster, targets[idx], 0)) {
						int iii = DrawUtil.randomRange(0, 5);
						int multiplier;
						multiplier = 145 + level * 5;
						int s = caster.attack * multiplier / 100;
						int aaa = s - targets[idx].defense + iii;
						if (aaa < 10) {
							aaa = 10;
						}
						targets[idx].hp -= aaa;
					} else {

						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 20) {
			int changeM = 200 + adjacencyBonus(new byte[] {}, targets[0].elements);

			int multiplier;
			multiplier = 115 + level * 5;
			int ms = caster.attack * multiplier / 100;

			if (rollHit(caster, targets[0], 0)) {
				int iii = DrawUtil.randomRange(0, 5);
				int aaa = ms * changeM
						/ 100 - targets[0].defense + iii;
				if (aaa < 10) {
					aaa = 10;
				}
				targets[0].hp -= aaa;

			} else {
				targets[0].missed = true;
			}
		} else if (skillId == 21) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					int changeM;
					changeM = 200
							+ adjacencyBonus(new byte[] {}, targets[idx].elements);
					int multiplier = 115 + level * 5;
					int ms = caster.attack * multiplier / 100;
					if (rollHit(caster, targets[idx], 0)) {
						int iii = DrawUtil.randomRange(0, 5);
						int aaa = ms * changeM
								/ 100 - targets[idx].defense + iii;
						if (aaa < 10) {
							aaa = 10;
						}
						targets[idx].hp -= aaa;

					} else {
						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 22) {
			int changeM;
			changeM = 200 + adjacencyBonus(new byte[] {}, targets[0].elements);
			int multiplier = 115 + level * 5;
			int ms = caster.attack * multiplier / 100;
			if (rollHit(caster, targets[0], 0)) {
				int iii = DrawUtil.randomRange(0, 5);
				int aaa = ms * changeM
						/ 100 - targets[0].defense + iii;
				if (aaa < 10) {
					aaa = 10;
				}
				targets[0].hp -= aaa;

			} else {
				targets[0].missed = true;
			}
		} else if (skillId == 23) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {

					int changeM = 200
							+ adjacencyBonus(new byte[] {}, targets[idx].elements);
					int multiplier = 115 + level * 5;
					int ms = caster.attack * multiplier / 100;
					if (rollHit(caster, targets[idx], 0)) {
						int iii = DrawUtil.randomRange(0, 5);
						int aaa = ms * changeM
								/ 100 - targets[idx].defense + iii;
						if (aaa < 10) {
							aaa = 10;
						}
						targets[idx].hp -= aaa;

					} else {

						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 24) {
			int changeM = 200 + adjacencyBonus(new byte[] {}, targets[0].elements);
			int multiplier = 145 + level * 5;
			int ms = caster.attack * multiplier / 100;

			if (rollHit(caster, targets[0], 0)) {

				int iii = DrawUtil.randomRange(0, 5);
				int aaa = ms * changeM
						/ 100 - targets[0].defense + iii;
				if (aaa < 10) {
					aaa = 10;
				}
				targets[0].hp -= aaa;

			} else {

				targets[0].missed = true;
			}
		} else if (skillId == 25) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					int changeM = 200
							+ adjacencyBonus(new byte[] {}, targets[idx].elements);

					int multiplier = 115 + level * 5;
					int ms = caster.attack * multiplier / 100;

					if (rollHit(caster, targets[idx], 0)) {
						int iii = DrawUtil.randomRange(0, 5);
						int aaa = ms * changeM
								/ 100 - targets[idx].defense + iii;
						if (aaa < 10) {
							aaa = 10;
						}
						targets[idx].hp -= aaa;

					} else {

						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 26) {
			int changeM = 200 + adjacencyBonus(new byte[] {}, targets[0].elements);
			int multiplier = 115 + level * 5;
			int ms = caster.attack * multiplier / 100;
			if (rollHit(caster, targets[0], 0)) {

				int iii = DrawUtil.randomRange(0, 5);
				int aaa = ms * changeM
						/ 100 - targets[0].defense + iii;
				if (aaa < 10) {
					aaa = 10;
				}
				targets[0].hp -= aaa;

			} else {
				targets[0].missed = true;
			}
		} else if (skillId == 27) {
			for (int idx = 0; idx < targets.length; idx++) {
				if (targets[idx].hp > 0) {
					int changeM = 200
							+ adjacencyBonus(new byte[] {}, targets[idx].elements);
					int multiplier = 145 + level * 5;
					int ms = caster.attack * multiplier / 100;
					if (rollHit(caster, targets[idx], 0)) {
						int iii = DrawUtil.randomRange(0, 5);
						int aaa = ms * changeM
								/ 100 - targets[idx].defense + iii;
						if (aaa < 10) {
							aaa = 10;
						}
						targets[idx].hp -= aaa;

					} else {

						targets[idx].missed = true;
					}
				}
			}
		} else if (skillId == 28) {
			// Drain of (48 + 2 * level)% of the HP removed, at least 10, capped at max HP: 60
			// damage at level 1 heals 30.
			int k = targets[0].hp;
			dealDamage(caster, targets[0], caster.attack, targets[0].defense, 0, false);

			// drain: the caster regains part of the damage dealt
			if (!targets[0].missed) {
				int tem;
				int modifier = 48 + (level << 1);
				tem = (k - targets[0].hp) * modifier / 100;
				if (tem < 10) {
					tem = 10;
				}
				caster.hp += tem;
				if (caster.hp > caster.stats[10]) {
					caster.hp = caster.stats[10];
				}
			}
		} else if (skillId == 33) {
			int paralyzeTable[][] = {};
			dealDamage(caster, targets[0], caster.attack, targets[0].defense, 0, false);

			if (!targets[0].missed && !hasActiveStatus(targets[0])) {
				targets[0].poison[0] = (byte) DrawUtil.randomRange(
						paralyzeTable[level - 1][0],
						paralyzeTable[level - 1][1]);
				targets[0].poison[1] = (byte) paralyzeTable[level - 1][2];
			}
		}

		// Regeneration keeps only a fifth of the lost HP: stats[3] of 100 and hp 50 leave hp 90,
		// and losses under 5 stay as they are.
		for (int idx = 0; idx < units.length; idx++) {
			if (units[idx] != null && units[idx].regenerating) {
				if (units[idx].hp < units[idx].stats[3]) {

					int iii = (units[idx].stats[3] - units[idx].hp) / 5;
					if (iii == 0) {
						continue;
					}
					units[idx].hp = units[idx].stats[3] - iii;
				}
			}
		}
	}

	/**
	 * True when any row orders defend (2) or item (6), or the active unit's skill column holds 39.
	 */
	private boolean hasStunSkill() {
		for (int i = 0; i < orders.length; i++) {
			int id = orders[i][1];
			int iii = orders[activeIndex][3];
			if (id == 2 || id == 6 || iii == 39) {
				return true;
			}
		}
		return false;
	}
}
