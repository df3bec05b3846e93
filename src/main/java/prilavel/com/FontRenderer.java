/*
 * Lays out and draws bitmap-font text held as a byte array of glyph codes. Glyphs come from one
 * image strip, and glyphX gives each glyph's x offset in it. Callers pick a font with loadFont,
 * set the width with setLineWidth and setBreakLimit, and pass the text to setText. layoutLines
 * then writes line-break markers into the text array itself and records each line's space count
 * and spare width. drawText walks the same range, placing glyphs through drawX/drawY and spreading
 * spare width over spaces to justify lines, mirrored when Settings.rightToLeft is set.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    private Image[] images = null;
    /**
     * The strip drawText draws from, set by loadFont and useFirstImage.
     */
    public Image image = null;
    private byte breakLimit;
    /**
     * Glyph code c spans glyphX[c] up to glyphX[c + 1] in the strip, so the array needs one entry
     * past the highest code.
     */
    public short[] glyphX;
    /**
     * Holds the caller's array by reference; layoutLines rewrites bytes in it.
     */
    private byte[] textBytes;
    private byte spacing = 0;
    public byte lineHeight = 14;
    private int baseY = 0;
    private int baseX = 0;
    /**
     * startIndex to endIndex is the inclusive range drawText renders.
     */
    private int startIndex;
    private int endIndex;
    private int scanIndex;
    private int drawX;
    private int drawY;
    private int gapWidth = 0;
    private int lineWidth = 0;
    public int lineTotal;
    private int startOffset;
    private int endOffset;
    private Graphics graphics = null;
    /**
     * One {space count, spare pixels} pair per line, up to breakLimit lines; null when there is no
     * limit or after invalidation.
     */
    private int[][] lineMetrics;
    private boolean metricsValid = true;
    /**
     * These defaults survive only if loadFontTable fails before replacing them.
     */
    public short[] fontSizes = {0x20, 0x2F};
    private short[] fontOffsets = {0x10, 0x15};
    private byte[] fontFlags;
    private short breakCount = 0;
    private Porseman app;
    private byte fontCount = 2;

    public FontRenderer(Porseman app) {
        this.app = app;
        this.images = new Image[2];
        loadFontTable();
    }

    /**
     * Reads a count byte, then the rest of the resource as three bytes per font (size, offset,
     * flags), each widened from a signed byte. If the resource is missing, getResourceAsStream
     * returns null, the exception is printed, and the defaults stay.
     */
    private void loadFontTable() {
        try {
            InputStream stream = getClass().getResourceAsStream("/mth.fo/mth.tf/mth.set");
            byte[] header = new byte[1];
            stream.read(header);
            fontCount = header[0];

            // available() is taken as the size of the remainder; with fontCount 2 the loop reads
            // only its first six bytes.
            byte[] wideTable = new byte[stream.available()];
            new DataInputStream(stream).readFully(wideTable);
            stream.close();

            fontSizes = new short[fontCount];
            fontOffsets = new short[fontCount];
            fontFlags = new byte[fontCount];

            for (int i = 0; i < fontCount; i++) {
                fontSizes[i] = wideTable[i * 3];
                fontOffsets[i] = wideTable[i * 3 + 1];
                fontFlags[i] = wideTable[i * 3 + 2];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points drawing at the strip that loadFont cached in slot 0.
     */
    public final void useFirstImage(boolean flag) {
        this.image = this.images[0];
    }

    /**
     * end is exclusive and is stored as the inclusive endOffset: start 0 and end 5 cover indexes 0
     * to 4. The draw range is the whole text until layoutLines narrows it.
     */
    public final void setText(byte[] text, int start, int end) {
        this.textBytes = text;
        this.startOffset = start;
        this.endOffset = end - 1;
        this.startIndex = start;
        this.endIndex = this.endOffset;
        invalidateMetrics();
    }

    /**
     * Without metrics, drawText draws every line unjustified.
     */
    public final void invalidateMetrics() {
        this.metricsValid = false;
        this.lineMetrics = null;
    }

    /**
     * Accepts signed bytes, so -33 becomes 223. The width is the distance to the next glyph's
     * offset. The two line-end codes get zero width, so they neither move the pen nor count toward
     * line width.
     */
    public final int glyphWidth(int code) {
        if (code < 0) {
            code += 256;
        }
        int w = this.glyphX[code + 1] - this.glyphX[code];
        if (code == 224 || code == 246) {
            w = 0;
        }
        return w;
    }

    public final void drawText() {
        int gapBase = 0;
        int gapRemainder = 0;
        int line = 0;
        int[] metrics;
        // A zero space count is skipped so the division below cannot divide by zero.
        if (lineMetrics != null && (metrics = lineMetrics[0])[0] != 0 && metricsValid) {
            // Example: 3 spaces and 8 spare pixels give gapBase 2 and gapRemainder 2, so the first
            // two spaces get 3 extra pixels and the third gets 2, using all 8.
            gapBase = metrics[1] / metrics[0];
            gapRemainder = metrics[1] % metrics[0];
        }
        int y = this.baseY;
        int idx;
        if (!Settings.rightToLeft) {
            idx = this.baseX;
        } else {
            idx = this.baseX + this.lineWidth;
        }
        int x = idx;
        // Glyphs are drawn one pixel below baseY.
        y++;
        setDrawPosition(x, y);
        idx = this.startIndex;
        while (idx <= this.endIndex) {
            int code;
            if ((code = this.textBytes[idx]) < 0) {
                code += 256;
            }
            // 224 and 246 end a line, 223 is a space that takes the justification gap
            if (code == 224 || code == 223 || code == 246) {
                if (code == 224 || code == 246) {
                    line++;
                    gapBase = 0;
                    gapRemainder = 0;
                    // Only lines below breakLimit have metrics; later lines, and lines with no
                    // spaces, get no extra gap.
                    if (metricsValid && lineMetrics != null && line < breakLimit) {
                        metrics = lineMetrics[line];
                        if (metrics[0] != 0) {
                            gapBase = metrics[1] / metrics[0];
                            gapRemainder = metrics[1] % metrics[0];
                        }
                    }
                    y += lineHeight;
                    if (!Settings.rightToLeft) {
                        x = baseX;
                    } else {
                        x = baseX + lineWidth;
                    }
                    setDrawPosition(x, y);
                } else if (code == 223) {
                    if (!Settings.rightToLeft) {
                        x = x + glyphWidth(code) + gapBase;
                        if (gapRemainder > 0) {
                            x++;
                            gapRemainder--;
                        }
                    } else {
                        x = x - glyphWidth(code) - gapBase;
                        if (gapRemainder > 0) {
                            x--;
                            gapRemainder--;
                        }
                    }
                    setDrawPosition(x, y);
                }
            } else if (code >= 233 && code <= 240) {
                // marks are drawn over the current position without advancing
                setDrawPosition(x, y);
                drawGlyph(image, code, graphics);
            } else if (!Settings.rightToLeft) {
                drawGlyph(image, code, graphics);
                x += glyphWidth(code);
                setDrawPosition(x, y);
            } else {
                // In right-to-left mode the pen moves before drawing, so each glyph's left edge
                // lands at the new x.
                x -= glyphWidth(code);
                setDrawPosition(x, y);
                drawGlyph(image, code, graphics);
            }
            idx++;
        }
    }

    /**
     * Wraps the text by words, then, if breakLimit is set, measures each line for justification.
     * baseY is reset to 0 here.
     */
    public final void layoutLines() {
        this.baseY = 0;
        int start = this.startOffset;
        int end = this.endOffset;

        int i = start;
        FontRenderer self = this;
        this.invalidateMetrics();
        int lineCount = 0;
        int breakIndex = 0;
        // width counts pixels since the last break point, including the space that ends a word.
        // limit is the room left on the line. breakIndex is the last space or line end, where a
        // wrap marker gets written.
        int width = 0;
        int limit = self.lineWidth;
        self.breakCount = 0;
        int j;
        // wraps the text: -32 marks a wrapped line end, -10 a forced line end
        do {
            j = i;
            if (j > end) {
                break;
            }
            int code;
            if ((code = self.textBytes[j]) < 0) {
                code += 256;
            }
            if (!(code >= 233 && code <= 240)) {
                width += self.glyphWidth(code);
                if (code != 224 && code != 246) {
                    // At a space, the finished word either fits and is taken from limit, or
                    // overflows, which turns the previous break point into a wrap. Example:
                    // lineWidth 100 and 40-pixel words leave limit 60, then 20. The third word
                    // overflows, the second space becomes -32, and limit becomes 60.
                    if (code == 223) {
                        if (limit - width < 0) {
                            self.textBytes[breakIndex] = -32;
                            lineCount++;
                            self.breakCount = (short) (self.breakCount + 1);
                            breakIndex = j;
                            limit = self.lineWidth - width;
                            width = 0;
                        } else {
                            limit -= width;
                            breakIndex = j;
                            width = 0;
                        }
                    }
                } else {
                    // Either line-end code closes the line. If the line's last word overflowed,
                    // the prior break point is wrapped as well, costing an extra line. The end
                    // itself is rewritten as -10, and the full width is restored.
                    lineCount++;
                    if (limit - width < 0) {
                        lineCount++;
                        self.textBytes[breakIndex] = -32;
                        self.breakCount = (short) (self.breakCount + 1);
                    }
                    self.textBytes[j] = -10;
                    breakIndex = j;
                    width = 0;
                    limit = self.lineWidth;
                    self.breakCount = (short) (self.breakCount + 1);
                }
            }
            i++;
        } while (true);
        // The last line has no closing code, so its overflow is checked here.
        if (limit - width < 0) {
            self.textBytes[breakIndex] = -32;
            lineCount++;
            self.breakCount = (short) (self.breakCount + 1);
        }
        if (end > 0) {
            self.lineTotal = lineCount + 1;
        } else {
            self.lineTotal = 0;
        }
        self = this;
        // Empty text (endOffset -1) leaves an empty draw range, so drawText draws nothing.
        if (self.endOffset < 0) {
            self.startIndex = self.startOffset;
            self.endIndex = -1;
        } else {
            self.endIndex = self.startOffset;
            self.startIndex = self.endIndex;
            self.scanIndex = 0;
            // Each line runs from endIndex to the next wrap or forced end, for up to breakLimit
            // lines.
            if (self.breakLimit != 0) {
                FontRenderer renderer = self;
                renderer.lineMetrics = new int[self.breakLimit][2];
                renderer.metricsValid = true;
                int line = 1;
                do {
                    if (line > renderer.breakLimit) {
                        break;
                    }
                    int e = renderer.endIndex;
                    while (renderer.textBytes[e] != -32 && renderer.textBytes[e] != -10 && e < renderer.endOffset) {
                        e++;
                    }

                    int[] measured = renderer.measureLine(renderer.textBytes, renderer.endIndex, e);
                    renderer.lineMetrics[line - 1][0] = measured[0];
                    renderer.lineMetrics[line - 1][1] = measured[1];
                    renderer.endIndex = e + 1;
                    // The line that reaches endOffset gets zero metrics, so it stays ragged. If
                    // breakLimit lines are measured first, endIndex ends on the last one's break
                    // code after the decrement below, so only those lines are drawn.
                    if (e == renderer.endOffset) {
                        renderer.endIndex = renderer.endOffset + 1;
                        renderer.lineMetrics[line - 1][0] = 0;
                        renderer.lineMetrics[line - 1][1] = 0;
                        break;
                    }
                    line++;
                } while (true);
                renderer.endIndex--;
            } else {
                // Without a limit, every line is drawn and lineMetrics stays null, so nothing is
                // justified.
                self.endIndex = self.endOffset;
            }
        }
    }

    // returns the number of spaces in the line and the width left over for them
    private int[] measureLine(byte[] text, int from, int to) {
        int spaces = 0;
        int limit = this.lineWidth;
        int[] result = {0, 0};
        // used starts at one space width.
        int used = glyphWidth(-33);
        for (int i = from; i <= to; i++) {
            if (text[i] == -33) {
                spaces++;
            } else if (text[i] == -10) {
                // a forced line end is not justified
                spaces = 0;
                used = limit;
                break;
            }
            // Bytes -23 to -1 (codes 233 to 255) add no width, which leaves out the marks and the
            // -10 line end.
            if (text[i] >= 0 || text[i] <= -24) {
                used += glyphWidth(text[i]);
            }
        }
        result[0] = spaces;
        result[1] = limit - used;
        return result;
    }

    private void setDrawPosition(int x, int y) {
        drawX = x;
        drawY = y;
    }

    /**
     * Copies the glyph's column from the top of the strip, with the width from glyphWidth and the
     * height of font Settings.titleFontId, to drawX/drawY with no transform. code must be 0 to
     * 255, as drawText supplies.
     */
    private void drawGlyph(Image image, int code, Graphics g) {
        short stringHeight = fontSizes[Settings.titleFontId];
        int glyphWidth = glyphWidth(code);
        int dy = drawY;
        g.drawRegion(
                image,
                glyphX[code],
                0,
                glyphWidth,
                stringHeight,
                0, drawX, dy, 0);
    }

    /**
     * -1 (0xFFFFFFFF) means no limit and is stored as 0. Other values are cut to a byte, so 300
     * becomes 44.
     */
    public final void setBreakLimit(int limit) {
        if (limit != 0xFFFFFFFF) {
            this.breakLimit = (byte) limit;
        } else {
            this.breakLimit = 0;
        }
    }

    public final void setLineWidth(int width) {
        this.lineWidth = width;
    }

    /**
     * lineHeight is fontSizes[index] plus 2. The strip image and glyph offsets follow
     * Settings.titleFontId, and the strip's file name has that id plus one appended.
     */
    public final void loadFont(byte index) {
        try {
            this.lineHeight = (byte) (fontSizes[index] + 2);
            this.image = (this.images[0] = this.app.imageUtil.loadImage(new StringBuffer().append("/mth.fo/mth.tf/mth.tf").append(Settings.titleFontId + 1).toString()));
            InputStream stream = this.getClass().getResourceAsStream("/mth.fo/mth.tf/mth.info");
            byte[] wideTable = new byte[stream.available()];
            new DataInputStream(stream).readFully(wideTable);
            stream.close();
            // The offsets file is split evenly among fontCount fonts at two bytes per entry, and
            // each font's slice starts 512 bytes after the previous one. Example: 1028 bytes and 2
            // fonts give 257 entries, covering codes 0 to 255 plus the end of 255.
            this.glyphX = new short[wideTable.length / (this.fontCount << 1)];
            int offset = Settings.titleFontId * 512;
            for (int i = 0; i < this.glyphX.length; i++) {
                this.glyphX[i] = ImageUtil.toShort(wideTable[offset + (i << 1)], wideTable[offset + (i << 1) + 1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the top-left for left-to-right text; right-to-left lines start at baseX plus
     * lineWidth. layoutLines resets baseY to 0, so call this after layout.
     */
    public final void setBase(int x, int y) {
        this.baseX = x;
        this.baseY = y;
    }

    /**
     * drawText draws to this Graphics, so set it before drawing.
     */
    public final void setGraphics(Graphics g) {
        this.graphics = g;
    }
}
