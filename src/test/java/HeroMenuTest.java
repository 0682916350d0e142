/*
 * Drives the in-game hero and pet menu the way a player would, through Harness key presses on a
 * game made fresh before every test, and checks the results in the scene, in PetMenuScreen's
 * static fields and in GameState. The left soft key opens the side menu (scene.mode 4), DOWN picks
 * a page, FIRE enters it and the right soft key backs out one level at a time. Most tests first
 * put pets, items, equipment or tasks into GameState directly, then open a page and check how the
 * keys changed that state. PetMenuScreen's fields are static, so each test reads them only after
 * its own keys have set them.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The hero and pet menu. */
public class HeroMenuTest {
    /**
     * The scene of the current game; its petPanel is null while the menu is closed.
     */
    private GameScene scene;

    @Before
    public void newGame() throws Exception {
        // Harness.newGame launches the program only once per JVM, then starts a new game and
        // paints two frames before returning the scene.
        scene = Harness.newGame();
    }

    /**
     * Opens the side menu and enters the page at the given position, so open(4) presses DOWN four
     * times. This assumes the menu opens with its cursor on entry 0.
     */
    private void open(int page) throws Exception {
        Harness.key(Harness.SOFT_LEFT_RAW);
        for (int i = 0; i < page; i++) Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
    }

    @Test
    public void opensWrapsAndCloses() throws Exception {
        // Opening sets scene.mode to 4 with no page entered (screenMode 0).
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertEquals(4, scene.mode);
        assertEquals(0, PetMenuScreen.screenMode);
        // The side menu wraps: UP from entry 0 lands on entry 7, and DOWN from there returns to 0.
        Harness.key(Harness.UP_RAW);
        assertEquals(7, scene.petPanel.menuCursor);
        Harness.key(Harness.DOWN_RAW);
        assertEquals(0, scene.petPanel.menuCursor);
        Harness.screenshot("menu");
        // Closing returns the scene to the map (mode 1) and drops the panel.
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(1, scene.mode);
        assertNull(scene.petPanel);
    }

    @Test
    public void statusShowsTheHero() throws Exception {
        open(0);
        // Entry 0 shows the status page as screenMode 1; the right soft key returns to the side
        // menu.
        assertEquals(1, PetMenuScreen.screenMode);
        Harness.screenshot("status");
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(0, PetMenuScreen.screenMode);
    }

    private String option() {
        // The label under the option cursor, read from the static arrays that the menu screens
        // share.
        return PetMenuScreen.shopOptions[PetMenuScreen.optionIndex];
    }

    /** In the pet list: opens the options of the selected pet and picks label. */
    private void petOption(String label) throws Exception {
        // FIRE on a pet in the list opens its option list, which is subMode 1.
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, scene.petPanel.subMode);
        // Steps down at most eight times until the wanted label is under the cursor; the assertion
        // message prints the whole option array and the index, so a missing label shows what was
        // offered.
        for (int i = 0; i < 8 && !option().equals(label); i++) Harness.key(Harness.DOWN_RAW);
        assertEquals(java.util.Arrays.toString(PetMenuScreen.shopOptions) + PetMenuScreen.optionIndex, label, option());
        Harness.key(Harness.FIRE_RAW);
    }

    @Test
    public void emptyPetBagSaysSo() throws Exception {
        // With no pets, the pet page does not open: screenMode stays 0 and one right soft key goes
        // straight back to the map.
        open(1);
        assertEquals(0, PetMenuScreen.screenMode);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(1, scene.mode);
    }

    @Test
    public void petsFightRestRenameAbandonAndRefine() throws Exception {
        // Three pets: two of species 1 and one of species 2; later assertions count on this order
        // in GameState.pets.
        GameState.addPet(1, -1);
        GameState.addPet(1, -1);
        GameState.addPet(2, -1);
        open(1);
        assertEquals(2, PetMenuScreen.screenMode);
        assertEquals(3, scene.petPanel.bagPets.size());
        petOption("出战");
        assertTrue(GameState.pets[0].active);
        Harness.key(Harness.DOWN_RAW);
        // The second pet also becomes active.
        petOption("出战");
        assertTrue(GameState.pets[1].active);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.DOWN_RAW);
        // With two pets already active, the third stays inactive after the same option.
        petOption("出战");
        assertFalse(GameState.pets[2].active);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        // After backing out, the option is applied to the first pet again, and its active flag
        // clears.
        petOption("休息");
        assertFalse(GameState.pets[0].active);

        // The detail view is subMode 2; the two right soft keys that follow leave it and then the
        // option list.
        petOption("属性");
        assertEquals(2, scene.petPanel.subMode);
        Harness.screenshot("petDetail");
        Harness.key(Harness.SOFT_RIGHT_RAW);
        Harness.key(Harness.SOFT_RIGHT_RAW);

        petOption("改名");
        // The rename form is put on the display apart from the key handling, so the test waits for
        // a Form to be current before reading it.
        Harness.waitUntil(new Harness.Check() {
            public boolean ok() {
                return javax.microedition.lcdui.Display.getDisplay(Main.self).getCurrent() instanceof javax.microedition.lcdui.Form;
            }
        });
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form)
                javax.microedition.lcdui.Display.getDisplay(Main.self).getCurrent();
        // The name field is item 0 of the form; Harness.rename then sends an OK command to the
        // form's listener.
        javax.microedition.lcdui.TextField field = (javax.microedition.lcdui.TextField) form.get(0);
        field.setString("小红");
        Harness.rename(form, javax.microedition.lcdui.Command.OK);
        assertEquals("小红", GameState.pets[0].name);

        petOption("提炼");
        // The confirmation step is subMode 8; after FIRE the pet list drops from three to two and
        // countOf(1) reads 1.
        assertEquals(8, scene.petPanel.subMode);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(2, GameState.pets.length);
        assertEquals(1, GameState.countOf(1));

        petOption("抛弃");
        // FIRE confirms the next option, leaving one pet.
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, GameState.pets.length);
    }

    private String message() throws Exception {
        // The pet panel's private pendingMessage, read by reflection, which holds the panel's
        // latest prompt.
        return (String) Harness.get(scene.petPanel, "pendingMessage");
    }

    @Test
    public void skillsPageOrSayNone() throws Exception {
        // With no skills the skills page does not open; screenMode stays 0 and a toast is set
        // instead.
        open(2);
        assertEquals(0, PetMenuScreen.screenMode);
        assertEquals("没有学会技能", Harness.get(Game.instance, "toast"));
        // Gives the hero skills 5 and 2; reopening the page now shows it as screenMode 3, and DOWN
        // moves the trait list to index 1.
        GameState.addSkill(GameState.party[0], (short) 5, 1);
        GameState.addSkill(GameState.party[0], (short) 2, 1);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        open(2);
        assertEquals(3, PetMenuScreen.screenMode);
        Harness.key(Harness.DOWN_RAW);
        assertEquals(1, scene.petPanel.traitPanel.selectedIndex());
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(0, PetMenuScreen.screenMode);
    }

    @Test
    public void equipmentWearRefuseAndEmbed() throws Exception {
        Character hero = GameState.party[0];
        // Item 5 is the gem that is embedded later; it is the only item in the bag.
        GameState.addItem(5, 1);
        open(3);
        assertEquals(4, PetMenuScreen.screenMode);
        // With no weapon in the bag, FIRE on the equipment page only sets a message.
        Harness.key(Harness.FIRE_RAW);
        assertEquals("没有武器", message());
        GameState.addEquip(1, 1);
        GameState.addEquip(4, 1);
        // stats[12] is read before wearing, so the rise can be checked: equipment 1 adds exactly 5
        // to it.
        int attack = hero.stats[12];
        Harness.key(Harness.FIRE_RAW);
        // FIRE opens the list (skillMode 1), then the options of the selected piece (skillMode 2),
        // whose first option is the wear label.
        assertEquals(1, PetMenuScreen.skillMode);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(2, PetMenuScreen.skillMode);
        assertEquals("穿上", PetMenuScreen.equipOptions[0]);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, hero.equipment[0].id);
        assertEquals(attack + 5, hero.stats[12]);
        // The iron sword needs level 5.
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        // The same path on equipment 4, with a piece already worn, offers 替换 first and is refused
        // on level, so slot 0 keeps id 1.
        assertEquals("替换", PetMenuScreen.equipOptions[0]);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("等级不足!", message());
        assertEquals(1, hero.equipment[0].id);
        // Embed a fire crystal into the worn wooden sword (one socket).
        Harness.key(Harness.SOFT_RIGHT_RAW);
        // Sets the cursor one past the bag's weapon entries; there the options start with 卸下
        // instead of the wear or replace labels.
        PetMenuScreen.selectedItem = (short) GameState.equipment[0].length;
        Harness.key(Harness.FIRE_RAW);
        assertEquals("卸下", PetMenuScreen.equipOptions[0]);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        PetMenuScreen.selectedItem = 0;
        Harness.key(Harness.FIRE_RAW);
        // Two DOWN presses move to the third option, which must be the 镶嵌 label.
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.DOWN_RAW);
        assertEquals("镶嵌", PetMenuScreen.equipOptions[PetMenuScreen.listCursor]);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(3, PetMenuScreen.skillMode);
        // FIRE picks the gem and the left soft key confirms; the test then waits just over a
        // second of real time and paints once before checking the result.
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.SOFT_LEFT_RAW);
        Thread.sleep(1100);
        Harness.paint();
        assertEquals(0, GameState.countOf(5));
        // The gemmed piece may be at the head of the bag row or in the worn slot, so the test
        // takes whichever has strength above zero: 5 from the gem.
        Equipment gemmed = GameState.equipment[0][0].strength > 0 ? GameState.equipment[0][0] : hero.equipment[0];
        assertEquals(5, gemmed.strength);
        // One socket is used, of the sockets the piece has.
        assertEquals(1, gemmed.socketsUsed);
        // A new Equipment of the same id gives the socket count; embedding fills one socket and
        // leaves the count as it was.
        assertEquals(new Equipment(gemmed.id).socketCount, gemmed.socketCount);
        // The bag, opened next, no longer lists the gem.
        for (int i = 0; i < 4 && PetMenuScreen.screenMode != 0; i++) Harness.key(Harness.SOFT_RIGHT_RAW);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(5, PetMenuScreen.screenMode);
        // With the only item used, all three tabs of the bag table are null.
        for (int tab = 0; tab < 3; tab++) assertNull(PetMenuScreen.skillTable[tab]);
    }

    @Test
    public void bagUseSellAndDrop() throws Exception {
        Character hero = GameState.party[0];
        // Sets stats[3] to a known 10, so one use of item 1 can be seen: it becomes 60, a rise of
        // 50.
        hero.stats[3] = 10;
        GameState.addItem(1, 3);
        GameState.addItem(8, 4);
        int gold = GameState.gold;
        open(4);
        assertEquals(5, PetMenuScreen.screenMode);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("使用", PetMenuScreen.enhanceOptions[0]);
        Harness.key(Harness.FIRE_RAW);
        // Using an item opens the target choice (screenMode 12); FIRE picks the hero, and the bag
        // page comes back afterwards.
        assertEquals(12, PetMenuScreen.screenMode);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(60, hero.stats[3]);
        assertEquals(2, GameState.countOf(1));
        assertEquals(5, PetMenuScreen.screenMode);
        // Sell one, then drop the materials.
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        // DOWN moves to the second option; the two FIRE presses pick it and confirm, which gains
        // 25 gold and removes one of item 1.
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(gold + 25, GameState.gold);
        assertEquals(1, GameState.countOf(1));
        Harness.key(Harness.SOFT_RIGHT_RAW);
        // Item 8 lists on tab 1; on it, two DOWN presses reach the third option, and confirming it
        // removes all four.
        Harness.key(Harness.RIGHT_RAW);
        assertEquals(1, PetMenuScreen.tabIndex);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(0, GameState.countOf(8));
    }

    @Test
    public void netIsKeptForBattle() throws Exception {
        GameState.addItem(6, 2);
        open(4);
        // Moves left, at most three times, until tab 0 shows.
        for (int i = 0; i < 3 && PetMenuScreen.tabIndex != 0; i++) Harness.key(Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("使用", PetMenuScreen.enhanceOptions[0]);
        Harness.key(Harness.FIRE_RAW);
        // Item 6 is refused outside battle and its count stays 2.
        assertEquals("此道具只能在战斗中使用", message());
        assertEquals(2, GameState.countOf(6));
    }

    @Test
    public void petItemsAreForPetsAndOneChangesItsLook() throws Exception {
        GameState.addPet(1, -1);
        // The first pet goes into storage, so GameState.pets[0] is out of the bag and the two pets
        // added next are the bag pets.
        SystemShopTest.depositFirstPet();
        GameState.addPet(1, -1);
        GameState.addPet(2, -1);
        GameState.addItem(20, 1);
        GameState.addItem(52, 1);
        open(4);
        for (int i = 0; i < 3 && PetMenuScreen.tabIndex != 0; i++) Harness.key(Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(12, PetMenuScreen.screenMode);
        Harness.key(Harness.FIRE_RAW);
        // Item 20 is refused on the hero and stays in the bag.
        assertEquals("不能对主角使用", message());
        assertEquals(1, GameState.countOf(20));
        Harness.key(Harness.SOFT_RIGHT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.RIGHT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        // The second item's use ends in screenMode 11; RIGHT then FIRE applies it to pets[1],
        // changing its species from 1 to 2, while the stored pets[0] keeps species 1.
        assertEquals(11, PetMenuScreen.screenMode);
        Harness.key(Harness.RIGHT_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(2, GameState.pets[1].speciesId);
        assertEquals(1, GameState.pets[0].speciesId);
        assertEquals(0, GameState.countOf(52));
    }

    @Test
    public void eggBoughtFromTheMerchantHatchesIntoTheBag() throws Exception {
        GameState.gold = 1000;
        // Talks to the merchant standing west of (248, 100); FIRE and one frame later the shop
        // list is up.
        SystemShopTest.talkTo(248, 100, Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.frames(1);
        // Moves down, at most nine times, until the selected shop entry is item 14; two FIRE
        // presses then buy one.
        for (int i = 0; i < 9 && PetMenuScreen.enhancePanel.idAt(PetMenuScreen.enhancePanel.selectedIndex()) != 14; i++) Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, GameState.countOf(14));
        Harness.key(Harness.SOFT_RIGHT_RAW);
        open(4);
        // The egg is on the third tab.
        for (int i = 0; i < 3 && PetMenuScreen.tabIndex != 2; i++) Harness.key(Harness.RIGHT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("使用", PetMenuScreen.enhanceOptions[0]);
        Harness.key(Harness.FIRE_RAW);
        // Using the egg removes it and adds a species 2 pet as pets[0], which the pet page then
        // lists.
        assertEquals(0, GameState.countOf(14));
        assertEquals(2, GameState.pets[0].speciesId);
        for (int i = 0; i < 4 && PetMenuScreen.screenMode != 0; i++) Harness.key(Harness.SOFT_RIGHT_RAW);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, scene.petPanel.bagPets.size());
    }

    @Test
    public void tasksListTextAndAbandon() throws Exception {
        // With no task, the task page does not open and only a message is set.
        open(5);
        assertEquals("没有任务", message());
        assertEquals(0, PetMenuScreen.screenMode);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        // Claims tasks 1 and 2, but the panel then shows one entry with value 0, and one entry in
        // the task list.
        GameState.claimTask(1);
        GameState.claimTask(2);
        open(5);
        assertEquals(6, PetMenuScreen.screenMode);
        assertEquals(1, scene.petPanel.taskPanel.size());
        assertEquals(0, scene.petPanel.taskPanel.selectedValue());
        assertEquals(1, scene.petPanel.taskList.size());
        Harness.key(Harness.RIGHT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        // The keys reach task mode 4, then DOWN and FIRE reach mode 5, and FIRE gives the task up.
        assertEquals(4, PetMenuScreen.taskMode);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(5, PetMenuScreen.taskMode);
        Harness.key(Harness.FIRE_RAW);
        // Given up, it leaves the list and can't be taken again.
        assertEquals(0, scene.petPanel.taskList.size());
        // After the give-up GameState.quests still holds one record, and claiming task 2 again
        // does not add one.
        assertEquals(1, GameState.quests.length);
        GameState.claimTask(2);
        assertEquals(1, GameState.quests.length);
    }

    @Test
    public void albumTabsAndDetails() throws Exception {
        GameState.addPet(1, -1);
        open(6);
        assertEquals(7, PetMenuScreen.screenMode);
        // Raw codes 57 and 55 are Canvas.KEY_NUM9 and KEY_NUM7; here they move the album tab to 1
        // and back to 0.
        Harness.key(57);
        assertEquals(1, scene.petPanel.albumTab);
        Harness.key(55);
        assertEquals(0, scene.petPanel.albumTab);
        // Opening a pet's detail (petPanelMode 1) clears its new flag.
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, PetMenuScreen.petPanelMode);
        assertFalse(GameState.newPetFlags[0]);
        Harness.screenshot("album");
    }

    @Test
    public void rebirthNeedsLevelAndStonesThenMakesTheNewPet() throws Exception {
        GameState.addPet(1, -1);
        open(1);
        // Without enough level and item 7, the option adds no pet.
        petOption("转生");
        assertEquals(1, GameState.pets.length);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        // stats[0] is the level that rebirth checks; two of item 7 allow two rebirths.
        GameState.pets[0].stats[0] = 10;
        GameState.addItem(7, 2);
        // Twice on the same pet, the effect starting once on each frame parity.
        for (int k = 0; k < 2; k++) {
            // Paints one frame if needed, so that k = 0 starts on an even frameCount and k = 1 on
            // an odd one.
            if (Game.instance.frameCount % 2 != k) Harness.frames(1);
            petOption("转生");
            assertEquals(7, scene.petPanel.subMode);
            // Each rebirth uses one item 7, leaving 1 and then 0.
            assertEquals(1 - k, GameState.countOf(7));
            // Paints frames, at most 80, until the rebirth effect reaches step 1; the right soft
            // key then closes it.
            for (int i = 0; i < 80 && PetMenuScreen.rebirthStep != 1; i++) Harness.frames(1);
            Harness.key(Harness.SOFT_RIGHT_RAW);
            // Each pass adds one reborn species 2 pet at index 1 + k, in both GameState and the
            // bag list.
            assertEquals(2 + k, GameState.pets.length);
            assertEquals(2 + k, scene.petPanel.bagPets.size());
            assertEquals(2, GameState.pets[1 + k].speciesId);
            assertTrue(GameState.pets[1 + k].reborn);
        }
    }
}
