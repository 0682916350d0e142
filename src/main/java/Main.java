import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: creates the canvas with the title menu, and owns the music player.
 */
public final class Main extends MIDlet {
    static Main self;
    static Music music;
    Game game;

    public Main() {
        self = this;
    }

    protected void startApp() {
        // startApp runs again after each pause, so the game and its title menu are built only on
        // the first call.
        if (game == null) {
            game = new Game();
            showCover();
            game.start();
        }
        // Set on every call so the canvas comes back to the screen after a pause.
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        stopThread();
        stopMusic();
        notifyDestroyed();
    }

    /** A fresh title menu, loading its resources. */
    void showCover() {
        Game.mode = 0;
        game.menu = new MenuScreen();
        game.menu.start();
    }

    /** A new game: fresh state, the world in mode 4, the first map. */
    void newGame() {
        stopMusic();
        // Resetting comes before the text and icons are loaded, and the scene is made before mode
        // 4 and enterMap, which work on Game.instance.scene.
        GameState.reset();
        GameState.loadItemText();
        GameState.loadItemIcons();
        Game.instance.scene = new GameScene();
        Game.mode = 4;
        Game.instance.scene.enterMap(1, 1);
    }

    /** Plays /music/name.mid loops times (-1 for ever) at volume. */
    void playMusic(String name, int loops, int volume) {
        // One player object is kept for the whole run; each call loads a new file into it.
        if (music == null) {
            music = new Music();
        }
        music.load("/music/" + name + ".mid");
        music.loops = loops;
        music.setVolume(volume);
        music.play();
    }

    static void stopMusic() {
        if (music != null) {
            music.stop();
        }
    }

    /** Ends the canvas loop. */
    void stopThread() {
        game.stop();
    }
}
