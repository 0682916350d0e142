import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless host, and acts as a user:
 * presses keys, paints frames, saves a screenshot.
 */
public final class Harness {
    /**
     * UP, LEFT, RIGHT and DOWN are the Canvas game-action codes 1, 2, 5 and 6. The *_RAW values
     * are the key codes the device itself sends, which is what keyPressed receives.
     */
    public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5;
    public static final int FIRE_RAW = -5, UP_RAW = -1, DOWN_RAW = -2, LEFT_RAW = -3, RIGHT_RAW = -4;
    public static final int SOFT_LEFT_RAW = -6, SOFT_RIGHT_RAW = -7;

    /**
     * Synchronized and guarded by Main.self, so the emulator boots only once per JVM. Later calls
     * reuse the running MIDlet and its static state. Each wait is at most 200 × 50 ms, about 10 s.
     */
    public static synchronized void start() throws Exception {
        if (Main.self == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main"});
        }
        for (int i = 0; i < 200 && (Main.self == null || Game.instance == null || Game.instance.menu == null); i++) {
            Thread.sleep(50);
        }
        // The test is the clock: the canvas loop stops and frames() paints and updates instead.
        Main.self.stopThread();
        waitUntil(new Check() {
            public boolean ok() {
                return Game.instance.menu == null || Game.instance.menu.loadDone;
            }
        });
    }

    public interface Check {
        boolean ok();
    }

    public static void waitUntil(Check c) throws Exception {
        for (int i = 0; i < 200 && !c.ok(); i++) {
            Thread.sleep(50);
        }
        // Checked again after the loop, so a condition that turns true during the last sleep still
        // passes.
        if (!c.ok()) throw new AssertionError("timed out");
    }

    /** A raw key press as the device sends it, then a painted frame. */
    public static void key(int raw) throws Exception {
        // Only a press is sent, with no release. One frame is then painted, without running the
        // scene's update.
        Game.instance.keyPressed(raw);
        paint();
    }

    public static Image paint() {
        Image image = Image.createImage(Device.screenSize[0], Device.screenSize[1]);
        Game.instance.paint(image.getGraphics());
        return image;
    }

    /** Paints n frames, running the world's update between them as the loop does. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // frameCount advances even when no update runs, so effects that depend on frame parity
            // see every painted frame.
            Game.instance.frameCount++;
            if (Game.mode == 4 && Game.instance.scene != null) Game.instance.scene.update();
            paint();
        }
    }

    /** A field of the program's own object, read as a user sees its effect. */
    public static Object get(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static int num(Object owner, String name) throws Exception {
        // Throws ClassCastException for a non-numeric field. A long value is narrowed to int.
        return ((Number) get(owner, name)).intValue();
    }

    /** A new game from a fresh program, behind the licence check as DESIGN.md says. */
    public static GameScene newGame() throws Exception {
        start();
        Main.self.newGame();
        frames(2);
        return Game.instance.scene;
    }

    /** A fresh title menu, as the program shows it after leaving a game, loaded up to state 1. */
    public static MenuScreen freshTitle() throws Exception {
        Game.instance.scene = null;
        Main.self.showCover();
        waitUntil(new Check() {
            public boolean ok() {
                return Game.instance.menu.loadDone;
            }
        });
        toMenu();
        return Game.instance.menu;
    }

    /** Paints until the title menu (state 1) shows. */
    public static void toMenu() throws Exception {
        // Gives up silently after 400 paints, so callers assert on the state themselves.
        for (int i = 0; i < 400 && num(Game.instance.menu, "state") != 1; i++) paint();
    }

    /** Presses the form's command of the given type, as the user does on the rename form. */
    public static void rename(javax.microedition.lcdui.Form form, int type) throws Exception {
        // Calls the listener registered on the form directly with a fresh command of the given
        // type. The label and priority are arbitrary. PayScreen goes through here too.
        java.lang.reflect.Field f = javax.microedition.lcdui.Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        javax.microedition.lcdui.CommandListener listener = (javax.microedition.lcdui.CommandListener) f.get(form);
        listener.commandAction(new javax.microedition.lcdui.Command("", type, 1), form);
    }

    public static void screenshot(String name) throws Exception {
        Image image = paint();
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // TYPE_INT_RGB drops the alpha byte of each pixel.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, rgb, 0, w);
        // Shots go under target/ and overwrite an earlier shot with the same name.
        new File("target").mkdirs();
        ImageIO.write(out, "png", new File("target/" + name + ".png"));
    }
}
