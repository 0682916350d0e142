/*
 * Keeps album entries in insertion order and maps one selected index onto a grid, where index i
 * sits at column i % columns and row i / columns. layout() derives the column and row counts from
 * the bounds, so setBounds must come first. select() clamps the index and moves top so the
 * selected row stays visible, and paint() draws only the rows from top onward.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The album grid: species laid out in rows of cells, each with its number and name, moved
 * through in four directions.
 */
public final class ItemList {
    private static final int CELL_WIDTH = 76;
    public Vector items = new Vector();
    private int x;
    private int y;
    private int width;
    private int height;
    private int columns = 1;
    private int rows = 1;
    private int selected;
    private int top;
    private Image cursor;
    private Image digits;

    public void add(int id, String name) {
        items.addElement(new AlbumEntry(id, name));
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setImages(Image cursor, Image digits) {
        this.cursor = cursor;
        this.digits = digits;
    }

    /** Fits the cells into the area. */
    public void layout() {
        // Example: a width of 240 gives 240 / 76 = 3 columns, and widths below 76 still give one
        // column.
        columns = Math.max(1, width / CELL_WIDTH);
        rows = Math.max(1, height / (TextUtil.lineHeight + 4));
    }

    public int size() {
        return items.size();
    }

    public int selectedIndex() {
        return selected;
    }

    public int selectedId() {
        return items.size() == 0 ? 0 : ((AlbumEntry) items.elementAt(selected)).id;
    }

    public void select(int index) {
        // On an empty list the upper bound is -1, so the index clamps to 0.
        selected = Math.max(0, Math.min(index, items.size() - 1));
        int row = selected / columns;
        if (row < top) {
            top = row;
        } else if (row >= top + rows) {
            // Example: with 3 visible rows, selecting an entry in row 5 sets top to 3 so rows 3 to
            // 5 show.
            top = row - rows + 1;
        }
    }

    public void moveLeft() {
        select(selected - 1);
    }

    public void moveRight() {
        select(selected + 1);
    }

    public void moveUp() {
        if (selected >= columns) {
            select(selected - columns);
        }
    }

    public void moveDown() {
        // Does nothing when the cell directly below lies past the last entry, as in a short final
        // row.
        if (selected + columns < items.size()) {
            select(selected + columns);
        }
    }

    public void paint(Graphics g) {
        int rowHeight = TextUtil.lineHeight + 4;
        for (int i = top * columns; i < items.size() && i < (top + rows) * columns; i++) {
            AlbumEntry entry = (AlbumEntry) items.elementAt(i);
            // The 16-pixel inset leaves room for the cursor drawn at cellX - 16; the number is
            // right-aligned on cellX and the name starts 3 pixels after it.
            int cellX = x + i % columns * CELL_WIDTH + 16;
            int cellY = y + (i / columns - top) * rowHeight;
            TextUtil.drawNumber(g, entry.id, cellX, cellY + rowHeight / 2, digits, 6, 7, Graphics.RIGHT | Graphics.VCENTER);
            g.setColor(i == selected ? 0xfff000 : 0xffffff);
            g.drawString(entry.name, cellX + 3, cellY, Graphics.LEFT | Graphics.TOP);
            if (i == selected && cursor != null) {
                g.drawRegion(cursor, 0, 0, Math.min(15, cursor.getWidth()), Math.min(15, cursor.getHeight()), 0,
                        cellX - 16, cellY + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }
}
