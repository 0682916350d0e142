package compat;

/**
 * The runtime's memory figures.
 */
public final class Runtime {
    private static Runtime instance = new Runtime();

    public static Runtime getRuntime() {
        return instance;
    }

    public long freeMemory() {
        return java.lang.Runtime.getRuntime().freeMemory();
    }
}
