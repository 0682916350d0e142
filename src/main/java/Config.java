/**
 * Game settings that are the same on every handset.
 */
public final class Config {
    /** Title music, a name under /music/. */
    public static String menuMusic = "menu";
    /** Pets the bag holds. */
    public static int bagCapacity = 4;
    /** Panel style: 1 draws framed blue panels, 0 translucent ones. */
    public static int theme = 0;
    /** Cells of the item bag and of each equipment list. */
    public static int maxItems = 35;
    /** Battle view style. */
    public static int mode = 0;
}
