import javax.microedition.lcdui.Graphics;

/**
 * A list column of text; colors[0] is {colour, outline} of a row, colors[1] of the selected row.
 */
public final class CardPanel extends ListColumn {
    private byte style;
    private int[][] colors;

    /** style 1 outlines the text. */
    public CardPanel(byte style, int[][] colors) {
        this.style = style;
        this.colors = colors;
    }

    public void add(String text) {
        items.addElement(text);
    }

    void paintRow(Graphics g, int row, int rowY, boolean selected) {
        // colors must hold two pairs: index 0 for a plain row, index 1 for the selected row.
        int[] c = colors[selected ? 1 : 0];
        String text = (String) items.elementAt(row);
        // Centres the text in the row. A 30-pixel row with 20-pixel lines puts the text 5 pixels
        // down.
        int textY = rowY + (rowHeight - TextUtil.lineHeight) / 2;
        if (style == 1) {
            // Any other style draws plain text in c[0] and does not use c[1].
            TextUtil.drawOutlined(g, text, x + width / 2, textY, c[0], c[1], Graphics.HCENTER | Graphics.TOP);
        } else {
            g.setColor(c[0]);
            g.drawString(text, x + width / 2, textY, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
