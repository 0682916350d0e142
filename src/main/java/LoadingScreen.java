import java.util.Vector;
import javax.microedition.lcdui.Image;

// This file holds part 1 of 13 of the LoadingScreen class: its fields, its constructor,
// and the methods that load resources, grant battle rewards and show dialog text.
// Members declared in other parts, used here:
//   private static void loadBattleData()
//   private void filterSkills()
//   private void initTeam()
//   private void initPets()
//   private void buildSortedUnits()
//   private void resetAllUnits()
//   private void resetGrid()
//   private void resetUnits()
//   private void loadImages()
//   private void syncUnitStats()
//   private void syncSkillStats()
//   private int nextLiveIndex(int, int)
public final class LoadingScreen {
	/**
	 * Slots 0 to 9 hold the player's side and slots 10 to 19 the enemies; the reward code pairs
	 * enemy i with slot i + 10.
	 */
	public BattleUnit[] units = new BattleUnit[20];
	public int state;
	private static byte sceneFlag;
	public int selectedIndex = 0;
	private int cursor;
	boolean waiting = false;
	private int timer;
	private boolean blinking;
	private static byte[][] battleData;
	private int frame = 0;
	private Image[] hp = new Image[3];
	private Image num6;
	private Image batNum1;
	private Image anniu;
	private Image arrow;
	private Image battlefw;
	private Image fighticon;
	private Image selectfrount;
	private Image battlezlh;
	private Image div;
	private Image div2;
	private Character22 zhencha;
	private Image num2;
	private Image num2a;
	private Image num3;
	private Image num1;
	private Image block2;
	private Image block1;
	private int offsetX;
	private int offsetY;
	private Image menuImage;
	private Image frameImage;
	private Image barImage;
	private Image badgeImage;
	private Image backImg;
	private Image iconImg;
	private int[] viewRect;
	private Panel topPanel;
	private Panel bottomPanel;
	private Panel leftPanel;
	private Panel rightPanel;
	private BattleLayout layout;
	private int selectRow;
	private int selectCol;
	private int[][] unitEffects;
	private short[][] effectFrames;
	private int effectTimer;
	private Image battleBD;
	private Image arrowImg;
	private Image starImg;
	private Image endImg;
	private Character22 attackAnim;
	private Character22 hintAnim;
	private Character22 effectAnim;
	private int barValue;
	private int barTarget;
	private short[] posx;
	private short[] posy;
	public _Character[] members;
	public Follower[] followers;
	private short[] heroxy;
	private short[] heroyy;
	private byte randomCnt;
	private String[] enemyNames;
	private short[][] dropItems;
	private short[][] dropRates;
	private short[][] petRewards;
	private short[][] petRates;
	private short[] flee;
	public short[] rewardIds;
	private String[][] enemySkills;
	private String[][] enemyTalks;
	public short[] enemyIds;
	public short[] rewardCounts;
	public boolean storyBattle;
	private static byte battleType;
	private short[][] skillTable;
	private short[] specialIds;
	private DialogBox dialogVec;
	private byte teachMode;
	private String[] introLines;
	private byte dialogStep;
	private int dialogTimer;
	public static int result;
	private Character22 skillAnim;
	private Character22 jieji;
	private int[] iconnum;
	private byte resultPage;
	private Vector levelUps;
	private int levelUpIndex;
	private String[] itemMessages;
	private String[] altListItems;
	private static short reward;
	private String message;
	private int textColor;
	private static int frameCount = 0;
	private int panelColor;
	boolean canAct;
	private int shakeX;
	private int shakeY;
	private int shakeTime;
	private Character22 hitAnim;
	private boolean autoBattle;
	private short[][] targetList;
	private Image grainImg1;
	private Image grainImg2;
	private int weatherFrame;
	private boolean weatherOn;
	private Image weatherImg;
	private int buttonState;
	private int[] leftButton;
	private int[] rightButton;
	private int pressedButton;
	private String[] menuTexts;
	private byte menuIndex;
	boolean closing;

	public LoadingScreen() {
		int[][] ringOffsets = {{-17, -65}, {28, -40}, {31, -1}, {1, 27}, {-45, 24}, {-68, -10}, {-59, -49}};
		int[][] innerRingOffsets = {{8, -57}, {32, -17}, {15, 21}, {-24, 31}, {-56, 12}, {-62, -25}, {-43, -60}};
		int[][] crossOffsets = {{-17, -65}, {30, -15}, {-17, 32}, {-60, -17}};
		int[][] squareOffsets = {{25, -30}, {30, 15}, {-45, 15}, {-45, -30}};
		String[] battletext = {"攻击", "防御", "技能", "物品", "宠物", "秒杀", "逃跑", "攻击", "防御", "技能", "退却"};
		offsetX = 0;
		selectRow = 0;
		selectCol = 0;
		unitEffects = new int[20][5];
		barValue = 0;
		barTarget = 0;
		heroxy = null;
		heroyy = null;
		randomCnt = 0;
		specialIds = new short[]{7, 29, 30, 31, 32, 35, 36, 37, 38};
		dialogTimer = 0;
		jieji = null;
		levelUps = new Vector();
		levelUpIndex = 0;
		textColor = 16777215;
		panelColor = 556710;
		canAct = true;
		shakeX = 0;
		shakeY = 0;
		shakeTime = 0;
		autoBattle = false;
		targetList = null;
		int[] hitColors = {15629412, 6868447, 16513925};
		weatherFrame = 0;
		weatherOn = false;
		int[] flashColors = {16660536, 12175614, 15964940, 9693914};
		buttonState = 0;
		leftButton = new int[]{30, 235, 30, 30};
		rightButton = new int[]{180, 235, 30, 30};
		pressedButton = 0;
		closing = false;
	}

	public final boolean loadResources() {
		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Centers the 176x208 battle view; on a 240x320 screen it starts at (32, 56).
		viewRect = new int[]{(Device.screenSize[0] - 176) / 2, (Device.screenSize[1] - 208) / 2, 176, 208};
		// Fields loaded only when null are kept across battles; the others are reloaded on every
		// call.
		if (arrowImg == null) {
			arrowImg = ImageLoader.loadWithMode("/pic/arrow.gf", 2);
		}
		cursor = 10;
		this.attackAnim = new Character22();
		this.hintAnim = new Character22();

		this.attackAnim.load("/av/long1.av");
		this.hintAnim.load("/pic/zdui.av");
		if (jieji == null) {
			this.jieji = new Character22();
			this.jieji.load("/ft/tanshe.av");
		}
		if (zhencha == null) {
			this.zhencha = new Character22();
			this.zhencha.load("/ft/zhencha.av");
		}
		if (grainImg1 == null) {
			grainImg1 = ImageLoader.load("/pic/grain1.gf");
		}
		if (grainImg2 == null) {
			grainImg2 = ImageLoader.load("/pic/grain2.gf");
		}
		if (starImg == null) {
			starImg = ImageLoader.loadWithMode("/pic/star.gf", 2);
		}
		if (backImg == null) {
			backImg = ImageLoader.load("/icon/12.gf");
		}
		if (iconImg == null) {
			iconImg = ImageLoader.load("/icon/10.gf");
		}

		if (SkillData.entries == null) {
			SkillData.load();
		}
		if (GameState.skillTable == null) {
			String allskill = TextUtil.readText("/bin/skill.bin");
			GameState.skillTable = TextUtil.parseTable(allskill, "skill:", "skillend", null, "\t");
		}

		// barTarget rises in steps of 10 to 100 as loading advances.
		barTarget = 10;

		battleBD = ImageLoader.load("/ftmap/" + GameState.mapName + ".jpg");
		endImg = ImageLoader.load("/pic/E020q03.gf");
		num1 = ImageLoader.loadWithMode("/pic/number01.gf", 2);
		num2 = ImageLoader.load("/pic/D26.gf");
		byte[] N = ImageDecoder.transform(TextUtil.readBytes("/pic/D26.gf"), 50);
		num2a = Image.createImage(N, 0, N.length);
		num3 = ImageLoader.load("/pic/D27.gf");
		hp[0] = ImageLoader.load("/pic/chat.gf");
		hp[1] = ImageLoader.load("/pic/D32.gf");
		hp[2] = ImageLoader.load("/pic/D33.gf");
		arrow = ImageLoader.load("/pic/D09.gf");
		barTarget = 20;
		num6 = ImageLoader.loadWithMode("/pic/number01.gf", 2);
		batNum1 = ImageLoader.loadWithMode("/pic/number03.gf", 2);
		ImageLoader.loadWithMode("/pic/number04.gf", 2);
		div = ImageLoader.load("/pic/battleNumber1.gf");
		div2 = ImageLoader.load("/pic/battleNumber2.gf");

		if (battlefw == null) {
			battlefw = ImageLoader.load("/pic/tzjy.gf");
		}
		anniu = ImageLoader.loadWithMode("/pic/D02.gf", 2);

		block2 = ImageLoader.loadWithMode("/pic/block2.gf", 2);
		block1 = ImageLoader.loadWithMode("/pic/block1.gf", 2);
		ImageLoader.load("/pic/D05.gf");
		fighticon = ImageLoader.load("/pic/D13.gf");
		battlezlh = ImageLoader.load("/pic/D29.gf");
		selectfrount = ImageLoader.load("/pic/D11.gf");
		arrowImg = ImageLoader.loadWithMode("/pic/arrow.gf", 2);
		ImageLoader.load("/pic/battlelist.gf");
		ImageLoader.load("/pic/battlelist1.gf");
		barTarget = 30;
		resetGrid();
		String battle = TextUtil.readText("/bin/battlepos.bin");
		String team = TextUtil.extract(battle, "team:", "teamEnd");
		String enemy = TextUtil.extract(battle, "enemy:", "enemyEnd");
		String enemyAll = TextUtil.readText("/bin/enemy.bin");
		if (storyBattle) {
			if (Game.instance.world.tutorial) {
				String str = TextUtil.extract(enemyAll, "teachMode:", "teachModeEnd");
				if (str != null) {
					teachMode = (byte) 1;
					introLines = TextUtil.split(TextUtil.extract(str, "teach1:", "teach1End"), "\r\n");
				}
			} else {
				// A story battle outside the tutorial needs enemyIds with at least one id, since
				// the intro text is keyed by the first id.
				String str = TextUtil.extract(enemyAll, "enemy" + enemyIds[0] + ":", "enemy" + enemyIds[0] + "End");
				if (str != null) {
					introLines = TextUtil.split(TextUtil.extract(str, "start:", "startEnd"), "\r\n");
				}
			}
		}

		posx = new short[3];
		posy = new short[3];
		String cap = TextUtil.extract(team, "pos:", "posEnd");
		posx = TextUtil.parseShorts(cap, "x");
		posy = TextUtil.parseShorts(cap, "y");
		barTarget = 40;
		// without fixed enemy ids the enemy count is rolled from the configured range
		if (enemyIds == null) {
			if (GameState.enemyRange != null) {
				randomCnt = (byte) DrawUtil.randomInt(GameState.enemyRange[0], GameState.enemyRange[1] - GameState.enemyRange[0] + 1);
			}
		} else {
			randomCnt = (byte) enemyIds.length;
		}
		int[] xs = TextUtil.parseInts(enemy, "x");
		int[] ys = TextUtil.parseInts(enemy, "y");
		// The key "amount" + count picks which of the listed positions are used for that many
		// enemies; each byte is an index into xs and ys.
		byte[] posdata = TextUtil.parseBytes(enemy, "amount" + randomCnt);
		for (int i = 0; posdata != null && i < posdata.length; i++) {
			heroxy = TextUtil.appendShort(heroxy, xs[posdata[i]]);
			heroyy = TextUtil.appendShort(heroyy, ys[posdata[i]]);
		}
		barTarget = 50;
		// The per-enemy arrays are sized by randomCnt; when neither enemyIds nor enemyRange is set
		// the count stays 0 and these arrays are empty.
		enemyNames = new String[randomCnt];
		dropItems = new short[randomCnt][];
		dropRates = new short[randomCnt][];
		petRewards = new short[randomCnt][];
		petRates = new short[randomCnt][];
		flee = new short[randomCnt];
		barTarget = 60;
		if (battleData == null) {
			loadBattleData();
		}
		barTarget = 70;

		initTeam();
		barTarget = 80;

		initPets();
		barTarget = 90;

		filterSkills();
		buildSortedUnits();

		// The cursor starts on the enemy side, at slots 10 to 20.
		cursor = nextLiveIndex(10, 20);
		barTarget = 100;
		return true;
	}

	public static void playMusic(int state) {
		SoundManager.stopMusic();
		String musicName = null;
		// State 0 selects battle music, 1 win and 2 lose; any other state, or an empty name,
		// leaves the music stopped.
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

		if (Main.music == null) {
			Main.music = new Music();
		}

		Main.music.load("/music/" + musicName + ".mid");
		Main.music.setVolume(GameState.musicVolume);
		Main.music.play();
	}

	private void finishBattle() {
		resetAllUnits();
		// Each finished battle adds 2 to the battle score, before the rewards are granted.
		GameState.battleScore += 2;
		grantRewards();
	}

	public final void resetPets() {
		// Clears every unit in slot 10 and up: HP to 0, marked removed, sprite hidden and alpha
		// set to 128.
		for (int i = 10; i < this.units.length; i++) {
			if (this.units[i] != null && !this.units[i].removed) {
				this.units[i].hp = 0;
				this.units[i].removed = true;
				this.units[i].sprite.visible = false;
				this.units[i].alpha = 128;
			}
		}
	}

	/**
	 * 奖励
	 */
	public final void grantRewards() {
		Vector elements_item = new Vector();
		Vector elements_exp = new Vector();
		int exp = 0;
		int j;

		// HP and MP are copied back into stats before updateTeam and the stat sync run, so the
		// values left after the fight carry over.
		for (int i = 0; i < this.units.length; i++) {
			if (this.units[i] != null) {
				this.units[i].stats[3] = this.units[i].hp;
				this.units[i].stats[5] = this.units[i].mp;
			}
		}

		// Slots 10 and up hold the enemy side; only units with status 0 add their stats[1] to the
		// experience total.
		for (int i = 10; this.units != null && i < this.units.length; i++) {
			if (this.units[i] != null && this.units[i].status == 0) {
				exp = exp + this.units[i].stats[1];
			}
		}

		// With this flag set, exp stays 0, so no experience is granted and the multiplier line is
		// not listed.
		if (Game.instance.world.flags.noExperience) {
			exp = 0;
		}
		iconnum = TextUtil.appendInt(iconnum, 0);
		if (exp > 0 && ResourceLoader.expMultiplier > 1) {
			elements_item.addElement(ResourceLoader.expMultiplier + "倍经验状态");
			iconnum = TextUtil.appendInt(iconnum, 0);
		}
		if (AttributionData.petNames == null) {
			AttributionData.load();
		}
		GameState.updateTeam();
		syncUnitStats();
		syncSkillStats();

		//计算经验
		if (exp > 0) {
			for (j = 0; j < members.length; j++) {
				if (members[j] != null) {
					int gained = 0;
					for (int k = 10; this.units != null && k < this.units.length; k++) {
						if (this.units[k] != null) {
							gained = gained + this.units[k].stats[1];
						}
					}
					if (ResourceLoader.expMultiplier > 1) {
						gained = gained * ResourceLoader.expMultiplier;
					}

					if (j == 0) {
						elements_exp.addElement(members[j].name + "经验+" + gained);
						iconnum = TextUtil.appendInt(iconnum, 0);
						_Character character_clone;
						(character_clone = new _Character()).name = members[j].name;
						character_clone.attrs = new int[members[j].attrs.length];
						for (int i = 0; i < members[j].attrs.length; i++) {
							character_clone.attrs[i] = members[j].attrs[i];
						}

						members[j].attrs[1] = members[j].attrs[1] + gained;

						// 升级
						while (members[j].attrs[1] >= members[j].attrs[2]) {
							if (!levelUps.contains(character_clone)) {
								levelUps.addElement(character_clone);
							}
							members[j].attrs[0] = members[j].attrs[0] + 1;
							// attrs[15] keeps the threshold just reached before attrs[2] is
							// replaced with the next one.
							members[j].attrs[15] = members[j].attrs[2];
							// experience needed for the next level: n^3 / 2 + n^2
							int next = this.units[j].stats[0] + 1;
							// For example, at level 4 next is 5, so the new threshold is 125 / 2 +
							// 25 = 62 + 25 = 87.
							members[j].attrs[2] = next * next * next / 2 + next * next;
							members[j].attrs[1] = 0;

							//加点
							members[j].attrs[4] = members[j].attrs[4] + members[j].growth[0];
							members[j].attrs[6] = members[j].attrs[6] + members[j].growth[1];
							members[j].attrs[7] = members[j].attrs[7] + members[j].growth[2];
							members[j].attrs[8] = members[j].attrs[8] + members[j].growth[3];
							members[j].attrs[9] = members[j].attrs[9] + members[j].growth[4];

							GameState.levelUpPlayer(members[j]);

							//血蓝
							members[j].attrs[3] = members[j].attrs[10];
							members[j].attrs[5] = members[j].attrs[11];
						}
					} else if (members[j].attrs[3] > 0) {
						elements_exp.addElement(members[j].name + "经验 +" + gained);
						members[j].attrs[1] = members[j].attrs[1] + gained;

						while (members[j].attrs[1] >= members[j].attrs[2]) {
							_Character character_clone;
							(character_clone = new _Character()).name = members[j].name;
							character_clone.attrs = new int[members[j].attrs.length];
							for (int i = 0; i < members[j].attrs.length; i++) {
								character_clone.attrs[i] = members[j].attrs[i];
							}
							if (!levelUps.contains(character_clone)) {
								levelUps.addElement(character_clone);
							}
							members[j].attrs[0] = members[j].attrs[0] + 1;
							members[j].attrs[15] = members[j].attrs[2];
							int next = members[j].attrs[0] + 1;
							members[j].attrs[2] = next * next * next / 2 + next * next;
							members[j].attrs[1] = 0;
							GameState.levelUpPet(members[j]);

							//血蓝
							members[j].attrs[3] = members[j].attrs[10];
							members[j].attrs[5] = members[j].attrs[11];
							iconnum = TextUtil.appendInt(iconnum, 0);
						}
					}
				}
			}
		}

		// Each meat grade takes 15 of the roll values; rolls of 45 and above give no meat.
		int rand = DrawUtil.randomInt(0, 100);
		if (rand < 15) {
			elements_item.addElement("优质肉 X 1");
			iconnum = TextUtil.appendInt(iconnum, 0);
			GameState.addItem(17, 1);
		} else if (rand < 30) {
			elements_item.addElement("普通肉 X 1");
			iconnum = TextUtil.appendInt(iconnum, 0);
			GameState.addItem(16, 1);
		} else if (rand < 45) {
			elements_item.addElement("劣质肉 X 1");
			iconnum = TextUtil.appendInt(iconnum, 0);
			GameState.addItem(15, 1);
		}

		// item drops of the defeated enemies
		for (int i = 0; this.dropItems != null && i < this.dropItems.length; i++) {
			for (int k = 0; this.dropItems[i] != null && k < this.dropItems[i].length; k++) {
				if (this.units[i + 10] != null && this.units[i + 10].status == 0) {
					boolean flag = true;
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
					// Item ids are 1-based, so id n names itemNames[n - 1] and ids up to the array
					// length are accepted.
					if (flag && this.dropItems[i][k] <= GameState.itemNames.length) {
						boolean listed = false;
						for (j = 0; j < elements_item.size(); j++) {
							if (((String) elements_item.elementAt(j)).equals(GameState.itemNames[this.dropItems[i][k] - 1] + "")) {
								listed = true;
							}
						}
						if (!listed) {
							elements_item.addElement(GameState.itemNames[this.dropItems[i][k] - 1] + " X 1");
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
				if (this.units[i + 10].status == 0) {
					boolean flag = true;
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
							for (j = 0; j < elements_item.size(); j++) {
								if (((String) elements_item.elementAt(j)).equals("获得" + AttributionData.petNames[this.petRewards[i][k] - 1])) {
									petstate = true;
								}
							}
							if (!petstate) {
								elements_item.addElement("获得" + AttributionData.petNames[this.petRewards[i][k] - 1]);
								iconnum = TextUtil.appendInt(iconnum, 0);
							}
							GameState.addPet(this.petRewards[i][k], -1);
						}
						// The first successful roll ends the search for this enemy, so at most one
						// pet is granted per enemy.
						break;
					}
				}
			}
		}

		if (elements_item.size() > 0) {
			itemMessages = new String[elements_item.size()];
			elements_item.copyInto(itemMessages);
		}
		if (elements_exp.size() > 0) {
			altListItems = new String[elements_exp.size()];
			elements_exp.copyInto(altListItems);
		}
		loadImages();

		state = 24;
		reward = 0;

		// With no item lines the results open on page 1, the experience list; otherwise they open
		// on page 0.
		if (itemMessages == null) {
			resultPage = 1;
		} else {
			resultPage = 0;
		}

		resetUnits();
	}

	/**
	 * sets must hold at least one line, or sets_a stays null and the speaker lookup fails. Lines
	 * holding "&" are rewritten in the caller's array with the first player name.
	 */
	private void showDialog(String[] sets) {
		if (dialogVec == null) {
			dialogVec = new DialogBox();
		}
		Vector a_id = new Vector();
		String[] sets_a = null;
		for (int i = 0; i < sets.length; i++) {
			if (sets[i].indexOf("&") != -1) {
				sets[i] = DrawUtil.replaceAll(sets[i], "&", GameState.playerNames[0]);
			}
			a_id.addElement(sets[i]);
		}

		if (a_id.size() > 0) {
			sets_a = new String[a_id.size()];
			a_id.copyInto(sets_a);
		}
		// 需要显示的头像
		int start_e = sets_a[0].indexOf(".");
		int end_e = sets_a[0].indexOf("$");
		TextUtil.prepareSpeaker(sets_a[0].substring(end_e + 1, start_e));

		dialogVec.lines = sets_a;

		dialogVec.index = 0;

		dialogVec.reset();

		dialogVec.visible = true;
		// State 4 is the dialog state that shows this box.
		state = 4;
	}
}
