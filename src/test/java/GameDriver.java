import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the real SMIDlet in MicroEmulator's headless mode and drives it through the canvas's key
 * handlers, reading and setting the game's static fields by reflection.
 */
final class GameDriver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, FIVE = 53;
    static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;

    private GameDriver() {
    }

    /** Starts the MIDlet once per JVM and waits for the title screen. */
    static synchronized void launch() {
        if (SMIDlet.canvas == null) {
            Thread phone = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SMIDlet"}));
            phone.setDaemon(true);
            phone.start();
            waitUntil(() -> SMIDlet.canvas != null, 20000);
            waitUntil(() -> num("state") == 3 && bool("waitingInput"), 20000);
        }
    }

    /** Back to the title from wherever the last test left the game, then a new game. */
    static void freshTown(int difficulty) {
        launch();
        if (!(num("state") == 3 && bool("waitingInput"))) {
            set("waitingInput", false);
            set("state", 2);
            waitUntil(() -> num("state") == 3 && bool("waitingInput"), 3000);
        }
        newGame(difficulty);
    }

    /** From the title, to the main menu. */
    static void toMainMenu() {
        launch();
        waitUntil(() -> num("state") == 3 && bool("waitingInput"), 3000);
        press(FIRE);
        waitUntil(() -> num("state") == 20, 3000);
    }

    /** From the title: a new game of this difficulty, the intro skipped, the town. */
    static void newGame(int difficulty) {
        toMainMenu();
        newGameFromMenu(difficulty);
    }

    static void newGameFromMenu(int difficulty) {
        press(FIRE);
        choose(difficulty);
        waitUntil(() -> num("state") == 16, 3000);
        press(RIGHT_SOFT);
        waitUntil(() -> num("state") == 40 && num("mode") == 0 && num("transitionFrames") == 0, 5000);
    }

    /** A key press and release, then waits until the game loop has taken it and ended that frame. */
    static void press(int key) {
        waitUntil(() -> num("state") != 40 || num("transitionFrames") == 0, 3000);
        SMIDlet.canvas.keyPressed(key);
        SMIDlet.canvas.keyReleased(key);
        long end = System.currentTimeMillis() + 2000;
        while ((num("keyCode") != 0 || num("pendingKey") != 0) && System.currentTimeMillis() < end) {
            sleep(2);
        }
        Object frame = get("frameStart");
        while (frame.equals(get("frameStart")) && System.currentTimeMillis() < end) {
            sleep(2);
        }
    }

    /** Moves the town or battle cursor with the arrow keys to this cell. */
    static void cursorTo(int col, int row) {
        while (num("manGridX") != col) {
            press(RIGHT);
        }
        while (num("manGridY") != row) {
            press(DOWN);
        }
    }

    /** Moves a list's cursor down to this row and confirms it. */
    static void choose(int row) {
        while (num("cursor") != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Paints one frame, between two of the game loop's frames, into a recorder. */
    static Screen screen() {
        nextFrame();
        sleep(20);
        waitUntil(() -> !bool("repaintPending"), 2000);
        Screen screen = new Screen();
        SMIDlet.canvas.paint(screen);
        return screen;
    }

    /** Waits for a panel or message to wait for its key, then closes it. */
    static void closeMessage() {
        waitUntil(() -> bool("waitingInput"), 3000);
        int shown = num("state");
        SMIDlet.canvas.keyPressed(FIRE);
        SMIDlet.canvas.keyReleased(FIRE);
        waitUntil(() -> num("state") != shown, 3000);
        nextFrame();
    }

    /** Checks the message or panel on screen, then closes it. */
    static void expectMessage(String text) {
        Assert.assertEquals(text, messageText());
        closeMessage();
    }

    /** Waits until the game loop starts its next frame. */
    static void nextFrame() {
        Object frame = get("frameStart");
        waitUntil(() -> !frame.equals(get("frameStart")), 2000);
    }

    /** The lines of the message or panel on screen, joined. */
    static String messageText() {
        return String.join("", ((java.util.Vector<?>) get("messages")).stream().map(String::valueOf).toArray(String[]::new));
    }

    static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + num("state") + ", mode " + num("mode"));
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = StrategyGameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean bool(String name) {
        return (Boolean) get(name);
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
