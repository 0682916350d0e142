/**
 * The handset: its model name, the logical screen size the screens lay themselves out in, and
 * the flags that differ between handsets.
 */
public final class Device {
    /** Model id; the screens compare it with the names of handsets that need special cases. */
    public static String model = "MIDP2";
    /** Logical screen size: [0] width, [1] height. */
    public static int[] screenSize = {240, 320};
    /** Title menu without the prologue entry. */
    public static boolean compactMenu = false;
    /** Music is wanted; the settings pages switch it on. */
    public static boolean musicOn = true;
    /** The system page offers the music entry. */
    public static boolean musicAvailable = true;
    /** Number of save slots. */
    public static int slotCount = 3;
    /** Free the map's images while a full-screen menu is open and reload them afterwards. */
    public static boolean resetOnExit = false;
    public static boolean clearOnEnter = false;
    public static boolean needsCleanup = false;
    /** Pause briefly before opening the hero menu. */
    public static boolean sleepOnEnter = false;
    /** The '#' key toggles the leader's status view. */
    public static boolean cheatEnabled = false;
    /** The SMS shop asks for the payment method first. */
    public static boolean needsPayChoice = false;
}
