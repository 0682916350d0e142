/**
 * A task (/bin/quest.bin, section "quest:" .. "questEnd", one tab-separated row a task: id,
 * name, type (1 main, 2 and 3 side), kind (1 may be given up), description, reward).
 */
public final class Quest {
    /**
     * Looked up in GameState.completedQuests to mark a task as done.
     */
    public short id;
    public String name;
    public int type;
    public int kind;
    public boolean completed;
    public String description;
    public String reward;
}
