/**
 * Switches that change the game's rules.
 */
public final class ParamsHolder {
    /** Lets any level wear any equipment. */
    public static boolean forceTrain = false;
}
