/*
 * A Canvas that drives the whole game from its own thread. start() launches run(), which loops
 * until stop() or an interrupt. Each turn updates the world scene, but only in mode 4, then
 * repaints and waits for the paint. paint, keyPressed and pointerPressed each send their work to
 * the scene in mode 4 and to the title menu otherwise. A message set by showMessage is drawn over
 * either one for a set number of paints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and its loop. Game.mode picks who gets paint, keys and touches: 0 the title menu,
 * 4 the world (scene), 6 the title menu with the licence refusal shown.
 */
public final class Game extends Canvas implements Runnable {
    static Game instance;
    static int mode;
    int frameCount;
    int screenWidth;
    int screenHeight;
    GameScene scene;
    MenuScreen menu;
    /** Where the last touch landed. */
    int touchX;
    int touchY;
    private boolean running;
    private String toast;
    private int toastFrames;

    Game() {
        // Kept in a static field so that other classes reach the canvas and its scene through
        // Game.instance.
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            // Counts loop turns, not paints, so it goes on rising even while a paint is skipped.
            frameCount++;
            if (mode == 4 && scene != null) {
                scene.update();
            }
            repaint();
            // serviceRepaints blocks until the pending paint has run, so the next scene.update
            // never overlaps a paint.
            serviceRepaints();
            // Each turn gets an 80 ms budget, and at least 10 ms of sleep is always taken. A turn
            // that took 30 ms sleeps 50 ms. A turn that took 75 ms has 5 ms left, so it still
            // sleeps 10 ms.
            long rest = 80 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
                // An interrupt ends the loop the same way stop() does.
                running = false;
            }
        }
    }

    protected void paint(Graphics g) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        if (mode == 4) {
            if (scene != null) {
                scene.paint(g);
            }
        } else if (menu != null) {
            menu.paint(g);
            if (mode == 6) {
                // The menu may have left a narrower clip, so the full logical screen is restored
                // before the message box is drawn.
                g.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
                DrawUtil.drawMessageBox(g, "授权验证失败，无法进入游戏", Device.screenSize[0], Device.screenSize[1]);
            }
        }
        if (toastFrames > 0) {
            g.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
            DrawUtil.drawMessageBox(g, toast, Device.screenSize[0], Device.screenSize[1]);
            // The count falls once per paint, so showMessage's frames are paints.
            toastFrames--;
        }
    }

    /** Soft keys, '#', '7' and '9' pass as they are, the rest become game actions. */
    private int translate(int raw) {
        if (raw == KeyCodes.SOFT_LEFT || raw == KeyCodes.SOFT_RIGHT || raw == KEY_POUND || raw == KEY_NUM7 || raw == KEY_NUM9) {
            return raw;
        }
        try {
            // getGameAction throws IllegalArgumentException for a key code that is not valid, and
            // such keys become 0.
            return getGameAction(raw);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void keyPressed(int raw) {
        int code = translate(raw);
        if (mode == 4) {
            if (scene != null) {
                scene.keyPressed(code);
            }
        } else if (menu != null) {
            // Any key clears the licence refusal and brings back the plain title menu. The same
            // key is still handled by the menu.
            if (mode == 6) {
                mode = 0;
            }
            menu.keyPressed(code);
        }
    }

    /**
     * Held keys repeat only in the world, so holding a direction keeps walking while menus move
     * one step per press.
     */
    protected void keyRepeated(int raw) {
        if (mode == 4) {
            keyPressed(raw);
        }
    }

    protected void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        if (mode == 4) {
            if (scene != null) {
                scene.pointerPressed(x, y);
            }
        } else if (menu != null) {
            menu.pointerPressed(x, y);
        }
    }

    /** Shows msg over everything for frames frames. */
    void showMessage(String msg, int frames) {
        toast = msg;
        toastFrames = frames;
    }

    /** Puts a form (the pet rename form) on the display; it gives the canvas back itself. */
    void showScreen(Displayable screen) {
        Display.getDisplay(Main.self).setCurrent(screen);
    }
}
