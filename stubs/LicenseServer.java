/**
 * Stand-in for the operator's licence server, which is not part of this project and cannot be
 * reached. It refuses every licence, whatever it is asked.
 */
public final class LicenseServer {
    public static boolean verify(String application) {
        return false;
    }
}
