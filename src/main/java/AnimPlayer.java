import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays an animation file (.av). The file is plain text, one "key=value" a line:
 * image=the frame sheet, frame=width,height of one frame (frames numbered along the sheet's
 * rows), offset=dx,dy of a frame's top-left from the anchor point (default: bottom centre), and
 * action0=, action1=, ... the frames of each action.
 */
public final class AnimPlayer {
    public short x;
    public short y;
    /** After the last frame the action starts again; otherwise it stays on the last frame. */
    public boolean loop = true;
    public boolean visible = true;
    private Image sheet;
    private int frameWidth;
    private int frameHeight;
    private int offsetX;
    private int offsetY;
    private short[][] actions;
    private int action;
    private int frame;
    /** Calls of nextFrame per frame step (0 and 1: every call). */
    private int speed = 1;
    private int ticks;

    public void load(String path) {
        load(path, 0);
    }

    /** mode is the image load mode (ImageLoader.loadWithMode). */
    public void load(String path, int mode) {
        load(path, null, null, null, null, null, (byte) mode);
    }

    /**
     * Loads the animation, recolouring its sheet: each colour from[i] becomes to[i]. The three
     * unused strings are kept for the callers' argument order.
     */
    public void load(String path, String unused1, String unused2, String unused3, int[] from, int[] to, byte mode) {
        String text = TextUtil.readText(path);
        // Cleared before the read, so a file that fails to load leaves nothing to play: paint
        // returns early while actions is null.
        actions = null;
        action = 0;
        frame = 0;
        if (text == null) {
            return;
        }
        short[] size = TextUtil.parseShorts(TextUtil.findValue(text, "frame"), ",");
        // With no frame key the size is 0, and paint then draws nothing.
        frameWidth = size == null ? 0 : size[0];
        frameHeight = size == null ? 0 : size[1];
        short[] offset = TextUtil.parseShorts(TextUtil.findValue(text, "offset"), ",");
        // The default anchor is the bottom centre. A 32x48 frame gives the offset (-16, -48).
        offsetX = offset == null ? -frameWidth / 2 : offset[0];
        offsetY = offset == null ? -frameHeight : offset[1];
        // Reads action0, action1, ... up to the first missing number, so an action after a gap is
        // never loaded. The array grows by one per action.
        for (int i = 0; ; i++) {
            String frames = TextUtil.findValue(text, "action" + i);
            if (frames == null) {
                break;
            }
            short[][] grown = new short[i + 1][];
            if (actions != null) {
                System.arraycopy(actions, 0, grown, 0, i);
            }
            grown[i] = TextUtil.parseShorts(frames, ",");
            actions = grown;
        }
        String imagePath = TextUtil.findValue(text, "image");
        sheet = imagePath == null ? null : ImageLoader.loadWithMode(imagePath, mode);
        // Recolouring needs both tables. Pairs past the shorter table are ignored.
        if (sheet != null && from != null && to != null) {
            int[] pixels = new int[sheet.getWidth() * sheet.getHeight()];
            sheet.getRGB(pixels, 0, sheet.getWidth(), 0, 0, sheet.getWidth(), sheet.getHeight());
            for (int p = 0; p < pixels.length; p++) {
                for (int c = 0; c < from.length && c < to.length; c++) {
                    // Compares RGB only and keeps the pixel's alpha, so transparent pixels stay
                    // transparent. The first matching pair wins.
                    if ((pixels[p] & 0xffffff) == (from[c] & 0xffffff)) {
                        pixels[p] = pixels[p] & 0xff000000 | to[c] & 0xffffff;
                        break;
                    }
                }
            }
            // The copy is built with alpha processing on, so the alpha kept above still applies.
            sheet = Image.createRGBImage(pixels, sheet.getWidth(), sheet.getHeight(), true);
        }
    }

    public void setAction(int action) {
        // Setting the same action again keeps the frame and tick count, so calling this every
        // frame does not restart the action.
        if (this.action != action) {
            this.action = action;
            frame = 0;
            ticks = 0;
        }
    }

    public int getFrame() {
        return frame;
    }

    public int actionIndex() {
        return action;
    }

    /** Frames of the current action. */
    public int getFrameCount() {
        return getFrameCount(action);
    }

    public int getFrameCount(int action) {
        // An action out of range counts as having no frames instead of throwing.
        if (actions == null || action < 0 || action >= actions.length) {
            return 0;
        }
        return actions[action].length;
    }

    public void setPosition(int x, int y) {
        // Stored as short, so coordinates outside -32768..32767 wrap.
        this.x = (short) x;
        this.y = (short) y;
    }

    /** Where (x, y) sits on a frame: Graphics.HCENTER | Graphics.VCENTER centres it. */
    public void setAnchor(int anchor) {
        // Uses the loaded frame size, so call it after load. Any other anchor value leaves the
        // offsets unchanged.
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
            offsetX = -frameWidth / 2;
            offsetY = -frameHeight / 2;
        }
    }

    /** 0 stays on the last frame, any other count loops. */
    public void setLoop(int count) {
        loop = count != 0;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Steps the current action on one frame when play is true; after the last frame it starts
     * again if loop is set.
     */
    public void nextFrame(boolean play) {
        // With speed 3, the first two calls return early (ticks 1, 2) and the third steps the
        // frame and resets ticks.
        if (!play || speed > 1 && ++ticks < speed) {
            return;
        }
        ticks = 0;
        int count = getFrameCount(action);
        // Without loop the frame stays on the last index. An action with no frames keeps frame at
        // 0.
        if (frame < count - 1) {
            frame++;
        } else if (loop) {
            frame = 0;
        }
    }

    /**
     * Data of frame frame of action action: {offset x, offset y, width, height}. part is the
     * frame's layer; the sheets here have one.
     */
    public short[] getFrameData(int action, int frame, int part) {
        // Returns the same values for every action, frame and part, since the file has one size
        // and one offset.
        return new short[] {(short) offsetX, (short) offsetY, (short) frameWidth, (short) frameHeight};
    }

    public void paint(Graphics g, int x, int y) {
        // The position is kept for later paint(g) calls too.
        setPosition(x, y);
        paint(g);
    }

    public void paint(Graphics g) {
        if (!visible || sheet == null || actions == null || frameWidth <= 0) {
            return;
        }
        int count = getFrameCount(action);
        if (count == 0) {
            return;
        }
        // The frame is clamped to the action's last index in case it lies past it.
        TextUtil.drawFrame(g, sheet, frameWidth, frameHeight, actions[action][Math.min(frame, count - 1)],
                x + offsetX, y + offsetY, Graphics.LEFT | Graphics.TOP, 0);
    }
}
