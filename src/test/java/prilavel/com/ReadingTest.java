/*
 * Drives the MIDlet through Phone and checks the reading screens by reading their private fields
 * and Config's statics by reflection. Each test builds a new Phone and starts it, so it begins on
 * the wheel menu with Config's non-final fields put back to their first values. Then it opens a
 * wheel item by number, waits for the screen class by its simple name, presses keys and asserts.
 * Phone.key waits for the event thread after each key, so an assert right after a key sees what
 * that key did. Shots go to target/screens for a person to look at.
 */
package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** The book: help pages, the reader over a range, categories, go to a number, about pages. */
public class ReadingTest {

    /**
     * Unboxes any Number field to int, so the asserts can compare with int literals whatever
     * numeric type the field has.
     */
    static int number(Object owner, String field) {
        return ((Number) Phone.get(owner, field)).intValue();
    }

    @Test
    public void helpPagesTurnScrollRotateAndGoBack() throws Exception {
        // Start restores Config first, so a setting changed by an earlier test, such as landscape
        // or fontSize, does not change where this test begins.
        new Phone().start();
        Phone.open(1);
        Displayable help = Phone.waitFor("SearchForm");
        Phone.shot("help");
        Object text = Phone.get(help, "pageText");
        assertEquals(1, number(help, "currentPage"));
        Phone.key(Phone.DOWN);
        // The help's text object counts the lines scrolled past, so one DOWN press leaves it at 1.
        assertEquals("down scrolls a line", 1, number(text, "linesShown"));
        Phone.key(Phone.LEFT);
        assertEquals("held at the first page", 1, number(help, "currentPage"));
        // Nine presses from page 1 would reach page 10, so the assert after the loop shows that
        // the pages stop at 8 and do not wrap.
        for (int i = 0; i < 9; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals("held at the last page", 8, number(help, "currentPage"));
        // The rotation is a setting, so it is read from Config rather than from the screen.
        Phone.key('#');
        assertEquals(Boolean.TRUE, Phone.config("landscape"));
        Phone.shot("help-rotated");
        Phone.key('#');
        // After '*' the font size setting is 1 and the help is still on page 8, so changing the
        // size does not send the reader back to the first page.
        Phone.key('*');
        assertEquals(1, ((Number) Phone.config("fontSize")).intValue());
        assertEquals(8, number(help, "currentPage"));
        Phone.key(Phone.MENU);
        assertEquals(Boolean.TRUE, Phone.get(help, "menuVisible"));
        Phone.shot("help-menu");
        // The first BACK only closes the menu; the second leaves the help for the wheel.
        Phone.key(Phone.BACK);
        assertEquals(Boolean.FALSE, Phone.get(help, "menuVisible"));
        Phone.key(Phone.BACK);
        assertEquals("MainMenu", Phone.screen());
    }

    @Test
    public void readerStepsThroughTheItemsAndShowsTheAnswer() throws Exception {
        new Phone().start();
        Phone.open(3);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        assertEquals(1, number(reader, "selectedValue"));
        Phone.key(Phone.LEFT);
        assertEquals("held at the first item", 1, number(reader, "selectedValue"));
        Phone.key(Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, number(reader, "selectedValue"));
        // FIRE switches browseMode off to show the answer; BACK turns it back on instead of
        // leaving the reader.
        Phone.key(Phone.FIRE);
        assertFalse("the answer shows", ((Boolean) Phone.get(reader, "browseMode")).booleanValue());
        Phone.shot("reader-answer");
        Phone.key(Phone.BACK);
        assertTrue("back to the question", ((Boolean) Phone.get(reader, "browseMode")).booleanValue());
        // Fifteen presses from item 3 would pass 18, so the reader is held at its last item, 15.
        for (int i = 0; i < 15; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals("held at the last item", 15, number(reader, "selectedValue"));
        Phone.key(Phone.BACK);
        assertEquals("MainMenu", Phone.screen());
        // Leaving the reader stores the item it showed in Config.lastValue.
        assertEquals(15, ((Number) Phone.config("lastValue")).intValue());
    }

    @Test
    public void readerScreensAutoPlayPagerAndMenu() throws Exception {
        new Phone().start();
        Phone.open(3);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        Phone.key('5');
        // The text object is held by the MIDlet, not the reader, and lineLimit is taken as one
        // screen of lines: key 3 moves linesShown down by that much, and key 1 moves it back to 0.
        Object text = Phone.get(Phone.midlet(), "textFont");
        int screen = number(text, "lineLimit");
        Phone.key('3');
        assertEquals("key 3 moves a screen down", screen, number(text, "linesShown"));
        Phone.key('1');
        assertEquals("key 1 a screen up", 0, number(text, "linesShown"));
        Phone.key('2');
        assertEquals(Boolean.TRUE, Phone.get(reader, "autoPlaying"));
        // The pause leaves time for the first auto step, and the assert allows exactly one screen
        // of movement.
        Phone.pause(6500);
        assertEquals("auto play moved on a screen", screen, number(text, "linesShown"));
        Phone.key(Phone.MENU);
        assertEquals(Boolean.FALSE, Phone.get(reader, "autoPlaying"));
        Phone.shot("reader-menu");
        Phone.key(Phone.BACK);
        // Key 4 on the reader opens a SearchForm; BACK returns to the same reader object, which
        // the identity check shows.
        Phone.key('4');
        Phone.waitFor("SearchForm");
        Phone.key(Phone.BACK);
        assertTrue(Phone.current() == reader);
        Phone.key('#');
        assertEquals(Boolean.TRUE, Phone.config("landscape"));
        Phone.shot("reader-rotated");
    }

    @Test
    public void cancelledRepeatingTasksStop() throws Exception {
        new Phone().start();
        Phone.open(2);
        Phone.waitFor("OptionsCanvas");
        // The DOWN press selects a long row; after a second the list has started a scroll task.
        Phone.key(Phone.DOWN);
        Object list = Phone.get(Phone.midlet(), "itemList");
        Phone.pause(1000);
        assertTrue("the long row scrolls", Phone.get(list, "scrollTask") != null);
        Phone.key(Phone.FIRE, Phone.BACK, Phone.BACK);
        Phone.open(3);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        // For about half a second after leaving the options screen, the list must not fire a
        // scroll step while the reader paints.
        for (int i = 0; i < 10; i++) {
            Phone.pause(50);
            assertFalse("no scroll step takes the reader's paint", ((Boolean) Phone.get(list, "actionFired")).booleanValue());
        }
        Phone.key('5', '2');
        Object text = Phone.get(Phone.midlet(), "textFont");
        long end = System.currentTimeMillis() + 7000;
        // Waits up to 7 s for auto play to take its first step, so the second '2' stops it after
        // exactly one turn.
        while (number(text, "linesShown") == 0 && System.currentTimeMillis() < end) {
            Phone.pause(100);
        }
        Phone.key('2');
        int shown = number(text, "linesShown");
        assertTrue("auto play turned once", shown > 0);
        // Six seconds with no change in linesShown shows that the stopped auto play does not keep
        // turning.
        Phone.pause(6000);
        assertEquals("auto play stopped", shown, number(text, "linesShown"));
        Phone.key(Phone.BACK, Phone.RIGHT);
        assertEquals(2, number(reader, "selectedValue"));
    }

    @Test
    public void categoryOpensTheReaderOnItsRangeOrTheSearchMenu() throws Exception {
        new Phone().start();
        Phone.open(4);
        Displayable categories = Phone.waitFor("MainCanvas");
        Phone.shot("categories");
        // The first category covers items 1 to 3, so three RIGHT presses from item 1 stop at 3.
        Phone.key(Phone.FIRE);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        assertEquals(1, number(reader, "minValue"));
        assertEquals(3, number(reader, "maxValue"));
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("held at the category's last item", 3, number(reader, "selectedValue"));
        Phone.key(Phone.BACK);
        assertTrue(Phone.current() == categories);
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(4, number(Phone.waitFor("ReaderCanvas"), "minValue"));
        // Key 6 with digit 2 goes to position 2 of the range 4 to 5, which is item 4 + 2 - 1 = 5.
        // The reader found on the first category is read here, so this holds only if that object
        // now shows the second category as well.
        Phone.key('6', '2', Phone.FIRE);
        assertEquals("go to position 2 of items 4 to 5", 5, number(reader, "selectedValue"));
        Phone.key(Phone.BACK);
        assertTrue(Phone.current() == categories);
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals("a category of one item", 6, number(Phone.waitFor("ReaderCanvas"), "maxValue"));
        Phone.key(Phone.MENU);
        // A category of a single item gives its reader menu 9 actions.
        assertEquals("its menu has no previous or next row", 9, ((byte[]) Phone.get(reader, "menuActions")).length);
        Phone.key(Phone.BACK, Phone.BACK);
        assertTrue(Phone.current() == categories);
        Phone.key(Phone.UP, Phone.MENU);
        Displayable searchMenu = Phone.waitFor("OptionsCanvas");
        assertEquals(4, number(searchMenu, "pageNumber"));
        assertEquals(5, number(searchMenu, "pageCount"));
    }

    @Test
    public void goToNumberClampsClearsAndShowsTheItem() throws Exception {
        new Phone().start();
        Phone.open(7);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        Object field = Phone.get(reader, "textInput");
        assertEquals(Boolean.TRUE, Phone.get(reader, "editing"));
        Phone.key(Phone.FIRE);
        assertEquals("fire on an empty field does nothing", Boolean.TRUE, Phone.get(reader, "editing"));
        // A leading 0 is dropped, leaving the field empty; 99 is more than the last item, so it
        // becomes "15".
        Phone.key('0');
        assertEquals("a 0 is cleared", "", ((String[]) Phone.get(field, "fieldTexts"))[0]);
        Phone.key('9', '9');
        assertEquals("over the last is the last", "15", ((String[]) Phone.get(field, "fieldTexts"))[0]);
        Phone.shot("number");
        // Two CLEAR presses empty the two digits, so FIRE goes to item 7 and closes the field.
        Phone.key(Phone.CLEAR, Phone.CLEAR, '7', Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get(reader, "editing"));
        assertEquals(7, number(reader, "selectedValue"));
        Phone.key(Phone.BACK);
        assertEquals("MainMenu", Phone.screen());
        Phone.open(7);
        Phone.waitFor("ReaderCanvas");
        // BACK while the field is still open leaves the reader straight for the wheel.
        Phone.key(Phone.BACK);
        assertEquals("back from the number field leaves", "MainMenu", Phone.screen());
    }

    @Test
    public void aboutListsThreePagesEachOpening() throws Exception {
        new Phone().start();
        Phone.open(9);
        Displayable about = Phone.waitFor("OptionsCanvas");
        // The third row of the about list opens a SearchForm on page 3, so the about pages are
        // shown by the same screen class as the help.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Displayable page = Phone.waitFor("SearchForm");
        assertEquals(3, number(page, "currentPage"));
        Phone.shot("about-3");
        Phone.key(Phone.BACK);
        assertTrue(Phone.current() == about);
        Phone.key(Phone.BACK);
        assertEquals("MainMenu", Phone.screen());
    }

    @Test
    public void aSwappedScreenSizeRebuildsTheLayout() throws Exception {
        new Phone().start();
        // The new size is written to Config.screenWidth and screenHeight. Resizing again while the
        // reader is showing updates them the same way.
        Phone.resize(320, 240);
        assertEquals(320, ((Number) Phone.config("screenWidth")).intValue());
        assertEquals(240, ((Number) Phone.config("screenHeight")).intValue());
        Phone.shot("menu-320x240");
        Phone.open(3);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        Phone.resize(240, 320);
        assertEquals(240, ((Number) Phone.config("screenWidth")).intValue());
        Phone.shot("reader-240x320");
    }
}
