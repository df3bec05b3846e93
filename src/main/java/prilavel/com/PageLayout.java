package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Page text layout and rendering engine.
 */
public final class PageLayout
{
	/**
	 * Creates a page layout renderer bound to the given host.
	 *
	 * @param host owning Porseman instance
	 */
	public PageLayout(Porseman host)
	{
		this.host = host;
		highlights = new int[1000][3];
		markedRanges = new short[50][2];
		loadMetrics();
	}

	/**
	 * lineHeight : ارتفاع هر سطر از متن
	 */
	public Image fontImage;
	private Image highlightImage;
	public byte lineLimit, lineHeight = 14;
	public short glyphHeights[] = {28, 35, 40, 47}, rowHeights[] = {16, 21, 24, 26};
	private Porseman host;

	private int lineWidth = 0, baseLine = 0, viewHeight = 0;
	private int pageStart, pageEnd;
	public int linesShown;
	private int drawX, drawY;
	private int originX = 0;

	private int textStart, textEnd;
	private byte[] text;
	public int totalLines;
	private int extraSpacing = 0, lastGlyph = -1, lastGlyphIndex = -1;
	
	private Graphics	graphics = null;
	
	private int highlights[][] = null;
	private int lineMetrics[][];
	private byte fontCount = 4;
	private short markedRanges[][];
	private boolean overlayMarks = false, metricsValid = true, locked = false;
	private short highlightCount = -1, breakCount = 0;
	private byte rangeCount = -1, offsetAdjust[], yOffsets[];
	short glyphOffsets[];
	private byte padding = 0;
	protected boolean atEnd = false;

	/**
	 * returns the text held in buffer
	 * 
	 * @return byte array of text
	 */
	public final byte[] getText()
	{
		return this.text;
	}

	/** 
	 * @brief Load per-font metrics (glyph height|row height|vertical adjustment) 
	 */
	private void loadMetrics()
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/mth.fo/mth.nf/mth.set");
			final byte count[] = new byte[1];
			int i = 0;

			in.read(count);
			fontCount = count[0];

			final byte data[] = new byte[in.available()];
			new DataInputStream(in).readFully(data);
			in.close();

			glyphHeights = new short[fontCount];
			rowHeights = new short[fontCount];
			offsetAdjust = new byte[fontCount];

			for (i = 0; i < fontCount; i++)
			{
				glyphHeights[i] = data[i * 3];
				rowHeights[i] = data[(i * 3) + 1];
				offsetAdjust[i] = data[(i * 3) + 2];
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** 
	 * @brief Load the font bitmap, glyph widths and vertical offsets for the given index
	 *
	 * @param fontIndex Logical index of the font to load
	 */
	private void loadFont(byte fontIndex)
	{
		try
		{
			AppConstants.fontSize = fontIndex;
			
			// read font-specific metrics
			this.lineHeight = (byte) (this.rowHeights[AppConstants.fontSize] + 2);

			this.fontImage = this.host.imageUtil.loadImage("/mth.fo/mth.nf/mth.nf" + (AppConstants.fontSize+1));
			this.highlightImage = this.host.imageUtil.loadImage("/mth.fo/mth.nf/mth.nf" + (AppConstants.fontSize+1) + "" + (AppConstants.fontSize+1));

			InputStream in = getClass().getResourceAsStream("/mth.fo/mth.nf/mth.info");
			byte[] data = new byte[in.available()];

			new DataInputStream(in).readFully(data);
			in.close();

			// The metrics file holds fontCount blocks of 2-byte offsets, so this is the number of
			// offsets per font; with 4 fonts and 2048 bytes that gives 256.
			this.glyphOffsets = new short[data.length / (this.fontCount << 1)];

			int i = 0;
			// Each font owns a 512-byte block of the metrics file (fontIndex << 9), i.e. 256
			// big-endian shorts of glyph x-offsets; font 2 starts at byte 1024.
			final int blockStart = AppConstants.fontSize << 9;

			for (i = 0; i < this.glyphOffsets.length; i++)
				this.glyphOffsets[i] = ImageUtil.toShort(data[blockStart + (i << 1)], data[blockStart + (i << 1) + 1]);

			in = getClass().getResourceAsStream("/mth.fo/mth.nf/mth.erab");
			data = new byte[in.available()];

			new DataInputStream(in).readFully(data);
			in.close();

			// The vertical-offset file is read with the same per-font base blockStart, so it must hold at
			// least one 512-byte block per font; only the first quarter of its length is copied.
			yOffsets = new byte[data.length / 4];
			for (i = 0; i < yOffsets.length; i++)
				yOffsets[i] = data[blockStart + i];
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @param source - the text buffer
	 * @param start - ignored, the text always starts at offset 0
	 * @param len - the length of text to be set in page layout
	 */
	public final void setText(byte source[], int start, int len)
	{
		this.text = source;
		this.textStart = 0;
		this.textEnd = len - 1;
		this.pageStart = this.textStart;
		this.pageEnd = this.textEnd;
	}

	/** 
	 * @brief Clear the marked ranges and invalidate the cached line metrics
	 */
	public final void resetMetrics()
	{
		this.rangeCount = -1;
		this.lineMetrics = null;
		this.metricsValid = false;
	}

	/**
	 * Counts the number of glyphs on a line, and finds the remaining pixels from
	 * line width if line is to be justified.
	 *
	 * @param bytes Text buffer containing the line
	 * @param start First byte offset of the line
	 * @param end   Last byte offset of the line
	 *
	 * @return An array containing the count of markers(gap) and the count of
	 *         remaining pixels.
	 */
	private int[] measureLine(byte[] bytes, int start, int end)
	{
		int markerCount = 0, available = lineWidth;
		int[] result = { 0, 0 };
		int i;
		// Starts with one gap width; a line with no break marker still adds its own trailing gap.
		int width = glyphWidth(-33);

		for (i = start; i <= end; i++)
		{
			if (bytes[i] == -33) markerCount++;
			else if (bytes[i] == -10)
			{
				markerCount = 0;
				width = available;
				break;
			}
			// Bytes -23 to -1 (codes 233 to 255) add no width here, which covers the overlay
			// marks.
			if (bytes[i] >= 0 || bytes[i] <= -24)
			{
				width += glyphWidth(bytes[i]);
			}

		}

		result[0] = markerCount;
		result[1] = (available - width);

		return result;
	}

	/**
	 * Lays out a page of text: where a line overflows, the last gap marker(\u00DF)
	 * before it is replaced by a line break marker(\u00E0). The first "lineLimit"
	 * lines are stored in a line metric array.
	 *
	 * @param start First byte offset to include in the layout
	 * @param end   Last byte offset to include in the layout
	 *
	 */
	private void layoutPage(int start, int end)
	{
		this.resetMetrics();

		int lineNumber = 0;
		int overlayCount = 0;
		int lastMarkerIdx = 0;
		int lineProgress = 0;
		short highlightStart = -1;
		int available = lineWidth;
		boolean inHighlight = false;
		int mark;
		int i;

		this.breakCount = 0;

		// scan all text and add break markers
		for (i = start; i <= end; i++)
		{
			mark = text[i];

			// Text bytes are signed; this maps them to 0..255 so the marker codes below can be
			// compared as unsigned values.
			if (mark < 0) mark += 256;

			// Codes 233 to 240 are marks drawn over the previous glyph; they add no width, and any
			// of them switches the page to the taller glyph line height.
			if (mark >= 233 && mark <= 240)
			{
				// special glyph
				overlayCount++;
				continue;
			}

			else if (mark == 120)
			{
				inHighlight = !inHighlight;
				if (inHighlight) highlightStart = (short)(i + 1);
				
				else
				{
					final short highlightEnd = (short)(i - 1);
					// Ranges past the 50-slot table are silently dropped while the delimiter is
					// still skipped.
					if (this.rangeCount < this.markedRanges.length - 1)
					{
						this.rangeCount++;

						this.markedRanges[rangeCount][0] = highlightStart;
						this.markedRanges[rangeCount][1] = highlightEnd;
					}
				}
				continue;
			}

			lineProgress += glyphWidth(mark);

			if (mark == '\u00e0' || mark == '\u00f6')
			{
				// end of line
				lineNumber++;
				if (available - lineProgress < 0)
				{
					// insert new line
					lineNumber++;

					text[lastMarkerIdx] = (byte) '\u00e0';
					breakCount++;
				}

				text[i] = (byte) '\u00f6';
				lastMarkerIdx = i;
				lineProgress = 0;
				available = lineWidth;

				breakCount++;
				continue;
			}

			else if (mark == '\u00df')
			{
				// When a word overflows, the previous gap becomes a break, and the overflowing
				// word's width is charged to the new line.
				if (available - lineProgress < 0)
				{
					text[lastMarkerIdx] = (byte) '\u00e0';
					
					lineNumber++;
					
					lastMarkerIdx = i;
					// The new line's budget already subtracts the word just placed on it, e.g.
					// width 100 and word 30 leaves 70.
					available = (lineWidth - lineProgress);
					
					lineProgress = 0;
					breakCount++;
				}
				
				else
				{
					available -= lineProgress;
					lastMarkerIdx = i;
					lineProgress = 0;
				}
			}
		}

		/*this last calculation adds the remaining line which has no line-break*/
		if (available - lineProgress < 0)
		{
			text[lastMarkerIdx] = (byte) '\u00e0';
			lineNumber++;
			this.breakCount++;
		}

		// A non-empty text has one line more than the breaks counted; end of 0 or less is treated
		// as empty.
		if (end > 0) this.totalLines = lineNumber + 1;
		else this.totalLines = 0;
		
		if (overlayCount > 0)
		{
			this.lineHeight = (byte)(this.glyphHeights[AppConstants.fontSize] + 2);
			// The lines per page are the visible height divided by line height, e.g. 300 / 16 = 18
			// lines.
			this.setLineLimit((byte)(this.viewHeight / this.lineHeight));
			this.overlayMarks = true;
		}
		
		else
		{
			this.lineHeight = (byte)(this.rowHeights[AppConstants.fontSize] + 2);
			this.setLineLimit((byte)(this.viewHeight / this.lineHeight));
			this.overlayMarks = false;
		}

		this.atEnd = false;
		if (this.textEnd < 0)
		{
			this.pageStart = this.textStart;
			this.pageEnd = -1;
			return;
		}

		this.pageStart = this.pageEnd = this.textStart;
		this.linesShown = 0;
		int[] lineMetricsHolder = {};

		if (this.lineLimit != 0)
		{
			// stores line metrics
			this.lineMetrics = new int[this.lineLimit][2];
			this.metricsValid = true;
			for (lineNumber = 1; lineNumber <= this.lineLimit; lineNumber++)
			{
				int lineEnd = this.pageEnd;

				while (true)
				{
					if (this.text[lineEnd] == -32 || this.text[lineEnd] == -10)
						break;
					if (lineEnd < this.textEnd)
						lineEnd++; 
					else
						break;
				}

				lineMetricsHolder = measureLine(this.text, this.pageEnd, lineEnd);

				this.lineMetrics[lineNumber - 1][0] = lineMetricsHolder[0];
				this.lineMetrics[lineNumber - 1][1] = lineMetricsHolder[1];
				this.pageEnd = (lineEnd + 1);
				
				// The last line of the text is not justified, so its gap count and slack are
				// zeroed.
				if (lineEnd != this.textEnd) continue;
				
				this.pageEnd = (this.textEnd + 1);
				this.atEnd = true;
				this.lineMetrics[lineNumber - 1][0] = 0;
				this.lineMetrics[lineNumber - 1][1] = 0;

				break;
			}
			// pageEnd was one past the last laid-out byte; this makes it inclusive.
			this.pageEnd--;
		}
		else
			this.pageEnd = this.textEnd;
	}
	
	/**
	 * This  is the algorithm for getting the pixel width of the character
	 * The given character code is used as an index to the glyphOffsets array which
	 * contains the X position in fontImage. The width is found by checking the next
	 * character offset in the array. Line break markers have no width.
	 *
	 * @param code the code of the character whose width is to be returned
	 * 
	 * @return the width of the character
	 */
	public final int glyphWidth(int code)
	{
		if (code < 0) code += 256;

		// The width is the distance to the next offset, so glyphOffsets must hold one more entry
		// than the highest code drawn; code 255 reads entry 256.
		int width = this.glyphOffsets[code + 1] - this.glyphOffsets[code];

		if (code == '\u00e0' || code == '\u00f6')
			width = 0;

		return width;
	}


	/** 
	 * @brief Render the current page lines, highlights and marked ranges
	 */
	public final void draw()
	{
		int i, j;
		int remainingSpace = 0, lineSpacing = 0, lineNumber = 0;
		int mark = 0;
		boolean inRange;
		Image currentFont;

		if (this.lineMetrics != null && this.lineMetrics[0][0] != 0)
		{
			if (this.metricsValid)
			{
				// Spare pixels are split evenly across gaps and the remainder handed out one pixel
				// per gap, e.g. 17 pixels over 5 gaps gives 3 each and 1 extra to the first two
				// gaps.
				lineSpacing = this.lineMetrics[0][1] / this.lineMetrics[0][0];
				remainingSpace = this.lineMetrics[0][1] % this.lineMetrics[0][0];
			}

		}
		
		if (!AppConstants.rightToLeft)
			setDrawPosition(originX, baseLine + 1);
		else
			setDrawPosition(originX + this.lineWidth, baseLine + 1);
		
		// for each character on this page
		for (i = this.pageStart; i <= this.pageEnd; i++)
		{
			mark = this.text[i];
			
			if (mark < 0) mark += 256;
			
			// range delimiters are not drawn
			if (mark == 120) 
				continue;
			
			// highlight the glyphs starting at this character
			for (short h = 0; h <= this.highlightCount; h++)
			{
				if (this.highlights[h][0] == i)
				{
					this.graphics.setColor(AppConstants.highlightColor);
					
					j = this.highlights[h][2];
					int l = i;
					int p = 0;
					
					// count only glyphs below code 233 (no diacritics or markers)
					while (p < j)
					{
						if (this.text[l] < -23 || this.text[l] >= 0)
							++p;
						
						++l;
					}
					
					final short width = this.host.imageUtil.measureText(this.text, i, l);
					
					// Pages with overlay marks use the taller glyph height; right-to-left plain
					// pages are offset down 6 pixels to the row band.
					if (this.overlayMarks)
					{
						this.graphics.fillRect(this.drawX - width, this.drawY, width, this.glyphHeights[AppConstants.fontSize]);
					}
					
					else if (!AppConstants.rightToLeft)
					{
						this.graphics.fillRect(this.drawX, this.drawY, width, this.glyphHeights[AppConstants.fontSize]);
					}
					
					else
					{
						this.graphics.fillRect(this.drawX - width, this.drawY + 6, width, this.rowHeights[AppConstants.fontSize]);
					}
				}
			}
			
			j = 0;
			inRange = false;
			while (true)
			{
				//  check all marked ranges
				if (j <= this.rangeCount)
				{
					if (i < this.markedRanges[j][0] || i > this.markedRanges[j][1])
						j++;
					
					else
					{
						inRange = true;
						break;
					}
				}
				
				else
				{
					break;
				}
			}
			
			// use normal image or highlight image
			if (inRange) currentFont = this.highlightImage;
			else currentFont = this.fontImage;

			// if it's not marker character
			if (mark != '\u00e0' && mark != '\u00f6' && mark != '\u00df')
			{
				// Overlay marks are drawn at the current cursor without moving it, so they sit on
				// the glyph just drawn.
				if (mark >= 233 && mark <= 240)
				{
					setDrawPosition(this.drawX, this.drawY);
					drawGlyph(currentFont, mark, this.graphics);
				}
				else
				{
					if (!AppConstants.rightToLeft)
					{
						drawGlyph(currentFont, mark, this.graphics);
						this.drawX += this.glyphWidth(mark);
						setDrawPosition(this.drawX, this.drawY);
					}
					else
					{
						// Right-to-left text moves the cursor left before drawing, so each glyph
						// ends where the previous one began.
						this.drawX -= this.glyphWidth(mark);
						setDrawPosition(this.drawX, this.drawY);
						drawGlyph(currentFont, mark, this.graphics);
					}
					
					// Remembered so a following overlay mark can be positioned against this glyph.
					lastGlyph = mark;
					lastGlyphIndex = i;
				}
				continue;
			}

			// marker character encountered
			if (mark == '\u00e0' || mark == '\u00f6')
			{
				// new line
				lineNumber++;
				lineSpacing = remainingSpace = 0;
				if (this.metricsValid)
				{
					if (this.lineMetrics != null)
					{
						// lineMetrics holds only lineLimit rows, so lines beyond it are drawn
						// without justification.
						if (lineNumber < this.lineLimit)
						{
							if (this.lineMetrics[lineNumber][0] != 0)
							{
								lineSpacing = (byte)(this.lineMetrics[lineNumber][1] / this.lineMetrics[lineNumber][0]);
								remainingSpace = (byte)(this.lineMetrics[lineNumber][1] % this.lineMetrics[lineNumber][0]);
							}
						}
					}
				}
				if(!AppConstants.rightToLeft)
					setDrawPosition(originX, this.drawY + this.lineHeight);
				else
					setDrawPosition(originX+this.lineWidth, this.drawY + this.lineHeight);
			}
			
			else
			{
				// gap marker
				if (!AppConstants.rightToLeft)
				{
					this.drawX += glyphWidth(mark);
					this.drawX += lineSpacing;
						
					if (remainingSpace > 0)
					{
						this.drawX++;
						remainingSpace--;
					}
				}
				
				else
				{
					this.drawX -= this.glyphWidth(mark);
					this.drawX -= lineSpacing;
						
					if (remainingSpace > 0)
					{
						this.drawX--;
						remainingSpace--;
					}
				}
				
				setDrawPosition(this.drawX, this.drawY);
			}
		}
	}
	
	/** 
	 * @brief Start laying out a page from the beginning of the text buffer 
	 */
	public final void startPage()
	{
		this.baseLine = 0; 
		this.atEnd = false; 
		this.highlightCount = -1;
		this.layoutPage(this.textStart, this.textEnd);
	}
	
	/** 
	 * @brief Recompute the layout of the current page, keeping the highlights 
	 */
	public final void refreshPage()
	{
		this.baseLine = 0; 
		this.atEnd = false;
		this.layoutPage(this.textStart, this.textEnd);
	}
	
	/**
	 * @brief Set the current drawing cursor position
	 *
	 * @param xPose The drawing position in horizontal axis
	 * @param yPose The drawing position in vertical axis
	 */
	private void setDrawPosition(int xPose, int yPose)
	{
		this.drawX = xPose;
		this.drawY = yPose;
	}

	/**
	 * @param img - the fontImage to be used
	 * @param code - the code of the character to be drawn
	 * @param g - graphic context to draw with
	 */
	private void drawGlyph(Image img, int code, Graphics g)
	{
		int height = 0;

		height = glyphHeights[AppConstants.fontSize];

		final int width = glyphWidth(code);
		final int sourceX = glyphOffsets[code];

		int yPos = drawY;
		
		final int glyphCode = code;
		
		// erabs and teshditas require special positioning
		if (glyphCode >= 233 && glyphCode <= 240 && this.lastGlyph != -1)
		{
			// teshdit
			if (glyphCode == 236 || glyphCode == 238)
			{
				// just move it up from the glyph
				yPos = (this.drawY + yOffsets[this.lastGlyph + '\u0100'] + 3);
			}
			
			// erab
			else
			{
				// move up from the end of the glyph, depending on glyph height
				yPos = (this.drawY + (yOffsets[this.lastGlyph] - 3));
				
				if (glyphCode != 240)
				{
					// extra adjustment when the last glyph is followed by code 240
					if (this.lastGlyphIndex != -1 && this.text[this.lastGlyphIndex + 1] == -16)
					{
						yPos -= this.offsetAdjust[AppConstants.fontSize];
					}
				}
			}
		}

		// draw the char
		g.drawRegion(img, sourceX, 0, width, height, 0, this.drawX, yPos, 0);
	}
	
	/** 
	 * @brief Shift line metrics by one position to the left or right 
	 *
	 * @param directionLeft true to shift towards the beginning, false towards the end
	 */
	private void shiftMetrics(boolean directionLeft)
	{
		// Moves every row one slot towards the end dropped, in an order that never overwrites a
		// row before it is copied; needs lineLimit of at least 1.
		final int step = directionLeft ? 1 : -1;
		int j = directionLeft ? 1 : this.lineLimit - 2;
		for (int i = 1; i < this.lineLimit; i++)
		{
			this.lineMetrics[j - step][0] = this.lineMetrics[j][0];
			this.lineMetrics[j - step][1] = this.lineMetrics[j][1];
			j += step;
		}
	}

	/**
	 * This function is called when scrolling forward
	 * 
	 * @return true if it could advance to next line.
	 */
	public final boolean nextLine()
	{
		if (this.atEnd)
			return false;
		// Stops when the last line of the text is already on screen.
		if ((this.lineLimit + this.linesShown) + 1 > this.totalLines)
			return false;
		this.linesShown++;
		int i = this.pageStart;
		// Skips the current first line; relies on a break marker existing before the text ends.
		do
		{
			if (this.text[i] == -32 || this.text[i] == -10)
				break;
			i++;
		}
		while (true);
		this.pageStart = i + 1;
		i = this.pageEnd + 1;
		do
		{
			if (this.text[i] == -32 || this.text[i] == -10)
				break;
			if (i >= this.textEnd)
				break;
			i++;
		}
		while (true);
		final int j[] = measureLine(this.text, this.pageEnd + 1, i);

		if (this.lineMetrics != null && this.metricsValid)
		{
			shiftMetrics(true);
			this.lineMetrics[this.lineLimit - 1][0] = j[0];
			this.lineMetrics[this.lineLimit - 1][1] = j[1];
		}
		this.pageEnd = i;
		if (i == this.textEnd)
		{
			this.atEnd = true;
			this.pageEnd = this.textEnd;
			if (this.metricsValid)
			{
				this.lineMetrics[this.lineLimit - 1][0] = 0;
				this.lineMetrics[this.lineLimit - 1][1] = 0;
			}
		}
		return true;
	}

	/**
	 * This function is called when scrolling backward
	 * 
	 * @return true if it could scroll previous line
	 */
	public final boolean previousLine()
	{
		if (this.linesShown == 0)
			return false;
		this.linesShown--;
		int i = this.pageStart;
		// If pageStart - 1 or pageStart - 2 is not a break, searches backwards for the previous
		// line's start; otherwise the previous line is a single byte.
		if ((this.text[this.pageStart - 1] != -32 && this.text[this.pageStart - 1] != -10)
				|| (this.pageStart != 1 && this.text[this.pageStart - 2] != -32 && this.text[this.pageStart - 2] != -10))
		{
			int k = this.pageStart - 2;
			i = k + 1;
			do
			{
				if (k <= 0)
					break;
				if (this.text[k] == -32 || this.text[k] == -10)
					break;
				k--;
			}
			while (true);
			this.pageStart = k + 1;
			// At offset 0 with no break there, the line starts at the buffer's first byte.
			if (k == 0 && this.text[k] != -32 && this.text[k] != -10)
				this.pageStart = k;
		}
		else
			this.pageStart--;
		final int j[] = measureLine(this.text, this.pageStart, i);
		int l = this.pageEnd - 1;
		// Drops the last visible line by moving pageEnd back to the preceding break.
		do
		{
			if (this.text[l] == -32 || this.text[l] == -10)
				break;
			l--;
		}
		while (true);
		this.pageEnd = l;
		if (this.lineMetrics != null && this.metricsValid)
		{
			shiftMetrics(false);
			this.lineMetrics[0][0] = j[0];
			this.lineMetrics[0][1] = j[1];
		}
		if (this.atEnd)
			this.atEnd = false;
		
		return true;
	}

	/** 
	 * @brief Remove all active highlights 
	 *
	 * @param dummy Unused placeholder parameter
	 */
	public final void clearHighlights( int dummy)
	{
		this.highlightCount = -1;
	}

	/**
	 * This is the line scroll limiter for minor scrollings
	 * @param scrollLimit is the line scroll limiter
	 */
	public final void setLineLimit(int scrollLimit)
	{
		if (scrollLimit != -1)
			this.lineLimit = (byte)(scrollLimit);
		else
			this.lineLimit = 0;
	}

	/**
	 * @param width the line width
	 */
	public final void setLineWidth(int width)
	{
		lineWidth = width;
	}

	/**
	 * @param offset - the height divided by the line height to get the line limit
	 */
	public final void setViewHeight(int offset)
	{
		viewHeight = offset;
	}

	/**
	 * @return the starting position of a page
	 */
	public final int getPageStart()
	{
		return pageStart;
	}

	/**
	 * @param fontIndex index of the font to load
	 */
	public final void setFontIndex(byte fontIndex)
	{
		this.loadFont(fontIndex);
	}

	/**
	 * @brief Advance to the next loaded font index (wraps around)
	 */
	public final void nextFont()
	{
		this.loadFont((byte)((AppConstants.fontSize + 1) % fontCount));
	}
	
	/**
	 * @param originX - origin of first line
	 * @param originY - origin of first line
	 */
	public final void setOrigin(int originX, int originY)
	{
		this.originX = originX;
		this.baseLine = originY;
	}
	
	/**
	 * @brief Set the graphics context used for rendering
	 *
	 * @param g Graphics context performing rendering operations
	 */
	public final void setGraphics(Graphics g)
	{
		this.graphics = g;
	}

	/**
	 * @param start - the starting offset to highlight from
	 * @param end - the ending offset for highlighting
	 * @param glyphs - the number of character glyphs to highlight
	 */
	public final void addHighlight(int start, int end, int glyphs)
	{
		// When the 1000-entry table is full, new highlights are ignored, even ones that would
		// replace an existing start.
		if (this.highlightCount >= this.highlights.length - 1)
			return;
		for (int i = 0; i <= this.highlightCount; i++)
		{
			if (this.highlights[i][0] != start)
				continue;
			// A repeat at the same start replaces the entry only if it covers at least as many
			// glyphs.
			if (this.highlights[i][2] <= glyphs)
			{
				this.highlights[i][0] = start;
				this.highlights[i][1] = end;
				this.highlights[i][2] = glyphs;
			}
			
			return;
		}

		this.highlightCount++;
		this.highlights[this.highlightCount][0] = start;
		this.highlights[this.highlightCount][1] = end;
		this.highlights[this.highlightCount][2] = glyphs;
	}

	/**
	 * Search through the highlights for the earliest highlighted area.
	 *
	 * @return The lowest start offset of all highlighted areas.
	 */
	public final int getFirstHighlight()
	{
		// Returned unchanged when there are no highlights, so callers can compare against it as
		// "none".
		int first = 0x98967f;
		
		for (short j = 0; j <= highlightCount; j++)
		{
			if (highlights[j][0] < first)
				first = highlights[j][0];
		}
		return first;
	}

	/**
	 * Get locations of line break markers in a text buffer.
	 *
	 * @return Array of byte offsets marked for line ending
	 */
	public final short[] getBreakPositions()
	{
		short breaks[] = null;
		if (this.breakCount > 0)
		{
			breaks = new short[this.breakCount];
			int k = 0;
			// Counts both break kinds across the whole buffer, which must match breakCount or the
			// array overflows.
			for (int j = 0; j < this.text.length; j++)
			{
				if (this.text[j] == -32 || this.text[j] == -10)
				{
					breaks[k] = (short)(j);
					k++;
				}
			}

		}
		return breaks;
	}

	/**
	 * @return true if the laid out text contains special glyphs (codes 233 to 240)
	 */
	public final boolean hasOverlayMarks()
	{
		return this.overlayMarks;
	}

	/** 
	 * @brief Reset page lock and highlight state
	 */
	public final void resetFlags()
	{
		this.locked = false;
		this.highlightCount = -1;
	}
}
