/*
 * Exercises recruiting, research and dismissal by driving the running game through GameDriver: key
 * presses go to the canvas, and the canvas's static fields are read and written by reflection.
 * Each test starts from armyTown, which writes tile codes and resources directly so the buildings
 * exist without being built. It then moves the town cursor, opens a building, picks list rows and
 * checks mode, resource, queue and message state. Timers are shortened by pushing stored start
 * times into the past rather than by sleeping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ArmyTest {
    /** An easy game with 5000 gold and stone, a finished barracks, fire camp and wonder. */
    private static void armyTown() {
        GameDriver.freshTown(0);
        int[][] map = (int[][]) GameDriver.get("map");
        // Positive tile codes are written straight into row 0 of the map, skipping construction;
        // the tests open these tiles with cursorTo(0, 0), (2, 0) and (3, 0).
        map[0][0] = 3;
        map[0][2] = 4;
        map[0][3] = 5;
        GameDriver.set("gold", 5000);
        GameDriver.set("stone", 5000);
    }

    private static int num(String name) {
        return GameDriver.num(name);
    }

    /** The y of the cursor image on the screen now. */
    private static int cursorY(Screen screen) {
        Image button = (Image) GameDriver.get("btnImg");
        // lastIndexOf picks the last time the button image was drawn in this frame; element 1 of
        // that image's recorded position is its y.
        return screen.imageAt.get(screen.images.lastIndexOf(button))[1];
    }

    @Test
    public void recruitSwordsmenAndArchersIntoTheirTrainingQueues() {
        armyTown();
        GameDriver.cursorTo(0, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.choose(0);
        assertEquals(27, num("mode"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        // RIGHT raised the amount to two before FIRE, so the drop from 5000 to 4500 gold and to
        // 4960 stone is two units at 250 gold and 20 stone each.
        assertEquals(4500, num("gold"));
        assertEquals(4960, num("stone"));
        assertEquals(2, GameDriver.ints("unitCounts")[0]);
        assertEquals(2, GameDriver.ints("trainCount")[0]);
        GameDriver.expectMessage("\u62db\u52df\u4e862\u4e2a\u5251\u58eb");
        GameDriver.choose(1);
        GameDriver.expectMessage("\u60a8\u7684\u79d1\u5b66\u6c34\u5e73\u65e0\u6cd5\u62db\u52df\u957f\u77db\u5175");
        GameDriver.press(GameDriver.RIGHT_SOFT);

        GameDriver.cursorTo(2, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.choose(0);
        assertEquals(28, num("mode"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.ints("trainCount")[2]);
        // One unit of type 2 costs 220 gold: 4500 falls to 4280.
        assertEquals(4280, num("gold"));
        GameDriver.closeMessage();
        GameDriver.choose(1);
        GameDriver.expectMessage("\u60a8\u7684\u79d1\u5b66\u6c34\u5e73\u65e0\u6cd5\u62db\u52df\u706b\u67aa\u624b");

        for (int queued = 2; queued > 0; queued--) {
            int left = queued - 1;
            ((long[]) GameDriver.get("attackStart"))[0] -= 10000;
            GameDriver.waitUntil(() -> GameDriver.ints("trainCount")[0] == left, 2000);
        }
        // The count stays at 2 after the queue drains, so unitCounts includes units from the
        // moment they are queued, while trainCount holds only those still training.
        assertEquals(2, GameDriver.ints("unitCounts")[0]);
    }

    @Test
    public void recruitingChecksMoneyPopulationAndBackRefunds() {
        armyTown();
        GameDriver.set("gold", 1000);
        GameDriver.set("stone", 300);
        GameDriver.cursorTo(2, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.choose(0);
        assertEquals(1, num("menuLength"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, num("amount"));
        // Backing out with the right soft key returns to mode 13 with gold, stone and the unit
        // count unchanged.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(13, num("mode"));
        assertEquals(1000, num("gold"));
        assertEquals(300, num("stone"));
        assertEquals(0, GameDriver.ints("unitCounts")[2]);

        // 199 stone is too little for this unit, whereas 300 was enough.
        GameDriver.set("stone", 199);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expectMessage("\u91d1\u5b50\u6216\u77f3\u5934\u4e0d\u8db3\uff01");
        // Stone is still 199 here, so getting the population message instead of the money one
        // shows the population check takes precedence.
        GameDriver.set("freeUnits", 10);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expectMessage("\u4eba\u53e3\u5df2\u6ee1\uff01");
    }

    @Test
    public void researchAtTheWonderOneAtATime() {
        armyTown();
        GameDriver.cursorTo(3, 0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(12, num("mode"));
        // FIRE starts research on item 0 at once: researched[0] becomes 1 and 100 gold and 300
        // stone are taken.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(102, num("mode"));
        assertEquals(1, GameDriver.ints("researched")[0]);
        assertEquals(4900, num("gold"));
        assertEquals(4700, num("stone"));
        // The countdown is expected to show a single digit from 1 to 5.
        assertTrue(GameDriver.screen().texts.stream().anyMatch(t -> t.matches("\u5269\u4f59\u5347\u7ea7\u65f6\u95f4\uff1a[1-5]")));
        GameDriver.press(GameDriver.FIRE);
        // With item 0 still running, any other item is refused; item 0 itself is refused because
        // it is already marked researched.
        GameDriver.choose(1);
        GameDriver.expectMessage("\u7b49\u5176\u4ed6\u9879\u76ee\u5347\u7ea7\u5b8c\u6bd5\u6b64\u9879\u76ee\u624d\u53ef\u4ee5\u5347\u7ea7");
        GameDriver.choose(0);
        GameDriver.expectMessage("\u6b64\u6280\u672f\u5df2\u7ecf\u5f00\u53d1");
        // techStart is a boxed Long, so it is read, moved five seconds back and written back as a
        // new object.
        GameDriver.set("techStart", (Long) GameDriver.get("techStart") - 5000);
        GameDriver.waitUntil(() -> num("techTarget") == 0, 2000);
        GameDriver.choose(3);
        assertEquals(1, GameDriver.ints("researched")[3]);
        GameDriver.press(GameDriver.FIRE);
        Screen screen = GameDriver.screen();
        // After the panel closes, the cursor is expected back on the row of the label given to
        // yOf.
        assertEquals(screen.yOf("\u9632\u5fa1"), cursorY(screen));
    }

    @Test
    public void dismissTrainedSoldiersFromArmyManagement() {
        armyTown();
        // Three swordsmen are written straight into the count, with nothing queued for training.
        GameDriver.ints("unitCounts")[0] = 3;
        GameDriver.cursorTo(1, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.choose(3);
        assertEquals(23, num("mode"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(21, num("mode"));
        // Leaving the dismiss screen with the right soft key changes neither gold nor the count.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(5000, num("gold"));
        assertEquals(3, GameDriver.ints("unitCounts")[0]);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expectMessage("\u89e3\u96c7\u4e862\u4e2a\u5251\u58eb");
        assertEquals(1, GameDriver.ints("unitCounts")[0]);
        // Dismissing two swordsmen returns 125 gold and 10 stone each, half of the recruiting
        // price: 5000 rises to 5250, and 5000 to 5020.
        assertEquals(5250, num("gold"));
        assertEquals(5020, num("stone"));

        // Type 1 has no units, so the game refuses, stays in mode 23 and leaves the cursor on that
        // type's row.
        GameDriver.choose(1);
        GameDriver.expectMessage("\u6ca1\u6709\u5f85\u547d\u957f\u77db\u5175\u53ef\u89e3\u96c7");
        assertEquals(23, num("mode"));
        Screen screen = GameDriver.screen();
        assertEquals(screen.yOf("\u957f\u77db\u5175: 0"), cursorY(screen));
    }
}
