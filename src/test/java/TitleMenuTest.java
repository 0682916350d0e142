import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void titleMenuShows() throws Exception {
        Harness.start();
        Harness.frames(120);
        Harness.screenshot("title");
    }
}
