/*
 * Implements a search screen where the user types a query with phone digit keys (multi-tap or
 * direct) or an on-screen keypad. Each change narrows a list of entries loaded from a resource,
 * and choosing a row opens a ResultCanvas. All drawing goes into the shared
 * mainMenu.backgroundImage, and paint mostly blits that image and overlays the cursor, the
 * multi-tap option strip and the keypad. Setup is deferred to the first paint and is guarded by
 * needsInit, so key input is ignored until it finishes. One Timer drives two tasks: a repeating
 * 500 ms cursor blink and a one-shot 1000 ms commit for a pending multi-tap character.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InputCanvas extends Canvas
{
    /**
     * Repeating blink task, or null when none is scheduled; scheduleBlink and cancelBlink keep at
     * most one alive.
     */
    private BlinkTask blinkTask;
    /**
     * One-shot task scheduled 1000 ms after a digit press in modes 0 and 2, or null when no
     * character is pending.
     */
    private CommitTask commitTask;
    private FontRenderer titleFont;
    private ScrollCanvas optionList;
    private KeypadWidget keypad;
    private Porseman midlet;
    private Canvas parentCanvas;
    private Timer timer;
    private TextSplitter textShaper;
    private PatternMatcher wordMatcher;
    private ResourceIndexMerger itemReader;
    private ResourceLoader resourceLoader;
    /**
     * Typed characters, each char holding one byte value, since encodeInput narrows every char to
     * a byte.
     */
    private StringBuffer inputText;
    private Image textImage;
    private Image cursorImage;
    private Font defaultFont;
    /**
     * Byte copy of inputText with one extra trailing slot, or null before anything is typed; a
     * length of 1 therefore means empty text.
     */
    private byte[] inputBytes;
    private short cursorX;
    private short cursorY;
    private short textWidth;
    private short lineHeight;
    private short iconX;
    private short iconY;
    /**
     * Parallel to items: the position each shown entry had in the full loaded list, kept in step
     * by filterItems.
     */
    private short[] itemIndices;
    /**
     * List row saved by openResult and put back by restoreSelection after returning from the
     * result screen.
     */
    private short selectedIndex;
    private byte[][] items;
    /**
     * Chooses primaryKeyMap (0) or secondaryKeyMap (1) wherever the code reads those maps.
     */
    private byte alphabet;
    /**
     * inputLength and scrollOffset are set only by updateCursor and give the range of inputBytes
     * that drawTextBar draws.
     */
    private int inputLength;
    private int scrollOffset;
    private int cursorPos;
    /**
     * Position within the current digit's character set; multi-tap presses cycle it.
     */
    private int charIndex;
    /**
     * Digit key whose character is still pending; Integer.MAX_VALUE means none, because it never
     * equals a real key code.
     */
    private int lastKey;
    /**
     * 0 is shown as "En", 1 as "123" and 2 as "Fa"; modes 0 and 2 use multi-tap with a commit
     * delay, and mode 1 commits on each press.
     */
    private byte inputMode;
    private boolean needsInit;
    /**
     * Set when the result screen opens, so the next paint lays the list out again and restores the
     * selection.
     */
    private boolean inResult;
    private boolean showLoading;
    private boolean redrawCursor;
    private boolean showDigitOptions;
    private boolean keypadVisible;
    private boolean needsRepaint;
    private boolean busy;
    /**
     * When true, paint draws the cursor as a line in the highlight colour; otherwise it draws the
     * saved background slice that hides it.
     */
    private boolean cursorLine;


    /**
     * Only stores defaults and the two owners; fonts, list, loaders and the timer are created on
     * the first paint because needsInit starts true.
     */
    public InputCanvas(Porseman midlet, Canvas parentCanvas)
    {
        this.needsInit = true;
        this.inResult = false;
        this.showLoading = false;
        this.redrawCursor = false;
        this.showDigitOptions = false;
        this.keypadVisible = false;
        this.cursorLine = false;
        this.needsRepaint = true;
        this.textImage = null;
        this.cursorImage = null;
        this.lineHeight = 25;
        this.inputBytes = null;
        this.itemIndices = null;
        this.inputLength = 0;
        this.cursorPos = 0;
        this.charIndex = 0;
        this.scrollOffset = 0;
        this.lastKey = Integer.MAX_VALUE;
        this.alphabet = Config.defaultCharTable;
        this.inputMode = 2;
        this.iconX = 7;
        this.items = null;
        this.busy = false;
        this.selectedIndex = 0;
        this.midlet = midlet;
        this.parentCanvas = parentCanvas;
        this.setFullScreenMode(true);
    }

    /**
     * Acts only when this canvas is showing, setup has finished, and the new width equals the old
     * screen height and the new height the old width, i.e. a rotation. The list and background are
     * then rebuilt for the new size while the loading screen is shown.
     */
    protected final void sizeChanged(int width, int height)
    {
        if (this.midlet.getCurrentDisplay() == this && width == Config.screenHeight && height == Config.screenWidth && !this.needsInit)
        {
            this.midlet.mainMenu.resizeLayout(width, height, this, 2);
            this.showLoading = true;
            this.refresh();
            this.midlet.loading.step();
            this.layoutOptions();
            this.optionList.setTextRows(this.items);
            this.updateMenuImage();
            this.keypadVisible = false;
            this.scheduleBlink();
            this.drawSelectOptions();
            this.showLoading = false;
            this.repaint();
        }
    }

    /**
     * buildTextImage must run first, because updateCursor reads the textWidth it sets.
     */
    public final void refresh()
    {
        this.buildTextImage();
        this.updateCursor();
    }

    // keeps only the items that contain the typed text
    private void filterItems()
    {
        // An inputBytes of length 1 holds no typed text, only the trailing slot, so the current
        // rows are shown unfiltered.
        if (this.inputBytes == null || this.inputBytes.length <= 1)
        {
            this.optionList.setTextRows(this.items);
            return;
        }
        int matchCount = 0;
        boolean[] matches = new boolean[this.items.length];
        // The trailing slot is left out of the needle; for example, two typed characters give
        // inputBytes of length 3 and a needle of length 2.
        byte[] pattern = new byte[this.inputBytes.length - 1];
        System.arraycopy(this.inputBytes, 0, pattern, 0, pattern.length);
        this.wordMatcher.setNeedle(pattern);
        // The first pass only marks and counts matches, so the result arrays can be sized exactly
        // in the second pass.
        for (int i = 0; i < this.items.length; ++i)
        {
            this.wordMatcher.setHaystack(this.items[i], 0, this.items[i].length);
            this.wordMatcher.rewind();
            if (this.wordMatcher.find() != -1)
            {
                matches[i] = true;
                ++matchCount;
            }
            else
            {
                matches[i] = false;
            }
        }
        byte[][] filteredItems = new byte[matchCount][];
        short[] filteredIndices = new short[matchCount];
        short j = 0;
        // Keeps the original order and carries itemIndices along. For example, if rows 1 and 3 of
        // five match, the new items are those two rows and itemIndices becomes {1, 3}.
        for (short k = 0; k < this.items.length; ++k)
        {
            if (matches[k])
            {
                filteredItems[j] = this.items[k];
                filteredIndices[j] = this.itemIndices[k];
                ++j;
            }
        }
        this.items = null;
        this.itemIndices = null;
        // Later calls search only these survivors, so filtering only narrows; deleteChar reloads
        // the full list to widen it again.
        this.items = filteredItems;
        this.itemIndices = filteredIndices;
        // Resets the scroll position because the old one may lie past the end of the shorter list.
        this.optionList.resetPosition();
        this.optionList.setTextRows(this.items);
    }

    /**
     * Picks one of four drawing states in order: loading screen, deferred setup or return from
     * results, the list's scrolling-text action, and normal incremental drawing.
     */
    protected final void paint(final Graphics graphics)
    {
        if (this.showLoading)
        {
            this.midlet.loading.draw(graphics);
            return;
        }
        else if (this.needsInit || this.inResult)
        {
            // Setup runs on the paint call behind a three-step loading screen and ends by forcing
            // another paint; needsInit is cleared only at the end, so keyPressed ignores input
            // until then.
            this.showLoading = true;
            this.midlet.loading.start(this, 3);
            this.midlet.loading.step();
            if (this.inResult)
            {
                this.layoutOptions();
                this.restoreSelection();
                this.needsRepaint = true;
                this.inResult = false;
            }
            else if (this.needsInit)
            {
                // buildTextImage runs before layoutOptions because the list height is derived from
                // the lineHeight it sets.
                this.titleFont = this.midlet.titleFont;
                this.optionList = this.midlet.itemList;
                this.keypad = this.midlet.virtualKeypad;
                this.itemReader = new ResourceIndexMerger(this.midlet);
                this.resourceLoader = new ResourceLoader(this.midlet);
                this.wordMatcher = new PatternMatcher();
                this.timer = new Timer();
                this.inputText = new StringBuffer();
                this.textShaper = new TextSplitter();
                this.midlet.loading.step();
                this.defaultFont = Font.getDefaultFont();
                this.buildTextImage();
                this.layoutOptions();
                this.loadItems();
            }
            // Runs while needsInit is still true on first setup, which is the only time
            // updateMenuImage captures cursorImage.
            this.updateMenuImage();
            this.scheduleBlink();
            this.showLoading = false;
            this.needsInit = false;
            this.repaint();
            this.serviceRepaints();
            return;
        }
        else if (this.optionList.isActionFired())
        {
            this.optionList.drawScrollingText(graphics);
            return;
        }
        else
        {
            // The background is blitted only when flagged; the cursor, option strip and keypad are
            // then drawn over it.
            if (this.needsRepaint)
            {
                graphics.drawImage(this.midlet.mainMenu.backgroundImage, 0, 0, 0);
                this.needsRepaint = false;
            }
            if (this.redrawCursor)
            {
                if (this.cursorLine)
                {
                    graphics.setStrokeStyle(0);
                    graphics.setColor(Config.highlightColor);
                    graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + (this.lineHeight - 4));
                }
                else
                {
                    // cursorImage is a one-pixel column cut from the background during setup, so
                    // drawing it covers the line and gives the blink its off phase.
                    graphics.drawImage(this.cursorImage, this.cursorX, this.cursorY, 0);
                }
                this.redrawCursor = false;
            }
            if (this.showDigitOptions)
            {
                this.drawKeyOptions(graphics, this.lastKey);
            }
            if (this.keypadVisible)
            {
                this.midlet.virtualKeypad.paint(graphics);
            }
            return;
        }
    }

    /**
     * Called by submitSearch just before openResult, which calls merge on the same reader.
     */
    private void releaseReader()
    {
        this.itemReader.setMergeEnabled(false);
    }

    /**
     * Stops the blink and list scrolling, maps the selected row through itemIndices to its index
     * in the full list, asks itemReader for merged data, and hands the decoded table to a new
     * ResultCanvas.
     */
    private void openResult()
    {
        this.cancelBlink();
        this.optionList.cancelScrollTask();
        short[] selectedIdx = { 0 };
        this.selectedIndex = this.optionList.getSelectedIndex();
        selectedIdx[0] = this.itemIndices[this.selectedIndex];
        byte[] mergedData = this.itemReader.merge(selectedIdx);
        int[][] resultIndices = null;
        if (mergedData != null)
        {
            // Each two bytes become one short through readShort, and an odd last byte is dropped
            // by the integer division. For example, 6 bytes give 3 rows of one value each. Null
            // data leaves the table null.
            resultIndices = new int[mergedData.length / 2][1];
            for (int i = 0; i < mergedData.length / 2; ++i)
            {
                byte[] pair = new byte[2];
                pair[0] = mergedData[i << 1];
                pair[1] = mergedData[(i << 1) + 1];
                resultIndices[i][0] = ResourceIndexMerger.readShort(pair);
            }
        }
        // Set before switching screens so the next paint of this canvas runs layoutOptions and
        // restoreSelection.
        this.inResult = true;
        final ResultCanvas resultCanvas = new ResultCanvas(this.midlet, this);
        resultCanvas.setPageTable(resultIndices);
        this.midlet.setCurrent(resultCanvas);
    }

    private void restoreSelection()
    {
        this.optionList.setTextRows(this.items);
        this.optionList.setSelectedIndex(this.selectedIndex);
    }

    protected final void keyPressed(final int keyCode)
    {
        if (this.needsInit)
        {
            return;
        }
        switch (keyCode)
        {
            // These codes leave the screen: the blink, scroll and pending commit are cancelled
            // first so no timer keeps working on a hidden canvas.
            case -7:
            case -11:
            case -22:
            {
                this.cancelBlink();
                this.optionList.cancelScrollTask();
                this.cancelCommit();
                this.midlet.setCurrent(this.parentCanvas);
                return;
            }
            case -2:          // DOWN
            {
                // drawSelectOptions redraws the rows into the background image, so the repaint
                // shows the new selection.
                this.optionList.selectNext();
                this.drawSelectOptions();
                this.repaint();
                return;
            }
            case -1:          // UP
            {
                this.optionList.selectPrevious();
                this.drawSelectOptions();
                this.repaint();
                return;
            }
            case -5:          // FIRE
            case -6:
            case -21:
            {
                this.submitSearch();
                return;
            }
            case Canvas.KEY_POUND:          // '#'
            {
                return;
            }
            default:
            {
                // only keys whose low byte is a digit '0'..'9' are handled
                int digit = (byte) (keyCode - Canvas.KEY_NUM0);
                if (digit < 0 || digit > 9)
                {
                    return;
                }
                // Any accepted digit saves the list's scroll state before the text changes.
                this.optionList.saveScrollState();
                if (this.inputMode == 2 || this.inputMode == 0)
                {
                    // Multi-tap: another press of the same key advances charIndex and wraps, so a
                    // 4-entry key cycles 0, 1, 2, 3, 0. A different key first commits the previous
                    // key's pending character and then starts at index 0.
                    if (this.showDigitOptions)
                    {
                        if (this.lastKey == keyCode)
                        {
                            byte maxOpts;
                            maxOpts = this.optionCount((byte) digit);
                            this.charIndex = this.charIndex < maxOpts - 1 ? this.charIndex + 1 : 0;
                        }
                        else
                        {
                            this.commitKey(this.lastKey, false);
                            this.charIndex = 0;
                            this.lastKey = keyCode;
                        }
                    }
                    else
                    {
                        this.charIndex = 0;
                        this.lastKey = keyCode;
                    }
                    // The commit timer restarts on every press, so a pending character commits one
                    // second after the last press.
                    this.cancelCommit();
                    if (this.commitTask == null)
                    {
                        this.commitTask = new CommitTask(this);
                        this.timer.schedule(this.commitTask, 1000L);
                    }
                    // Makes paint draw the option strip for lastKey.
                    this.showDigitOptions = true;
                }
                else if (this.inputMode == 1)
                {
                    // Mode 1 picks one fixed entry per key. With alphabet 0, digit 0 takes index
                    // 1, digit 1 takes index 7, and other digits take the last entry; with
                    // alphabet 1, digit 0 takes index 1 and others the last. For example, a
                    // 4-entry key gives index 3.
                    switch (this.alphabet)
                    {
                        case 0:
                        {
                            if (digit == 0)
                            {
                                this.charIndex = 1;
                            }
                            else if (digit == 1)
                            {
                                this.charIndex = 7;
                            }
                            else
                            {
                                this.charIndex = Config.primaryKeyMap[digit].length - 1;
                            }
                            break;
                        }
                        case 1:
                        {
                            if (digit == 0)
                            {
                                this.charIndex = 1;
                            }
                            else
                            {
                                this.charIndex = Config.secondaryKeyMap[digit].length - 1;
                            }
                            break;
                        }
                    }
                    this.commitKey(keyCode, false);
                    this.charIndex = 0;
                    // Clears the pending key so the next press is not treated as a repeat.
                    this.lastKey = Integer.MAX_VALUE;
                }
                this.repaint();
                return;
            }
            case -8:
            {
                this.deleteChar();
                this.repaint();
                return;
            }
        }
    }

    private void submitSearch()
    {
        // Does nothing when filtering left no rows, since openResult indexes itemIndices by the
        // selected row.
        if (this.itemIndices.length == 0)
        {
            return;
        }
        this.releaseReader();
        this.openResult();
    }

    protected final void keyRepeated(final int keyCode)
    {
        // While a key is held the cursor stays a solid line and the blink stops; keyReleased
        // schedules it again. Only delete, UP and DOWN repeat, by calling keyPressed again.
        this.cursorLine = true;
        this.redrawCursor = true;
        this.cancelBlink();
        switch (keyCode)
        {
            case -8:
            case -1:          // UP
            case -2:          // DOWN
            {
                this.keyPressed(keyCode);
            }
            default:
            {
            }
        }
    }

    protected final void keyReleased(final int keyCode)
    {
        this.scheduleBlink();
    }

    protected final void pointerPressed(final int x, final int y)
    {
        this.midlet.pointerManager.setDownPoint(x, y);
    }

    /**
     * A tap on the text field toggles the on-screen keypad; otherwise a visible keypad takes the
     * tap; otherwise the pointer manager's gesture is acted on.
     */
    protected final void pointerReleased(final int x, final int y)
    {
        boolean needRepaint = false;
        this.midlet.pointerManager.setPointerUp(x, y);
        // The text field occupies x in (0, textWidth) and y in (0, lineHeight), strict on both
        // ends.
        if (x > 0 && x < this.textWidth && y > 0 && y < this.lineHeight)
        {
            this.keypadVisible = !this.keypadVisible;
            if (this.keypadVisible)
            {
                this.keypad.setup((byte) 2, this, false);
            }
            this.needsRepaint = true;
            this.repaint();
            return;
        }

        if (this.keypadVisible)
        {
            final short padKey = this.keypad.keyAt(x, y);
            // 300 hides the keypad and forces a full redraw; 301 and 302 end the handler with no
            // effect.
            if (padKey == 300)
            {
                this.keypadVisible = !this.keypadVisible;
                this.needsRepaint = true;
                needRepaint = true;
            }
            else if (padKey == 301)
            {
                return;
            }
            else if (padKey == 302)
            {
                return;
            }
            else
            {

                switch (padKey)
                {

                    case -32:
                        break;
                    case -8:
                    {
                        this.deleteChar();
                        this.repaint();
                        return;
                    }
                    case -1:
                    case -2:
                    case -3:
                    case -4:
                    {
                        // Code -32 and the arrow codes -1 to -4 leave this switch and reach
                        // submitSearch below.
                        keyPressed(padKey);
                        break;
                    }
                    default:
                    {
                        // Any other key code is a character: its low byte is inserted at cursorPos
                        // directly, with no multi-tap, while cursorPos is at most 1023, so the
                        // text holds up to 1024 characters.
                        final byte keyChar = (byte) padKey;
                        if (this.cursorPos <= 1023)
                        {
                            if (keyChar == -32)
                            {
                                this.needsRepaint = true;
                                this.repaint();
                                this.repaint();
                                return;
                            }
                            // Same order as commitKey: insert, re-encode, recompute the cursor,
                            // redraw the bar, advance cursorPos, refilter and rebuild the
                            // background.
                            this.inputText.insert(this.cursorPos, (char) keyChar);
                            this.inputBytes = null;
                            this.inputBytes = this.encodeInput();
                            this.updateCursor();
                            this.drawTextBar();
                            ++this.cursorPos;
                            this.filterItems();
                            this.updateMenuImage();
                        }
                        this.repaint();
                        return;
                    }
                }
                this.submitSearch();
                return;

            }
        }


        switch (this.midlet.pointerManager.getGesture())
        {
            // Gesture 20 is a tap on the list: tapping the row that was already selected fires it
            // as FIRE (-5), and tapping another row rebuilds the background. Gesture 31 acts as
            // key -6 and gesture 33 as key -7.
            case 20:
            {
                final short selectedIndex = this.optionList.getSelectedIndex();
                final int rowAt = this.optionList.rowAt(x, y);
                if (rowAt != -1)
                {
                    if (rowAt == selectedIndex)
                    {
                        needRepaint = false;
                        this.keyPressed(-5);
                    }
                    else
                    {
                        this.updateMenuImage();
                        needRepaint = true;
                    }
                    break;
                }
                break;
            }
            case 31:
            {
                this.keyPressed(-6);
                break;
            }
            case 33:
            {
                this.keyPressed(-7);
                break;
            }
        }
        if (needRepaint)
        {
            this.repaint();
        }
    }

    protected final void pointerDragged(final int x, final int y)
    {
        this.midlet.pointerManager.setPointerMove(x, y);
        // Drag gestures are turned into key codes: 21 to DOWN, 23 to UP, 22 to -4 and 24 to -3.
        // keyPressed has no case for -3 or -4, and in its default branch they give a negative
        // digit and are ignored.
        switch (this.midlet.pointerManager.getGesture())
        {
            case 21:
            {
                this.keyPressed(-2);
                break;
            }
            case 23:
            {
                this.keyPressed(-1);
                break;
            }
            case 22:
            {
                this.keyPressed(-4);
                break;
            }
            case 24:
            {
                this.keyPressed(-3);
                break;
            }
            default:
            {
            }
        }
    }

    /**
     * Draws a row of equal cells centred on the screen, one per character of the key's set.
     * Options run from right to left, with optionIndex = cellCount - (col + 1) + startIndex, and
     * the cell for charIndex is highlighted.
     */
    private void drawKeyOptions(final Graphics graphics, final int key)
    {
        final byte keyDigit = (byte) (key - Canvas.KEY_NUM0);
        final byte optionTotal = this.optionCount(keyDigit);
        byte cellCount;
        byte startIndex = 0;

        final short charWidth = this.midlet.imageUtil.measureText(new byte[] { 'F' }, 0, 1);
        // Each cell is the measured width of one sample character plus 5 pixels.
        final byte cellWidth = (byte) (5 + charWidth);

        final short availableWidth = (short) (Config.screenWidth - (Config.margin << 1));
        final short titleFontHeight = this.titleFont.fontSizes[0];
        final short cellY = (short) ((Config.screenHeight - titleFontHeight) / 2);

        // Number of cells that fit between the margins; for example, 220 px of available width and
        // 15 px cells give 14.
        final byte numVisible = (byte) (availableWidth / cellWidth);
        // Because options run right to left, charIndex c sits in column total - (c + 1); with 4
        // options, charIndex 0 is column 3, the rightmost cell.
        byte selCol = (byte) (optionTotal - (this.charIndex + 1));
        // When there are more options than cells, the window slides. Trace with 5 cells and 8
        // options: charIndex 3 gives selCol 1 and startIndex 0. charIndex 6 gives selCol -2, then
        // startIndex 3 and selCol 1, showing option 6. charIndex 7 gives startIndex 4, which
        // overflows (4 + 5 > 8), so startIndex 3 and selCol 0.
        if (optionTotal > numVisible)
        {
            selCol = (byte) (numVisible - (this.charIndex + 1));
            if (selCol <= 0)
            {
                startIndex = (byte) (Math.abs(selCol) + 1);
                if (startIndex + numVisible > optionTotal)
                {

                    --startIndex;
                    selCol = 0;
                }
                else
                {
                    selCol = 1;
                }
            }
            cellCount = numVisible;
        }
        else
        {
            cellCount = optionTotal;
        }

        // Leftover width is split evenly on both sides, so the strip is centred even when fewer
        // cells than numVisible are drawn.
        final short centerOffset = (short) ((Config.screenWidth - (short) (cellWidth * cellCount)) / 2);

        short charCode = 0;
        graphics.setStrokeStyle(0);
        for (int col = 0; col < cellCount; ++col)
        {
            final int cellX = centerOffset + col * cellWidth;
            final int optionIndex = cellCount - (col + 1) + startIndex;

            final int highlightColor;
            if (col == selCol)
            {
                highlightColor = Config.selectedColor;
                graphics.setColor(highlightColor);
            }
            else
            {
                highlightColor = Config.normalColor;
                graphics.setColor(highlightColor);
            }

            graphics.fillRect(cellX, cellY, cellWidth, titleFontHeight);
            graphics.setColor(Config.borderColor);
            graphics.drawRect(cellX, cellY, cellWidth, titleFontHeight);

            // Mode 2 reads the map chosen by alphabet; other modes read latinKeyMap.
            if (this.inputMode == 2)
            {
                switch (this.alphabet)
                {
                    case 0:
                    {
                        charCode = Config.primaryKeyMap[keyDigit][optionIndex];
                        break;
                    }
                    case 1:
                    {
                        charCode = Config.secondaryKeyMap[keyDigit][optionIndex];
                        break;
                    }
                }
            }
            else
            {
                charCode = Config.latinKeyMap[keyDigit][optionIndex];
            }
            // Map entries are signed bytes, so 256 is added to get an index from 0 to 255; for
            // example, -32 becomes 224.
            if (charCode < 0)
            {
                charCode += 256;
            }

            switch (charCode)
            {
                // Code 224 is drawn as shapes, not a font glyph, laid out on a grid of sixths of
                // the cell width and eighths of its height.
                case 0xE0:        // -32 signed, 224 unsigned
                {
                    graphics.clipRect(cellX, cellY, cellWidth, titleFontHeight);

                    final int unitX = cellWidth / 6;
                    final int unitY = titleFontHeight / 8;
                    graphics.setColor(0);
                    graphics.fillRect(cellX + unitX * 4, cellY + unitY, unitX, unitY * 4);
                    graphics.fillRect(cellX + unitX * 3, cellY + unitY * 5, unitX * 2, unitY);
                    graphics.fillTriangle(cellX + unitX, cellY + unitY * 5 + unitY / 2, cellX + unitX * 3, cellY + unitY * 4 + unitY / 2, cellX + unitX * 3, cellY + unitY * 7 - unitY / 2);
                    break;
                }
                // Code 223 is drawn as an 8 px high black bar 8 px narrower than the cell, with a
                // strip in the cell colour over the top half of its middle.
                case 0xDF:        // -33 signed, 223 unsigned
                {
                    graphics.clipRect(cellX, cellY, cellWidth, titleFontHeight);

                    final byte barWidth = (byte) (cellWidth - 8);
                    final int barX = cellX + (cellWidth - barWidth) / 2;
                    final int barY = cellY + (titleFontHeight - 8) / 2;
                    graphics.setColor(0);
                    graphics.fillRect(barX, barY, barWidth, 8);
                    graphics.setColor(highlightColor);
                    graphics.fillRect(barX + 4, barY, barWidth - 8, 4);
                    break;
                }
                default:
                {
                    // A glyph's width is the gap between its glyphX entry and the next one. The
                    // whole font strip is drawn shifted left by glyphX under a clip, so only that
                    // glyph shows, centred in the cell.
                    final short glyphX = this.titleFont.glyphX[charCode];
                    final int glyphWidth = this.titleFont.glyphX[charCode + 1] - glyphX;
                    final int padding = cellWidth - glyphWidth;
                    graphics.clipRect(cellX + padding / 2, cellY, glyphWidth, titleFontHeight);
                    graphics.drawImage(this.titleFont.image, cellX + padding / 2 - glyphX, cellY, 0);
                    break;
                }
            }
            // The clip is reset for every cell because clipRect only intersects with the current
            // clip.
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }
    }

    private void buildTextImage()
    {
        Image image;
        // The tile image is chosen by Config.sizeMode, and its height becomes lineHeight, which
        // sizes the text field, the cursor and the list layout.
        if (Config.sizeMode != 2)
        {
            image = this.midlet.imageUtil.loadImage("/mth.cn/mth.tbt");
        }
        else
        {
            image = this.midlet.imageUtil.loadImage("/mth.cn/mth.tbtb");
        }
        final int height = image.getHeight();
        this.lineHeight = (short) height;

        final byte[] labelBytes = new byte[]{0x08, 0x42, 0x06, 0x2F, 0x1B};
        final short labelWidth = this.midlet.imageUtil.measureText(labelBytes, 0, labelBytes.length);
        // The text field spans the screen width minus the label's width and 4 more pixels; the
        // label is drawn at the right edge by drawTextBar.
        this.textWidth = (short) (Config.screenWidth - (labelWidth + 4));

        // With no text, the cursor sits 3 px inside the field's right end; updateCursor moves it
        // left as text grows, so the text is right-aligned.
        this.cursorX = (short)(this.textWidth - 3);
        this.iconX = 0;
        this.cursorY = 3;

        this.textImage = Image.createImage(this.textWidth, this.lineHeight);
        Graphics graphics = this.textImage.getGraphics();
        ImageUtil.drawTiled(graphics, image, this.textWidth, height, 0, 0);

    }

    /**
     * Paints the header into the background image: bar and border, the label at the right, the
     * text field, the mode indicator, then the visible part of the input. It sets needsRepaint so
     * paint blits the result.
     */
    private void drawTextBar()
    {
        Graphics graphics = midlet.mainMenu.backgroundImage.getGraphics();
        graphics.setStrokeStyle(0);

        graphics.setColor(Config.barColor);
        graphics.fillRect(0, 0, Config.screenWidth, lineHeight + 2);
        graphics.setColor(Config.barBorderColor);
        graphics.drawRect(0, 0, Config.screenWidth, lineHeight + 2);

        byte[] labelBytes = new byte[]{0x08, 0x42, 0x06, 0x2F, 0x1B};
        short labelWidth = midlet.imageUtil.measureText(labelBytes, 0, labelBytes.length);

        final int labelX = Config.screenWidth - labelWidth;
        // Text is vertically centred in the header using Config.headerHeight and the title font's
        // line height.
        final int textY = (Config.headerHeight - midlet.titleFont.lineHeight) / 2;
        midlet.titleFont.setGraphics(graphics);
        midlet.titleFont.setBreakLimit(1);
        midlet.titleFont.setText(labelBytes, 0, labelBytes.length);
        midlet.titleFont.setLineWidth(labelWidth);
        midlet.titleFont.setBase(labelX, textY);
        midlet.titleFont.drawText();
        graphics.drawImage(this.textImage, 1, 1, 0);

        // input mode indicator: icon or text
        if (Config.touchEnabled)
        {
            this.iconY = (short) ((this.lineHeight - Config.keypadImage.getHeight()) / 2);
            graphics.drawImage(Config.keypadImage, this.iconX, this.iconY, 0);
        }
        else
        {
            int fontHeight = this.defaultFont.getHeight();
            String modeStr = "";
            switch (this.inputMode)
            {
                case 0:
                    modeStr = "En";
                break;
                case 1:
                    modeStr = "123";
                break;
                case 2:
                    modeStr = "Fa";
                break;
            }
            graphics.setColor(Config.highlightColor);
            graphics.drawString(modeStr, this.iconX, (this.lineHeight - fontHeight) / 2, 0);
        }

        if (this.inputBytes != null && this.inputBytes.length > 0)
        {
            this.titleFont.setGraphics(graphics);
            this.titleFont.setLineWidth(this.textWidth);
            // The range drawn is the one updateCursor chose, starting at scrollOffset, so the
            // newest characters stay visible.
            this.titleFont.setText(this.inputBytes, this.scrollOffset, this.inputLength);
            this.titleFont.setBase(0, textY);
            this.titleFont.drawText();
        }
        this.needsRepaint = true;
    }

    /**
     * Allocates a fresh full-screen background on each call and redraws everything into it: fill,
     * header, list rows and menu titles.
     */
    private void updateMenuImage()
    {
        midlet.mainMenu.backgroundImage = Image.createImage(Config.screenWidth, Config.screenHeight);
        final Graphics graphics = midlet.mainMenu.backgroundImage.getGraphics();
        graphics.setColor(Config.backgroundColor);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        this.drawTextBar();
        if (this.needsInit)
        {
            // The cursor slice is cut only during first setup, from the background as it was then
            // at cursorX and cursorY.
            this.cursorImage = Image.createImage(midlet.mainMenu.backgroundImage, cursorX, cursorY, 1, (lineHeight - 4) + 1, 0);
        }
        this.drawSelectOptions();
        midlet.mainMenu.drawMenuTitles(midlet.mainMenu.backgroundImage.getGraphics(), (byte) 5, (byte) 0, (byte) 3);
        this.needsRepaint = true;
    }

    private void drawSelectOptions()
    {
        final Graphics graphics = midlet.mainMenu.backgroundImage.getGraphics();
        final short[] bounds = this.optionList.getBounds();
        // The clip limits the full-screen fill to the list bounds, so only the list area is
        // cleared before the rows are painted.
        graphics.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        graphics.setColor(Config.backgroundColor);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        this.optionList.paintRows(graphics);
        graphics.setClip(0, 0, midlet.mainMenu.backgroundImage.getWidth(), midlet.mainMenu.backgroundImage.getHeight());
        this.needsRepaint = true;
    }

    private void layoutOptions()
    {
        final short listWidth = (short) Config.screenWidth;
        // The list takes the full width and the height left after the header (lineHeight + 4) and
        // Config.bottomPad, centred vertically. For example, screenHeight 320, lineHeight 25 and
        // bottomPad 20 give 271 px at y = 24.
        final short listHeight = (short) (Config.screenHeight - (this.lineHeight + 4 + Config.bottomPad));

        this.optionList.setBackgroundColor(Config.listBackground);
        this.optionList.setBorderColor(Config.listBorder);
        this.optionList.layoutList(this, (short) ((Config.screenWidth - listWidth) / 2), (short) ((Config.screenHeight - listHeight) / 2), listWidth, listHeight, true, false, false);
    }

    /**
     * Loads the full entry list with identity indices and then applies the current text. It runs
     * at setup and after each delete, so narrowing starts again from every entry.
     */
    private void loadItems()
    {
        this.items = null;
        this.items = this.resourceLoader.loadEntries("/mth.da/mth.wk/", "Items");
        this.itemIndices = new short[this.items.length];
        for (short i = 0; i < this.items.length; ++i)
        {
            this.itemIndices[i] = i;
        }
        this.filterItems();
    }

    private void cancelBlink()
    {
        if (this.blinkTask != null)
        {
            this.blinkTask.cancel();
            this.blinkTask = null;
        }
    }

    /**
     * Cancelling first keeps repeated calls from stacking tasks; the blink first fires after 500
     * ms and then every 500 ms.
     */
    private void scheduleBlink()
    {
        this.cancelBlink();
        if (this.blinkTask == null)
        {
            this.blinkTask = new BlinkTask(this);
            this.timer.schedule(this.blinkTask, 500L, 500L);
        }
    }

    private void cancelCommit()
    {
        if (this.commitTask != null)
        {
            this.commitTask.cancel();
            this.commitTask = null;
        }
    }

    /**
     * Removes the character before cursorPos. It reloads all entries because filterItems only
     * narrows, and it always clears the pending multi-tap state even when the text is already
     * empty.
     */
    private void deleteChar()
    {
        this.showDigitOptions = false;
        if (this.cursorPos != 0)
        {
            this.inputText.deleteCharAt(0 + this.cursorPos - 1);
            this.inputBytes = null;
            this.inputBytes = this.encodeInput();

            this.updateCursor();
            this.cursorPos--;
            this.loadItems();
            this.updateMenuImage();
        }
        this.charIndex = 0;
        this.lastKey = Integer.MAX_VALUE;
        this.drawTextBar();
    }

    /**
     * Inserts the character that digit and charIndex select at cursorPos. The alphabet maps are
     * used in mode 2 and for mode-1 key presses; latinKeyMap is used in mode 0 and for mode-1
     * pointer input.
     */
    private void commitKey(final int key, boolean fromPointer)
    {
        final byte digit = (byte) (key - Canvas.KEY_NUM0);

        // cursorPos above 1023 stops further input, which caps the text at 1024 characters.
        if (this.cursorPos > 1023)
        {
            return;
        }

        // Stays a space if alphabet is neither 0 nor 1 in the branches that read the alphabet
        // maps.
        char ch = ' ';
        if (inputMode == 2 || (!fromPointer && inputMode == 1))
        {
            switch (alphabet)
            {
                case 0:
                {
                    ch = (char) Config.primaryKeyMap[digit][charIndex];
                    break;
                }
                case 1:
                {
                    ch = (char) Config.secondaryKeyMap[digit][charIndex];
                    break;
                }
            }
        }
        else if (inputMode == 0 || (fromPointer && inputMode == 1))
        {
            System.out.println("currentKeyinMap: " + charIndex);
            ch = (char) Config.latinKeyMap[digit][charIndex];
        }

        // An entry whose low byte is -32 inserts nothing and only requests a redraw.
        if ((byte) ch == -32)
        {
            needsRepaint = true;
            repaint();
            return;
        }
        inputText.insert(cursorPos, ch);
        inputBytes = null;
        inputBytes = encodeInput();
        updateCursor();
        drawTextBar();
        ++cursorPos;
        filterItems();
        updateMenuImage();
    }

    /**
     * Chooses scrollOffset and cursorX. It walks back from the end, measuring ever longer
     * suffixes, until one exceeds the room left after the mode indicator; the first character that
     * does not fit becomes scrollOffset. Example: three 10 px characters all fit, so scrollOffset
     * stays 0, visibleWidth is 30 and cursorX with textWidth 200 is 200 - 30 - 3 = 167.
     */
    private void updateCursor()
    {
        if (this.inputText == null || this.inputText.length() <= 0)
        {
            this.cursorX = (short) (this.textWidth - 3);
            this.inputLength = 0;
            this.scrollOffset = 0;
            return;
        }

        this.inputLength = this.inputText.length();
        this.scrollOffset = 0;

        short clipW = this.textWidth;
        int availableWidth;
        if (Config.touchEnabled)
        {
            // On touch devices the room reserved is the keypad icon's width plus 10; otherwise it
            // is the default font's width of " NUM ".
            availableWidth = clipW - (Config.keypadImage.getWidth() + 10);
        }
        else
        {
            availableWidth = clipW - defaultFont.stringWidth(" NUM ");
        }

        short visibleWidth = 0;
        textShaper.split(inputBytes, inputLength);

        for (int i = this.inputLength; i > 0; --i)
        {
            visibleWidth = this.midlet.imageUtil.measureText(this.inputBytes, i - 1, this.inputLength);
            if (visibleWidth > availableWidth)
            {
                // On overflow, the width is measured again from i, the last suffix that fit, so
                // the cursor sits just left of the visible text.
                visibleWidth = this.midlet.imageUtil.measureText(this.inputBytes, i, this.inputLength);
                this.scrollOffset = i;
                break;
            }
        }
        this.cursorX = (short) (this.textWidth - visibleWidth - 3);
    }

    private byte[] encodeInput()
    {
        // The array is one byte longer than the text, and the last byte stays zero; each char
        // keeps only its low 8 bits.
        final byte[] array = new byte[this.inputText.length() + 1];
        for (int i = 0; i < array.length - 1; ++i)
        {
            array[i] = (byte) this.inputText.charAt(i);
        }
        return array;
    }

    /**
     * Size of the key's character set: mode 2 reads the alphabet map and other modes read
     * latinKeyMap. It returns 0 in mode 2 if alphabet is neither 0 nor 1.
     */
    private byte optionCount(final byte digit)
    {
        int length = 0;
        if (this.inputMode == 2)
        {
            switch (this.alphabet)
            {
                case 0:
                {
                    length = Config.primaryKeyMap[digit].length;
                    break;
                }
                case 1:
                {
                    length = Config.secondaryKeyMap[digit].length;
                    break;
                }
            }
        }
        else
        {
            length = Config.latinKeyMap[digit].length;
        }
        return (byte) length;
    }


    /**
     * Package-level static accessors below read or set private state of the given canvas from code
     * outside the instance.
     */
    static boolean setCursorLine(final InputCanvas inputCanvas, final boolean cursorLine) {
        inputCanvas.cursorLine = cursorLine;
        return cursorLine;
    }

    static boolean isCursorLine(final InputCanvas inputCanvas) {
        return inputCanvas.cursorLine;
    }

    /**
     * Sets redrawCursor to true and returns true; the flag argument is not read.
     */
    static boolean markRedraw(final InputCanvas inputCanvas, final boolean flag)
    {
        return inputCanvas.redrawCursor = true;
    }

    /**
     * Sets showDigitOptions to false and returns false; the flag argument is not read.
     */
    static boolean clearDigitOptions(final InputCanvas inputCanvas, final boolean flag)
    {
        return inputCanvas.showDigitOptions = false;
    }

    static int getLastKey(final InputCanvas inputCanvas)
    {
        return inputCanvas.lastKey;
    }

    /**
     * Commits the given key as a key press, always passing fromPointer as false, so mode 1 reads
     * the alphabet maps.
     */
    static void commitKeyAt(final InputCanvas inputCanvas, final int key, boolean commitKeyFromPointer)
    {
        inputCanvas.commitKey(key, false);
    }

    static void rebuildMenuImage(final InputCanvas inputCanvas)
    {
        inputCanvas.updateMenuImage();
    }

    static boolean markRepaint(final InputCanvas inputCanvas, final boolean flag)
    {
        return inputCanvas.needsRepaint = true;
    }

    /**
     * Sets charIndex to 0 and returns 0; the value argument is not read.
     */
    static int resetCharIndex(final InputCanvas inputCanvas, final int value)
    {
        return inputCanvas.charIndex = 0;
    }
}
