/*
 * Tests construction from the town centre's peasant screen: build walks the menus to a row of the
 * building list, and finish moves that row's timer back so the game completes the building. The
 * tests check costs, peasants tied up while building, map tiles under construction and when
 * finished, refusals, and mining income. buildRemaining is indexed by list row and reads 1 while a
 * building is under way and 2 once it is done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildTest {
    private static int num(String name) {
        return GameDriver.num(name);
    }

    /** From the town: the town centre, the peasants' screen, the building list, this row. */
    private static void build(int row) {
        GameDriver.cursorTo(1, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.choose(0);
        GameDriver.choose(2);
        assertEquals(38, num("mode"));
        GameDriver.choose(row);
    }

    /** Moves the timer slot's start back past its duration and waits for the building. */
    private static void finish(int slot) {
        ((long[]) GameDriver.get("buildStart"))[slot] -= 25000;
        // 25 seconds is enough for any building built here; the game marks completion by writing
        // 2.
        GameDriver.waitUntil(() -> GameDriver.ints("buildRemaining")[slot] == 2, 2000);
    }

    @Test
    public void buildTheMillBarracksAndAHouse() {
        GameDriver.freshTown(0);
        build(0);
        // The mill needs no placement: it starts at once, costs 100 gold (2000 to 1900), takes one
        // free peasant until finished, and returns to mode 0.
        assertEquals(1, GameDriver.ints("buildRemaining")[0]);
        assertEquals(1900, num("gold"));
        assertEquals(1, num("freeUnits"));
        assertEquals(0, num("mode"));
        GameDriver.closeMessage();
        finish(0);
        assertEquals(2, num("freeUnits"));
        assertEquals(0, num("buildingsBuilt"));

        build(1);
        assertEquals(39, num("mode"));
        // Placing on the town centre's own tile is refused, so placement mode 39 continues until
        // an empty tile is chosen.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(39, num("mode"));
        GameDriver.cursorTo(0, 0);
        GameDriver.press(GameDriver.FIRE);
        // The barracks tile reads -3 during construction and 3 when done; it costs 150 gold, 2000
        // more stone than it leaves shows as 1450, and one peasant.
        assertEquals(-3, ((int[][]) GameDriver.get("map"))[0][0]);
        assertEquals(1750, num("gold"));
        assertEquals(1450, num("stone"));
        assertEquals(1, num("freeUnits"));
        GameDriver.closeMessage();
        finish(1);
        assertEquals(3, ((int[][]) GameDriver.get("map"))[0][0]);

        build(4);
        GameDriver.cursorTo(2, 0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(-6, ((int[][]) GameDriver.get("map"))[0][2]);
        GameDriver.closeMessage();
        finish(4);
        assertEquals(6, ((int[][]) GameDriver.get("map"))[0][2]);
        assertEquals(2, num("freeUnits"));
        // FIRE on the finished house tile opens mode 14, which shows the house count and
        // population limit.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(14, num("mode"));
        Screen screen = GameDriver.screen();
        assertTrue(screen.shows("\u73b0\u6709\u623f\u5b50:1\u4e2a"));
        assertTrue(screen.shows("\u4eba\u53e3\u4e0a\u9650:20"));
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void buildingIsRefusedWhenBuiltOrShortOfGoldStoneOrPeasants() {
        GameDriver.freshTown(0);
        // Marking the mill finished makes its row refuse with the already-built message.
        GameDriver.ints("buildRemaining")[0] = 2;
        build(0);
        GameDriver.expectMessage("\u5df2\u7ecf\u5efa\u8bbe\u4e86\u78e8\u623f");
        // Nine houses started is the limit tested here.
        GameDriver.set("housesStarted", 9);
        GameDriver.choose(4);
        GameDriver.expectMessage("\u5df2\u7ecf\u5efa\u8bbe\u4e869\u4e2a\u623f\u5b50");
        // Row 2 needs 400 stone: 399 is refused, and with 400 the lack of free peasants gives the
        // same message.
        GameDriver.set("stone", 399);
        GameDriver.choose(2);
        GameDriver.expectMessage("\u91d1\u6216\u77f3\u6216\u4eba\u4e0d\u8db3");
        GameDriver.set("stone", 400);
        GameDriver.set("freeUnits", 0);
        GameDriver.choose(2);
        GameDriver.expectMessage("\u91d1\u6216\u77f3\u6216\u4eba\u4e0d\u8db3");
        assertEquals(38, num("mode"));
        // None of the refusals takes gold or leaves the list.
        assertEquals(2000, num("gold"));
    }

    @Test
    public void goldAndStoneMinersPayEachTripWithinTheLimit() {
        GameDriver.freshTown(0);
        // The mill is marked finished before miners are assigned.
        GameDriver.ints("buildRemaining")[0] = 2;
        GameDriver.cursorTo(1, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.choose(0);
        GameDriver.choose(1);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, num("goldWorkers"));
        assertEquals(1, num("stoneWorkers"));
        // Starting 49 gold below 9999999, the trip's income is expected to stop at 9999999 rather
        // than pass it.
        GameDriver.set("gold", 9999950);
        // Both walkers are placed close to where they turn back, so a trip completes soon after
        // FIRE.
        GameDriver.set("goldWalkerX", 42);
        GameDriver.set("goldWalkerDir", 1);
        GameDriver.set("stoneWalkerX", 100);
        GameDriver.set("stoneWalkerDir", -1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil(() -> num("goldWalkerDir") < 0 && num("stoneWalkerDir") > 0, 2000);
        assertEquals(9999999, num("gold"));
        assertEquals(1600, num("stone"));
    }
}
