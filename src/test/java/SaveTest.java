/*
 * Checks the pause menu (state 22) reached by LEFT_SOFT: resuming must not count the paused time
 * toward running timers. It also checks saving, loading and exiting, and that a save written to
 * the "game" record store restores map, counters, arrays and timers after a trip through the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    private static int num(String name) {
        return GameDriver.num(name);
    }

    private static long elapsed(String timer) {
        // A timer's elapsed time is its "Now" field minus its "Start" field, for example
        // ceasefireNow − ceasefireStart.
        return (Long) GameDriver.get(timer + "Now") - (Long) GameDriver.get(timer + "Start");
    }

    private static void pauseMenu(int row) {
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(22, num("state"));
        GameDriver.choose(row);
    }

    @Test
    public void thePauseMenuHoldsTheTimersAndSavesAndLoadsTheGame() {
        GameDriver.freshTown(0);
        // Starts build slot 0 three seconds ago, so its "Now" field keeps advancing while the game
        // runs.
        GameDriver.ints("buildRemaining")[0] = 1;
        ((long[]) GameDriver.get("buildStart"))[0] = System.currentTimeMillis() - 3000;
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(22, num("state"));
        assertEquals(7, num("menuLength"));
        long held = ((long[]) GameDriver.get("buildNow"))[0] - ((long[]) GameDriver.get("buildStart"))[0];
        GameDriver.sleep(1500);
        GameDriver.choose(0);
        assertEquals(40, num("state"));
        long after = ((long[]) GameDriver.get("buildNow"))[0] - ((long[]) GameDriver.get("buildStart"))[0];
        // The 1.5 seconds spent in the menu must not show up in the build timer; the 1000 ms
        // margin allows for scheduling jitter.
        assertTrue(after - held < 1000);

        pauseMenu(1);
        GameDriver.expectMessage("\u4fdd\u5b58\u8fdb\u5ea6\u6210\u529f");
        GameDriver.set("gold", 1);
        pauseMenu(2);
        assertEquals(40, num("state"));
        assertEquals(0, num("mode"));
        // Loading overwrites the gold set to 1 with the saved 2000 and returns to mode 0.
        assertEquals(2000, num("gold"));
        pauseMenu(6);
        GameDriver.waitUntil(() -> num("state") == 3, 2000);
    }

    @Test
    public void theMainMenuLoadsTheSavedTownOrSaysThereIsNone() throws Exception {
        GameDriver.freshTown(1);
        // Deleting the store first makes the main menu's load entry find no save.
        RecordStore.deleteRecordStore("game");
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.choose(6);
        GameDriver.toMainMenu();
        GameDriver.choose(1);
        GameDriver.expectMessage("\u6ca1\u6709\u8fdb\u5ea6");
        assertEquals(20, num("state"));

        GameDriver.newGameFromMenu(1);
        GameDriver.set("gold", 1234567);
        GameDriver.set("stone", 567);
        ((int[][]) GameDriver.get("map"))[3][3] = 3;
        GameDriver.ints("regions")[4] = 10;
        GameDriver.ints("researched")[1] = 1;
        GameDriver.ints("buildRemaining")[0] = 2;
        GameDriver.ints("unitCounts")[3] = 4;
        GameDriver.ints("trainCount")[3] = 1;
        GameDriver.set("ceasefireStart", System.currentTimeMillis() - 150000);
        pauseMenu(1);
        GameDriver.closeMessage();
        RecordStore store = RecordStore.openRecordStore("game", false);
        // A full save is a single record of 127 bytes.
        assertEquals(127, store.getRecord(1).length);
        store.closeRecordStore();
        pauseMenu(6);
        GameDriver.toMainMenu();
        GameDriver.choose(1);
        assertEquals(40, num("state"));
        assertEquals(1234567, num("gold"));
        assertEquals(567, num("stone"));
        assertEquals(3, ((int[][]) GameDriver.get("map"))[3][3]);
        // Cell (0,1) is never set by the test, so this checks that untouched map cells also
        // survive the round trip.
        assertEquals(1, ((int[][]) GameDriver.get("map"))[0][1]);
        assertEquals(10, GameDriver.ints("regions")[4]);
        assertEquals(1, GameDriver.ints("researched")[1]);
        assertEquals(2, GameDriver.ints("buildRemaining")[0]);
        assertEquals(4, GameDriver.ints("unitCounts")[3]);
        assertEquals(1, GameDriver.ints("trainCount")[3]);
        // The ceasefire began 150 s before saving; a little extra time passes before reload, hence
        // about 151000 within 3000 ms.
        assertTrue(Math.abs(elapsed("ceasefire") - 151000) < 3000);
    }
}
