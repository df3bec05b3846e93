/*
 * Drives the program through the Phone helper: start it, press keys, pause for animations, then
 * read screen fields and settings by name to check the menu wheel, the options screen and saved
 * settings. Each test begins with a fresh start. Two tests call exit and then start on the same
 * Phone, so that settings written at exit are read back by the next start.
 */
package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Start, the wheel menu, the options screen and exit (menu items 2 and the back key). */
public class StartTest {

    @Test
    public void splashLeadsToTheMenuWhoseWheelTurnsAndOpens() throws Exception {
        new Phone().start();
        // Right after start the current screen is the menu, whose wheel rests on item 4.
        Displayable menu = Phone.current();
        assertEquals(240, ((Number) Phone.config("screenWidth")).intValue());
        assertEquals(320, ((Number) Phone.config("screenHeight")).intValue());
        assertEquals(Boolean.TRUE, Phone.config("touchEnabled"));
        assertEquals(4, ((Number) Phone.get(menu, "pageIndex")).intValue());
        Phone.key(Phone.DOWN);
        // The 600 ms pause lets one turn finish, so scrollY has caught up with selectedY and
        // animating is false again.
        Phone.pause(600);
        assertEquals(5, ((Number) Phone.get(menu, "pageIndex")).intValue());
        assertEquals(Phone.get(menu, "selectedY"), Phone.get(menu, "scrollY"));
        assertEquals(Boolean.FALSE, Phone.get(menu, "animating"));
        Phone.shot("menu");
        // FIRE opens the selected item, and item 5 opens InputCanvas.
        Phone.key(Phone.FIRE);
        assertEquals("InputCanvas", Phone.screen());
    }

    @Test
    public void keysPressedWhileTheWheelTurnsAreTakenInTurn() throws Exception {
        new Phone().start();
        Displayable menu = Phone.current();
        Phone.key(Phone.UP, Phone.UP, Phone.UP);
        // The three UP presses are queued and played one after another, so 1500 ms covers three
        // turns: 4 − 3 = 1.
        Phone.pause(1500);
        assertEquals(1, ((Number) Phone.get(menu, "pageIndex")).intValue());
        assertEquals(Phone.get(menu, "selectedY"), Phone.get(menu, "scrollY"));
        // Item 1 is the wheel's first item, so one more UP lands on the last item, 9.
        Phone.key(Phone.UP);
        Phone.pause(600);
        assertEquals("the wheel wraps from the first item to the last", 9, ((Number) Phone.get(menu, "pageIndex")).intValue());
    }

    @Test
    public void optionsChoiceAndSliderHeldAtItsEndsAndTheSliderTimesAutoPlayAndIsKept() throws Exception {
        Phone phone = new Phone().start();
        Phone.open(2);
        Displayable options = Phone.waitFor("OptionsCanvas");
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN, Phone.FIRE);
        Phone.key(Phone.DOWN, Phone.FIRE);
        // Twelve presses are more than the slider's range, so the level stops at 10 and does not
        // pass it.
        for (int i = 0; i < 12; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(10, ((Number) Phone.config("sliderLevel")).intValue());
        Phone.shot("slider");
        // Twelve presses the other way stop at the bottom end, 1.
        for (int i = 0; i < 12; i++) {
            Phone.key(Phone.LEFT);
        }
        assertEquals(1, ((Number) Phone.config("sliderLevel")).intValue());
        // RIGHT raises the level from 1 to 2, and the first BACK leaves the options screen still
        // shown.
        Phone.key(Phone.RIGHT, Phone.BACK);
        assertTrue(Phone.current() == options);
        Phone.key(Phone.BACK);
        assertEquals("MainMenu", Phone.screen());
        Phone.open(8);
        Displayable question = Phone.waitFor("TextInputCanvas");
        Phone.pause(300);
        Phone.key('2');
        Phone.pause(1500);
        // The first typed character, read as a byte, shows which key map was chosen in the
        // options.
        assertEquals("the chosen second key map types", -54, (byte) ((StringBuffer) Phone.get(question, "textBuffer")).charAt(0));
        Phone.key(Phone.BACK);
        Phone.waitFor("MainMenu");
        // The slider's 2 is auto play's delay in seconds.
        Phone.open(3);
        Phone.waitFor("ReaderCanvas");
        Phone.key('5', '2');
        Object text = Phone.get(Phone.midlet(), "textFont");
        // The 3 s wait is longer than the 2 s delay, so exactly one automatic turn has happened.
        Phone.pause(3000);
        assertEquals("one turn in 3 s", ((Number) Phone.get(text, "lineLimit")).intValue(), ((Number) Phone.get(text, "linesShown")).intValue());
        Phone.key('2', Phone.BACK, Phone.BACK);
        Phone.waitFor("MainMenu");
        Phone.exit();
        // Starting again on the same Phone after exit reloads the level 2 set above.
        phone.start();
        assertEquals("kept with the settings", 2, ((Number) Phone.config("sliderLevel")).intValue());
    }

    @Test
    public void exitSavesTheSettingsThatTheNextStartLoads() throws Exception {
        Phone phone = new Phone().start();
        assertEquals(0, ((Number) Phone.config("fontSize")).intValue());
        Phone.open(3);
        Phone.waitFor("ReaderCanvas");
        // In the reader, '*' raises fontSize from 0 to 1.
        Phone.key('*');
        assertEquals(1, ((Number) Phone.config("fontSize")).intValue());
        Phone.key(Phone.BACK);
        Phone.waitFor("MainMenu");
        Phone.exit();
        phone.start();
        assertEquals(1, ((Number) Phone.config("fontSize")).intValue());
        assertEquals("text font 2 (rows of 18 px) is in use", 20, ((Number) Phone.get(Phone.get(Phone.midlet(), "textFont"), "lineHeight")).intValue());
    }
}
