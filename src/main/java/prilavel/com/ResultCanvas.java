/*
 * Shows a full-screen selectable list through the app's shared ScrollCanvas, drawn over a
 * background image prerendered into app.mainMenu. The first paint, and the first one after
 * returning from the reader, does the setup under the loading screen and then repaints. Pointer
 * gestures are mapped to key codes and handled in keyPressed. The reader receives a 1-based row
 * index, which selectResult maps back to a pageTable entry.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen list of results. Selecting a row opens it in app.reader, and Back returns to the
 * previous canvas.
 */
public final class ResultCanvas extends Canvas {

    private Porseman app;
    /**
     * The list view is app.itemList, shared with other screens, so it is reconfigured on every
     * setup.
     */
    private ScrollCanvas view;
    /**
     * While true, paint does setup and keys are ignored. Opening the reader sets it again so the
     * canvas rebuilds on return.
     */
    private boolean firstPaint = true;
    /**
     * While true, paint shows only the loading display.
     */
    private boolean busy = false;
    private Canvas previous;
    private short selectedIndex = 0;
    private int[][] pageTable;
    private short pageIndex;

    public ResultCanvas(Porseman app, Canvas previous) {
        setFullScreenMode(true);
        this.app = app;
        this.previous = previous;
        this.view = this.app.itemList;
    }

    /**
     * Reacts only when this canvas is showing, setup is done, and the new size swaps the stored
     * screen dimensions. busy makes repaints in between show the loading display.
     */
    protected final void sizeChanged(int w, int h) {
        if (this.app.getCurrentDisplay() == this && w == Settings.screenHeight && h == Settings.screenWidth && !this.firstPaint) {
            this.busy = true;
            this.app.mainMenu.resizeLayout(w, h, this, 1);
            refreshPrevious();
            initReaderView();
            renderMainMenu();
            this.busy = false;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * previous must be an InputCanvas, or the cast throws.
     */
    public final void refreshPrevious() {
        ((InputCanvas) previous).refresh();
    }

    public final void setPageTable(int[][] pageInfo) {
        this.pageTable = pageInfo;
    }

    public final void paint(Graphics g) {

        if (this.busy) {
            this.app.loading.draw(g);
            return;
        }
        // Setup runs inside paint: it renders the background, configures the view, then asks for a
        // fresh paint that shows the content.
        if (this.firstPaint) {
            ResultCanvas self = this;
            self.busy = true;
            self.app.loading.start(self, 2);
            ResultCanvas s = self;
            self.app.loading.step();
            s.renderMainMenu();
            s.initReaderView();
            s.busy = false;
            s.firstPaint = false;
            s.repaint();
            s.serviceRepaints();
            return;
        }

        if (view.isActionFired()) {
            view.drawScrollingText(g);
            return;
        }
        // The background image is prerendered by renderMainMenu.
        g.drawImage(app.mainMenu.backgroundImage, 0, 0, 0);
        view.paintRows(g);
    }

    protected final void keyPressed(int code) {
        if (firstPaint) {
            return;
        }
        switch (code) {
            // These codes stop the view's scrolling and return to the previous canvas.
            case -11:
            case -7:
            case -22: {
                ResultCanvas self = this;
                self.view.cancelScrollTask();
                self.app.setCurrent(self.previous);
                break;
            }
            case -6:
            case -5:
            case -21: {
                ResultCanvas self = this;
                // Forces a rebuild of the shared background and view when this canvas shows again.
                self.firstPaint = true;
                self.view.cancelScrollTask();
                self.pageIndex = self.view.getSelectedIndex();
                self.selectedIndex = self.pageIndex;
                // The reader gets a 1-based index: row 4 is passed as 5, and selectResult(5) reads
                // pageTable[4][0].
                short index = (short) (self.pageIndex + 1);
                short itemCount = self.view.getItemCount();
                self.app.reader.startList(index, itemCount, (short) 1, self, true);
                self.app.setCurrent(self.app.reader);
                return;
            }
            case -2: {
                ResultCanvas self = this;
                self.view.selectNext();
                self.repaint();
                break;
            }
            case -1: {
                ResultCanvas self = this;
                self.view.selectPrevious();
                self.repaint();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Renders into a new screen-sized image stored in the shared app.mainMenu.backgroundImage,
     * replacing whatever was there.
     */
    private void renderMainMenu() {
        app.mainMenu.backgroundImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        Graphics g = app.mainMenu.backgroundImage.getGraphics();
        app.mainMenu.drawBackground(g, false);
        app.mainMenu.drawTitle(g, 11);
        app.mainMenu.drawMenuTitles(g, (byte) 5, (byte) 0, (byte) 3);
    }

    /**
     * Repeats act like presses, so holding a key keeps moving the selection.
     */
    protected final void keyRepeated(int code) {
        keyPressed(code);
    }

    protected final void pointerPressed(int x, int y) {
        this.app.pointerManager.setDownPoint(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.app.pointerManager.setPointerUp(x, y);

        switch (this.app.pointerManager.getGesture()) {
            case 0x0020:
                keyPressed(-5);
                break;
            case 0x001F:
                keyPressed(-6);
                break;
            // A tap on the already selected row opens it; a tap on another row only repaints.
            case 0x0014:
                short selected = view.getSelectedIndex();
                int target;
                if ((target = view.rowAt(x, y)) != -1) {
                    if (target == selected) {
                        keyPressed(-5);
                        return;
                    }
                    repaint();
                }
                break;
            case 0x0021:
                keyPressed(-7);
                break;
        }
    }

    /**
     * Drags become key codes; -4 and -3 fall to the default case in keyPressed and do nothing.
     */
    protected final void pointerDragged(int x, int y) {
        app.pointerManager.setPointerMove(x, y);

        switch (app.pointerManager.getGesture()) {
            case 0x0015:
                keyPressed(-2);
                break;
            case 0x0017:
                keyPressed(-1);
                break;
            case 0x0016:
                keyPressed(-4);
                break;
            case 0x0018:
                keyPressed(-3);
                break;
        }
    }

    private void initReaderView() {
        byte[] prefix = {(byte) 0x0F, (byte) 0x1B, (byte) 0x0, (byte) 0x6C, (byte) -33};

        byte[][] prefixes = {prefix};
        short canvasWidth = (short) Settings.screenWidth;
        // The list fills the space between header and footer: screen height 320 with a 30-pixel
        // header and footer gives 260.
        short canvasHeight = (short) (Settings.screenHeight - (Settings.headerHeight + Settings.footerHeight));

        view.setBackgroundColor(Settings.listBackground);
        view.setBorderColor(Settings.listBorder);
        view.layoutList(this, (short) 0, (short) Settings.headerHeight, canvasWidth, canvasHeight, true, false, false);
        view.setCodeRows(pageTable);
        // The position is reset before setSelectedIndex, so the remembered selection applies after
        // the reset.
        view.resetPosition();
        view.setRowPrefixes(prefixes);
        view.setSelectedIndex(selectedIndex);
    }

    /**
     * Takes the reader's 1-based index, remembers it 0-based, and returns column 0 of that
     * pageTable row.
     */
    public final short selectResult(short idx) {

        pageIndex = (short) (idx - 1);
        return (short) pageTable[pageIndex][0];
    }
}
