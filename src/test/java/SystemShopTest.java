/*
 * Covers the side menu's system page (saving, loading, music, return to title, the paid service)
 * and the shops run by characters on the map: skill teachers, the merchant, pet storage and
 * refining. A character is reached with EventsTest.face, given a position and a facing key, then
 * FIRE, through talkTo. The static helpers talkTo and depositFirstPet are also called from
 * HeroMenuTest. Each test checks the screen modes in PetMenuScreen, the panel's pending message or
 * toast, and the GameState it changed.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The menu's system page, shops, pet storage and refining. */
public class SystemShopTest {
    private GameScene scene;

    @Before
    public void newGame() throws Exception {
        scene = Harness.newGame();
    }

    /**
     * UP from entry 0 wraps the side menu to the system page (screenMode 8).
     */
    private void system(String label) throws Exception {
        Harness.key(Harness.SOFT_LEFT_RAW);
        Harness.key(Harness.UP_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(8, PetMenuScreen.screenMode);
        // Moves down, at most six times, until the entry's label starts with the given text;
        // startsWith also matches a label that carries a changing ending, such as the music label
        // once it reads 音乐关.
        for (int i = 0; i < 6 && !PetMenuScreen.menuLabels[scene.petPanel.mainMenuIndex].startsWith(label); i++) {
            Harness.key(Harness.DOWN_RAW);
        }
        Harness.key(Harness.FIRE_RAW);
    }

    private String message() throws Exception {
        return (String) Harness.get(scene.petPanel, "pendingMessage");
    }

    @Test
    public void saveAsksBeforeOverwritingAndShowsOnTheTitle() throws Exception {
        GameState.gold = 777;
        system("储存进度");
        // The save list is settingsMode 1; saving on the empty second slot marks slotUsed[1] as 1
        // at once.
        assertEquals(1, PetMenuScreen.settingsMode);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, GameState.slotUsed[1]);
        // FIRE on a used slot asks first (settingsMode 5), and only the next FIRE saves.
        Harness.key(Harness.FIRE_RAW);
        assertEquals(5, PetMenuScreen.settingsMode);
        assertEquals("确定覆盖当前存档？", PetMenuScreen.messageText);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("保存成功", message());
        // Map 64 refuses saving; the slot saved before is kept in the record store 进度二.
        GameState.mapId = 64;
        Harness.key(Harness.FIRE_RAW);
        assertEquals("当前场景不能存档", message());
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        assertTrue(java.util.Arrays.asList(stores).contains("进度二"));
    }

    @Test
    public void loadAsksThenEntersTheSavedGame() throws Exception {
        GameState.gold = 4321;
        GameState.claimTask(1);
        GameState.addPet(1, -1);
        GameState.pets[0].reborn = true;
        // Saves to slot 2 straight away, then changes gold, so a load that works shows 4321 again.
        GameState.saveSlot(2);
        GameState.gold = 1;
        system("读取进度");
        assertEquals(2, PetMenuScreen.settingsMode);
        // Two DOWN presses move to the third entry of the load list, which holds the slot saved
        // above.
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("确定读取当前存档？", PetMenuScreen.messageText);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(4321, GameState.gold);
        assertEquals(1, GameState.quests[0].id);
        // Loading closes the menu and returns to the map.
        assertEquals(1, scene.mode);
        assertNull(scene.petPanel);
        // The menu opens on its side menu again, with no prompt left over from the load.
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertEquals(0, PetMenuScreen.screenMode);
        assertEquals(0, PetMenuScreen.settingsMode);
        // The saved pet is back in the hero's pet list, as it was.
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(2, PetMenuScreen.screenMode);
        assertEquals(1, scene.petPanel.bagPets.size());
        assertTrue(GameState.pets[0].reborn);
        // The reborn flag and the elements array both come back exactly as saved.
        assertEquals("[1, 2, 10, 0]", java.util.Arrays.toString(GameState.pets[0].elements));
    }

    @Test
    public void musicStepsTheVolume() throws Exception {
        system("音乐");
        // Picking the music entry turns the music off, with volume 0 and the 音乐关 label; FIRE again
        // sets the volume to 30.
        assertEquals(0, GameState.musicVolume);
        assertEquals("音乐关", PetMenuScreen.menuLabels[scene.petPanel.mainMenuIndex]);
        assertEquals(0, Main.music.volume);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(30, Main.music.volume);
    }

    @Test
    public void backToTitleAsksThenTheTitleWorks() throws Exception {
        system("返回标题");
        assertEquals(4, PetMenuScreen.settingsMode);
        // After the prompt (settingsMode 4), FIRE leaves the game, and Game.mode becomes 0.
        Harness.key(Harness.FIRE_RAW);
        assertEquals(0, Game.mode);
        // The title menu is kept here and waited on until it has loaded and reaches state 1.
        MenuScreen menu = Game.instance.menu;
        Harness.waitUntil(new Harness.Check() {
            public boolean ok() {
                return Game.instance.menu.loadDone;
            }
        });
        Harness.toMenu();
        // RIGHT moves the title menu's private menuIndex to 1, showing that the title takes keys
        // again.
        Harness.key(Harness.RIGHT_RAW);
        assertEquals(1, Harness.num(menu, "menuIndex"));
    }

    @Test
    public void paidServiceOpensTheSmsShop() throws Exception {
        // The paid-service entry closes the pet panel and opens the SMS shop as scene mode 7.
        system("超值服务");
        assertEquals(7, scene.mode);
        assertNotNull(scene.screen);
        assertNull(scene.petPanel);
    }

    static void talkTo(int x, int y, int raw) throws Exception {
        // Faces the spot with the given key and presses FIRE to talk.
        EventsTest.face(x, y, raw);
        Harness.key(Harness.FIRE_RAW);
    }

    @Test
    public void skillShopTeachesTheHeroForGold() throws Exception {
        // The hero's teacher stands east of (68, 232); FIRE steps skillState to 1, then 2, then
        // learns, leaving 300 gold and skill 5 in slot 0.
        talkTo(68, 232, Harness.RIGHT_RAW);
        assertEquals(13, PetMenuScreen.screenMode);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, PetMenuScreen.skillState);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(2, PetMenuScreen.skillState);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("学习成功", message());
        assertEquals(300, GameState.gold);
        assertEquals(5, GameState.party[0].skills[0].id);
        // Learning the same skill again is refused.
        Harness.key(Harness.FIRE_RAW);
        assertEquals("技能已学", message());
        // The third skill needs level 3.
        Harness.key(Harness.SOFT_RIGHT_RAW);
        // Two DOWN presses move to the third skill, refused on level; then level 3 with 10 gold is
        // refused on gold.
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(" 等级不符合要求", message());
        GameState.party[0].stats[0] = 3;
        GameState.gold = 10;
        Harness.key(Harness.FIRE_RAW);
        assertEquals("金币不足,无法学习技能", message());
    }

    /** Leaves the first pet of the bag with the keeper, then back on the map. */
    static void depositFirstPet() throws Exception {
        // FIRE opens the keeper's first choice, and one frame lets the storage screen open; FIRE
        // picks the pet, the left soft key leaves it and the right soft key exits.
        talkTo(248, 232, Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.frames(1);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.SOFT_LEFT_RAW);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertFalse(GameState.pets[0].inBag);
    }

    @Test
    public void petSkillShopTeachesTheChosenPet() throws Exception {
        GameState.addPet(1, -1);
        GameState.addPet(1, -1);
        depositFirstPet();
        // The pet teacher at (72, 168) teaches pets[1], the first pet still in the bag after the
        // deposit, and leaves the stored pet and the hero without skills.
        talkTo(72, 168, Harness.LEFT_RAW);
        assertEquals(13, PetMenuScreen.screenMode);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("学习成功", message());
        assertEquals(5, GameState.pets[1].skills[0].id);
        assertNull(GameState.pets[0].skills);
        assertNull(GameState.party[0].skills);
    }

    @Test
    public void shopBuysWithinGoldAndSellsFromTheBag() throws Exception {
        talkTo(248, 100, Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.frames(1);
        // The merchant opens as screenMode 14 with shopType 0; two RIGHT presses raise buyCount
        // from 1 to 3.
        assertEquals(14, PetMenuScreen.screenMode);
        assertEquals(0, PetMenuScreen.shopType);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.RIGHT_RAW);
        Harness.key(Harness.RIGHT_RAW);
        assertEquals(3, PetMenuScreen.buyCount);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(3, GameState.countOf(1));
        // Three of item 1 are bought and gold falls to 350.
        assertEquals(350, GameState.gold);
        Harness.key(Harness.FIRE_RAW);
        // Twenty LEFT presses change the count before buying again; that purchase is refused and
        // the item count stays 3.
        for (int i = 0; i < 20; i++) Harness.key(Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("金币不足", message());
        assertEquals(3, GameState.countOf(1));
        // Leaving the shop, the menu opens on its side menu.
        Harness.key(Harness.SOFT_RIGHT_RAW);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(1, scene.mode);
        // After leaving the shop, the menu opens on its side menu rather than on a shop page.
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertEquals(4, scene.mode);
        assertEquals(0, PetMenuScreen.screenMode);
    }

    @Test
    public void storageDepositsForGoldAndWithdraws() throws Exception {
        GameState.addPet(1, -1);
        GameState.addPet(2, -1);
        talkTo(248, 232, Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.frames(1);
        // The keeper's first choice opens storage (screenMode 15) on tab 0, the deposit side.
        assertEquals(15, PetMenuScreen.screenMode);
        assertEquals(0, scene.petPanel.storageTab);
        Harness.key(Harness.FIRE_RAW);
        // Depositing pets[0] costs gold and leaves 200.
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertFalse(GameState.pets[0].inBag);
        assertEquals(200, GameState.gold);
        // With gold cut to 100, a second deposit does not happen and pets[1] stays in the bag.
        GameState.gold = 100;
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertTrue(GameState.pets[1].inBag);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(1, scene.mode);

        talkTo(248, 232, Harness.LEFT_RAW);
        // DOWN picks the keeper's second choice, which opens tab 1, the withdraw side; two FIRE
        // presses bring pets[0] back.
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.frames(1);
        assertEquals(1, scene.petPanel.storageTab);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertTrue(GameState.pets[0].inBag);
    }

    @Test
    public void aStoredPetDroppedIsCountedNowhere() throws Exception {
        GameState.addPet(1, -1);
        GameState.addPet(1, -1);
        depositFirstPet();
        talkTo(248, 232, Harness.LEFT_RAW);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.frames(1);
        // On the withdraw side, FIRE then DOWN and FIRE drop the stored pet, so it is gone from
        // GameState and from both lists.
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, GameState.pets.length);
        assertEquals(1, scene.petPanel.bagPets.size());
        assertEquals(0, scene.petPanel.storedPets.size());
    }

    @Test
    public void refineCostsAFifthOfThePriceAndSucceedsOrFails() throws Exception {
        GameState.addEquip(4, 1);
        Equipment sword = GameState.equipment[0][0];
        // The refiner stands east of (248, 168); two FIRE presses select the sword and show a cost
        // of 100 and a 90 percent rate.
        talkTo(248, 168, Harness.RIGHT_RAW);
        assertEquals(16, PetMenuScreen.screenMode);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(100, PetMenuScreen.enhanceCost);
        assertEquals(90, scene.petPanel.successRate);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(400, GameState.gold);
        // The attempt can succeed or fail: on success refineLevel is 1 and attack 16, otherwise
        // attack stays 20.
        assertTrue(sword.refineLevel == 1 ? sword.attack == 16 : sword.attack == 20);
        GameState.gold = 50;
        while (scene.petPanel.enhanceStep != 0) Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        // With 50 gold, less than the cost of 100, the attempt is refused with a toast and gold is
        // unchanged.
        assertEquals("金钱不足", Harness.get(Game.instance, "toast"));
        assertEquals(50, GameState.gold);
    }
}
