/*
 * Shows a full-screen options menu in one of three forms, picked by two flags fixed at
 * construction. Mode A offers three rows that open text screens or an input screen. Mode B offers
 * three rows that each open a search form. Otherwise it shows a two-level settings menu plus a
 * slider editor. The shared app.itemList holds the rows: updateOptions refills it for the current
 * mode and state, and paint draws it over a cached background made by renderBackground. Pointer
 * gestures are turned into key codes, so all input goes through keyPressed, which ignores keys
 * until the first paint has done its setup.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsCanvas extends Canvas {
    private Porseman app;
    private boolean firstPaint = true;
    private boolean resizing = false;
    private Canvas returnScreen;
    /**
     * Always 7 after construction; updateOptions fills the settings lists only when it is 7.
     */
    private byte stage;
    /**
     * Which level the settings mode shows, compared against the four state values below; the mode
     * A and B lists ignore it.
     */
    private byte currentState = 1;
    private byte stateFirst = 1;
    private byte stateSecond = 2;
    /**
     * In this state paint draws the bar chart instead of the list.
     */
    private byte stateHidden = 4;
    private byte stateEditor = 3;
    /**
     * When either flag is set, back always returns to returnScreen and the left/right slider keys
     * do nothing.
     */
    private boolean isModeA = false;
    private boolean isModeB = false;
    private ScrollCanvas optionList;
    /**
     * Row chosen last in the first settings list or the mode B list, restored when that list is
     * rebuilt.
     */
    private byte selectedIndex = 0;
    /**
     * Page range passed to the first mode A text screen; it is 1 to Config.totalPages until
     * setPageRange is called.
     */
    private short pageNumber = 1;
    private short pageCount = Config.totalPages;

    /**
     * Full-screen mode is set first so the screen size matches Config before any layout is built.
     * The list is the shared app.itemList, so this screen rebuilds its rows every time it is
     * shown.
     */
    public OptionsCanvas(Porseman porseman, Canvas canvas, byte stage, boolean isModeA, boolean isModeB) {
        setFullScreenMode(true);
        this.isModeA = isModeA;
        this.isModeB = isModeB;
        this.app = porseman;
        this.returnScreen = canvas;
        this.stage = 7;
        this.optionList = this.app.itemList;
    }

    /**
     * Compares the new size with the stored Config size swapped, so a 240x320 layout receiving
     * 320x240 is rebuilt. Before the first paint nothing is done, because paint performs the full
     * setup then. While resizing is true, any paint draws only the loading view.
     */
    protected final void sizeChanged(int width, int height) {
        // Rebuild the layout only when the orientation has flipped
        if (this.app.getCurrentDisplay() == this && width == Config.screenHeight && height == Config.screenWidth && !this.firstPaint) {
            this.resizing = true;
            this.app.mainMenu.resizeLayout(width, height, this, 1);
            this.updateOptions();
            this.renderBackground();
            this.resizing = false;
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Only mode A's first row uses this range; the second row always opens at page 1.
     */
    public final void setPageRange(short page, short total) {
        this.pageNumber = page;
        this.pageCount = total;
    }

    /**
     * Has four cases: the loading view while rebuilding, one-time setup on first paint, the active
     * row's scrolling text when the list reports an action (except in the editor), and otherwise
     * the background with the editor, chart or list.
     */
    public final void paint(Graphics gfx) {
        if (this.resizing) {
            this.app.loading.draw(gfx);
        } else if (this.firstPaint) {
            // resizing stays true during setup so repaints in between draw only the loading
            // indicator; start is given 3 to match the three step calls.
            this.resizing = true;
            this.app.loading.start(this, 3);
            this.app.loading.step();
            this.renderBackground();
            this.app.loading.step();
            this.updateOptions();
            this.app.loading.step();
            this.resizing = false;
            this.firstPaint = false;
            // Setup draws nothing itself, so a normal paint is requested and flushed at once.
            this.repaint();
            this.serviceRepaints();
        } else if (this.optionList.isActionFired() && this.currentState != this.stateEditor) {
            this.optionList.drawScrollingText(gfx);
        } else {
            gfx.drawImage(this.app.mainMenu.backgroundImage, 0, 0, 0);
            if (this.currentState == this.stateEditor || this.currentState == this.stateHidden) {
                int width;
                int _x;
                int _y;
                int _w;
                int offset;
                if (this.currentState == this.stateEditor) {
                    // The editor box is 20 px narrower than the screen and 90 px tall, centred;
                    // its border is inset by 2 px on each side.
                    width = Config.screenWidth - 20;
                    gfx.setColor(Config.boxColor);
                    gfx.fillRoundRect((Config.screenWidth - width) / 2, (Config.screenHeight - 90) / 2, width, 90, 15, 15);
                    gfx.setColor(Config.boxBorderColor);
                    gfx.drawRoundRect(((Config.screenWidth - width) / 2) + 2, ((Config.screenHeight - 90) / 2) + 2, width - 4, 86, 15, 15);
                    Image sliderDot = this.optionList.getInactivePageMarker();
                    int dotWidth = sliderDot.getWidth();
                    // The track has ten positions with nine gaps. Example: width 240 and dot width
                    // 10 give offset (200-20)/9 = 20, totalWidth 190 and _x 25, so level 10 puts
                    // the dot at 205 and its right edge at 215, the end of the track.
                    offset = ((Config.screenWidth - 40) - (dotWidth * 2)) / 9;
                    int totalWidth = (offset * 9) + dotWidth;
                    gfx.setColor(Config.boxBorderColor);
                    _x = (Config.screenWidth - totalWidth) / 2;
                    _y = ((Config.screenHeight - 90) / 2) + 45;
                    _w = totalWidth;
                    gfx.fillRect(_x, _y, _w, 2);
                    // Slider marker positioned by the current level (1..10)
                    gfx.drawImage(sliderDot, _x + (offset * (Config.sliderLevel - 1)), _y - sliderDot.getHeight() / 2 + 1, 0);
                    byte[] titrBytes = new byte[]{21, 11, 4, -33, 61, 21, 1, 23, -33, 54, 13, 102, 41, -33, 21, 6, 112, -33};
                    byte[] prefixBytes = new byte[]{-57, -33};
                    byte[] numberBytes = ImageUtil.numberToBytes(Config.sliderLevel);
                    byte[] suffixBytes = new byte[]{-33, 44, 1, 24, 33, 113, -33, -58};
                    // The label is the prefix bytes, the bytes ImageUtil gives for sliderLevel,
                    // and the suffix bytes, copied end to end into one array sized to their total
                    // length.
                    byte[] fullBytes = new byte[(prefixBytes.length + numberBytes.length + suffixBytes.length)];
                    System.arraycopy(prefixBytes, 0, fullBytes, 0, prefixBytes.length);
                    System.arraycopy(numberBytes, 0, fullBytes, prefixBytes.length, numberBytes.length);
                    System.arraycopy(suffixBytes, 0, fullBytes, prefixBytes.length + numberBytes.length, suffixBytes.length);
                    // Each text line is centred by its measured width; the title sits one line
                    // height above the box and the level label one line height above the track.
                    short titrWidth = this.app.imageUtil.measureText(titrBytes, 0, titrBytes.length);
                    int textX = (Config.screenWidth - titrWidth) / 2;
                    System.out.println(" _x :" + textX + " _y :" + _y);
                    this.app.titleFont.setGraphics(gfx);
                    this.app.titleFont.setBreakLimit(1);
                    this.app.titleFont.setText(titrBytes, 0, titrBytes.length);
                    this.app.titleFont.setLineWidth(titrWidth);
                    this.app.titleFont.setBase(textX, ((Config.screenHeight - 90) / 2) - this.app.titleFont.lineHeight);
                    this.app.titleFont.drawText();
                    short numberWidth = this.app.imageUtil.measureText(fullBytes, 0, fullBytes.length);
                    int numberX = (Config.screenWidth - numberWidth) / 2;
                    this.app.titleFont.setText(fullBytes, 0, fullBytes.length);
                    this.app.titleFont.setLineWidth(numberWidth);
                    this.app.titleFont.setBase(numberX, _y - this.app.titleFont.lineHeight);
                    this.app.titleFont.drawText();
                } else {
                    drawBarChart(gfx);
                }
                // The editor and chart states use their own title arguments and return before the
                // list is drawn.
                this.app.mainMenu.drawMenuTitles(gfx, (byte) 0, (byte) 0, (byte) 3);
                return;
            }
            this.app.mainMenu.drawMenuTitles(gfx, (byte) 5, (byte) 0, (byte) 3);
            this.optionList.paintRows(gfx);
        }
    }

    /**
     * Back keys (-7, -11, -22) leave or step up a level, select keys (-5, -6, -21) act on the
     * selected row, -3/-4 move the slider, and -1/-2 move the selection.
     */
    protected final void keyPressed(int keyCode) {
        if (!this.firstPaint) {
            short selected;
            switch (keyCode) {
                case -22:
                case -11:
                case -7:
                    if (this.isModeA || this.isModeB) {
                        // The list's scroll task is cancelled before leaving so its scrolling text
                        // stops.
                        this.optionList.cancelScrollTask();
                        this.app.setCurrent(this.returnScreen);
                        return;
                    }
                    this.optionList.cancelScrollTask();
                    if (this.currentState == this.stateFirst) {
                        this.app.setCurrent(this.returnScreen);
                        return;
                    }
                    // From the second list or the editor, back returns to the first list and
                    // refills the rows.
                    this.currentState = this.stateFirst;
                    this.updateOptions();
                    repaint();
                    return;
                case -21:
                case -6:
                case -5:
                    selected = this.optionList.getSelectedIndex();
                    if (this.isModeA || this.isModeB) {
                        String title;
                        SearchForm searchForm;
                        if (this.isModeA) {
                            // Setting firstPaint makes the next paint after returning rerun setup,
                            // and blocks keys until then.
                            this.firstPaint = true;

                            switch (selected) {
                                case 0: {
                                    ScreenCanvas textInputCanvas = new ScreenCanvas(this.app);
                                    textInputCanvas.configure(this, true, this.pageNumber, this.pageCount);
                                    this.app.setCurrent(textInputCanvas);
                                    return;
                                }
                                case 1: {
                                    ScreenCanvas textInputCanvas = new ScreenCanvas(this.app);
                                    // The second row opens the whole range, whatever setPageRange
                                    // stored.
                                    textInputCanvas.configure(this, false, (short) 1, Config.totalPages);
                                    this.app.setCurrent(textInputCanvas);
                                    return;
                                }
                                case 2:
                                    InputCanvas inputCanvas = new InputCanvas(this.app, this);
                                    this.app.setCurrent(inputCanvas);
                                    return;
                            }
                            return;
                        } else if (this.isModeB) {
                            this.firstPaint = true;
                            this.selectedIndex = (byte) selected;
                            // The title is Config.dataPrefix followed by 2; showPage gets the
                            // 1-based row number three times, so row 0 gives 1, 1, 1.
                            title = new StringBuffer().append(Config.dataPrefix).append(2).toString();
                            searchForm = new SearchForm(this.app, this, (byte) 6);
                            searchForm.showPage(selected + 1, selected + 1, selected + 1, title, true);
                            this.app.setCurrent(searchForm);
                            return;
                        } else {
                            return;
                        }
                    }
                    if (this.currentState == this.stateFirst) {
                        this.selectedIndex = (byte) selected;
                        // Row 0 opens the second list. Row 1 switches to the slider editor without
                        // refilling, because paint draws the editor instead of the list.
                        if (selected == 0) {
                            this.currentState = this.stateSecond;
                            this.updateOptions();
                        } else if (selected == 1) {
                            this.currentState = this.stateEditor;
                        }
                        repaint();
                        return;
                    } else if (this.currentState == this.stateSecond) {
                        // The chosen row is the text screens' default key map, and the second-state
                        // list reselects it next time.
                        Config.defaultCharTable = (byte) selected;
                        this.currentState = this.stateFirst;
                        this.updateOptions();
                        repaint();
                        return;
                    } else {
                        return;
                    }
                case -4:
                    if (this.isModeA || this.isModeB) {
                        return;
                    }
                    if (this.currentState == this.stateEditor) {
                        // These checks keep sliderLevel within 1..10, matching the ten slider
                        // positions.
                        if (Config.sliderLevel < 10) {
                            Config.sliderLevel++;
                        }
                        repaint();
                        return;
                    }
                    return;
                case -3:
                    if (this.isModeA) {
                        return;
                    }
                    if (this.currentState == this.stateEditor && !this.isModeB) {
                        if (Config.sliderLevel > 1) {
                            Config.sliderLevel--;
                        }
                        repaint();
                        return;
                    }
                    return;
                case -2:
                    this.optionList.selectNext();
                    repaint();
                    return;
                case -1:
                    this.optionList.selectPrevious();
                    repaint();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Redraws the shared mainMenu.backgroundImage at the current Config size, so it must run again
     * after a resize. Paint copies this image every frame instead of redrawing the background, and
     * the title index depends on the mode.
     */
    private void renderBackground() {
        this.app.mainMenu.backgroundImage = Image.createImage(Config.screenWidth, Config.screenHeight);
        Graphics gfx = this.app.mainMenu.backgroundImage.getGraphics();
        this.app.mainMenu.drawBackground(gfx, false);
        if (this.isModeA) {
            this.app.mainMenu.drawTitle(gfx, 2);
        } else if (this.isModeB) {
            this.app.mainMenu.drawTitle(gfx, 5);
        } else {
            this.app.mainMenu.drawTitle(gfx, 9);
        }
    }

    /**
     * A held key repeats its action, so the slider keeps stepping until it reaches 1 or 10.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Only records the down point; actions come from the gesture code on release or drag.
     */
    protected final void pointerPressed(int x, int y) {
        this.app.pointerManager.setDownPoint(x, y);
    }

    /**
     * Gesture 20 is handled as a tap and hit-tested against the rows; rowAt returns -1 when the
     * point is over no row.
     */
    protected final void pointerReleased(int x, int y) {
        this.app.pointerManager.setPointerUp(x, y);
        short selected;
        switch (this.app.pointerManager.getGesture()) {
            case 20:
                selected = this.optionList.getSelectedIndex();
                int rowIndex = this.optionList.rowAt(x, y);
                if (rowIndex == -1) {
                    return;
                }
                // Tapping the already selected row activates it
                if (rowIndex == selected) {
                    keyPressed(-5);
                    return;
                } else {
                    // For a row other than the selected one, this method only repaints.
                    repaint();
                    return;
                }
            // Gestures 31, 32 and 33 are sent as the -6, -5 and -7 keys.
            case 31:
                keyPressed(-6);
                return;
            case 32:
                keyPressed(-5);
                return;
            case 33:
                keyPressed(-7);
                return;
            default:
                return;
        }
    }

    /**
     * Drag gestures 21 to 24 are sent as direction keys, so dragging moves the selection or the
     * slider like the arrow keys.
     */
    protected final void pointerDragged(int x, int y) {
        this.app.pointerManager.setPointerMove(x, y);
        switch (this.app.pointerManager.getGesture()) {
            case 21:
                keyPressed(-2);
                return;
            case 22:
                keyPressed(-4);
                return;
            case 23:
                keyPressed(-1);
                return;
            case 24:
                keyPressed(-3);
                return;
            default:
                return;
        }
    }

    /**
     * Mode B and mode A each get a fixed three-row list, but only mode B restores selectedIndex.
     * The settings lists also get the box colours and a cursor update, and in the editor or chart
     * state their rows are left as they are.
     */
    private void updateOptions() {
        if (this.isModeB) {
            byte[][] itemTexts = new byte[][]{{10, 12, 2, 1, 12, 28, -33, 24, 114, 1, 10},
                    {0, 12, 5, 37, 1, 78, -33, 2, 1, -33, 24, 114, 1, 10},
                    {10, 12, 2, 1, 12, 28, -33, 5, 27, 19, 33, 11, -33, 102, 25, 25, 11, 28}};
            // The layout is sized for the row count, the position is reset, then the rows are set
            // and finally the selection.
            this.optionList.layoutPaged(this, itemTexts.length, false, true, false);
            this.optionList.resetPosition();
            this.optionList.setTextRows(itemTexts);
            this.optionList.setSelectedIndex(this.selectedIndex);
            return;
        }
        byte[][] itemTexts;
        if (this.isModeA) {
            itemTexts = new byte[][]{{8, 66, 6, 47, 27, -33, 10, 12, -33, 15, 27, 0, 108},
                    {8, 66, 6, 47, 27, -33, 10, 12, -33, 3, 1, 15, 57},
                    {8, 66, 6, 47, 27, -33, 10, 12, -33, 24, 22, 1, 32, 113}};
            this.optionList.layoutPaged(this, itemTexts.length, false, true, false);
            this.optionList.resetPosition();
            this.optionList.setTextRows(itemTexts);
            return;
        }
        this.optionList.setBackgroundColor(Config.boxColor);
        this.optionList.setBorderColor(Config.boxBorderColor);
        if (this.stage == 7) {
            if (this.currentState == this.stateFirst) {
                itemTexts = new byte[][]{{50, 33, 11, 21, 1, 23, -33, 72, 95, 55, 113, -33, 102, 110, 33, 11},
                        {61, 21, 1, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12, -33, -33, 21, 6, 112}};
                this.optionList.layoutPaged(this, itemTexts.length, false, true, false);
                this.optionList.resetPosition();
                this.optionList.setTextRows(itemTexts);
                this.optionList.setSelectedIndex(this.selectedIndex);
            } else if (this.currentState == this.stateSecond) {
                itemTexts = new byte[][]{{24, 27, 102, 33, 1}, {15, 27, 24, 31, -33, 0, 12, 32, 103, 66, 27, 23}};
                this.optionList.layoutPaged(this, itemTexts.length, false, true, false);
                this.optionList.resetPosition();
                this.optionList.setTextRows(itemTexts);
                // Preselects the stored key map, which choosing a row in this state overwrites.
                this.optionList.setSelectedIndex(Config.defaultCharTable);
            }
            this.optionList.updateCursorRow();
        }
    }

    /**
     * The width is split into 31 equal cells: width 240 gives minWidth 7, width 217 and _x 11. Bar
     * i starts 3i cells after the first cell and is 2 cells wide; its top rises by 5 px per bar
     * while its height grows by 5, so all bottoms line up at _y + 54 + 2 * minWidth.
     */
    private static void drawBarChart(Graphics g) {
        int chartWidth = Config.screenWidth - 20;
        int minWidth = chartWidth / 31;
        int width = minWidth * 31;
        int _x = (Config.screenWidth - width) / 2;
        int _y = (Config.topMargin + (minWidth * 2)) + 8;

        g.setColor(Config.chartBackgroundColor);
        g.fillRoundRect(_x, (_y + 4) - 10, width, ((45 + _y) + 4), 15, 15);
        g.setColor(Config.chartAccentColor);
        g.drawRoundRect(_x + 2, ((_y + 4) - 10) + 2, width - 4, (((_y + 4) + 45) - 4), 15, 15);
        // Ten growing bars; the first chartPercent / 10 are highlighted
        g.setColor(Config.chartBarColor);
        for (int i = 0; i < 10; i++) {
            g.fillRect((_x + minWidth) + ((i * 3) * minWidth), (_y + 4) + 50 - (i * 5), minWidth * 2, (minWidth * 2) + (i * 5));
        }
        g.setColor(Config.chartAccentColor);
        // Integer division sets the count: 47 highlights 4 bars and 100 highlights all 10.
        for (int i = 0; i < Config.chartPercent / 10; i++) {
            g.fillRect((_x + minWidth) + ((i * 3) * minWidth), (_y + 4) + 50 - (i * 5), minWidth * 2, (minWidth * 2) + (i * 5));
        }
    }

}
