/*
 * Plays to the victory credits, then types a phone number into the text box that follows. A
 * 10-digit entry keeps the box open and cancel returns to the main menu. An 11-digit entry sends
 * the score through the stub server over the HTTP proxy settings, shows the server's reply and
 * stores the number in the "para" record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class UploadTest {
    @Test
    public void afterTheVictoryCreditsAnElevenDigitIdUploadsTheScore() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, and the socket is closed again so the
        // stub server can take that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        UploadServer.main(new String[] {String.valueOf(port)});
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        GameDriver.newGame(0);
        TextBox box = toPhoneBox();
        assertEquals("13", box.getString());
        box.setString("1380013800");
        SMIDlet.canvas.commandAction((Command) GameDriver.get("ok"), box);
        // A 10-digit number is rejected: the state stays 14 and the box remains on screen.
        assertEquals(14, GameDriver.num("state"));
        assertSame(box, SMIDlet.display.getCurrent());
        SMIDlet.canvas.commandAction((Command) GameDriver.get("cancel"), box);
        GameDriver.waitUntil(() -> GameDriver.num("state") == 20 && SMIDlet.display.getCurrent() == SMIDlet.canvas, 3000);

        GameDriver.newGameFromMenu(0);
        box = toPhoneBox();
        int score = GameDriver.num("gScore");
        box.setString("13800138000");
        Command ok = (Command) GameDriver.get("ok");
        SMIDlet.canvas.commandAction(ok, box);
        // Waiting up to 10 seconds covers the HTTP round trip until the upload message is shown
        // and awaits input.
        GameDriver.waitUntil(() -> "\u4e0a\u4f20\u5f97\u5206".equals(GameDriver.get("messageText")) && GameDriver.bool("waitingInput"), 10000);
        assertEquals("\u624b\u673a13800138000\u7684\u5f97\u5206" + score + "\u5df2\u4e0a\u4f20", GameDriver.messageText());
        assertSame(SMIDlet.canvas, SMIDlet.display.getCurrent());
        RecordStore settings = RecordStore.openRecordStore("para", false);
        // The saved number is read back as UTF-16 text from offsets 30 to 59 of record 1.
        assertEquals("13800138000", SMIDlet.readUtf16(settings.getRecord(1), 30, 59).trim());
        settings.closeRecordStore();
    }

    /** The victory ending (mode 60), its credits held down to the end, the phone-number box. */
    private static TextBox toPhoneBox() {
        GameDriver.set("mode", 60);
        GameDriver.waitUntil(() -> GameDriver.num("state") == 4, 3000);
        SMIDlet.canvas.keyPressed(GameDriver.DOWN);
        // Holding DOWN runs the credits through to the end, until state 14 shows the phone-number
        // box.
        GameDriver.waitUntil(() -> GameDriver.num("state") == 14 && SMIDlet.display.getCurrent() == GameDriver.get("phoneInput"), 20000);
        SMIDlet.canvas.keyReleased(GameDriver.DOWN);
        return (TextBox) GameDriver.get("phoneInput");
    }
}
