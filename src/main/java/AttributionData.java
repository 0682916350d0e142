/**
 * The pets' names by species (column 0 of /bin/petdata.bin), for reward lines.
 */
public final class AttributionData {
    public static String[] petNames;

    public static void load() {
        // Loads only once. Later calls keep the first list.
        if (petNames != null) return;
        String[][] rows = TextUtil.parseTable(TextUtil.readText("/bin/petdata.bin"), "petdata", "end", null, "\t");
        // petNames[i] comes from row i. A missing file leaves petNames null.
        for (int i = 0; rows != null && i < rows.length; i++) petNames = TextUtil.appendString(petNames, rows[i][0]);
    }
}
