/**
 * The pets of the bag or of storage; each row keeps the pet's index in the pet array.
 */
public final class PetList extends RowList {
    public void addEntry(int species, int index, boolean active, String name, int level) {
        // The row keeps the pet's index; species is not stored.
        addRow(index, active ? name + " (出战)" : name, level + "级");
    }

    /** Index in the pet array of the selected pet. */
    public int selectedIndex() {
        // An empty list also gives 0, the same as the first pet, so check size() to tell them
        // apart.
        return size() == 0 ? 0 : values[selected];
    }
}
