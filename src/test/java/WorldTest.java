import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {
    @Test
    public void newGameEntersVillage() throws Exception {
        Harness.start();
        Main.self.newGame();
        Harness.frames(3);
        Harness.screenshot("world");
        assertEquals(4, Game.mode);
        assertEquals(2, Game.instance.scene.state);
        assertEquals(1, Game.instance.scene.mode);
    }
}
