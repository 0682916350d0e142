/**
 * A list of tasks; each row keeps the task's number: its index in GameState.quests in the hero
 * menu, its id on a task board.
 */
public final class TaskList extends RowList {
    public void addEntry(int value, int type, String name, boolean done) {
        // A finished task gets the note "完成"; others have none. type is not kept.
        addRow(value, name, done ? "完成" : null);
    }

    public int selectedValue() {
        // -1 when the list is empty.
        return size() == 0 ? -1 : values[selected];
    }
}
