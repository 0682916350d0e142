import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar at the bottom of the screen: confirm on the left and back on the right
 * (swapped on E2 and V8). Mode 2 shows back only, mode 3 both.
 */
public final class SoftKeys {
    private static final int HEIGHT = 30;
    private static final int WIDTH = 60;
    private static int mode = 3;

    public static void setMode(int newMode) {
        mode = newMode;
    }

    private static boolean swapped() {
        // On these models back sits on the left and confirm on the right.
        return Device.model.equals("E2") || Device.model.equals("V8");
    }

    public static void paint(Graphics g) {
        int w = Device.screenSize[0];
        int h = Device.screenSize[1];
        String left = swapped() ? "返回" : "确定";
        String right = swapped() ? "确定" : "返回";
        // Mode 2 shows only back, so the left label is drawn in mode 3 or when back is on the
        // left.
        if (mode == 3 || swapped()) {
            TextUtil.drawOutlined(g, left, 3, h - 2, 0xffffff, 0, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (mode == 3 || !swapped()) {
            TextUtil.drawOutlined(g, right, w - 3, h - 2, 0xffffff, 0, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /** The button under (x, y), or null. */
    public static ScriptData hitTest(int x, int y) {
        int w = Device.screenSize[0];
        int h = Device.screenSize[1];
        // Touches count only in the bottom 30 pixels, and only in the 60-pixel-wide corners.
        if (y < h - HEIGHT || y >= h) {
            return null;
        }
        if (x >= 0 && x < WIDTH && (mode == 3 || swapped())) {
            // The left corner reports what is drawn there: 2 (back) when swapped, else 1
            // (confirm).
            return new ScriptData(swapped() ? 2 : 1);
        }
        if (x >= w - WIDTH && x < w && (mode == 3 || !swapped())) {
            return new ScriptData(swapped() ? 1 : 2);
        }
        return null;
    }
}
