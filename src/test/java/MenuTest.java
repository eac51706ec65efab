/*
 * Tests the main menu's sound toggle and its storage in the "para" record store, the music
 * player's handling of audio device events, and the help and service-info screens. The first test
 * writes the setting, restarts the game through state 0 and checks that stored values are read
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    private static int num(String name) {
        return GameDriver.num(name);
    }

    @Test
    public void theSoundChoiceIsKeptInSettingsAndReadAtTheNextStart() throws Exception {
        GameDriver.toMainMenu();
        assertTrue(GameDriver.screen().shows("\u97f3\u6548:\u5f00\u542f"));
        GameDriver.set("playerId", "\u5f20\u4e09");
        GameDriver.set("gScore", 4321);
        GameDriver.choose(2);
        assertTrue(GameDriver.screen().shows("\u97f3\u6548:\u5173\u95ed"));
        RecordStore store = RecordStore.openRecordStore("para", false);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        // The settings record is 60 bytes, and bit 0 of its first byte holds the sound setting,
        // cleared when sound is off.
        assertEquals(60, settings.length);
        assertEquals(0, settings[0] & 1);

        // Overwriting the id and score before the restart means the old values can only come back
        // from the record store.
        GameDriver.set("playerId", "13");
        GameDriver.set("gScore", 0);
        // State 0 reloads the game from the start, up to the title.
        GameDriver.set("state", 0);
        GameDriver.waitUntil(() -> num("state") == 3 && GameDriver.bool("waitingInput"), 10000);
        assertFalse(GameDriver.bool("soundOn"));
        assertEquals("\u5f20\u4e09", GameDriver.get("playerId"));
        assertEquals(4321, num("gScore"));
    }

    @Test
    public void battleMusicRestartsWhenTheAudioDeviceComesBack() {
        GameDriver.launch();
        List<String> calls = new ArrayList<>();
        Player[] players = new Player[2];
        for (int i = 0; i < 2; i++) {
            String name = i == 0 ? "music." : "effect.";
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                    (proxy, method, args) -> calls.add(name + method.getName()) ? null : null);
        }
        GameDriver.set("players", players);
        GameDriver.set("soundOn", true);
        SMIDlet.canvas.playerUpdate(players[0], PlayerListener.DEVICE_UNAVAILABLE, null);
        assertEquals(List.of(), calls);
        // With sound on, a device coming back prefetches and starts the music player; losing the
        // device makes no call.
        SMIDlet.canvas.playerUpdate(players[0], PlayerListener.DEVICE_AVAILABLE, null);
        assertEquals(List.of("music.prefetch", "music.start"), calls);
        calls.clear();
        GameDriver.set("soundOn", false);
        SMIDlet.canvas.playerUpdate(players[0], PlayerListener.DEVICE_AVAILABLE, null);
        // With sound off, the same event only stops the music player.
        assertEquals(List.of("music.stop"), calls);
    }

    @Test
    public void helpAndServiceInfoScrollAndCloseWithTheRightSoftKey() {
        GameDriver.toMainMenu();
        GameDriver.choose(3);
        assertEquals(17, num("state"));
        assertEquals("\u6e38\u620f\u5e2e\u52a9", GameDriver.get("messageText"));
        GameDriver.waitUntil(() -> GameDriver.bool("waitingInput"), 2000);
        GameDriver.press(GameDriver.DOWN);
        int lines = ((java.util.Vector<?>) GameDriver.get("messages")).size();
        // The down key scrolls by one only when the text has more lines than maxRows fit.
        assertEquals(lines > num("maxRows") ? 1 : 0, num("scrollY"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitUntil(() -> num("state") == 20, 2000);

        GameDriver.choose(4);
        assertEquals("\u5ba2\u670d\u4fe1\u606f", GameDriver.get("messageText"));
        assertTrue(GameDriver.screen().shows("service@support.example"));
        GameDriver.waitUntil(() -> GameDriver.bool("waitingInput"), 2000);
        GameDriver.press(GameDriver.FIRE);
        // FIRE leaves the info screen open; only the right soft key closes it.
        assertEquals(17, num("state"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitUntil(() -> num("state") == 20, 2000);
    }
}
