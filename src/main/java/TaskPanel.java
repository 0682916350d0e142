/**
 * The main tasks; each row keeps 1 when the task is done, 0 when it is running.
 */
public final class TaskPanel extends RowList {
    public void addEntry(int id, int done, String name) {
        // The row keeps the done flag; id is not stored.
        addRow(done, name, done == 1 ? "完成" : null);
    }

    public int selectedValue() {
        // -1 when the list is empty.
        return size() == 0 ? -1 : values[selected];
    }
}
