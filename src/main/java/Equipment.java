import javax.microedition.lcdui.Image;

/**
 * The equipment table (/bin/equip.bin, section "equip" .. "equipend", one tab-separated row an
 * item: id, name, slot (0 weapon, 1 hat, 2 clothes, 3 shoes, 4 necklace, 5 ring), price, icon,
 * jobs that may wear it "j,j" (0 any), level, attack, defense, HP, MP, agility, critical rate,
 * gem sockets, description), and one piece of equipment with its refinements and gems.
 */
public final class Equipment {
    public static String[][] table;
    public static String[] names;
    public static Image[] icons;
    public static short[] prices;
    public static String[] descriptions;
    public static String[] classes;
    public static short[] levels;
    public static byte[] slots;

    public int id;
    public int attack;
    public int defense;
    public int hp;
    public int magic;
    public int agility;
    public int crit;
    /** Added by gems: to attack, HP, MP, defense, agility and critical rate. */
    public int strength;
    public int vitality;
    public int intellect;
    public int spirit;
    public int luck;
    public int socketCount;
    public int socketsUsed;
    public int refineLevel;

    /**
     * Every value starts at 0.
     */
    public Equipment() {
    }

    /** A new piece of equipment id, with the table's values. */
    public Equipment(int id) {
        // The name columns are read before the first piece is made, which also loads the table if
        // needed.
        if (names == null) {
            init();
        }
        this.id = id;
        // Finds the row by id through equipIndexOf, not by position.
        String[] row = table[GameState.equipIndexOf(id)];
        // Columns 7..13 hold attack, defense, HP, MP, agility, critical rate and sockets.
        attack = TextUtil.parseInt(row[7]);
        defense = TextUtil.parseInt(row[8]);
        hp = TextUtil.parseInt(row[9]);
        magic = TextUtil.parseInt(row[10]);
        agility = TextUtil.parseInt(row[11]);
        crit = TextUtil.parseInt(row[12]);
        socketCount = TextUtil.parseInt(row[13]);
    }

    public static void loadTable() {
        table = TextUtil.parseTable(TextUtil.readText("/bin/equip.bin"), "equip", "equipend", null, "\t");
    }

    /** Reads the table's columns. */
    public static void init() {
        if (table == null) {
            loadTable();
        }
        // A missing file gives empty arrays instead of null, so names != null still marks init as
        // done.
        int n = table == null ? 0 : table.length;
        names = new String[n];
        prices = new short[n];
        descriptions = new String[n];
        classes = new String[n];
        levels = new short[n];
        slots = new byte[n];
        for (int i = 0; i < n; i++) {
            names[i] = table[i][1];
            // Column 4, the icon, is read by loadIcons. Column 5, the jobs, is kept as text.
            slots[i] = (byte) TextUtil.parseInt(table[i][2]);
            prices[i] = TextUtil.parseShort(table[i][3]);
            classes[i] = table[i][5];
            levels[i] = TextUtil.parseShort(table[i][6]);
            descriptions[i] = table[i][14];
        }
    }

    public static void loadIcons() {
        if (names == null) {
            init();
        }
        // One icon per table row, at the same index as names.
        icons = new Image[table.length];
        for (int i = 0; i < table.length; i++) {
            icons[i] = ImageLoader.loadWithMode("/icon/" + table[i][4] + ".gf", 2);
        }
    }

    public int getAttackBonus() {
        // Gem bonuses pair up: strength adds to attack, spirit to defense, vitality to HP and
        // intellect to MP.
        return attack + strength;
    }

    public int getDefenseBonus() {
        return defense + spirit;
    }

    public int getSpeedBonus() {
        return agility;
    }

    public int getHpBonus() {
        return hp + vitality;
    }

    public int getMpBonus() {
        return magic + intellect;
    }

    /** The piece's values as one line of text. */
    public static String describe(Equipment e) {
        StringBuffer sb = new StringBuffer();
        sb.append("攻击+").append(e.getAttackBonus()).append(" 防御+").append(e.getDefenseBonus());
        sb.append(" 生命+").append(e.getHpBonus()).append(" 气力+").append(e.getMpBonus());
        sb.append(" 敏捷+").append(e.getSpeedBonus());
        // Critical rate is listed only when base plus gem crit is above 0. The other values always
        // show, even at +0.
        if (e.crit + e.luck > 0) {
            sb.append(" 暴击+").append(e.crit + e.luck);
        }
        if (e.refineLevel > 0) {
            sb.append(" 精炼").append(e.refineLevel);
        }
        // Shows used/total sockets, for example 1/3 for one gem in three sockets.
        sb.append(" 镶嵌").append(e.socketsUsed).append("/").append(e.socketCount);
        return sb.toString();
    }
}
