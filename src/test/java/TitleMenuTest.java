/*
 * Drives the title menu through Harness with raw key codes and a pointer press, reading
 * MenuScreen's private fields such as state, menuItems and menuIndex by name. Each test starts on
 * a fresh title screen in state 1. It then checks the state or Game mode that a menu entry leads
 * to, and for most pages that it comes back to state 1.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The game opens on its title menu. */
public class TitleMenuTest {
    private MenuScreen menu;

    @Before
    public void start() throws Exception {
        Harness.start();
        menu = Harness.freshTitle();
        // Every test relies on starting here, on the entry list, before choose() moves the
        // highlight.
        assertEquals(1, Harness.num(menu, "state"));
    }

    private String entry() throws Exception {
        // The highlighted label is menuItems indexed by menuIndex.
        return ((String[]) Harness.get(menu, "menuItems"))[Harness.num(menu, "menuIndex")];
    }

    private void choose(String label) throws Exception {
        // Stepping right at most ten times keeps a missing label from looping forever; fire is
        // then pressed on whatever is highlighted.
        for (int i = 0; i < 10 && !entry().equals(label); i++) Harness.key(Harness.RIGHT_RAW);
        Harness.key(Harness.FIRE_RAW);
    }

    @Test
    public void loadingCountsUpThenMenuWraps() throws Exception {
        assertEquals("开始游戏", entry());
        // Left from index 0 wraps to the last entry, 退出游戏. Two rights then wrap to 0 and on to 1,
        // so 继续游戏 is second.
        Harness.key(Harness.LEFT_RAW);
        assertEquals("退出游戏", entry());
        Harness.key(Harness.RIGHT_RAW);
        Harness.key(Harness.RIGHT_RAW);
        assertEquals("继续游戏", entry());
        Harness.screenshot("title");
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        choose("游戏帮助");
        assertEquals(2, Harness.num(menu, "state"));
        assertTrue(((String[]) Harness.get(menu, "helpLines"))[0].startsWith("方向键行走"));
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(1, Harness.num(menu, "state"));
        choose("关于我们");
        assertEquals(4, Harness.num(menu, "state"));
        Harness.key(Harness.FIRE_RAW);
        assertEquals(1, Harness.num(menu, "state"));
    }

    @Test
    public void settingsStepTheVolumeBothWays() throws Exception {
        choose("游戏设置");
        assertEquals(3, Harness.num(menu, "state"));
        assertEquals(90, GameState.musicVolume);
        // Right from 90 wraps to 0 and left wraps back to 90. Each time musicLevel (0 or 3) and
        // the player's volume follow.
        Harness.key(Harness.RIGHT_RAW);
        assertEquals(0, GameState.musicVolume);
        assertEquals(0, GameState.musicLevel);
        assertEquals(0, Main.music.volume);
        Harness.key(Harness.LEFT_RAW);
        assertEquals(90, GameState.musicVolume);
        assertEquals(3, GameState.musicLevel);
        assertEquals(90, Main.music.volume);
        Harness.key(Harness.SOFT_RIGHT_RAW);
        assertEquals(1, Harness.num(menu, "state"));
    }

    @Test
    public void licenceRefusesStartAndContinue() throws Exception {
        choose("开始游戏");
        assertEquals(6, Game.mode);
        // Starting without a licence switches mode but builds no scene. Continue also switches
        // mode and leaves the menu in state 1.
        assertNull(Game.instance.scene);
        Harness.key(Harness.RIGHT_RAW);
        assertEquals(0, Game.mode);
        choose("继续游戏");
        assertEquals(6, Game.mode);
        assertEquals(1, Harness.num(menu, "state"));
    }

    @Test
    public void prologuePlaysAndReturns() throws Exception {
        choose("欣赏序章");
        assertEquals(9, Harness.num(menu, "state"));
        assertTrue(Game.instance.scene.choiceVisible);
        Harness.frames(5);
        Harness.key(Harness.FIRE_RAW);
        assertEquals(3, Game.instance.scene.scale);
        // Waits up to 400 frames for the prologue to end by itself, so a stuck prologue fails
        // instead of hanging.
        for (int i = 0; i < 400 && Harness.num(menu, "state") == 9; i++) Harness.frames(1);
        assertEquals(1, Harness.num(menu, "state"));
    }

    @Test
    public void touchOnPanelCornersActsAsSoftKeys() throws Exception {
        choose("游戏帮助");
        // The 176×208 panel is centred on the screen. On a 240×320 screen left is 32 and top is
        // 56, so the press lands at (198, 254), 10 px inside the bottom-right corner.
        int left = (Device.screenSize[0] - 176) / 2, top = (Device.screenSize[1] - 208) / 2;
        Game.instance.pointerPressed(left + 176 - 10, top + 208 - 10);
        assertEquals(1, Harness.num(menu, "state"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        choose("退出游戏");
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Main.self));
    }
}
