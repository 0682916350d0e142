import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A chest on the map. Type 0 opens as it is, type 1 needs the master key (item 19). keyText
 * names it in GameState.openedBoxes; frame 1 shows it open.
 */
public final class Effect {
    public int type;
    public int opened;
    public String keyText;
    public int coins;
    /** Rows {item id, count}. */
    public short[][] itemRewards;
    public short[][] equipRewards;
    public short x;
    public short y;
    private int frame;
    private static Image image;

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void paint(Graphics g, int viewX, int viewY) {
        // Loaded once, on the first paint, and shared by all chests.
        if (image == null) image = ImageLoader.load("/map/pics/box.gf");
        // The sheet holds two frames side by side. A 64-wide image gives 32-pixel frames, with
        // frame 1 starting at x 32.
        int w = image.getWidth() / 2;
        // Anchor 33 is HCENTER | BOTTOM, so (x, y) is the chest's bottom centre.
        g.drawRegion(image, frame * w, 0, w, image.getHeight(), 0, x - viewX, y - viewY, 33);
    }
}
