/*
 * Builds a flat list of lines from two heading-and-text blocks. Each line is tagged in the
 * parallel kinds array, so paint() can draw body text plainly and headings outlined in their
 * configured colours. setContent resets the scroll position top, the scroll methods move it one
 * line at a time, and paint() shows only as many lines as fit the height. The static methods write
 * arrays to standard output, recursing through nested arrays.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Debug output, and the scrolling text panel that shows a task's description and reward under
 * two outlined headings.
 */
public final class Log {
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Pairs of fill and outline colours, indexed by (kind - 1) * 2 in paint.
     */
    private int[] colors = {0xffffff, 0, 0xffffff, 0};
    private String[] lines;
    /** Per line: 0 body text, 1 first heading, 2 second heading. */
    private byte[] kinds;
    private int top;

    public Log(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Colour and outline of the first heading, then of the second. */
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setContent(String heading1, String text1, String heading2, String text2) {
        // Resetting top returns the view to the first line; lines and kinds are then appended in
        // step so each row index covers both.
        lines = null;
        kinds = null;
        top = 0;
        addBlock(heading1, text1, 1);
        addBlock(heading2, text2, 2);
    }

    private void addBlock(String heading, String text, int kind) {
        lines = TextUtil.appendString(lines, heading);
        kinds = TextUtil.appendByte(kinds, kind);
        // Body lines are wrapped to width - 8, matching the 8-pixel indent paint uses for body
        // text; a null result adds no body lines.
        String[] body = TextUtil.wrapLines(text, "\r\n", width - 8);
        for (int i = 0; body != null && i < body.length; i++) {
            lines = TextUtil.appendString(lines, body[i]);
            kinds = TextUtil.appendByte(kinds, 0);
        }
    }

    private int visibleRows() {
        return height / TextUtil.lineHeight;
    }

    public void scrollDown() {
        // Stops once the last line is in view: with 10 lines and 4 visible rows, top goes no
        // further than 6.
        if (lines != null && top + visibleRows() < lines.length) {
            top++;
        }
    }

    public void scrollUp() {
        if (top > 0) {
            top--;
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; lines != null && i < visibleRows() && top + i < lines.length; i++) {
            int row = top + i;
            int rowY = y + 4 + i * TextUtil.lineHeight;
            if (kinds[row] == 0) {
                g.setColor(0xffffff);
                g.drawString(lines[row], x + 8, rowY, Graphics.LEFT | Graphics.TOP);
            } else {
                // Kind 1 uses colors[0] and colors[1], and kind 2 uses colors[2] and colors[3].
                int c = (kinds[row] - 1) * 2;
                TextUtil.drawOutlined(g, lines[row], x + 4, rowY, colors[c], colors[c + 1], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public static void print(String text) {
        System.out.println(text);
    }

    /** Prints an array (of any rank) under a label. */
    public static void print(Object values, String label) {
        if (values instanceof byte[]) {
            printArray((byte[]) values, label);
        } else if (values instanceof int[]) {
            printArray((int[]) values, label);
        } else if (values instanceof Object[]) {
            Object[] rows = (Object[]) values;
            // Nested arrays recurse with the row index appended to the label, so a two-row int[][]
            // under label m prints as m0 and m1.
            for (int i = 0; i < rows.length; i++) print(rows[i], label + i);
        } else if (values instanceof short[]) {
            short[] s = (short[]) values;
            // Short values are widened into an int copy so the int printer can handle them; any
            // other type prints nothing.
            int[] copy = new int[s.length];
            for (int i = 0; i < s.length; i++) copy[i] = s[i];
            printArray(copy, label);
        }
    }

    public static void printArray(String[] values, String label) {
        StringBuffer sb = new StringBuffer(label).append(": ");
        // A null array prints only the label and colon.
        for (int i = 0; values != null && i < values.length; i++) {
            sb.append(values[i]).append(' ');
        }
        print(sb.toString());
    }

    public static void printArray(int[] values, String label) {
        StringBuffer sb = new StringBuffer(label).append(": ");
        for (int i = 0; values != null && i < values.length; i++) {
            sb.append(values[i]).append(' ');
        }
        print(sb.toString());
    }

    public static void printArray(byte[] values, String label) {
        StringBuffer sb = new StringBuffer(label).append(": ");
        for (int i = 0; values != null && i < values.length; i++) {
            sb.append(values[i]).append(' ');
        }
        print(sb.toString());
    }
}
