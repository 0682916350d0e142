/*
 * Holds three parallel arrays, so index i is one row's value, text and note. select keeps the
 * cursor in range and moves the window start top so the cursor stays among the rows that fit, and
 * paint draws only that window.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of text rows, each with a value and a note at its right, and a cursor drawn when
 * cursorImage is set.
 */
abstract class RowList {
    public Image cursorImage;
    protected int[] values;
    protected String[] texts;
    protected String[] notes;
    protected int selected;
    private int top;
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Each call copies all three arrays one entry longer, which keeps them the same length and
     * aligned.
     */
    protected void addRow(int value, String text, String note) {
        values = TextUtil.appendInt(values, value);
        texts = TextUtil.appendString(texts, text);
        notes = TextUtil.appendString(notes, note);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int size() {
        return texts == null ? 0 : texts.length;
    }

    public void clear() {
        values = null;
        texts = null;
        notes = null;
        selected = 0;
        top = 0;
    }

    private int rowHeight() {
        return TextUtil.lineHeight + 6;
    }

    /**
     * With no height set, every row fits; otherwise at least one. Height 100 and lineHeight 14
     * give 20-pixel rows, so 5 rows.
     */
    private int rows() {
        return height <= 0 ? size() : Math.max(1, height / rowHeight());
    }

    public int getIndex() {
        return selected;
    }

    public void select(int index) {
        // On an empty list the clamp yields 0. A cursor below the window becomes its last row: 5
        // rows, top 0, selected 7 gives top 3.
        selected = Math.max(0, Math.min(index, size() - 1));
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows()) {
            top = selected - rows() + 1;
        }
    }

    public void moveUp() {
        if (selected > 0) {
            select(selected - 1);
        }
    }

    public void moveDown() {
        if (selected < size() - 1) {
            select(selected + 1);
        }
    }

    public String selectedText() {
        return size() == 0 ? null : texts[selected];
    }

    public void paint(Graphics g) {
        for (int i = top; i < size() && i < top + rows(); i++) {
            int rowY = y + 4 + (i - top) * rowHeight();
            g.setColor(i == selected ? 0xfff000 : 0xffffff);
            g.drawString(texts[i], x + 24, rowY, Graphics.LEFT | Graphics.TOP);
            if (notes[i] != null) {
                g.drawString(notes[i], x + width - 8, rowY, Graphics.RIGHT | Graphics.TOP);
            }
            if (i == selected && cursorImage != null) {
                // Only the top-left 15 by 15 pixels of the cursor image are drawn, centred on the
                // text line.
                g.drawRegion(cursorImage, 0, 0, Math.min(15, cursorImage.getWidth()), Math.min(15, cursorImage.getHeight()), 0,
                        x + 4, rowY + TextUtil.lineHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }
}
