/*
 * Tests full-text search and the keyword index through Phone. searchIn opens the search menu of
 * wheel item 6 and picks a row. Phone.type enters each word by multi-tap as glyph codes, FIRE
 * starts the scan, and results polls until the scan's end popup appears, then reads the item
 * numbers from the first column of optionTable. The cancel test holds the event thread and then
 * the scan's match list, so the menu key lands at a known step of a scan running on its own
 * thread.
 */
package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Full-text search (menu item 6, and from a category) and the keyword index (menu item 5). */
public class SearchTest {

    // Words of the shipped book (tools/make_resources.py).
    static final int[] IN_QUESTIONS_2_AND_7 = {28, 7, 65};
    /**
     * Each array is one word as glyph codes for Phone.type; the asserts check exactly the item
     * numbers that its name gives.
     */
    static final int[] IN_ANSWERS_3_AND_9 = {108, 23, 104};
    /**
     * These two words share only item 4, so all words gives {4} and any word gives {4, 5, 6}.
     */
    static final int[] IN_QUESTIONS_4_AND_5 = {12, 116, 56};
    static final int[] IN_QUESTIONS_4_AND_6 = {48, 0, 20};
    /** Longer than any word of the book. */
    static final int[] IN_NO_ITEM = {74, 28, 74, 28, 74, 28, 74};

    /** Opens row 0 (questions) or 1 (answers) of the search menu of item 6. */
    static Displayable searchIn(int row) {
        Phone.open(6);
        Phone.waitFor("OptionsCanvas");
        // Each DOWN moves one row down the search menu, so row 1 is reached with one press.
        for (int i = 0; i < row; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Displayable search = Phone.waitFor("ScreenCanvas");
        Phone.pause(300);
        return search;
    }

    static int[] results(Displayable search) {
        long end = System.currentTimeMillis() + 10000;
        // A scan ends with its end popup (2 or 3); a cancel clears messageShown before that.
        while (((Boolean) Phone.get(search, "messageShown")).booleanValue() || popupMode(search) < 2) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the search did not end");
            Phone.pause(50);
        }
        // Lets the event thread finish work queued before the end popup, so optionTable is read
        // after its last update.
        Phone.sync();
        int[][] rows = (int[][]) Phone.get(search, "optionTable");
        int[] items = new int[rows.length];
        // Column 0 of each row holds the item number, so a scan that finds items 2 and 7 returns
        // {2, 7}.
        for (int i = 0; i < rows.length; i++) {
            items[i] = rows[i][0];
        }
        return items;
    }

    /**
     * In these tests, 1 is the progress popup, 2 the end popup with a count, and 3 the popup for
     * no results.
     */
    static int popupMode(Displayable search) {
        return ((Number) Phone.get(search, "popupMode")).intValue();
    }

    @Test
    public void aWordInTwoQuestionsFindsBothAndOpensThemHighlighted() throws Exception {
        new Phone().start();
        Displayable search = searchIn(0);
        Phone.type(IN_QUESTIONS_2_AND_7);
        Phone.shot("search-typed");
        Phone.key(Phone.FIRE);
        assertArrayEquals(new int[] {2, 7}, results(search));
        assertEquals("the end popup gives the count", 2, popupMode(search));
        Phone.shot("search-found");
        // MENU first hides the end popup; FIRE then opens the first result in the reader.
        Phone.key(Phone.MENU);
        assertFalse(((Boolean) Phone.get(search, "popupShown")).booleanValue());
        Phone.key(Phone.FIRE);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        assertEquals(2, ReadingTest.number(reader, "selectedValue"));
        Object text = Phone.get(Phone.midlet(), "textFont");
        assertEquals("the word is highlighted", 0, ReadingTest.number(text, "highlightCount"));
        Phone.shot("search-reader");
        // RIGHT goes from item 2 to item 7, skipping 3 to 6, so the reader steps through the
        // results and stops at the last one.
        Phone.key(Phone.RIGHT);
        assertEquals(7, ReadingTest.number(reader, "selectedValue"));
        Phone.key(Phone.RIGHT);
        assertEquals("held at the last result", 7, ReadingTest.number(reader, "selectedValue"));
        Phone.key(Phone.BACK);
        assertTrue(Phone.current() == search);
    }

    @Test
    public void aWordInTwoAnswersFindsBoth() throws Exception {
        new Phone().start();
        Displayable search = searchIn(1);
        Phone.type(IN_ANSWERS_3_AND_9);
        Phone.key(Phone.FIRE);
        assertArrayEquals(new int[] {3, 9}, results(search));
        Phone.key(Phone.MENU, Phone.DOWN, Phone.FIRE);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        assertEquals(9, ReadingTest.number(reader, "selectedValue"));
        // A search in answers opens its result with browseMode off, on the answer.
        assertFalse("opens on the answer", ((Boolean) Phone.get(reader, "browseMode")).booleanValue());
    }

    @Test
    public void twoWordsFindTheItemHoldingBothOrAnyAsTheMenuSays() throws Exception {
        new Phone().start();
        Displayable search = searchIn(0);
        Phone.type(IN_QUESTIONS_4_AND_5);
        // Key 0 between the two typed words; with both words in the query, only the item holding
        // both is found.
        Phone.key('0');
        Phone.type(IN_QUESTIONS_4_AND_6);
        Phone.key(Phone.FIRE);
        assertArrayEquals(new int[] {4}, results(search));
        // This MENU hides the end popup; the next one opens the menu.
        Phone.key(Phone.MENU);
        // menu rows: the results, all words, any word, then the three languages
        Phone.key(Phone.MENU, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new int[] {4, 5, 6}, results(search));
    }

    @Test
    public void aWordInNoItemShowsNoneAndAnEmptyQueryDoesNothing() throws Exception {
        new Phone().start();
        Displayable search = searchIn(0);
        // FIRE with an empty query starts nothing: neither a message nor a popup appears.
        Phone.key(Phone.FIRE);
        assertFalse("fire with no text", ((Boolean) Phone.get(search, "messageShown")).booleanValue());
        assertFalse(((Boolean) Phone.get(search, "popupShown")).booleanValue());
        Phone.type(IN_NO_ITEM);
        Phone.key(Phone.FIRE);
        assertEquals(0, results(search).length);
        assertEquals("the none popup", 3, popupMode(search));
        Phone.shot("search-none");
    }

    @Test
    public void theMenuKeyOnTheProgressPopupCancelsTheSearch() throws Exception {
        new Phone().start();
        Displayable search = searchIn(0);
        Phone.type(IN_QUESTIONS_2_AND_7);
        // Hold the event thread, so the scan stops at its first repaint.
        final CountDownLatch hold = new CountDownLatch(1);
        // Queues a task that blocks the event thread until hold is released, so the scan stops at
        // its first repaint while the progress popup is showing.
        Phone.key(Phone.FIRE);
        Phone.display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Phone.pause(500);
        assertEquals("the progress popup", 1, popupMode(search));
        // Then let it run on to its match in item 2, where it waits for its match list, and press
        // the menu key in the middle of that step: the cancel must leave the scan to its loop.
        Object matches = Phone.get(Phone.get(search, "flushTask"), "matches");
        // While the test holds the match list, the scan thread blocks when it reaches it.
        // scanWaits detects that block, and the menu key then arrives in the middle of that step.
        synchronized (matches) {
            hold.countDown();
            long end = System.currentTimeMillis() + 10000;
            while (!scanWaits() && System.currentTimeMillis() < end) {
                Phone.pause(20);
            }
            // Sends only the press and then waits for the event thread; popupMode is still 1
            // because the scan cannot go on until the lock is released.
            Phone.display().keyPressed(Phone.MENU);
            Phone.sync();
            assertEquals("still scanning", 1, popupMode(search));
        }
        // Once the lock is released, the scan sees the cancel and ends after item 2, with its end
        // popup.
        assertArrayEquals("stopped before item 7", new int[] {2}, results(search));
        assertEquals(2, popupMode(search));
        // menu rows: the results, all words, then the languages
        Phone.key(Phone.MENU, Phone.MENU, Phone.DOWN, Phone.FIRE);
        // Running all words again from the menu scans the whole range and finds both items.
        assertArrayEquals("a second search runs", new int[] {2, 7}, results(search));
    }

    /** Whether the scan's thread waits for a monitor (the match list held by the test). */
    static boolean scanWaits() {
        // A thread in the BLOCKED state is waiting for a monitor; one whose stack text contains
        // SearchTask is taken to be the scan waiting for the match list.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() == Thread.State.BLOCKED
                    && java.util.Arrays.toString(thread.getValue()).contains("SearchTask")) return true;
        }
        return false;
    }

    @Test
    public void aCategorySearchesOnlyItsRange() throws Exception {
        // The menu of the first category opens its own search menu, and FIRE starts a search
        // limited to that category's range, so item 7 is not found.
        new Phone().start();
        Phone.open(4);
        Phone.waitFor("MainCanvas");
        Phone.key(Phone.MENU);
        Phone.waitFor("OptionsCanvas");
        Phone.key(Phone.FIRE);
        Displayable search = Phone.waitFor("ScreenCanvas");
        Phone.pause(300);
        Phone.type(IN_QUESTIONS_2_AND_7);
        Phone.key(Phone.FIRE);
        assertArrayEquals("category 1 holds items 1 to 3", new int[] {2}, results(search));
    }

    @Test
    public void aKeywordNarrowsTheIndexAndOpensItsItems() throws Exception {
        new Phone().start();
        Phone.open(5);
        Displayable index = Phone.waitFor("InputCanvas");
        Phone.pause(300);
        // The index starts with 6 rows. Each typed glyph narrows the rows to keywords that still
        // match, and three CLEAR presses remove the three glyphs, bringing back all 6.
        assertEquals(6, ((short[]) Phone.get(index, "itemIndices")).length);
        Phone.type(30, 82);
        assertArrayEquals(new short[] {0, 1}, (short[]) Phone.get(index, "itemIndices"));
        Phone.type(59);
        assertArrayEquals(new short[] {0}, (short[]) Phone.get(index, "itemIndices"));
        Phone.shot("index-typed");
        Phone.key(Phone.CLEAR, Phone.CLEAR, Phone.CLEAR);
        assertEquals("deleting widens the list again", 6, ((short[]) Phone.get(index, "itemIndices")).length);
        Phone.type(28);
        assertEquals("no keyword holds it", 0, ((short[]) Phone.get(index, "itemIndices")).length);
        // FIRE with no rows stays on the index, and CLEAR removes the glyph again, restoring the
        // full list.
        Phone.key(Phone.FIRE, Phone.CLEAR);
        assertTrue(Phone.current() == index);
        assertEquals("fire on no row throws nothing", 6, ((short[]) Phone.get(index, "itemIndices")).length);
        Phone.type(30, 82, 59);
        Phone.key(Phone.FIRE);
        Displayable results = Phone.waitFor("ResultCanvas");
        Phone.shot("index-results");
        Phone.key(Phone.DOWN, Phone.FIRE);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        // The first result opens item 7, and LEFT goes to item 2: the reader steps through the
        // keyword's items, not through all items.
        assertEquals(7, ReadingTest.number(reader, "selectedValue"));
        Phone.key(Phone.LEFT);
        assertEquals(2, ReadingTest.number(reader, "selectedValue"));
        Phone.key(Phone.BACK);
        assertTrue(Phone.current() == results);
        Phone.key(Phone.BACK);
        assertTrue(Phone.current() == index);
    }
}
