/*
 * Drives the program by taps and drags at screen coordinates and checks that the menu wheel, the
 * help pages, the footer and the virtual keypad respond. The key helper turns a keypad row and
 * column into a tap at that cell's centre, using the keypad's offset and cell size fields. Field
 * values are read through ReadingTest.number, and the search screen is opened and read through
 * SearchTest helpers.
 */
package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Touch: taps and drags on the menu and pages, and the virtual keypad. */
public class TouchTest {

    @Test
    public void theMenuTurnsAndOpensByTapsAndDrags() throws Exception {
        new Phone().start();
        Displayable menu = Phone.current();
        // The wheel: 9 rows of 30 px from y 10, at x 180..220; the centre row is the fifth.
        Phone.tap(200, 10 + 2 * 30 + 15);
        Phone.pause(1200);
        assertEquals("a tap two rows up turns the wheel two items", 2, ReadingTest.number(menu, "pageIndex"));
        // A 100 px downward drag turns the wheel one item, from 2 to 3.
        Phone.drag(100, 100, 100, 200);
        Phone.pause(600);
        assertEquals("a drag down turns it on", 3, ReadingTest.number(menu, "pageIndex"));
        // y = 145 is the middle of the centre row, so this tap opens item 3.
        Phone.tap(200, 10 + 4 * 30 + 15);
        assertEquals("a tap on the centre row opens the item", "ReaderCanvas", Phone.screen());
        Phone.key(Phone.BACK);
        // x = 120 is the middle of the 240 px width and y = 305 lies in the bottom 30 px strip;
        // the menu still rests on item 3, so fire reopens the reader.
        Phone.tap(120, 320 - 15);
        assertEquals("a tap on the footer's centre is fire", "ReaderCanvas", Phone.screen());
    }

    @Test
    public void aPageTurnsByADragAndTheFooterGoesBack() throws Exception {
        new Phone().start();
        Phone.open(1);
        Displayable help = Phone.waitFor("SearchForm");
        // A rightward drag moves the page from 1 to 2, and the leftward drag below moves it back.
        Phone.drag(60, 150, 200, 150);
        assertEquals(2, ReadingTest.number(help, "currentPage"));
        Phone.drag(200, 150, 60, 150);
        assertEquals(1, ReadingTest.number(help, "currentPage"));
        Phone.tap(5, 320 - 15);
        assertEquals("a tap on the footer's left is the menu key", Boolean.TRUE, Phone.get(help, "menuVisible"));
        // Two taps on the footer's right end lead from the help screen, with its menu open, back
        // to MainMenu.
        Phone.tap(235, 320 - 15);
        Phone.tap(235, 320 - 15);
        assertEquals("MainMenu", Phone.screen());
    }

    /** Taps the virtual keypad's cell in the given row and column. */
    static void key(Object keypad, int row, int column) {
        // Example: with cells 20 px wide, column 7 is tapped at offsetX + 140 + 10 = offsetX +
        // 150, and rows work the same way with cellHeight.
        int width = ReadingTest.number(keypad, "cellWidth");
        int height = ReadingTest.number(keypad, "cellHeight");
        Phone.tap(ReadingTest.number(keypad, "offsetX") + column * width + width / 2,
                ReadingTest.number(keypad, "offsetY") + row * height + height / 2);
    }

    @Test
    public void aWordTypedOnTheVirtualKeypadIsSearched() throws Exception {
        new Phone().start();
        Displayable search = SearchTest.searchIn(0);
        Object keypad = Phone.get(Phone.midlet(), "virtualKeypad");
        // The same tap on the text bar at (20, 10) shows the keypad here and hides it again
        // further down.
        Phone.tap(20, 10);
        assertEquals("a tap on the text bar shows the keypad", Boolean.TRUE, Phone.get(search, "keypadShown"));
        Phone.shot("keypad");
        Phone.tap(ReadingTest.number(keypad, "offsetX"), ReadingTest.number(keypad, "offsetY") + 30);
        // The first layout: 28 and 7 are on row 1, columns 7 and 10; 65 on row 2, column 1.
        key(keypad, 1, 7);
        key(keypad, 1, 10);
        key(keypad, 2, 1);
        key(keypad, 2, 1);
        // Row 4, column 7 is delete: four characters typed minus one leaves three.
        key(keypad, 4, 7);
        assertEquals("the delete key removes the last", 3, ((StringBuffer) Phone.get(search, "inputText")).length());
        key(keypad, 4, 0);
        assertEquals("the layout key flips the layout", Boolean.TRUE, Phone.get(keypad, "flipped"));
        // A second press of the layout key flips back before the search runs.
        key(keypad, 4, 0);
        Phone.tap(20, 10);
        assertEquals(Boolean.FALSE, Phone.get(search, "keypadShown"));
        Phone.key(Phone.FIRE);
        // The typed word is found on pages 2 and 7.
        assertArrayEquals(new int[] {2, 7}, SearchTest.results(search));
    }

    @Test
    public void theQuestionEditorsKeypadTypesAndItsLanguageKeyTakesTheKeypadsLanguage() throws Exception {
        new Phone().start();
        Phone.open(8);
        Displayable editor = Phone.waitFor("TextInputCanvas");
        Phone.pause(300);
        Object keypad = Phone.get(Phone.midlet(), "virtualKeypad");
        Phone.key('#');
        assertEquals("# changes the input language", 0, ReadingTest.number(editor, "inputMode"));
        Phone.key(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get(editor, "keypadVisible"));
        // Row 4, column 2 is the language key, and after it the editor's inputMode equals the
        // keypad's mode.
        key(keypad, 4, 2);
        assertEquals(ReadingTest.number(keypad, "mode"), ReadingTest.number(editor, "inputMode"));
        key(keypad, 1, 7);
        key(keypad, 1, 10);
        // The same two cells used in the search test type the characters 28 and 7 here.
        assertEquals("" + (char) 28 + (char) 7, Phone.get(editor, "textBuffer").toString());
    }

    @Test
    public void theNumberFieldsKeypadTypesDigits() throws Exception {
        new Phone().start();
        Phone.open(7);
        Displayable reader = Phone.waitFor("ReaderCanvas");
        Object field = Phone.get(reader, "textInput");
        Object keypad = Phone.get(Phone.midlet(), "virtualKeypad");
        // A tap 10 px left of keypadX, at keypadY, lands on the number field.
        Phone.tap(ReadingTest.number(reader, "keypadX") - 10, ReadingTest.number(reader, "keypadY"));
        assertEquals("a tap on the field shows the keypad", Boolean.TRUE, Phone.get(reader, "keypadVisible"));
        Phone.shot("number-keypad");
        // Row 0, columns 0 and 1 type 1 and 2 into the first field, and FIRE then makes 12 the
        // selected value.
        key(keypad, 0, 0);
        key(keypad, 0, 1);
        assertEquals("12", ((String[]) Phone.get(field, "fieldTexts"))[0]);
        Phone.key(Phone.FIRE);
        assertEquals(12, ReadingTest.number(reader, "selectedValue"));
    }
}
