import javax.microedition.lcdui.Graphics;

/**
 * The talk box at the bottom of the map: type 0 shows lines of text one at a time, each typed
 * out; TYPE_LIST shows items to choose from, VISIBLE_ROWS at a time.
 */
public final class DialogBox {
    public static final int TYPE_LIST = 1;
    public static final int VISIBLE_ROWS = 4;
    public int type;
    public String speaker;
    public String[] lines;
    public int lineIndex;
    public String[] items;
    public int selected;
    public int scrollTop;
    public DialogTarget target;
    public boolean visible;
    private int shown;

    public void reset() {
        shown = 0;
        selected = 0;
        scrollTop = 0;
    }

    /** Whether the current line is typed out in full. */
    public boolean isShowing() {
        // lines and lineIndex must point at an existing line.
        return shown >= lines[lineIndex].length();
    }

    public void nextLine() {
        // Does not check bounds. The caller must know that another line exists.
        lineIndex++;
        shown = 0;
    }

    public void previous() {
        // On the first line it stays there. Either way the line then shows in full, without typing
        // out again.
        if (lineIndex > 0) lineIndex--;
        shown = lines[lineIndex].length();
    }

    /** Shows the rest of the current line at once. */
    public void close() {
        shown = lines[lineIndex].length();
    }

    public void paint(Graphics g) {
        int w = Device.screenSize[0], h = Device.screenSize[1];
        // Room for a speaker row plus four text rows. With 16-pixel lines the box is 16*5+8 = 88
        // high, so on a 320 screen its top is at 212.
        int boxH = TextUtil.lineHeight * (VISIBLE_ROWS + 1) + 8;
        int top = h - boxH - 20;
        g.setColor(0x1a1e21);
        g.fillRect(4, top, w - 8, boxH);
        g.setColor(0xc8a060);
        g.drawRect(4, top, w - 9, boxH - 1);
        int y = top + 4;
        if (speaker != null) {
            TextUtil.drawOutlined(g, speaker, 10, y, 0xffd040, 0, 20);
            y += TextUtil.lineHeight;
        }
        g.setColor(0xffffff);
        if (type == TYPE_LIST) {
            // Draws rows scrollTop..scrollTop+3. If selected lies outside that window, no row is
            // highlighted.
            for (int i = scrollTop; i < items.length && i < scrollTop + VISIBLE_ROWS; i++) {
                g.setColor(i == selected ? 0xffd040 : 0xffffff);
                g.drawString(items[i], 16, y, 20);
                y += TextUtil.lineHeight;
            }
            return;
        }
        String line = lines[lineIndex];
        // A line of the form "$Name.text" names its speaker inline: the part before the first '.'
        // is drawn as the name and the rest as the text.
        if (line.startsWith("$") && line.indexOf(".") > 0) {
            TextUtil.drawOutlined(g, line.substring(1, line.indexOf(".")), 10, y, 0xffd040, 0, 20);
            y += TextUtil.lineHeight;
            line = line.substring(line.indexOf(".") + 1);
        }
        // One more character per paint, so the typing speed follows the frame rate.
        if (shown < line.length()) shown++;
        String[] rows = TextUtil.wrap(line.substring(0, Math.min(shown, line.length())), w - 24);
        // Rows past the fourth are cut off.
        for (int i = 0; rows != null && i < rows.length && i < VISIBLE_ROWS; i++) {
            g.drawString(rows[i], 12, y, 20);
            y += TextUtil.lineHeight;
        }
    }
}
