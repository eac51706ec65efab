/*
 * Drives the peasants' screen through key presses and checks the town's counters after each step.
 * Recruiting spends gold and queues peasants who then arrive one at a time, assigning moves free
 * peasants into jobs, and dismissing refunds gold. Each RIGHT press on these screens changes the
 * counters at once, and RIGHT_SOFT reverts them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PeasantTest {
    private static final String NO_IDLE = "\u6ca1\u6709\u5f85\u547d\u519c\u6c11\u53ef\u89e3\u96c7";

    /** A new easy game (2000 gold, 1500 stone, 2 peasants) with the peasants' screen open. */
    private static void peasantScreen() {
        GameDriver.freshTown(0);
        GameDriver.cursorTo(1, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.choose(0);
        // Every test relies on this check, because its later mode and counter asserts only hold if
        // the menu path really reaches mode 35.
        assertEquals(35, GameDriver.num("mode"));
    }

    private static int num(String name) {
        return GameDriver.num(name);
    }

    @Test
    public void recruitPutToWorkAndDismissPeasants() {
        peasantScreen();
        GameDriver.choose(0);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        // Buying 2 peasants costs 100 gold, which is 50 each, matching the 120-gold case below.
        // They count in freeUnits at once (2 + 2 = 4), while pendingEnemyAmount holds them as
        // still queued.
        assertEquals(1900, num("gold"));
        assertEquals(4, num("freeUnits"));
        assertEquals(2, num("pendingEnemyAmount"));
        GameDriver.closeMessage();
        for (int queued = 2; queued > 0; queued--) {
            int left = queued - 1;
            // Backdating shipStart by 5 seconds lets the next queued peasant arrive now, so the
            // wait sees the queue fall 2 → 1 → 0.
            GameDriver.set("shipStart", System.currentTimeMillis() - 5000);
            GameDriver.waitUntil(() -> num("pendingEnemyAmount") == left, 2000);
        }

        GameDriver.choose(1);
        assertEquals(37, num("mode"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, num("goldWorkers"));
        assertTrue(GameDriver.screen().shows("\u5efa\u8bbe\uff1a0\u4e2a"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        // Assigning to stone before the required building exists gives state 18 and a refusal, and
        // stoneWorkers stays 0.
        assertEquals(18, num("state"));
        GameDriver.expectMessage("\u8fd8\u6ca1\u6709\u5efa\u8bbe\u78e8\u574a\uff0c\u4e0d\u80fd\u5f00\u91c7\u77f3\u77ff");
        assertEquals(0, num("stoneWorkers"));
        GameDriver.press(GameDriver.FIRE);

        GameDriver.choose(3);
        assertEquals(22, num("mode"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("\u89e3\u96c7\u4e862\u4e2a\u519c\u6c11", GameDriver.messageText());
        // Of the 4 free peasants, 1 went to gold and 2 were dismissed, leaving 1. Their refund of
        // 50 works out to 25 each.
        assertEquals(1950, num("gold"));
        assertEquals(1, num("freeUnits"));
        assertEquals(1, num("goldWorkers"));
    }

    @Test
    public void backUndoesTheRecruitWorkerAndDismissScreens() {
        peasantScreen();
        GameDriver.choose(0);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1850, num("gold"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(35, num("mode"));
        // RIGHT_SOFT hands back the tentative 150 gold for 3 peasants and restores the 2 free
        // units.
        assertEquals(2000, num("gold"));
        assertEquals(2, num("freeUnits"));

        GameDriver.choose(1);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, num("freeUnits"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, num("goldWorkers"));
        assertEquals(2, num("freeUnits"));

        GameDriver.choose(3);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2050, num("gold"));
        assertEquals(0, num("freeUnits"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2000, num("gold"));
        assertEquals(2, num("freeUnits"));
    }

    @Test
    public void recruitingIsBoundByPopulationAndGoldAndDismissingByIdlePeasants() {
        peasantScreen();
        GameDriver.set("gold", 120);
        GameDriver.choose(0);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, num("amount"));
        // Gold caps the amount: a third peasant would push the cost to 150, so the count stops at
        // 2 and 20 of the 120 gold remain.
        assertEquals(20, num("gold"));
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // With 10 free units the population counts as full, so confirming a recruit only brings up
        // the refusal.
        GameDriver.set("freeUnits", 10);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expectMessage("\u4eba\u53e3\u5df2\u6ee1\uff01");

        GameDriver.set("freeUnits", 2);
        // Queued peasants count in freeUnits, so 2 free with 2 queued leaves none idle. Dismissing
        // is refused and the screen stays in mode 35.
        GameDriver.set("pendingEnemyAmount", 2);
        GameDriver.choose(3);
        GameDriver.expectMessage(NO_IDLE);
        assertEquals(35, num("mode"));
        assertEquals(2, num("freeUnits"));
    }
}
