/**
 * An owned pet.
 *
 * stats: [0] level, [1] HP, [2] max HP, [4] MP, [5] max MP, [7] attack, [9] defense,
 * [11] speed, [13] exp, [14] exp for the next level, [15] exp of the level reached.
 */
public final class Actor {
    /**
     * Also names the pet for reward lines through AttributionData.petNames, by species index.
     */
    public int speciesId;
    public String name;
    /**
     * Sixteen slots, used by the indexes listed above.
     */
    public int[] stats = new int[16];
    public SkillData[] skills;
    public byte[] elements = new byte[4];
    /** Fights beside the hero. */
    public boolean active;
    /** In the bag, not in storage. */
    public boolean inBag = true;
    /** Summoned in the running battle. */
    public boolean deployed;
    /**
     * A dead pet stays out of battles even when active, since startBattle skips it.
     */
    public boolean dead;
    /** Rebirth: new species, level needed, rebirth stones needed. */
    public short[] rebirthInfo;
    /**
     * Set once the pet has been reborn.
     */
    public boolean reborn;
    /** Gene item ids. */
    public byte[] geneInfo;
    /** Serial that tells this pet from others of its species. */
    public int itemId;
    /** Hero the pet belongs to. */
    public short sceneId;
}
