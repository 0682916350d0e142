/*
 * Plays world events through real key presses and frames: talks with scripts that go on to task
 * lists and shops, a story with its settlement, chests with and without a key, a full pet bag, and
 * flight. face places the hero with setPosition and presses one direction key, so the thing on
 * that side is in front of him. State is read from the scene and GameState after each step.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** World events: talk, stories, chests, settlements, tasks, flight. */
public class EventsTest {
    private GameScene scene;

    /**
     * A fresh game per test, so items, gold and opened chests do not carry over.
     */
    @Before
    public void newGame() throws Exception {
        scene = Harness.newGame();
    }

    /** Stands the hero at (x, y) and steps once toward a target. */
    static void face(int x, int y, int raw) throws Exception {
        GameState.party[0].setPosition((short) x, (short) y);
        Harness.key(raw);
    }

    /**
     * 40 frames let a dialog's text finish appearing, so the next FIRE pages the dialog instead of
     * only finishing the text.
     */
    static void typeOut() {
        Harness.frames(40);
    }

    @Test
    public void talkPagesADialogThenTheScriptGoesOnToTasks() throws Exception {
        face(136, 100, Harness.LEFT_RAW);
        // The character on the hero's left at (136, 100) is role 1; FIRE opens its plain dialog
        // (mode 2, type 0).
        assertEquals(1, scene.hoverSprite.roleId);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(2, scene.mode);
        assertEquals(0, scene.dialog.type);
        typeOut();
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, scene.dialog.lineIndex);
        Harness.key(Harness.UP_RAW);
        assertEquals(0, scene.dialog.lineIndex);
        Harness.key(Harness.FIRE_RAW);
        typeOut();
        Harness.key(Harness.FIRE_RAW);
        Harness.frames(1);
        // The script's next row: the task list.
        assertEquals(9, scene.mode);
        assertEquals(0, scene.panelType);
        // DOWN and FIRE pick the second task and show its panel (type 1) for task 2; the first
        // SOFT_LEFT moves to panel 2 and the second accepts the task and returns to mode 1.
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, scene.panelType);
        assertEquals(2, scene.rewardTaskId);
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertEquals(2, scene.panelType);
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertEquals(1, scene.mode);
        assertEquals(2, GameState.quests[0].id);
        assertNull(GameState.completedQuests);
        assertFalse(scene.hitTester.active);
    }

    @Test
    public void listDialogTakesTheChoice() throws Exception {
        face(248, 100, Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(DialogBox.TYPE_LIST, scene.dialog.type);
        // DOWN moves the list's choice to entry 1; FIRE takes it and sets the scene title from
        // that entry.
        Harness.key(Harness.DOWN_RAW);
        assertEquals(1, scene.dialog.selected);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("买装备", scene.title);
        Harness.frames(1);
        // The merchant's next row opens the equipment shop.
        assertEquals(4, scene.mode);
        assertEquals(14, PetMenuScreen.screenMode);
        assertEquals(1, PetMenuScreen.shopType);
    }

    @Test
    public void storyThenSettlementThenPayPrompt() throws Exception {
        face(136, 296, Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertTrue(scene.choiceVisible);
        // FIRE brings the story's scale from 8 to 6; the story then runs on its own for at most
        // 600 frames.
        assertEquals(8, scene.scale);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(6, scene.scale);
        for (int i = 0; i < 600 && scene.choiceVisible; i++) Harness.frames(1);
        assertFalse(scene.choiceVisible);
        assertEquals(8, scene.mode);
        int exp = GameState.exp;
        // The task bonus (+10 exp) lifts the hero one level.
        GameState.party[0].stats[1] = GameState.party[0].stats[2] - 5;
        Harness.key(Harness.SOFT_LEFT_RAW);
        // SOFT_LEFT takes the settlement: one more of item 1 (2 in all) and 5 more on
        // GameState.exp.
        assertEquals(2, GameState.countOf(1));
        assertEquals(exp + 5, GameState.exp);
        assertEquals(2, GameState.party[0].stats[0]);
        assertEquals("勇者升级了", ((String[]) Harness.get(scene, "shownMessages"))[0]);
        assertEquals(10, scene.mode);
    }

    @Test
    public void theHeroNameFillsEveryMarkOfAStory() {
        // Two adjacent marks are both replaced, so "&&" does not become a single name.
        assertEquals("甲甲乙", DrawUtil.replaceAll("&&乙", "&", "甲"));
    }

    @Test
    public void rightSoftKeySkipsAStory() throws Exception {
        face(136, 296, Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        // The first SOFT_RIGHT skips the story to the settlement (mode 8); the second turns the
        // reward down, so no item 1 is added.
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertFalse(scene.choiceVisible);
        assertEquals(8, scene.mode);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(0, GameState.countOf(1));
    }

    @Test
    public void chestOpensOnceAndALockedOneNeedsTheKey() throws Exception {
        int gold = GameState.gold;
        face(248, 72, Harness.RIGHT_RAW);
        // Facing the chest at (248, 72) shows its hint; FIRE opens it and shows the gains in a
        // text box (mode 3).
        assertTrue(scene.showingHint);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(3, scene.mode);
        assertEquals(gold + 100, GameState.gold);
        assertEquals(2, GameState.countOf(1));
        assertEquals(1, GameState.equipIds[0].length);
        String first = (String) scene.textBox.entries[0];
        assertEquals("获得金币100", first);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, scene.mode);
        // A second FIRE on the same chest only shows the text for an opened chest.
        Harness.key(Harness.FIRE_RAW);
        assertEquals("宝箱己打开", scene.textBox.entries[0]);
        Harness.key(Harness.FIRE_RAW);

        face(40, 296, Harness.RIGHT_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("没有道具万能钥匙", scene.textBox.entries[0]);
        Harness.key(Harness.FIRE_RAW);
        // With item 19 in the bag, the locked chest opens, uses up that item and gives one item 5.
        GameState.addItem(19, 1);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(0, GameState.countOf(19));
        assertEquals(1, GameState.countOf(5));
        // Opened in this visit, it costs no second key.
        Harness.key(Harness.FIRE_RAW);
        GameState.addItem(19, 1);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("宝箱己打开", scene.textBox.entries[0]);
        assertEquals(1, GameState.countOf(19));
    }

    @Test
    public void fullPetBagRefusesAPetReward() throws Exception {
        // Fills the bag to Config.bagCapacity; the reward row is then set on the scene directly,
        // without a story.
        for (int i = 0; i < Config.bagCapacity; i++) GameState.addPet(1, -1);
        scene.rewardData = new int[] {4, 2, 1};
        scene.mode = 8;
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertEquals(Config.bagCapacity, GameState.pets.length);
        assertEquals(1, scene.mode);
    }

    @Test
    public void flightNeedsItsItemAndAPlace() throws Exception {
        // Key 57 without the flying tool shows its message in a text box; with hasTool set it
        // still does nothing on the starting map, and works only after enterMap(2, 1).
        Harness.key(57);
        assertEquals(3, scene.mode);
        assertEquals("飞行器未开启！", scene.textBox.entries[0]);
        Harness.key(Harness.FIRE_RAW);
        ResourceLoader.hasTool = true;
        Harness.key(57);
        assertFalse(GameState.party[0].flying);
        scene.enterMap(2, 1);
        Harness.key(57);
        Harness.frames(1);
        assertTrue(GameState.party[0].flying);
        // Key 35 leaves showStatus off while Device.cheatEnabled is false, and turns it on once it
        // is true.
        Harness.key(35);
        assertFalse(GameState.party[0].showStatus);
        Device.cheatEnabled = true;
        Harness.key(35);
        assertTrue(GameState.party[0].showStatus);
    }
}
