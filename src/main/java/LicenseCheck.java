/*
 * Combines several ListColumn objects into one list whose length is the longest column's size and
 * whose row height comes from the first column. select() clamps the cursor and moves top so the
 * selected row stays among the visible rows. paint() has each column draw its own entry for every
 * visible row at that column's y, then draws the cursor beside the selected row. itemIds is filled
 * by callers and read through idAt; check() passes the MIDlet-Name application property to
 * LicenseServer.verify.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of rows drawn by side-by-side columns (icons, text, numbers), with a cursor and the
 * id of each row. check() asks the licence server whether this copy may be played.
 */
public final class LicenseCheck {
    public int[] itemIds;
    private ListColumn[] columns;
    private int x;
    private int y;
    private int width;
    private int height;
    private int selected;
    private int top;
    private Image cursor;
    private int cursorX;

    public LicenseCheck(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** True when the licence server grants this copy. */
    public static boolean check() {
        return LicenseServer.verify(Main.self.getAppProperty("MIDlet-Name"));
    }

    public void addColumn(ListColumn column) {
        // The array grows by one each call, so columns keep the order they were added in, and
        // column 0 sets the row height.
        ListColumn[] grown = new ListColumn[columns == null ? 1 : columns.length + 1];
        if (columns != null) {
            System.arraycopy(columns, 0, grown, 0, columns.length);
        }
        grown[grown.length - 1] = column;
        columns = grown;
    }

    public void setCursor(Image cursor, int x) {
        this.cursor = cursor;
        this.cursorX = x;
    }

    public int size() {
        int n = 0;
        for (int i = 0; columns != null && i < columns.length; i++) {
            n = Math.max(n, columns[i].size());
        }
        return n;
    }

    private int rows() {
        int rowHeight = columns == null ? TextUtil.lineHeight : columns[0].rowHeight;
        // Example: a height of 100 with 20-pixel rows gives 5 rows, and at least one row is
        // reported.
        return Math.max(1, height / rowHeight);
    }

    public int selectedIndex() {
        return selected;
    }

    /** The id of row index. */
    public int idAt(int index) {
        // An unset array or an out-of-range index gives 0 instead of throwing.
        return itemIds == null || index < 0 || index >= itemIds.length ? 0 : itemIds[index];
    }

    public void select(int index) {
        // With no rows, size() - 1 is -1 and the index clamps to 0.
        selected = Math.max(0, Math.min(index, size() - 1));
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows()) {
            top = selected - rows() + 1;
        }
    }

    public void prev() {
        if (selected > 0) {
            select(selected - 1);
        }
    }

    public void next() {
        if (selected < size() - 1) {
            select(selected + 1);
        }
    }

    public void clear() {
        // Drops every column, so paint draws nothing until addColumn rebuilds the list.
        columns = null;
        itemIds = null;
        selected = 0;
        top = 0;
    }

    public void paint(Graphics g) {
        if (columns == null) {
            return;
        }
        int rowHeight = columns[0].rowHeight;
        for (int r = top; r < size() && r < top + rows(); r++) {
            int rowY = y + (r - top) * rowHeight;
            for (int c = 0; c < columns.length; c++) {
                // A shorter column leaves its cell blank in rows past its own size.
                if (r < columns[c].size()) {
                    columns[c].paintRow(g, r, columns[c].y + (r - top) * rowHeight, r == selected);
                }
            }
            if (r == selected && cursor != null) {
                g.drawRegion(cursor, 0, 0, Math.min(15, cursor.getWidth()), Math.min(15, cursor.getHeight()), 0,
                        cursorX + 2, rowY + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }
}
