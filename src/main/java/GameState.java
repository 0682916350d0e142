/*
 * Keeps the whole running game in static fields and reads and writes it. The loaders fill item,
 * equipment, task, pet and trait tables from text files under /bin, mostly once, and the lookups
 * search those tables. The bag, pet, equipment and task helpers change the live state, where a
 * null array means empty and each change builds a new array. saveSlot writes the state in a fixed
 * field order to one record of a slot store and rewrites the three-slot summary. loadGame first
 * runs reset and then reads the fields back in that same order, so any change to the layout must
 * be made on both sides.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's state: the party, pets, gold, bag, equipment, tasks, the map the party stands on,
 * and the save slots. A slot is one record store (named 进度一, 进度二, 进度三) holding one
 * record; the summary store holds one record a slot with name, hero, level and date.
 */
public final class GameState {
    public static final String slot1Store = "进度一";
    public static final String slot2Store = "进度二";
    public static final String slot3Store = "进度三";
    public static final String summaryStore = "存档信息";
    /**
     * Indexed by slot number 0 to 2; saveSlot picks the store to write by this index.
     */
    static final String[] slotStores = {slot1Store, slot2Store, slot3Store};

    public static Character[] party;
    public static Actor[] pets;
    public static int gold;
    public static int exp;
    public static int battleScore;
    /** Bag rows {item id, count}. */
    public static short[][] inventory;
    /** Equipment held in the bag, by slot, and its ids. */
    public static Equipment[][] equipment = new Equipment[6][];
    /**
     * Runs parallel to equipment: for each of the six slots, entry i here is the id of
     * equipment[slot][i], and addEquip changes both together.
     */
    public static short[][] equipIds = new short[6][];

    public static String baseData;
    public static String[][] itemData;
    public static String[][] equipData;
    public static short[] itemIds;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] itemEffects;
    public static byte[] itemCategories;
    public static short[] itemPrices;
    public static int[] itemSellPrices;
    public static int[] weights;
    public static String[] itemIconFiles;
    public static Image[] itemIcons;

    /** The task table; the tasks taken, and the ids of those finished or given up. */
    public static Quest[] questTable;
    public static Quest[] quests;
    /**
     * Ids only, kept apart from quests; claimTask refuses any id listed here.
     */
    public static short[] completedQuests;
    public static short[] discoveredPets;
    /**
     * Indexed by species id minus 1, so species ids 1 to 200 fit; set when a species is first
     * discovered.
     */
    public static boolean[] newPetFlags = new boolean[200];
    public static String[] openedBoxes;
    public static String[] bonusList;
    public static String colorTable;
    public static String[] choices;
    public static byte choiceIndex;
    /**
     * Indexed by hero kind minus 1; loadBaseData replaces it with the names read from base.bin.
     */
    public static String[] playerNames = {"", ""};

    public static int mapId;
    public static String mapName = "";
    public static String locationName = "";
    public static short sceneId = 1;
    public static int chapterCode = 1;
    public static int phase;
    public static int[] focusPos = new int[2];
    public static String[] nameTable = {""};
    public static byte flightState;
    public static int rewardState;
    public static int startMode;
    public static int nextScreen;

    public static String[] musicLabels = {"音乐关", "音乐小", "音乐中", "音乐大"};
    /**
     * Index into musicLabels; 3 selects the last of the four labels.
     */
    public static int musicLevel = 3;
    public static int musicVolume = 90;

    public static boolean summaryLoaded;
    public static byte[] slotUsed = new byte[3];
    public static String[] slotName = new String[3];
    public static int[] slotHero = new int[3];
    public static int[] slotLevel = new int[3];
    public static short[] slotYear = new short[3];
    public static byte[] slotMonth = new byte[3];
    public static byte[] slotDay = new byte[3];
    public static byte[] slotHour = new byte[3];
    public static byte[] slotMinute = new byte[3];

    /** Reads /bin/base.bin: the hero names and the random tips shown while loading. */
    public static void loadBaseData() {
        // Both lists below come from this one text, each between its start and end markers and
        // split by tabs.
        baseData = TextUtil.readText("/bin/base.bin");
        playerNames = TextUtil.parseList(baseData, "names:", "namesEnd", "\t");
        choices = TextUtil.parseList(baseData, "tips:", "tipsEnd", "\t");
    }

    /** Reads the tasks and the level bonus list. */
    public static void loadExtraData() {
        String text = TextUtil.readText("/bin/quest.bin");
        // Each row has six tab-separated columns: id, name, type, kind, description and reward.
        String[][] rows = TextUtil.parseTable(text, "quest:", "questEnd", null, "\t");
        // Cleared first so the table is rebuilt from scratch and rows are not appended twice.
        questTable = null;
        for (int i = 0; rows != null && i < rows.length; i++) {
            Quest q = new Quest();
            q.id = (short) TextUtil.parseInt(rows[i][0]);
            q.name = rows[i][1];
            q.type = TextUtil.parseInt(rows[i][2]);
            q.kind = TextUtil.parseInt(rows[i][3]);
            q.description = rows[i][4];
            q.reward = rows[i][5];
            questTable = appendQuest(questTable, q);
        }
        // The bonus list sits in the same quest file, under its own markers.
        bonusList = TextUtil.parseList(text, "bonus:", "bonusEnd", "\t");
    }

    /** Reads the item table (/bin/item.bin) and the equipment table. */
    public static void loadItemText() {
        // itemNames is set only here, so the tables are parsed once and later calls return at
        // once.
        if (itemNames != null) return;
        itemData = TextUtil.parseTable(TextUtil.readText("/bin/item.bin"), "item", "itemend", null, "\t");
        // Every per-item array below has one entry for each row, all sharing the row index that
        // itemIndexOf returns.
        int n = itemData.length;
        itemIds = new short[n];
        itemNames = new String[n];
        itemDescriptions = new String[n];
        itemEffects = new String[n];
        itemCategories = new byte[n];
        itemPrices = new short[n];
        itemSellPrices = new int[n];
        weights = new int[n];
        itemIconFiles = new String[n];
        for (int i = 0; i < n; i++) {
            // Column order: 0 id, 1 name, 2 category, 3 price, 4 sell price, 5 icon file, 6
            // effect, 7 weight, 8 description.
            itemIds[i] = (short) TextUtil.parseInt(itemData[i][0]);
            itemNames[i] = itemData[i][1];
            itemCategories[i] = (byte) TextUtil.parseInt(itemData[i][2]);
            itemPrices[i] = TextUtil.parseShort(itemData[i][3]);
            itemSellPrices[i] = TextUtil.parseInt(itemData[i][4]);
            itemIconFiles[i] = itemData[i][5];
            itemEffects[i] = itemData[i][6];
            weights[i] = TextUtil.parseInt(itemData[i][7]);
            itemDescriptions[i] = itemData[i][8];
        }
        // Equipment parses its own table; equipData then points at the same array.
        Equipment.init();
        equipData = Equipment.table;
    }

    public static void loadItemIcons() {
        if (itemIcons != null) return;
        // The icon file names and the row count come from the item text, so that text must be
        // loaded first.
        loadItemText();
        itemIcons = new Image[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            // Icon paths take the form /icon/<name>.gf, using column 5 of the item row.
            itemIcons[i] = ImageLoader.load("/icon/" + itemIconFiles[i] + ".gf");
        }
    }

    /**
     * Linear search over the item ids; an unknown id returns 0, the first row, so callers read
     * that row's data.
     */
    public static int itemIndexOf(int id) {
        loadItemText();
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == id) return i;
        }
        return 0;
    }

    /** The plain net is the item at row 5; 9 and 10 are the better nets the capture roll names. */
    public static boolean isNet(int id) {
        return itemIndexOf(id) == 5 || id == 9 || id == 10;
    }

    public static int equipIndexOf(int id) {
        // Like itemIndexOf, it scans column 0 of the equipment table and gives 0 when nothing
        // matches.
        Equipment.loadTable();
        for (int i = 0; i < Equipment.table.length; i++) {
            if (TextUtil.parseInt(Equipment.table[i][0]) == id) return i;
        }
        return 0;
    }

    public static int skillIndexOf(int id) {
        // Returns the row in SkillData's arrays for a skill id, or 0 when none matches.
        SkillData.load();
        for (int i = 0; i < SkillData.ids.length; i++) {
            if (SkillData.ids[i] == id) return i;
        }
        return 0;
    }

    /** Count of an item in the bag. */
    public static int countOf(int id) {
        // A null bag or an absent item both give 0.
        for (int i = 0; inventory != null && i < inventory.length; i++) {
            if (inventory[i][0] == id) return inventory[i][1];
        }
        return 0;
    }

    /** Adds (or with a negative count takes) items; a row that reaches 0 leaves the bag. */
    public static void addItem(int id, int count) {
        for (int i = 0; inventory != null && i < inventory.length; i++) {
            if (inventory[i][0] == id) {
                inventory[i][1] += count;
                // Taking more than is held drops the row rather than leaving a negative count.
                if (inventory[i][1] <= 0) inventory = TextUtil.removeRow(inventory, i);
                return;
            }
        }
        // Taking an item the bag lacks does nothing; only a positive count opens a new row. Counts
        // are stored as shorts.
        if (count > 0) inventory = TextUtil.appendRow(inventory, new short[]{(short) id, (short) count});
    }

    public static void consumeItem(int id, int count) {
        addItem(id, -count);
    }

    /** Weight of the bag with extra more. */
    public static int bagWeight(int extra) {
        int total = extra;
        for (int i = 0; inventory != null && i < inventory.length; i++) {
            // Each row adds its per-unit weight times its count; for example, extra 5 plus 3 units
            // of weight 2 gives 11.
            total += weights[itemIndexOf(inventory[i][0])] * inventory[i][1];
        }
        return total;
    }

    /** Uses an item on the hero. An item's effect is "kind,value": 1 HP, 2 MP, 3 both, 4 exp. */
    public static void useItem(Character c, int id) {
        // splitInts turns "1,30" into {1, 30}; effects with fewer than two numbers do nothing, but
        // the item is still used up.
        int[] effect = TextUtil.splitInts(itemEffects[itemIndexOf(id)], ",");
        if (effect != null && effect.length > 1) {
            // stats[3] is current HP, capped at max HP in stats[10]; with 80 of 90 and a +30
            // effect, HP becomes 90.
            if (effect[0] == 1 || effect[0] == 3) c.stats[3] = Math.min(c.stats[10], c.stats[3] + effect[1]);
            // stats[5] is current MP, capped at max MP in stats[11].
            if (effect[0] == 2 || effect[0] == 3) c.stats[5] = Math.min(c.stats[11], c.stats[5] + effect[1]);
            // Kind 4 adds to the hero's exp in stats[1]; no level check is made here.
            if (effect[0] == 4) c.stats[1] += effect[1];
            // The egg hatches the species its row names.
            if (effect[0] == 5) addPet(effect[1], -1);
        }
        consumeItem(id, 1);
    }

    /** Uses an item on a pet, as useItem does on the hero. */
    public static void setMaterial(Actor pet, int id) {
        // The same effect format as useItem, applied to a pet's stat layout.
        int[] effect = TextUtil.splitInts(itemEffects[itemIndexOf(id)], ",");
        if (effect != null && effect.length > 1) {
            // For a pet, stats[1] is HP and stats[2] is its maximum; stats[4] and stats[5] are MP
            // and its maximum.
            if (effect[0] == 1 || effect[0] == 3) pet.stats[1] = Math.min(pet.stats[2], pet.stats[1] + effect[1]);
            if (effect[0] == 2 || effect[0] == 3) pet.stats[4] = Math.min(pet.stats[5], pet.stats[4] + effect[1]);
            // A pet keeps exp in stats[13], the value createCharacter(Actor) maps to the
            // hero-layout exp field.
            if (effect[0] == 4) pet.stats[13] += effect[1];
        }
        consumeItem(id, 1);
    }

    /** Adds (count 1) or removes (count -1) one held equipment of that id. */
    public static void addEquip(int id, int count) {
        // The slot comes from the equipment table row, so an unknown id uses row 0's slot.
        int slot = Equipment.slots[equipIndexOf(id)];
        if (count > 0) {
            // Each held piece is a new Equipment object; its id is also pushed onto equipIds so
            // the two arrays keep the same order.
            Equipment e = new Equipment(id);
            equipment[slot] = appendEquip(equipment[slot], e);
            equipIds[slot] = TextUtil.appendShort(equipIds[slot], (short) id);
            return;
        }
        // Removal takes the first piece with that id in its slot, at the same index in both
        // arrays.
        for (int i = 0; equipIds[slot] != null && i < equipIds[slot].length; i++) {
            if (equipIds[slot][i] == id) {
                equipment[slot] = removeEquipAt(equipment[slot], i);
                equipIds[slot] = TextUtil.removeAt(equipIds[slot], i);
                return;
            }
        }
    }

    public static Equipment[] appendEquip(Equipment[] list, Equipment e) {
        // A null list counts as empty, so the first append gives a one-element array.
        Equipment[] grown = new Equipment[list == null ? 1 : list.length + 1];
        if (list != null) System.arraycopy(list, 0, grown, 0, list.length);
        grown[grown.length - 1] = e;
        return grown;
    }

    public static Equipment[] removeEquipAt(Equipment[] list, int index) {
        // Taking from a list of one or fewer gives null, keeping null as the empty list.
        if (list == null || list.length <= 1) return null;
        Equipment[] shrunk = new Equipment[list.length - 1];
        System.arraycopy(list, 0, shrunk, 0, index);
        System.arraycopy(list, index + 1, shrunk, index, list.length - index - 1);
        return shrunk;
    }

    /** Max HP/MP, attack, defense and speed from the base stats and what is worn. */
    public static void recalcStats(Character c) {
        // Bonuses from all six worn slots are added up first; empty slots are null and are
        // skipped.
        int hp = 0, mp = 0, atk = 0, def = 0, spd = 0;
        for (int i = 0; i < c.equipment.length; i++) {
            Equipment e = c.equipment[i];
            if (e != null) {
                hp += e.getHpBonus();
                mp += e.getMpBonus();
                atk += e.getAttackBonus();
                def += e.getDefenseBonus();
                spd += e.getSpeedBonus();
            }
        }
        // Derived stats: 10 max HP, 11 max MP, 12 attack, 13 defense, 14 speed. A kind-1 hero with
        // no gear (base 6,5,3,4,5) gets 90, 35, 12, 9 and 10.
        c.stats[10] = 50 + c.stats[6] * 8 + hp;
        c.stats[11] = 20 + c.stats[7] * 5 + mp;
        c.stats[12] = c.stats[4] * 2 + atk;
        c.stats[13] = c.stats[6] + c.stats[8] + def;
        c.stats[14] = c.stats[9] * 2 + spd;
        // Current HP and MP are trimmed when removing gear lowers the maximums.
        if (c.stats[3] > c.stats[10]) c.stats[3] = c.stats[10];
        if (c.stats[5] > c.stats[11]) c.stats[5] = c.stats[11];
    }

    /** Exp needed to pass level l. */
    static int expFor(int l) {
        // Integer division: level 1 needs 8/2 + 4 = 8, level 2 needs 27/2 + 9 = 13 + 9 = 22, level
        // 4 needs 62 + 25 = 87.
        return (l + 1) * (l + 1) * (l + 1) / 2 + (l + 1) * (l + 1);
    }

    /** Raises a pet one level: stats grow and the next threshold is set. */
    public static void levelUpPet(Actor pet) {
        // stats[0] is the level; the old threshold moves to stats[15] as the floor of the new
        // level.
        pet.stats[0]++;
        pet.stats[15] = pet.stats[14];
        pet.stats[14] = expFor(pet.stats[0]);
        // The gains match createPet's per-level steps (12, 5, 3, 2, 2), so a raised pet has the
        // same maximums as one created at the new level.
        pet.stats[2] += 12;
        pet.stats[5] += 5;
        pet.stats[7] += 3;
        pet.stats[9] += 2;
        pet.stats[11] += 2;
        // HP and MP refill to their new maximums.
        pet.stats[1] = pet.stats[2];
        pet.stats[4] = pet.stats[5];
    }

    /** Teaches a hero or a pet a skill at a level. */
    public static void addSkill(Object who, short id, int level) {
        SkillData s = new SkillData();
        s.id = id;
        s.level = level;
        // The maximum level comes from the skill table; the exp to the next level is 20 per
        // current level, so level 3 needs 60.
        s.maxLevel = SkillData.maxLevels[skillIndexOf(id)];
        s.expNeeded = level * 20;
        // A hero also keeps a parallel id list; a pet keeps only the SkillData array.
        if (who instanceof Character) {
            Character c = (Character) who;
            c.skills = appendSkill(c.skills, s);
            c.skillIds = TextUtil.appendShort(c.skillIds, id);
        } else {
            Actor a = (Actor) who;
            a.skills = appendSkill(a.skills, s);
        }
    }

    static SkillData[] appendSkill(SkillData[] list, SkillData s) {
        SkillData[] grown = new SkillData[list == null ? 1 : list.length + 1];
        if (list != null) System.arraycopy(list, 0, grown, 0, list.length);
        grown[grown.length - 1] = s;
        return grown;
    }

    /** Adds a new pet of a species at a level (-1: its base level) to the bag. */
    public static void addPet(int speciesId, int level) {
        // Goes through addPets, so the new pet gets a serial and its species is marked as
        // discovered.
        addPets(new Actor[]{createPet(speciesId, level)});
    }

    /** A pet of a species (a row of /bin/petdata.bin) at a level (-1: its base level). */
    public static Actor createPet(int speciesId, int level) {
        // Parsed on first use and cached in petData.
        if (petData == null) petData = TextUtil.parseTable(TextUtil.readText("/bin/petdata.bin"), "petdata", "end", null, "\t");
        // Species ids start at 1, so species 1 reads the first row.
        String[] row = petData[speciesId - 1];
        // Column 1 holds the species' base level, used when level is negative.
        int l = level < 0 ? TextUtil.parseInt(row[1]) : level;
        Actor pet = new Actor();
        pet.speciesId = speciesId;
        pet.name = row[0];
        pet.sceneId = sceneId;
        // Each of the first four characters of column 2 is read as one hex digit, so each element
        // value is 0 to 15.
        for (int i = 0; i < 4; i++) pet.elements[i] = (byte) Integer.parseInt(row[2].substring(i, i + 1), 16);
        pet.stats[0] = l;
        // At level 5: HP and max HP 100, MP 40, stats 7, 9 and 11 at 23, 15 and 16, next threshold
        // expFor(5) = 144, and floor expFor(4) = 87.
        pet.stats[2] = pet.stats[1] = 40 + l * 12;
        pet.stats[5] = pet.stats[4] = 15 + l * 5;
        pet.stats[7] = 8 + l * 3;
        pet.stats[9] = 5 + l * 2;
        pet.stats[11] = 6 + l * 2;
        pet.stats[14] = expFor(l);
        // A level-1 pet starts from a floor of 0.
        pet.stats[15] = l > 1 ? expFor(l - 1) : 0;
        // Rebirth data is read only when the row has a twentieth column that is not "-1".
        if (row.length > 19 && !row[19].equals("-1")) pet.rebirthInfo = TextUtil.parseShorts(row[19], ",");
        return pet;
    }

    static String[][] petData;

    public static void addPets(Actor[] list) {
        for (int i = 0; i < list.length; i++) {
            // Serials come from the nextSerial counter, and other code uses them to find a pet;
            // loadGame raises the counter past every loaded serial.
            list[i].itemId = nextSerial++;
            appendPet(list[i]);
            // First capture of a species records it and raises its new flag; later ones of the
            // same species change neither.
            if (!TextUtil.contains(discoveredPets, (short) list[i].speciesId)) {
                discoveredPets = TextUtil.appendShort(discoveredPets, (short) list[i].speciesId);
                newPetFlags[list[i].speciesId - 1] = true;
            }
        }
    }

    static void appendPet(Actor pet) {
        Actor[] grown = new Actor[pets == null ? 1 : pets.length + 1];
        if (pets != null) System.arraycopy(pets, 0, grown, 0, pets.length);
        grown[grown.length - 1] = pet;
        pets = grown;
    }

    /**
     * The next pet serial; starts at 1 and only grows.
     */
    static int nextSerial = 1;

    /** A copy of a pet (the rebirth's new body). */
    public static Actor clonePet(Actor pet) {
        Actor copy = new Actor();
        copy.speciesId = pet.speciesId;
        copy.name = pet.name;
        // Only the stats array is copied; skills, elements, rebirth and gene data are shared by
        // reference, so changing one of those arrays changes both pets.
        copy.stats = new int[pet.stats.length];
        System.arraycopy(pet.stats, 0, copy.stats, 0, pet.stats.length);
        copy.skills = pet.skills;
        copy.elements = pet.elements;
        copy.rebirthInfo = pet.rebirthInfo;
        copy.geneInfo = pet.geneInfo;
        // The serial (itemId) and the active, bag, reborn and dead flags are not copied and keep
        // whatever the Actor constructor gives.
        copy.sceneId = pet.sceneId;
        return copy;
    }

    /** Removes the pet with that serial. */
    public static void removeItem(int serial) {
        for (int i = 0; pets != null && i < pets.length; i++) {
            if (pets[i].itemId == serial) {
                Actor[] shrunk = new Actor[pets.length - 1];
                System.arraycopy(pets, 0, shrunk, 0, i);
                System.arraycopy(pets, i + 1, shrunk, i, pets.length - i - 1);
                // Removing the last pet leaves null rather than an empty array.
                pets = shrunk.length == 0 ? null : shrunk;
                return;
            }
        }
    }

    public static void dropItem(int serial) {
        removeItem(serial);
    }

    public static Quest findQuest(int id, int type) {
        for (int i = 0; questTable != null && i < questTable.length; i++) {
            // A negative type matches any type, so claimTask looks a task up by id alone.
            if (questTable[i].id == id && (type < 0 || questTable[i].type == type)) return questTable[i];
        }
        return null;
    }

    static Quest[] appendQuest(Quest[] list, Quest q) {
        Quest[] grown = new Quest[list == null ? 1 : list.length + 1];
        if (list != null) System.arraycopy(list, 0, grown, 0, list.length);
        grown[grown.length - 1] = q;
        return grown;
    }

    /** Takes a task: it shows in the task list until it is finished or given up. */
    public static void claimTask(int id) {
        Quest q = findQuest(id, -1);
        for (int i = 0; quests != null && i < quests.length; i++) {
            // Checked by identity, which works because quests holds the same objects as
            // questTable.
            if (quests[i] == q) return;
        }
        // A task whose id is listed as completed cannot be taken again.
        if (!TextUtil.contains(completedQuests, (short) id)) quests = appendQuest(quests, q);
    }

    /** Gives up or finishes a task: it leaves the tasks taken. */
    public static void completeQuest(Quest q) {
        // Only the flag on the shared questTable object is set; reset clears that flag for every
        // task.
        q.completed = true;
        Quest[] left = null;
        for (int i = 0; quests != null && i < quests.length; i++) {
            // All other taken tasks are kept in order; if none remain, quests becomes null.
            if (quests[i] != q) left = appendQuest(left, quests[i]);
        }
        quests = left;
    }

    /** A random stat between min and max; high rolls are favoured when lucky. */
    public static int calcStat(int min, int max, boolean lucky) {
        int a = DrawUtil.randomRange(min, max);
        // Best of two rolls when lucky, which raises the chance of a high value without changing
        // the range.
        if (lucky) a = Math.max(a, DrawUtil.randomRange(min, max));
        return a;
    }

    /** The hero of a kind (1 or 2) at level 1. */
    public static Character createCharacter(int roleId) {
        Character c = new Character();
        c.roleId = roleId;
        c.type = 1;
        // The kind picks the name from playerNames by kind minus 1 and the sprite file, for
        // example /av/chr1.av.
        c.name = playerNames[roleId - 1];
        c.spriteFile = "/av/chr" + roleId + ".av";
        c.sprite = new AnimPlayer();
        c.sprite.load(c.spriteFile);
        return c;
    }

    public static void addCharacter(Character c) {
        // Joins at the end of the party; a null party counts as empty.
        Character[] grown = new Character[party == null ? 1 : party.length + 1];
        if (party != null) System.arraycopy(party, 0, grown, 0, party.length);
        grown[grown.length - 1] = c;
        party = grown;
    }

    /** Gives a new hero its first-level stats. */
    public static void initPlayer(Character c) {
        // Kind 1 gets base stats 6,5,3,4,5 into stats 4, 6, 7, 8 and 9; any other kind gets
        // 4,4,6,5,5.
        int[] base = c.roleId == 1 ? new int[]{6, 5, 3, 4, 5} : new int[]{4, 4, 6, 5, 5};
        c.stats[0] = 1;
        // stats[2] is the exp needed to pass the level, expFor(1) = 8 at level 1.
        c.stats[2] = expFor(1);
        c.stats[4] = base[0];
        c.stats[6] = base[1];
        c.stats[7] = base[2];
        c.stats[8] = base[3];
        c.stats[9] = base[4];
        c.growth = c.roleId == 1 ? new int[]{2, 2, 1, 1, 1} : new int[]{1, 1, 2, 2, 1};
        // Derived stats must exist before HP and MP are filled; a kind-2 hero starts at 82 HP and
        // 50 MP.
        recalcStats(c);
        c.stats[3] = c.stats[10];
        c.stats[5] = c.stats[11];
    }

    /** Puts the leader (type 1) first. */
    public static void sortCharacters(Character[] list) {
        for (int i = 1; list != null && i < list.length; i++) {
            // Once a type-1 member is at index 0, the test fails for every later member, so only
            // the first leader found moves to the front.
            if (list[i].type == 1 && list[0].type != 1) {
                Character t = list[0];
                list[0] = list[i];
                list[i] = t;
            }
        }
    }

    /** Start of a new game. */
    public static void reset() {
        party = null;
        pets = null;
        gold = 500;
        exp = 0;
        inventory = null;
        // Fresh arrays rather than cleared ones, so state from the previous game is not kept.
        equipment = new Equipment[6][];
        equipIds = new short[6][];
        quests = null;
        completedQuests = null;
        discoveredPets = null;
        newPetFlags = new boolean[200];
        openedBoxes = null;
        mapId = 1;
        mapName = "";
        locationName = "";
        sceneId = 1;
        chapterCode = 1;
        phase = 0;
        flightState = 0;
        rewardState = 0;
        // The base and task tables are loaded only the first time; later resets reuse them.
        if (baseData == null) loadBaseData();
        if (questTable == null) loadExtraData();
        // The Quest objects outlive a game, so the completed flags from the last game are cleared
        // here.
        for (int i = 0; i < questTable.length; i++) questTable[i].completed = false;
        // A new game always starts with the kind-1 hero alone in the party.
        addCharacter(createCharacter(1));
        initPlayer(party[0]);
    }

    // ---- saving ----

    /** Writes the running game into a slot and its summary. */
    public static void saveSlot(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Only the leader is written; other party members are not part of a save.
            Character c = party[0];
            out.writeUTF(mapName);
            out.writeInt(mapId);
            out.writeShort(c.posX);
            out.writeShort(c.posY);
            out.writeByte(c.direction);
            out.writeShort(sceneId);
            out.writeInt(chapterCode);
            out.writeInt(phase);
            out.writeInt(gold);
            out.writeInt(exp);
            out.writeInt(c.roleId);
            // writeInts puts a short length before the values, so stats arrays of any length read
            // back whole.
            writeInts(out, c.stats);
            writeInts(out, c.growth);
            // Skills are saved as id and level pairs only; loadGame rebuilds the rest through
            // addSkill.
            out.writeShort(c.skills == null ? 0 : c.skills.length);
            for (int i = 0; c.skills != null && i < c.skills.length; i++) {
                out.writeShort(c.skills[i].id);
                out.writeShort(c.skills[i].level);
            }
            // One id for each of the six worn slots, with 0 written by the Character for an empty
            // slot.
            for (int i = 0; i < 6; i++) out.writeShort(c.equippedIds[i]);
            out.writeShort(inventory == null ? 0 : inventory.length);
            for (int i = 0; inventory != null && i < inventory.length; i++) {
                out.writeShort(inventory[i][0]);
                out.writeShort(inventory[i][1]);
            }
            // Each of the six equipment slots is written as a count followed by that many ids.
            for (int s = 0; s < 6; s++) {
                out.writeShort(equipIds[s] == null ? 0 : equipIds[s].length);
                for (int i = 0; equipIds[s] != null && i < equipIds[s].length; i++) out.writeShort(equipIds[s][i]);
            }
            out.writeShort(pets == null ? 0 : pets.length);
            for (int i = 0; pets != null && i < pets.length; i++) {
                Actor p = pets[i];
                out.writeInt(p.speciesId);
                out.writeUTF(p.name);
                writeInts(out, p.stats);
                out.writeBoolean(p.active);
                out.writeBoolean(p.inBag);
                out.writeInt(p.itemId);
                out.writeShort(p.sceneId);
                // The element bytes are written with no length, so loadGame must read the same
                // number into an array of the same size.
                out.write(p.elements);
                out.writeBoolean(p.reborn);
                writeShorts(out, p.rebirthInfo);
                out.writeShort(p.skills == null ? 0 : p.skills.length);
                for (int k = 0; p.skills != null && k < p.skills.length; k++) {
                    out.writeShort(p.skills[k].id);
                    out.writeShort(p.skills[k].level);
                }
            }
            short[] taken = null;
            // Only the ids of taken tasks are saved; loadGame takes each one again through
            // claimTask.
            for (int i = 0; quests != null && i < quests.length; i++) taken = TextUtil.appendShort(taken, quests[i].id);
            writeShorts(out, taken);
            writeShorts(out, completedQuests);
            writeShorts(out, discoveredPets);
            out.writeShort(openedBoxes == null ? 0 : openedBoxes.length);
            for (int i = 0; openedBoxes != null && i < openedBoxes.length; i++) out.writeUTF(openedBoxes[i]);
            // The slot data goes to its own store first; record then remembers this slot for
            // writeRecord.
            putRecord(slotStores[slot], bytes.toByteArray());
            record = slot;

            // If writing the slot throws, control jumps to the catch and this summary is never
            // updated.
            Calendar now = Calendar.getInstance();
            slotUsed[slot] = 1;
            slotName[slot] = locationName;
            slotHero[slot] = c.roleId;
            slotLevel[slot] = c.stats[0];
            slotYear[slot] = (short) now.get(Calendar.YEAR);
            // Calendar months count from 0, so 1 is added to store January as 1.
            slotMonth[slot] = (byte) (now.get(Calendar.MONTH) + 1);
            slotDay[slot] = (byte) now.get(Calendar.DAY_OF_MONTH);
            slotHour[slot] = (byte) now.get(Calendar.HOUR_OF_DAY);
            slotMinute[slot] = (byte) now.get(Calendar.MINUTE);
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // All three summaries are rewritten together, so slots not saved now keep their loaded
            // values.
            for (int i = 0; i < 3; i++) {
                out.writeByte(slotUsed[i]);
                // An empty slot has a null name, written as an empty string because writeUTF needs
                // a non-null value.
                out.writeUTF(slotName[i] == null ? "" : slotName[i]);
                out.writeInt(slotHero[i]);
                out.writeInt(slotLevel[i]);
                out.writeShort(slotYear[i]);
                out.writeByte(slotMonth[i]);
                out.writeByte(slotDay[i]);
                out.writeByte(slotHour[i]);
                out.writeByte(slotMinute[i]);
            }
            putRecord(summaryStore, bytes.toByteArray());
            summaryLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the summary of every slot back (the pages that list the slots show it). */
    public static void loadSlot(int slot) {
        loadSummary();
    }

    public static void loadSummary() {
        byte[] data = readRecord(summaryStore);
        // No summary store yet leaves the slot arrays with their defaults.
        if (data == null) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The read order matches the summary written in saveSlot field for field.
            for (int i = 0; i < 3; i++) {
                slotUsed[i] = in.readByte();
                slotName[i] = in.readUTF();
                slotHero[i] = in.readInt();
                slotLevel[i] = in.readInt();
                slotYear[i] = in.readShort();
                slotMonth[i] = in.readByte();
                slotDay[i] = in.readByte();
                slotHour[i] = in.readByte();
                slotMinute[i] = in.readByte();
            }
            summaryLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Loads a slot by its store name into the state; returns the map to enter, or null. */
    public static String loadGame(String store) {
        byte[] data = readRecord(store);
        // A missing store or a store with no record gives null.
        if (data == null) return null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // reset runs before any field is read, so anything not in the record starts from
            // new-game values.
            reset();
            mapName = in.readUTF();
            mapId = in.readInt();
            Character c = party[0];
            c.posX = in.readShort();
            c.posY = in.readShort();
            c.direction = in.readByte();
            sceneId = in.readShort();
            chapterCode = in.readInt();
            phase = in.readInt();
            gold = in.readInt();
            exp = in.readInt();
            int role = in.readInt();
            // reset always makes a kind-1 hero; a save of another kind swaps in that hero and
            // keeps the position just read.
            if (role != c.roleId) {
                party = null;
                addCharacter(createCharacter(role));
                party[0].posX = c.posX;
                party[0].posY = c.posY;
                party[0].direction = c.direction;
                c = party[0];
            }
            c.stats = readInts(in);
            c.growth = readInts(in);
            // Cleared so the saved skills replace, rather than add to, any the new hero had.
            c.skills = null;
            c.skillIds = null;
            for (int n = in.readShort(), i = 0; i < n; i++) addSkill(c, in.readShort(), in.readShort());
            for (int i = 0; i < 6; i++) {
                c.equippedIds[i] = in.readShort();
                // Worn pieces are rebuilt from their ids; 0 leaves the slot empty.
                if (c.equippedIds[i] != 0) c.equipment[i] = new Equipment(c.equippedIds[i]);
            }
            for (int n = in.readShort(), i = 0; i < n; i++) {
                inventory = TextUtil.appendRow(inventory, new short[]{in.readShort(), in.readShort()});
            }
            for (int s = 0; s < 6; s++) {
                // addEquip finds each piece's slot from the equipment table, so the saved grouping
                // only sets how many ids to read.
                for (int n = in.readShort(), i = 0; i < n; i++) addEquip(in.readShort(), 1);
            }
            for (int n = in.readShort(), i = 0; i < n; i++) {
                Actor p = new Actor();
                p.speciesId = in.readInt();
                p.name = in.readUTF();
                p.stats = readInts(in);
                p.active = in.readBoolean();
                p.inBag = in.readBoolean();
                p.itemId = in.readInt();
                p.sceneId = in.readShort();
                // Reads exactly as many bytes as the new Actor's elements array holds, matching
                // the raw write in saveSlot.
                in.readFully(p.elements);
                p.reborn = in.readBoolean();
                p.rebirthInfo = readShorts(in);
                for (int k = 0, m = in.readShort(); k < m; k++) addSkill(p, in.readShort(), in.readShort());
                appendPet(p);
                // Keeps new serials above every loaded one, so pets added later cannot share a
                // serial.
                if (p.itemId >= nextSerial) nextSerial = p.itemId + 1;
            }
            // Taken tasks are restored before completedQuests is read; reset left that list null,
            // so claimTask's completed check cannot refuse them.
            for (int n = in.readShort(), i = 0; i < n; i++) claimTask(in.readShort());
            completedQuests = readShorts(in);
            discoveredPets = readShorts(in);
            for (int n = in.readShort(), i = 0; i < n; i++) openedBoxes = TextUtil.appendString(openedBoxes, in.readUTF());
            // Max HP, MP, attack, defense and speed are recomputed from the loaded base stats and
            // worn gear.
            recalcStats(c);
            return mapName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static void writeInts(DataOutputStream out, int[] a) throws java.io.IOException {
        // The length prefix is a short, and a is assumed non-null.
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) out.writeInt(a[i]);
    }

    static int[] readInts(DataInputStream in) throws java.io.IOException {
        // A length of 0 gives an empty array, not null.
        int[] a = new int[in.readShort()];
        for (int i = 0; i < a.length; i++) a[i] = in.readInt();
        return a;
    }

    static void writeShorts(DataOutputStream out, short[] a) throws java.io.IOException {
        // A null array is written as length 0 and read back by readShorts as null.
        out.writeShort(a == null ? 0 : a.length);
        for (int i = 0; a != null && i < a.length; i++) out.writeShort(a[i]);
    }

    static short[] readShorts(DataInputStream in) throws java.io.IOException {
        short[] a = null;
        // Grows the array one element at a time, so a count of 0 returns null.
        for (int n = in.readShort(), i = 0; i < n; i++) a = TextUtil.appendShort(a, in.readShort());
        return a;
    }

    static void putRecord(String store, byte[] data) throws Exception {
        // Creates the store if needed; each store holds a single record.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // In a new store the first record added gets id 1, so later saves overwrite record 1.
        if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
        else rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    static byte[] readRecord(String store) {
        try {
            // Opening without create throws when the store does not exist, which the catch turns
            // into null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Screens after the SMS shop closes: 0 stays in the world. */
    public static void switchTo(int screen) {
        nextScreen = 0;
    }


    // ---- battle ----

    /** team.bin roles; a random fight's enemy count range, species and level range "min,max". */
    public static String[][] teamTable;
    /**
     * Default enemy count range for a random fight, 1 to 3.
     */
    public static int[] enemyRange = {1, 3};
    public static short[] petIds;
    public static String positionText;
    /** Enemy stats multiply by this when above 0. */
    public static int statScale;
    public static String battleMusic = "battle";
    public static String winMusic = "win";
    public static String loseMusic = "lose";
    /** A task fight: the NPC that leaves after it, and the reward rows "kind,id,count,chance". */
    public static short[][] questTargets;
    public static String[] dropTable;
    public static short[] pendingPets;
    /** The slot the running game was loaded from or saved to, -1 for none. */
    public static int record = -1;
    public static String[] traitNames;
    static byte[] traitIds;

    /** A party member made of an owned pet, for a fight. */
    public static Character createCharacter(Actor pet) {
        Character c = new Character();
        c.roleId = pet.speciesId;
        c.serial = pet.itemId;
        c.name = pet.name;
        int[] s = pet.stats;
        // Index is the hero stat and value is the pet stat it copies: hero 3 (HP) takes pet 1,
        // hero 10 (max HP) takes pet 2, hero 1 (exp) takes pet 13. A -1 leaves that hero stat
        // unset.
        int[] map = {0, 13, 14, 1, -1, 4, -1, -1, -1, -1, 2, 5, 7, 9, 11, 15};
        for (int i = 0; i < map.length; i++) if (map[i] >= 0) c.stats[i] = s[map[i]];
        // The skills array is shared, so skill changes in battle reach the pet directly.
        c.skills = pet.skills;
        // Builds the parallel id list that a hero keeps, from the pet's skills.
        for (int i = 0; pet.skills != null && i < pet.skills.length; i++) c.skillIds = TextUtil.appendShort(c.skillIds, (short) pet.skills[i].id);
        c.elements = pet.elements;
        return c;
    }

    /** The hero's pets in the bag that may be summoned. */
    public static Actor[] loadCaptured() {
        return DrawUtil.getBagPets();
    }

    /** Writes the fighting pets (actors 1..) back into their records. */
    public static void syncPets(Character[] actors) {
        // Index 0 is the hero and is skipped; every other non-null fighter is written back by
        // serial.
        for (int i = 1; actors != null && i < actors.length; i++) {
            if (actors[i] != null) addMember(actors[i]);
        }
    }

    public static void updateParty(Character[] actors) {
        party[0] = actors[0];
    }

    public static void updateRoster(Character[] actors) {
        syncPets(actors);
    }

    public static void setPartyMembers(Character[] members) {
        party = members;
    }

    public static void addLeader(Character c) {
        party[0] = c;
    }

    /** Writes a fighting pet back into the owned pet of its serial. */
    public static void addMember(Character c) {
        for (int i = 0; pets != null && i < pets.length; i++) {
            if (pets[i].itemId == c.serial) {
                // The same table as createCharacter(Actor), used in reverse to copy the
                // hero-layout values back into the pet's layout.
                int[] map = {0, 13, 14, 1, -1, 4, -1, -1, -1, -1, 2, 5, 7, 9, 11, 15};
                for (int k = 0; k < map.length; k++) if (map[k] >= 0) pets[i].stats[map[k]] = c.stats[k];
                // A pet whose fighter ended at 0 HP or less is marked dead.
                pets[i].dead = c.stats[3] <= 0;
                pets[i].skills = c.skills;
                return;
            }
        }
    }

    /** Saves the running game into its slot, if it has one. */
    public static void writeRecord(int slot) {
        // A slot of -1 means the game has no slot yet, so nothing is written.
        if (slot >= 0) saveSlot(slot);
    }

    /** A pet fighting as a party member gains a level's growth. */
    public static void levelUpPet(Character c) {
        // The same gains as levelUpPet(Actor), applied to the mapped fields: max HP +12, max MP
        // +5, and +3, +2, +2 for the next three. Level and exp are not changed here.
        c.stats[10] += 12;
        c.stats[11] += 5;
        c.stats[12] += 3;
        c.stats[13] += 2;
        c.stats[14] += 2;
    }

    /** Uses a bag item on a fighter, as useItem does on the hero. */
    public static void applySkill(Unit u, short id) {
        // Only kinds 1 to 3 act here, on the fighter's hp and mp capped by stats 10 and 11; kinds
        // 4 and 5 do nothing, but the item is still used up.
        int[] effect = TextUtil.splitInts(itemEffects[itemIndexOf(id)], ",");
        if (effect != null && effect.length > 1) {
            if (effect[0] == 1 || effect[0] == 3) u.hp = Math.min(u.stats[10], u.hp + effect[1]);
            if (effect[0] == 2 || effect[0] == 3) u.mp = Math.min(u.stats[11], u.mp + effect[1]);
        }
        consumeItem(id, 1);
    }

    /** Gene names: /bin/petdata.bin section "trait" .. "traitEnd", rows "id, name". */
    public static void loadTraits() {
        // Each row is a trait id followed by its name; the ids and names arrays stay parallel.
        String[][] rows = TextUtil.parseTable(TextUtil.readText("/bin/petdata.bin"), "trait", "traitEnd", null, "\t");
        for (int i = 0; rows != null && i < rows.length; i++) {
            traitIds = TextUtil.appendByte(traitIds, TextUtil.parseInt(rows[i][0]));
            traitNames = TextUtil.appendString(traitNames, rows[i][1]);
        }
    }

    public static int traitIndex(byte id) {
        // Returns the index shared by traitIds and traitNames, or 0 when the id is unknown.
        for (int i = 0; traitIds != null && i < traitIds.length; i++) {
            if (traitIds[i] == id) return i;
        }
        return 0;
    }
}
