/**
 * The side tasks; each row keeps the task's index in GameState.quests.
 */
public final class ItemList2 extends RowList {
    public void addEntry(int value, int type, String name, boolean done) {
        addRow(value, name, done ? "完成" : null);
    }

    public int selectedValue() {
        return size() == 0 ? -1 : values[selected];
    }
}
