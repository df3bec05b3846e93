/*
 * Drives the running program through Phone: each test starts a phone, opens a menu item, presses
 * keys and waits for a named screen. It then checks the lines in the outbox file, the files saved
 * under the phone's files folder, or fields of a screen read by name. The expected texts are
 * rebuilt from the shipped book items with chars and resource, in the same one-char-per-glyph-code
 * form the program writes.
 */
package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Questions out: by SMS (menu item 8, reader key 7), to a file (reader key 9), the viewer (key 8). */
public class MessagesTest {

    /** The outbox lines, once there are at least count of them. */
    static List<String> sent(Phone phone, int count) throws Exception {
        // Polls every 100 ms for up to ten seconds; on timeout it fails with the lines seen so
        // far.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            List<String> lines = phone.outbox.exists() ? Files.readAllLines(phone.outbox.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
            if (lines.size() >= count) {
                List<String> messages = new ArrayList<String>();
                for (String line : lines) {
                    // Each outbox line holds its message with escaped breaks; this turns \r, \n
                    // and \\ back into carriage return, line feed and backslash.
                    messages.add(line.replace("\\r", "\r").replace("\\n", "\n").replace("\\\\", "\\"));
                }
                return messages;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("sent " + lines);
            Phone.pause(100);
        }
    }

    /**
     * Each glyph code becomes the char of its unsigned value, as ImageUtil.toText does, so the
     * line end -10 becomes char 246.
     */
    static String chars(byte[] glyphs) {
        StringBuilder text = new StringBuilder();
        for (byte glyph : glyphs) {
            text.append((char) (glyph & 0xFF));
        }
        return text.toString();
    }

    /**
     * Reads a shipped resource straight from the source tree, relative to the working directory.
     */
    static byte[] resource(String path) throws Exception {
        return Files.readAllBytes(new File("src/main/resources" + path).toPath());
    }

    /**
     * The tests see 0 for the form, 1 for the confirmation, 2 for the error popup and 5 for the
     * failure dialog.
     */
    static int state(Displayable editor) {
        return ((Number) Phone.get(editor, "state")).intValue();
    }

    /** Opens the reader on an item and the send form with its key 7. */
    static Displayable sendForm(int item) {
        // Menu item 3 opens the reader on item 1, and each RIGHT moves one item on, so item 2
        // takes one press.
        Phone.open(3);
        Phone.waitFor("ReaderCanvas");
        for (int i = 1; i < item; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key('7');
        Displayable form = Phone.waitFor("EditorScreen");
        Phone.pause(300);
        return form;
    }

    @Test
    public void aWrittenQuestionIsSentByTheSmsStandIn() throws Exception {
        Phone phone = new Phone().start();
        Phone.open(8);
        Phone.waitFor("TextInputCanvas");
        Phone.pause(300);
        Phone.type(28, 7, 65);
        Phone.shot("question");
        Phone.key(Phone.MENU);
        Displayable confirm = Phone.waitFor("EditorScreen");
        Phone.pause(300);
        assertEquals("the confirmation", 1, state(confirm));
        Phone.key(Phone.MENU);
        List<String> lines = sent(phone, 1);
        // The expected line is the number 30000000:1212, a tab, the program name, then the typed
        // glyph codes 28, 7, 65 and a trailing -33.
        assertEquals("30000000:1212\tPorseman2" + chars(new byte[] {28, 7, 65, -33}), lines.get(0));
        Phone.waitFor("MainMenu");
    }

    @Test
    public void theTypedItemIsSentToAPhoneInChunks() throws Exception {
        Phone phone = new Phone().start();
        Displayable form = sendForm(2);
        Object fields = Phone.get(form, "inputForm");
        // The form's first field starts filled with the item the reader showed.
        assertEquals("the item number is filled in", "2", ((String[]) Phone.get(fields, "fieldTexts"))[0]);
        // CLEAR erases the filled-in 2, '1' picks item 1, and DOWN moves to the phone number
        // field.
        Phone.key(Phone.CLEAR, '1', Phone.DOWN);
        for (char digit : "09121234567".toCharArray()) {
            Phone.key(digit);
        }
        Phone.shot("send-form");
        Phone.key(Phone.MENU);
        assertEquals("the confirmation", 1, state(form));
        Phone.key(Phone.MENU);
        // The text sent is item 1's record as DataReader.readRecord builds it: question, line end
        // -10, answer.
        String text = chars(concat(resource("/mth.da/mth.bk/q1"), new byte[] {-10}, resource("/mth.da/mth.bk/a1")));
        // Chunks hold 420 chars, rounded up: 1500 chars give (1500 + 419) / 420 = 4.
        int chunks = (text.length() + 419) / 420;
        List<String> lines = sent(phone, chunks);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, line.startsWith("09121234567\t"));
            // 12 skips the eleven digits and the tab.
            joined.append(line.substring(12));
        }
        // Item 1 runs to between 1261 and 1680 chars.
        assertEquals(4, chunks);
        assertEquals(text, joined.toString());
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    @Test
    public void aBadPhoneOrItemNumberIsRefused() throws Exception {
        Phone phone = new Phone().start();
        Displayable form = sendForm(2);
        // A ten-digit number starting 08 is typed, and it is refused with state 2.
        Phone.key(Phone.DOWN);
        for (char digit : "0812123456".toCharArray()) {
            Phone.key(digit);
        }
        Phone.key(Phone.MENU);
        assertEquals("the error popup", 2, state(form));
        Phone.shot("send-refused");
        Phone.key(Phone.MENU);
        assertEquals(0, state(form));
        // Ten CLEARs erase the ten digits typed.
        Phone.key(Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, Phone.CLEAR);
        for (char digit : "09121234567".toCharArray()) {
            Phone.key(digit);
        }
        // UP goes back to the item field, where one CLEAR and '0' make item 0.
        Phone.key(Phone.UP, Phone.CLEAR, '0', Phone.MENU);
        assertEquals("item 0 is refused", 2, state(form));
        // No outbox file means neither refused form wrote a message.
        assertTrue(!phone.outbox.exists());
    }

    @Test
    public void aFailedSendShowsTheFailureDialog() throws Exception {
        Phone phone = new Phone().start();
        // The outbox property is set to the phone's files folder path, and the test expects the
        // send to end in the failure dialog.
        System.setProperty("sms.outbox", phone.files.getPath());
        Phone.open(8);
        Phone.waitFor("TextInputCanvas");
        Phone.pause(300);
        Phone.type(28);
        Phone.key(Phone.MENU);
        Displayable confirm = Phone.waitFor("EditorScreen");
        Phone.pause(300);
        Phone.key(Phone.MENU);
        long end = System.currentTimeMillis() + 10000;
        // The test polls for state 5 for up to ten seconds rather than asserting at once.
        while (state(confirm) != 5 && System.currentTimeMillis() < end) {
            Phone.pause(100);
        }
        assertEquals("the failure dialog", 5, state(confirm));
    }

    @Test
    public void aSavedItemsFileHoldsItsText() throws Exception {
        Phone phone = new Phone().start();
        Phone.open(3);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        Phone.key(Phone.RIGHT, Phone.RIGHT, '9');
        // Two RIGHTs put the reader on item 3, and key 9 saves it into this folder on drive c.
        File folder = new File(phone.files, "c:/Porseman2");
        // The popup shows once the file is written and closed.
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(Phone.get(reader, "editing")) && System.currentTimeMillis() < end) {
            Phone.pause(100);
        }
        String[] names = folder.list();
        assertEquals(1, names.length);
        // The name is Question, the item number, an underscore, eight digits, a dash, six digits
        // and .txt.
        assertTrue(names[0], names[0].matches("Question3_\\d{8}-\\d{6}\\.txt"));
        byte[] saved = Files.readAllBytes(new File(folder, names[0]).toPath());
        String text = chars(concat(resource("/mth.da/mth.bk/q3"), new byte[] {-10}, resource("/mth.da/mth.bk/a3")));
        // The saved bytes are the byte order mark FE FF followed by the record in UTF-16
        // big-endian, one char per glyph code.
        assertArrayEquals(concat(new byte[] {(byte) 0xFE, (byte) 0xFF}, text.getBytes(StandardCharsets.UTF_16BE)), saved);
        Phone.pause(300);
        assertEquals("the popup says drive c", Boolean.TRUE, Phone.get(reader, "editing"));
        // The popup shown after saving has edit mode 5, and FIRE closes it.
        assertEquals(5, ((Number) Phone.get(reader, "editMode")).intValue());
        Phone.shot("saved");
        Phone.key(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get(reader, "editing"));
    }

    @Test
    public void whenDriveCCannotBeWrittenTheItemIsSavedOnDriveE() throws Exception {
        Phone phone = new Phone();
        // A plain file stands where the drive c folder would go, so the item is expected on drive
        // e, whose parent folder is made before start.
        new File(phone.files, "c:/Porseman2").createNewFile();
        File folder = new File(phone.files, "e:/Porseman2");
        folder.getParentFile().mkdirs();
        phone.start();
        Phone.open(3);
        Phone.waitFor("ReaderCanvas");
        Phone.key('9');
        long end = System.currentTimeMillis() + 10000;
        // The test waits until the drive e folder exists and holds a file.
        while ((!folder.isDirectory() || folder.list().length == 0) && System.currentTimeMillis() < end) {
            Phone.pause(100);
        }
        assertTrue("saved on drive e", folder.isDirectory() && folder.list().length == 1);
    }

    @Test
    public void theViewerOpensOnTheItemAndGoesBack() throws Exception {
        new Phone().start();
        Phone.open(3);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        Phone.key('8');
        Displayable viewer = Phone.waitFor("ViewerForm");
        Phone.pause(300);
        Phone.shot("viewer");
        Object popup = Phone.get(viewer, "popup");
        int top = ((Number) Phone.get(popup, "popupY")).intValue();
        // Item 1's popup must lie wholly inside the 320-pixel-high screen.
        assertTrue("the long item 1 fits the screen", top >= 0 && top + ((Number) Phone.get(popup, "popupHeight")).intValue() <= 320);
        Phone.key(Phone.BACK);
        // BACK must return to the very reader instance the viewer was opened from.
        assertTrue(Phone.current() == reader);
    }
}
