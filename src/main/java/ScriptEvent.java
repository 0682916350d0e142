/**
 * A map event or an NPC's talk: its rows of script, run one by one by the scene's script
 * runner. An event with bounds starts when the leader steps into them and presses fire.
 */
public final class ScriptEvent {
    public String title;
    /** x, y, width, height on the map. */
    public short[] bounds;
    public boolean visible;
    /** Runs again each time; otherwise only once. */
    public boolean repeat;
    /**
     * Set by ScriptRunner when a non-repeating event starts.
     */
    public boolean done;
    /**
     * One row a command and its fields, in the forms ScriptRunner lists.
     */
    public String[][] script;
    /** The NPC that was talked to, or null. */
    public Role actor;
}
