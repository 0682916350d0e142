/**
 * A party member: the hero, or a pet fighting beside it. roleId is the hero's id (1 or 2) or
 * the pet's species.
 *
 * stats: [0] level, [1] exp, [2] exp for the next level, [3] HP, [4] strength, [5] MP,
 * [6] vitality, [7] intellect, [8] spirit, [9] agility, [10] max HP, [11] max MP, [12] attack,
 * [13] defense, [14] speed, [15] exp of the level reached, [16] battle gauge 0..100.
 */
public class Character extends Role {
    /**
     * Size of stats. Index 16, the battle gauge, is the last.
     */
    public static final int STAT_COUNT = 17;
    public int[] stats = new int[STAT_COUNT];
    /** Gains per level of stats 4, 6, 7, 8 and 9. */
    public int[] growth = new int[5];
    /** The battle sprite; its ".av" twin is the menu preview. */
    public String spriteFile;
    /** Learned skills, and their ids in the same order. */
    public SkillData[] skills;
    public short[] skillIds;
    /** Worn equipment by slot (weapon, hat, clothes, shoes, necklace, ring) and its ids. */
    public Equipment[] equipment = new Equipment[6];
    /**
     * Holds the id of each worn piece, slot for slot.
     */
    public short[] equippedIds = new short[6];
    /** Earth, water, fire, wind. */
    public byte[] elements = new byte[4];
    public int job;
    /** Serial of the pet this member stands for; 0 for the hero. */
    public int serial;
    public boolean flying;
    /**
     * Starts as the opposite of flying. The flight item flips both flags together.
     */
    public boolean grounded = true;
    public boolean showStatus;
}
