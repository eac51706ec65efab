/*
 * Runs a real-time town-building and battle game on a 240x320 phone canvas. All state lives in
 * static fields shared by one game-loop thread and the key, paint, command and media callbacks.
 * The loop in run() switches on state for boot, title, menus and text screens; in state 40,
 * updateState advances the mode sub-state and then routes the frame's key to cancelAction,
 * confirmAction or moveCursor. Most passes then call repaint() and serviceRepaints() and spin
 * until paint clears repaintPending, tick the building, research, recruiting and raid clocks, and
 * sleep out frameDelay. hideNotify pauses the loop and timers, and showNotify restarts the thread
 * and rebases the timers through resumeTimers; settings and a saved game persist in two record
 * stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * One object is the screen, the loop's Runnable, the TextBox command listener and the listener for
 * both audio players. The constructor only prepares the splash screen; the loop thread is started
 * from showNotify once the canvas is shown.
 */
public class StrategyGameCanvas extends FullCanvas implements Runnable, CommandListener, PlayerListener {

    /**
     * Both are set to 240 and 320 in the constructor, so the layout code, which is written for
     * 240x320, fills the whole canvas.
     */
    private static int width, height;
    /**
     * Slot 0 plays the looping battle music and slot 1 the one-shot building sound. The array
     * stays partly null if initSounds fails midway, and stopSound sets it to null.
     */
    public static Player[] players;
    private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    /**
     * Half the difference between the canvas size and the 240x320 layout. With the sizes set in
     * the constructor both are 0, but every draw call adds them, so the layout would be centred on
     * another size.
     */
    private static int xhalfOffset, yhalfOffset;
    /**
     * Created in boot state 0; randomInt depends on it, so newGame and battles only work after
     * that first boot pass.
     */
    private static Random generator;
    private static SMIDlet midlet;
    /**
     * Cursor positions 0 to 5 map one-to-one onto the cases handleMenuSelect runs for state 20, so
     * reordering entries means reordering those cases. paint appends the sound on/off word to
     * entry 2.
     */
    private static final String[] mainMenu = {"\u5f00\u59cb\u6e38\u620f", "\u8f7d\u5165\u8fdb\u5ea6", "\u97f3\u6548:",
        "\u6e38\u620f\u5e2e\u52a9", "\u5ba2\u670d\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Pause menu for state 22. handleMenuSelect acts on cursor 0 to 6 in this order, and paint
     * adds the sound on/off word to entry 3.
     */
    private static final String[] pauseMenu = {"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8f7d\u5165\u8fdb\u5ea6",
        "\u97f3\u6548:", "\u6e38\u620f\u5e2e\u52a9", "\u5ba2\u670d\u4fe1\u606f", "\u7ed3\u675f\u6e38\u620f"};
    /**
     * The chosen index becomes difficulty. newGame uses it for starting gold, stone, peasants and
     * base score, and calcScore multiplies it by 1000.
     */
    private static final String[] difficultyNames = {"\u5bb9\u6613", "\u4e2d\u7b49", "\u56f0\u96be"};
    /**
     * The row index matches the positive map code of a finished building: 1 is the town centre, 2
     * the building in timer slot 0, 3 to 5 the buildings that open the two recruit screens and
     * research, and 6 the house. drawBattle maps any code above 6 to row 6. Column 0 is the label
     * drawn; the build list shows rows 2 to 6.
     */
    private static final String[][] buildingNames = {{"\u5efa\u9020\u4e2d...", ""}, {"\u57ce\u9547\u4e2d\u5fc3", ""},
    {"\u78e8\u623f", "\u5f00\u91c7\u77f3\u77ff"}, {"\u6b65\u5175\u8425", "\u62db\u52df\u8fd1\u6218\u90e8\u961f"},
    {"\u706b\u529b\u8425", "\u62db\u52df\u8fdc\u7a0b\u90e8\u961f"}, {"\u5947\u8ff9", "\u53d1\u5c55\u519b\u4e8b\u79d1\u6280"},
    {"\u623f\u5b50", "\u589e\u52a0\u4eba\u53e3\u4e0a\u9650"}};
    /**
     * Gold and stone costs are columns 0 and 1. The build list (mode 38) and placement (mode 39)
     * read them as buildingCosts[cursor + 2].
     */
    private static final int[][] buildingCosts = {{0, 0, 0}, {0, 0, 1}, {100, 0, 1}, {150, 50, 1}, {200, 400, 1}, {300, 300, 1}, {80, 0, 9}};
    /**
     * Row 0 holds the four town-centre entries of mode 10 and row 1 the four peasant entries of
     * mode 35. confirmAction reads the cursor by these positions: row 0 leads to peasants,
     * explore, attack and army; row 1 to recruit, assign, build and dismiss.
     */
    private static final String[][] unitMenus = {
        {"\u6307\u6325\u519c\u6c11", "\u63a2\u7d22\u5730\u56fe", "\u653b\u6253\u654c\u4eba", "\u519b\u961f\u7ba1\u7406"},
        {"\u62db\u52df", "\u5f00\u91c7", "\u5efa\u8bbe", "\u89e3\u96c7"}
    };
    /**
     * One entry is picked by randomInt(reportMessages.length) when an empty region is explored in
     * mode 24.
     */
    private static final String[] reportMessages = {"\u62a5\u544a\uff0c\u8fd9\u91cc\u7684\u8d44\u6e90\u5f88\u4e30\u5bcc\uff01",
        "\u62a5\u544a\uff0c\u8fd9\u91cc\u7684\u8d44\u6e90\u592a\u5c11\u4e86\uff01", "\u62a5\u544a\uff0c\u6709\u4eba\u6765\u8fc7\u7684\u6837\u5b50\uff0c\u63d0\u9ad8\u6212\u5907\uff01",
        "\u62a5\u544a\uff0c\u8fd9\u91cc\u6709\u4e2a\u5b58\u50a8\u91cf\u5f88\u5927\u7684\u91d1\u77ff\u3002", "\u62a5\u544a\uff0c\u53d1\u73b0\u4e86\u8db3\u5370\uff01",
        "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u652f\u7bad\uff0c\u6709\u53ef\u80fd\u662f\u654c\u4eba\u7684\uff01"};
    /**
     * Indexed like researched[] and techCosts. The effects live in code, not in these strings:
     * researched[0] unlocks unit type 2, researched[1] unit type 4, researched[2] multiplies
     * player damage by 12/10, and researched[3] multiplies enemy damage by 10/12.
     */
    private static final String[][] techNames = {{"\u957f\u77db", "\u6b65\u5175\u8425\u751f\u4ea7\u957f\u77db\u5175\u7684\u6280\u672f"},
    {"\u706b\u836f", "\u706b\u529b\u8425\u751f\u4ea7\u706b\u67aa\u624b\u7684\u6280\u672f"}, {"\u653b\u51fb", "\u6240\u6709\u6b65\u5175\u653b\u51fb\u529b\u63d0\u9ad820%"},
    {"\u9632\u5fa1", "\u6240\u6709\u5175\u79cd\u9632\u5fa1\u529b\u63d0\u9ad820%"}};
    /**
     * {gold, stone} per research, checked and deducted when mode 12 starts it.
     */
    private static final int[][] techCosts = {{100, 300}, {200, 100}, {300, 400}, {400, 200}};
    /**
     * Index 0 is the peasant and 1 to 4 are army types. The per-type arrays (unitCounts,
     * trainCount, enemyCounts) use index type - 1.
     */
    private static final String[] unitNames = {"\u519c\u6c11", "\u5251\u58eb", "\u957f\u77db\u5175", "\u5f13\u7bad\u624b", "\u706b\u67aa\u624b"};
    /**
     * {attack, defence, gold cost, stone cost} per unit type. Defence also serves as hit points
     * per soldier: a side's health is defence times count, and the survivor count is health
     * divided by defence, rounded up. For example, 5 of type 1 start with 3000 health and still
     * count 5 at 2401.
     */
    private static final int[][] unitStats = {{0, 0, 50, 0}, {400, 600, 250, 20}, {550, 550, 220, 100}, {350, 450, 220, 200}, {500, 500, 300, 300}};
    /**
     * Lines shown by the text screens (states 4, 16, 17, 18) and modes 41 and 44. paint reads them
     * by index after the SMIDlet wrap calls that precede those states.
     */
    public static Vector messages;
    /**
     * scrollY is a pixel offset in the scrolling screens (states 4 and 16), a first-line index in
     * the paged screens (17, 18) and a list offset in mode 12. fontHeight is cached from font in
     * the constructor.
     */
    private static int scrollY, fontHeight;
    /**
     * cursor is reused by every menu, the region map and the build list. menuLength is the
     * cursor's wrap bound in menus and the upper limit of amount in the quantity screens.
     * enemyUnit is the enemy type acting in battle, -1 before the first enemy turn.
     */
    private static int cursor, enemyUnit, menuLength;
    /**
     * Several loop cases compare prevState with state to run set-up work only on the first frame
     * after entering a state.
     */
    public static int state, prevState;
    /**
     * Sub-state of game state 40: 0 is the town view, 10 to 39 are menus and placement, 50 to 59
     * battle, 60 the win sequence, and 100 to 102 progress and loss overlays.
     */
    private static int mode;
    /**
     * Direction codes are -2 up, 2 down, -1 left and 1 right. keyPressed sets both fields;
     * pendingKey is consumed once for an immediate step, while heldKey stays until keyReleased and
     * drives auto-repeat.
     */
    private static int heldKey, pendingKey;
    private static boolean needRedraw;
    private static boolean paused;
    /**
     * Set by the loop before repaint() and cleared at the end of paint, or when paint sees paused.
     * The loop spins on it so game state does not change while a frame is drawn; volatile lets the
     * spin see the UI thread's write.
     */
    private static volatile boolean repaintPending;
    /**
     * Stored as bits 0, 1 and 2 of the first byte of the settings record.
     */
    private static boolean soundOn, saveSoundFlag, saveFlagB;
    /**
     * inBattle is true from enterGame until the player leaves to the title. It makes help and
     * service info return to the pause menu (22) instead of the main menu (20). waitingInput is
     * set by the waiting states and cleared by the next key press.
     */
    private static boolean inBattle, waitingInput;
    /**
     * Target length of one loop pass in milliseconds. Each state sets it, and run sleeps only for
     * what is left after the pass's own work.
     */
    private static int frameDelay;
    /**
     * keyCode holds the last soft key or fire code (-6, -7, -5 or KEY_NUM5) until it is consumed.
     * amount is shared: the chosen quantity in quantity screens, the net stone workers added in
     * mode 37, the acting player army index in battle, and the progress value in repaintAndWait.
     * keyToggle counts frames a direction is held.
     */
    private static int keyToggle, keyCode, amount;
    public static long sleepMs;
    /**
     * Start time and duration of the current pass, used to sleep the rest of frameDelay.
     */
    private static long frameStart, frameElapsed;
    /**
     * Shared scratch values, including loop counters; one method can overwrite them for another,
     * so none can be relied on across a call.
     */
    private static int tmpI, tmpJ, tmpK, drawX, drawY, tileX, tileY, targetX, targetY;
    /**
     * The view rectangle that setClipRect intersects with, normally the full 240x320 layout.
     * During a transition it is one quarter-size tile, and transitionFrames counts the 16 tiles
     * down.
     */
    private static int clipX, clipY, clipW, clipH, transitionFrames;
    /**
     * The current full-screen background, replaced per screen. The old image is set to null before
     * each load so its memory can be reclaimed first.
     */
    public static Image bg;
    /**
     * Sprite sheets. Most are wide strips: a frame is chosen by clipping to its size and drawing
     * the sheet shifted left by frame index times frame width.
     */
    private static Image mapImg, techImg, border, panelImg, boatImg, mineImg, headImg, hnameImg;
    private static Image dialogImg, buildImg, manImg, numImg, hbImg, btnImg, fontImg, sandanImg, pboomImg;
    /**
     * Phone number sent with the score upload; set to a default at boot and replaced from settings
     * or the TextBox.
     */
    private static String playerId;
    /**
     * gameDate encodes year * 100 + month and starts at 3 in newGame; calcScore turns it into
     * months played.
     */
    private static int gameDate, step;
    private static int gold, stone;
    /**
     * Peasant pools: idle (freeUnits, which also holds queued recruits), gathering gold, gathering
     * stone, and busy on a construction (buildingsBuilt, released by damageCell).
     */
    private static int freeUnits, goldWorkers, stoneWorkers, buildingsBuilt;
    /**
     * battleRegion is the region index fought over, or -1 in a raid; mode 55 reuses it as a flag
     * for whether an enemy base remains. goldAssigned counts gold workers added during the current
     * visit to mode 37 so that cancel can undo it.
     */
    private static int baseScore, battleRegion, seasonTimer, goldAssigned;
    /**
     * x positions and ±1 directions of the two worker sprites; income is added each time a walker
     * turns at a particular end. townColumn is the town centre's column in map row 0.
     */
    private static int goldWalkerX, stoneWalkerX, goldWalkerDir, stoneWalkerDir, townColumn;
    /**
     * 5x5 town grid: -1 is empty and 1 the town centre. A building under construction holds the
     * negative code -(slot + 2) of its timer slot, made positive once it is finished.
     */
    private static int[][] map;
    /**
     * 4x4 battle grid: 0 is empty, t (1 to 4) a player stack of unit type t, and -t an enemy
     * stack. Set-up and moves keep at most one cell per type and side.
     */
    private static int[][] unitGrid;
    /**
     * manGridX/Y are the cursor in town and battle, selected* the acting player stack,
     * enemyCol/Row the acting enemy, and targetCol/Row the enemy's target or destination.
     * turnTimer counts frames of the player's turn.
     */
    private static int manGridX, manGridY, targetCol, targetRow, selectedCol, selectedRow, enemyCol, enemyRow, turnTimer;
    /**
     * regions: 0 is unexplored and empty, -2 an unexplored enemy base, 1 the start region, 2 a
     * discovered base, and 10 explored or conquered. researched[i] becomes 1 once research i has
     * started.
     */
    private static int[] regions, researched;
    private static int spareCounter;
    /**
     * Per army type (index type - 1): soldiers and total hit points of the player side;
     * enemyCounts and enemyHealth are the enemy side. During battle the counts are recomputed from
     * health after each hit.
     */
    private static int[] unitCounts, unitHealth;
    /**
     * lastHitter is 0 while a player action is animated and resolved, and 1 for an enemy action.
     * calendarOffset grows each time gameDate rolls over a year.
     */
    private static int calendarOffset, lastHitter;
    private static int[] enemyCounts, enemyHealth;
    /**
     * Ten score bytes read by calcScore. The low four bits add to a bonus unless bit 0x10 is set,
     * in which case the entry counts 5.
     */
    private static byte[] levels;
    /**
     * Income of one walker trip after clamping, added to gold or stone.
     */
    private static int goldGain, stoneGain;
    private static boolean overlayFlag;
    /**
     * frameCount drives blinking, and autoAttack is the frame counter of battle animations
     * (projectile, explosion, strike, walk offset). gScore is the last computed score, stored in
     * the settings.
     */
    private static int frameCount, autoAttack, gScore, difficulty;
    private static String messageText;
    /**
     * messageTimer counts the 100 ms frames left in timed states 17 to 19, or is -1 to wait for a
     * key. maxRows is how many lines fit on a message page.
     */
    private static int messageTimer, maxRows;
    /**
     * State the text and waiting screens go to when they finish.
     */
    private static int returnState;
    /**
     * Number entry box shown after the ending credits; commandAction reads it.
     */
    private static TextBox phoneInput;
    private static Command ok;
    /**
     * Set to -1 at boot. State 9 goes to 24 while it is negative; otherwise it resets it and goes
     * to the title.
     */
    private static byte buttonName;
    private static Command cancel;
    /**
     * Construction time in ms per timer slot: slot 0 is the building that takes no map cell, slots
     * 1 to 3 the other placed buildings, and slots 4 to 12 the nine houses.
     */
    private static final int[] buildDurations = {15000, 15000, 20000, 25000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000};
    /**
     * Per slot: 0 not started, 1 under construction, 2 finished. buildStart and buildNow hold the
     * start time and the last tick, so buildNow - buildStart is the elapsed time even while
     * paused.
     */
    private static int[] buildRemaining = new int[13];
    private static long[] buildStart = new long[13];
    private static long[] buildNow = new long[13];
    /**
     * Number of houses placed, at most 9; house n uses slot 3 + n.
     */
    private static int housesStarted;
    /**
     * Research time in ms for each of the four techs.
     */
    private static final int[] techDurations = {5000, 5000, 5000, 5000};
    /**
     * 1-based index of the research running, or 0 when none runs; only one can run at a time.
     */
    private static int techTarget;
    private static long techStart;
    private static long techNow;
    /**
     * Timer for the peasant recruiting queue, 0 when idle; every 5000 ms one queued peasant
     * becomes available.
     */
    private static long shipStart;
    private static long shipNow;
    /**
     * Peasants recruited but still in the queue. They are already in freeUnits, so every
     * availability check subtracts this count.
     */
    private static int pendingEnemyAmount;
    /**
     * Training time in ms per soldier of army types 1 to 4.
     */
    private static final int[] attackDurations = {10000, 15000, 20000, 25000};
    /**
     * 1-based army type of the last recruit screen, used to index the queues in modes 27 and 28.
     */
    private static int trainUnitType;
    /**
     * Per army type: queue timer start, last tick, and soldiers still training. Those soldiers are
     * already counted in unitCounts.
     */
    private static long[] attackStart = new long[4];
    private static long[] attackNow = new long[4];
    private static int[] trainCount = new int[4];
    /**
     * Raid clock: while the game is out of battle, an enemy raid is triggered 200 s after the
     * clock starts.
     */
    private static long ceasefireStart;
    private static long ceasefireNow;
    /**
     * Tells mode 50 to build the raid armies once before its first turn.
     */
    private static boolean raidPending;
    /**
     * While true, the per-frame timer block in run() does not run, so the *Now fields keep their
     * last values and elapsed times freeze.
     */
    private static boolean timersPaused;
    /**
     * Kept in fields so that fetchUrl's error path can close whichever of the two was opened.
     */
    public HttpConnection httpConnection;
    public InputStream httpInput;

    /**
     * Loads an image from the /res resource folder. On any failure it logs the path and returns
     * null, which the caller stores as it is.
     */
    public static Image loadPicture(String path) {
        try {
            return Image.createImage("/res" + path);
        } catch (Exception e) {
            System.out.println("img error: " + path);
            return null;
        }
    }

    private static void afterSettingsLoad() {
    }

    /**
     * Creates both players from bundled resources and prefetches them so the first start has less
     * delay. Loop count -1 repeats the music indefinitely and 1 plays the effect once. Any
     * exception ends the set-up silently and leaves the later players null.
     */
    private void initSounds() {
        players = new Player[2];
        try {
            InputStream is = this.getClass().getResourceAsStream("res/battle.mid");
            players[0] = Manager.createPlayer(is, "audio/midi");
            players[0].realize();
            players[0].setLoopCount(-1);
            ((VolumeControl) players[0].getControl("VolumeControl")).setLevel(40);
            players[0].addPlayerListener(this);

            is = this.getClass().getResourceAsStream("res/build.wav");
            players[1] = Manager.createPlayer(is, "audio/x-wav");
            players[1].realize();
            players[1].setLoopCount(1);
            ((VolumeControl) players[1].getControl("VolumeControl")).setLevel(50);
            players[1].addPlayerListener(this);
            players[0].prefetch();
            players[1].prefetch();
        } catch (Exception ex) {
        }
    }

    /**
     * Called from exitGame. The music is stopped before the array is dropped, because afterwards
     * playSound can no longer reach the player.
     */
    private static void stopSound() {
        playSound(-1);
        // With players null, later playSound calls return at once.
        players = null;
    }

    /**
     * Listens to both players. Events are compared by reference with the PlayerListener constants,
     * and only the music player's DEVICE_AVAILABLE passes the full test; playSound(0) then
     * restarts the music if soundOn allows.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // restart the background music when the device becomes available again
        if ((event != PlayerListener.END_OF_MEDIA || player != players[1])
                && player == players[0] && event == PlayerListener.DEVICE_AVAILABLE) {
            playSound(0);
        }
    }

    /**
     * Index -1 stops the music, index 0 starts it, and index 1 stops the music and plays the
     * effect once. Each player call has its own catch, so a failing stop does not prevent the
     * start.
     */
    private static void playSound(int index) {
        if (players == null) {
            return;
        }
        // With sound off, every request, effect included, only stops the music.
        if (!soundOn || index < 0) {
            try {
                players[0].stop();
            } catch (Exception ex) {
            }
            return;
        }
        // Guards indexes beyond the two players.
        if (index < 0 || index >= players.length) {
            return;
        }
        // Effects interrupt the music. It restarts only when playSound(0) is called again, as at
        // battle start or in showNotify during a battle.
        if (index > 0) {
            try {
                players[0].stop();
            } catch (Exception ex) {
            }
        }
        // prefetch is repeated before each start; on a player that is already prefetched or
        // started it returns at once.
        try {
            players[index].prefetch();
        } catch (Exception ex) {
        }
        try {
            players[index].start();
        } catch (Exception ex) {
        }
    }

    /**
     * Only prepares the boot splash: state 0, paused true and SMIDlet.ready true, so that the
     * first showNotify starts the loop thread. The fixed 240x320 sizes make both offsets 0.
     */
    public StrategyGameCanvas(SMIDlet app) {
        state = 0;
        prevState = -1;
        mode = 0;
        paused = true;
        SMIDlet.ready = true;
        midlet = app;
        width = 240;
        height = 320;
        xhalfOffset = width - 240 >> 1;
        yhalfOffset = height - 320 >> 1;
        font = defaultFont;
        fontHeight = font.getHeight();
        sleepMs = 1000L;
        repaintPending = false;
        waitingInput = false;
        inBattle = false;
        dialogImg = loadPicture("/kuang.png");
        bg = loadPicture("/logo_1.png");
        // Showing the canvas triggers showNotify and with it the loop.
        SMIDlet.display.setCurrent(this);
    }

    /**
     * Setting paused makes the loop thread return on its next pass; SMIDlet.finished is left for
     * the MIDlet to act on.
     */
    private static void exitGame() {
        paused = true;
        stopSound();
        SMIDlet.finished = true;
    }

    /**
     * Opens the paged message screen (state 17) with a title and wrapped text. displayTime is in
     * ms and becomes a count of 100 ms frames, so 3000 gives 30; a negative time waits for the
     * right soft key. With null or empty text it goes straight to nextState.
     */
    private static void showMessage(String title, String text, int displayTime, int nextState) {
        if (text == null || text == "") {
            state = nextState;
            return;
        }
        messageText = null;
        messageText = title;
        SMIDlet.wrap(text);
        if (displayTime < 0) {
            messageTimer = -1;
        } else {
            messageTimer = displayTime / 100;
        }
        state = 17;
        scrollY = 0;
        returnState = nextState;
    }

    /**
     * Opens the slowly scrolling text screen (state 16), wrapped to 205 px. It ends when the text
     * has scrolled out or the right soft key is pressed, then sets returnState.
     */
    private static void showPrompt(String text, int nextState) {
        SMIDlet.wrapToWidth(text, 205);
        state = 16;
        scrollY = 0;
        returnState = nextState;
    }

    /**
     * Opens the small framed panel (state 18), wrapped to 105 px. It closes after displayTime or,
     * when that is negative, on a key press, and then moves to nextState.
     */
    private static void showPanel(String text, int displayTime, int nextState) {
        if (text == null || text == "") {
            state = nextState;
            return;
        }
        SMIDlet.wrapToWidth(text, 105);
        scrollY = 0;
        if (displayTime < 0) {
            messageTimer = -1;
        } else {
            messageTimer = displayTime / 100;
        }
        state = 18;
        returnState = nextState;
    }

    /**
     * Opens state 19, which waits for a key or the timer before moving to nextState. Clearing the
     * key fields first keeps a held or queued key from ending the wait at once.
     */
    private static void startWaiting(int displayTime, int nextState) {
        if (displayTime < 0) {
            messageTimer = -1;
        } else {
            messageTimer = displayTime / 100;
        }
        state = 19;
        returnState = nextState;
        heldKey = 0;
        pendingKey = 0;
        keyCode = 0;
    }

    /**
     * Returns to the pause menu while a game is running, otherwise to the main menu.
     */
    private static void showServiceInfo() {
        showMessage("\u5ba2\u670d\u4fe1\u606f",
                "\u67d0\u67d0\u6e38\u620f\u516c\u53f8\n"
                + "\u5ba2\u670d\u7535\u8bdd: (000)00000000\n"
                + "\u8054\u7cfb\u4eba:\u5f20\u4e09\nEmail:\n"
                + "service@support.example\n", -1, inBattle ? 22 : 20);
    }

    /**
     * The help text goes through the same paged message screen; like the service info, its return
     * state follows inBattle.
     */
    private static void showHelp() {
        String m = "\u6e38\u620f\u7b80\u4ecb\uff1a\u6ce2\u65af\u4eba\u662f\u51f6\u731b\u7684\u6218\u58eb\uff0c\u6240\u5230\u4e4b\u5904\u5747\u9020\u6210\u5927\u91cf\u7684\u6b7b\u4ea1\u548c\u7834\u574f\uff0c\u56e0\u6b64\u88ab\u79f0\u4e3a\u201c\u9b54\u9b3c\u7684\u6218\u58eb\u201d\u3002\u6e38\u620f\u4e2d\uff0c\u4f60\u8981\u7387\u9886\u7740\u8fd9\u4e9b\u52c7\u731b\u7684\u6218\u58eb\uff0c\u8d70\u51fa\u5927\u8349\u539f\uff0c\u51fb\u8d25\u6240\u6709\u963b\u6321\u4f60\u7684\u654c\u4eba\uff0c\u5efa\u7acb\u5168\u65b0\u7684\u5e1d\u56fd\uff01\n\u6e38\u620f\u64cd\u4f5c\uff1a\u6e38\u620f\u4e3b\u9875\u9762\u4e2d\u65b9\u5411\u952e\u548c\u6570\u5b572\u30014\u30016\u30018\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c5/\u4e2d\u952e\uff1a\u786e\u5b9a\uff0c\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u547c\u51fa\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\uff1b\u672c\u6e38\u620f\u4e3a\u5168\u5373\u65f6\u6e38\u620f\u3002\u6218\u6597\u4e2d\uff0c\u58eb\u5175\u5206\u4e3a\u8fdc\u7a0b\u90e8\u961f\u548c\u8fd1\u6218\u90e8\u961f\uff0c\u8fd1\u6218\u90e8\u961f\u9700\u8981\u79fb\u52a8\u5230\u654c\u4eba\u8fd1\u524d\u624d\u80fd\u653b\u51fb\u5230\u654c\u4eba\uff0c\u4e14\u6bcf\u6b21\u53ea\u80fd\u79fb\u52a8\u4e00\u6b65,\u9ec4\u8272\u65b9\u6846\u4e3a\u63a7\u5236\u7684\u90e8\u961f,\u7eff\u8272\u65b9\u6846\u4e3a\u79fb\u52a8\u8303\u56f4\u548c\u5f85\u653b\u51fb\u4f4d\u7f6e\u3002\n";
        showMessage("\u6e38\u620f\u5e2e\u52a9", m,
                -1, inBattle ? 22 : 20);
    }

    // clips to the intersection of the given rectangle and the current view rectangle
    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        // Clips to the overlap of the request and the view rectangle. With no overlap, a zero-size
        // clip makes the following drawImage draw nothing.
        if (x + w < clipX || clipX + clipW < x || y + h < clipY || clipY + clipH < y) {
            g.setClip(0, 0, 0, 0);
            return;
        }
        // Trims a left or right overhang. Example: view (0, 0, 60, 80) with a request at x = 40, w
        // = 40 gives w = 20; a request at x = -10, w = 30 gives x = 0, w = 20.
        if (x < clipX) {
            w += x - clipX;
            if (w > clipW) {
                w = clipW;
            }
            x = clipX;
        } else if (clipX + clipW < x + w) {
            w = clipX + clipW - x;
        }
        // The same trimming vertically; h -= clipY - y is the same as adding the negative
        // overhang.
        if (y < clipY) {
            h -= clipY - y;
            if (h > clipH) {
                h = clipH;
            }
            y = clipY;
        } else if (clipY + clipH < y + h) {
            h = clipY + clipH - y;
        }
        g.setClip(x, y, w, h);
    }

    /**
     * Draws the whole game screen for the current mode, after paint has translated the Graphics by
     * (32, 56). Every sprite goes through setClipRect, so during a transition only the current
     * view tile is touched. A frame is picked from a strip by the negative x shift applied to the
     * sheet.
     */
    private static void drawBattle(Graphics g) {
        // Town view and its overlays: 0 is normal, 39 chooses a cell to build on, 100 shows
        // construction time, and 26 is drawn the same way.
        if (mode == 0 || mode == 26 || mode == 39 || mode == 100) {
            g.fillRect(0, 0, 240, 16);
            g.drawImage(bg, 0, 16, Graphics.TOP | Graphics.LEFT);
            tileX = xhalfOffset + 12;
            tileY = yhalfOffset + 45;
            // Two-state animation phase from frameCount: values 0 and 1 show the cursor and the
            // first walk frame, values 2 and 3 hide the cursor and show the second frame.
            tmpK = frameCount & 3;
            if (tmpK < 2) {
                if (mode != 39) {
                    drawX = tileX + manGridX * 32;
                    drawY = tileY + manGridY * 32;
                    g.setColor(0xffff00);
                    g.fillRect(drawX, drawY, 32, 3);
                    g.fillRect(drawX, drawY, 3, 32);
                    g.fillRect(drawX, drawY + 32 - 3, 32, 3);
                    g.fillRect(drawX + 32 - 3, drawY, 3, 32);
                } else {
                    // While a building is being placed, the cursor cell is filled red if the map
                    // cell is taken and green if it is -1 (empty).
                    drawX = tileX + manGridX * 32;
                    drawY = tileY + manGridY * 32;
                    if (map[manGridY][manGridX] != -1) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0x00ff00);
                    }
                    g.fillRect(drawX, drawY, 32, 32);
                }
                g.setColor(0);
            }
            // Two fixed sprites from build-strip frames 7 and 8 (offsets 224 and 256) go in the
            // corners. The slot-0 building follows at its fixed place: a worker animation while
            // buildRemaining[0] is 1, frame 2 once finished, nothing before.
            drawX = xhalfOffset - 2;
            drawY = yhalfOffset + 18;
            setClipRect(g, drawX, drawY, 32, 32);
            g.drawImage(buildImg, drawX - 224, drawY, 20);
            drawX = xhalfOffset + 240 - 30;
            drawY = yhalfOffset + 10;
            setClipRect(g, drawX, drawY, 32, 32);
            g.drawImage(buildImg, drawX - 256, drawY, 20);
            drawX = xhalfOffset + 70;
            drawY = yhalfOffset + 16;
            setClipRect(g, drawX, drawY, 32, 32);
            if (buildRemaining[0] == 1) {
                g.drawImage(buildImg, drawX, drawY, 20);
                setClipRect(g, drawX + 5, drawY - 17, 40, 40);
                g.drawImage(manImg, drawX + 5 - 320 - (tmpK < 2 ? 0 : 40), drawY - 17,
                        20);
            } else if (buildRemaining[0] == 2) {
                g.drawImage(buildImg, drawX - 64, drawY, 20);
            }
            // Map cells: negative codes show construction frame 0 with a worker on top, codes 1 to
            // 6 use the build frame equal to the code, and codes 7 to 14 (the later houses) reuse
            // frame 6.
            drawY = tileY;
            for (tmpI = 0; tmpI < 5; tmpI++) {
                drawX = tileX;
                for (tmpJ = 0; tmpJ < 5; tmpJ++) {
                    if (map[tmpI][tmpJ] != -1) {
                        setClipRect(g, drawX, drawY, 32, 32);
                        if (map[tmpI][tmpJ] < 0) {
                            g.drawImage(buildImg, drawX, drawY, 20);
                            setClipRect(g, drawX + 5, drawY - 17, 40, 40);
                            g.drawImage(manImg, drawX + 5 - 320 - (tmpK < 2 ? 0 : 40),
                                    drawY - 17, 20);
                        } else if (map[tmpI][tmpJ] <= 6) {
                            g.drawImage(buildImg,
                                    drawX - map[tmpI][tmpJ] * 32,
                                    drawY, 20);
                        } else {
                            g.drawImage(buildImg, drawX - 192, drawY, 20);
                        }
                    }
                    drawX += 32;
                }
                drawY += 32;
            }
            drawY = yhalfOffset + 7;
            // Gold walker: manImg frames 0/1 while heading left (dir < 0) and 4/5 while heading
            // right, with the ore icon from mineImg frame 1 while dir > 0.
            if (goldWorkers > 0) {
                setClipRect(g, goldWalkerX, drawY, 40, 40);
                g.drawImage(manImg,
                        goldWalkerX - (goldWalkerDir < 0 ? 0 : 160) - (tmpK < 2 ? 0 : 40),
                        drawY, 20);
                if (goldWalkerDir > 0) {
                    setClipRect(g, goldWalkerX + 8, drawY + 16, 6, 6);
                    g.drawImage(mineImg, goldWalkerX + 8 - 6, drawY + 16,
                            20);
                }
            }
            // Stone walker: frames 2/3 while heading right and 6/7 while heading left, with
            // mineImg frame 0 while heading left.
            if (stoneWorkers > 0) {
                setClipRect(g, stoneWalkerX, drawY, 40, 40);
                g.drawImage(manImg, stoneWalkerX - (stoneWalkerDir > 0 ? 80 : 240)
                        - (tmpK < 2 ? 0 : 40), drawY, 20);
                if (stoneWalkerDir < 0) {
                    setClipRect(g, stoneWalkerX + 6, drawY + 16, 6, 6);
                    g.drawImage(mineImg, stoneWalkerX + 6, drawY + 16, 20);
                }
            }
            // Outside placement mode, a name tag with the building's label floats over the cursor
            // cell when it holds a building or the town centre; houses (code 6 and above) share
            // row 6 of buildingNames.
            if (mode != 39) {
                if (map[manGridY][manGridX] >= 0) {
                    setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
                    drawX = tileX + manGridX * 32 + 16;
                    drawY = tileY + manGridY * 32 - 10;
                    g.drawImage(hnameImg, drawX - 9, drawY, 17);
                    if (map[manGridY][manGridX] >= 6) {
                        g.drawString(buildingNames[6][0], drawX - 9, drawY + 4, 17);
                    } else {
                        g.drawString(buildingNames[map[manGridY][manGridX]][0], drawX - 9, drawY + 4, 17);
                    }
                }
                setClipRect(g, xhalfOffset + 5, 300, 14, 14);
                g.drawImage(btnImg, xhalfOffset + 5, 300, Graphics.TOP | Graphics.LEFT);
            } else {
                setClipRect(g, xhalfOffset + 5, yhalfOffset + 320 - 20, 14, 14);
                g.drawImage(btnImg, xhalfOffset + 5, yhalfOffset + 320 - 20, Graphics.TOP | Graphics.LEFT);
                setClipRect(g, xhalfOffset + 240 - 20, yhalfOffset + 320 - 20, 14, 14);
                g.drawImage(btnImg, xhalfOffset + 240 - 20 - 14, yhalfOffset + 320 - 20,
                        Graphics.TOP | Graphics.LEFT);
            }
            // Resource bar: three icons from the button strip, then gold, stone and population as
            // current/limit. drawTextPanel draws the same bar for the menu screens.
            drawY = yhalfOffset + 1;
            drawX = xhalfOffset + 2;
            setClipRect(g, drawX, drawY, 14, 14);
            g.drawImage(btnImg, drawX - 42, drawY, Graphics.TOP | Graphics.LEFT);
            setClipRect(g, drawX + 60, drawY, 14, 14);
            g.drawImage(btnImg, drawX + 60 - 56, drawY, Graphics.TOP | Graphics.LEFT);
            setClipRect(g, drawX + 120, drawY, 14, 14);
            g.drawImage(btnImg, drawX + 120 - 72, drawY, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            g.drawString(String.valueOf(gold), drawX + 15, drawY, 20);
            g.drawString(String.valueOf(stone), drawX + 75, drawY, 20);
            g.drawString(new StringBuffer().append(countUnits(1)).append("/").append(getPopulationLimit()).toString(), drawX + 133, drawY, 20);
            setClipRect(g, 0, 0, width, height);
            // Remaining construction time for the cell under the cursor. The slot is -code - 2, so
            // code -7 reads slot 5 (10000 ms); with 3400 ms elapsed it shows 6 whole seconds.
            if (mode == 100) {
                g.drawImage(border, xhalfOffset + 37, yhalfOffset + 75, 20);
                g.setColor(0xffffff);
                g.drawString("\u5efa\u9020\u5269\u4f59\u65f6\u95f4\uff1a", xhalfOffset + 48, yhalfOffset + 118, 20);
                g.drawString(new StringBuffer().append((buildDurations[-map[manGridY][manGridX] - 2] - (int) (buildNow[-map[manGridY][manGridX] - 2] - buildStart[-map[manGridY][manGridX] - 2])) / 1000).append(" \u79d2").toString(), xhalfOffset + 70, yhalfOffset + 138, 20);
                g.setClip(xhalfOffset + 9, yhalfOffset + 98, 25, 25);
                g.drawImage(headImg, xhalfOffset + 9, yhalfOffset + 98, 20);
                g.setClip(0, 0, width, height);
            }
        } else if (mode == 102) {
            // Research progress: the icon is frame techTarget - 1 of the 25 px tech strip, and the
            // text shows whole seconds left.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
            drawTextPanel(g, "BAR", 1, 0);
            drawX = 30;
            drawY = 80;
            g.setColor(0xc69e6b);
            setClipRect(g, drawX, drawY, 25, 25);
            g.drawImage(techImg, drawX - 25 * (techTarget - 1), drawY, 20);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            g.drawString(new StringBuffer().append("\u5269\u4f59\u5347\u7ea7\u65f6\u95f4\uff1a").append((techDurations[techTarget - 1] - (int) (techNow - techStart)) / 1000).toString(), drawX, drawY + 40, 20);
            setClipRect(g, 0, 0, width, height);
        } else if (mode == 101) {
            // Loss screen, reached when a raid comes with no trained army; confirmAction returns
            // to the title.
            g.drawImage(bg, 0, 0, 0);
            g.setColor(255, 0, 0);
            g.drawImage(border, xhalfOffset + 20, yhalfOffset + 98, 0);
            g.drawString("\u654c\u4eba\u6765\u88ad\uff0c\u65e0\u5175", xhalfOffset + 32, yhalfOffset + 123, 20);
            g.drawString("\u62b5\u6297\uff0c\u6e38\u620f\u5931\u8d25\uff01", xhalfOffset + 32, yhalfOffset + 150, 20);
        } else if (mode == 10) {
            // Town-centre menu; the header shows the income per walker trip, 100 per assigned
            // worker.
            drawTextPanel(g, "BAR", 1, 0);
            g.setColor(0xc69e6b);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            drawX = 240 / 2;
            drawY = 25;
            g.drawString(new StringBuffer().append("\u6bcf\u56de\u5408 \u91d1+").append(goldWorkers * 100).append(", \u77f3+").append(stoneWorkers * 100).toString(), drawX - 35, drawY, 17);
            drawX = xhalfOffset + 46;
            drawY += 25;
            for (tmpI = 0; tmpI < menuLength; tmpI++) {
                g.drawString(unitMenus[0][tmpI], drawX, drawY + tmpI * 20, 20);
            }
            setClipRect(g, xhalfOffset + 6, drawY + cursor * 20, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 6 - 28, drawY + cursor * 20, 20);
            setClipRect(g, 0, 0, width, height);
        } else if (mode == 35) {
            // Peasant menu with the total from countUnits(0), the idle ones (freeUnits minus the
            // recruit queue) and the two gatherer counts.
            drawTextPanel(g, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            g.setColor(0xc69e6b);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            g.drawString(new StringBuffer().append("\u5171\u6709").append(countUnits(0)).append("\u4e2a").append(unitNames[0]).toString(), drawX, drawY, 20);
            drawY += 20;
            g.drawString(new StringBuffer().append("\u5f85\u547d\uff1a").append(freeUnits - pendingEnemyAmount).append("\u4e2a").toString(), drawX, drawY, 20);
            drawY += 20;
            g.drawString(new StringBuffer().append("\u91c7\u91d1\uff1a").append(goldWorkers).append("\u4e2a").toString(), drawX, drawY, 20);
            drawY += 20;
            g.drawString(new StringBuffer().append("\u91c7\u77f3\uff1a").append(stoneWorkers).append("\u4e2a").toString(), drawX, drawY, 20);
            drawX = xhalfOffset + 50;
            drawY += 25;
            for (tmpI = 0; tmpI < menuLength; tmpI++) {
                g.drawString(unitMenus[1][tmpI], drawX, drawY + tmpI * 20, 20);
            }
            drawY += cursor * 20;
            setClipRect(g, xhalfOffset + 6, drawY, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 6 - 28, drawY, 20);
        } else if (mode == 36 || mode == 27 || mode == 28 || mode == 21 || mode == 22) {
            // Quantity screens: 36 recruits peasants, 27 and 28 recruit army types 1-2 and 3-4, 21
            // dismisses an army type, and 22 dismisses peasants. tmpK becomes the unitStats row,
            // so the same code shows the right portrait, stats and price.
            drawTextPanel(g, "BAR", 1, 0);
            if (mode == 36 || mode == 22) {
                tmpK = 0;
            } else if (mode == 27 || mode == 21) {
                tmpK = cursor + 1;
            } else {
                tmpK = cursor + 3;
            }
            drawY = 25;
            drawX = 20;
            if (mode != 36 && mode != 22) {
                setClipRect(g, drawX, drawY, 40, 40);
                // Army portraits come from the unit strip, 120 px per type, first frame.
                g.drawImage(boatImg, drawX - (tmpK - 1) * 120, drawY, 20);
            } else {
                setClipRect(g, drawX, drawY, 40, 40);
                g.drawImage(manImg, drawX, drawY, 20);
            }
            drawX = 70;
            g.setColor(0xc69e6b);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            g.drawString(unitNames[tmpK], drawX, drawY, 20);
            if (mode != 36 && mode != 22) {
                drawY += 18;
                g.drawString(new StringBuffer().append("\u653b\uff1a").append(unitStats[tmpK][0]).toString(), drawX, drawY, 20);
                drawY += 18;
                g.drawString(new StringBuffer().append("\u9632\uff1a").append(unitStats[tmpK][1]).toString(), drawX, drawY, 20);
            }
            drawY += 18;
            // Dismiss screens show the refund, half the price through >> 1: 250 gold becomes 125.
            g.drawString(new StringBuffer().append("\u91d1\uff1a").append(unitStats[tmpK][2] >> (mode == 22 || mode == 21 ? 1 : 0)).toString(), drawX, drawY, 20);
            drawY += 18;
            g.drawString(new StringBuffer().append("\u77f3\uff1a").append(unitStats[tmpK][3] >> (mode == 22 || mode == 21 ? 1 : 0)).toString(), drawX, drawY, 20);
            drawY += 35;
            // (1-menuLength) shows the range allowed for amount.
            g.drawString(new StringBuffer().append(mode == 22 || mode == 21 ? "\u89e3\u96c7(1-" : "\u62db\u52df(1-").append(menuLength).append(")").toString(), xhalfOffset
                    + 240 / 2, drawY, 17);
            // While the peasant queue runs, this shows how many are waiting and the whole seconds
            // to the next one, at 5000 ms each.
            if (mode == 36 && shipStart != 0L && pendingEnemyAmount > 0) {
                g.drawString(new StringBuffer().append("\u7b49\u5f85\u62db\u52df\u4eba\u6570\uff1a").append(pendingEnemyAmount).toString(), xhalfOffset
                        + 240 / 2 - 40, drawY + 40, 17);
                g.drawString(new StringBuffer().append("\u5f53\u524d\u5269\u4f59\u65f6\u95f4\uff1a").append((5000 - (int) (shipNow
                        - shipStart)) / 1000).toString(), xhalfOffset + 240 / 2 - 40, drawY + 60, 17);
            }
            // The same for the army type of this recruit screen; the queue index is trainUnitType
            // - 1, set when the screen was opened.
            if ((mode == 27 || mode == 28) && attackStart[trainUnitType - 1] != 0L && trainCount[trainUnitType - 1] > 0) {
                g.drawString(new StringBuffer().append("\u7b49\u5f85\u62db\u52df\u4eba\u6570\uff1a").append(trainCount[trainUnitType - 1]).toString(), xhalfOffset
                        + 240 / 2 - 40, drawY + 38, 17);
                g.drawString(new StringBuffer().append("\u5f53\u524d\u5269\u4f59\u65f6\u95f4\uff1a").append((attackDurations[trainUnitType - 1]
                        - (int) (attackNow[trainUnitType - 1] - attackStart[trainUnitType - 1])) / 1000).toString(), xhalfOffset + 240 / 2 - 40, drawY + 58, 17);
            }
            // The chosen amount sits between two arrow icons from hbImg, its left and right halves
            // of 7 px each.
            drawY += 20;
            g.drawString(String.valueOf(amount), xhalfOffset
                    + 240 / 2 - 33, drawY, 17);
            setClipRect(g, xhalfOffset + 60, drawY, 7, 16);
            g.drawImage(hbImg, xhalfOffset + 60, drawY - 2, 20);
            setClipRect(g, xhalfOffset + 105, drawY, 7, 16);
            g.drawImage(hbImg, xhalfOffset + 105 - 7, drawY - 2, 20);
        } else if (mode == 37) {
            // Worker assignment: gold and stone rows with arrow icons. The cursor selects the row
            // and left/right in moveCursor move workers; the arrow at 65 + cursor * 20 lines up
            // with the two rows.
            drawTextPanel(g, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            g.setColor(0xc69e6b);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            g.drawString(new StringBuffer().append("\u5171\u6709").append(countUnits(0)).append("\u4e2a").append(unitNames[0]).toString(), drawX, drawY, 20);
            drawY += 20;
            g.drawString(new StringBuffer().append("\u5f85\u547d\uff1a").append(freeUnits - pendingEnemyAmount).append("\u4e2a").toString(), drawX, drawY, 20);
            drawY += 20;
            g.drawString("\u91c7\u91d1\uff1a", drawX, drawY, 20);
            g.drawString(String.valueOf(goldWorkers), drawX + 76, drawY, 17);
            setClipRect(g, drawX + 46, drawY, 7, 16);
            g.drawImage(hbImg, drawX + 46, drawY, 20);
            setClipRect(g, drawX + 99, drawY, 7, 16);
            g.drawImage(hbImg, drawX + 99 - 7, drawY, 20);
            drawY += 20;
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            g.drawString("\u91c7\u77f3\uff1a", drawX, drawY, 20);
            g.drawString(String.valueOf(stoneWorkers), drawX + 76, drawY, 17);
            setClipRect(g, drawX + 46, drawY, 7, 16);
            g.drawImage(hbImg, drawX + 46, drawY, 20);
            setClipRect(g, drawX + 99, drawY, 7, 16);
            g.drawImage(hbImg, drawX + 99 - 7, drawY, 20);
            drawY += 20;
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            g.drawString(new StringBuffer().append("\u5efa\u8bbe\uff1a").append(buildingsBuilt).append("\u4e2a").toString(), drawX, drawY, 20);
            drawY = 65 + cursor * 20;
            setClipRect(g, xhalfOffset + 6, drawY, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 6 - 28, drawY, 20);
        } else if (mode == 38) {
            // Build list of the five buildable types (rows 2 to 6 of the tables), 37 px apart; the
            // arrow starts at 29 to line up with the icons.
            drawTextPanel(g, "BAR", 1, 0);
            drawX = 20;
            drawY = 20;
            g.setColor(0xc69e6b);
            for (tmpI = 0; tmpI < 5; tmpI++) {
                setClipRect(g, drawX, drawY, 32, 32);
                g.drawImage(buildImg, drawX - (tmpI + 2) * 32, drawY, 20);
                setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
                g.drawString(buildingNames[tmpI + 2][0], drawX + 34, drawY, 20);
                g.drawString(new StringBuffer().append("\u91d1:").append(buildingCosts[tmpI
                        + 2][0]).append(" \u77f3:").append(buildingCosts[tmpI
                        + 2][1]).toString(), drawX + 40, drawY + 17, 20);
                drawY += 37;
            }
            drawY = 29 + cursor * 37;
            setClipRect(g, xhalfOffset + 3, drawY, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 3 - 28, drawY, 20);
        } else if (mode == 24 || mode == 25) {
            // 3x3 region map of 59x70 cells over mapImg. Unexplored regions (<= 0) are blacked
            // out, the start region (1) gets a red marker and a discovered base (2) a magenta one,
            // and explored regions (10) show plain. The cursor cell blinks yellow.
            g.drawImage(mapImg, xhalfOffset, yhalfOffset, 20);
            tileX = xhalfOffset;
            tileY = yhalfOffset;
            drawX = tileX;
            drawY = tileY;
            tmpJ = 0;
            g.setColor(0);
            for (tmpI = 0; tmpI < 9; tmpI++) {
                if (regions[tmpI] <= 0) {
                    g.fillRect(drawX, drawY, 59, 70);
                } else if (regions[tmpI] < 3) {
                    g.setColor(regions[tmpI] == 1 ? 0xff0000 : 0xff00ff);
                    g.fillRect(drawX + 25, drawY + 30, 10, 10);
                }
                if (cursor == tmpI && (frameCount & 3) < 2) {
                    targetX = tileX + tmpI % 3 * 59;
                    targetY = tileY + tmpI / 3 * 70;
                    g.setColor(0xffff00);
                    g.fillRect(targetX, targetY, 59, 4);
                    g.fillRect(targetX, targetY, 4, 70);
                    g.fillRect(targetX, targetY + 70 - 4, 59, 4);
                    g.fillRect(targetX + 59 - 4, targetY, 4, 70);
                }
                g.setColor(0);
                tmpJ++;
                if (tmpJ >= 3) {
                    tmpJ = 0;
                    drawX = tileX;
                    drawY += 70;
                } else {
                    drawX += 59;
                }
            }
        } else if (mode == 23) {
            // Army list: ready soldiers per type, that is unitCounts minus those still training.
            drawTextPanel(g, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            g.setColor(0xc69e6b);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            for (tmpI = 0; tmpI < 4; tmpI++) {
                g.drawString(new StringBuffer().append(unitNames[tmpI + 1]).append(": ").append(unitCounts[tmpI]
                        - trainCount[tmpI]).toString(), drawX, drawY, 20);
                drawY += 20;
            }
            drawY = 25 + cursor * 20;
            setClipRect(g, xhalfOffset + 3, drawY, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 3 - 28, drawY, 20);
            setClipRect(g, 0, 0, width, height);
        } else if (mode == 11) {
            // Recruit list for army types 1 and 2 with attack, defence and price; mode 13 shows
            // types 3 and 4 the same way.
            drawTextPanel(g, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            g.setColor(0xc69e6b);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            for (tmpI = 0; tmpI < 2; tmpI++) {
                g.drawString(unitNames[tmpI + 1], drawX, drawY, 20);
                g.drawString(new StringBuffer().append("\u653b:").append(unitStats[tmpI + 1][0]).append(" \u9632:").append(unitStats[tmpI + 1][1]).toString(), drawX + 40, drawY + 18, 20);
                g.drawString(new StringBuffer().append("\u91d1:").append(unitStats[tmpI + 1][2]).append(" \u77f3:").append(unitStats[tmpI + 1][3]).toString(), drawX + 40, drawY + 36, 20);
                drawY += 56;
            }
            drawY = 32 + cursor * 56;
            setClipRect(g, xhalfOffset + 3, drawY, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 3 - 28, drawY, 20);
            setClipRect(g, 0, 0, width, height);
        } else if (mode == 12) {
            // Research list with icon, name and price for each tech.
            drawTextPanel(g, "BAR", 1, 0);
            drawX = 20;
            drawY = 20;
            g.setColor(0xc69e6b);
            for (tmpI = 0; tmpI < 4; tmpI++) {
                setClipRect(g, drawX, drawY, 25, 25);
                g.drawImage(techImg, drawX - tmpI * 25, drawY, 20);
                setClipRect(g, xhalfOffset, yhalfOffset, 240,
                        320);
                g.drawString(techNames[tmpI][0], drawX + 30, drawY + 8, 20);
                g.drawString(new StringBuffer().append("\u91d1:").append(techCosts[tmpI][0]).append(" \u77f3:").append(techCosts[tmpI][1]).toString(), drawX + 40, drawY + 26, 20);
                drawY += 43;
            }
            drawY = 28 + cursor * 43;
            setClipRect(g, xhalfOffset + 3, drawY, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 3 - 28, drawY, 20);
            setClipRect(g, 0, 0, width, height);
        } else if (mode == 13) {
            drawTextPanel(g, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            g.setColor(0xc69e6b);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            for (tmpI = 0; tmpI < 2; tmpI++) {
                g.drawString(unitNames[tmpI + 3], drawX, drawY, 20);
                g.drawString(new StringBuffer().append("\u653b:").append(unitStats[tmpI + 3][0]).append(" \u9632:").append(unitStats[tmpI + 3][1]).toString(), drawX + 40, drawY + 18, 20);
                g.drawString(new StringBuffer().append("\u91d1:").append(unitStats[tmpI + 3][2]).append(" \u77f3:").append(unitStats[tmpI + 3][3]).toString(), drawX + 40, drawY + 36, 20);
                drawY += 56;
            }
            drawY = 32 + cursor * 56;
            setClipRect(g, xhalfOffset + 3, drawY, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 3 - 28, drawY, 20);
            setClipRect(g, 0, 0, width, height);
        } else if (mode == 14) {
            // House information: the count of finished houses and the population limit that
            // follows from it.
            drawTextPanel(g, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            g.setColor(0xc69e6b);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            g.drawString("\u72b6\u6001", drawX, drawY, 20);
            drawY += 20;
            g.drawString(new StringBuffer().append("\u73b0\u6709\u623f\u5b50:").append(countHouses()).append("\u4e2a").toString(), drawX, drawY, 20);
            drawY += 20;
            g.drawString(new StringBuffer().append("\u4eba\u53e3\u4e0a\u9650:").append(getPopulationLimit()).toString(), drawX, drawY, 20);
            drawY += 20;
            g.drawString("\u6bcf\u589e\u52a0\u4e00\u4e2a\u623f\u5b50", drawX, drawY, 20);
            drawY += 20;
            g.drawString("\u4eba\u53e3\u4e0a\u9650\uff0b10", drawX, drawY, 20);
            drawY += 20;
            g.drawString("\u6700\u591a\u5efa9\u4e2a\u623f\u5b50", drawX, drawY, 20);
            setClipRect(g, 0, 0, width, height);
        } else if (mode == 41 || mode == 44) {
            // Message panel listing the messages lines; mode 41 starts lower than mode 44.
            g.drawImage(panelImg, xhalfOffset + 6, yhalfOffset + 34, 20);
            tileX = xhalfOffset + 25;
            if (mode == 41) {
                tileY = yhalfOffset + 70;
            } else {
                tileY = yhalfOffset + 46;
            }
            g.setColor(0xffffff);
            for (tmpI = 0; tmpI < messages.size(); tmpI++) {
                g.drawString(messages.elementAt(tmpI).toString(), tileX, tileY, 20);
                tileY += fontHeight;
            }
            setClipRect(g, xhalfOffset + 5, yhalfOffset + 320 - 20, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 5, yhalfOffset + 320 - 20, 20);
            setClipRect(g, xhalfOffset + 240 - 20, yhalfOffset + 320 - 20, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 240 - 20 - 14, yhalfOffset + 320 - 20, 20);
        } else if (mode > 50 && mode <= 57) {
            // Battle modes 51 to 57: the 4x4 grid of 40 px cells with stacks and their counts,
            // then the health totals and any projectile, explosion or result banner.
            g.drawImage(bg, xhalfOffset, yhalfOffset, 20);
            tmpK = 40;
            drawY = yhalfOffset + 30;
            drawX = xhalfOffset + 8;
            tileY = drawY;
            for (tmpJ = 0; tmpJ < 4; tmpJ++) {
                tileX = drawX;
                for (tmpI = 0; tmpI < 4; tmpI++) {
                    // In the player's turn the acting stack is framed yellow and the cursor blinks
                    // green.
                    if (mode == 51) {
                        if (selectedCol == tmpI && selectedRow == tmpJ) {
                            g.setColor(0xffff00);
                            g.fillRect(tileX, tileY, 40, 4);
                            g.fillRect(tileX, tileY, 4, 40);
                            g.fillRect(tileX, tileY + 40 - 4, 40, 4);
                            g.fillRect(tileX + 40 - 4, tileY, 4, 40);
                        }
                        if (manGridX == tmpI && manGridY == tmpJ && (frameCount & 3) < 2) {
                            g.setColor(0x00ff00);
                            g.fillRect(tileX, tileY, 40, 4);
                            g.fillRect(tileX, tileY, 4, 40);
                            g.fillRect(tileX, tileY + 40 - 4, 40, 4);
                            g.fillRect(tileX + 40 - 4, tileY, 4, 40);
                        }
                    }
                    if (unitGrid[tmpJ][tmpI] != 0) {
                        // 1: walking, 2: melee strike, 3: ranged shot
                        int frame = 0;
                        int x = tileX;
                        int y = tileY;
                        // Walking (mode 56): the moving stack is drawn shifted by autoAttack
                        // pixels toward its destination, so after the 40 px move it sits on the
                        // new cell.
                        if (mode == 56) {
                            if (lastHitter == 0 && selectedCol == tmpI && selectedRow == tmpJ) {
                                if (selectedRow == manGridY) {
                                    if (selectedCol > manGridX) {
                                        x -= autoAttack;
                                    } else {
                                        x += autoAttack;
                                    }
                                } else if (selectedRow > manGridY) {
                                    y -= autoAttack;
                                } else {
                                    y += autoAttack;
                                }
                                frame = 1;
                            } else if (lastHitter == 1 && enemyCol == tmpI
                                    && enemyRow == tmpJ) {
                                if (enemyRow == targetRow) {
                                    if (enemyCol > targetCol) {
                                        x -= autoAttack;
                                    } else {
                                        x += autoAttack;
                                    }
                                } else if (enemyRow > targetRow) {
                                    y -= autoAttack;
                                } else {
                                    y += autoAttack;
                                }
                                frame = 1;
                            }
                        } else if (mode == 57) {
                            if (lastHitter == 0 && selectedCol == tmpI && selectedRow == tmpJ) {
                                frame = 2;
                            } else if (lastHitter == 1 && enemyCol == tmpI
                                    && enemyRow == tmpJ) {
                                frame = 2;
                            }
                        } else if (mode == 52) {
                            if (lastHitter == 0 && selectedCol == tmpI && selectedRow == tmpJ) {
                                frame = 3;
                            } else if (lastHitter == 1 && enemyCol == tmpI
                                    && enemyRow == tmpJ) {
                                frame = 3;
                            }
                        }
                        setClipRect(g, x + 10, y, 40, 40);
                        // Sprite column: 120 px per type, plus 40 for the second walk frame, plus
                        // 80 for the strike frame (alternating with autoAttack parity) and for the
                        // shooting frame. Enemy stacks use the lower half of the sheet, hence y -
                        // 40.
                        g.drawImage(boatImg,
                                x
                                + 10
                                - (Math.abs(unitGrid[tmpJ][tmpI]) - 1)
                                * 120
                                - (frame == 1 && (frameCount & 3) > 1 ? 40 : 0)
                                - ((frame == 2 && (autoAttack & 1) > 0) || frame == 3 ? 80 : 0),
                                y - (unitGrid[tmpJ][tmpI] < 0 ? 40 : 0), 20);
                        // Soldier count below the sprite, right-aligned to x + 28.
                        if (unitGrid[tmpJ][tmpI] > 0) {
                            drawNumber(g, unitCounts[unitGrid[tmpJ][tmpI] - 1], x + 28, y + 32, false);
                        } else {
                            drawNumber(g, enemyCounts[-unitGrid[tmpJ][tmpI]
                                    - 1], x + 28, y + 32, false);
                        }
                    }
                    tileX += 40;
                }
                tileY += 40;
            }
            g.setColor(0);
            g.fillRect(xhalfOffset, yhalfOffset, 240, 27);
            // Top bar: total player and enemy hit points, the sums of unitHealth and enemyHealth.
            drawNumber(g, totalGoldWorkers(), xhalfOffset + 35, yhalfOffset + 8, true);
            drawNumber(g, totalStoneWorkers(), xhalfOffset + 120, yhalfOffset + 8, true);
            // The projectile position is interpolated between shooter and target in quarters:
            // start + (target - start) * autoAttack / 4, plus 20 to centre it. Example: shooter x
            // 8, target x 88 and autoAttack 2 give 68.
            if (mode == 52) {
                if (lastHitter == 0) {
                    targetX = drawX + manGridX * 40;
                    drawX += selectedCol * 40;
                    targetY = drawY + manGridY * 40;
                    drawY += selectedRow * 40;
                } else {
                    targetX = drawX + targetCol * 40;
                    drawX += enemyCol * 40;
                    targetY = drawY + targetRow * 40;
                    drawY += enemyRow * 40;
                }
                tileX = drawX + (targetX - drawX) * autoAttack / 4 + 20;
                tileY = drawY + (targetY - drawY) * autoAttack / 4 + 20;
                setClipRect(g, tileX, tileY, 9, 5);
                g.drawImage(sandanImg, tileX, tileY, 20);
            } else if (mode == 53) {
                // Explosion: four 30 px frames on the struck cell, chosen by autoAttack.
                if (autoAttack < 4) {
                    if (lastHitter == 0) {
                        targetX = drawX + manGridX * 40 + 5;
                        targetY = drawY + manGridY * 40 + 10;
                    } else {
                        targetX = drawX + targetCol * 40 + 5;
                        targetY = drawY + targetRow * 40 + 10;
                    }
                    setClipRect(g, targetX, targetY, 30, 30);
                    g.drawImage(pboomImg,
                            targetX
                            - (autoAttack * 30),
                            targetY, 20);
                }
            } else if (mode == 55) {
                // Result banner from fontImg: frame 0 when the player made the last hit (won),
                // frame 1 otherwise.
                setClipRect(g, xhalfOffset + 54 - 30, yhalfOffset + 55, 131, 31);
                g
                        .drawImage(fontImg,
                                xhalfOffset
                                + 54
                                - (lastHitter == 0 ? 0
                                : 131) - 30,
                                yhalfOffset + 55, 20);
            }
        } else if (mode == 59) {
            // Battle paused by the right soft key; any key resumes it through startWaiting.
            g.setColor(0);
            g.fillRect(xhalfOffset, yhalfOffset, 240, 320);
            g.setColor(0xffffff);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", (240 - Font
                    .getFont(Font.FONT_STATIC_TEXT)
                    .stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")) / 2,
                    yhalfOffset + 160, 17);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Sum of the player's hit points over all four types; 0 means the player's army is gone.
     */
    private static int totalGoldWorkers() {
        int s = 0;
        for (int i = 0; i < 4; i++) {
            s += unitHealth[i];
        }
        return s;
    }

    /**
     * Sum of the enemy's hit points over all four types; 0 means the enemy army is gone.
     */
    private static int totalStoneWorkers() {
        int s = 0;
        for (int i = 0; i < 4; i++) {
            s += enemyHealth[i];
        }
        return s;
    }

    /**
     * Player soldiers left in type unitIdx: hit points divided by the type's defence, rounded up.
     * Example: defence 550 with health 1200 gives (1200 + 549) / 550 = 3, and health 0 gives 0.
     * The unitStats row is unitIdx + 1 because row 0 is the peasant.
     */
    private static int goldWorkersNeeded(int unitIdx) {
        if (unitCounts[unitIdx] <= 0) {
            return 0;
        }
        return (unitHealth[unitIdx] + unitStats[unitIdx + 1][1] - 1) / unitStats[unitIdx + 1][1];
    }

    /**
     * The same rounding for the enemy stack of the given type.
     */
    private static int stoneWorkersNeeded(int unitIdx) {
        if (enemyCounts[unitIdx] <= 0) {
            return 0;
        }
        return (enemyHealth[unitIdx] + unitStats[unitIdx + 1][1] - 1) / unitStats[unitIdx + 1][1];
    }

    /**
     * Game loop, run by one thread at a time. It returns and sets SMIDlet.ready as soon as it sees
     * paused, so showNotify can start a fresh thread. Each pass handles the current state,
     * repaints and waits for paint, ticks the game timers while in state 40, then sleeps the rest
     * of frameDelay.
     */
    public void run() {
        while (true) {
            if (paused) {
                SMIDlet.ready = true;
                return;
            }
            frameStart = System.currentTimeMillis();
            switch (state) {
                // Boot. The first pass only holds the first logo for 700 ms. The second allocates
                // all game arrays and creates the generator, commands and sounds, then loads
                // settings over the defaults set just before and switches to the second logo.
                case 0:
                    if (prevState != 0) {
                        prevState = 0;
                        frameDelay = 700;
                        break;
                    }
                    map = new int[5][5];
                    unitGrid = new int[4][4];
                    regions = new int[9];
                    researched = new int[4];
                    unitCounts = new int[4];
                    unitHealth = new int[4];
                    enemyCounts = new int[4];
                    enemyHealth = new int[4];
                    levels = new byte[10];
                    gScore = 0;
                    // maxRows: the lines of height fontHeight + 1 that fit below a title row of
                    // fontHeight + 20; fontHeight 12 gives 288 / 13 = 22.
                    maxRows = (320 - (fontHeight + 20)) / (fontHeight + 1);
                    keyCode = 0;
                    needRedraw = false;
                    buttonName = -1;
                    playerId = "13";
                    clipX = xhalfOffset;
                    clipY = yhalfOffset;
                    clipW = 240;
                    clipH = 320;
                    cursor = 0;
                    menuLength = mainMenu.length;
                    generator = new Random();
                    ok = new Command("\u786e\u5b9a", Command.OK, 1);
                    cancel = new Command("\u8fd4\u56de", Command.BACK, 1);
                    initSounds();
                    state = 1;
                    amount = 0;
                    // Defaults are set before loadSettings so they stay in force when no settings
                    // record exists.
                    saveFlagB = true;
                    saveSoundFlag = true;
                    soundOn = true;
                    loadSettings();
                    bg = null;
                    bg = loadPicture("/logo_2.png");
                    frameDelay = 1000;
                    break;
                // Second logo for one pass; states 201 and 100 then load the sprites.
                case 1:
                    state = 201;
                    frameDelay = 1000;
                    break;
                // Title: state 2 sets prevState so state 3 knows it was just entered and arms
                // waitingInput. Any key clears it in keyPressed, and state 3 then opens the main
                // menu.
                case 2:
                    prevState = 2;
                    frameDelay = 1;
                    state = 3;
                    break;
                case 3:
                    frameDelay = 200;
                    if (prevState == 2) {
                        waitingInput = true;
                    } else if (!waitingInput) {
                        state = 20;
                        menuLength = mainMenu.length;
                        cursor = 0;
                        frameDelay = 1;
                    }
                    prevState = 3;
                    break;
                // Scrolling text: scrollY grows 1 px every 100 ms, plus 3 px for each down press
                // and each frame down is held. It ends once the text has risen 75 px past its last
                // line, or in state 16 also on the right soft key. Example: 10 lines at fontHeight
                // 12 end at scrollY 205.
                case 16:
                case 4:
                    prevState = state;
                    if (pendingKey == 2 || heldKey == 2) {
                        scrollY += 3;
                        pendingKey = 0;
                    }
                    frameDelay = 100;
                    scrollY++;
                    if (scrollY - 75 < messages.size() * (fontHeight + 1) && (state != 16 || keyCode != -7)) {
                        break;
                    }
                    // State 16 (the intro prompt) returns to its caller. State 4 (the ending
                    // credits) saves settings and asks for the phone number in a TextBox, moving
                    // to state 14, where the loop idles until commandAction.
                    if (state == 16) {
                        state = returnState;
                        waitingInput = false;
                    } else {
                        bg = null;
                        bg = loadPicture("/end1.png");
                        saveSettings();
                        inBattle = false;
                        phoneInput = new TextBox("\u8f93\u5165\u624b\u673a\u53f7\u7801", playerId, 11, TextField.ANY);
                        phoneInput.addCommand(ok);
                        phoneInput.addCommand(cancel);
                        phoneInput.setCommandListener(this);
                        SMIDlet.display.setCurrent(phoneInput);
                        state = 14;
                    }
                    frameDelay = 1;
                    scrollY = 0;
                    keyCode = 0;
                    break;
                case 5:
                    inBattle = false;
                    bg = null;
                    bg = loadPicture("/title.png");
                    startWaiting(-1, 2);
                    break;
                // Waiting screens: 17 is the paged message, 18 the panel, 19 a plain wait, plus 9.
                // The first frame only arms waitingInput. Later frames count down the timer and
                // let 9 and 17 scroll by line, leaving when the timer reaches 0 or a key has
                // cleared waitingInput.
                case 17:
                case 18:
                case 9:
                case 19:
                    frameDelay = 100;
                    if (prevState != state) {
                        waitingInput = true;
                        prevState = state;
                        break;
                    }
                    // A timer of -1 never reaches 0, so those screens need a key.
                    if (messageTimer > 0 && state >= 17) {
                        messageTimer--;
                    }
                    if (state <= 17) {
                        tmpK = 0;
                        if (pendingKey != 0) {
                            tmpK = pendingKey;
                            pendingKey = 0;
                            keyToggle = 0;
                        } else if (heldKey != 0) {
                            // keyToggle alternates 1, 0, 1 and a held key acts only on 0, so a
                            // held direction scrolls one line every other 100 ms frame.
                            keyToggle = keyToggle + 1 & 1;
                            if (keyToggle == 0) {
                                tmpK = heldKey;
                            }
                        }
                        // Scrolling down stops once the last page is shown: first line plus rows
                        // per page must stay below the line count, which is a fixed 10 for state
                        // 9.
                        if (tmpK < 0) {
                            if (scrollY > 0) {
                                scrollY--;
                            }
                        } else if (tmpK > 0 && scrollY + (state == 8 ? maxRows - 1
                                : maxRows) < (state == 9 ? 10
                                : messages.size())) {
                            scrollY++;
                        }
                    }
                    // State 9 picks its exit from buttonName instead of returnState.
                    if ((state >= 17 && messageTimer == 0) || !waitingInput) {
                        if (state == 9) {
                            if (buttonName < 0) {
                                state = 24;
                            } else {
                                buttonName = -1;
                                state = 2;
                            }
                        } else {
                            state = returnState;
                        }
                        waitingInput = false;
                        frameDelay = 1;
                        keyCode = 0;
                    }
                    break;
                // Waiting for the TextBox. The canvas is not on screen, so these states also skip
                // the repaint handshake below.
                case 11:
                case 14:
                    frameDelay = 120;
                    prevState = state;
                    break;
                // Intro text before a new game, then state 13.
                case 12:
                    tmpK = 0;
                    showPrompt("\u6211\u4eec\u6ce2\u65af\u6218\u58eb,\u5929\u4e0b\u65e0\u654c,\u6211\u4eec\u4e0d\u4f46\u8981\u5f81\u670d\u8fd9\u4e2a\u5927\u571f\u5730,\u5e76\u4e14\u8981\u8d70\u7684\u66f4\u8fdc,\u5f97\u5230\u66f4\u591a\u7684\u571f\u5730!\u6218\u80dc\u6bcf\u4e00\u4e2a\u654c\u4eba,\u8ba9\u4ed6\u4eec\u81e3\u670d\u5728\u6211\u4eec\u6ce2\u65af\u52c7\u58eb\u7684\u811a\u4e0b!", 13);
                    break;
                // Resets the game data for the chosen difficulty, loads the in-game images and
                // enters the town view.
                case 13:
                    newGame();
                    enterGame();
                    frameDelay = 1;
                    mode = 0;
                    state = 40;
                    break;
                // Menus: handleMenuSelect takes input every 120 ms.
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    frameDelay = 120;
                    prevState = state;
                    handleMenuSelect();
                    break;
                // In-game: every 130 ms unless a mode sets its own frameDelay (battle modes use 70
                // or 1, transitions 30).
                case 40:
                    frameDelay = 130;
                    prevState = 40;
                    updateState();
                    break;
                // Score upload: a blocking HTTP request on the loop thread with the score and
                // player id as query parameters. The reply text, or a fixed text on failure, is
                // shown, and the title follows.
                case 61:
                    String page;
                    try {
                        page = fetchUrl(new StringBuffer().append("http://upload.example/weiqi/upload.jsp?score=").append(gScore).append("&mobileid=").append(playerId).toString());
                    } catch (IOException ex) {
                        page = null;
                    }
                    if (page == null) {
                        page = "\u4e0a\u4f20\u5931\u8d25";
                    }
                    // prevState 61 differs from state 17, so the message state arms waitingInput
                    // on its first frame.
                    prevState = 61;
                    showMessage("\u4e0a\u4f20\u5f97\u5206", page, -1, 2);
                    break;
                // Loading. The first visit loads the sprite sheets with progress repaints and
                // waits a second; the next pass loads the title image and goes to state 2.
                case 100:
                    if (prevState != 100) {
                        loadImages();
                        System.gc();
                        repaintAndWait((byte) 100);
                        prevState = 100;
                        frameDelay = 1000;
                        break;
                    }
                    bg = null;
                    bg = loadPicture("/title.png");
                    state = 2;
                    frameDelay = 1;
                    break;
                case 201:
                    frameDelay = 1;
                    state = 100;
                    prevState = 1;
                    break;
                default:
                    break;
            }
            // Handshake with paint: repaintPending is cleared at the end of paint, so the loop
            // does not change state while a frame is drawn.
            if (state != 11 && state != 14) {
                repaintPending = true;
                repaint();
                serviceRepaints();
                while (repaintPending) {
                }
            }
            // advance the building, research, recruiting and raid timers
            if (state == 40 && !timersPaused) {
                // A construction finishes when its elapsed time reaches the slot's duration. The
                // slot becomes 2, damageCell turns the map code positive and returns the builder,
                // and an open progress overlay closes.
                for (int i = 0; i < buildDurations.length; i++) {
                    if (buildRemaining[i] == 1) {
                        buildNow[i] = System.currentTimeMillis();
                        if (buildNow[i] - buildStart[i] >= buildDurations[i] && !timersPaused) {
                            buildStart[i] = 0L;
                            buildNow[i] = 0L;
                            buildRemaining[i] = 2;
                            damageCell(-(i + 2));
                            if (mode == 100) {
                                mode = 0;
                            }
                        }
                    }
                }
                // Research ends silently. researched[] was already set when it started, so its
                // effect applied from the start.
                if (techTarget > 0) {
                    techNow = System.currentTimeMillis();
                    if (techNow - techStart >= techDurations[techTarget - 1] && !timersPaused) {
                        if (mode == 102) {
                            mode = 12;
                        }
                        techStart = 0L;
                        techNow = 0L;
                        techTarget = 0;
                    }
                }
                // Peasant queue: every 5000 ms one queued peasant becomes usable. The timer
                // restarts only while more than one remains; after the last one, the next pass
                // finds the queue empty and resets the timer to 0.
                if (shipStart != 0L) {
                    shipNow = System.currentTimeMillis();
                    if (shipNow - shipStart >= 5000L && !timersPaused) {
                        if (pendingEnemyAmount >= 1) {
                            if (pendingEnemyAmount > 1) {
                                shipStart = System.currentTimeMillis();
                            }
                            pendingEnemyAmount--;
                            if (pendingEnemyAmount <= 0) {
                                pendingEnemyAmount = 0;
                            }
                        } else {
                            shipStart = 0L;
                            shipNow = 0L;
                        }
                    }
                }
                // Army queues work the same way per type, with the per-soldier time from
                // attackDurations; three queued soldiers of type 2 take 45 s.
                for (int i = 0; i < attackDurations.length; i++) {
                    if (attackStart[i] != 0L) {
                        attackNow[i] = System.currentTimeMillis();
                        if (attackNow[i] - attackStart[i] >= attackDurations[i] && !timersPaused) {
                            if (trainCount[i] >= 1) {
                                if (trainCount[i] > 1) {
                                    attackStart[i] = System.currentTimeMillis();
                                }
                                trainCount[i]--;
                                if (trainCount[i] <= 0) {
                                    trainCount[i] = 0;
                                }
                            } else {
                                attackStart[i] = 0L;
                                attackNow[i] = 0L;
                            }
                        }
                    }
                }
                // Out of battle only; the raid clock starts on the first tick after it was reset
                // to 0.
                if (mode < 50) {
                    if (ceasefireStart == 0L) {
                        ceasefireStart = System.currentTimeMillis();
                    }
                    ceasefireNow = System.currentTimeMillis();
                    // After 200000 ms (200 s) outside battle, a raid comes. With no trained
                    // soldiers (unitCounts minus trainCount summed to 0), the game goes straight
                    // to the loss screen (mode 101). Otherwise battle mode 50 starts with
                    // raidPending set so it builds a small enemy force.
                    if (ceasefireNow - ceasefireStart >= 200000L && !timersPaused) {
                        if (countPendingRecruits() <= 0) {
                            inBattle = false;
                            playSound(-1);
                            mode = 101;
                            bg = null;
                            System.gc();
                            bg = loadPicture("/end1.png");
                        } else {
                            mode = 50;
                            raidPending = true;
                            // The panel returns to the current state, 40, and mode 50 sets up the
                            // armies on the next pass.
                            showPanel("\u6709\u654c\u4eba\u5077\u88ad\uff0c\u8fdb\u5165\u6218\u6597\u4e2d\u3002\u3002\u3002\u3002", 3000, state);
                        }
                        ceasefireStart = 0L;
                        ceasefireNow = 0L;
                    }
                }
                // The gold walker moves 2 px per frame between x = 6 and the town-centre column,
                // and pays goldWorkers * 100 when it turns at the town end. Gold is capped at
                // 9999999 and kept at 0 or more: 3 workers at 9999900 add 99. There is no income
                // during the assignment screen or a transition.
                if (goldWorkers > 0 && mode != 37 && transitionFrames == 0) {
                    goldWalkerX += goldWalkerDir * 2;
                    if (goldWalkerX >= 12 + townColumn * 32 || goldWalkerX <= 6) {
                        goldWalkerDir = -goldWalkerDir;
                        if (goldWalkerDir < 0) {
                            goldGain = 0;
                            goldGain = goldWorkers * 100;
                            if (goldGain + gold > 9999999) {
                                goldGain = 9999999 - gold;
                            } else if (goldGain + gold < 0) {
                                goldGain = -gold;
                            }
                            gold += goldGain;
                        }
                    }
                }
                // The stone walker runs between x = 98 (plus offset) and 145 and pays stoneWorkers
                // * 100 when it turns right at the left end, with the same clamping.
                if (stoneWorkers > 0 && mode != 37 && transitionFrames == 0) {
                    stoneWalkerX += stoneWalkerDir * 2;
                    if (stoneWalkerX <= xhalfOffset + 98 || stoneWalkerX >= 145) {
                        stoneWalkerDir = -stoneWalkerDir;
                        if (stoneWalkerDir > 0) {
                            stoneGain = 0;
                            stoneGain = stoneWorkers * 100;
                            if (stoneGain + stone > 9999999) {
                                stoneGain = 9999999 - stone;
                            } else if (stoneGain + stone < 0) {
                                stoneGain = -stone;
                            }
                            stone += stoneGain;
                        }
                    }
                }
            }
            // Sleeps out the rest of the frame: frameDelay 130 with 30 ms of work sleeps 100 ms,
            // and a pass longer than frameDelay does not sleep.
            frameElapsed = System.currentTimeMillis() - frameStart;
            if (frameElapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameElapsed);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * One frame of input for menu states 20 to 24. The right soft key (-7) goes back, directions
     * move the cursor with wrap-around, and fire, 5 or the left soft key (-6) act on the entry
     * under the cursor. keyCode is cleared at the end so each press acts once.
     */
    private void handleMenuSelect() {
        if (keyCode == -7) {
            switch (state) {
                case 20:
                    state = 2;
                    break;
                case 21:
                    state = 20;
                    cursor = 0;
                    menuLength = mainMenu.length;
                    break;
                case 22:
                    resumeTimers();
                    state = 40;
                    break;
                default:
                    break;
            }
        } else if (keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -5) {
            // pendingKey gives one immediate step; while the key stays held, the cursor moves
            // every second frame.
            tmpK = 0;
            if (pendingKey != 0) {
                tmpK = pendingKey;
                pendingKey = 0;
                keyToggle = 0;
            } else if (heldKey != 0) {
                keyToggle = keyToggle + 1 & 1;
                if (keyToggle == 0) {
                    tmpK = heldKey;
                }
            }
            if (tmpK < 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = menuLength - 1;
                }
            } else if (tmpK > 0) {
                cursor++;
                if (cursor >= menuLength) {
                    cursor = 0;
                }
            }
        } else {
            switch (state) {
                case 20:
                    switch (cursor) {
                        case 0:
                            menuLength = difficultyNames.length;
                            state = 21;
                            cursor = 0;
                            break;
                        case 1:
                            // A loaded save enters the game directly, and its timers continue from
                            // the loaded elapsed times.
                            if (loadGame()) {
                                enterGame();
                                state = 40;
                                timersPaused = false;
                                mode = 0;
                            } else {
                                showPanel("\u6ca1\u6709\u8fdb\u5ea6", 3000, state);
                            }
                            cursor = 0;
                            break;
                        // The sound toggle is saved at once; playSound reads soundOn on its next
                        // call.
                        case 2:
                            soundOn = !soundOn;
                            saveSettings();
                            break;
                        case 3:
                            showHelp();
                            break;
                        case 4:
                            showServiceInfo();
                            break;
                        case 5:
                            exitGame();
                            break;
                        default:
                            break;
                    }
                    break;
                // Difficulty comes from the cursor; state 12 shows the intro, and newGame applies
                // it in state 13.
                case 21:
                    difficulty = cursor;
                    state = 12;
                    break;
                case 22:
                    switch (cursor) {
                        case 0:
                            // Resumes only while a game is running; otherwise the entry does
                            // nothing.
                            if (inBattle) {
                                resumeTimers();
                                state = 40;
                            }
                            break;
                        case 1:
                            // Saving stores the progress record and, in the settings, a score
                            // computed without the date term (calcScore(1)). Timers resume, and
                            // the panel returns to the game.
                            if (saveGame()) {
                                gScore = calcScore(1);
                                saveSettings();
                                showPanel("\u4fdd\u5b58\u8fdb\u5ea6\u6210\u529f", 3000, 40);
                            } else {
                                showPanel("\u4fdd\u5b58\u8fdb\u5ea6\u5931\u8d25", -1, 40);
                            }
                            resumeTimers();
                            break;
                        case 2:
                            if (loadGame()) {
                                enterGame();
                                state = 40;
                                timersPaused = false;
                                mode = 0;
                            } else {
                                showPanel("\u6ca1\u6709\u8fdb\u5ea6", 3000, state);
                            }
                            cursor = 0;
                            break;
                        case 3:
                            soundOn = !soundOn;
                            saveSettings();
                            break;
                        case 4:
                            showHelp();
                            break;
                        case 5:
                            showServiceInfo();
                            break;
                        // Quits to the title without saving.
                        case 6:
                            inBattle = false;
                            state = 2;
                            bg = null;
                            bg = loadPicture("/title.png");
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        keyCode = 0;
    }

    /**
     * Random index from the absolute value of nextInt modulo bound; callers pass 2, 9, 15 and the
     * report count.
     */
    private static int randomInt(int bound) {
        return Math.abs(generator.nextInt()) % bound;
    }

    // a finished construction: the building becomes active and its builder is freed
    private static void damageCell(int code) {
        // Code -2 is slot 0, whose building has no map cell, so only its state changes. Other
        // codes flip the matching cells from -(slot + 2) to slot + 2, e.g. -7 to 7, and each flip
        // frees one builder.
        if (code == -2) {
            buildRemaining[0] = 2;
            buildingsBuilt--;
            freeUnits++;
        } else {
            for (tmpI = 0; tmpI < 5; tmpI++) {
                for (tmpJ = 0; tmpJ < 5; tmpJ++) {
                    if (map[tmpI][tmpJ] == code) {
                        map[tmpI][tmpJ] = -map[tmpI][tmpJ];
                        buildingsBuilt--;
                        freeUnits++;
                    }
                }
            }
        }
    }

    /**
     * Starts the 16-frame reveal: the view shrinks to the top-left quarter tile (60x80), and
     * updateState moves it one tile per 30 ms frame, left to right and top to bottom.
     */
    private static void startTransition() {
        transitionFrames = 0x10;
        clipX = xhalfOffset;
        clipY = yhalfOffset;
        clipW = 240 / 4;
        clipH = 320 / 4;
        frameDelay = 30;
    }

    /**
     * Advances the current mode by one frame, then routes the frame's key: the right soft key to
     * cancelAction, fire, 5 or the left soft key to confirmAction, and anything else to
     * moveCursor.
     */
    private void updateState() {
        // During a transition the tile index is 16 - transitionFrames, with column index % 4 and
        // row index / 4; 11 frames left gives index 5, the tile at (60, 80). Keys are dropped
        // until the transition ends.
        if (transitionFrames > 0) {
            transitionFrames--;
            if (transitionFrames == 0) {
                clipX = xhalfOffset;
                clipY = yhalfOffset;
                clipW = 240;
                clipH = 320;
            } else {
                // Tiles go on from index 1, because startTransition already set up tile 0.
                clipW = 240 / 4;
                clipH = 320 / 4;
                clipX = xhalfOffset + (0x10 - transitionFrames) % 4 * clipW;
                clipY = yhalfOffset + (0x10 - transitionFrames) / 4 * clipH;
            }
            frameDelay = 30;
            keyCode = 0;
            pendingKey = 0;
            keyToggle = 0;
            return;
        }
        switch (mode) {
            case 0:
            case 24:
            case 25:
            case 39:
                frameCount++;
                // It counts frames. Its low two bits drive blinking, with the cursor shown 2
                // frames in 4. Resetting near the int limit keeps it positive.
                if (frameCount > 0x3fffffff) {
                    frameCount = 0;
                }
                break;
            case 43:
                mode = 45;
                break;
            case 44:
                mode = 45;
                startWaiting(-1, 40);
                break;
            // Battle dispatcher, also entered after every player move. On a raid (raidPending) it
            // first builds both armies once. It then picks the next player type with units,
            // starting at amount.
            case 50:
                timersPaused = true;
                // Raid set-up mirrors the attack set-up in confirmAction, but with 1 or 2 enemies
                // per type and battleRegion -1. Soldiers still training are taken out of
                // unitCounts for the battle and added back in mode 55.
                if (raidPending) {
                    for (tmpI = 0; tmpI < 4; tmpI++) {
                        unitCounts[tmpI] -= trainCount[tmpI];
                        enemyCounts[tmpI] = 1 + randomInt(2);
                        enemyHealth[tmpI] = unitStats[tmpI + 1][1] * enemyCounts[tmpI];
                        unitHealth[tmpI] = unitStats[tmpI + 1][1] * unitCounts[tmpI];
                    }
                    for (tmpI = 0; tmpI < 4; tmpI++) {
                        if (unitCounts[tmpI] > 0) {
                            unitGrid[tmpI][0] = tmpI + 1;
                        } else {
                            unitGrid[tmpI][0] = 0;
                        }
                        unitGrid[tmpI][1] = 0;
                        unitGrid[tmpI][2] = 0;
                        if (enemyCounts[tmpI] > 0) {
                            unitGrid[tmpI][3] = -(tmpI + 1);
                        } else {
                            unitGrid[tmpI][3] = 0;
                        }
                    }
                    lastHitter = 0;
                    manGridX = 1;
                    manGridY = 0;
                    battleRegion = -1;
                    amount = 0;
                    enemyUnit = -1;
                    turnTimer = 0;
                    playSound(0);
                    raidPending = false;
                }
                frameDelay = 1;
                // Starting at amount, this picks the next player type with soldiers, wrapping
                // after index 3. Its cell, found by scanning the grid (tmpJ = 10 ends the outer
                // scan), becomes both the acting stack and the cursor, and the player's turn (51)
                // begins.
                for (;;) {
                    if (amount >= 4) {
                        amount = 0;
                    }
                    if (unitCounts[amount] > 0) {
                        for (tmpJ = 0; tmpJ < 4; tmpJ++) {
                            for (tmpI = 0; tmpI < 4; tmpI++) {
                                if (unitGrid[tmpJ][tmpI] == amount + 1) {
                                    selectedCol = tmpI;
                                    selectedRow = tmpJ;
                                    manGridX = selectedCol;
                                    manGridY = selectedRow;
                                    tmpJ = 10;
                                    break;
                                }
                            }
                        }
                        mode = 51;
                        break;
                    }
                    amount++;
                }
                break;
            // Player's turn: the cursor blinks and turnTimer counts frames. After 42 frames of 70
            // ms, about 2.9 s, one enemy acts (mode 58), with enemyUnit cycling from 0.
            case 51:
                frameDelay = 70;
                frameCount++;
                if (frameCount > 0x3fffffff) {
                    frameCount = 0;
                }
                turnTimer++;
                if (turnTimer >= 42) {
                    turnTimer = 0;
                    if (enemyUnit < 0) {
                        enemyUnit = 0;
                    } else {
                        enemyUnit++;
                    }
                    mode = 58;
                }
                break;
            // Projectile flight lasts until autoAttack reaches 5, then the explosion starts.
            case 52:
                frameDelay = 70;
                autoAttack++;
                if (autoAttack >= 5) {
                    autoAttack = 0;
                    mode = 53;
                }
                break;
            // After four explosion frames the hit is resolved.
            case 53:
                autoAttack++;
                if (autoAttack >= 4) {
                    autoAttack = 0;
                    // lastHitter 0 means the player fired or struck the cell under the cursor.
                    // lastHitter 1 means an enemy hit (targetCol, targetRow).
                    if (lastHitter == 0) {
                        tmpK = -unitGrid[manGridY][manGridX] - 1;
                        // Player damage is soldier count times attack: 3 of type 1 deal 3 * 400 =
                        // 1200, or 1440 with researched[2]. At 0 health the stack's cell is
                        // emptied, and its soldier count is recomputed either way.
                        int damage = unitCounts[amount] * unitStats[amount + 1][0];
                        if (researched[2] == 1) {
                            damage = damage * 12 / 10;
                        }
                        enemyHealth[tmpK] -= damage;
                        if (enemyHealth[tmpK] <= 0) {
                            enemyHealth[tmpK] = 0;
                            unitGrid[manGridY][manGridX] = 0;
                        }
                        enemyCounts[tmpK] = stoneWorkersNeeded(tmpK);
                        // When the enemy pool reaches 0, mode 55 sees lastHitter 0 and treats the
                        // battle as won.
                        if (totalStoneWorkers() <= 0) {
                            mode = 55;
                            break;
                        }
                        // The acting type has finished; mode 50 picks the next one.
                        amount++;
                        mode = 50;
                        break;
                    }
                    // Enemy damage on the target stack is count times attack, reduced with integer
                    // math under researched[3]: 700 * 10 / 12 = 583.
                    tmpK = unitGrid[targetRow][targetCol] - 1;
                    int damage = enemyCounts[enemyUnit] * unitStats[enemyUnit + 1][0];
                    if (researched[3] == 1) {
                        damage = damage * 10 / 12;
                    }
                    unitHealth[tmpK] -= damage;
                    if (unitHealth[tmpK] <= 0) {
                        unitHealth[tmpK] = 0;
                        unitGrid[targetRow][targetCol] = 0;
                    }
                    unitCounts[tmpK] = goldWorkersNeeded(tmpK);
                    if (totalGoldWorkers() <= 0) {
                        mode = 55;
                        break;
                    }
                    // If the acting player stack itself died, the next one is chosen; otherwise
                    // the player's turn continues.
                    if (unitHealth[tmpK] <= 0 && tmpK == amount) {
                        mode = 50;
                        break;
                    }
                    mode = 51;
                }
                break;
            // Battle end: stops the music, resets the raid clock, resumes all timers and returns
            // the soldiers in training to unitCounts.
            case 55:
                playSound(-1);
                mode = 0;
                ceasefireStart = ceasefireNow = 0L;
                resumeTimers();
                for (int i = 0; i < unitCounts.length; i++) {
                    if (unitCounts[i] > 0) {
                        unitCounts[i] += trainCount[i];
                    } else {
                        unitCounts[i] = trainCount[i];
                    }
                }
                // lastHitter shows who made the last hit. With 0 the player won: an attacked region
                // is cleared (a raid has none), and with no base left (2 or -2) the game goes to
                // the ending (mode 60). With 1 the player lost and returns to the title.
                if (lastHitter == 0) {
                    if (battleRegion >= 0) {
                        regions[battleRegion] = 10;
                    }
                    startTransition();
                    // battleRegion is reused here: set to 0, then to 1 when any enemy base (2 or
                    // -2) remains.
                    battleRegion = 0;
                    for (tmpI = 0; tmpI < 9; tmpI++) {
                        if (regions[tmpI] == 2 || regions[tmpI] == -2) {
                            battleRegion++;
                            break;
                        }
                    }
                    if (battleRegion == 0) {
                        bg = null;
                        System.gc();
                        bg = loadPicture("/end1.png");
                        mode = 60;
                    }
                    startWaiting(-1, 40);
                    break;
                }
                // Player lost: startWaiting replaces state 2 with the wait state 19, which then
                // leads to the title.
                inBattle = false;
                state = 2;
                bg = null;
                bg = loadPicture("/title.png");
                startWaiting(-1, 2);
                break;
            // Walk: 6 px per frame, so 7 frames to pass 40, after which the grid value moves to
            // the destination cell. A player move ends that type's action; an enemy move gives the
            // turn back to the player.
            case 56:
                frameCount++;
                if (frameCount > 0x3fffffff) {
                    frameCount = 0;
                }
                autoAttack += 6;
                if (autoAttack >= 40) {
                    autoAttack = 0;
                    if (lastHitter == 0) {
                        unitGrid[selectedRow][selectedCol] = 0;
                        unitGrid[manGridY][manGridX] = amount + 1;
                        amount++;
                        mode = 50;
                        break;
                    }
                    unitGrid[enemyRow][enemyCol] = 0;
                    unitGrid[targetRow][targetCol] = -(enemyUnit + 1);
                    mode = 51;
                }
                break;
            // Melee strike: four frames with the sprite alternating on autoAttack parity, then
            // mode 53 resolves the hit.
            case 57:
                autoAttack++;
                if (autoAttack >= 4) {
                    autoAttack = 0;
                    mode = 53;
                }
                break;
            case 58:
                // enemy turn: ranged units shoot, melee units approach or strike
                frameDelay = 1;
                // Finds the next enemy type with soldiers, starting at enemyUnit and wrapping
                // after index 3.
                for (;;) {
                    if (enemyUnit >= 4) {
                        enemyUnit = 0;
                    }
                    if (enemyCounts[enemyUnit] > 0) {
                        // Types with index 2 and 3 shoot; their target is the highest-index player
                        // type still alive, at any distance.
                        if (enemyUnit > 1) {
                            for (tmpJ = 0; tmpJ < 4; tmpJ++) {
                                for (tmpI = 0; tmpI < 4; tmpI++) {
                                    if (unitGrid[tmpJ][tmpI] == -enemyUnit - 1) {
                                        enemyCol = tmpI;
                                        enemyRow = tmpJ;
                                        tmpJ = 10;
                                        break;
                                    }
                                }
                            }
                            for (tmpI = 3; tmpI >= 0; tmpI--) {
                                if (unitCounts[tmpI] > 0) {
                                    tmpK = tmpI;
                                    break;
                                }
                            }
                            for (tmpJ = 0; tmpJ < 4; tmpJ++) {
                                for (tmpI = 0; tmpI < 4; tmpI++) {
                                    if (unitGrid[tmpJ][tmpI] == tmpK + 1) {
                                        targetCol = tmpI;
                                        targetRow = tmpJ;
                                        tmpJ = 10;
                                        break;
                                    }
                                }
                            }
                            lastHitter = 1;
                            autoAttack = 0;
                            mode = 52;
                            break;
                        }
                        for (tmpJ = 0; tmpJ < 4; tmpJ++) {
                            for (tmpI = 0; tmpI < 4; tmpI++) {
                                if (unitGrid[tmpJ][tmpI] == -enemyUnit - 1) {
                                    enemyCol = tmpI;
                                    enemyRow = tmpJ;
                                    tmpJ = 10;
                                    break;
                                }
                            }
                        }
                        // Melee: searches player stacks by Manhattan distance 1 to 6 from the
                        // enemy. For distance d and i = 0..d, the four offsets (±i, ±(d - i))
                        // cover every cell at that distance, and 0xff ends the search at the first
                        // hit.
                        for (tmpJ = 1; tmpJ < 7; tmpJ++) {
                            for (tmpI = 0; tmpI <= tmpJ; tmpI++) {
                                if (enemyCol - tmpI >= 0 && enemyRow - (tmpJ - tmpI) >= 0 && unitGrid[enemyRow - (tmpJ - tmpI)][enemyCol - tmpI] > 0) {
                                    targetCol = enemyCol - tmpI;
                                    targetRow = enemyRow - (tmpJ - tmpI);
                                    tmpJ = 0xff;
                                    break;
                                }
                                if (enemyCol - tmpI >= 0 && enemyRow + (tmpJ - tmpI) < 4 && unitGrid[enemyRow + (tmpJ - tmpI)][enemyCol - tmpI] > 0) {
                                    targetCol = enemyCol - tmpI;
                                    targetRow = enemyRow + (tmpJ - tmpI);
                                    tmpJ = 0xff;
                                    break;
                                }
                                if (enemyCol + tmpI < 4 && enemyRow + (tmpJ - tmpI) < 4 && unitGrid[enemyRow + (tmpJ - tmpI)][enemyCol + tmpI] > 0) {
                                    targetCol = enemyCol + tmpI;
                                    targetRow = enemyRow + (tmpJ - tmpI);
                                    tmpJ = 0xff;
                                    break;
                                }
                                if (enemyCol + tmpI < 4 && enemyRow - (tmpJ - tmpI) >= 0 && unitGrid[enemyRow - (tmpJ - tmpI)][enemyCol + tmpI] > 0) {
                                    targetCol = enemyCol + tmpI;
                                    targetRow = enemyRow - (tmpJ - tmpI);
                                    tmpJ = 0xff;
                                    break;
                                }
                            }
                        }
                        // An adjacent target is struck. Otherwise the enemy steps one cell toward
                        // it, vertically first and horizontally if the rows match or that cell is
                        // taken; if both are blocked, it waits and the turn returns to the player.
                        if (Math.abs(targetCol - enemyCol) + Math.abs(targetRow - enemyRow) == 1) {
                            mode = 57;
                        } else {
                            boolean canMove = false;
                            if (targetRow != enemyRow) {
                                if (targetRow > enemyRow) {
                                    tileY = enemyRow + 1;
                                } else {
                                    tileY = enemyRow - 1;
                                }
                                if (unitGrid[tileY][enemyCol] == 0) {
                                    targetCol = enemyCol;
                                    targetRow = tileY;
                                    canMove = true;
                                }
                            }
                            if (!canMove) {
                                targetRow = enemyRow;
                                if (targetCol > enemyCol) {
                                    targetCol = enemyCol + 1;
                                } else {
                                    targetCol = enemyCol - 1;
                                }
                                if (unitGrid[targetRow][targetCol] == 0) {
                                    canMove = true;
                                }
                            }
                            if (canMove) {
                                mode = 56;
                            } else {
                                mode = 51;
                            }
                        }
                        lastHitter = 1;
                        autoAttack = 0;
                        break;
                    }
                    enemyUnit++;
                }
                break;
            // After the battle pause screen, the player's turn resumes once a key is pressed.
            case 59:
                mode = 51;
                startWaiting(-1, 40);
                break;
            // Win sequence: computes the final score with the date term and shows the credits in
            // scrolling state 4, which then leads to the phone-number entry.
            case 60:
                gScore = calcScore(0);
                messageText = new StringBuffer().append("\u606d\u559c\u60a8\uff0c\u5f81\u670d\u4e86\u8fd9\u7247\u571f\u5730...\n\n\n\u5f97\u5206:").append(gScore).append("\n\n\n\n\u4e3b\u7b56\u5212:\n    \u5c0f\u660e\n\u4e3b\u7a0b\u5f0f:\n    \u5c0f\u521a\n     2005\u5e749\u6708").toString();
                SMIDlet.wrapToWidth(messageText, 207);
                state = 4;
                scrollY = 0;
                break;
            default:
                break;
        }
        if (keyCode == -7) {
            cancelAction();
        } else if (keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -5) {
            moveCursor();
        } else {
            confirmAction();
        }
        keyCode = 0;
    }

    /**
     * Direction handling for game modes. A held key repeats every frame once keyToggle passes 1,
     * and in the quantity and assignment screens keyToggle above 4 switches to steps of 5.
     */
    private static void moveCursor() {
        tmpK = 0;
        if (pendingKey != 0) {
            tmpK = pendingKey;
            pendingKey = 0;
            keyToggle = 0;
        } else if (heldKey != 0) {
            keyToggle++;
            if (keyToggle > 1) {
                tmpK = heldKey;
            }
        }
        // The town cursor wraps around the 5x5 map; in battle (51) it wraps on 4x4.
        if (mode == 0 || mode == 39) {
            switch (tmpK) {
                case -2:
                    manGridY--;
                    if (manGridY < 0) {
                        manGridY = 4;
                    }
                    break;
                case -1:
                    manGridX--;
                    if (manGridX < 0) {
                        manGridX = 4;
                    }
                    break;
                case 1:
                    manGridX++;
                    if (manGridX >= 5) {
                        manGridX = 0;
                    }
                    break;
                case 2:
                    manGridY++;
                    if (manGridY >= 5) {
                        manGridY = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (mode == 51) {
            switch (tmpK) {
                case -2:
                    manGridY--;
                    if (manGridY < 0) {
                        manGridY = 3;
                    }
                    break;
                case -1:
                    manGridX--;
                    if (manGridX < 0) {
                        manGridX = 3;
                    }
                    break;
                case 1:
                    manGridX++;
                    if (manGridX >= 4) {
                        manGridX = 0;
                    }
                    break;
                case 2:
                    manGridY++;
                    if (manGridY >= 4) {
                        manGridY = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (mode == 24 || mode == 25) {
            // The region-map cursor wraps within its row or column of the 3x3 grid: left from
            // index 3 goes to 5, and up from 1 goes to 7.
            switch (tmpK) {
                case -2:
                    if (cursor - 3 >= 0) {
                        cursor -= 3;
                        break;
                    }
                    cursor = 6 + cursor % 3;
                    break;
                case -1:
                    if (cursor / 3 == (cursor - 1) / 3 && cursor > 0) {
                        cursor--;
                        break;
                    }
                    cursor = cursor / 3 * 3 + 2;
                    break;
                case 1:
                    if (cursor / 3 == (cursor + 1) / 3 && cursor < 8) {
                        cursor++;
                        break;
                    }
                    cursor = cursor / 3 * 3;
                    break;
                case 2:
                    if (cursor + 3 < 9) {
                        cursor += 3;
                        break;
                    }
                    cursor %= 3;
                    break;
                default:
                    break;
            }
        } else if ((mode >= 10 && mode <= 19) || (mode >= 21 && mode <= 23) || (mode >= 27 && mode <= 28) || (mode >= 35 && mode <= 38)) {
            // List screens: up/down move the cursor, and left/right change the amount or the
            // worker split. Quantity screens ignore up/down.
            switch (tmpK) {
                case -2:
                    if (mode != 27 && mode != 28 && mode != 36 && mode != 21 && mode != 22) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = menuLength - 1;
                        }
                        // Modes 12 and 15 keep the cursor inside a scroll window of 4 or 6 rows.
                        if (mode != 12 && mode != 15) {
                            break;
                        }
                        if (mode == 12) {
                            tmpK = 4;
                        } else {
                            tmpK = 6;
                        }
                        if (cursor < scrollY) {
                            scrollY = cursor;
                            break;
                        }
                        if (cursor >= scrollY + tmpK) {
                            scrollY = cursor - tmpK + 1;
                        }
                    }
                    break;
                case -1:
                    if (mode != 27 && mode != 28 && mode != 36 && mode != 21 && mode != 22) {
                        // Assignment (37): left sends step workers from gold (cursor 0) or stone
                        // (cursor 1) back to idle, or all of them if fewer remain. goldAssigned
                        // and amount track the net change so cancel can undo it.
                        if (mode == 37) {
                            if (keyToggle > 4) {
                                step = 5;
                            } else {
                                step = 1;
                            }
                            if (cursor == 0) {
                                if (goldWorkers >= step) {
                                    goldAssigned -= step;
                                    freeUnits += step;
                                    goldWorkers -= step;
                                    break;
                                }
                                goldAssigned -= goldWorkers;
                                freeUnits += goldWorkers;
                                goldWorkers = 0;
                                break;
                            }
                            if (stoneWorkers > step) {
                                amount -= step;
                                freeUnits += step;
                                stoneWorkers -= step;
                                break;
                            }
                            amount -= stoneWorkers;
                            freeUnits += stoneWorkers;
                            stoneWorkers = 0;
                        }
                        break;
                    }
                    // Quantity screens: the first unit was charged when the screen opened, so
                    // amount starts at 1. Each decrease undoes one unit's charge: recruits return
                    // their price, and dismissals take back the half refund and restore the unit.
                    if (mode == 36 || mode == 22) {
                        tmpK = 0;
                    } else if (mode == 27 || mode == 21) {
                        tmpK = cursor + 1;
                    } else {
                        tmpK = cursor + 3;
                    }
                    if (keyToggle > 4) {
                        step = 5;
                    } else {
                        step = 1;
                    }
                    if (amount > step) {
                        amount -= step;
                        if (mode == 22 || mode == 21) {
                            gold -= step * (unitStats[tmpK][2] >> 1);
                            stone -= step * (unitStats[tmpK][3] >> 1);
                        } else {
                            gold += step * unitStats[tmpK][2];
                            stone += step * unitStats[tmpK][3];
                        }
                        if (mode == 36) {
                            freeUnits -= step;
                        } else if (mode == 22) {
                            freeUnits += step;
                        } else if (mode == 21) {
                            unitCounts[tmpK - 1] += step;
                        } else {
                            unitCounts[tmpK - 1] -= step;
                        }
                        break;
                    }
                    // When there is not enough to step, it undoes down to 1: amount 4 with step 5
                    // undoes 3.
                    if (mode == 22 || mode == 21) {
                        gold -= (amount - 1) * (unitStats[tmpK][2] >> 1);
                        stone -= (amount - 1) * (unitStats[tmpK][3] >> 1);
                    } else {
                        gold += (amount - 1) * unitStats[tmpK][2];
                        stone += (amount - 1) * unitStats[tmpK][3];
                    }
                    if (mode == 36) {
                        freeUnits -= amount - 1;
                    } else if (mode == 22) {
                        freeUnits += amount - 1;
                    } else if (mode == 21) {
                        unitCounts[tmpK - 1] += amount - 1;
                    } else {
                        unitCounts[tmpK - 1] -= amount - 1;
                    }
                    amount = 1;
                    break;
                case 1:
                    if (mode != 27 && mode != 28 && mode != 36 && mode != 21 && mode != 22) {
                        // Assignment: one idle peasant (freeUnits minus the recruit queue) moves
                        // to gold or stone per step, and stone needs the slot-0 building finished.
                        if (mode == 37) {
                            System.out.println(new StringBuffer().append("keyLoopCount  ============  ").append(keyToggle).toString());
                            System.out.println(new StringBuffer().append("MoneyStep  ============  ").append(step).toString());
                            if (keyToggle > 4) {
                                step = 1;
                            } else {
                                step = 1;
                            }
                            if (cursor == 0) {
                                if (freeUnits - pendingEnemyAmount >= step) {
                                    goldAssigned += step;
                                    goldWorkers += step;
                                    freeUnits -= step;
                                    break;
                                }
                                if (freeUnits - pendingEnemyAmount > 1) {
                                    goldAssigned += freeUnits;
                                    goldWorkers += freeUnits;
                                    freeUnits = 0;
                                }
                                break;
                            }
                            if (buildRemaining[0] != 2) {
                                showPanel("\u8fd8\u6ca1\u6709\u5efa\u8bbe\u78e8\u574a\uff0c\u4e0d\u80fd\u5f00\u91c7\u77f3\u77ff", 3000, state);
                                break;
                            }
                            if (freeUnits - pendingEnemyAmount > step) {
                                amount += step;
                                stoneWorkers += step;
                                freeUnits -= step;
                                break;
                            }
                            if (freeUnits - pendingEnemyAmount > 1) {
                                amount += freeUnits;
                                stoneWorkers += freeUnits;
                                freeUnits = 0;
                                break;
                            }
                            if (freeUnits - pendingEnemyAmount == 1) {
                                amount++;
                                stoneWorkers++;
                                freeUnits--;
                            }
                        }
                        break;
                    }
                    if (mode == 36 || mode == 22) {
                        tmpK = 0;
                    } else if (mode == 27 || mode == 21) {
                        tmpK = cursor + 1;
                    } else {
                        tmpK = cursor + 3;
                    }
                    if (keyToggle > 4) {
                        step = 5;
                    } else {
                        step = 1;
                    }
                    // Each increase charges per unit up to menuLength, the most that can be
                    // afforded or dismissed. Example: menuLength 7, amount 4, step 5: 9 is not
                    // below 7, so 3 more are charged and amount becomes 7.
                    if (amount + step < menuLength) {
                        if (mode == 22 || mode == 21) {
                            gold += step * (unitStats[tmpK][2] >> 1);
                            stone += step * (unitStats[tmpK][3] >> 1);
                        } else {
                            gold -= step * unitStats[tmpK][2];
                            stone -= step * unitStats[tmpK][3];
                        }
                        if (mode == 36) {
                            freeUnits += step;
                        } else if (mode == 22) {
                            freeUnits -= step;
                        } else if (mode == 21) {
                            unitCounts[tmpK - 1] -= step;
                        } else {
                            unitCounts[tmpK - 1] += step;
                        }
                        amount += step;
                        break;
                    }
                    if (mode == 21 || mode == 22) {
                        gold += (menuLength - amount) * (unitStats[tmpK][2] >> 1);
                        stone += (menuLength - amount) * (unitStats[tmpK][3] >> 1);
                    } else {
                        gold -= (menuLength - amount) * unitStats[tmpK][2];
                        stone -= (menuLength - amount) * unitStats[tmpK][3];
                    }
                    if (mode == 36) {
                        freeUnits += menuLength - amount;
                    } else if (mode == 22) {
                        freeUnits -= menuLength - amount;
                        System.out.println(new StringBuffer().append("maxmenu ====================== ").append(menuLength).toString());
                    } else if (mode == 21) {
                        unitCounts[tmpK - 1] -= menuLength - amount;
                    } else {
                        unitCounts[tmpK - 1] += menuLength - amount;
                    }
                    amount = (byte) menuLength;
                    break;
                case 2:
                    if (mode != 27 && mode != 28 && mode != 36 && mode != 21 && mode != 22) {
                        cursor++;
                        if (cursor >= menuLength) {
                            cursor = 0;
                        }
                        if (mode != 12 && mode != 15) {
                            break;
                        }
                        if (mode == 12) {
                            tmpK = 4;
                        } else {
                            tmpK = 6;
                        }
                        if (cursor < scrollY) {
                            scrollY = cursor;
                            break;
                        }
                        if (cursor >= scrollY + tmpK) {
                            scrollY = cursor - tmpK + 1;
                        }
                    }
                    break;
                default:
                    break;
            }
            needRedraw = true;
        }
    }

    /**
     * Acts on fire, 5 or the left soft key for the current mode. Most cases change mode and reset
     * cursor and menuLength for the next screen; refusals open a timed panel that returns to the
     * same state.
     */
    private static void confirmAction() {
        switch (mode) {
            case 0:
                // The left soft key in the town opens the pause menu and freezes the timers until
                // resumeTimers.
                if (keyCode == -6) {
                    state = 22;
                    menuLength = pauseMenu.length;
                    cursor = 0;
                    timersPaused = true;
                    break;
                }
                // The cell code picks the screen: negative codes are constructions in progress
                // (progress overlay), 1 the town centre, 3 and 4 the two recruit lists, 5
                // research, and 6 and above houses.
                switch (map[manGridY][manGridX]) {
                    case -14:
                    case -13:
                    case -12:
                    case -11:
                    case -10:
                    case -9:
                    case -8:
                    case -7:
                    case -6:
                    case -5:
                    case -4:
                    case -3:
                        mode = 100;
                        break;
                    case 1:
                        cursor = 0;
                        menuLength = 4;
                        mode = 10;
                        startTransition();
                        needRedraw = true;
                        break;
                    case 3:
                        mode = 11;
                        menuLength = 2;
                        cursor = 0;
                        break;
                    case 4:
                        cursor = 0;
                        menuLength = 2;
                        mode = 13;
                        break;
                    case 5:
                        mode = 12;
                        cursor = 0;
                        menuLength = 4;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        mode = 14;
                        break;
                    default:
                        break;
                }
                break;
            // Town-centre menu; attacking needs at least one soldier who is not in training.
            case 10:
                if (cursor == 0) {
                    cursor = 0;
                    menuLength = 4;
                    mode = 35;
                } else if (cursor == 1) {
                    cursor = 0;
                    mode = 24;
                } else if (cursor == 2) {
                    if (countPendingRecruits() == 0) {
                        showPanel("\u6ca1\u6709\u519b\u961f\uff0c\u65e0\u6cd5\u653b\u51fb", 3000, state);
                    } else {
                        cursor = 0;
                        mode = 25;
                    }
                } else {
                    menuLength = 4;
                    cursor = 0;
                    mode = 23;
                }
                break;
            case 35:
            case 11:
            case 13: {
                // Peasant-menu entries 1 to 3: 3 dismisses idle peasants, 1 assigns workers and 2
                // builds. Entry 0 and the two army lists fall through to recruiting below.
                if (cursor != 0 && mode == 35) {
                    if (cursor != 1 && cursor != 2) {
                        // Dismissal starts at one: the first peasant's half refund is paid and
                        // freeUnits lowered now, and menuLength caps the total at the idle count.
                        if (freeUnits - pendingEnemyAmount <= 0) {
                            showPanel(new StringBuffer().append("\u6ca1\u6709\u5f85\u547d").append(unitNames[0]).append("\u53ef\u89e3\u96c7").toString(), 3000, state);
                            break;
                        }
                        menuLength = freeUnits - pendingEnemyAmount;
                        amount = 1;
                        gold += unitStats[0][2] >> 1;
                        stone += unitStats[0][3] >> 1;
                        freeUnits--;
                        mode = 22;
                        break;
                    }
                    if (countUnits(0) == 0) {
                        showPanel("\u6ca1\u6709\u519c\u6c11!\u5fc5\u987b\u5148\u62db\u52df\u519c\u6c11", 3000, state);
                        break;
                    }
                    // Building needs countUnits(2) above 0.
                    if (cursor == 2 && countUnits(2) <= 0) {
                        showPanel("\u6ca1\u6709\u53ef\u4ee5\u53c2\u52a0\u5efa\u8bbe\u7684\u519c\u6c11!", 3000, state);
                        break;
                    }
                    // 36 + cursor gives 37 for assignment and 38 for the build list.
                    mode = 36 + cursor;
                    if (cursor == 1) {
                        goldAssigned = 0;
                        amount = 0;
                        menuLength = 2;
                        cursor = 0;
                        break;
                    }
                    menuLength = 5;
                    cursor = 0;
                    break;
                }
                // Free population room is the limit minus all peasants and soldiers, queues
                // included; a limit of 20 with 8 peasants and 9 soldiers leaves 3.
                tmpK = getPopulationLimit() - countUnits(1);
                if (tmpK <= 0) {
                    showPanel("\u4eba\u53e3\u5df2\u6ee1\uff01", 3000, state);
                    break;
                }
                // Unit type from the screen: 0 (peasant) in mode 35, cursor + 1 in the list of
                // types 1-2, and cursor + 3 in the list of types 3-4.
                if (mode == 35) {
                    tmpK = 0;
                } else if (mode == 11) {
                    tmpK = cursor + 1;
                    trainUnitType = cursor + 1;
                } else {
                    tmpK = cursor + 3;
                    trainUnitType = cursor + 3;
                }
                if (tmpK == 2 && researched[0] != 1) {
                    showPanel("\u60a8\u7684\u79d1\u5b66\u6c34\u5e73\u65e0\u6cd5\u62db\u52df\u957f\u77db\u5175", 3000, state);
                    break;
                }
                if (tmpK == 4 && researched[1] != 1) {
                    showPanel("\u60a8\u7684\u79d1\u5b66\u6c34\u5e73\u65e0\u6cd5\u62db\u52df\u706b\u67aa\u624b", 3000, state);
                    break;
                }
                // How many units each resource can pay for, with a zero price counting as 100. A
                // price of 250 gold and 20 stone against 1000 gold and 50 stone gives 4 and 2.
                int byGold;
                if (unitStats[tmpK][2] > 0) {
                    byGold = gold / unitStats[tmpK][2];
                } else {
                    byGold = 100;
                }
                int byStone;
                if (unitStats[tmpK][3] > 0) {
                    byStone = stone / unitStats[tmpK][3];
                } else {
                    byStone = 100;
                }
                // The cap is the smallest of the room and the two resource limits. One unit is
                // charged at once, and amount starts at 1 in the quantity screen.
                if (byGold != 0 && byStone != 0) {
                    menuLength = getPopulationLimit() - countUnits(1);
                    if (menuLength > byGold) {
                        menuLength = byGold;
                    }
                    if (menuLength > byStone) {
                        menuLength = byStone;
                    }
                    amount = 1;
                    gold -= unitStats[tmpK][2];
                    stone -= unitStats[tmpK][3];
                    if (mode == 35) {
                        freeUnits++;
                        mode = 36;
                        break;
                    }
                    unitCounts[tmpK - 1]++;
                    if (mode == 11) {
                        mode = 27;
                        break;
                    }
                    mode = 28;
                    break;
                }
                showPanel("\u91d1\u5b50\u6216\u77f3\u5934\u4e0d\u8db3\uff01", 3000, state);
                break;
            }
            // Research starts only when none is running and it is affordable. The researched flag
            // is set at once, and mode 102 shows the countdown.
            case 12:
                if (researched[cursor] == 1) {
                    showPanel("\u6b64\u6280\u672f\u5df2\u7ecf\u5f00\u53d1", 3000, state);
                } else if (gold >= techCosts[cursor][0]
                        && stone >= techCosts[cursor][1]) {
                    if (techTarget == 0) {
                        techTarget = cursor + 1;
                        techStart = System.currentTimeMillis();
                        techNow = System.currentTimeMillis();
                        gold -= techCosts[cursor][0];
                        stone -= techCosts[cursor][1];
                        researched[cursor] = 1;
                        mode = 102;
                    } else {
                        showPanel("\u7b49\u5176\u4ed6\u9879\u76ee\u5347\u7ea7\u5b8c\u6bd5\u6b64\u9879\u76ee\u624d\u53ef\u4ee5\u5347\u7ea7", 3000, state);
                    }
                } else {
                    showPanel("\u91d1\u5b50\u6216\u77f3\u5934\u4e0d\u8db3", 3000, state);
                }
                break;
            case 14:
                startTransition();
                mode = 0;
                break;
            // Wraps a unit name for display and moves mode on by 5.
            case 15:
            case 18:
                if (mode == 15) {
                    SMIDlet.wrapToWidth(unitNames[cursor], 110);
                } else if (unitCounts[cursor] > 0) {
                    SMIDlet.wrapToWidth(unitNames[unitCounts[cursor] - 1], 110);
                } else {
                    break;
                }
                mode += 5;
                needRedraw = true;
                break;
            case 16:
                if (unitCounts[cursor] > 0) {
                    mode = 21;
                }
                break;
            case 23:
                // Only trained soldiers can be dismissed. The first one is refunded and removed as
                // soon as the screen opens, as for peasants.
                if (unitCounts[cursor] - trainCount[cursor] <= 0) {
                    showPanel(new StringBuffer().append("\u6ca1\u6709\u5f85\u547d").append(unitNames[cursor + 1]).append("\u53ef\u89e3\u96c7").toString(), 3000, state);
                    break;
                }
                // menuLength caps the dismissal at the ready soldiers of that type.
                menuLength = unitCounts[cursor] - trainCount[cursor];
                amount = 1;
                gold += unitStats[cursor + 1][2] >> 1;
                stone += unitStats[cursor + 1][3] >> 1;
                unitCounts[cursor]--;
                mode = 21;
                break;
            // Dismissal confirmed; units and refund were already applied while choosing.
            case 21:
                menuLength = 4;
                mode = 23;
                showPanel(new StringBuffer().append("\u89e3\u96c7\u4e86").append(amount).append("\u4e2a").append(unitNames[cursor + 1]).toString(), 3000, state);
                break;
            case 22:
                cursor = 3;
                menuLength = 4;
                mode = 35;
                showPanel(new StringBuffer().append("\u89e3\u96c7\u4e86").append(amount).append("\u4e2a").append(unitNames[0]).toString(), 3000, state);
                break;
            // Exploring: an empty region (0) becomes explored (10) with a random report, and a
            // hidden base (-2) becomes discovered (2). Both panels wait for a key and return to
            // the game, and the town menu reopens on the explore entry.
            case 24:
                if (regions[cursor] <= 0) {
                    mode = 10;
                    if (regions[cursor] == 0) {
                        regions[cursor] = 10;
                        showPanel(reportMessages[randomInt(reportMessages.length)], -1, 40);
                    } else {
                        regions[cursor] = -regions[cursor];
                        showPanel("\u53d1\u73b0\u654c\u4eba\u57fa\u5730\uff01", -1, 40);
                    }
                    cursor = 1;
                } else {
                    showPanel("\u8fd9\u91cc\u5df2\u7ecf\u63a2\u7d22\u8fc7\u4e86\uff01", 3000, 40);
                }
                break;
            // Attacking a discovered base builds both armies. Soldiers in training are removed,
            // each type gets 20 to 34 enemies, and health is defence times count. Player stacks
            // start in column 0 and enemies in column 3, one row per type.
            case 25:
                if (regions[cursor] <= 0) {
                    showPanel("\u8be5\u5730\u533a\u8fd8\u6ca1\u6709\u7ecf\u8fc7\u63a2\u7d22\uff01", 3000, state);
                } else if (regions[cursor] == 2) {
                    for (tmpI = 0; tmpI < 4; tmpI++) {
                        unitCounts[tmpI] -= trainCount[tmpI];
                        enemyCounts[tmpI] = 20 + randomInt(15);
                        enemyHealth[tmpI] = unitStats[tmpI + 1][1] * enemyCounts[tmpI];
                        unitHealth[tmpI] = unitStats[tmpI + 1][1] * unitCounts[tmpI];
                    }
                    for (tmpI = 0; tmpI < 4; tmpI++) {
                        if (unitCounts[tmpI] > 0) {
                            unitGrid[tmpI][0] = tmpI + 1;
                        } else {
                            unitGrid[tmpI][0] = 0;
                        }
                        unitGrid[tmpI][1] = 0;
                        unitGrid[tmpI][2] = 0;
                        if (enemyCounts[tmpI] > 0) {
                            unitGrid[tmpI][3] = -(tmpI + 1);
                        } else {
                            unitGrid[tmpI][3] = 0;
                        }
                    }
                    lastHitter = 0;
                    manGridX = 1;
                    manGridY = 0;
                    battleRegion = cursor;
                    amount = 0;
                    enemyUnit = -1;
                    turnTimer = 0;
                    mode = 50;
                    playSound(0);
                } else {
                    showPanel("\u8be5\u5730\u533a\u6ca1\u6709\u654c\u4eba\uff01", 3000, state);
                }
                break;
            // Recruits join a training queue; restarting the type's timer makes the next soldier
            // take the full training time.
            case 27:
                menuLength = 2;
                mode = 11;
                trainCount[trainUnitType - 1] += amount;
                showPanel(new StringBuffer().append("\u62db\u52df\u4e86").append(trainCount[trainUnitType - 1]).append("\u4e2a").append(unitNames[cursor + 1]).toString(), 3000, state);
                attackStart[trainUnitType - 1] = System.currentTimeMillis();
                break;
            case 28:
                menuLength = 2;
                mode = 13;
                trainCount[trainUnitType - 1] += amount;
                showPanel(new StringBuffer().append("\u62db\u52df\u4e86").append(amount).append("\u4e2a").append(unitNames[cursor + 3]).toString(), 3000, state);
                attackStart[trainUnitType - 1] = System.currentTimeMillis();
                break;
            // Queued peasants; the shared 5 s timer restarts.
            case 36:
                cursor = 0;
                menuLength = 4;
                mode = 35;
                pendingEnemyAmount += amount;
                showPanel(new StringBuffer().append("\u62db\u52df\u4e86").append(pendingEnemyAmount).append("\u4e2a").append(unitNames[0]).toString(), 3000, state);
                shipStart = System.currentTimeMillis();
                break;
            // The assignment is accepted as it stands.
            case 37:
                cursor = 1;
                menuLength = 4;
                mode = 35;
                break;
            // Build list: entry 0 has a single slot and no map cell, so it starts at once. Entries
            // 1 to 3 may be built once each and houses up to 9 times; those go to placement mode
            // 39, where they are charged.
            case 38:
                if (cursor == 0) {
                    if (buildRemaining[0] != 0) {
                        showPanel(new StringBuffer().append("\u5df2\u7ecf\u5efa\u8bbe\u4e86").append(buildingNames[cursor + 2][0]).toString(), 3000, state);
                    } else if (gold >= buildingCosts[cursor + 2][0]
                            && stone >= buildingCosts[cursor + 2][1]
                            && freeUnits - pendingEnemyAmount > 0) {
                        buildStart[0] = System.currentTimeMillis();
                        buildRemaining[0] = 1;
                        gold -= buildingCosts[cursor + 2][0];
                        stone -= buildingCosts[cursor + 2][1];
                        freeUnits--;
                        buildingsBuilt++;
                        mode = 0;
                        showPanel(new StringBuffer().append("\u5f00\u59cb\u5efa\u8bbe").append(buildingNames[cursor + 2][0]).toString(), -1, state);
                        playSound(1);
                    } else {
                        showPanel("\u91d1\u6216\u77f3\u6216\u4eba\u4e0d\u8db3", 3000, state);
                    }
                } else if (cursor != 0 && cursor != 4
                        && buildRemaining[cursor] != 0) {
                    showPanel(new StringBuffer().append("\u5df2\u7ecf\u5efa\u8bbe\u4e86").append(buildingNames[cursor + 2][0]).toString(), 3000, state);
                } else if (cursor == 4 && housesStarted >= 9) {
                    showPanel(new StringBuffer().append("\u5df2\u7ecf\u5efa\u8bbe\u4e86").append(housesStarted).append("\u4e2a")
                            .append(buildingNames[cursor + 2][0]).toString(), 3000, state);
                } else if (gold >= buildingCosts[cursor + 2][0]
                        && stone >= buildingCosts[cursor + 2][1]
                        && freeUnits - pendingEnemyAmount > 0) {
                    mode = 39;
                } else {
                    showPanel("\u91d1\u6216\u77f3\u6216\u4eba\u4e0d\u8db3", 3000, state);
                }
                break;
            // Placement: only an empty cell accepts the building. The player is charged, a peasant
            // becomes a builder, and the cell takes the negative code of its timer slot.
            case 39:
                if (map[manGridY][manGridX] == -1) {
                    if (cursor == 4) {
                        // housesStarted is raised before it is used as an index, so house n uses
                        // timer slot 3+n (4..12) and map code -(5+n). The 9-house limit keeps this
                        // within the 13 slots.
                        housesStarted++;
                        if (buildRemaining[cursor + housesStarted - 1] == 0) {
                            buildStart[cursor + housesStarted - 1] = System
                                    .currentTimeMillis();
                            buildRemaining[cursor + housesStarted - 1] = 1;
                        }
                    } else if (cursor < 4 && buildRemaining[cursor] == 0) {
                        buildStart[cursor] = System.currentTimeMillis();
                        buildRemaining[cursor] = 1;
                    }
                    gold -= buildingCosts[cursor + 2][0];
                    stone -= buildingCosts[cursor + 2][1];
                    freeUnits--;
                    buildingsBuilt++;
                    if (cursor == 4) {
                        map[manGridY][manGridX] = -(cursor + 2 + housesStarted - 1);
                    } else if (cursor < 4) {
                        map[manGridY][manGridX] = -(cursor + 2);
                    }
                    mode = 0;
                    showPanel(new StringBuffer().append("\u5f00\u59cb\u5efa\u8bbe").append(buildingNames[cursor + 2][0]).toString(), -1, state);
                    playSound(1);
                }
                break;
            // Advances the month; past month 12 the year goes up and the month restarts at 1, so
            // 312 goes to 313 and then to 401.
            case 40:
                System.out.println("00000000000000000000000000000000");
                gameDate++;
                if (gameDate % 100 > 12) {
                    gameDate /= 100;
                    gameDate++;
                    gameDate *= 100;
                    gameDate++;
                    if (calendarOffset == 0) {
                        calendarOffset = 25;
                    } else {
                        calendarOffset += 145;
                    }
                    if (seasonTimer <= 0) {
                        seasonTimer = 24;
                    }
                }
                mode = 0;
                break;
            case 41:
                mode = 0;
                break;
            // Player action on the cursor cell. An empty cell next to the acting stack starts a
            // move. An enemy cell starts a strike (amount 0 or 1, adjacent only) or a shot (the
            // other types, at any distance). Own stacks and far empty cells are ignored.
            case 51:
                lastHitter = 0;
                if (unitGrid[manGridY][manGridX] == 0) {
                    if (Math.abs(selectedCol - manGridX) + Math.abs(selectedRow - manGridY) <= 1) {
                        autoAttack = 0;
                        mode = 56;
                    }
                    break;
                }
                if (unitGrid[manGridY][manGridX] < 0) {
                    if (amount < 2) {
                        if (Math.abs(selectedCol - manGridX) + Math.abs(selectedRow - manGridY) <= 1) {
                            autoAttack = 0;
                            mode = 57;
                        }
                        break;
                    }
                    autoAttack = 0;
                    mode = 52;
                }
                break;
            case 100:
                mode = 0;
                break;
            // Loss screen: back to the title.
            case 101:
                mode = 0;
                state = 2;
                bg = null;
                System.gc();
                bg = loadPicture("/title.png");
                break;
            case 102:
                mode = 12;
                break;
            default:
                break;
        }
    }

    /**
     * Right soft key: leaves the current screen and undoes what that screen had applied so far
     * (worker moves, charged recruits or dismissals).
     */
    private static void cancelAction() {
        if (mode != 0) {
            if (mode >= 10 && mode <= 14) {
                mode = 0;
                startTransition();
            } else if (mode == 37) {
                // Undoes the assignment visit: amount and goldAssigned are the net stone and gold
                // workers added, so 2 gold and 1 stone send 3 back to idle.
                cursor = 1;
                menuLength = 4;
                mode = 35;
                freeUnits += amount + goldAssigned;
                goldWorkers -= goldAssigned;
                stoneWorkers -= amount;
            } else if (mode == 38) {
                cursor = 2;
                menuLength = 4;
                mode = 35;
            } else if (mode == 23) {
                cursor = 3;
                menuLength = 4;
                mode = 10;
            } else if (mode == 24 || mode == 35) {
                // Both return to the town menu, with cursor 0 from the peasant menu and 1 from
                // exploring; the value 20 is replaced by 10 before the method returns.
                if (mode == 35) {
                    mode = 20;
                    cursor = 0;
                } else {
                    cursor = 1;
                }
                menuLength = 4;
                mode = 10;
            } else if (mode == 25) {
                cursor = 2;
                menuLength = 4;
                mode = 10;
            } else if (mode == 36 || mode == 27 || mode == 28 || mode == 21 || mode == 22) {
                // Quantity screens undo all amount units, including the one charged on entry: 3
                // recruits of type 1 return 750 gold and 60 stone and remove 3 from unitCounts.
                if (mode == 36 || mode == 22) {
                    tmpK = 0;
                } else if (mode == 27 || mode == 21) {
                    tmpK = cursor + 1;
                } else {
                    tmpK = cursor + 3;
                }
                if (mode == 22 || mode == 21) {
                    gold -= amount * (unitStats[tmpK][2] >> 1);
                    stone -= amount * (unitStats[tmpK][3] >> 1);
                } else {
                    gold += amount * unitStats[tmpK][2];
                    stone += amount * unitStats[tmpK][3];
                }
                if (mode == 36) {
                    freeUnits -= amount;
                    mode = 35;
                    cursor = 0;
                    menuLength = 4;
                } else if (mode == 22) {
                    freeUnits += amount;
                    mode = 35;
                    cursor = 3;
                    menuLength = 4;
                } else if (mode == 21) {
                    unitCounts[tmpK - 1] += amount;
                    mode = 23;
                    menuLength = 4;
                } else {
                    unitCounts[tmpK - 1] -= amount;
                    if (mode == 27) {
                        mode = 11;
                        menuLength = 2;
                    } else {
                        mode = 13;
                        menuLength = 2;
                    }
                }
            } else if (mode == 39) {
                menuLength = 5;
                mode = 38;
            } else if (mode == 19) {
                cursor = 0;
                menuLength = 2;
                mode = 13;
            } else if (mode == 40 || mode == 41) {
                mode = 0;
            } else if (mode == 43) {
                mode = 45;
            } else if (mode == 51) {
                // The right soft key in the player's turn pauses the battle (mode 59).
                mode = 59;
            }
        }
    }

    /**
     * Stores a loading progress value in amount and blocks the loop thread until paint has drawn
     * once.
     */
    private void repaintAndWait(byte progress) {
        amount = progress;
        repaintPending = true;
        repaint();
        serviceRepaints();
        while (repaintPending) {
        }
    }

    /**
     * Rebases every timer so elapsed time survives a pause: start = now - (lastTick - start).
     * Example: start 1000 and last tick 4000, resumed at 10000, give start 7000, still 3000 ms
     * elapsed. Idle queue timers (both 0) come out as now, and the run loop resets them once their
     * interval passes with an empty queue.
     */
    public void resumeTimers() {
        for (int i = 0; i < buildStart.length; i++) {
            buildStart[i] = System.currentTimeMillis() - (buildNow[i] - buildStart[i]);
            buildNow[i] = System.currentTimeMillis();
        }
        techStart = System.currentTimeMillis() - (techNow - techStart);
        techNow = System.currentTimeMillis();
        shipStart = System.currentTimeMillis() - (shipNow - shipStart);
        shipNow = System.currentTimeMillis();
        for (int i = 0; i < attackStart.length; i++) {
            attackStart[i] = System.currentTimeMillis() - (attackNow[i] - attackStart[i]);
            attackNow[i] = System.currentTimeMillis();
        }
        ceasefireStart = System.currentTimeMillis() - (ceasefireNow - ceasefireStart);
        ceasefireNow = System.currentTimeMillis();
        timersPaused = false;
    }

    /**
     * Called when the canvas becomes visible. A new loop thread starts only if the old one has
     * already returned (SMIDlet.ready). The music resumes in a battle or its pause wait, and the
     * timers are rebased.
     */
    public void showNotify() {
        if (paused) {
            paused = false;
            if (SMIDlet.ready) {
                System.gc();
                SMIDlet.ready = false;
                heldKey = 0;
                pendingKey = 0;
                keyCode = 0;
                new Thread(this).start();
            }
        }
        if ((state == 40 && mode >= 50 && mode <= 59) || (returnState == 40 && mode == 51 && state == 19)) {
            playSound(0);
        }
        resumeTimers();
    }

    /**
     * Canvas hidden: the loop exits on its next pass, the music stops and the game timers freeze.
     */
    public void hideNotify() {
        paused = true;
        playSound(-1);
        timersPaused = true;
    }

    /**
     * Draws the current state. When paused it draws nothing but still clears repaintPending, so
     * the loop does not spin forever.
     */
    public void paint(Graphics g) {
        if (paused) {
            repaintPending = false;
            return;
        }
        g.setFont(font);
        g.setColor(0);
        g.setStrokeStyle(Graphics.SOLID);
        g.setClip(0, 0, width, height);
        switch (state) {
            case 0:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(bg, xhalfOffset + 240 / 2, yhalfOffset + 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 1:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(bg, xhalfOffset + 240 / 2, yhalfOffset + 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 2:
            case 3:
            case 5:
                g.drawImage(bg, xhalfOffset, yhalfOffset, 20);
                g.setColor(255, 255, 255);
                g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", (240 - Font
                        .getFont(Font.FONT_STATIC_TEXT)
                        .stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")) / 2,
                        300, 0);
                break;
            case 16:
            case 4:
                drawScrollList(g);
                break;
            case 17:
                drawMessageList(g, messageText, messages.size(), state);
                setClipRect(g, xhalfOffset + 240 - 20, yhalfOffset + 320 - 20, 14, 14);
                g.drawImage(btnImg, xhalfOffset + 240 - 20 - 14, yhalfOffset + 320 - 20, Graphics.TOP | Graphics.LEFT);
                break;
            // Panel lines are centred in a 60 px area, starting (60 - lines * (fontHeight + 1)) /
            // 2 + 16 below the frame top; 3 lines at fontHeight 12 start 26 px lower.
            case 18:
                g.setClip(xhalfOffset + 9, yhalfOffset + 98, 25, 25);
                g.drawImage(headImg, xhalfOffset + 9, yhalfOffset + 98, 20);
                tileX = xhalfOffset + 37;
                tileY = yhalfOffset + 67;
                g.setClip(0, 0, width, height);
                g.drawImage(border, tileX, tileY - 20, 20);
                g.setColor(0xffffff);
                tileX += 13;
                tileY += (60 - messages.size() * (fontHeight + 1) >> 1) + 16;
                for (tmpI = 0; tmpI < messages.size(); tmpI++) {
                    g.drawString(messages.elementAt(scrollY + tmpI).toString(), tileX, tileY, 20);
                    tileY += fontHeight + 1;
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                switch (state) {
                    case 20:
                    case 22:
                        drawTextPanel(g, "\u83dc    \u5355", 1, 0);
                        break;
                    case 21:
                        drawTextPanel(g, "\u6e38\u620f\u96be\u5ea6", 1, 0);
                        break;
                    default:
                        break;
                }
                g.setColor(0xc69e6b);
                tileX = xhalfOffset + 240 / 2;
                tmpI = 0;
                // Difficulty items start lower (50) than the other menus (35). Rows are fontHeight
                // + 8 apart, and the cursor icon sits left of the centred text.
                tmpJ = yhalfOffset + (state == 21 ? 50 : 35);
                while (tmpI < menuLength) {
                    if (cursor == tmpI) {
                        g.setClip(xhalfOffset + 40, tmpJ, 14, 14);
                        g.drawImage(btnImg, xhalfOffset + 40 - 28, tmpJ, 20);
                        g.setClip(0, 0, width, height);
                    }
                    switch (state) {
                        case 20:
                            g.drawString((tmpI == 2 ? new StringBuffer().append(mainMenu[tmpI]).append(soundOn ? "\u5f00\u542f" : "\u5173\u95ed").toString() : mainMenu[tmpI]),
                                    tileX, tmpJ, 17);
                            break;
                        case 21:
                            g.drawString(difficultyNames[tmpI], tileX, tmpJ, 17);
                            break;
                        case 22:
                            g.drawString((tmpI == 3 ? new StringBuffer().append(pauseMenu[tmpI]).append(soundOn ? "\u5f00\u542f" : "\u5173\u95ed").toString() : pauseMenu[tmpI]),
                                    tileX, tmpJ, 17);
                            break;
                        default:
                            break;
                    }
                    tmpI++;
                    tmpJ += fontHeight + 8;
                }
                break;
            // The game view is drawn shifted by (32, 56), and the frame image is then drawn over
            // it at the untranslated origin.
            case 40:
                g.translate(32, 56);
                drawGameFrame(g);
                g.setClip(-32, -56, 240, 320);
                g.drawImage(dialogImg, -32, -56, 0);
                break;
            case 61:
                drawMessageList(g, messageText, messages.size(), 17);
                break;
            default:
                break;
        }
        g.setFont(font);
        g.setColor(0);
        g.setStrokeStyle(Graphics.SOLID);
        repaintPending = false;
    }

    /**
     * Common screen background: black fill, optional soft-key icons, an optional portrait from
     * headImg (index (picture & 127) - 1) with its border, and a title. "BAR", compared by
     * reference with the literal, draws the resource bar instead of a title, and "" draws none.
     */
    private static void drawTextPanel(Graphics g, String title, int buttons, int picture) {
        g.setColor(0);
        g.fillRect(xhalfOffset, yhalfOffset, 240, 320);
        if (buttons != 0) {
            setClipRect(g, xhalfOffset + 5, yhalfOffset + 320 - 20, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 5, yhalfOffset + 320 - 20, 20);
            setClipRect(g, xhalfOffset + 240 - 20, yhalfOffset + 320 - 20, 14, 14);
            g.drawImage(btnImg, xhalfOffset + 240 - 20 - 14, yhalfOffset + 320 - 20, 20);
            setClipRect(g, 0, 0, width, height);
        }
        if (picture != 0) {
            setClipRect(g, xhalfOffset + 9, yhalfOffset + 144, 25, 25);
            g.drawImage(headImg, xhalfOffset + 9 - ((picture
                    & 127) - 1) * 25, yhalfOffset + 144, 20);
            setClipRect(g, 0, 0, width, height);
            g.drawImage(border, xhalfOffset + 40, yhalfOffset + 105, 20);
        }
        if (title == "") {
            return;
        }
        if (title == "BAR") {
            drawY = yhalfOffset + 1;
            drawX = xhalfOffset + 2;
            setClipRect(g, drawX, drawY, 14, 14);
            g.drawImage(btnImg, drawX - 42, drawY, Graphics.TOP | Graphics.LEFT);
            setClipRect(g, drawX + 60, drawY, 14, 14);
            g.drawImage(btnImg, drawX + 60 - 56, drawY, Graphics.TOP | Graphics.LEFT);
            setClipRect(g, drawX + 120, drawY, 14, 14);
            g.drawImage(btnImg, drawX + 120 - 72, drawY, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
            g.drawString(String.valueOf(gold), drawX + 15, drawY, 20);
            g.drawString(String.valueOf(stone), drawX + 75, drawY, 20);
            g.drawString(new StringBuffer().append(countUnits(1)).append("/").append(getPopulationLimit()).toString(), drawX + 133, drawY, 20);
        } else {
            tileX = xhalfOffset + 240 / 2;
            g.setColor(0xd6e318);
            g.drawString(title, tileX, yhalfOffset + 6, 17);
        }
    }

    private static void drawScrollList(Graphics g) {
        if (state == 16) {
            g.setColor(0);
            g.fillRect(xhalfOffset, yhalfOffset, 240, 320);
        } else {
            g.drawImage(bg, xhalfOffset, yhalfOffset, 20);
        }
        drawX = 17;
        drawY = 70;
        g.drawImage(panelImg, xhalfOffset + 4, yhalfOffset + 38, 20);
        g.setClip(xhalfOffset + 5, yhalfOffset + 8, 25, 25);
        g.drawImage(headImg, xhalfOffset + 5, yhalfOffset + 8, 20);
        g.setClip(xhalfOffset + 5, 300, 14, 14);
        g.drawImage(btnImg, xhalfOffset + 5, 300, 20);
        g.setClip(220, 300, 14, 14);
        g.drawImage(btnImg, 206, 300, 20);
        g.setClip(drawX, drawY, 210, 75);
        // Only lines that may fall inside the window are drawn; the bounds are generous, and the
        // clip hides partial lines.
        int first = (scrollY - 110) / (fontHeight + 1);
        if (first < 0) {
            first = 0;
        }
        int last = scrollY / (fontHeight + 1);
        // Clamps to the last line so short texts stop at their end.
        if (last >= messages.size()) {
            last = messages.size() - 1;
        }
        tileY = drawY + 75 - scrollY + first * (fontHeight + 1);
        for (tmpI = first; tmpI <= last; tmpI++) {
            g.drawString(messages.elementAt(tmpI).toString(), drawX, tileY, 20);
            tileY += fontHeight + 1;
        }
        g.setClip(0, 0, width, height);
    }

    /**
     * Paged message: the title, then up to maxRows lines starting at line scrollY, fewer on the
     * last page.
     */
    private static void drawMessageList(Graphics g, String title, int infoCount, int infoState) {
        drawTextPanel(g, title, 0, 0);
        if (infoState == 8) {
            tmpI = 320 - fontHeight * 2 - 20;
        } else {
            tmpI = 320 - fontHeight - 20;
        }
        tileX = xhalfOffset + 6;
        drawX = xhalfOffset + 240 - 8;
        if (infoState == 8) {
            tmpK = maxRows - 1;
        } else {
            tmpK = maxRows;
        }
        if (infoCount - scrollY < tmpK) {
            tmpK = infoCount - scrollY;
        }

        g.setColor(0xc69e6b);
        tileY = yhalfOffset + fontHeight + 11;
        for (tmpI = 0; tmpI < tmpK; tmpI++) {
            g.drawString(messages.elementAt(scrollY + tmpI).toString(), tileX, tileY, 20);
            tileY += fontHeight + 1;
        }
    }

    /**
     * Limits drawing to the full view for the mode drawing, then restores the full clip.
     */
    private static void drawGameFrame(Graphics g) {
        if (needRedraw) {
            needRedraw = false;
        }
        setClipRect(g, xhalfOffset, yhalfOffset, 240, 320);
        drawBattle(g);
        g.setClip(0, 0, width, height);
        g.setColor(0);
    }

    // draws a number from the digit strip; flag aligns the first digit at x, otherwise the last digit ends at x
    private static void drawNumber(Graphics g, long number, int x, int y, boolean flag) {
        if (number == 0L) {
            if (!flag) {
                x -= 7;
            }
            setClipRect(g, x, y, 8, 8);
            g.drawImage(numImg, x, y, 20);
        } else {
            // Digits are 8 px cells in numImg, drawn 7 px apart from the last digit backwards.
            // Example: 305 with flag false and x = 100 puts 5 at 93, 0 at 86 and 3 at 79. The sign
            // is dropped.
            int cnt = 0;
            int wid = 7;
            long value = Math.abs(number);
            if (cnt == 0) {
                long t = value;
                while (t > 0L) {
                    t /= 10L;
                    cnt++;
                }
            }
            int px;
            if (flag) {
                px = x + (cnt - 1) * wid;
            } else {
                px = x - wid;
            }
            for (int i = 0; i < cnt; i++) {
                int digit;
                if (value == 0L) {
                    digit = 0;
                } else {
                    digit = (int) (value % 10L);
                    value /= 10L;
                }
                setClipRect(g, px, y, 8, 8);
                g.drawImage(numImg, px - digit * 8, y, 20);
                px -= wid;
            }
        }
        setClipRect(g, 0, 0, width, height);
    }

    /**
     * Maps key presses to the fields the loop reads. In a waiting state a key ends the wait,
     * except that states 9 and 17 use up/down (or 2/8) to scroll, and 17 ends only on the right
     * soft key. Otherwise soft keys, fire and 5 go to keyCode, and directions to heldKey and
     * pendingKey.
     */
    public void keyPressed(int key) {
        int action;
        if (waitingInput) {
            if (state == 9 || state == 17) {
                action = getGameAction(key);
                if ((action == UP || key == KEY_NUM2) && heldKey != -2) {
                    heldKey = -2;
                    pendingKey = -2;
                } else if ((action == DOWN || key == KEY_NUM8) && heldKey != 2) {
                    heldKey = 2;
                    pendingKey = 2;
                } else if ((key == -7 && state == 17) || state == 9) {
                    waitingInput = false;
                    keyCode = 0;
                    pendingKey = 0;
                    heldKey = 0;
                }
            } else {
                waitingInput = false;
                keyCode = 0;
                pendingKey = 0;
                heldKey = 0;
            }
        } else if (key == -6 || key == KEY_NUM5 || key == -7 || key == -5) {
            keyCode = key;
        } else if (state >= 7 && state <= 40 || state >= 60 || state == 4) {
            switch (getGameAction(key)) {
                case UP:
                    // Repeated press events of a key already held do not re-arm pendingKey.
                    if (heldKey != -2) {
                        heldKey = -2;
                        pendingKey = -2;
                    }
                    break;
                case DOWN:
                    if (heldKey != 2) {
                        heldKey = 2;
                        pendingKey = 2;
                    }
                    break;
                case LEFT:
                    if (heldKey != -1) {
                        heldKey = -1;
                        pendingKey = -1;
                    }
                    break;
                case RIGHT:
                    if (heldKey != 1) {
                        heldKey = 1;
                        pendingKey = 1;
                    }
                    break;
                default:
                    switch (key) {
                        case KEY_NUM2:
                            if (heldKey != -2) {
                                heldKey = -2;
                                pendingKey = -2;
                            }
                            break;
                        case KEY_NUM8:
                            if (heldKey != 2) {
                                heldKey = 2;
                                pendingKey = 2;
                            }
                            break;
                        case KEY_NUM4:
                            if (heldKey != -1) {
                                heldKey = -1;
                                pendingKey = -1;
                            }
                            break;
                        case KEY_NUM6:
                            if (heldKey != 1) {
                                heldKey = 1;
                                pendingKey = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Stops auto-repeat; a pendingKey set by a short press is still consumed once.
     */
    public void keyReleased(int key) {
        heldKey = 0;
    }

    /**
     * Loads the sprite sheets in three batches, repainting between them with progress values 50,
     * 60 and 80.
     */
    private void loadImages() {
        buildImg = loadPicture("/build.png");
        manImg = loadPicture("/man.png");
        hbImg = loadPicture("/hb.png");
        boatImg = loadPicture("/ship.png");
        mineImg = loadPicture("/mine.png");
        repaintAndWait((byte) 50);
        border = loadPicture("/mborder.png");
        panelImg = loadPicture("/bborder.png");
        repaintAndWait((byte) 60);
        mapImg = loadPicture("/map.png");
        techImg = loadPicture("/update.png");
        fontImg = loadPicture("/font2.png");
        sandanImg = loadPicture("/sandan1.png");
        pboomImg = loadPicture("/pboom.png");
        repaintAndWait((byte) 80);
        numImg = loadPicture("/num.png");
        btnImg = loadPicture("/botton.png");
        headImg = loadPicture("/head.png");
    }

    /**
     * Writes the 60-byte settings record: byte 0 holds the flags, bytes 1 to 4 gScore through
     * SMIDlet.writeInt, and bytes from 30 the player id in UTF-16 (an 11-digit number fills 30 to
     * 51), with zeros after. Record 1 is replaced, or added when missing, and failures are
     * ignored.
     */
    private static void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("para", true);
            byte[] data = new byte[60];
            data[0] = 0;
            data[0] |= soundOn ? 1 : 0;
            data[0] |= (saveSoundFlag ? 1 : 0) << 1;
            data[0] |= (saveFlagB ? 1 : 0) << 2;
            SMIDlet.writeInt(data, 1, gScore);
            byte[] uf16 = SMIDlet.encodeUtf16(playerId);
            System.arraycopy(uf16, 0, data, 30, playerId.length() << 1);
            for (tmpI = 30 + (playerId.length() << 1); tmpI < 60; tmpI++) {
                data[tmpI] = 0;
            }
            try {
                rs.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException ex) {
                try {
                    rs.addRecord(data, 0, data.length);
                } catch (Exception ex1) {
                }
            } catch (Exception ex) {
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads record 1 of the settings store; any failure, such as a store with no records, leaves
     * the current values.
     */
    private static void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("para", true);
            byte[] data;
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
            soundOn = (data[0] & 1) > 0;
            saveSoundFlag = (data[0] & 2) > 0;
            saveFlagB = (data[0] & 4) > 0;
            gScore = SMIDlet.readInt(data, 1);
            playerId = SMIDlet.readUtf16(data, 30, 59).trim();
        } catch (Exception ex) {
        }
        afterSettingsLoad();
    }

    /**
     * Fixed 127-byte layout. Bytes 0..3 hold gold and 4..7 hold stone; 8..19 stay zero. Then come
     * map 20..44, regions 45..53, buildRemaining[0] 54, free/gold/stone peasants 55..57, techs
     * 58..61 and army counts 62..65. Building count is 66, the 13 (seconds, state) slot pairs are
     * 67..92, and houses started 93. Research seconds/target are 94..95, peasant queue seconds/size
     * 96..97, and the four army (seconds, queue) pairs 98..105. Raid seconds are 106, and 107..126
     * stay zero.
     */
    private static boolean saveGame() {
        // Values are cast to byte, so counts must stay within -128..127 to load back unchanged.
        byte[] data = new byte[127];
        SMIDlet.writeInt(data, 0, gold);
        SMIDlet.writeInt(data, 4, stone);
        tmpK = 20;
        for (tmpI = 0; tmpI < 5; tmpI++) {
            for (tmpJ = 0; tmpJ < 5; tmpJ++) {
                data[tmpK++] = (byte) map[tmpI][tmpJ];
            }
        }
        for (tmpI = 0; tmpI < 9; tmpI++) {
            data[tmpK++] = (byte) regions[tmpI];
        }
        data[tmpK++] = (byte) buildRemaining[0];
        data[tmpK++] = (byte) freeUnits;
        data[tmpK++] = (byte) goldWorkers;
        data[tmpK++] = (byte) stoneWorkers;
        for (tmpI = 0; tmpI < 4; tmpI++) {
            data[tmpK++] = (byte) researched[tmpI];
        }
        for (tmpI = 0; tmpI < 4; tmpI++) {
            data[tmpK++] = (byte) unitCounts[tmpI];
        }
        data[tmpK++] = (byte) buildingsBuilt;
        for (int i = 0; i < buildDurations.length; i++) {
            // Elapsed times are stored as whole seconds in one byte. loadGame reads the raid
            // timer's byte as 0..255, since it runs up to 199 s. Sub-second progress is dropped.
            data[tmpK++] = (byte) ((buildNow[i] - buildStart[i]) / 1000L);
            data[tmpK++] = (byte) buildRemaining[i];
        }
        data[tmpK++] = (byte) housesStarted;
        data[tmpK++] = (byte) ((techNow - techStart) / 1000L);
        data[tmpK++] = (byte) techTarget;
        data[tmpK++] = (byte) ((shipNow - shipStart) / 1000L);
        data[tmpK++] = (byte) pendingEnemyAmount;
        for (int i = 0; i < attackDurations.length; i++) {
            data[tmpK++] = (byte) ((attackNow[i] - attackStart[i]) / 1000L);
            data[tmpK++] = (byte) trainCount[i];
        }
        data[tmpK++] = (byte) ((ceasefireNow - ceasefireStart) / 1000L);
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            try {
                rs.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException ex) {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Restores the layout saveGame writes and refuses any other length. Bytes are signed, so map
     * and region codes such as -1 and -2 come back intact, while the raid byte is read as 0..255.
     * Each timer is rebuilt as start = now - seconds * 1000, with last tick = now.
     */
    private static boolean loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            byte[] data;
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
            if (data.length != 127) {
                return false;
            }
            gold = SMIDlet.readInt(data, 0);
            stone = SMIDlet.readInt(data, 4);
            tmpK = 20;
            for (tmpI = 0; tmpI < 5; tmpI++) {
                for (tmpJ = 0; tmpJ < 5; tmpJ++) {
                    map[tmpI][tmpJ] = data[tmpK++];
                }
            }
            for (tmpI = 0; tmpI < 9; tmpI++) {
                regions[tmpI] = data[tmpK++];
            }
            buildRemaining[0] = data[tmpK++];
            freeUnits = data[tmpK++];
            goldWorkers = data[tmpK++];
            stoneWorkers = data[tmpK++];
            for (tmpI = 0; tmpI < 4; tmpI++) {
                researched[tmpI] = data[tmpK++];
            }
            for (tmpI = 0; tmpI < 4; tmpI++) {
                unitCounts[tmpI] = data[tmpK++];
            }
            buildingsBuilt = data[tmpK++];
            for (int i = 0; i < buildDurations.length; i++) {
                byte saved = data[tmpK++];
                buildStart[i] = System.currentTimeMillis() - saved * 1000;
                buildNow[i] = System.currentTimeMillis();
                buildRemaining[i] = data[tmpK++];
            }
            housesStarted = data[tmpK++];
            byte saved = data[tmpK++];
            techStart = System.currentTimeMillis() - saved * 1000;
            techNow = System.currentTimeMillis();
            techTarget = data[tmpK++];
            saved = data[tmpK++];
            shipStart = System.currentTimeMillis() - saved * 1000;
            shipNow = System.currentTimeMillis();
            pendingEnemyAmount = data[tmpK++];
            for (int i = 0; i < attackDurations.length; i++) {
                saved = data[tmpK++];
                attackStart[i] = System.currentTimeMillis() - saved * 1000;
                attackNow[i] = System.currentTimeMillis();
                trainCount[i] = data[tmpK++];
            }
            saved = data[tmpK++];
            // & 0xff: a raid time of 150 s is stored as byte -106 and read back as 150.
            ceasefireStart = System.currentTimeMillis() - (saved & 0xff) * 1000;
            ceasefireNow = System.currentTimeMillis();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * New game: an empty 5x5 map with the town centre at row 0, column 1, a random start region
     * (1) and up to three enemy bases (-2), fewer when a pick hits a region already set.
     * Difficulty 0 to 2 sets gold, stone, idle peasants and base score, and all timers and queues
     * are reset.
     */
    private static void newGame() {
        for (tmpI = 0; tmpI < 5; tmpI++) {
            for (tmpJ = 0; tmpJ < 5; tmpJ++) {
                map[tmpI][tmpJ] = -1;
            }
        }
        map[0][1] = 1;
        for (tmpI = 0; tmpI < 10; tmpI++) {
            levels[tmpI] = 0;
        }
        for (tmpI = 0; tmpI < 9; tmpI++) {
            regions[tmpI] = 0;
        }
        for (tmpI = 0; tmpI < 4; tmpI++) {
            researched[tmpI] = 0;
            unitCounts[tmpI] = 0;
        }
        regions[randomInt(9)] = 1;
        tmpI = randomInt(9);
        if (regions[tmpI] == 0) {
            regions[tmpI] = -2;
        }
        tmpI = randomInt(9);
        if (regions[tmpI] == 0) {
            regions[tmpI] = -2;
        }
        tmpI = randomInt(9);
        if (regions[tmpI] == 0) {
            regions[tmpI] = -2;
        }
        // gameDate 3 is month 3 of year 0.
        calendarOffset = 0;
        gameDate = 3;
        seasonTimer = 21;
        spareCounter = 0;
        battleRegion = 0;
        goldWorkers = 0;
        stoneWorkers = 0;
        buildingsBuilt = 0;
        switch (difficulty) {
            case 0:
                gold = 2000;
                stone = 1500;
                freeUnits = 2;
                baseScore = 150;
                break;
            case 1:
                gold = 1500;
                stone = 1000;
                freeUnits = 1;
                baseScore = 100;
                break;
            case 2:
                gold = 1000;
                stone = 500;
                freeUnits = 0;
                baseScore = 50;
                break;
            default:
                break;
        }
        for (int i = 0; i < buildRemaining.length; i++) {
            buildRemaining[i] = 0;
            buildStart[i] = 0L;
            buildNow[i] = 0L;
        }
        housesStarted = 0;
        techTarget = 0;
        techStart = 0L;
        techNow = 0L;
        shipStart = 0L;
        shipNow = 0L;
        pendingEnemyAmount = 0;
        for (int i = 0; i < attackStart.length; i++) {
            attackStart[i] = 0L;
            attackNow[i] = 0L;
            trainCount[i] = 0;
        }
        trainUnitType = 1;
        ceasefireStart = 0L;
        ceasefireNow = 0L;
        raidPending = false;
        timersPaused = false;
    }

    /**
     * Population counts. Type 0 is all peasants (idle, gathering, building) minus the recruit
     * queue, and type 2 the same without builders. Type 3 is soldiers only, and any other type is
     * all peasants plus all soldiers, queues included.
     */
    private static int countUnits(int type) {
        if (type == 0) {
            return freeUnits
                    + goldWorkers
                    + stoneWorkers
                    + buildingsBuilt
                    - pendingEnemyAmount;
        }
        if (type == 2) {
            return freeUnits
                    + goldWorkers
                    + stoneWorkers
                    - pendingEnemyAmount;
        }
        int num;
        if (type == 3) {
            num = 0;
        } else {
            num = freeUnits
                    + goldWorkers
                    + stoneWorkers
                    + buildingsBuilt;
        }
        for (int i = 0; i < 4; i++) {
            num += unitCounts[i];
        }
        return num;
    }

    /**
     * Soldiers ready to fight: unitCounts minus those still training.
     */
    private static int countPendingRecruits() {
        int num = 0;
        for (int i = 0; i < 4; i++) {
            num += unitCounts[i] - trainCount[i];
        }
        return num;
    }

    /**
     * 10 plus 10 per finished house, so 3 houses give 40.
     */
    private static int getPopulationLimit() {
        return 10 + countHouses() * 10;
    }

    /**
     * Finished houses are the timer slots 4 to 12 in state 2.
     */
    private static int countHouses() {
        int num = 0;
        for (int i = 4; i <= 12; i++) {
            if (buildRemaining[i] == 2) {
                num++;
            }
        }
        return num;
    }

    /**
     * Switches to the in-game screen: loads the background and name tag, resets the view, cursor
     * and keys, and starts a reveal transition. It places the walkers relative to the town centre
     * found in map row 0.
     */
    private static void enterGame() {
        inBattle = true;
        bg = null;
        bg = loadPicture("/bg.png");
        hnameImg = loadPicture("/hname.png");
        frameCount = 0;
        overlayFlag = false;
        clipX = xhalfOffset;
        clipY = yhalfOffset;
        clipW = 240;
        clipH = 320;
        startTransition();
        needRedraw = true;
        scrollY = 0;
        keyCode = 0;
        heldKey = 0;
        manGridX = 0;
        manGridY = 0;
        for (tmpI = 0; tmpI < 5; tmpI++) {
            if (map[0][tmpI] == 1) {
                townColumn = tmpI;
                goldWalkerX = 12 + townColumn * 32;
                stoneWalkerX = xhalfOffset + 100;
                break;
            }
        }
        goldWalkerDir = -1;
        stoneWalkerDir = 1;
    }

    /**
     * Score = bonus * 50 + baseScore + difficulty * 1000. With forced 0 it adds 5000 minus 5 per
     * month played since month 3 of year 0, and it is raised to 1 if it falls to 0 or below.
     * Example: difficulty 1, base 100, bonus 0 and gameDate 405 give 1100 + 5000 - 5 * 50 = 5850.
     */
    private static int calcScore(int forced) {
        int bonus = 0;
        for (tmpI = 0; tmpI < 10; tmpI++) {
            if ((levels[tmpI] & 0x10) == 0) {
                bonus += levels[tmpI] & 0xf;
            } else {
                bonus += 5;
            }
        }
        int score = bonus * 50 + baseScore + difficulty * 1000;
        if (forced == 0) {
            tmpK = gameDate / 100 * 12 + gameDate % 100 - 3;
            score += 5000 - tmpK * 5;
        }
        if (score <= 0) {
            score = 1;
        }
        return score;
    }

    /**
     * TextBox commands. OK in state 14 accepts only an 11-character id; it saves it and shows a
     * message whose timer is 1 / 100 = 0 frames, so upload state 61 follows after its first frame.
     * Back returns to the menus.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == ok) {
            prevState = state;
            if (state == 14 && phoneInput.getString().length() == 11) {
                playerId = phoneInput.getString();
                saveSettings();
                showMessage("\u4e0a\u4f20\u6210\u7ee9", "\u6b63\u5728\u8fde\u63a5......", 1, 61);
                SMIDlet.display.setCurrent(this);
            }
        } else if (command == cancel) {
            prevState = state;
            if (state == 11) {
                state = 21;
                SMIDlet.display.setCurrent(this);
            } else if (state == 14) {
                state = 20;
                SMIDlet.display.setCurrent(this);
            }
        }
    }

    /**
     * Blocking HTTP GET; the body is read through the midlet's reader helpers. On any exception
     * the trace is printed, the opened connection and stream are closed, and a fixed text is
     * returned.
     */
    public String fetchUrl(String url) throws IOException {
        try {
            httpConnection = (HttpConnection) Connector.open(url);
            httpInput = httpConnection.openInputStream();
            midlet.open(httpInput, "UTF8");
            String result = midlet.readAll();
            httpInput.close();
            httpConnection.close();
            httpConnection = null;
            httpInput = null;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (httpInput != null) {
                    httpInput.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (IOException ex) {
            }
            httpConnection = null;
            httpInput = null;
            return "\u7f51\u7edc\u5fd9\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5!";
        }
    }
}
