/**
 * The map's events (script areas and teleports).
 */
public final class EventManager {
    public ScriptEvent[] events;

    /** The index of the event whose area holds (x, y), or -1. */
    public int find(int x, int y) {
        for (int i = 0; events != null && i < events.length; i++) {
            short[] b = events[i].bounds;
            // Bounds are {x, y, w, h}, with the right and bottom edges excluded. Done events never
            // match, and the first match in list order wins.
            if (b != null && !events[i].done && x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) return i;
        }
        return -1;
    }
}
