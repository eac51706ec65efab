/*
 * Launches the game, checks that its images are loaded, and checks that a key press reaches the
 * main menu (state 20) with 6 entries and the cursor on the first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosLoadingThenTitleAndAnyKeyOpensTheMainMenu() {
        GameDriver.launch();
        assertTrue(GameDriver.get("btnImg") != null && GameDriver.get("bg") != null);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitUntil(() -> GameDriver.num("state") == 20, 2000);
        assertEquals(6, GameDriver.num("menuLength"));
        assertEquals(0, GameDriver.num("cursor"));
    }
}
