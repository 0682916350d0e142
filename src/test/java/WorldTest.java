/*
 * Each test begins a new game through Harness, then moves the hero, party[0], with raw key
 * presses. It checks the static GameState, Game.mode and the scene's fields. From the numbers
 * below, a step moves 4 px and the hero starts at y 120. The two continue tests set MenuScreen's
 * private state byte to 5 by reflection to open the save-slot page directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Into the world: new game, walking, save and continue, changing maps. */
public class WorldTest {
    @Before
    public void newGame() throws Exception {
        // A fresh game per test keeps start positions such as x 160 and y 120 fixed.
        Harness.newGame();
    }

    static void walk(int raw, int steps) throws Exception {
        for (int i = 0; i < steps; i++) Harness.key(raw);
    }

    @Test
    public void newGamePutsTheHeroOnTheFirstMap() throws Exception {
        assertEquals(4, Game.mode);
        assertEquals(2, Game.instance.scene.state);
        assertEquals(1, Game.instance.scene.mode);
        assertEquals(1, GameState.mapId);
        assertEquals("新手村", GameState.locationName);
        assertEquals(160, GameState.party[0].posX);
        assertTrue(java.util.Arrays.asList(Game.instance.scene.actorManager.actors).contains(GameState.party[0]));
        Harness.screenshot("world");
    }

    @Test
    public void walkStopsAtEdgesAndSpritesAndFacesThem() throws Exception {
        walk(Harness.DOWN_RAW, 3);
        // 120 + 3×4 = 132. Seven steps up then give 132 − 28 = 104.
        assertEquals(132, GameState.party[0].posY);
        walk(Harness.UP_RAW, 7);
        assertEquals(104, GameState.party[0].posY);
        // Ten steps from 160 would end at 120, but the sprite there blocks first, so x stays above
        // 120.
        walk(Harness.LEFT_RAW, 10);
        // The village chief at (120, 100) stops the hero and is faced.
        assertTrue(GameState.party[0].posX > 120);
        assertTrue(Game.instance.scene.hasHighlight);
        assertEquals(1, Game.instance.scene.hoverSprite.roleId);
        walk(Harness.RIGHT_RAW, 1);
        assertFalse(Game.instance.scene.hasHighlight);
        walk(Harness.UP_RAW, 40);
        // Forty steps up from 104 would reach −56; the map edge holds y at 16 or more.
        assertTrue(GameState.party[0].posY >= 16);
    }

    @Test
    public void exitChangesMap() throws Exception {
        // Seventy steps down reach an exit, and fire then moves the hero to map 2 at (120, 40).
        walk(Harness.DOWN_RAW, 70);
        assertTrue(Game.instance.scene.hitTester.hasTarget);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(2, GameState.mapId);
        assertEquals("村外", GameState.locationName);
        assertEquals(120, GameState.party[0].posX);
        assertEquals(40, GameState.party[0].posY);
    }

    @Test
    public void savedSlotShowsAndContinues() throws Exception {
        // The gold value and y 128 (two steps down) differ from a fresh game, so after reset()
        // they can only come back from slot 1.
        GameState.gold = 1234;
        walk(Harness.DOWN_RAW, 2);
        GameState.saveSlot(1);
        MenuScreen menu = Harness.freshTitle();
        GameState.reset();
        // The save-slot page as 继续游戏 opens it behind the licence check.
        java.lang.reflect.Field state = MenuScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setByte(menu, (byte) 5);
        // Fills the slotUsed, slotName, slotLevel and slotHero arrays that the page paints.
        GameState.loadSummary();
        Harness.screenshot("slots");
        // The arrow stands on the row of the save that fire loads (进度二), not on the empty first.
        int[] arrow = new int[1], rows = new int[2];
        ((javax.microedition.lcdui.Image) Harness.get(menu, "arrowImage")).getRGB(arrow, 0, 1, 7, 7, 1, 1);
        // One arrow pixel, at (7, 7), is compared with the screen at x left+10 on rows 104 px
        // apart, y top+52 and top+156.
        javax.microedition.lcdui.Image shot = Harness.paint();
        int left = (Device.screenSize[0] - 176) / 2, top = (Device.screenSize[1] - 208) / 2;
        for (int row = 0; row < 2; row++) shot.getRGB(rows, row, 1, left + 10, top + 52 + row * 104, 1, 1);
        assertEquals(arrow[0], rows[1]);
        assertTrue(rows[0] != arrow[0]);
        // saveSlot(1) wrote index 1, the second row, while index 0 stays empty.
        assertEquals(1, GameState.slotUsed[1]);
        assertEquals(0, GameState.slotUsed[0]);
        assertEquals("新手村", GameState.slotName[1]);
        assertEquals(1, GameState.slotLevel[1]);
        assertEquals(1, GameState.slotHero[1]);
        // Fire loads the slot under the arrow: mode 4, scene state 2, and the saved gold and y.
        Harness.key(Harness.FIRE_RAW);
        assertEquals(4, Game.mode);
        assertEquals(1234, GameState.gold);
        assertEquals(128, GameState.party[0].posY);
        assertEquals(2, Game.instance.scene.state);
    }

    @Test
    public void continueWithoutSavesLoadsNothing() throws Exception {
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        // Deleting every record store leaves no save; listRecordStores returns null when there are
        // none.
        for (int i = 0; stores != null && i < stores.length; i++) javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
        MenuScreen menu = Harness.freshTitle();
        java.lang.reflect.Field state = MenuScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setByte(menu, (byte) 5);
        // With no save, fire loads nothing: mode stays 0 and the page stays 5.
        Harness.key(Harness.FIRE_RAW);
        assertEquals(0, Game.mode);
        assertEquals(5, Harness.num(menu, "state"));
    }
}
