/*
 * Full-screen list screen that shows a fixed set of entries through the shared ScrollCanvas. For
 * the chosen entry it opens either a page-range options screen or the reader over a page range
 * read from a resource. The heavy setup runs inside paint on the first paint after creation or
 * after returning from another screen: it shows the loading screen, renders the background into
 * mainMenu's image, then lays out the entries. Pointer events go through the app's GestureDetector
 * and become the same key codes, so both input paths share keyPressed. The initializing and busy
 * flags decide what paint draws and block keys during setup.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas{

    private Porseman app;
    private ScrollCanvas menu;
    /**
     * Index of the last chosen entry, restored into the list each time the entries are rebuilt.
     */
    private byte selectedItem;
    /**
     * True until the first paint has built the screen; set again before leaving, so the screen
     * rebuilds when it is shown next.
     */
    private boolean initializing;
    /**
     * While true, paint only draws the loading screen.
     */
    private boolean busy;
    private Object returnScreen;

    public MainCanvas(Porseman app, Object returnScreen) {
        this.initializing = true;
        this.busy = false;
        this.selectedItem = 0;
        this.setFullScreenMode(true);
        this.app = app;
        this.returnScreen = returnScreen;
        this.menu = this.app.itemList;
    }

    protected final void sizeChanged(int width, int height) {
        // Only reacts when this screen is showing, setup is done, and the new size is the old one
        // with width and height swapped.
        if (this.app.getCurrentDisplay() == this && width == AppConstants.screenHeight && height == AppConstants.screenWidth && !this.initializing) {
            this.busy = true;
            this.app.mainMenu.resizeLayout(width,  height, this, 1);
            this.initMenuItems();
            // busy stays true during the rebuild, so any paint in between shows the loading
            // screen.
            this.renderMenuBackground();
            this.busy = false;
            this.repaint();
            this.serviceRepaints();
        }
    }

    public final void paint(Graphics g) {
        if (this.busy) {
            this.app.loading.draw(g);
        } else if (this.initializing) {
            // Setup runs inside paint; the final repaint and serviceRepaints draw the finished
            // menu at once instead of leaving the loading frame.
            this.busy = true;
            this.app.loading.start(this, 2);
            this.app.loading.step();
            this.renderMenuBackground();
            this.initMenuItems();
            this.busy = false;
            this.initializing = false;
            this.repaint();
            this.serviceRepaints();
        } else if (this.menu.isActionFired()) {
            this.menu.drawScrollingText(g);
        } else {
            g.drawImage(this.app.mainMenu.backgroundImage, 0, 0, 0);
            this.menu.paintRows(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        short[] range;
        // Keys are ignored until setup is done.
        if (!this.initializing) {
            switch(keyCode) {
                case -22:
                case -11:
                case -7:
                    // The menu's scroll task is cancelled before every screen change made here.
                    this.menu.cancelScrollTask();
                    // returnScreen must be a MainMenu for this cast to succeed.
                    this.app.setCurrent((MainMenu) this.returnScreen);
                    break;
                case -21:
                case -6:
                    this.menu.cancelScrollTask();
                    // The index is saved so the same entry is selected again when this screen
                    // rebuilds on return.
                    this.selectedItem = (byte) this.menu.getSelectedIndex();
                    range = this.loadRecord(this.selectedItem);
                    // Forces a rebuild through paint when this screen is shown again.
                    this.initializing = true;
                    OptionsCanvas rangeScreen;
                    (rangeScreen = new OptionsCanvas(this.app, this, (byte)7, true, false)).setPageRange(range[0], range[1]);
                    this.app.setCurrent(rangeScreen);
                    return;
                case -5:
                    this.menu.cancelScrollTask();
                    this.selectedItem = (byte) this.menu.getSelectedIndex();
                    range = this.loadRecord(this.selectedItem);
                    this.initializing = true;
                    // The reader gets the record's two values as its range, with the first value
                    // also passed as the third argument, along with this canvas.
                    this.app.reader.startRange(range[0], range[1], range[0], this);
                    this.app.setCurrent(this.app.reader);
                    return;
                case -2:
                    this.menu.selectNext();
                    this.repaint();
                    return;
                case -1:
                    this.menu.selectPrevious();
                    this.repaint();
                    return;
                default:
            }
        }
    }

    /**
     * Creates a new full-screen image on each call and replaces mainMenu's background image, which
     * paint draws behind the rows.
     */
    private void renderMenuBackground() {
        this.app.mainMenu.backgroundImage = Image.createImage(AppConstants.screenWidth, AppConstants.screenHeight);
        Graphics g = this.app.mainMenu.backgroundImage.getGraphics();
        this.app.mainMenu.drawBackground(g, false);
        this.app.mainMenu.drawTitle(g, 8);

        this.app.mainMenu.drawMenuTitles(g, (byte)14, (byte)5, (byte)3);

    }

    protected final void keyRepeated(int keyCode) {
        // Held keys repeat the press, so holding a direction key keeps moving the selection.
        this.keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        // Only records the press point; the gesture is decided on drag and release.
        this.app.pointerManager.setDownPoint(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.app.pointerManager.setPointerUp(x, y);
        // 20 is a tap or short drag in the middle area. 31, 32 and 33 are bottom-strip gestures at
        // left, center and right, mapped to the -6, -5 and -7 key actions.
        switch(this.app.pointerManager.getGesture()) {
            case 20:
                short selected = this.menu.getSelectedIndex();
                int row;
                if ((row = this.menu.rowAt(x, y)) != -1) {
                    // Tapping the row that is already selected opens it like the -5 key; tapping
                    // another row only repaints.
                    if (row == selected) {
                        this.keyPressed(-5);
                    } else {
                        this.repaint();
                    }
                }
                break;
            case 31:
                this.keyPressed(-6);
                break;
            case 32:
                this.keyPressed(-5);
                break;
            case 33:
                this.keyPressed(-7);
                break;
            default:
        }

    }

    protected final void pointerDragged(int x, int y) {
        this.app.pointerManager.setPointerMove(x, y);
        // Swipes in the middle area are mapped to key codes: 21, a downward swipe, goes to -2
        // (next entry), and 23, upward, goes to -1 (previous). Because the detector moves its
        // press point after each swipe, one long drag can step through several entries.
        switch(this.app.pointerManager.getGesture()) {
            case 21:
                this.keyPressed(-2);
                break;
            case 22:
                this.keyPressed(-4);
                break;
            case 23:
                this.keyPressed(-1);
                break;
            case 24:
                this.keyPressed(-3);
                break;
            default:
        }

    }

    private void initMenuItems() {
        // Each row is one entry's text as a byte array, handed to the menu unchanged; the row
        // count sets how many entries are laid out.
        byte[][] titles = new byte[][]{
                {98, 13, 34, 23, -33, 26, -33, 54, 11, 32, 43, -33, -57, -73, -70, -71, -58},
                {0, 54, 103, 1, 20, -33, -57, -67, -75, -74, -73, -58},
                {18, 110, 66, 95, 113, -33, 0, 54, 103, 1, 20, -33, -57, -67, -66, -58},
                {102, 110, 1, 20, -33, 26, -33, 10, 32, 112, -33, 3, 64, 26, 29, 31, -33, -57, -74, -69, -67, -58},
                {21, 114, 11, 26, 32, 41, -33, -57, -72, -69, -58},
                {5, 13, 2, 33, 6, 31, -33, 26, -33, 21, 69, 1, 26, 12, 28, -33, -57, -68, -75, -72, -58},
                {15, 33, 1, 15, 31, -33, 26, -33, 0, 24, 11, 32, 69, 113, -33, 15, 33, 1, 15, 31, -33, -57, -71, -72, -74, -58},
                {0, 9, 110, 1, 96, -33, 26, -33, 87, 13, 18, 1, 23, -33, -57, -69, -68, -72, -58},
                {5, 1, 12, 32, 57, -33, 26, -33, 15, 33, 13, 28, -33, -57, -70, -67, -72, -58},
                {0, 8, 6, 22, 1, 87, 31, -33, 18, 13, 29, 25, 107, 31, -33, -57, -75, -66, -58},
                {68, 58, 73, 33, 6, 114, 1, -54, -33, 0, 54, 62, 0, 35, -33, 26, -33, 106, 13, 26, 28, -33, 29, 1, -33, -57, -68, -58},
                {54, 99, 27, 98, 31, -33, -57, -66, -69, -58}
        };
        this.menu.layoutPaged(this,  titles.length, false, true, false);
        // resetPosition runs before setSelectedIndex, so the saved selection is applied after the
        // reset.
        this.menu.resetPosition();
        this.menu.setTextRows(titles);
        this.menu.setSelectedIndex(this.selectedItem);
    }

    // Reads the two shorts stored for the given item in info.gr (4 bytes per item).
    private short[] loadRecord(int index) {
        short[] record = null;

        try {
            InputStream in = this.getClass().getResourceAsStream(AppConstants.resourcePath + "info.gr");

            try {
                DataInputStream data;
                (data = new DataInputStream(in)).skip(index << 2);
                (record = new short[2])[0] = data.readShort();
                record[1] = data.readShort();
                data.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }

        return record;
    }

}
