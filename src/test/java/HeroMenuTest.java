import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Issue: the hero and pet menu. */
public class HeroMenuTest {
    private GameScene scene;

    @Before
    public void newGame() throws Exception {
        Harness.start();
        Main.self.newGame();
        // The menu's page is static: a fresh program starts on page 0.
        PetMenuScreen.screenMode = 0;
        scene = Game.instance.scene;
        Harness.frames(2);
    }

    private void open(int page) throws Exception {
        Harness.key(Harness.SOFT_LEFT_RAW);
        for (int i = 0; i < page; i++) Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
    }

    @Test
    public void opensWrapsAndCloses() throws Exception {
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertEquals(4, scene.mode);
        assertEquals(0, PetMenuScreen.screenMode);
        Harness.key(Harness.UP_RAW);
        assertEquals(7, scene.petPanel.menuCursor);
        Harness.key(Harness.DOWN_RAW);
        assertEquals(0, scene.petPanel.menuCursor);
        Harness.screenshot("menu");
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(1, scene.mode);
        assertNull(scene.petPanel);
    }

    @Test
    public void statusShowsTheHero() throws Exception {
        open(0);
        assertEquals(1, PetMenuScreen.screenMode);
        Harness.screenshot("status");
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(0, PetMenuScreen.screenMode);
    }

    private String option() {
        return PetMenuScreen.shopOptions[PetMenuScreen.optionIndex];
    }

    /** In the pet list: opens the options of the selected pet and picks label. */
    private void petOption(String label) throws Exception {
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, scene.petPanel.subMode);
        for (int i = 0; i < 8 && !option().equals(label); i++) Harness.key(Harness.DOWN_RAW);
        assertEquals(java.util.Arrays.toString(PetMenuScreen.shopOptions) + PetMenuScreen.optionIndex, label, option());
        Harness.key(Harness.FIRE_RAW);
    }

    @Test
    public void emptyPetBagSaysSo() throws Exception {
        open(1);
        assertEquals(0, PetMenuScreen.screenMode);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(1, scene.mode);
    }

    @Test
    public void petsFightRestRenameAbandonAndRefine() throws Exception {
        GameState.addPet(1, -1);
        GameState.addPet(1, -1);
        GameState.addPet(2, -1);
        open(1);
        assertEquals(2, PetMenuScreen.screenMode);
        assertEquals(3, scene.petPanel.bagPets.size());
        petOption("出战");
        assertTrue(GameState.pets[0].active);
        Harness.key(Harness.DOWN_RAW);
        petOption("出战");
        assertTrue(GameState.pets[1].active);
        Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.DOWN_RAW);
        petOption("出战");
        assertFalse(GameState.pets[2].active);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        petOption("休息");
        assertFalse(GameState.pets[0].active);

        petOption("属性");
        assertEquals(2, scene.petPanel.subMode);
        Harness.screenshot("petDetail");
        Harness.key(Harness.SOFT_RIGHT_RAW);
        Harness.key(Harness.SOFT_RIGHT_RAW);

        petOption("改名");
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form)
                javax.microedition.lcdui.Display.getDisplay(Main.self).getCurrent();
        javax.microedition.lcdui.TextField field = (javax.microedition.lcdui.TextField) form.get(0);
        field.setString("小红");
        Harness.rename(form, javax.microedition.lcdui.Command.OK);
        assertEquals("小红", GameState.pets[0].name);

        petOption("提炼");
        assertEquals(8, scene.petPanel.subMode);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(2, GameState.pets.length);
        assertEquals(1, GameState.countOf(1));

        petOption("抛弃");
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, GameState.pets.length);
    }
}
