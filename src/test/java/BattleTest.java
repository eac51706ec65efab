/*
 * Tests exploring, attacking, the turn-based battle on a 4 by 4 unitGrid and timed enemy raids.
 * The helpers build state directly: townCentre copies nine region codes and opens the town centre,
 * battle fills the grid and both sides' counts and health and lets the game start its turn loop,
 * and act and enemyTurnAfter alter the turn timer so each side moves at once. winBattle repeats
 * attacks until the battle ends. The game loop runs on its own thread, so every step polls fields
 * until the expected mode or state shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    /**
     * Health of one unit of each type, indexed like unitCounts; a stack's health is count times
     * this, so 30 units of type 1 start at 16500.
     */
    private static final int[] HEALTH = {600, 550, 450, 500};

    private static int num(String name) {
        return GameDriver.num(name);
    }

    private static int[][] grid() {
        return (int[][]) GameDriver.get("unitGrid");
    }

    /** A new game with these regions, the town centre's menu open. */
    private static void townCentre(int... regions) {
        GameDriver.freshTown(0);
        // The first nine entries of regions are overwritten, so at least nine codes must be
        // passed.
        System.arraycopy(regions, 0, GameDriver.ints("regions"), 0, 9);
        GameDriver.cursorTo(1, 0);
        GameDriver.press(GameDriver.FIRE);
    }

    /** A battle set up on this grid (row by column) with these stacks, waiting for the player. */
    private static void battle(int[][] cells, int[] mine, int[] theirs) {
        GameDriver.freshTown(0);
        for (int i = 0; i < 4; i++) {
            // Grid cells are [row][col]: a value v above 0 is the player's stack of type v - 1, -v
            // is the enemy's stack of type v - 1, and 0 is empty.
            System.arraycopy(cells[i], 0, grid()[i], 0, 4);
            GameDriver.ints("unitCounts")[i] = mine[i];
            GameDriver.ints("unitHealth")[i] = mine[i] * HEALTH[i];
            GameDriver.ints("enemyCounts")[i] = theirs[i];
            GameDriver.ints("enemyHealth")[i] = theirs[i] * HEALTH[i];
        }
        // enemyUnit is cleared to -1 before mode 50; the game then moves to mode 51 on its own,
        // which the helpers treat as the player's turn.
        GameDriver.set("amount", 0);
        GameDriver.set("enemyUnit", -1);
        GameDriver.set("mode", 50);
        GameDriver.waitUntil(() -> num("mode") == 51, 2000);
    }

    /** Moves the battle cursor to this cell and confirms, then waits for the player's turn again. */
    private static void act(int col, int row) {
        GameDriver.set("turnTimer", 0);
        GameDriver.cursorTo(col, row);
        GameDriver.press(GameDriver.FIRE);
        // Besides a new player turn, the wait also ends on mode 55 or on leaving state 40, which
        // covers a move that ends the battle.
        GameDriver.waitUntil(() -> num("mode") == 51 || num("mode") == 55 || num("state") != 40, 3000);
    }

    /** Lets the enemy stack after this type act at once. */
    private static void enemyTurnAfter(int type) {
        // enemyTurnAfter(0) lets stack type 1 move next, and enemyTurnAfter(1) lets type 2 move.
        GameDriver.set("enemyUnit", type);
        GameDriver.set("turnTimer", 41);
        // The first wait makes sure the turn has left mode 51, so the second wait cannot pass on
        // the old 51.
        GameDriver.waitUntil(() -> num("mode") != 51, 2000);
        GameDriver.waitUntil(() -> num("mode") == 51 || num("state") != 40, 3000);
    }

    /** Strikes the first enemy stack on every player turn until the battle is won. */
    private static void winBattle() {
        while (num("mode") == 51) {
            int enemy = 0;
            // Cells are scanned row by row as index enemy, row enemy / 4 and column enemy % 4,
            // stopping at the first negative cell; for example index 6 is column 2, row 1, and act
            // takes the column first.
            while (grid()[enemy / 4][enemy % 4] >= 0) {
                enemy++;
            }
            act(enemy % 4, enemy / 4);
        }
        // State 19 is reached once the battle is over.
        GameDriver.waitUntil(() -> num("state") == 19, 2000);
    }

    @Test
    public void exploringRevealsAReportOrAnEnemyBase() {
        // With these codes, region 0 reads as explored, region 1 turns from 0 to 10 with a report,
        // and region 2 turns from -2 to 2 with the enemy base message.
        townCentre(1, 0, -2, 0, 0, 0, 0, 0, 0);
        GameDriver.choose(1);
        assertEquals(24, num("mode"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expectMessage("\u8fd9\u91cc\u5df2\u7ecf\u63a2\u7d22\u8fc7\u4e86\uff01");
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, GameDriver.ints("regions")[1]);
        assertTrue(GameDriver.messageText().startsWith("\u62a5\u544a\uff0c"));
        GameDriver.closeMessage();
        assertEquals(10, num("mode"));
        GameDriver.choose(1);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.ints("regions")[2]);
        GameDriver.expectMessage("\u53d1\u73b0\u654c\u4eba\u57fa\u5730\uff01");
    }

    @Test
    public void attackingWinsRegionsAndTheLastBaseEndsTheGame() {
        // Region 0 is taken, region 1 is unexplored, and regions 2 and 5 are enemy bases.
        townCentre(10, 0, 2, 0, 0, 2, 0, 0, 0);
        GameDriver.choose(2);
        GameDriver.expectMessage("\u6ca1\u6709\u519b\u961f\uff0c\u65e0\u6cd5\u653b\u51fb");
        GameDriver.ints("unitCounts")[3] = 200;
        GameDriver.choose(2);
        assertEquals(25, num("mode"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expectMessage("\u8be5\u5730\u533a\u6ca1\u6709\u654c\u4eba\uff01");
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expectMessage("\u8be5\u5730\u533a\u8fd8\u6ca1\u6709\u7ecf\u8fc7\u63a2\u7d22\uff01");
        // Regions form a 3 by 3 layout: cursor / 3 is the row that DOWN moves through, and RIGHT
        // moves along it to the exact region.
        for (int base : new int[] {2, 5}) {
            while (num("cursor") / 3 != base / 3) {
                GameDriver.press(GameDriver.DOWN);
            }
            while (num("cursor") != base) {
                GameDriver.press(GameDriver.RIGHT);
            }
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitUntil(() -> num("mode") == 51, 2000);
            // Each battle opens with the selection at column 0, row 3.
            assertEquals(0, num("selectedCol"));
            assertEquals(3, num("selectedRow"));
            winBattle();
            assertEquals(10, GameDriver.ints("regions")[base]);
            GameDriver.closeMessage();
            // After the first base the game returns to the town with a fresh ceasefire timer, so
            // the town centre's attack list is opened again for the second base.
            if (base == 2) {
                assertEquals(40, num("state"));
                GameDriver.sleep(500);
                assertEquals(0, num("mode"));
                assertTrue((Long) GameDriver.get("ceasefireNow") - (Long) GameDriver.get("ceasefireStart") < 5000);
                GameDriver.cursorTo(1, 0);
                GameDriver.press(GameDriver.FIRE);
                GameDriver.choose(2);
            }
        }
        // Winning the last base ends the game in state 4 with a score of 5150.
        GameDriver.waitUntil(() -> num("state") == 4, 2000);
        assertEquals(5150, num("gScore"));
    }

    @Test
    public void meleeStepsAndStrikesNextToTheEnemyRangedFiresFromAnywhere() {
        // The player has type 0 at column 0 and type 2 at column 0, row 3; the enemy has 30 units
        // of type 1 at column 2, row 0.
        int[][] cells = {{1, 0, -2, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {3, 0, 0, 0}};
        battle(cells, new int[] {10, 0, 10, 0}, new int[] {0, 30, 0, 0});
        act(2, 0);
        act(1, 1);
        // Neither of the first two moves damages the enemy stack, and the battle stays on the
        // player's turn.
        assertEquals(51, num("mode"));
        assertEquals(16500, GameDriver.ints("enemyHealth")[1]);
        act(1, 0);
        // The type 0 stack has stepped to column 1, next to the enemy, and the selection passes to
        // the stack on row 3.
        assertArrayEquals(new int[] {0, 1, -2, 0}, grid()[0]);
        assertEquals(3, num("selectedRow"));
        act(2, 0);
        // The type 2 stack hits from its distant cell for 3500 (16500 to 13000); the type 0 stack
        // then hits from the adjacent cell for 4000.
        assertEquals(13000, GameDriver.ints("enemyHealth")[1]);
        act(2, 0);
        assertEquals(9000, GameDriver.ints("enemyHealth")[1]);
        GameDriver.ints("researched")[2] = 1;
        act(2, 0);
        // With researched[2] set, the same type 2 strike does 4200, one fifth more than 3500; 4800
        // health over 550 per unit is 8.7, counted as 9 units.
        assertEquals(4800, GameDriver.ints("enemyHealth")[1]);
        assertEquals(9, GameDriver.ints("enemyCounts")[1]);
    }

    @Test
    public void theEnemyFindsItsTargetDefenceCutsItsDamageAndALossEndsTheGame() {
        battle(new int[][] {{1, 0, 0, 0}, {0, -2, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, new int[] {5, 0, 0, 0}, new int[] {0, 5, 0, 0});
        // The enemy stack is pointed at column 1, row 0, next to the player's stack.
        GameDriver.set("targetCol", 1);
        GameDriver.set("targetRow", 0);
        enemyTurnAfter(0);
        assertArrayEquals(new int[] {1, -2, 0, 0}, grid()[0]);
        // The enemy moved into the target cell, and the player's health is still its starting 5 ×
        // 600 = 3000.
        assertEquals(3000, GameDriver.ints("unitHealth")[0]);

        battle(new int[][] {{1, 0, 0, 0}, {0, 0, 0, 0}, {3, 0, 0, 0}, {0, 0, 0, -3}}, new int[] {10, 0, 10, 0}, new int[] {0, 0, 12, 0});
        GameDriver.ints("researched")[3] = 1;
        enemyTurnAfter(1);
        // The type 0 stack keeps its 6000; type 2 falls from 10 × 450 = 4500 to 1000, and 1000 /
        // 450 = 2.2 leaves 3 units counted.
        assertEquals(6000, GameDriver.ints("unitHealth")[0]);
        assertEquals(1000, GameDriver.ints("unitHealth")[2]);
        assertEquals(3, GameDriver.ints("unitCounts")[2]);

        // A single type 0 unit faces twelve enemy units of type 2, so the enemy turn wipes out the
        // player's army.
        battle(new int[][] {{1, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, -3}}, new int[] {1, 0, 0, 0}, new int[] {0, 0, 12, 0});
        enemyTurnAfter(1);
        GameDriver.waitUntil(() -> num("state") == 19, 2000);
        // A lost battle ends in state 19 with returnState 2, the same state freshTown writes to
        // get back to the title.
        assertEquals(2, num("returnState"));
        assertFalse(GameDriver.bool("inBattle"));
    }

    @Test
    public void raidsComeAfter200SecondsAndNeedTrainedSoldiers() {
        GameDriver.freshTown(0);
        GameDriver.ints("unitCounts")[0] = 2;
        GameDriver.ints("trainCount")[0] = 2;
        // 199 seconds into the ceasefire nothing happens, while 200 seconds starts a raid.
        GameDriver.set("ceasefireStart", System.currentTimeMillis() - 199000);
        GameDriver.sleep(300);
        assertEquals(0, num("mode"));
        GameDriver.set("ceasefireStart", System.currentTimeMillis() - 200000);
        GameDriver.waitUntil(() -> num("mode") == 101, 2000);
        // Both swordsmen are still in training, so the raid finds no soldiers and FIRE ends the
        // game at the title state 3.
        assertTrue(GameDriver.screen().shows("\u654c\u4eba\u6765\u88ad\uff0c\u65e0\u5175"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil(() -> num("state") == 3, 1000);

        GameDriver.freshTown(0);
        GameDriver.ints("regions")[2] = 2;
        GameDriver.ints("unitCounts")[3] = 200;
        // This raid leads to state 18, its message and then a battle.
        GameDriver.set("cursor", 2);
        GameDriver.set("ceasefireStart", System.currentTimeMillis() - 200000);
        GameDriver.waitUntil(() -> num("state") == 18, 2000);
        GameDriver.expectMessage("\u6709\u654c\u4eba\u5077\u88ad\uff0c\u8fdb\u5165\u6218\u6597\u4e2d\u3002\u3002\u3002\u3002");
        GameDriver.waitUntil(() -> num("mode") == 51, 2000);
        for (int i = 0; i < 4; i++) {
            int enemies = GameDriver.ints("enemyCounts")[i];
            // The raiders get 1 or 2 units of each type, enemy type i at column 3, row i, and the
            // player's type 3 stack stands at column 0, row 3.
            assertTrue(enemies == 1 || enemies == 2);
            assertEquals(-(i + 1), grid()[i][3]);
        }
        assertEquals(4, grid()[3][0]);
        winBattle();
        // After winning the raid, region 2 still holds code 2.
        assertEquals(2, GameDriver.ints("regions")[2]);
    }
}
