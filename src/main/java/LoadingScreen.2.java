import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Battle setup for one fight: team members fill units from index 0 and pets from index 10, so each
 * side fits in ten of the twenty slots.
 */
public final class LoadingScreen {
    public Unit[] units = new Unit[20];

    private Image frameImage;
    private Image cursorImage;
    private Image dialSheet;
    private Image iconImage;
    private AnimPlayer damageSprite;
    public boolean battleEnded;
    private LicenseCheck defenseEffect;

    /**
     * Static, so shared by every instance: 3 when the leader has ability 35, otherwise 0.
     */
    private static byte battleFlag;
    private static byte difficulty;

    private String attackScript;
    private short[] bannedSkills;
    private byte lastAction;

    private short[] hpValues;
    private short[] attackValues;
    private short[] baseMp;
    private short[] petAttackValues;
    private short[] rowWidths;
    public short[] hitFrames;
    public short[] itemIds;
    public short[] fixedPetIds;

    private short[][] actionTable;
    private short[][] bufferTable;
    private short[][] buffTable;
    private short[][] petStates;
    private short[][] petEffects;

    private String[] petNames;
    private String[][] petRecords;
    private String[][] labels;

    private static byte[][] animFrames;

    public Character[] actors;

    /**
     * skill.bin is read on every call, but skillTable and SkillData are built only once.
     * animFrames is re-parsed each time, and initTeam uses it as its load-once guard.
     */
    private static void loadBattleData() {
        String skillText = TextUtil.readText("/bin/skill.bin");
        if (GameState.skillTable == null) {
            GameState.skillTable = TextUtil.parseRecords(skillText, "skill:", "skillend", null, "\t");
        }

        if (SkillData.table == null) {
            SkillData.load();
        }

        animFrames = TextUtil.parseBytes(skillText, "headNum:", "headNumEnd", "=");
    }

    /**
     * Keeps only the petRows whose flag (looked up through column 0) equals 1. If petRows is null
     * or no flag is set, actionTable becomes null. difficulty is reset to 0 either way.
     */
    private void filterSkills() {
        GameState.refresh();
        Vector rows = new Vector<>();

        int row;
        for(row = 0; GameState.petRows != null && row < GameState.petRows.length; ++row) {
            int flagIndex = GameState.indexOf(GameState.petRows[row][0]);
            if (GameState.flags[flagIndex] == 1) {
                rows.addElement(GameState.petRows[row]);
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

    private void initTeam() {
        if (animFrames == null) {
            loadBattleData();
        }

        String text;
        if (GameState.teamTable == null) {
            text = TextUtil.readText("/bin/team.bin");
            GameState.teamTable = TextUtil.parseRecords(text, "role:", "roleEnd", null, "\t");
        }

        // Cached separately from teamTable so each unit can pull its attack1, attack2 or
        // attackDefault section from the same team.bin text.
        if (attackScript == null) {
            attackScript = TextUtil.readText("/bin/team.bin");
        }

        // With more than ten actors, team units would run into the pet slots that start at 10.
        for(int rowIndex = 0; rowIndex < actors.length; ++rowIndex) {
            this.units[rowIndex] = UnitFactory.create();
            this.units[rowIndex].name = actors[rowIndex].name;
            this.units[rowIndex].index = rowIndex;
            this.units[rowIndex].role = actors[rowIndex].roleId;
            this.units[rowIndex].group = actors[rowIndex].group;
            byte roleRow;
            // Only the leader's role is looked up in teamTable. roleRow is 1-based, so roleId must
            // appear in column 1 or the index roleRow - 1 below becomes -1.
            if (rowIndex == 0) {
                roleRow = 0;

                for(int row = 0; row < GameState.teamTable.length; ++row) {
                    if (TextUtil.toInt(GameState.teamTable[row][1]) == actors[rowIndex].roleId) {
                        roleRow = (byte)(row + 1);
                        break;
                    }
                }

                actors[rowIndex].spritePath = GameState.teamTable[roleRow - 1][2];
                // Only ".av" sprites get frame size, defense and attack animations here. Any other
                // path is only preloaded and gets facing 0.
                if (actors[rowIndex].spritePath.toLowerCase().endsWith(".av")) {
                    ImageLoader.preload("/pic/battleNumber1.gf");
                    ImageLoader.preload("/pic/battleNumber2.gf");
                    this.units[rowIndex].sprite = new AnimPlayer();
                    this.units[rowIndex].sprite.load(actors[rowIndex].spritePath, 1);
                    // A sprite with more than one frame under index 2 gets facing 0, otherwise 1.
                    if (this.units[rowIndex].sprite.countFrames(2) > 1) {
                        this.units[rowIndex].facing=0;
                    } else {
                        this.units[rowIndex].facing=1;
                    }

                    // Width and height come from entries 2 and 3 of the first frame's data.
                    this.units[rowIndex].width = this.units[rowIndex].sprite.getFrameData(0, 0, 0)[2];
                    this.units[rowIndex].height = this.units[rowIndex].sprite.getFrameData(0, 0, 0)[3];
                    this.units[rowIndex].defenseAnim = new AnimPlayer();
                    this.units[rowIndex].defenseAnim.load("/ft/defense.av", 1);
                    String section;
                    String startTag;
                    String endTag;
                    if (this.units[rowIndex].role == 1) {
                        // damageSprite is shared by the whole screen; once created, later calls
                        // keep the first face loaded.
                        if (damageSprite == null) {
                            damageSprite = new AnimPlayer();
                            damageSprite.load("/face/1.av");
                            damageSprite.setFrame(0);
                        }

                        this.units[rowIndex].faceAnim = new AnimPlayer();
                        this.units[rowIndex].faceAnim.load("/face/zdtx1.av", 1);
                        String script = attackScript;
                        startTag = "attack1:";
                        endTag = "attack1End";
                        section = TextUtil.section(script, startTag, endTag);
                        String effectPath = TextUtil.field(section, "actEffect");
                        String frameText = TextUtil.field(section, "frame");
                        this.units[rowIndex].effectFrames = TextUtil.splitShorts(frameText, ",");
                        this.units[rowIndex].attackAnim = new AnimPlayer();
                        this.units[rowIndex].attackAnim.load(effectPath, 1);
                    } else if (this.units[rowIndex].role == 2) {
                        if (damageSprite == null) {
                            damageSprite = new AnimPlayer();
                            damageSprite.load("/face/2.av");
                            damageSprite.setFrame(0);
                        }

                        this.units[rowIndex].faceAnim = new AnimPlayer();
                        this.units[rowIndex].faceAnim.load("/face/zdtx2.av", 1);
                        this.units[rowIndex].faceAnim.setSpeed(0);
                        String script = attackScript;
                        startTag = "attack2:";
                        endTag = "attack2End";
                        section = TextUtil.section(script, startTag, endTag);
                        String effectPath = TextUtil.field(section, "actEffect");
                        String frameText = TextUtil.field(section, "frame");
                        this.units[rowIndex].effectFrames = TextUtil.splitShorts(frameText, ",");
                        this.units[rowIndex].attackAnim = new AnimPlayer();
                        this.units[rowIndex].attackAnim.load(effectPath, 1);
                    } else {
                        String script = attackScript;
                        startTag = "attackDefault:";
                        endTag = "attackDefaultEnd";
                        section = TextUtil.section(script, startTag, endTag);
                        String effectPath = TextUtil.field(section, "actEffect");
                        String frameText = TextUtil.field(section, "frame");
                        this.units[rowIndex].effectFrames = TextUtil.splitShorts(frameText, ",");
                        this.units[rowIndex].attackAnim = new AnimPlayer();
                        this.units[rowIndex].attackAnim.load(effectPath, 1);
                    }
                } else {
                    this.units[rowIndex].facing=0;
                    ImageLoader.preload(actors[rowIndex].spritePath);
                }
            } else {
                this.units[rowIndex].sprite = new AnimPlayer();
                this.units[rowIndex].sprite = DrawUtil.loadFrameAnim(actors[rowIndex].roleId, true);
                if (this.units[rowIndex].sprite.countFrames(2) > 1) {
                    this.units[rowIndex].facing=0;
                } else {
                    this.units[rowIndex].facing=1;
                }

                this.units[rowIndex].width = this.units[rowIndex].sprite.getFrameData(0, 0, 0)[2];
                this.units[rowIndex].height = this.units[rowIndex].sprite.getFrameData(0, 0, 0)[3];
                this.units[rowIndex].defenseAnim = new AnimPlayer();
                this.units[rowIndex].defenseAnim.load("/ft/defense.av", 1);
                ImageLoader.preload("/pic/battleNumber1.gf");
                text = attackScript;
                String startTag = "attackDefault:";
                String endTag = "attackDefaultEnd";
                String section = TextUtil.section(text, startTag, endTag);
                String effectPath = TextUtil.field(section, "actEffect");
                String frameText = TextUtil.field(section, "frame");
                this.units[rowIndex].effectFrames = TextUtil.splitShorts(frameText, ",");
                this.units[rowIndex].attackAnim = new AnimPlayer();
                this.units[rowIndex].attackAnim.load(effectPath, 1);
            }

            this.units[rowIndex].poisonAnim = new AnimPlayer();
            this.units[rowIndex].poisonAnim.load("/ft/zhongdu.av", 1);
            this.units[rowIndex].curseAnim = new AnimPlayer();
            this.units[rowIndex].curseAnim.load("/ft/zhunluan.av", 1);
            this.units[rowIndex].dizzyAnim = new AnimPlayer();
            this.units[rowIndex].dizzyAnim.load("/ft/zhongyun.av", 1);
            // The first two team members swap their slots.
            if (rowIndex == 0) {
                this.units[rowIndex].baseStats.attack = attackValues[1];
                this.units[rowIndex].baseStats.defense = baseMp[1];
            } else if (rowIndex == 1) {
                this.units[rowIndex].baseStats.attack = attackValues[0];
                this.units[rowIndex].baseStats.defense = baseMp[0];
            } else {
                this.units[rowIndex].baseStats.attack = attackValues[rowIndex];
                this.units[rowIndex].baseStats.defense = baseMp[rowIndex];
            }

            this.units[rowIndex].curStats.attack = this.units[rowIndex].baseStats.attack;
            this.units[rowIndex].curStats.defense = this.units[rowIndex].baseStats.defense;
            this.units[rowIndex].active = true;
            Vector skillVec = new Vector<>();
            Vector valueVec = new Vector<>();
            // Cleared so that a unit whose abilities are all banned or absent keeps null rather
            // than empty arrays.
            this.units[rowIndex].skills = null;
            this.units[rowIndex].skillIds = null;
            // Allocated only for a non-empty list; otherwise abilities stays as UnitFactory.create
            // left it.
            if (actors[rowIndex].abilityIds != null && actors[rowIndex].abilityIds.length > 0) {
                this.units[rowIndex].abilities = new short[actors[rowIndex].abilityIds.length];
            }

            int slot;
            for(slot = 0; actors[rowIndex].abilityIds != null && slot < actors[rowIndex].abilityIds.length; ++slot) {
                this.units[rowIndex].abilities[slot] = actors[rowIndex].abilityIds[slot];
                // Banned abilities still go into abilities and still set the hasSkill flags below;
                // they are only left out of skillIds and skills.
                if (!TextUtil.contains(bannedSkills, actors[rowIndex].abilityIds[slot])) {
                    skillVec.addElement(new Short(actors[rowIndex].abilityIds[slot]));
                    // actors.skills is read in step with abilityIds, so it must be at least as
                    // long.
                    valueVec.addElement(actors[rowIndex].skills[slot]);
                }

                if (actors[rowIndex].abilityIds[slot] == 7) {
                    this.units[rowIndex].hasSkill7 = true;
                }

                if (actors[rowIndex].abilityIds[slot] == 37) {
                    this.units[rowIndex].hasSkill37 = true;
                }

                if (actors[rowIndex].abilityIds[slot] == 36) {
                    this.units[rowIndex].hasSkill36 = true;
                }
            }

            // skillIds and skills stay parallel: entry i of both refers to the same ability.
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

            // Both arrays are fixed at 4 entries, so an actor may carry at most four elements.
            this.units[rowIndex].elements = new byte[4];
            this.units[rowIndex].skillSlots = new byte[4];

            for(slot = 0; slot < actors[rowIndex].elements.length; ++slot) {
                this.units[rowIndex].elements[slot] = actors[rowIndex].elements[slot];
                this.units[rowIndex].skillSlots[slot] = actors[rowIndex].elements[slot];
            }

            // This reads units[0] on every pass, so battleFlag depends only on the leader and is
            // set again for each member.
            if (this.units[0].abilities != null && TextUtil.contains(this.units[0].abilities, 35)) {
                Log.info("现在你有指挥专长");
                battleFlag = 3;
            } else {
                Log.info("你没有指挥专长");
                battleFlag = 0;
            }

            for(slot = 0; slot < actors[rowIndex].stats.length; ++slot) {
                this.units[rowIndex].stats[slot] = actors[rowIndex].stats[slot];
            }

            // In int arithmetic "* 100 / 100" returns the stat unchanged, e.g. 250 * 100 / 100 =
            // 250, as long as stat * 100 stays within int range.
            this.units[rowIndex].hp = actors[rowIndex].stats[12] * 100 / 100;
            this.units[rowIndex].mp = actors[rowIndex].stats[13] * 100 / 100;
            this.units[rowIndex].attack = actors[rowIndex].stats[14] * 100 / 100;
            // Only a positive statScale multiplies; 0 or less leaves the values as read. Example:
            // hp 250 with scale 2 gives 500.
            if (GameState.statScale > 0) {
                Unit unit = this.units[rowIndex];
                unit.hp *= GameState.statScale;
                unit = this.units[rowIndex];
                unit.mp *= GameState.statScale;
                unit = this.units[rowIndex];
                unit.attack *= GameState.statScale;
            }

            // Ability 38 counts only if it survived the ban list. It adds 20% of the unscaled
            // stats[14] after scaling, truncated: stats[14] 150 with scale 2 gives 300 + 30 = 330,
            // and 47 adds 9.
            if (this.units[rowIndex].skillIds != null && TextUtil.contains(this.units[rowIndex].skillIds, 38)) {
                Unit unit = this.units[rowIndex];
                unit.attack += actors[rowIndex].stats[14] * 20 / 100;
            }

            Log.info(this.units[rowIndex].elements, "地水火風 ");
            Unit self = this.units[rowIndex];
            // Added after scaling, so this bonus is not multiplied by statScale.
            self.hp += equipmentBonus(this.units[rowIndex]);

            // Six equipment slots; null entries are skipped. bonusPower is only added to here, so
            // it starts from whatever UnitFactory.create set.
            for(slot = 0; slot < 6; ++slot) {
                if (actors[rowIndex].equipment != null && actors[rowIndex].equipment[slot] != null) {
                    Unit owner = this.units[rowIndex];
                    owner.bonusPower += (short)(actors[rowIndex].equipment[slot].power + actors[rowIndex].equipment[slot].armor);
                }
            }

            // stats[3] and stats[5] feed speed and defense, the same indices the pet setup uses.
            this.units[rowIndex].speed = this.units[rowIndex].stats[3];
            this.units[rowIndex].defense = this.units[rowIndex].stats[5];
        }
    }

    // Pets occupy the unit slots from index 10 on.
    private void initPets() {
        if (attackScript == null) {
            attackScript = TextUtil.readText("/bin/team.bin");
        }

        // lastAction is used as the pet count here; pet row r lives in units[r + 10].
        for(int rowIndex = 0; rowIndex < this.lastAction; ++rowIndex) {
            short petId;
            // Without fixedPetIds each pet is drawn at random from GameState.petIds; petId is
            // 1-based into petRecords.
            if (this.fixedPetIds == null) {
                int randomIdx = DrawUtil.randomRange(0, GameState.petIds.length - 1);
                petId = GameState.petIds[randomIdx];
            } else {
                petId = this.fixedPetIds[rowIndex];
            }

            String rawPet = TextUtil.readText("/bin/petdata.bin");
            // Both tables are parsed from the first read and reused for later pets.
            if (this.petRecords == null) {
                this.petRecords = TextUtil.parseRecords(rawPet, "petdata", "end", null, "\t");
            }

            if (this.labels == null) {
                this.labels = TextUtil.parseRecords(rawPet, "stardata", "end", null, "\t");
            }

            this.petNames[rowIndex] = this.petRecords[petId - 1][0];
            this.units[rowIndex + 10] = UnitFactory.create();
            ImageLoader.preload("/pic/battleNumber1.gf");
            ImageLoader.preload("/pic/battleNumber2.gf");
            this.units[rowIndex + 10].sprite = DrawUtil.loadFrameAnim(petId, false);
            if (this.units[rowIndex + 10].sprite.countFrames(2) > 1) {
                this.units[rowIndex + 10].facing=0;
            } else {
                this.units[rowIndex + 10].facing=1;
            }

            short[] frame = this.units[rowIndex + 10].sprite.getFrameData(0, 0, 0);
            this.units[rowIndex + 10].width = frame[2];
            this.units[rowIndex + 10].height = frame[3];
            this.units[rowIndex + 10].name = this.petNames[rowIndex];
            this.units[rowIndex + 10].role = petId;
            this.units[rowIndex + 10].defenseAnim = new AnimPlayer();
            this.units[rowIndex + 10].defenseAnim.load("/ft/defense.av", 1);
            this.units[rowIndex + 10].poisonAnim = new AnimPlayer();
            this.units[rowIndex + 10].poisonAnim.load("/ft/zhongdu.av", 1);
            this.units[rowIndex + 10].curseAnim = new AnimPlayer();
            this.units[rowIndex + 10].curseAnim.load("/ft/zhunluan.av", 1);
            this.units[rowIndex + 10].dizzyAnim = new AnimPlayer();
            this.units[rowIndex + 10].dizzyAnim.load("/ft/zhongyun.av", 1);
            String script = attackScript;
            String startTag = "attackDefault:";
            String endTag = "attackDefaultEnd";
            String section = TextUtil.section(script, startTag, endTag);
            String effectPath = TextUtil.field(section, "actEffect");
            String frameText = TextUtil.field(section, "frame");
            this.units[rowIndex + 10].effectFrames = TextUtil.splitShorts(frameText, ",");
            this.units[rowIndex + 10].attackAnim = new AnimPlayer();
            this.units[rowIndex + 10].attackAnim.load(effectPath, 1);
            int petIndex = petId - 1;
            this.units[rowIndex + 10].stats = new int[Character.STAT_COUNT];
            if (this.fixedPetIds == null) {
                DrawUtil.randomInt(1, 1000);
                // With no positionText the pet's stats[0] is rolled around the leader's stats[0],
                // from 3 below to 3 above.
                if (GameState.positionText == null) {
                    this.units[rowIndex + 10].stats[0] = DrawUtil.randomRange(this.units[0].stats[0] - 3, this.units[0].stats[0] + 3);
                } else {
                    // positionText holds "min,max". The span is forced to at least 1, so "7,7"
                    // passes 7 and 1, and "5,9" passes 5 and 4.
                    int[] posRange = TextUtil.splitInts(GameState.positionText, ",");
                    int span = posRange[1] - posRange[0];
                    if (span <= 0) {
                        span = 1;
                    }

                    int rolled = DrawUtil.randomInt(posRange[0], span);
                    this.units[rowIndex + 10].stats[0] = rolled;
                }
            } else if (this.hitFrames != null) {
                this.units[rowIndex + 10].stats[0] = this.hitFrames[rowIndex];
            } else {
                this.units[rowIndex + 10].stats[0] = 1;
            }

            int statRow = petId - 1;
            // Record columns 3, 5, 7, 9 and 11 feed stats 3, 5, 12, 13 and 14; only the second
            // value of each returned range is kept.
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
            // stats[11] and stats[10] start equal to defense and speed.
            this.units[rowIndex + 10].stats[11] = this.units[rowIndex + 10].stats[5];
            this.units[rowIndex + 10].stats[10] = this.units[rowIndex + 10].stats[3];
            this.units[rowIndex + 10].speed = this.units[rowIndex + 10].stats[3];
            this.units[rowIndex + 10].defense = this.units[rowIndex + 10].stats[5];
            int baseLevel = TextUtil.toInt(this.petRecords[petIndex][1]);
            this.units[rowIndex + 10].level = baseLevel;
            // stats[1] = level squared times stats[0]. Example: level 4 and stats[0] 3 give 48.
            // Level here comes from record column 1, not from stats[0].
            this.units[rowIndex + 10].stats[1] = this.units[rowIndex + 10].level * this.units[rowIndex + 10].level * this.units[rowIndex + 10].stats[0];
            this.units[rowIndex + 10].activeIndex = 0;
            if (!this.battleEnded && this.units[rowIndex + 10].stats[0] == 1) {
                DrawUtil.randomRange(1, 10);
            }

            String separator;
            String column;
            // In columns 13 to 17, "-1" means no entry and yields null; otherwise the column is a
            // comma-separated list.
            if (this.petRecords[petIndex][14].equals("-1")) {
                this.petEffects[rowIndex] = null;
            } else {
                column = this.petRecords[petIndex][14];
                separator = ",";
                this.petEffects[rowIndex] = TextUtil.splitShortArray(column, separator);
            }

            if (this.petRecords[petIndex][15].equals("-1")) {
                this.bufferTable[rowIndex] = null;
            } else {
                column = this.petRecords[petIndex][15];
                separator = ",";
                this.bufferTable[rowIndex] = TextUtil.splitShortArray(column, separator);
            }

            if (this.petRecords[petIndex][16].equals("-1")) {
                this.buffTable[rowIndex] = null;
            } else {
                column = this.petRecords[petIndex][16];
                separator = ",";
                this.buffTable[rowIndex] = TextUtil.splitShortArray(column, separator);
            }

            if (this.petRecords[petIndex][17].equals("-1")) {
                this.petStates[rowIndex] = null;
            } else {
                column = this.petRecords[petIndex][17];
                separator = ",";
                this.petStates[rowIndex] = TextUtil.splitShortArray(column, separator);
            }

            if (this.petRecords[petIndex][13].equals("-1")) {
                this.units[rowIndex + 10].abilities = null;
            } else {
                // Column 13 holds "id,value" pairs separated by "|". For example, "12,30|7,5"
                // gives abilities 12 and 7, matching skillIds and values unless banned, and sets
                // hasSkill7.
                String[] entries = TextUtil.splitStrings(this.petRecords[petIndex][13], "|");

                for(int entry = 0; entry < entries.length; ++entry) {
                    short[] pair = TextUtil.splitShortArray(entries[entry], ",");
                    this.units[rowIndex + 10].abilities = TextUtil.append(this.units[rowIndex + 10].abilities, pair[0]);
                    if (!TextUtil.contains(this.bannedSkills, pair[0])) {
                        this.units[rowIndex + 10].skillIds = TextUtil.append(this.units[rowIndex + 10].skillIds, pair[0]);
                        this.units[rowIndex + 10].values = TextUtil.append(this.units[rowIndex + 10].values, pair[1]);
                    }

                    if (pair[0] == 7) {
                        this.units[rowIndex + 10].hasSkill7 = true;
                    }
                }
            }

            int slot;
            String element;
            // Column 2 must hold at least four characters. Each one is a digit, and "a" stands for
            // 10, so "12a0" gives 1, 2, 10, 0.
            if (this.petRecords[petIndex][2] != null) {
                for(slot = 0; slot < 4; ++slot) {
                    element = this.petRecords[petIndex][2].substring(slot, slot + 1);
                    if (element.equals("a")) {
                        this.units[rowIndex + 10].skillSlots = TextUtil.append(this.units[rowIndex + 10].skillSlots, 10);
                    } else {
                        this.units[rowIndex + 10].skillSlots = TextUtil.append(this.units[rowIndex + 10].skillSlots, TextUtil.toInt(element));
                    }
                }
            }

            this.units[rowIndex + 10].elements = new byte[4];

            // skillSlots may hold at most four entries to fit elements.
            for(slot = 0; slot < this.units[rowIndex + 10].skillSlots.length; ++slot) {
                this.units[rowIndex + 10].elements[slot] = this.units[rowIndex + 10].skillSlots[slot];
            }

            // Pet hp gets the equipment bonus but no statScale, unlike team members.
            this.units[rowIndex + 10].hp = this.units[rowIndex + 10].stats[12] + equipmentBonus(this.units[rowIndex + 10]);
            this.units[rowIndex + 10].mp = this.units[rowIndex + 10].stats[13];
            this.units[rowIndex + 10].attack = this.units[rowIndex + 10].stats[14];
            this.units[rowIndex + 10].baseStats.attack = this.petAttackValues[rowIndex];
            this.units[rowIndex + 10].baseStats.defense = this.hpValues[rowIndex];
            this.units[rowIndex + 10].curStats.attack = this.petAttackValues[rowIndex];
            this.units[rowIndex + 10].curStats.defense = this.hpValues[rowIndex];
            this.units[rowIndex + 10].role = petId;
            this.units[rowIndex + 10].index = rowIndex + 10;
            // rowWidths records the chosen petId for each pet row.
            this.rowWidths[rowIndex] = petId;
            // Once battleEnded is set, a pet whose itemIds entry is 0 starts inactive.
            if (this.battleEnded && this.itemIds != null && this.itemIds[rowIndex] == 0) {
                this.units[rowIndex + 10].active = false;
            }
        }

    }

    // Ability 35 is the command specialty.
    private static void checkCommanderSkill(Unit unit, Unit other) {
        // Only ever raises battleFlag to 3; a unit without ability 35 leaves the flag unchanged.
        if (unit.abilities != null) {
            for(int slot = 0; slot < unit.abilities.length; ++slot) {
                if (unit.abilities[slot] == 35) {
                    battleFlag = 3;
                    return;
                }
            }
        }
    }
}
