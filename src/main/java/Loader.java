/**
 * Loads the title menu's resources off the paint thread, then marks the menu loaded.
 */
public final class Loader implements Runnable {
    private MenuScreen menu;

    public Loader(MenuScreen menu) {
        this.menu = menu;
        // Starts the thread at once.
        new Thread(this).start();
    }

    public void run() {
        menu.loadResources();
        // Set only after loadResources returns. If it throws, the menu never sees loadDone.
        menu.loadDone = true;
    }
}
