import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped, coloured text lines shown rows at a time.
 */
public final class TextBox {
    /** The wrapped lines, in order. */
    public Object[] entries;
    private int[] colors;
    private int x;
    private int y;
    private int width;
    private int height;
    private int rows;
    /** First line shown. */
    public int top;

    /** Adds text wrapped to width pixels, in color. */
    public void addText(String text, int width, Object unused, int color) {
        // Null text wraps to null and adds nothing.
        String[] lines = TextUtil.wrap(text, width);
        for (int i = 0; lines != null && i < lines.length; i++) {
            // Grows one line at a time; entries and colors stay the same length, and line i has
            // color colors[i].
            Object[] grown = new Object[entries == null ? 1 : entries.length + 1];
            if (entries != null) {
                System.arraycopy(entries, 0, grown, 0, entries.length);
            }
            grown[grown.length - 1] = lines[i];
            entries = grown;
            colors = TextUtil.appendInt(colors, color);
        }
    }

    public void clear() {
        entries = null;
        colors = null;
        top = 0;
    }

    /** Area of the box and the number of rows it shows. */
    public void setBounds(int x, int y, int width, int height, int rows) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // At least one row is always shown.
        this.rows = Math.max(1, rows);
    }

    /**
     * Draws the lines of box from its top line, spacing pixels apart, clipped to the area when
     * clip is set, centred when centred is set.
     */
    public void paint(Graphics g, TextBox box, int spacing, boolean clip, boolean centred) {
        // Draws from box's own fields, which may be this box or another one.
        if (box.entries == null) {
            return;
        }
        // The clip is saved and restored at the end, so clipRect narrows it only for this call.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (clip) {
            g.clipRect(box.x, box.y, box.width, box.height);
        }
        for (int i = 0; i < box.rows && box.top + i < box.entries.length; i++) {
            g.setColor(box.colors[box.top + i]);
            // With 16-pixel lines and spacing 2, rows start at y, y + 18, y + 36.
            int rowY = box.y + i * (TextUtil.lineHeight + spacing);
            if (centred) {
                g.drawString((String) box.entries[box.top + i], box.x + box.width / 2, rowY, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString((String) box.entries[box.top + i], box.x, rowY, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
