import javax.microedition.lcdui.Image;

/**
 * The skill table (/bin/skill.bin, section "skill:" .. "skillend", one tab-separated row a
 * skill: id, name, icon, effect animation, price, description, requirements
 * "kind,level|kind,level", MP cost of each level "c1,c2,..", side (0 self, 1 own side, 2 the
 * other side), range (1 one target, 2 all), highest level), and one learned skill.
 */
public final class SkillData {
    public static String[][] table;
    public static short[] ids;
    public static String[] names;
    public static String[] iconFiles;
    public static Image[] icons;
    public static int[] prices;
    public static String[] descriptions;
    /** Per skill: rows {kind, minimum level}; kind 1, 2 the heroes, 4 a pet. */
    public static short[][][] requirements;
    public static short[][] mpCosts;
    public static byte[] sides;
    public static byte[] ranges;
    public static short[] maxLevels;

    public int id;
    public int level;
    /** Proficiency gathered at this level, and proficiency the next level needs. */
    public int exp;
    public int expNeeded;
    public int maxLevel;

    public static void load() {
        // A missing file or section gives a null table and n = 0, so every array below is empty
        // but not null.
        table = TextUtil.parseTable(TextUtil.readText("/bin/skill.bin"), "skill:", "skillend", null, "\t");
        int n = table == null ? 0 : table.length;
        ids = new short[n];
        names = new String[n];
        iconFiles = new String[n];
        prices = new int[n];
        descriptions = new String[n];
        requirements = new short[n][][];
        mpCosts = new short[n][];
        sides = new byte[n];
        ranges = new byte[n];
        maxLevels = new short[n];
        for (int i = 0; i < n; i++) {
            String[] row = table[i];
            ids[i] = TextUtil.parseShort(row[0]);
            names[i] = row[1];
            iconFiles[i] = row[2];
            // Column 3, the effect animation, is not read here.
            prices[i] = TextUtil.parseInt(row[4]);
            descriptions[i] = row[5];
            // "1,10|4,5" gives the requirement rows {1, 10} and {4, 5}.
            String[] reqs = TextUtil.split(row[6], "|");
            requirements[i] = new short[reqs.length][];
            for (int j = 0; j < reqs.length; j++) {
                requirements[i][j] = TextUtil.parseShorts(reqs[j], ",");
            }
            // One cost per level: "5,8,12" gives {5, 8, 12}.
            mpCosts[i] = TextUtil.parseShorts(row[7], ",");
            sides[i] = (byte) TextUtil.parseInt(row[8]);
            ranges[i] = (byte) TextUtil.parseInt(row[9]);
            maxLevels[i] = TextUtil.parseShort(row[10]);
        }
    }

    public static void loadIcons() {
        // The icon file names come from the table, so the table is loaded first when it has not
        // been.
        if (names == null) {
            load();
        }
        icons = new Image[iconFiles.length];
        for (int i = 0; i < iconFiles.length; i++) {
            // icons[i] belongs to the skill ids[i]; icons are loaded in the same order as the
            // table.
            icons[i] = ImageLoader.loadWithMode("/icon/" + iconFiles[i] + ".gf", 2);
        }
    }
}
