/**
 * One species in the album: its id and the name shown ("？？？" while undiscovered).
 */
public final class AlbumEntry {
    public int id;
    public String name;

    /**
     * The shown name is kept exactly as given, placeholder included.
     */
    public AlbumEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
