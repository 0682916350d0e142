/*
 * Tests the SMS shop reached from the map with the right soft key, and the pay screen that each
 * purchase puts up. The test answers the pay screen itself: Harness.rename with Command.BACK sends
 * an unpaid answer, and PayScreen.finish(true) a paid one. After an answer the display goes back
 * to the game apart from the test's own calls, so the test polls with backInGame before the next
 * key. Checks cover ResourceLoader's static screen modes and flags, gold and the RMS record store
 * made for an order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The SMS shop and its billing stand-in. */
public class SmsShopTest {
    /**
     * The current scene; scene.screen is the shop while it is open and null after it closes.
     */
    private GameScene scene;

    @Before
    public void newGame() throws Exception {
        scene = Harness.newGame();
    }

    /** The billing screen gives the display back to the game, as it does before the next key. */
    private void backInGame() throws Exception {
        // Polls through Harness.waitUntil, at most 200 times 50 ms, and fails if the game canvas
        // is not back by then.
        Harness.waitUntil(new Harness.Check() {
            public boolean ok() {
                return Display.getDisplay(Main.self).getCurrent() == Game.instance;
            }
        });
    }

    private PayScreen payScreen() throws Exception {
        // Waits until a PayScreen is the current displayable, then returns it.
        Harness.waitUntil(new Harness.Check() {
            public boolean ok() {
                return Display.getDisplay(Main.self).getCurrent() instanceof PayScreen;
            }
        });
        return (PayScreen) Display.getDisplay(Main.self).getCurrent();
    }

    private int cursor() throws Exception {
        // The shop's private menuCursor, read by reflection.
        return Harness.num(scene.screen, "menuCursor");
    }

    /** Opens the shop from the map and its item list, on the entry at index. */
    private void itemList(int index) throws Exception {
        // The right soft key opens the shop and FIRE enters its item list, which is screenMode 1.
        Harness.key(Harness.SOFT_RIGHT_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, ResourceLoader.screenMode);
        for (int i = 0; i < index; i++) Harness.key(Harness.DOWN_RAW);
    }

    @Test
    public void opensFromTheMapMovesAndCloses() throws Exception {
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(7, scene.mode);
        assertEquals(0, ResourceLoader.screenMode);
        // Five presses end on 3, not 5, so the cursor stops at the end of the list.
        for (int i = 0; i < 5; i++) Harness.key(Harness.DOWN_RAW);
        assertEquals(3, cursor());
        Harness.key(Harness.UP_RAW);
        assertEquals(2, cursor());
        Harness.screenshot("sms");
        // Closing returns the scene to mode 1 and drops the shop.
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(1, scene.mode);
        assertNull(scene.screen);
    }

    @Test
    public void unpaidAnswerGrantsNothing() throws Exception {
        int gold = GameState.gold;
        itemList(0);
        // Picking entry 0 sets screenMode 7 while the pay screen waits for its answer.
        Harness.key(Harness.FIRE_RAW);
        assertEquals(7, ResourceLoader.screenMode);
        // An unpaid answer returns to the item list without changing gold.
        Harness.rename(payScreen(), Command.BACK);
        assertEquals(1, ResourceLoader.screenMode);
        assertEquals(gold, GameState.gold);
        backInGame();
    }

    @Test
    public void paidAnswerAppliesTheItemAndClearsTheOrderStore() throws Exception {
        // The name under which an order is kept in RMS while payment is pending; it must exist
        // while the pay screen is up.
        String store = RecordNames.buildRecordName("APP_ID", "CHANNEL_ID", "06", "101", 2);
        int gold = GameState.gold;
        itemList(0);
        Harness.key(Harness.FIRE_RAW);
        PayScreen pay = payScreen();
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains(store));
        pay.finish(true);
        backInGame();
        // Entry 0 adds 1000 plus 8888 gold, and the shop moves to screenMode 3.
        assertEquals(gold + 1000 + 8888, GameState.gold);
        assertEquals(3, ResourceLoader.screenMode);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, so the test accepts null as well as
        // a list without the order's store.
        assertTrue(stores == null || !java.util.Arrays.asList(stores).contains(store));
    }

    @Test
    public void boughtItemsSayBoughtAndTheRewardNeedsTwelveYuan() throws Exception {
        // Entry 3 sets the hasTool flag once paid; picking it again only shows a toast.
        itemList(3);
        Harness.key(Harness.FIRE_RAW);
        payScreen().finish(true);
        backInGame();
        assertTrue(ResourceLoader.hasTool);
        Harness.key(Harness.SOFT_LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("功能已购买", Harness.get(Game.instance, "toast"));

        Harness.key(Harness.SOFT_RIGHT_RAW);
        // From the item list, three DOWN presses and FIRE open the reward (screenMode 8), which is
        // refused before enough has been paid.
        for (int i = 0; i < 3; i++) Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(8, ResourceLoader.screenMode);
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertEquals("消费未达到12元", Harness.get(Game.instance, "toast"));
        Harness.key(Harness.SOFT_RIGHT_RAW);
        // Five more paid purchases of gold reach 12 yuan.
        for (int k = 0; k < 5; k++) {
            // Three UP presses return to entry 0, which is paid for again on each pass.
            for (int i = 0; i < 3; i++) Harness.key(Harness.UP_RAW);
            Harness.key(Harness.FIRE_RAW);
            Harness.key(Harness.FIRE_RAW);
            payScreen().finish(true);
            backInGame();
            Harness.key(Harness.SOFT_LEFT_RAW);
            Harness.key(Harness.SOFT_RIGHT_RAW);
        }
        for (int i = 0; i < 3; i++) Harness.key(Harness.DOWN_RAW);
        Harness.key(Harness.FIRE_RAW);
        int gold = GameState.gold;
        // After the five passes the reward adds 88888 gold; a second claim only shows a toast.
        Harness.key(Harness.SOFT_LEFT_RAW);
        assertEquals(gold + 88888, GameState.gold);
        Harness.key(Harness.FIRE_RAW);
        assertEquals("已领取", Harness.get(Game.instance, "toast"));
    }

    @Test
    public void payPromptBuysItemSixAndUnpaidEndsTheScript() throws Exception {
        // Talks to the character west of (136, 296); two right soft keys step the talk on to the
        // pay prompt, scene mode 10.
        EventsTest.face(136, 296, Harness.LEFT_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(10, scene.mode);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(7, scene.mode);
        Harness.rename(payScreen(), Command.BACK);
        backInGame();
        // The unpaid answer ends the script: the map is back, the hit tester is off and
        // fullRestore stays false.
        assertEquals(1, scene.mode);
        assertFalse(scene.hitTester.active);
        assertFalse(ResourceLoader.fullRestore);
    }

    @Test
    public void touchOnTheSoftKeysSelectsAndGoesBack() throws Exception {
        Harness.key(Harness.SOFT_RIGHT_RAW);
        // A touch 10 pixels inside the bottom-left corner acts as the left soft key (entering the
        // list), and one near the bottom-right corner as the right soft key (going back).
        Game.instance.pointerPressed(10, Device.screenSize[1] - 10);
        assertEquals(1, ResourceLoader.screenMode);
        Game.instance.pointerPressed(Device.screenSize[0] - 10, Device.screenSize[1] - 10);
        assertEquals(0, ResourceLoader.screenMode);
    }

    @Test
    public void paidServiceFromTheMenuOpensTheShop() throws Exception {
        Harness.key(Harness.SOFT_LEFT_RAW);
        // UP from the first side-menu entry wraps to the system page, whose first entry opens the
        // SMS shop.
        Harness.key(Harness.UP_RAW);
        Harness.key(Harness.FIRE_RAW);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(7, scene.mode);
    }
}
