/*
 * Keeps each number as text in the inherited item list, then per row parses it back and draws it
 * centred in the row using equal-width glyphs from the digit strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list column of numbers drawn from a digit strip of glyphs glyphs.
 */
public final class NumberRow extends ListColumn {
    private Image digits;
    private int glyphs;

    public NumberRow(byte style, int glyphs, Image digits) {
        this.glyphs = glyphs;
        this.digits = digits;
    }

    public void add(String number) {
        items.addElement(number);
    }

    void paintRow(Graphics g, int row, int rowY, boolean selected) {
        int value = TextUtil.parseInt((String) items.elementAt(row));
        // A 110-pixel strip with glyphs 11 gives 10-pixel glyphs; with no strip, drawNumber draws
        // plain text.
        int glyphWidth = digits == null ? 0 : digits.getWidth() / glyphs;
        int glyphHeight = digits == null ? 0 : digits.getHeight();
        g.setColor(0xffffff);
        TextUtil.drawNumber(g, value, x + width / 2, rowY + rowHeight / 2, digits, glyphWidth, glyphHeight, Graphics.HCENTER | Graphics.VCENTER);
    }
}
