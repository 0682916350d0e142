/**
 * Levels pets up after exp was given.
 */
public final class PetLevelUtil {
    /** Each pet whose exp (stats[13]) passed its next threshold (stats[14]) gains levels. */
    public static void checkLevelUp(Actor[] pets) {
        for (int i = 0; pets != null && i < pets.length; i++) {
            // The while lets one award give several levels; requiring stats[14] > 0 stops a zero
            // threshold from matching every exp value.
            while (pets[i].stats[14] > 0 && pets[i].stats[13] >= pets[i].stats[14]) {
                GameState.levelUpPet(pets[i]);
                // One message is added for each level gained.
                Game.instance.scene.rewardMessages = TextUtil.appendString(Game.instance.scene.rewardMessages, pets[i].name + "升级了");
            }
        }
    }
}
