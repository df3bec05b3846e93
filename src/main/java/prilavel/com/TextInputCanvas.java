/*
 * A full-screen canvas for multi-tap text entry: digit keys pick characters from Config key maps,
 * the text lives in a StringBuffer mirrored as a byte array ending in -33, and PageLayout lays
 * that array out and draws it into an off-screen background image. setup only records the area and
 * sets needsInit; the first paint afterwards builds the layout objects, timer and background, and
 * key presses are ignored until then. Each edit runs insertChar or deleteChar, then reflow,
 * moveCursor and updateCursor, which keep charOffset, wordIndex and the visible line window in
 * step with the break positions. paint copies the background, then draws the cursor, the pending
 * key's choice strip and the touch keypad over it.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text is laid out from the right edge: the cursor x is the area's right edge minus the measured
 * width of the text before it on its line.
 */
public final class TextInputCanvas
extends Canvas {
    /**
     * Owner that supplies the shared loading screen, fonts, main menu, keypad, pointer manager and
     * screen switching.
     */
    private Porseman app;
    /**
     * Screen restored by the exit keys; it is cast to MainMenu there, so it must be a MainMenu.
     */
    private Object returnScreen;
    private int width;
    private int height;
    private int originX = 0;
    private int originY = 0;
    /**
     * True from setup until the first paint has built the layout state; keyPressed does nothing
     * while it is set.
     */
    private boolean needsInit = true;
    private boolean isLoading = false;
    /**
     * 0, 1 or 2; drawModeLabel shows " En", "Num" and " Fa" for them, and the pound key cycles 2
     * to 0 to 1 to 2.
     */
    private byte inputMode = 2;
    /**
     * 0 selects Config.primaryKeyMap and 1 selects Config.secondaryKeyMap for modes 1 and 2.
     */
    private byte charTable = Config.defaultCharTable;
    private StringBuffer textBuffer;
    /**
     * Byte copy of textBuffer plus a trailing -33; rebuilt by toByteArray after each edit so its
     * length is always the buffer length plus one.
     */
    private byte[] textBytes = null;
    /**
     * Break positions from PageLayout: entry i is the index of the last byte of line i+1, so line
     * n starts at wordEnds[n-2]+1; null means a single line.
     */
    private short[] wordEnds;
    private Timer timer = null;
    private QuestionBlinkTask blinkTask = null;
    private RefreshTask pressTask;
    /**
     * Set on each key press so paint draws the cursor once and clears it; cursorVisible decides
     * whether it is actually drawn.
     */
    private boolean cursorDirty = false;
    private boolean cursorVisible = false;
    private int cursorX = 0;
    private int cursorY = 0;
    private int charOffset = 0;
    /**
     * 1-based line number of the cursor, used as an index into wordEnds.
     */
    private int wordIndex = 1;
    private int lineHeight = 20;
    private boolean keypadVisible = false;
    /**
     * True while a multi-tap key is waiting to be committed; paint then shows its character
     * choices.
     */
    private boolean charPending = false;
    /**
     * Integer.MAX_VALUE marks that no key is pending.
     */
    private int pendingKey = Integer.MAX_VALUE;
    /**
     * Index of the currently chosen character within the pending key's map row.
     */
    private int cycleIndex = 0;
    /**
     * firstLine and lastLine are the 1-based first and last lines shown; updateCursor and reflow
     * shift both together to scroll.
     */
    private int firstLine;
    private int lastLine;
    private PageLayout glyphFont;
    private TextSplitter textSplitter;
    private KeypadWidget virtualKeypad;
    private Graphics backBuffer;

    public TextInputCanvas(Porseman porseman) {
        this.app = porseman;
        this.setFullScreenMode(true);
    }

    /**
     * While isLoading the loading screen is drawn instead; the init branch runs once per setup and
     * ends by requesting a fresh paint.
     */
    @Override
    public final void paint(Graphics g) {
        if (this.isLoading) {
            this.app.loading.draw(g);
            return;
        }
        if (this.needsInit) {
            // isLoading is set first so any paint triggered by the loading steps draws the loading
            // screen instead of re-entering this block.
            this.isLoading = true;
            this.app.loading.start(this, 3);
            this.app.loading.step();
            this.glyphFont = this.app.textFont;
            this.timer = new Timer();
            this.textSplitter = new TextSplitter();
            this.virtualKeypad = this.app.virtualKeypad;
            this.glyphFont.setLineWidth(this.width);
            this.glyphFont.setViewHeight(this.height);
            this.glyphFont.setOrigin(this.originX, this.originY);
            this.lineHeight = this.glyphFont.lineHeight;
            // The cursor starts at the right edge of the first line, matching the right-to-left
            // layout.
            this.cursorX = this.originX + this.width;
            this.cursorY = this.originY + this.lineHeight / 2;
            // The background image is owned by mainMenu; text, background and mode label are all
            // drawn into it through backBuffer, and paint only copies it.
            this.app.mainMenu.backgroundImage = Image.createImage(Config.screenWidth, Config.screenHeight);
            this.backBuffer = this.app.mainMenu.backgroundImage.getGraphics();
            this.app.mainMenu.drawBackground(this.backBuffer, Config.backgroundStyle);
            if (Config.touchEnabled) {
                this.virtualKeypad = this.app.virtualKeypad;
                this.virtualKeypad.setup((byte)2, this, false);
                // Places the keypad directly above the footer, e.g. screen 320, footer 30 and
                // keypad image 120 give a top of 170.
                int keypadTop = Config.screenHeight - Config.footerHeight - this.virtualKeypad.getImageHeight();
                this.virtualKeypad.setOffsetY(keypadTop);
            }
            this.textBuffer = null;
            this.textBuffer = new StringBuffer();
            // When bytes are present they get a -33 terminator and are loaded into the buffer,
            // dropping that terminator again through toCharArray.
            if (this.textBytes != null) {
                byte[] oldBytes;
                int oldLength = (oldBytes = this.textBytes) == null ? 0 : oldBytes.length;
                byte[] newBytes = new byte[oldLength + 1];
                if (oldBytes != null) {
                    System.arraycopy(oldBytes, 0, newBytes, 0, oldLength);
                }
                // -33 terminates the text
                newBytes[oldLength] = -33;
                this.textBytes = newBytes;
                this.textBuffer.insert(0, TextInputCanvas.toCharArray(this.textBytes));
                this.reflow();
                this.repaint();
            }
            this.firstLine = 1;
            this.lastLine = this.height / this.lineHeight;
            this.drawModeLabel();
            this.needsInit = false;
            this.isLoading = false;
            this.repaint();
            this.serviceRepaints();
            return;
        }
        g.drawImage(this.app.mainMenu.backgroundImage, 0, 0, 0);
        // The cursor is drawn only on the paint right after a key press, because cursorDirty is
        // cleared here; the blink task toggles it through the static accessors.
        if (this.cursorDirty) {
            if (this.cursorVisible) {
                g.setStrokeStyle(0);
                g.setColor(0);
                // In mode 2 the bar sits at cursorX with a marker to its left; otherwise the bar
                // is 3 pixels left of cursorX with the marker to its right.
                if (this.inputMode == 2) {
                    g.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + this.lineHeight);
                    g.fillRect(this.cursorX - 4 + 1, this.cursorY, 2, 2);
                } else {
                    g.drawLine(this.cursorX - 4 + 1, this.cursorY, this.cursorX - 4 + 1, this.cursorY + this.lineHeight);
                    g.fillRect(this.cursorX - 1, this.cursorY, 2, 2);
                }
            }
            this.cursorDirty = false;
        }
        if (this.charPending) {
            this.drawKeyChoices(g, this.pendingKey);
        }
        if (this.keypadVisible) {
            this.app.virtualKeypad.paint(g);
        }
    }

    /**
     * Redraws the title bar and the footer into backBuffer: touch devices get the keypad icon
     * centred in the footer, others the mode label.
     */
    private void drawModeLabel() {
        this.app.mainMenu.drawMenuTitles(this.backBuffer, (byte)10, (byte)0, (byte)3);
        if (Config.touchEnabled) {
            int iconY = Config.screenHeight - Config.footerHeight + (Config.footerHeight - Config.keypadImage.getHeight()) / 2;
            this.backBuffer.drawImage(Config.keypadImage, (Config.screenWidth - Config.keypadImage.getWidth()) / 2, iconY, 0);
        } else {
            int fontHeight;
            String label;
            Graphics graphics = this.backBuffer;
            Font font = Font.getDefaultFont();
            fontHeight = font.getHeight();
            // The width of " NUM " is used to centre every label, so all three labels start at the
            // same x.
            int labelWidth = font.stringWidth(" NUM ");
            switch (this.inputMode) {
                case 0: {
                    label = " En";
                    break;
                }
                case 1: {
                    label = "Num";
                    break;
                }
                case 2: {
                    label = " Fa";
                    break;
                }
                default: {
                    label = "";
                }
            }
            graphics.setColor(Config.labelColor);
            // Subtracting -5 shifts the label 5 pixels right of the centred position.
            graphics.drawString(label, (Config.screenWidth - labelWidth) / 2 - -5, Config.screenHeight - fontHeight - 2, 0);
        }
    }

    /**
     * Only stores values; the layout is rebuilt by the next paint because needsInit is set.
     * Non-positive sizes fall back to the screen size, and the footer height is always taken off
     * the height.
     */
    public final void setup(Object screen, int x, int y, int areaWidth, int areaHeight, byte[] initialText) {
        this.returnScreen = screen;
        this.width = areaWidth > 0 ? areaWidth : Config.screenWidth;
        this.height = areaHeight > 0 ? areaHeight : Config.screenHeight;
        this.height -= Config.footerHeight;
        this.originX = 0;
        this.originY = 0;
        this.textBytes = null;
        this.needsInit = true;
    }

    /**
     * Returns how many characters a digit key offers: the row length in the current table for mode
     * 2, the Latin row for any other mode.
     */
    private byte charCount(byte key) {
        int count = 0;
        if (this.inputMode == 2) {
            switch (this.charTable) {
                case 0: {
                    count = Config.primaryKeyMap[key].length;
                    break;
                }
                case 1: {
                    count = Config.secondaryKeyMap[key].length;
                    break;
                }
            }
        } else {
            count = Config.latinKeyMap[key].length;
        }
        return (byte)count;
    }

    /**
     * Narrows each char to a byte and appends -33. Chars built from negative bytes are
     * sign-extended, e.g. byte -32 becomes char 0xFFE0, and the cast back keeps the low 8 bits, so
     * the byte value survives the round trip.
     */
    private byte[] toByteArray() {
        int length = this.textBuffer.length();
        byte[] bytes = new byte[length + 1];
        for (int i = 0; i < length; ++i) {
            bytes[i] = (byte)this.textBuffer.charAt(i);
        }
        bytes[bytes.length - 1] = -33;
        return bytes;
    }

    /**
     * Inverse of toByteArray: converts every byte except the last, so the terminator is not copied
     * into the buffer.
     */
    private static char[] toCharArray(byte[] bytes) {
        int length = bytes.length - 1;
        char[] chars = new char[length];
        for (int i = 0; i < length; ++i) {
            chars[i] = (char)bytes[i];
        }
        return chars;
    }

    /**
     * Re-splits and lays out the whole text, then advances the layout firstLine-1 lines so drawing
     * starts at the first visible line, refreshes wordEnds and redraws the background image.
     */
    private void reflow() {
        if (this.textBuffer != null) {
            int length = this.textBuffer.length();
            this.textSplitter.split(this.textBytes, length);
            this.glyphFont.setText(this.textBytes, 0, length);
            this.glyphFont.startPage();
            this.glyphFont.resetMetrics();
            // When the text now has more lines than fit but fewer than lastLine, as after a
            // deletion near the end, the window moves up one line.
            if (this.glyphFont.totalLines > this.glyphFont.lineLimit && this.glyphFont.totalLines < this.lastLine) {
                --this.lastLine;
                --this.firstLine;
            }
            for (int i = 1; i < this.firstLine; ++i) {
                this.glyphFont.nextLine();
            }
            this.wordEnds = null;
            this.wordEnds = this.glyphFont.getBreakPositions();
            this.redraw();
            return;
        }
    }

    /**
     * Order matters: the background wipes the previous text, then the text and the mode label are
     * drawn over it.
     */
    private void redraw() {
        this.app.mainMenu.drawBackground(this.backBuffer, Config.backgroundStyle);
        this.glyphFont.setGraphics(this.backBuffer); this.glyphFont.draw();
        this.glyphFont.resetFlags();
        this.drawModeLabel();
    }

    /**
     * Scrolls by one line when the cursor line has left the window, then recomputes the cursor
     * position in pixels.
     */
    private void updateCursor() {
        if (this.wordIndex < this.firstLine) {
            this.glyphFont.previousLine();
            this.redraw();
            --this.firstLine;
            --this.lastLine;
        } else if (this.wordIndex > this.lastLine) {
            this.glyphFont.nextLine();
            this.redraw();
            ++this.lastLine;
            ++this.firstLine;
        }
        int lineStart = 0;
        if (this.wordIndex > 1) {
            lineStart = this.wordEnds[this.wordIndex - 2] + 1;
        }
        // E.g. width 240, originX 0 and 30 pixels of text before the cursor on its line give
        // cursorX 210.
        this.cursorX = this.originX + this.width - this.app.imageUtil.measureText(this.textBytes, lineStart, lineStart + this.charOffset);
        this.cursorY = this.originY + (this.wordIndex - this.firstLine) * this.lineHeight;
        // Moves the cursor 6 pixels down from the line top.
        this.cursorY += 6;
    }

    /**
     * Inserts one character at the cursor: literal codes are used as the character itself;
     * otherwise the key code gives the digit row and cycleIndex the column in the map chosen by
     * inputMode and charTable.
     */
    private void insertChar(int code, boolean literal) {
        char c = ' ';
        int offset = this.charOffset;
        if (literal) {
            c = (char)code;
        } else {
            byte key = (byte)(code - Canvas.KEY_NUM0);
            if (this.inputMode == 2 || this.inputMode == 1) {
                switch (this.charTable) {
                    case 0: {
                        c = (char)Config.primaryKeyMap[key][this.cycleIndex];
                        break;
                    }
                    case 1: {
                        c = (char)Config.secondaryKeyMap[key][this.cycleIndex];
                        break;
                    }
                }
            } else if (this.inputMode == 0) {
                c = (char)Config.latinKeyMap[key][this.cycleIndex];
            }
        }
        // charOffset is relative to the cursor line, so the start of that line is added to get the
        // buffer index.
        if (this.wordIndex > 1) {
            offset += this.wordEnds[this.wordIndex - 2] + 1;
        }
        this.textBuffer.insert(offset, c);
        this.textBytes = null;
        this.textBytes = this.toByteArray();
        this.reflow();
        byte charByte;
        // -32 starts a new line
        if ((charByte = (byte)c) == -32) {
            this.charOffset = 0;
            ++this.wordIndex;
        } else if ((charByte >= -34 || charByte <= -112) && charByte != -33 || charByte == -33) {
            this.moveCursor(1);
        }
        // Runs after the offset change so scrolling and the pixel position use the new line and
        // offset.
        this.updateCursor();
        this.repaint();
    }

    private void moveCursor(int delta) {
        int newOffset = this.charOffset;
        int extra = 0;
        if (this.wordEnds == null) {
            this.wordIndex = 1;
        } else if (this.wordIndex - 1 > this.wordEnds.length) {
            --this.wordIndex;
            extra = this.textBytes.length - 1 - this.wordEnds[this.wordIndex - 2];
        }
        int lineStart = this.wordIndex > 1 ? this.wordEnds[this.wordIndex - 2] + 1 : 0;
        int position = extra + lineStart + this.charOffset;
        if (this.wordEnds != null) {
            int found = 0;
            for (int i = 0; i < this.wordEnds.length; ++i) {
                if (position + delta > this.wordEnds[i]) continue;
                this.wordIndex = i + 1;
                newOffset = this.wordIndex == 1 ? position + delta : position + delta - (this.wordEnds[i - 1] + 1);
                found = 1;
                break;
            }
            // Positions beyond the last break belong to the final line, which starts after the
            // last break.
            if (found == 0) {
                this.wordIndex = this.wordEnds.length + 1;
                newOffset = position + delta - (this.wordEnds[this.wordEnds.length - 1] + 1);
            }
        } else {
            this.wordIndex = 1;
            newOffset = position + delta;
        }
        // charOffset changes only when the new position lies inside the byte array, so moving
        // before the start keeps the old offset; wordIndex has already been updated.
        if (position + delta < this.textBytes.length && position + delta >= 0) {
            this.charOffset = newOffset;
        }
    }

    /**
     * -1 and -2 move one line up or down keeping the pixel column, -3 and -4 move one character
     * through moveCursor; updateCursor runs after every case.
     */
    private void handleNavKey(short key) {
        switch (key) {
            case -1: {
                if (this.wordIndex > 1) {
                    int prevStart = this.wordIndex == 2 ? 0 : this.wordEnds[this.wordIndex - 3] + 1;
                    short prevEnd = this.wordEnds[this.wordIndex - 2];
                    short prevWidth = this.app.imageUtil.measureText(this.textBytes, prevStart, prevEnd);
                    int lineStart = prevEnd + 1;
                    short cursorWidth = this.app.imageUtil.measureText(this.textBytes, lineStart, lineStart + this.charOffset);
                    int count = 0;
                    // If the previous line is narrower than the cursor's x, the cursor goes to its
                    // end: count becomes the line length plus 2, so charOffset ends as prevEnd -
                    // prevStart.
                    if (prevWidth < cursorWidth) {
                        count = prevEnd - prevStart + 2;
                    } else {
                        // find the column on the previous line under the cursor
                        do {
                            short partWidth = this.app.imageUtil.measureText(this.textBytes, prevStart, prevStart + count);
                            ++count;
                            if (partWidth < cursorWidth) continue;
                            break;
                        } while (true);
                    }
                    --this.wordIndex;
                    this.charOffset = count < 2 ? 0 : count - 2;
                }
                break;
            }
            case -2: {
                int lineTotal = this.wordEnds == null ? 1 : this.wordEnds.length + 1;
                // On the last line nothing moves, but the break still lets updateCursor run.
                if (this.wordIndex >= lineTotal) break;
                int nextStart = this.wordEnds[this.wordIndex - 1] + 1;
                // The last line ends at the byte before the -33 terminator.
                int nextEnd = this.wordIndex == this.wordEnds.length ? this.textBytes.length - 2 : this.wordEnds[this.wordIndex];
                int nextWidth = this.app.imageUtil.measureText(this.textBytes, nextStart, nextEnd);
                int lineStart = this.wordIndex > 1 ? this.wordEnds[this.wordIndex - 2] + 1 : 0;
                int cursorWidth = this.app.imageUtil.measureText(this.textBytes, lineStart, lineStart + this.charOffset);
                int count = 0;
                if (nextWidth < cursorWidth) {
                    count = nextEnd - nextStart + 2;
                } else {
                    // find the column on the next line under the cursor
                    do {
                        short partWidth = this.app.imageUtil.measureText(this.textBytes, nextStart, nextStart + count);
                        ++count;
                        if (partWidth < cursorWidth) continue;
                        break;
                    } while (true);
                }
                ++this.wordIndex;
                // With the same widths as above, count 5 gives charOffset 4 here.
                this.charOffset = count - 1;
                break;
            }
            case -3: {
                this.moveCursor(1);
                break;
            }
            case -4: {
                this.moveCursor(-1);
            }
        }
        this.updateCursor();
    }

    /**
     * Deletes the character before the cursor unless the cursor is at the very start of the text;
     * pending multi-tap state is dropped either way.
     */
    private void deleteChar() {
        this.charPending = false;
        int lineStart = this.wordIndex == 1 ? 0 : this.wordEnds[this.wordIndex - 2] + 1;
        if (this.wordIndex != 1 || this.charOffset != 0) {
            int position = lineStart + this.charOffset;
            this.textBuffer.deleteCharAt(position - 1);
            this.textBytes = null;
            this.textBytes = this.toByteArray();
            this.reflow();
            // The buffer has already shrunk, so the step back is taken against the reflowed break
            // positions.
            this.moveCursor(-1);
            this.updateCursor();
        }
        this.cycleIndex = 0;
        this.pendingKey = Integer.MAX_VALUE;
    }

    /**
     * Drops the text and stops the blink task; used when leaving the canvas, and the next setup
     * and paint rebuild the buffer.
     */
    private void reset() {
        this.textBuffer = null;
        this.textBytes = null;
        this.charOffset = 0;
        this.cancelBlink();
    }

    private void cancelBlink() {
        if (this.blinkTask != null) {
            this.blinkTask.cancel();
            this.blinkTask = null;
        }
    }

    /**
     * Draws a centred row of cells for the key's characters, highest index on the left, and
     * highlights cycleIndex. When there are more characters than fit, shift scrolls the row: count
     * 10, 6 visible and cycleIndex 7 give selected -2, shift 3 and selected 1, whose cell shows
     * index 8 - 1 = 7.
     */
    private void drawKeyChoices(Graphics g, int keyCode) {
        byte key = (byte)(keyCode - Canvas.KEY_NUM0);
        byte count = this.charCount(key);
        byte[] sample = new byte[]{70};
        // Every cell uses the measured width of one sample byte plus 5 pixels.
        byte cellWidth = (byte)(this.app.imageUtil.measureText(sample, 0, 1) + 5);
        short availableWidth = (short)(Config.screenWidth - (Config.margin << 1));
        short cellHeight = this.glyphFont.glyphHeights[Config.fontSize];
        short top = (short)((Config.screenHeight - cellHeight) / 2);
        byte visible = (byte)(availableWidth / cellWidth);
        byte selected = (byte)(count - (this.cycleIndex + 1));
        byte shift = 0;
        if (count > visible) {
            selected = (byte)(visible - (this.cycleIndex + 1));
            if (selected <= 0) {
                shift = (byte)(Math.abs(selected) + 1);
                // Near the end of the row shift would pass the last index, e.g. cycleIndex 9 gives
                // shift 5 and 11 > 10, so it drops to 4 and the leftmost cell is selected.
                if (shift + visible > count) {
                    shift = (byte)(shift - 1);
                    selected = 0;
                } else {
                    selected = 1;
                }
            }
        } else {
            visible = count;
        }
        short left = (short)((Config.screenWidth - (short)(cellWidth * visible)) / 2);
        short glyph = 0;
        g.setStrokeStyle(0);
        for (int i = 0; i < visible; ++i) {
            int cellX = left + i * cellWidth;
            int charIndex = visible - (i + 1) + shift;
            int fillColor;
            if (i == selected) {
                g.setColor(Config.selectedCellColor);
                fillColor = Config.selectedCellColor;
            } else {
                g.setColor(Config.cellColor);
                fillColor = Config.cellColor;
            }
            g.fillRect(cellX, top, cellWidth, cellHeight);
            g.setColor(Config.cellBorderColor);
            g.drawRect(cellX, top, cellWidth, cellHeight);
            if (this.inputMode == 2) {
                switch (this.charTable) {
                    case 0: {
                        glyph = Config.primaryKeyMap[key][charIndex];
                        break;
                    }
                    case 1: {
                        glyph = Config.secondaryKeyMap[key][charIndex];
                        break;
                    }
                }
            } else {
                glyph = Config.latinKeyMap[key][charIndex];
            }
            // Bytes are signed, so adding 256 gives the 0 to 255 index into glyphOffsets.
            if (glyph < 0) {
                glyph += 256;
            }
            if (glyph == 224) {
                // line break symbol
                g.clipRect(cellX, top, cellWidth, cellHeight);
                int unitX = cellWidth / 6;
                int unitY = cellHeight / 8;
                g.setColor(0);
                g.fillRect(cellX + unitX * 4, top + unitY, unitX, unitY * 4);
                g.fillRect(cellX + unitX * 3, top + unitY * 5, unitX * 2, unitY);
                g.fillTriangle(cellX + unitX, top + unitY * 5 + unitY / 2, cellX + unitX * 3, top + unitY * 4 + unitY / 2, cellX + unitX * 3, top + unitY * 7 - unitY / 2);
            } else if (glyph == 223) {
                g.clipRect(cellX, top, cellWidth, cellHeight);
                byte barWidth = (byte)(cellWidth - 8);
                int barX = cellX + (cellWidth - barWidth) / 2;
                int barY = top + (cellHeight - 8) / 2;
                g.setColor(0);
                g.fillRect(barX, barY, barWidth, 8);
                g.setColor(fillColor);
                g.fillRect(barX + 4, barY, barWidth - 8, 4);
            } else {
                // glyphOffsets gives each glyph's x range in the font strip image; clipping to
                // that width and shifting the strip left by glyphX centres just that glyph in the
                // cell.
                short glyphX = this.glyphFont.glyphOffsets[glyph];
                int glyphWidth = this.glyphFont.glyphOffsets[glyph + 1] - glyphX;
                int padding = cellWidth - glyphWidth;
                g.clipRect(cellX + padding / 2, top, glyphWidth, cellHeight);
                g.drawImage(this.glyphFont.fontImage, cellX + padding / 2 - glyphX, top, 0);
            }
            // The clip is reset after every cell because each branch narrows it.
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }
    }

    /**
     * Every press first stops the blink task and marks the cursor for drawing; the task is started
     * again at the end unless the press left the screen.
     */
    @Override
    protected final void keyPressed(int keyCode) {
        if (this.needsInit) {
            return;
        }
        this.cancelBlink();
        this.cursorVisible = true;
        this.cursorDirty = true;
        switch (keyCode) {
            // These codes leave without saving: the text is dropped and the return screen shown.
            case -22: 
            case -11: 
            case -7: {
                this.reset();
                this.app.setCurrent((MainMenu)this.returnScreen);
                return;
            }
            // These codes hand the current bytes with terminator to a new EditorScreen, then clear
            // this canvas's text.
            case -21: 
            case -6: {
                this.textBytes = this.toByteArray();
                EditorScreen editor = new EditorScreen(this.app);
                editor.openWithData(this, this.textBytes);
                this.app.setCurrent(editor);
                this.reset();
                return;
            }
            case -5: {
                // On touch devices this toggles the keypad, shrinks the text view by its height
                // and re-lays out the text; if the cursor line no longer fits, the window is moved
                // so that it does.
                if (Config.touchEnabled) {
                    this.keypadVisible = !this.keypadVisible;
                    int textHeight = this.height;
                    if (this.keypadVisible) {
                        textHeight -= this.virtualKeypad.getImageHeight();
                    }
                    this.glyphFont.setViewHeight(textHeight);
                    this.glyphFont.setLineLimit(textHeight / this.lineHeight);
                    if (this.textBuffer != null) {
                        int length = this.textBuffer.length();
                        this.textBytes = this.toByteArray();
                        this.textSplitter.split(this.textBytes, length);
                        this.glyphFont.setText(this.textBytes, 0, length);
                        this.glyphFont.startPage();
                        this.glyphFont.resetMetrics();
                        this.glyphFont.setViewHeight(textHeight);
                        this.glyphFont.setLineLimit((byte)(textHeight / this.glyphFont.lineHeight));
                        this.glyphFont.startPage();
                        if (this.wordIndex > this.glyphFont.lineLimit) {
                            this.firstLine = 1;
                            // Advances the layout one line per step until it reaches the cursor
                            // line or runs out of lines, counting the steps into firstLine.
                            for (int i = 1; i < this.wordIndex && this.glyphFont.nextLine(); ++i) {
                                ++this.firstLine;
                            }
                            this.lastLine = this.firstLine + this.glyphFont.lineLimit - 1;
                            this.redraw();
                            this.updateCursor();
                        }
                    }
                    this.repaint();
                }
                break;
            }
            case -8: {
                this.deleteChar();
                this.repaint();
                break;
            }
            case -1: 
            case -2: 
            case -3: 
            case -4: {
                this.handleNavKey((byte)keyCode);
                this.repaint();
                break;
            }
            case Canvas.KEY_POUND: {
                // A pending character is committed first so it uses the mode it was typed in.
                if (this.charPending) {
                    this.insertChar(this.pendingKey, false);
                    this.charPending = false;
                }
                switch (this.inputMode) {
                    case 2: {
                        this.inputMode = 0;
                        break;
                    }
                    case 0: {
                        this.inputMode = 1;
                        break;
                    }
                    case 1: {
                        this.inputMode = 2;
                    }
                }
                this.cycleIndex = 0;
                this.pendingKey = Integer.MAX_VALUE;
                this.drawModeLabel();
                this.repaint();
                break;
            }
            default: {
                byte digit = (byte)(keyCode - Canvas.KEY_NUM0);
                if (digit < 0 || digit > 9) break;
                byte key = (byte)(keyCode - Canvas.KEY_NUM0);
                // Modes 2 and 0 use multi-tap: the same key advances cycleIndex and wraps to 0,
                // another key commits the pending one and starts over.
                if (this.inputMode == 2 || this.inputMode == 0) {
                    if (this.charPending) {
                        if (this.pendingKey == keyCode) {
                            // repeated press cycles through the key's characters
                            byte count = this.charCount(key);
                            this.cycleIndex = this.cycleIndex < count - 1 ? this.cycleIndex + 1 : 0;
                        } else {
                            this.insertChar(this.pendingKey, false);
                            this.cycleIndex = 0;
                            this.pendingKey = keyCode;
                        }
                    } else {
                        this.cycleIndex = 0;
                        this.pendingKey = keyCode;
                    }
                    // The previous press timer is cancelled so only the last press's one-second
                    // timer stays scheduled.
                    if (this.pressTask != null) {
                        this.pressTask.cancel();
                        this.pressTask = null;
                    }
                    if (this.pressTask == null) {
                        this.pressTask = new RefreshTask(this);
                        this.timer.schedule(this.pressTask, 1000L);
                    }
                    this.charPending = true;
                } else if (this.inputMode == 1) {
                    switch (this.charTable) {
                        case 0: {
                            if (key == 0) {
                                this.cycleIndex = 1;
                                break;
                            }
                            if (key == 1) {
                                this.cycleIndex = 7;
                                break;
                            }
                            this.cycleIndex = Config.primaryKeyMap[key].length - 1;
                            break;
                        }
                        case 1: {
                            if (key == 0) {
                                this.cycleIndex = 1;
                                break;
                            }
                            this.cycleIndex = Config.secondaryKeyMap[key].length - 1;
                            break;
                        }
                    }
                    this.insertChar(keyCode, false);
                    this.cycleIndex = 0;
                    this.pendingKey = Integer.MAX_VALUE;
                }
                this.repaint();
            }
        }
        // The blink task is started once per press; cancelBlink at the top of keyPressed and
        // reset stop the previous one.
        if (this.blinkTask == null) {
            this.blinkTask = new QuestionBlinkTask(this);
            this.timer.schedule(this.blinkTask, 500L, 1000L);
        }
        return;
    }

    @Override
    protected final void keyReleased(int keyCode) {
    }

    @Override
    protected final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        this.app.pointerManager.setDownPoint(x, y);
    }

    /**
     * With the keypad shown, the key under the pointer is handled; 300 falls through to gesture
     * handling, 302 copies the keypad's mode, 301 does nothing.
     */
    @Override
    protected final void pointerReleased(int x, int y) {
        this.app.pointerManager.setPointerUp(x, y);
        if (this.keypadVisible) {
            short keypadKey = this.virtualKeypad.keyAt(x, y);
            if (keypadKey != 300) {
                if (keypadKey == 302) {
                    this.inputMode = this.virtualKeypad.getMode();
                    return;
                }
                if (keypadKey != 301) {
                    short key = keypadKey;
                    byte savedTable = this.charTable;
                    switch (key) {
                        case -8: {
                            this.deleteChar();
                            this.repaint();
                            return;
                        }
                        case -4: 
                        case -3: 
                        case -2: 
                        case -1: {
                            this.handleNavKey(key);
                            this.repaint();
                            return;
                        }
                        default: 
                        {
                            // Touch characters are inserted through table 0, and charTable is then
                            // restored.
                            this.charTable = 0;
                            // The two ranges are swapped, e.g. -80 becomes -70 and -70 becomes
                            // -80, before the value is inserted as a literal char.
                            if (key >= -85 && key <= -76) {
                                key += 10;
                            } else if (key >= -75 && key <= -66) {
                                key -= 10;
                            }
                            this.insertChar(key, true);
                            this.charTable = savedTable;
                            this.repaint();
                            return;
                        }
                    }
                }
                return;
            }
        }
        // Gestures 31, 33 and 32 replay the key codes -6, -7 and -5, so they save, leave or toggle
        // the keypad.
        switch (this.app.pointerManager.getGesture()) {
            case 31: {
                this.keyPressed(-6);
                return;
            }
            case 33: {
                this.keyPressed(-7);
                return;
            }
            case 32: {
                this.keyPressed(-5);
            }
        }
    }

    @Override
    protected final void pointerDragged(int x, int y) {
        this.app.pointerManager.setPointerMove(x, y);
    }

    /**
     * These static helpers give other classes in the package access to private state; each setter
     * returns the value it assigned.
     */
    static boolean setCursorVisible(TextInputCanvas canvas, boolean visible) {
        return canvas.cursorVisible = visible;
    }

    static boolean isCursorVisible(TextInputCanvas canvas) {
        return canvas.cursorVisible;
    }

    static boolean showCursor(TextInputCanvas canvas, boolean dirty) {
        return canvas.cursorDirty = dirty;
    }

    static boolean clearPending(TextInputCanvas canvas, boolean pending) {
        return canvas.charPending = pending;
    }

    /**
     * Commits a key through insertChar, so the text, layout and cursor are all updated and a
     * repaint is requested.
     */
    static void commitKey(TextInputCanvas canvas, int code, boolean literal) {
        canvas.insertChar(code, literal);
    }

    static int getPendingKey(TextInputCanvas canvas) {
        return canvas.pendingKey;
    }

    static int resetCycle(TextInputCanvas canvas, int index) {
        return canvas.cycleIndex = index;
    }
}
