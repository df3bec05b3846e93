package prilavel.com;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs the MIDlet in MicroEmulator as org.microemu.app.Headless sets it up (a
 * 240x320 touch device, memory record stores, FileConnection on a temporary folder), and sends
 * keys and pointer events through the emulator's event thread. As in start.sh, the MIDlet's
 * classes are loaded by the system class loader.
 */
final class Phone {

    /**
     * Negative codes are the arrow, fire, menu, back and clear keys. Digit, '#' and '*' keys are
     * sent as their character codes, as in key('0' + n) below.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7, CLEAR = -8;

    final File files;
    final File outbox;
    private final Common common;

    /** Config's values before the first start, which every start restores as a new VM would. */
    private static final Map<Field, Object> FRESH = new HashMap<Field, Object>();

    Phone() throws Exception {
        // createTempFile reserves a unique name. Deleting the file frees that name so mkdirs can
        // make it a folder.
        files = File.createTempFile("phone", "");
        files.delete();
        // mkdirs also recreates the root folder deleted just above, so fsRoot exists before the
        // MIDlet starts.
        new File(files, "c:").mkdirs();
        outbox = new File(files, "sms-outbox.txt");
        // This is set before the MIDlet runs, so anything in this VM that reads sms.outbox gets
        // the temporary file.
        System.setProperty("sms.outbox", outbox.getPath());
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // One display, input method and font manager are made here and returned on every call.
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are looked up relative to the running MIDlet's class, so a MIDlet must be
            // current when this is called.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every platform request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        Map<String, String> fileSystem = new HashMap<String, String>();
        // fsRoot ends with a separator, so names appended to it land inside the temporary folder.
        fileSystem.put("fsRoot", files.getPath() + File.separator);
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fileSystem, false);
        // The last argument names the MIDlet class to run. 240x320 is the starting size of the
        // resizable device, which resize() changes later.
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "prilavel.com.Porseman")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /**
     * Starts the MIDlet (again) and waits for the wheel menu. The system class loader keeps the
     * MIDlet's statics, so Config is first set back to its values before the first start: only
     * the saved settings carry over.
     */
    Phone start() throws Exception {
        // FRESH is filled only on the first start in this VM. Every later start finds it non-empty
        // and writes the recorded values back.
        boolean first = FRESH.isEmpty();
        for (Field f : Config.class.getFields()) {
            // Static final fields cannot be set through Field.set, so they are skipped.
            if (Modifier.isFinal(f.getModifiers())) continue;
            // On the first start the value is recorded and then set to itself, so nothing changes.
            if (first) FRESH.put(f, f.get(null));
            f.set(null, FRESH.get(f));
        }
        common.initMIDlet(true);
        // start() returns only once the wheel menu shows, or fails after 10 s.
        waitFor("MainMenu");
        return this;
    }

    /** Leaves the program with the back key on the menu and waits until it has ended. */
    static void exit() {
        // The instance is taken before the key is sent, so the loop sees it replaced by another
        // MIDlet or by null.
        Object midlet = midlet();
        display().keyPressed(BACK);
        long end = System.currentTimeMillis() + 10000;
        while (midlet() == midlet) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the program did not end");
            pause(50);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the event thread has handled everything queued so far. */
    static void sync() {
        // Two rounds: work queued while the first round's batch ran, such as a repaint it asked
        // for, is handled by the second.
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(new Runnable() {
                public void run() { done.countDown(); }
            });
            try {
                // A stuck event thread becomes a test failure after 10 s instead of a hang.
                if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Turns the wheel to menu item n (1..9) and opens it. */
    static void open(int n) {
        Displayable menu = waitFor("MainMenu");
        // Each key turns the wheel one item. Starting from pageIndex 1, opening item 3 takes two
        // DOWN keys.
        while (((Number) get(menu, "pageIndex")).intValue() != n) {
            key(((Number) get(menu, "pageIndex")).intValue() < n ? DOWN : UP);
            // pageIndex is read again only after the turn's animation ends.
            while (((Boolean) get(menu, "animating")).booleanValue()) {
                pause(20);
            }
        }
        key(FIRE);
    }

    static Displayable current() {
        // The sync comes first, so a screen change queued by the last key is already shown.
        sync();
        return display().getCurrent();
    }

    static String screen() {
        Displayable d = current();
        // With no current screen the name is "", which matches no screen waited for.
        return d == null ? "" : d.getClass().getSimpleName();
    }

    /** Waits up to 10 s for the named screen. */
    static Displayable waitFor(String simpleName) {
        long end = System.currentTimeMillis() + 10000;
        // Only simple class names are compared. The screen is polled every 50 ms.
        while (!screen().equals(simpleName)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("expected " + simpleName + ", showing " + screen());
            pause(50);
        }
        return current();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void key(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            // Each key is fully handled before the next one is sent.
            sync();
        }
    }

    /**
     * Types glyph codes by multi-tap with the digit keys, as Config's key map (primaryKeyMap by
     * default) gives them, waiting for the one-second commit where a letter follows one on the
     * same key and after the last.
     */
    static void type(String keyMap, int... glyphs) {
        // map[k] lists the glyphs of digit key k in press order. A glyph at index i takes i + 1
        // presses, so map[2][1] means pressing key '2' twice.
        byte[][] map = (byte[][]) config(keyMap);
        int lastKey = -1;
        for (int glyph : glyphs) {
            int key = -1, presses = 0;
            // The first key holding the glyph wins. key >= 0 stops the outer loop once a match is
            // found.
            for (int k = 0; k < map.length && key < 0; k++) {
                for (int i = 0; i < map[k].length; i++) {
                    // Only the low 8 bits of the glyph are compared.
                    if (map[k][i] == (byte) glyph) {
                        key = k;
                        presses = i + 1;
                        break;
                    }
                }
            }
            if (key < 0) throw new AssertionError("no key types " + glyph);
            // Without this wait, two letters on the same key would count as more presses of one
            // letter. 1.5 s is longer than the one-second commit.
            if (key == lastKey) pause(1500);
            for (int i = 0; i < presses; i++) {
                key('0' + key);
            }
            lastKey = key;
        }
        // This wait commits the last letter, so the caller sees the whole word.
        pause(1500);
        sync();
    }

    static void type(int... glyphs) {
        type("primaryKeyMap", glyphs);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sync();
    }

    static void drag(int x1, int y1, int x2, int y2) {
        display().pointerPressed(x1, y1);
        // Syncing after each event keeps press, drag and release as separate, ordered steps.
        sync();
        display().pointerDragged(x2, y2);
        sync();
        display().pointerReleased(x2, y2);
        sync();
    }

    /** Turns the phone: the screen takes the new size and the shown screen is told. */
    static void resize(int width, int height) {
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Both rectangles take the full new size before the shown screen is told of the change.
        device.setDisplayRectangle(new Rectangle(0, 0, width, height));
        device.setDisplayPaintable(new Rectangle(0, 0, width, height));
        display().sizeChanged();
        sync();
    }

    /** A field of an object of the MIDlet, found on its class or a superclass. */
    static Object get(Object owner, String name) {
        try {
            // The search walks from the object's class up to Object. A subclass field hides a
            // superclass field of the same name.
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        // setAccessible lets private fields of the MIDlet's classes be read.
                        f.setAccessible(true);
                        return f.get(owner);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no field " + name + " on " + owner.getClass());
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** A static field of the MIDlet's settings class Config. */
    static Object config(String name) {
        try {
            // Config is loaded through the running MIDlet's class loader, so the value read is the
            // one the MIDlet uses.
            Field f = midlet().getClass().getClassLoader().loadClass("prilavel.com.Config").getField(name);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Saves what the screen shows as target/screens/name.png, for a person to look at. */
    static void shot(String name) {
        sync();
        final J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // The image is full device size. TYPE_INT_RGB drops any alpha.
        final BufferedImage image = new BufferedImage(device.getFullWidth(), device.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        final CountDownLatch done = new CountDownLatch(1);
        // Painting runs on the event thread, so it does not overlap a paint of the MIDlet's own.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                device.paintDisplayable(image.getGraphics(), 0, 0, device.getFullWidth(), device.getFullHeight());
                done.countDown();
            }
        });
        try {
            done.await(10, TimeUnit.SECONDS);
            File file = new File("target/screens/" + name + ".png");
            // On the first shot this creates target/screens under the working directory.
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
