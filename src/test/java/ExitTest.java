/*
 * Picks main menu row 5 and checks that the MIDlet clears its canvas and marks itself finished.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() {
        GameDriver.toMainMenu();
        GameDriver.choose(5);
        GameDriver.waitUntil(() -> SMIDlet.canvas == null, 3000);
        assertTrue(SMIDlet.finished);
    }
}
