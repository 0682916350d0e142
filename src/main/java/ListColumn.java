import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One column of a LicenseCheck list: its entries, row height and area.
 */
abstract class ListColumn {
    protected Vector items = new Vector();
    /**
     * Defaults to one text line.
     */
    protected int rowHeight = TextUtil.lineHeight;
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * LicenseCheck uses this for its row count and to skip rows a column lacks.
     */
    int size() {
        return items.size();
    }

    /** Draws entry row at the top edge rowY. */
    abstract void paintRow(Graphics g, int row, int rowY, boolean selected);
}
