/*
 * Unit-tests helpers on SMIDlet: line breaking against the canvas font, little-endian UTF-16 and
 * int encoding, and a text reader fed from byte arrays. Tests that need the font or the MIDlet
 * instance launch the game first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpersTest {
    private static List<?> wrapped(String text, int width) {
        // wrapToWidth writes its lines into the shared messages vector, so each call replaces the
        // previous result.
        SMIDlet.wrapToWidth(text, width);
        return StrategyGameCanvas.messages;
    }

    private static SMIDlet reader(String encoding, int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        SMIDlet midlet = (SMIDlet) GameDriver.get("midlet");
        midlet.open(new ByteArrayInputStream(data), encoding);
        return midlet;
    }

    @Test
    public void wrappingBreaksAfterNewlinesAndBeforeTheCharacterThatOverflows() {
        GameDriver.launch();
        Font font = StrategyGameCanvas.font;
        // A width of two + 1 fits two 'a' characters but not three.
        int two = 2 * font.charWidth('a');
        // measureBreak gives the index where the first line ends: 0 when everything fits with no
        // newline, just past a newline, or before the first overflowing character, with at least
        // one character even when none fits.
        assertEquals(0, SMIDlet.measureBreak("abc", font, 1000, false));
        assertEquals(3, SMIDlet.measureBreak("ab\ncd", font, 1000, false));
        assertEquals(1, SMIDlet.measureBreak("\nab", font, 1000, false));
        assertEquals(2, SMIDlet.measureBreak("aaaa", font, two + 1, false));
        assertEquals(1, SMIDlet.measureBreak("\u5f20a", font, 1, false));
        // An empty line between two newlines is kept as an empty string.
        assertEquals(List.of("ab", "", "cd"), wrapped("ab\n\ncd", 1000));
        assertEquals(List.of("aa", "aa", "a"), wrapped("aaaaa", two + 1));
        assertEquals(List.of("\u5f20", "\u4e09"), wrapped("\u5f20\u4e09", 1).subList(0, 2));
    }

    @Test
    public void utf16AndIntsAreLittleEndian() {
        byte[] text = SMIDlet.encodeUtf16("A\u8bbe");
        // Each UTF-16 unit is written low byte first, so U+8BBE becomes be 8b.
        assertArrayEquals(new byte[] {0x41, 0, (byte) 0xbe, (byte) 0x8b}, text);
        byte[] record = new byte[10];
        System.arraycopy(text, 0, record, 0, 4);
        record[6] = 0x43;
        // readUtf16 stops at the first zero unit, so the 0x43 beyond it is not read.
        assertEquals("A\u8bbe", SMIDlet.readUtf16(record, 0, 9));

        byte[] ints = new byte[8];
        SMIDlet.writeInt(ints, 0, 0x12345678);
        SMIDlet.writeInt(ints, 4, -2);
        // -2 in two's complement is fe ff ff ff, written low byte first.
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12, (byte) 0xfe, -1, -1, -1}, ints);
        assertEquals(0x12345678, SMIDlet.readInt(ints, 0));
        assertEquals(-2, SMIDlet.readInt(ints, 4));
    }

    @Test
    public void theTextReaderHandlesBothEncodingsMarksAndLineEnds() throws IOException {
        GameDriver.launch();
        // The UTF-8 byte order mark is skipped, CR LF counts as one line end, and the second CR LF
        // gives an empty line.
        SMIDlet utf8 = reader("UTF8", 0xef, 0xbb, 0xbf, 'a', '\r', '\n', '\r', '\n', 0xe5, 0xbc, 0xa0, '\n');
        assertEquals("a", utf8.readLine());
        assertEquals("", utf8.readLine());
        assertEquals("\u5f20", utf8.readLine());
        assertNull(utf8.readLine());
        // readAll drops empty lines and ends every kept line, the last one too, with a newline.
        assertEquals("a\n\u5f20\n", reader("UTF8", 'a', '\n', '\n', 0xe5, 0xbc, 0xa0).readAll());
        // Empty input gives null.
        assertNull(reader("UTF8").readAll());
        SMIDlet lines = reader("UTF8", 'a', '\n', 'b');
        assertEquals("a", lines.readLine());
        // readAll still includes the line that readLine already returned.
        assertEquals("a\nb\n", lines.readAll());
        int[] big = new int[70000];
        Arrays.fill(big, 'a');
        // 70000 characters plus the added newline make 70001, past any 16-bit length.
        assertEquals(70001, reader("UTF8", big).readAll().length());

        // "Unicode" honours a fe ff or ff fe byte order mark and reads big-endian when there is
        // none.
        SMIDlet bigEndian = reader("Unicode", 0xfe, 0xff, 0, 'x', 0, '\n', 0x5f, 0x20);
        assertEquals("x", bigEndian.readLine());
        assertEquals("\u5f20", bigEndian.readLine());
        assertEquals("x\n\u5f20\n", reader("Unicode", 0xff, 0xfe, 'x', 0, '\n', 0, 0x20, 0x5f).readAll());
        assertEquals("yz", reader("Unicode", 0, 'y', 0, 'z').readLine());
        try {
            // An odd trailing byte throws IOException.
            reader("Unicode", 0, 'y', 0).readAll();
            fail();
        } catch (IOException expected) {
        }
        try {
            // An encoding other than the two is refused when the reader is opened.
            reader("Latin1");
            fail();
        } catch (UnsupportedEncodingException expected) {
        }
    }
}
