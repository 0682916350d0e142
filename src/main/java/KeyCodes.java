/**
 * Key codes the canvas hands the screens for the two soft keys; all other keys arrive as MIDP
 * game actions, or raw for '#', '7' and '9'.
 */
public final class KeyCodes {
    /**
     * These are negative, so they never clash with the raw character codes of '#', '7' and '9'.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
}
