/*
 * Checks the starting gold, stone and free units for each difficulty. It also checks that the
 * cursor reveals a building's name only over that building, and that a building site reports its
 * remaining seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TownTest {
    @Test
    public void eachDifficultyStartsTheTownWithItsResources() {
        // Each row gives gold, stone and freeUnits for difficulty 0, 1 and 2, in that order.
        int[][] start = {{2000, 1500, 2}, {1500, 1000, 1}, {1000, 500, 0}};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            GameDriver.freshTown(difficulty);
            assertEquals(40, GameDriver.num("state"));
            assertEquals(0, GameDriver.num("mode"));
            assertArrayEquals(start[difficulty], new int[] {GameDriver.num("gold"), GameDriver.num("stone"), GameDriver.num("freeUnits")});
        }
    }

    @Test
    public void theCursorNamesBuildingsAndASiteShowsItsSecondsLeft() {
        GameDriver.freshTown(0);
        assertFalse(GameDriver.screen().shows("\u57ce\u9547\u4e2d\u5fc3"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, GameDriver.num("manGridX"));
        GameDriver.cursorTo(1, 0);
        assertTrue(GameDriver.screen().shows("\u57ce\u9547\u4e2d\u5fc3"));

        ((int[][]) GameDriver.get("map"))[2][2] = -3;
        // Marks cell (2,2) with -3 and sets build slot 1 running for 5.5 seconds, so FIRE there
        // opens mode 100.
        GameDriver.ints("buildRemaining")[1] = 1;
        ((long[]) GameDriver.get("buildStart"))[1] = System.currentTimeMillis() - 5500;
        GameDriver.cursorTo(2, 2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(100, GameDriver.num("mode"));
        String left = GameDriver.screen().texts.stream().filter(t -> t.endsWith(" \u79d2")).findFirst().get();
        int seconds = Integer.parseInt(left.substring(0, left.indexOf(' ')));
        // The remaining time is parsed from the first text ending in the seconds suffix, and it is
        // accepted anywhere from 5 to 9.
        assertTrue(seconds >= 5 && seconds <= 9);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.num("mode"));
    }
}
