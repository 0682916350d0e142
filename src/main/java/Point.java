/**
 * A point on the battle field.
 */
public final class Point {
    /**
     * Coordinates set by Pathfinder.moveToward from a position plus a step.
     */
    public int x;
    public int y;
}
