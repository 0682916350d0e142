/**
 * Stand-in for the operator SMS billing SDK's record naming: the name of the record store that
 * holds a pending order, built from its parts.
 */
public final class RecordNames {
    public static String buildRecordName(String game, String version, String code, String kind, int slot) {
        return game + version + code + kind + slot;
    }
}
