/*
 * Runs a full-screen search-entry canvas with three parts: a header input bar where text is typed
 * by multi-tap keys or a touch keypad, a scrollable option list below it, and a select menu that
 * temporarily reuses that same list. All heavy setup is deferred to the first paint, which steps a
 * loading indicator; key handlers ignore input until that paint has finished. drawInputBar,
 * drawOptions and drawStatusBar render into the shared app.mainMenu background image and set
 * repaintNeeded, so paint copies that image once and then draws the cursor, multi-tap strip,
 * keypad, popup and overlay on top. Blink, key-commit and search timer tasks receive this canvas.
 * The static accessors at the end expose and change private state for other classes in the
 * package.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenCanvas
        extends Canvas {

    /**
     * Created on first paint and shared by the blink, commit and flush tasks, so nothing that
     * schedules a task may run before that paint.
     */
    private Timer timer;
    /**
     * Made current again when one of the exit keys is pressed.
     */
    private Canvas returnCanvas;
    private Porseman app;

    private ScrollCanvas optionList;
    private KeypadWidget keypad;
    private Font font;
    private FontRenderer titleRenderer;
    private PopupView popup;
    private Overlay overlay;
    private TextSplitter splitter;
    private PatternMatcher matcher;

    private SearchBlinkTask blinkTask;
    private KeyCommitTask commitTask;
    private SearchTask flushTask;

    /**
     * Height of the input bar; createHeaderImage replaces the initial 25 with the header image
     * height, and the list layout, cursor line and tap zone all derive from it.
     */
    private short rowHeight = 25;
    /**
     * List selection saved before the select menu or review opens, so commitSelection can restore
     * it afterwards; selectResult also sets it.
     */
    private short selectedIndex;
    /**
     * Screen width minus the label width and 4; it is both the drawing width of the typed text and
     * the tap zone that toggles the keypad.
     */
    private short inputWidth;
    private short iconX = 4;
    private short iconY;

    /**
     * X of the cursor line, placed just left of the visible tail of the text at inputWidth minus
     * that tail's width minus 3.
     */
    private short cursorX;
    /**
     * Only stored by configure and handed out by getFirstPage and getLastPage.
     */
    private short firstPage;
    private short lastPage;
    /**
     * Top row of the list, saved together with selectedIndex and restored by commitSelection.
     */
    private short topIndex;

    /**
     * Set when the cursor must be redrawn and cleared by paint after it draws the line or erases
     * it with cursorImage.
     */
    private boolean cursorDirty;
    private boolean readOnly = false;

    /**
     * Typed text with one char per byte value; inputBytes mirrors it after every edit.
     */
    private StringBuffer inputText;
    private Image inputImage = null;

    private boolean firstPaint = true;
    /**
     * Rebuilt by toByteArray after every edit with one extra trailing byte, so a length above 1
     * means the text is not empty.
     */
    private byte[] inputBytes = null;
    private int inputLength = 0;
    /**
     * Index of the first byte drawn in the bar; it is non-zero once the text is wider than the
     * bar.
     */
    private int scrollOffset = 0;

    /**
     * True while a multi-tap character is still being chosen: pendingKey holds its key code and
     * charIndex its position in that key's table.
     */
    private boolean digitPending = false;
    private int pendingKey = Integer.MAX_VALUE;

    /**
     * Selects the primary (0) or secondary (1) key map in Arabic and numeric modes.
     */
    private byte inputMode = Config.defaultCharTable;
    private byte languageMode = 2;

    private boolean popupShown = false;
    /**
     * One of the POPUP_ constants while popupShown is set; it decides which keys close the popup.
     */
    private byte popupMode = 0;
    private static final byte POPUP_INVALID_INPUT = 1;
    private static final byte POPUP_CONFIRM_DELETE = 2;
    private static final byte POPUP_CONFIRM_ACCEPT = 3;

    private boolean keypadShown = false;
    private boolean messageShown = false;
    private boolean cursorOn = false;
    private boolean repaintNeeded = true;
    /**
     * One-pixel-wide copy of the bar background at the first cursor position, drawn over the
     * cursor line to erase it when the blink turns it off.
     */
    private Image cursorImage = null;
    /**
     * Insertion index into inputText; appendChar refuses to insert once it exceeds 1023.
     */
    private int cursorPos = 0;
    private int charIndex = 0;
    private boolean selectMode;
    /**
     * Result kind read through getLastAction: 0 for a single word, 1 for several words, and 2 as
     * set by the select menu before it picks a row.
     */
    private byte lastAction = -1;
    private byte[][] reviewData = null;
    /**
     * Set by openReview; the first paint afterwards is skipped through skipNextPaint, and the next
     * one restores the option list, background and blink.
     */
    private boolean reviewPending;
    /**
     * The setters for this field and columnsPerRow only ever store 1.
     */
    private byte matchesPerRow;
    private byte columnsPerRow;
    /**
     * Result rows; column 0 of a row is returned by selectResult, and a non-empty table adds the
     * review row to the menu and makes accept open the review.
     */
    private int[][] optionTable = null;
    private boolean skipNextPaint;
    private static final int DIGIT_INVALID = Integer.MAX_VALUE;
    private static final byte LANG_ENGLISH = 0;
    private static final byte LANG_NUMERIC = 1;
    private static final byte LANG_ARABIC = 2;
    /**
     * While set, paint draws only the loading indicator.
     */
    private boolean loading = false;

    /**
     * Takes the title font renderer and the virtual keypad from the app; everything else is built
     * on the first paint.
     */
    public ScreenCanvas(Porseman app) {
        this.app = app;
        titleRenderer = app.titleFont;
        keypad = app.virtualKeypad;
        setFullScreenMode(true);
    }

    /**
     * Sets where exit returns to and whether the screen is read-only; it must run before the first
     * paint, because that paint chooses the row prefixes from readOnly.
     */
    public final void configure(Canvas returnCanvas, boolean readOnly, short firstPage, short lastPage) {
        this.returnCanvas = returnCanvas;
        this.readOnly = readOnly;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
    }

    /**
     * Reacts only after the first paint, while this canvas is current, and when the new size is
     * the configured size with width and height swapped, for example a 240x320 config receiving
     * 320x240. It then rebuilds the header, list and background under the loading flag, hides the
     * keypad and restarts the blink.
     */
    protected final void sizeChanged(int width, int height) {
        if (app.getCurrentDisplay() == this && width == Config.screenHeight && height == Config.screenWidth
                && !this.firstPaint) {
            app.mainMenu.resizeLayout(width, height, this, 2);
            this.loading = true;
            refreshLayout();
            this.app.loading.step();
            layoutOptions();
            drawMainBackground();
            this.keypadShown = false;
            this.loading = false;
            startBlink();
            drawOptions();
            repaint();
        }
    }

    /**
     * The header image goes first because updateInputMetrics uses the inputWidth it computes.
     */
    public final void refreshLayout() {
        createHeaderImage();
        updateInputMetrics();
    }

    /**
     * Converts a 1-based option number: option 3 sets selectedIndex to 2 and returns
     * optionTable[2][0].
     */
    public final short selectResult(short option) {
        selectedIndex = (short) (option - 1);
        return (short) optionTable[selectedIndex][0];
    }

    public final void clearSkipPaint() {
        skipNextPaint = false;
    }

    public final void resetPopup() {
        popupShown = false;
        popup = null;
        popupMode = 0;
    }

    /**
     * Paints in layers: lazy setup on the first call, restoration after a review, then the
     * background copy, the select menu, the cursor, the multi-tap strip, the keypad, the popup and
     * the overlay, in that order, so later layers cover earlier ones.
     */
    protected final void paint(Graphics graphics) {
        if (loading) {
            app.loading.draw(graphics);
            return;
        }

        if (firstPaint) {
            // Setting loading first makes any paint triggered during setup draw only the
            // indicator; the four step calls advance the indicator that was started with 3.
            loading = true;
            app.loading.start(this, 3);
            app.loading.step();
            timer = new Timer();
            inputText = new StringBuffer();
            splitter = new TextSplitter();
            optionList = app.itemList;
            matcher = new PatternMatcher();

            app.loading.step();
            // The header image must exist before layoutOptions, since the list's top and height
            // derive from rowHeight.
            createHeaderImage();
            app.loading.step();
            layoutOptions();

            if (readOnly) {
                byte[][] rows = { { 15, 27, 0, 108, -33 } };
                optionList.setRowPrefixes(rows);
            } else {
                byte[][] rows = { { 3, 1, 15, 57, -33 } };
                optionList.setRowPrefixes(rows);
            }

            // The font must be set before drawMainBackground, because without a touch screen the
            // bar draws its mode label with it.
            font = Font.getDefaultFont();
            drawMainBackground();
            startBlink();

            if (Config.touchEnabled) {
                keypad.setup((byte) 2, this, false);
            }

            app.loading.step();
            loading = false;
            firstPaint = false;
            // Requests a real paint and forces it to run now, so the finished screen replaces the
            // loading indicator at once.
            repaint();
            serviceRepaints();
            return;
        }
        if (this.reviewPending) {
            if (skipNextPaint) {
                skipNextPaint = false;
                return;
            }

            // Second paint after a review: the list is laid out again as the option list and its
            // selection is restored before the background is rebuilt.
            this.reviewPending = false;
            commitSelection();
            optionList.setSelectedIndex(this.selectedIndex);
            drawMainBackground();
            startBlink();
        }

        // While the list is running its scrolling-text action, only that text is drawn.
        if (optionList.isActionFired()) {
            optionList.drawScrollingText(graphics);
            return;
        }

        // The background is copied only when a drawing method has changed it, so plain cursor
        // blinks redraw just the cursor.
        if (repaintNeeded) {
            graphics.drawImage(app.mainMenu.backgroundImage, 0, 0, 0);
            repaintNeeded = false;
        }

        if (this.selectMode) {
            // In select mode the menu rows and their menu titles are drawn over the background on
            // every paint.
            optionList.paintRows(graphics);
            app.mainMenu.drawMenuTitles(graphics, (byte) 5, (byte) 0, (byte) 2);
        }

        if (cursorDirty) {
            // Cursor on draws a line in the highlight colour from y 3 down by rowHeight minus 4;
            // cursor off draws the saved background strip over it.
            if (cursorOn) {
                graphics.setStrokeStyle(0);
                graphics.setColor(Config.highlightColor);
                graphics.drawLine(this.cursorX, 3, this.cursorX, 3 + (this.rowHeight - 4));
            } else {
                graphics.drawImage(this.cursorImage, this.cursorX, 3, 0);
            }
            cursorDirty = false;
        }

        if (digitPending) {
            drawChars(graphics, this.pendingKey);
        }

        if (this.keypadShown) {
            keypad.paint(graphics);
        }

        if (popupShown) {
            popup.paint(graphics);
        }

        if (messageShown && overlay != null) {
            overlay.draw(graphics);
        }
    }

    /**
     * Handles keys while the select menu is open: -1 and -2 move through the rows, -5, -6 or -21
     * run the selected row, and any other key closes the menu and returns to the list.
     */
    private void handleCommand(int command) {
        if (command == -1) {
            optionList.selectPrevious();
            repaint();
            return;
        }
        if (command == -2) {
            optionList.selectNext();
            repaint();
            return;
        }
        if (command == -5 || command == -6 || command == -21) {
            int selected = optionList.getSelectedIndex();
            // Leaving select mode here means the next paint no longer draws the menu rows.
            optionList.cancelScrollTask();
            this.selectMode = false;

            boolean hasText = false;
            boolean hasMultipleWords = false;
            boolean hasOptions = false;

            if (this.inputBytes != null && this.inputBytes.length > 1) {
                hasText = true;
                hasMultipleWords = hasMultipleWords(this.inputBytes, (byte) -33);
            }
            if (this.optionTable != null && this.optionTable.length > 0) {
                hasOptions = true;
            }

            // Map the visible row to a fixed action index, since some rows are only shown conditionally
            if (hasText && hasOptions) {
                // Options and text are both shown: with a single word there is one text row, so
                // rows from index 2 skip action 2. For example, row 2 maps to 3 and row 4 to 5.
                if (!hasMultipleWords && selected > 1) {
                    selected++;
                }
            } else if (hasText || hasOptions) {
                // Only options: row 0 is the review, and later rows skip both text actions, so row
                // 1 maps to 3.
                if (!hasText) {
                    if (selected > 0) {
                        selected += 2;
                    }
                } else if (hasMultipleWords) {
                    selected++;
                } else {
                    // A single word without options: row 0 maps to 1 and rows 1 to 3 map to 3 to
                    // 5.
                    selected = (selected == 0) ? (selected + 1) : (selected + 2);
                }
            } else {
                // Neither text nor options: only the three fixed rows remain, mapped to 3 to 5.
                selected += 3;
            }

            // Default kind for action 2, which is reached only through the second text row that
            // appears with several words.
            this.lastAction = (byte) 2;

            switch (selected) {
                case 0:
                    System.out.println("SELECT");
                    commitSelection();
                    openReview();
                    return;

                case 1:
                    if (hasMultipleWords) {
                        this.lastAction = (byte) 1;
                    } else {
                        this.lastAction = (byte) 0;
                    }
                    break;

                case 2:
                    break;

                case 3:
                    System.out.println("FA");
                    setLanguage(LANG_ARABIC);
                    commitSelection();
                    drawInputBar();
                    startBlink();
                    repaint();
                    return;

                case 4:
                    System.out.println("EN");
                    setLanguage(LANG_ENGLISH);
                    commitSelection();
                    drawInputBar();
                    startBlink();
                    repaint();
                    return;

                case 5:
                    System.out.println("NUM");
                    setLanguage(LANG_NUMERIC);
                    commitSelection();
                    drawInputBar();
                    startBlink();
                    repaint();
                    return;

                default:
                    return;
            }

            // Actions 1 and 2 start a search on the typed text: the list is laid out again, the
            // message is shown and the search task runs after 10 ms.
            if (this.inputText != null && this.inputText.length() > 0) {
                layoutOptions();
                this.messageShown = true;
                scheduleFlush();
            }
            return;
        }
        // Any other key closes the menu without running a row and restores the option list.
        this.selectMode = false;
        commitSelection();
        startBlink();
        this.repaintNeeded = true;

        repaint();
    }

    /**
     * Lays out the list again as the option list after the menu has used it, then restores the
     * saved selection, top row and result rows.
     */
    private void commitSelection() {
        layoutOptions();
        optionList.setSelectedOnly(selectedIndex);
        optionList.setTopIndex(topIndex);
        optionList.updateCursorRow();
        optionList.setCodeRows(optionTable);
    }

    /**
     * Nothing is handled before the first paint, because the timer, buffers and list do not yet
     * exist.
     */
    protected final void keyPressed(int key) {
        if (firstPaint) {
            return;
        }

        // While a popup is shown, every key is consumed; only the keys listed below close or
        // answer it.
        if (popupShown) {
            switch (popupMode) {
                case POPUP_INVALID_INPUT:
                    switch (key) {
                        case -21:
                        case -6:
                            // The invalid-input popup is closed by hiding the message and
                            // cancelling the running scan.
                            messageShown = false;
                            SearchTask.cancelScan(flushTask);
                            break;
                    }
                    return;

                case POPUP_CONFIRM_DELETE:
                case POPUP_CONFIRM_ACCEPT:
                    switch (key) {
                        case -21:
                        case -6:
                        case -5:
                            // Both confirm popups close the same way: the popup is removed, the
                            // list scroll state saved before typing is restored, the blink
                            // restarts and the status bar is redrawn.
                            popup.hide();
                            resetPopup();
                            optionList.restoreScrollState();
                            startBlink();
                            drawStatusBar();
                            return;

                        default:
                            return;
                    }
            }
            return;

        }
        if (this.selectMode) {
            handleCommand(key);
            return;
        }

        switch (key) {
            case -22:
            case -11:
            case -7:
                if (!this.selectMode) {
                    // All three timer tasks and the list scroll task are stopped before leaving,
                    // so none of them fires against this canvas while it is hidden.
                    cancelBlink();
                    cancelFlush();
                    cancelCommit();
                    optionList.cancelScrollTask();
                    app.setCurrent(this.returnCanvas);
                }
                return;

            case -8:
                deleteChar();
                break;

            case -5:
                // Accept returns without the repaint at the end of this method; acceptInput either
                // hands over to the review or schedules the search.
                acceptInput();
                return;

            case -6:
            case -21:
                // The menu is not opened while a multi-tap character is pending, so that character
                // cannot be lost when the list is reused.
                if (!this.selectMode && !digitPending) {
                    this.selectMode = true;
                    this.keypadShown = false;
                    this.repaintNeeded = true;
                    cancelBlink();

                    optionList.cancelScrollTask();
                    // Saved so commitSelection can return the list to the same position when the
                    // menu closes.
                    this.selectedIndex = optionList.getSelectedIndex();
                    this.topIndex = optionList.getTopIndex();

                    // Three fixed rows, one row for any text, one more when it has several words,
                    // and one for a non-empty option table; at most six.
                    int rowCount = 3;
                    boolean hasText = false;
                    boolean hasMultipleWords = false;
                    boolean hasOptions = false;

                    if (this.inputBytes != null && this.inputBytes.length > 1) {
                        hasText = true;
                        rowCount++;
                        hasMultipleWords = hasMultipleWords(this.inputBytes, (byte) -33);
                        if (hasMultipleWords) {
                            rowCount++;
                        }
                    }

                    if (this.optionTable != null && this.optionTable.length > 0) {
                        hasOptions = true;
                        rowCount++;
                    }

                    byte[][] menuRows = new byte[rowCount][];

                    // Row order is options, then the text rows, then the fixed rows, and
                    // handleCommand's mapping relies on this order.
                    if (hasOptions) {
                        menuRows[0] = new byte[] { 0, 24, 6, 58, 1, 35 };
                    }

                    if (hasText) {
                        if (hasMultipleWords) {
                            byte[] firstTextRow = { 8, 66, 6, 47, 27, -33, -57, 26, -58 };
                            byte[] secondTextRow = { 8, 66, 6, 47, 27, -33, -57, 32, 1, -58 };
                            if (hasOptions) {
                                menuRows[1] = firstTextRow;
                                menuRows[2] = secondTextRow;
                            } else {
                                menuRows[0] = firstTextRow;
                                menuRows[1] = secondTextRow;
                            }
                        } else {
                            byte[] textRow = { 8, 66, 6, 47, 27 };
                            if (hasOptions) {
                                menuRows[1] = textRow;
                            } else {
                                menuRows[0] = textRow;
                            }
                        }
                    }

                    byte[][] fixedRows = {
                            { 72, 95, 55, 113, -33, 102, 110, 33, 11, -33, 18, 1, 12, 15, 31 },
                            { 72, 95, 55, 113, -33, 102, 110, 33, 11, -33, 0, 24, 107, 110, 33, 66, 31 },
                            { 72, 95, 55, 113, -33, 102, 110, 33, 11, -33, 87, 11, 10, 30 }
                    };

                    // The three language rows always close the menu
                    System.arraycopy(fixedRows, 0, menuRows, menuRows.length - 3, fixedRows.length);

                    optionList.setBackgroundColor(Config.listBackground);
                    optionList.setBorderColor(Config.listBorder);
                    // The list is laid out again in paged form sized to the menu rows, and its
                    // position is reset so the menu opens at its first row.
                    optionList.layoutPaged(this, menuRows.length, false, true, false);
                    optionList.resetPosition();
                    optionList.setTextRows(menuRows);
                    repaint();
                }
                return;

            case -2:
                optionList.selectNext();
                drawOptions();
                repaint();
                return;

            case -1:
                optionList.selectPrevious();
                drawOptions();
                repaint();
                return;

            case Canvas.KEY_POUND:
                // -1 cycles the language and commits any pending multi-tap character before the
                // switch.
                setLanguage((byte) -1);
                drawInputBar();
                break;

            default:
                // Only the digit keys 0 to 9 go on; any other code returns without a repaint.
                byte digit = (byte) (key - Canvas.KEY_NUM0);
                if (digit < 0 || digit > 9) {
                    return;
                }

                // Saved so that closing a confirm popup can restore the list where it was before
                // typing.
                optionList.saveScrollState();

                if (languageMode == LANG_ARABIC || languageMode == LANG_ENGLISH) {
                    if (digitPending) {
                        // Pressing the same key again steps through its characters and wraps
                        // around; a key with 4 characters gives the indices 0, 1, 2, 3, 0. A
                        // different key first commits the previous key's character.
                        if (pendingKey == key) {
                            byte optionCount = countOptions(digit);
                            charIndex = charIndex < optionCount - 1 ? charIndex + 1 : 0;
                        } else {
                            appendChar(pendingKey, false);
                            charIndex = 0;
                            pendingKey = key;
                        }
                    } else {
                        charIndex = 0;
                        pendingKey = key;
                    }

                    // The commit task is restarted for one second on each press, so the chosen
                    // character is committed one second after the last press unless another key
                    // commits it earlier.
                    cancelCommit();
                    if (commitTask == null) {
                        commitTask = new KeyCommitTask(this);
                        timer.schedule(commitTask, 1000L);
                    }
                    digitPending = true;

                } else if (languageMode == LANG_NUMERIC) {
                    // Numeric mode picks one fixed index from the key's table, the last entry for
                    // most keys, and appends it at once with no pending state.
                    switch (inputMode) {
                        case 0:
                            if (digit == 0) {
                                charIndex = 1;
                                break;
                            } else if (digit == 1) {
                                charIndex = 7;
                                break;
                            } else {
                                charIndex = Config.primaryKeyMap[digit].length - 1;
                            }
                            break;

                        case 1:
                            if (digit == 0) {
                                charIndex = 1;
                                break;
                            }
                            charIndex = Config.secondaryKeyMap[digit].length - 1;
                            break;
                    }

                    appendChar(key, false);
                    charIndex = 0;
                    pendingKey = DIGIT_INVALID;
                    break;
                }
                break;
        }

        repaint();
    }

    /**
     * While a key is held, the cursor stays visible and the blink is stopped; only delete and the
     * list movement keys repeat.
     */
    protected final void keyRepeated(int key) {
        cursorOn = true;
        cursorDirty = true;
        cancelBlink();

        switch (key) {
            case -8:
            case -2:
            case -1:
                keyPressed(key);
                break;
        }
    }

    /**
     * keyPressed stopped the blink, so releasing restarts it unless a message or the select menu
     * is open.
     */
    protected final void keyReleased(int key) {
        if (!messageShown && !selectMode) {
            startBlink();
        }
    }

    protected final void pointerPressed(int x, int y) {
        app.pointerManager.setDownPoint(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        app.pointerManager.setPointerUp(x, y);

        // A tap strictly inside the input bar toggles the keypad; the keypad is set up again each
        // time it is shown.
        if (x > 0 && x < this.inputWidth && y > 0 && y < this.rowHeight) {
            this.keypadShown = !this.keypadShown;

            if (this.keypadShown) {
                keypad.setup((byte) 2, this, false);
            }

            this.repaintNeeded = true;
            repaint();
            return;
        }

        if (this.keypadShown) {
            // Code 301 and 302 are ignored, -32 accepts, -8 deletes, -1 to -4 do nothing, and any
            // other code is inserted directly as a character byte.
            short keyCode = keypad.keyAt(x, y);
            // Code 300 passes the touch on to the list below
            if (keyCode != 300) {
                if (keyCode != 301 && keyCode != 302) {
                    switch (keyCode) {
                        case -32:
                            acceptInput();
                            return;

                        case -8:
                            deleteChar();
                            repaint();
                            return;

                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            return;
                    }
                    appendChar(keyCode, true);
                    repaint();
                }
                return;
            }
        }
        // Gesture 20 is a tap on the list: tapping the row that is already selected runs it (the
        // menu action or the review), while other rows are only redrawn. Any tap there also hides
        // the keypad. Gestures 31, 32 and 33 are replayed as the keys -6, -5 and -7.
        switch (app.pointerManager.getGesture()) {
            case 20:
                short selected = optionList.getSelectedIndex();
                int hit;
                if ((hit = optionList.rowAt(x, y)) != -1) {
                    if (hit == selected) {
                        if (this.selectMode) {
                            handleCommand(-5);
                        } else {
                            openReview();
                        }
                    } else {
                        if (!this.selectMode) {
                            drawOptions();
                        }
                        repaint();
                    }
                }

                if (this.keypadShown) {
                    this.keypadShown = false;
                    this.repaintNeeded = true;
                    repaint();
                }
                break;

            case 31:
                keyPressed(-6);
                return;

            case 32:
                keyPressed(-5);
                return;

            case 33:
                keyPressed(-7);
                return;
        }
    }

    /**
     * Drag gestures 21 to 24 are replayed as the key codes -2, -4, -1 and -3 through keyPressed.
     */
    protected final void pointerDragged(int x, int y) {
        app.pointerManager.setPointerMove(x, y);

        switch (app.pointerManager.getGesture()) {
            case 21:
                keyPressed(-2);
                return;

            case 22:
                keyPressed(-4);
                return;

            case 23:
                keyPressed(-1);
                break;

            case 24:
                keyPressed(-3);
                return;
        }
    }

    /**
     * Draws the multi-tap choices for the pending key as a row of cells centred on screen. The
     * cell width is the measured width of one sample glyph plus 5. Cells run right to left, so
     * cell 0 shows the highest table index, and the highlighted cell is optionCount minus
     * (charIndex + 1). For example, with 4 choices and charIndex 1, cell 2 is highlighted and
     * shows index 1.
     */
    private void drawChars(Graphics graphics, int key) {
        byte digit = (byte) (key - Canvas.KEY_NUM0);
        byte optionCount = countOptions(digit);
        byte cellWidth = (byte) (app.imageUtil.measureText(new byte[] { 70 }, 0, 1) + 5);
        short availableWidth = (short) (Config.screenWidth - (Config.margin << 1));
        short cellStartX = 0;
        short cellHeight = this.titleRenderer.fontSizes[Config.titleFontId];
        short cellStartY = (short) ((Config.screenHeight - cellHeight) / 2);
        byte optionIndex = (byte) (optionCount - (charIndex + 1));
        byte firstVisibleIndex = 0;

        // When not all choices fit, scroll the visible window so the current one stays shown
        byte visibleCount = (byte) (availableWidth / cellWidth);
        // Example with 5 visible cells and 8 choices. With charIndex 5, optionIndex is -1, so the
        // window starts at 2 and cell 1 shows index 5. With charIndex 7, the start would be 4, but
        // 4 + 5 exceeds 8, so it becomes 3 and cell 0 shows index 7.
        if (optionCount > visibleCount) {
            optionIndex = (byte) (visibleCount - (charIndex + 1));
            if (optionIndex <= 0) {
                firstVisibleIndex = (byte) (Math.abs(optionIndex) + 1);
                if (firstVisibleIndex + visibleCount > optionCount) {
                    firstVisibleIndex--;
                    optionIndex = 0;
                } else {
                    optionIndex = 1;
                }
            }
        } else {
            visibleCount = optionCount;
        }

        cellStartX = (short) ((Config.screenWidth - (short) (cellWidth * visibleCount)) / 2);

        short codeIndex = 0;
        graphics.setStrokeStyle(0);

        for (int cellIndex = 0, drawX = cellStartX; cellIndex < visibleCount; drawX += cellWidth, cellIndex++) {
            int absoluteIndex = visibleCount - (cellIndex + 1) + firstVisibleIndex;
            int colorUsed;
            if (cellIndex == optionIndex) {
                graphics.setColor(Config.selectedColor);
                colorUsed = Config.selectedColor;
            } else {
                graphics.setColor(Config.normalColor);
                colorUsed = Config.normalColor;
            }

            graphics.fillRect(drawX, cellStartY, cellWidth, cellHeight);
            graphics.setColor(Config.borderColor);
            graphics.drawRect(drawX, cellStartY, cellWidth, cellHeight);

            if (languageMode == LANG_ARABIC) {
                switch (inputMode) {
                    case 0:
                        codeIndex = Config.primaryKeyMap[digit][absoluteIndex];
                        break;

                    case 1:
                        codeIndex = Config.secondaryKeyMap[digit][absoluteIndex];
                        break;
                }
            } else {
                codeIndex = Config.latinKeyMap[digit][absoluteIndex];
            }

            // Table bytes are signed, so negative values are moved into the 0 to 255 range before
            // indexing the glyph positions.
            if (codeIndex < 0) {
                codeIndex += 256;
            }

            // Codes 224 and 223 are drawn as symbols instead of font glyphs
            if (codeIndex == 224) {
                graphics.clipRect(drawX, cellStartY, cellWidth, cellHeight);
                drawSpaceIndicator(graphics, drawX, cellStartY, cellWidth, cellHeight);

            } else if (codeIndex == 223) {
                graphics.clipRect(drawX, cellStartY, cellWidth, cellHeight);
                drawBackspaceIndicator(graphics, colorUsed, drawX, cellStartY, cellWidth, cellHeight);

            } else {
                // glyphX holds each glyph's start in the font strip image, so its width is the
                // next start minus this one; the image is shifted so that glyph lands centred in
                // the cell.
                int glyphStart = this.titleRenderer.glyphX[codeIndex];
                int glyphWidth = this.titleRenderer.glyphX[codeIndex + 1] - glyphStart;
                int centerOffset = cellWidth - glyphWidth;

                graphics.clipRect(drawX + centerOffset / 2, cellStartY, glyphWidth, cellHeight);
                graphics.drawImage(this.titleRenderer.image, drawX + centerOffset / 2 - glyphStart, cellStartY, 0);
            }

            // clipRect only narrows the clip, so the full screen clip must be restored before the
            // next cell.
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }
    }

    /**
     * Loads the header image chosen by sizeMode, takes rowHeight from its height, sizes the input
     * area to the screen width minus the label, and prepares inputImage filled with the header
     * colour and tiled with that image.
     */
    private void createHeaderImage() {
        Image titleImage;
        if (Config.sizeMode != 2) {
            titleImage = app.imageUtil.loadImage("/mth.cn/mth.tbt");
        } else {
            titleImage = app.imageUtil.loadImage("/mth.cn/mth.tbtb");
        }
        int titleHeight = titleImage.getHeight();

        rowHeight = (short) titleHeight;

        byte[] labelText = { 8, 66, 6, 47, 27 };

        short labelTextWidth = app.imageUtil.measureText(labelText, 0, labelText.length);
        inputWidth = (short) (Config.screenWidth - (labelTextWidth + 4));
        cursorX = (short) (inputWidth - 3);

        inputImage = Image.createImage(inputWidth, rowHeight);
        Graphics graphics = inputImage.getGraphics();

        graphics.setColor(Config.headerColor);
        graphics.fillRect(0, 0, inputWidth, rowHeight);
        ImageUtil.drawTiled(graphics, titleImage, inputWidth, titleHeight, 0, 0);
    }

    /**
     * Scales a black bar, a foot and a left-pointing triangle to the cell on a grid of sixths of
     * its width and eighths of its height.
     */
    private void drawSpaceIndicator(Graphics graphics, int x, int y, int width, int height) {
        int segmentW = width / 6;
        int segmentH = height / 8;

        graphics.setColor(0);
        graphics.fillRect(x + segmentW * 4, y + segmentH, segmentW, segmentH * 4);
        graphics.fillRect(x + segmentW * 3, y + segmentH * 5, segmentW * 2, segmentH);
        graphics.fillTriangle(x + segmentW, y + segmentH * 5 + segmentH / 2, x + segmentW * 3,
                y + segmentH * 4 + segmentH / 2, x + segmentW * 3, y + segmentH * 7 - segmentH / 2);
    }

    /**
     * (width - (width - size)) / 2 is always size / 2, so the black bar starts 4 px into the cell;
     * a strip in the cell colour, 16 px narrower and half as tall, is drawn over it.
     */
    private void drawBackspaceIndicator(Graphics graphics, int color, int x, int y, int width, int height) {
        byte size = 8;
        int startX;
        int drawX = startX = x + (width - (width - size)) / 2;
        int drawY = y + (height - size) / 2;

        graphics.setColor(0);
        graphics.fillRect(drawX, drawY, width - size, size);

        graphics.setColor(color);
        graphics.fillRect(startX + (size >> 1), drawY, width - (size * 2), size >> 1);
    }

    /**
     * Redraws the whole bar into the shared background: the frame, the label at the right edge,
     * the input image, then either the keypad icon or the mode label, and finally the typed text
     * from scrollOffset. shiftVar lifts both texts by 10 px for title font 1 and by 5 px
     * otherwise.
     */
    private void drawInputBar() {
        Graphics graphics = app.mainMenu.backgroundImage.getGraphics();
        int shiftVar = Config.titleFontId == 1 ? 10 : 5;

        graphics.setStrokeStyle(0);
        graphics.setColor(Config.barColor);
        graphics.fillRect(0, 0, Config.screenWidth, rowHeight + 2);
        graphics.setColor(Config.barBorderColor);
        graphics.drawRect(0, 0, Config.screenWidth, rowHeight + 2);

        byte[] tempText = { 8, 66, 6, 47, 27 };
        short width = app.imageUtil.measureText(tempText, 0, tempText.length);
        int offsetX = Config.screenWidth - width;
        int offsetY = -shiftVar;

        this.app.titleFont.setGraphics(graphics);
        this.app.titleFont.setBreakLimit(1);
        this.app.titleFont.setText(tempText, 0, tempText.length);
        this.app.titleFont.setLineWidth(width);
        this.app.titleFont.setBase(offsetX, offsetY);
        this.app.titleFont.useFirstImage(true);
        this.app.titleFont.drawText();

        graphics.drawImage(this.inputImage, 1, 1, 0);

        if (Config.touchEnabled) {
            iconY = (short) ((rowHeight - Config.keypadImage.getHeight()) / 2);
            graphics.drawImage(Config.keypadImage, iconX, iconY, 0);
        } else {
            int fontHeight = font.getHeight();
            String modeLabel = "";

            switch (languageMode) {
                case LANG_ENGLISH:
                    modeLabel = "En";
                    break;
                case LANG_NUMERIC:
                    modeLabel = "123";
                    break;
                case LANG_ARABIC:
                    modeLabel = "Fa";
                    break;
            }
            graphics.setColor(Config.highlightColor);
            graphics.drawString(modeLabel, iconX, (rowHeight - fontHeight) / 2, 0);
        }

        // inputBytes is null until the first edit, which skips the text.
        if (inputBytes != null && inputBytes.length > 0) {
            this.titleRenderer.setGraphics(graphics);
            this.titleRenderer.setLineWidth(inputWidth);
            this.titleRenderer.setText(inputBytes, scrollOffset, inputLength);
            this.titleRenderer.setBase(0, 3 - shiftVar);
            this.titleRenderer.drawText();
        }
        repaintNeeded = true;
    }

    private void drawMainBackground() {
        // A new image replaces the shared background on every call, so Graphics objects taken from
        // the old one no longer draw to the screen.
        app.mainMenu.backgroundImage = Image.createImage(Config.screenWidth, Config.screenHeight);
        Graphics graphics = app.mainMenu.backgroundImage.getGraphics();
        graphics.setColor(Config.backgroundColor);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

        drawInputBar();

        if (firstPaint) {
            // Taken only on the first paint, while the bar still holds no text, so the strip holds
            // plain bar background.
            cursorImage = Image.createImage(app.mainMenu.backgroundImage, cursorX, 3, 1, (rowHeight - 4) + 1, 0);
        }

        drawOptions();
        drawStatusBar();
    }

    private void drawStatusBar() {
        Graphics graphics = app.mainMenu.backgroundImage.getGraphics();

        // Which set of menu titles is drawn depends on whether a search message is showing.
        if (messageShown) {
            app.mainMenu.drawMenuTitles(graphics, (byte) 7, (byte) 0, (byte) 0);
        } else {
            app.mainMenu.drawMenuTitles(graphics, (byte) 4, (byte) 0, (byte) 3);
        }
        repaintNeeded = true;
    }

    private void drawOptions() {
        Graphics graphics = app.mainMenu.backgroundImage.getGraphics();
        short[] bounds = optionList.getBounds();

        // Drawing is clipped to the list bounds, so the full-screen fill clears only the list area
        // before the rows are painted.
        graphics.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        graphics.setColor(Config.backgroundColor);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

        optionList.paintRows(graphics);

        graphics.setClip(0, 0, app.mainMenu.backgroundImage.getWidth(), app.mainMenu.backgroundImage.getHeight());
        repaintNeeded = true;
    }

    /**
     * Places the list 4 px below the bar and fills the height down to bottomPad. For example, a
     * 320 px screen, a 25 px bar and a pad of 30 give a list at y 29 that is 261 px tall.
     */
    private void layoutOptions() {
        short listWidth = (short) Config.screenWidth;
        short listHeight = (short) (Config.screenHeight - (rowHeight + Config.bottomPad + 4));

        optionList.setBackgroundColor(Config.listBackground);
        optionList.setBorderColor(Config.listBorder);
        optionList.layoutList(this, (short) 0, (short) (rowHeight + 4), listWidth, listHeight, true, false, false);
    }

    private void cancelBlink() {
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
    }

    /**
     * cancelBlink leaves blinkTask null, so exactly one blink task runs, toggling every 500 ms
     * after a 500 ms delay.
     */
    private void startBlink() {
        cancelBlink();
        if (blinkTask == null) {
            blinkTask = new SearchBlinkTask(this);
            timer.schedule(blinkTask, 500L, 500L);
        }
    }

    private void cancelCommit() {
        if (commitTask != null) {
            commitTask.cancel();
            commitTask = null;
        }
    }

    private void cancelFlush() {
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
    }

    private void scheduleFlush() {
        cancelFlush();
        if (flushTask == null) {
            flushTask = new SearchTask(this);
            // The search runs from the timer thread after 10 ms instead of inside the key handler.
            timer.schedule(flushTask, 10L);
        }
    }

    /**
     * With results present, accept opens the review; otherwise non-empty text starts a search,
     * whose kind depends on whether it has several words.
     */
    private void acceptInput() {
        if (this.optionTable != null && this.optionTable.length > 0) {
            openReview();
            return;
        }

        if (inputText != null && inputText.length() > 0) {
            if (hasMultipleWords(inputBytes, (byte) -33)) {
                lastAction = 1;
            } else {
                lastAction = 0;
            }
            layoutOptions();

            messageShown = true;
            scheduleFlush();
        }
    }

    /**
     * Does nothing without results. Otherwise it stops every task, marks the review as pending so
     * paint restores the list on return, and passes the 1-based selected row, the item count and
     * reviewData to app.reader before making it current.
     */
    private void openReview() {
        if (this.optionTable != null && this.optionTable.length > 0) {
            cancelBlink();
            cancelFlush();
            cancelCommit();
            optionList.cancelScrollTask();
            this.reviewPending = true;
            this.skipNextPaint = true;
            this.selectedIndex = optionList.getSelectedIndex();
            this.topIndex = optionList.getTopIndex();

            short index = (short) (this.selectedIndex + 1);
            short maxRows = optionList.getItemCount();

            app.reader.startSearch(index, maxRows, (short) 1, this.reviewData, this, this.readOnly);

            app.setCurrent(app.reader);
        }
    }

    private void deleteChar() {
        // A pending multi-tap character is dropped without being committed, and a cursor at 0
        // deletes nothing, but the bar is still redrawn.
        digitPending = false;

        if (cursorPos != 0) {
            this.inputText.deleteCharAt(0 + this.cursorPos - 1);
            this.inputBytes = null;
            this.inputBytes = toByteArray();
            updateInputMetrics();
            this.cursorPos--;
        }

        charIndex = 0;
        pendingKey = DIGIT_INVALID;
        drawInputBar();
    }

    private void setLanguage(byte mode) {
        // The pending character is committed in the old mode's tables before the mode changes.
        if (digitPending) {
            appendChar(pendingKey, false);
            digitPending = false;
        }

        // -1 cycles to the next mode
        if (mode == -1) {
            switch (languageMode) {
                case LANG_ENGLISH:
                    languageMode = LANG_NUMERIC;
                    break;
                case LANG_NUMERIC:
                    languageMode = LANG_ARABIC;
                    break;
                case LANG_ARABIC:
                    languageMode = LANG_ENGLISH;
                    break;
            }
        } else if (mode == LANG_ENGLISH || mode == LANG_ARABIC || mode == LANG_NUMERIC) {
            languageMode = mode;
        }

        charIndex = 0;
        pendingKey = DIGIT_INVALID;
    }

    private void appendChar(int key, boolean chr) {
        byte nextChar = 32;
        int position;
        // Inserting stops once cursorPos passes 1023, which caps the text at 1024 characters.
        if ((position = cursorPos) > 1023) {
            return;
        }

        // Touch keypad codes are the character bytes themselves; key presses are looked up in the
        // key maps at charIndex.
        if (chr) {
            nextChar = (byte) key;
        } else {
            byte digit = (byte) (key - Canvas.KEY_NUM0);
            // Arabic and numeric modes look up the table of the input mode, English mode the latin
            // table.
            if (languageMode == LANG_ARABIC || languageMode == LANG_NUMERIC) {
                switch (inputMode) {
                    case 0:
                        nextChar = Config.primaryKeyMap[digit][charIndex];
                        break;

                    case 1:
                        nextChar = Config.secondaryKeyMap[digit][charIndex];
                        break;
                }
            } else {
                nextChar = Config.latinKeyMap[digit][charIndex];
            }
        }

        // A table entry of -32 is never inserted; it only triggers a repaint.
        if (nextChar == -32) {
            repaintNeeded = true;
            repaint();
            return;
        }

        // The insert is followed by rebuilding the bytes, measuring, redrawing the bar and
        // advancing the cursor, in that order.
        inputText.insert(position, (char) nextChar);
        inputBytes = null;
        inputBytes = toByteArray();
        updateInputMetrics();
        drawInputBar();
        cursorPos++;
    }

    private void updateInputMetrics() {
        if (inputText != null && inputText.length() > 0) {
            inputLength = inputText.length();
            scrollOffset = 0;

            short currentWidth = 0;
            // Room is kept at the left for the keypad icon plus 10 px, or for the width of " NUM "
            // on keypad phones.
            int maxAllowedWidth = Config.touchEnabled ? (inputWidth - (Config.keypadImage.getWidth() + 10))
                    : (inputWidth - font.stringWidth(" NUM "));

            splitter.split(inputBytes, inputLength);

            // Find the first character from which the tail of the text still fits
            for (int i = inputLength; i > 0; i--) {
                if ((currentWidth = app.imageUtil.measureText(this.inputBytes, i - 1, this.inputLength)) > maxAllowedWidth) {
                    currentWidth = app.imageUtil.measureText(this.inputBytes, i, this.inputLength);
                    scrollOffset = i;
                    break;
                }
            }
            // If the whole text fits, the loop ends without a break, scrollOffset stays 0 and the
            // cursor sits left of the full text width.
            cursorX = (short) (inputWidth - currentWidth - 3);
        } else {
            cursorX = (short) (inputWidth - 3);
            inputLength = 0;
            scrollOffset = 0;
        }
    }

    /**
     * Narrows each char back to the byte it was inserted from, so negative table bytes keep their
     * values; the extra last slot stays 0 and the word scanners skip it.
     */
    private byte[] toByteArray() {
        int length = inputText.length();
        byte[] byteBuffer = new byte[length + 1];

        for (int i = 0; i < length; i++) {
            byteBuffer[i] = (byte) inputText.charAt(i);
        }

        return byteBuffer;
    }

    /**
     * Only Arabic mode counts from the inputMode table; English and numeric modes both count the
     * latin table.
     */
    private byte countOptions(byte digit) {
        int count = 0;

        if (languageMode == LANG_ARABIC) {
            switch (inputMode) {
                case 0:
                    count = Config.primaryKeyMap[digit].length;
                    break;
                case 1:
                    count = Config.secondaryKeyMap[digit].length;
                    break;
            }
        } else {
            count = Config.latinKeyMap[digit].length;
        }
        return (byte) count;
    }

    // True when the data (without its last byte) holds at least two runs separated by the delimiter
    private static boolean hasMultipleWords(byte[] data, byte delimiter) {
        boolean valueFound = false;
        boolean delimiterFound = false;

        for (int i = 0; i < data.length - 1; i++) {
            byte charByte;
            if ((charByte = data[i]) != delimiter && !valueFound) {
                valueFound = true;
            } else if (valueFound && charByte == delimiter) {
                delimiterFound = true;
            } else if (delimiterFound && charByte != delimiter) {
                return true;
            }
        }
        return false;
    }

    static boolean setCursorOn(ScreenCanvas screen, boolean value) {
        screen.cursorOn = value;
        return value;
    }

    static boolean isCursorOn(ScreenCanvas screen) {
        return screen.cursorOn;
    }

    // Always marks the cursor dirty; the argument is not used
    static boolean setCursorDirty(ScreenCanvas screen, boolean value) {
        screen.cursorDirty = true;
        return true;
    }

    // Always clears the pending digit; the argument is not used
    static boolean setDigitPending(ScreenCanvas screen, boolean value) {
        screen.digitPending = false;
        return false;
    }

    /**
     * Read by the key commit task's side; it is DIGIT_INVALID when no multi-tap key is pending.
     */
    static int getPendingKey(ScreenCanvas screen) {
        return screen.pendingKey;
    }

    /**
     * Commits a pending key through appendChar as a key-map lookup at the current charIndex.
     */
    static void commitKey(ScreenCanvas screen, int key, boolean chr) {
        screen.appendChar(key, false);
    }

    static ScrollCanvas getOptionList(ScreenCanvas screen) {
        return screen.optionList;
    }

    // Always resets the index to zero; the argument is not used
    static int setCharIndex(ScreenCanvas screen, int value) {
        screen.charIndex = 0;
        return 0;
    }

    static byte[][] setReviewData(ScreenCanvas screen, byte[][] reviewData) {
        screen.reviewData = reviewData;
        return reviewData;
    }

    static byte[] getInputBytes(ScreenCanvas screen) {
        return screen.inputBytes;
    }

    /**
     * Counts the words in one pass, then copies each run between -33 delimiters in a second pass,
     * ignoring the final byte. For example, 1 2 -33 -33 3 0 gives {1, 2} and {3}. The inner loop
     * stops on a delimiter, which the outer increment then skips.
     */
    static byte[][] splitWords(ScreenCanvas screen, byte[] words) {
        byte[][] wordArray;
        int wordCount = 0;
        boolean delimiterRead = true;
        int maxIndex = words.length - 1;

        for (int i = 0; i < maxIndex; i++) {
            byte charByte;
            if ((charByte = words[i]) != -33 && delimiterRead) {
                wordCount++;
                delimiterRead = false;
            } else if (charByte == -33) {
                delimiterRead = true;
            }
        }

        wordArray = new byte[wordCount][];
        int wordIdx = 0;

        int index;
        for (index = 0; index < maxIndex; index++) {
            if (words[index] != -33) {
                int startIdx;
                for (startIdx = index; index < maxIndex && words[index] != -33; index++) {
                }

                wordArray[wordIdx] = new byte[index - startIdx];
                System.arraycopy(words, startIdx, wordArray[wordIdx], 0, index - startIdx);
                wordIdx++;
            }
        }

        return wordArray;
    }

    static short getFirstPage(ScreenCanvas screen) {
        return screen.firstPage;
    }

    static short getLastPage(ScreenCanvas screen) {
        return screen.lastPage;
    }

    /**
     * Creates a new popup and marks it shown in the given mode; modes 1 to 3 match the POPUP_
     * constants, and mode 1 also gets 20 px of extra height.
     */
    static void startPopup(ScreenCanvas screen, byte mode, byte[] message) {
        screen.popup = new PopupView(screen.app);
        screen.popupShown = true;
        screen.popupMode = mode;
        switch (mode) {
            case 1:
                screen.popup.setExtraHeight(20);
                screen.popup.show(screen, (byte) 3, message, (byte) 2, (byte) 0, 0);
                return;
            case 2:
                screen.popup.show(screen, (byte) 3, message, (byte) 2, (byte) 1, 0);
                return;
            case 3:
                screen.popup.show(screen, (byte) 3, message, (byte) 1, (byte) 1, 0);
                break;
            default:
                break;
        }
    }

    static void redrawStatusBar(ScreenCanvas screen) {
        screen.drawStatusBar();
    }

    // Always sets the count to 1; the argument is not used
    static byte setMatchesPerRow(ScreenCanvas screen, byte value) {
        screen.matchesPerRow = 1;
        return 1;
    }

    // Always sets the count to 1; the argument is not used
    static byte setColumnsPerRow(ScreenCanvas screen, byte value) {
        screen.columnsPerRow = 1;
        return 1;
    }

    /**
     * Drawn last by paint while messageShown is set.
     */
    static Overlay setOverlay(ScreenCanvas screen, Overlay overlay) {
        screen.overlay = overlay;
        return overlay;
    }

    static Porseman getApp(ScreenCanvas screen) {
        return screen.app;
    }

    static PopupView getPopup(ScreenCanvas screen) {
        return screen.popup;
    }

    static Overlay getOverlay(ScreenCanvas screen) {
        return screen.overlay;
    }

    static boolean isMessageShown(ScreenCanvas screen) {
        return screen.messageShown;
    }

    static boolean isReadOnly(ScreenCanvas screen) {
        return screen.readOnly;
    }

    static byte getLastAction(ScreenCanvas screen) {
        return screen.lastAction;
    }

    static byte[][] getReviewData(ScreenCanvas screen) {
        return screen.reviewData;
    }

    static PatternMatcher getMatcher(ScreenCanvas screen) {
        return screen.matcher;
    }

    static byte getMatchesPerRow(ScreenCanvas screen) {
        return screen.matchesPerRow;
    }

    static int[][] getOptionTable(ScreenCanvas screen) {
        return screen.optionTable;
    }

    static void redrawOptions(ScreenCanvas screen) {
        screen.drawOptions();
    }

    /**
     * Its size decides whether the menu shows the review row and whether accept opens the review.
     */
    static int[][] setOptionTable(ScreenCanvas screen, int[][] optionTable) {
        screen.optionTable = optionTable;
        return optionTable;
    }

    static byte getColumnsPerRow(ScreenCanvas screen) {
        return screen.columnsPerRow;
    }

    // Always hides the message; the argument is not used
    static boolean setMessageShown(ScreenCanvas screen, boolean value) {
        screen.messageShown = false;
        return false;
    }
}
