/**
 * Moves a fighter from its place to its target over the frames of its run.
 */
public final class Pathfinder {
    /** -1 when the target lies to the left, else 1. */
    public static int angleTo(int fromX, int toX) {
        return toX < fromX ? -1 : 1;
    }

    /** The step {dx, dy} that covers the way in steps steps. */
    public static int[] pathTo(int x0, int y0, int x1, int y1, int steps) {
        // Fewer than one step counts as one, which avoids dividing by zero and covers the whole
        // way at once.
        if (steps < 1) steps = 1;
        // Integer division drops the remainder: 10 pixels over 3 steps gives 3 a step, 1 short of
        // the target.
        return new int[] {(x1 - x0) / steps, (y1 - y0) / steps};
    }

    /** The point one step on. */
    public static Point moveToward(int x, int y, int dx, int dy, int heading) {
        Point p = new Point();
        p.x = x + dx;
        p.y = y + dy;
        return p;
    }
}
