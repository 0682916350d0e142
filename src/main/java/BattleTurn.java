/**
 * Loads a battle's resources off the paint thread; the battle paints its loading bar meanwhile.
 */
public final class BattleTurn implements Runnable {
    private final LoadingScreen battle;

    public BattleTurn(LoadingScreen battle) {
        this.battle = battle;
        // Loading starts at once. loadComplete turns true only after loadResources has returned.
        new Thread(this).start();
    }

    public void run() {
        battle.loadResources();
        battle.loadComplete = true;
    }
}
