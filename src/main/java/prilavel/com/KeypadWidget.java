/*
 * Renders an on-screen touch keypad into an offscreen image and maps screen taps back to key
 * codes. setup must run first: it fixes the screen width, picks the mode, builds the image and
 * places it just above the footer. buildImage draws a 3x4 pad in mode 1, otherwise a 12x5 grid
 * whose glyphs come from one of four layout tables chosen by mode and the flipped flag. paint only
 * copies that image to the screen, while keyAt reads the same offsets, cell sizes and tables, and
 * rebuilds and repaints the image itself when the mode or flip key is tapped.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeypadWidget
{
  /**
   * Grid dimensions; buildImage overwrites both for the chosen mode, and drawGrid, drawKeys and
   * keyAt loop or bound-check with them.
   */
  private int rowCount = 5;
  private int columnCount = 12;
  /**
   * Upper limit for the cell height, replaced in the constructor by the title font's line height.
   */
  private int cellSize = 29;
  /**
   * Size of one cell in pixels, computed by buildImage; in the full keypad the height is
   * min(cellWidth, cellSize).
   */
  private int cellWidth;
  private int cellHeight;
  /**
   * Holds the screen width on entry to buildImage and the image width 12*cellWidth+1 after it; the
   * extra pixel holds the rightmost grid line at x = 12*cellWidth.
   */
  private int totalWidth;
  private Porseman host;
  /**
   * Prerendered keypad, redrawn only by buildImage and copied to the screen by paint.
   */
  private Image buffer;
  /**
   * 1 selects the mini pad, 2 layout A and any other value layout B; keyAt toggles it between 2
   * and 0.
   */
  private byte mode = 2;
  /**
   * Mode passed to setup, kept so that keyAt lets the mode key switch layouts only when it was 3.
   */
  private byte requestedMode;
  /**
   * Screen position of the image's top-left corner, shared by paint and keyAt so taps are measured
   * against what is drawn.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  private int imageWidth = 0;
  private int imageHeight = 0;
  /**
   * True while the alternate table is shown; toggled by the key at row 4, columns 0-1, and cleared
   * by setup.
   */
  private boolean flipped = false;
  /**
   * Canvas asked to repaint after keyAt rebuilds the image.
   */
  private Canvas canvas;

  public KeypadWidget(Porseman host)
  {
    this.host = host;
    // The font's line height caps the cell height, e.g. line height 16 on a 240-pixel-wide screen
    // gives 20x16 cells.
    this.cellSize = host.titleFont.lineHeight;
  }

  public final void setup(byte requested, Canvas canvas, boolean flag)
  {
    // Reset before every build because buildImage replaces totalWidth with the image width; a
    // later rebuild from keyAt divides 12*cellWidth+1 by 12 and gets the same cellWidth back, e.g.
    // 241/12 = 20.
    this.totalWidth = Config.screenWidth;
    // Requests 2 and 3 both start in layout A; 3 differs only in enabling the mode key.
    if ((requested == 3) || (requested == 2))
    {
      this.mode = 2;
    }
    else
    {
      this.mode = requested;
    }
    this.requestedMode = requested;
    this.offsetX = 0;
    this.canvas = canvas;
    this.flipped = false;
    buildImage();
    // Computed after buildImage because it needs the new image height; e.g. screen height 320,
    // footer 40 and five 16-pixel rows put the top at y = 200.
    this.offsetY = (Config.screenHeight - Config.footerHeight - this.imageHeight);
  }

  /**
   * Rebuilds the keypad image: a 3x4 pad in mode 1, otherwise the full 12x5 keypad.
   */
  private void buildImage()
  {
      if (mode == 1)
      {
          // ── Mini Keypad ──────────────────────────────────────────
          rowCount    = 4;
          // Mini cells are square at cellSize, independent of screen width, so the image is
          // 3*cellSize by 4*cellSize.
          columnCount = 3;
          cellWidth   = cellSize;
          cellHeight  = cellSize;

          buffer = Image.createImage(cellWidth * columnCount,
                  cellHeight * rowCount);
          Graphics g = buffer.getGraphics();

          // Unlike the full keypad, the grid is drawn before the glyphs and the icon here, and no
          // background fill is made first.
          drawGrid(g);

          drawSpaceBar(g);

          drawKeys(g);

          // ── Delete icon  ────────────────────────────────────────────
          // A left-pointing tag with a white cross, in cell [row=3, col=1].
          {
              // Icon geometry scales with the cell in units of 2/7 width and 1/5 height; a
              // 29-pixel cell gives 8 and 5, so the tag's body is 32x15 from x = 45, reaching into
              // column 2, which shares the key.
              int iconHalfW = 2 * cellWidth / 7;
              int baseX     = 1 * cellWidth;
              int iconHalfH = cellHeight / 5;
              int baseY     = 0 * cellHeight + 3 * cellHeight;

              g.setColor(Config.lineColor);
              g.fillRect(baseX + iconHalfW * 2,
                      baseY + iconHalfH,
                      iconHalfW * 4,
                      iconHalfH * 3);
              g.fillTriangle(baseX + iconHalfW,
                      baseY + iconHalfH * 2 + iconHalfH / 2,
                      baseX + iconHalfW * 2,
                      baseY + iconHalfH,
                      baseX + iconHalfW * 2,
                      baseY + iconHalfH * 4 - 1);
              // The white cross is drawn after the filled tag so it shows on top of it.
              g.setColor(16777215);
              g.drawLine(baseX + iconHalfW * 3,
                      baseY + iconHalfH * 2,
                      baseX + iconHalfW * 5,
                      baseY + iconHalfH * 3);
              g.drawLine(baseX + iconHalfW * 3,
                      baseY + iconHalfH * 3,
                      baseX + iconHalfW * 5,
                      baseY + iconHalfH * 2);
          }

          // imageWidth and imageHeight bound the vertical hit area in keyAt and the placement in
          // setup.
          imageWidth  = buffer.getWidth();
          imageHeight = buffer.getHeight();
      }
      else
      {
          // ── Default Keypad ───────────────────────────────────────
          rowCount    = 5;
          columnCount = 12;

          // Adapt cell size so the keypad fills the available screen width.
          cellWidth  = totalWidth / columnCount;
          // Cell width is the available width divided by 12, truncated; height is capped at
          // cellSize, e.g. width 240 and cellSize 29 give 20x20 cells.
          cellHeight = (cellWidth > cellSize) ? cellSize : cellWidth;

          // The extra pixel column holds the last vertical grid line, which drawGrid places at x =
          // 12*cellWidth; 20-pixel cells give a 241x100 image.
          totalWidth = columnCount * cellWidth + 1;
          int totalHeight = cellHeight * rowCount;
          buffer = Image.createImage(totalWidth, totalHeight);
          Graphics g = buffer.getGraphics();

          /// Fill background.
          g.setColor(Config.backgroundColor);
          g.fillRect(0, 0, totalWidth, rowCount * cellHeight);

          /// Draw the bar in the middle of the bottom row.
          drawSpaceBar(g);

          /// ── Return key (rows 2+3, col 11) ─────────────────────────────────
          // Bent arrow icon on the tall key.
          {
              // The tall key covers rows 2-3 of column 11; both cells carry the same code in every
              // full layout, so a tap on either half returns it. Icon units are 1/6 of the cell
              // width and 1/4 of the cell height.
              int iconHalfW = cellWidth / 6;
              int baseX     = 11 * cellWidth;
              int iconHalfH = (cellHeight << 1) / 8;
              int baseY     = 0 * cellHeight + 2 * cellHeight;

              g.setColor(Config.keyColor);
              g.fillRect((columnCount - 1) * cellWidth,
                      2 * cellHeight,
                      cellWidth,
                      2 * cellHeight);

              // Icon strokes are drawn in black over the key fill.
              g.setColor(0);
              // Vertical stroke of the arrow
              g.fillRect(baseX + iconHalfW * 4,
                      baseY + iconHalfH,
                      iconHalfW,
                      iconHalfH * 4);
              // Horizontal stroke
              g.fillRect(baseX + iconHalfW * 3,
                      baseY + iconHalfH * 5,
                      iconHalfW * 2,
                      iconHalfH);
              // Arrow head
              g.fillTriangle(baseX + iconHalfW,
                      baseY + iconHalfH * 5 + iconHalfH / 2,
                      baseX + iconHalfW * 3,
                      baseY + iconHalfH * 4 + iconHalfH / 2,
                      baseX + iconHalfW * 3,
                      baseY + iconHalfH * 7 - iconHalfH / 2);
          }

          // Glyphs are drawn after the background and return key so they land on top; drawKeys
          // skips the special codes, leaving those cells for the icon keys drawn below.
          drawKeys(g);

          /// ── Flip key (row 4, cols 0+1) ──────────────────────────────────
          // Switches to the alternate layout; highlighted while that layout is active.
          {
              // The fill color reflects the flipped state, so the image must be rebuilt whenever
              // flipped changes.
              g.setColor(flipped ? (Config.activeKeyColor) : (Config.keyColor));

              int flipKeyX = 0;
              int flipKeyRow = 4;

              g.fillRect(
                      flipKeyX,
                      cellHeight << 2,
                      2 * cellWidth,
                      cellHeight);

              byte[] flipLabel = {-92, -106, -103, -104, -119};
              this.host.titleFont.setGraphics(g);
              this.host.titleFont.setBreakLimit(1);
              this.host.titleFont.setLineWidth(cellWidth << 1);
              this.host.titleFont.setText(flipLabel, 0, flipLabel.length);
              // textW is half the spare width of the two-cell key after measuring the label, e.g.
              // a 40-pixel key and a 24-pixel label give 8; it is passed negated as the x base.
              int textW = (2 * cellWidth - this.host.imageUtil.measureText(flipLabel, 0, flipLabel.length)) / 2;
              // Half the absolute gap between the font's line height and the cell height,
              // subtracted from the row's top to give the y base.
              int vOffset = (this.host.titleFont.lineHeight > cellHeight)
                      ? (this.host.titleFont.lineHeight - cellHeight) / 2
                      : (cellHeight - this.host.titleFont.lineHeight) / 2;
              this.host.titleFont.setBase(
                      -textW + flipKeyX,
                      flipKeyRow * cellHeight - vOffset);
              this.host.titleFont.drawText();
          }

          /// ── Mode key (row 4, cols 2+3) ──────────────────────────────────────
          // Switches between the two main layouts; its label depends on the current mode.
          {
              g.setColor(Config.keyColor);
              g.fillRect(
                      2 * cellWidth + 1,
                      cellHeight << 2,
                      2 * cellWidth - 1,
                      cellHeight);

              byte[] modeLabel1 = {119, 124};
              byte[] modeLabel2 = {-124, 123};
              // The label follows the current mode: modeLabel2 while layout A is active,
              // modeLabel1 otherwise, so a toggle in keyAt must rebuild the image.
              byte[] modeLabel = (mode == 2) ? modeLabel2 : modeLabel1;

              this.host.titleFont.setGraphics(g);
              this.host.titleFont.setBreakLimit(1);
              this.host.titleFont.setLineWidth(cellWidth << 1);
              this.host.titleFont.setText(modeLabel, 0, modeLabel.length);

              int textW = (2 * cellWidth - this.host.imageUtil.measureText(modeLabel, 0, modeLabel.length)) / 2;
              int vOffset = (this.host.titleFont.lineHeight > cellHeight)
                      ? (this.host.titleFont.lineHeight - cellHeight) / 2
                      : (cellHeight - this.host.titleFont.lineHeight) / 2;
              this.host.titleFont.setBase(
                      -textW + 2 * cellWidth,
                      4 * cellHeight - vOffset);
              this.host.titleFont.drawText();
          }

          // ── Arrow and delete keys (rows 3+4) ───────────────────────────────────
          {
              int iconHalfW, baseX, iconHalfH, baseY;

              // Up arrow in cell [row=3, col=10], down arrow in cell [row=4, col=10]
              {
                  // Icon units here are 1/5 of the cell width and 1/6 of the cell height; the down
                  // arrow reuses them with baseY one row lower and the triangle's apex below its
                  // shaft instead of above.
                  iconHalfW = cellWidth / 5;
                  baseX     = 10 * cellWidth;
                  iconHalfH = cellHeight / 6;
                  baseY     = 0 * cellHeight + 3 * cellHeight;
                  g.setColor(Config.keyColor);
                  // Key fills for the bottom-row cells from column 9 on and for the up-arrow cell
                  // at row 3, column 10, drawn before the black icons.
                  g.fillRect((columnCount - 3) * cellWidth,
                          4 * cellHeight, 4 * cellWidth, cellHeight);
                  g.fillRect((columnCount - 2) * cellWidth,
                          3 * cellHeight, cellWidth, cellHeight);
                  g.setColor(0);
                  g.fillRect(baseX + iconHalfW * 2,
                          baseY + iconHalfH * 3,
                          iconHalfW,
                          iconHalfH * 2);
                  g.fillTriangle(baseX + iconHalfW * 2 + iconHalfW / 2,
                          baseY + iconHalfH,
                          baseX + iconHalfW * 1,
                          baseY + iconHalfH * 3,
                          baseX + iconHalfW * 4,
                          baseY + iconHalfH * 3);

                  // Same shape mirrored, one row lower
                  baseY = 0 * cellHeight + 4 * cellHeight;
                  g.fillRect(baseX + iconHalfW * 2,
                          baseY + iconHalfH,
                          iconHalfW,
                          iconHalfH * 2);
                  g.fillTriangle(baseX + iconHalfW * 2 + iconHalfW / 2,
                          baseY + iconHalfH * 5,
                          baseX + iconHalfW * 1,
                          baseY + iconHalfH * 3,
                          baseX + iconHalfW * 4,
                          baseY + iconHalfH * 3);
              }

              // Left arrow in cell [row=4, col=9], right arrow in cell [row=4, col=11]
              {
                  baseY = 0 * cellHeight + 4 * cellHeight;
                  // Left and right arrows switch to units of 1/6 width and 1/5 height and keep the
                  // black color set above.
                  iconHalfW = cellWidth / 6;
                  baseX = 9 * cellWidth;
                  iconHalfH = cellHeight / 5;
                  g.fillRect(baseX + iconHalfW * 3,
                          baseY + iconHalfH * 2,
                          iconHalfW << 1,
                          iconHalfH);
                  g.fillTriangle(baseX + iconHalfW,
                          baseY + iconHalfH * 2 + iconHalfH / 2,
                          baseX + iconHalfW * 3,
                          baseY + iconHalfH * 1,
                          baseX + iconHalfW * 3,
                          baseY + iconHalfH * 4);

                  // Right arrow
                  baseX = 11 * cellWidth;
                  // The right arrow mirrors the left: shaft starts one unit into column 11 and the
                  // apex sits at five units.
                  g.fillRect(baseX + iconHalfW,
                          baseY + iconHalfH * 2,
                          iconHalfW << 1,
                          iconHalfH);
                  g.fillTriangle(baseX + iconHalfW * 5,
                          baseY + iconHalfH * 2 + iconHalfH / 2,
                          baseX + iconHalfW * 3,
                          baseY + iconHalfH * 1,
                          baseX + iconHalfW * 3,
                          baseY + iconHalfH * 4);
              }

              // Delete icon on the key at [row=4, cols 7+8]
              {
                  // The same tag shape as the mini pad's delete icon, here in black on the
                  // two-cell key at columns 7-8.
                  iconHalfW = 2 * cellWidth / 7;
                  baseX     = 7 * cellWidth;
                  iconHalfH = cellHeight / 5;
                  baseY     = 0 * cellHeight + 4 * cellHeight;
                  g.setColor(Config.keyColor);
                  g.fillRect((columnCount - 5) * cellWidth,
                          4 * cellHeight,
                          2 * cellWidth,
                          cellHeight);
                  g.setColor(0);
                  g.fillRect(baseX + iconHalfW * 2,
                          baseY + iconHalfH,
                          iconHalfW * 4,
                          iconHalfH * 3);
                  g.fillTriangle(baseX + iconHalfW,
                          baseY + iconHalfH * 2 + iconHalfH / 2,
                          baseX + iconHalfW * 2,
                          baseY + iconHalfH,
                          baseX + iconHalfW * 2,
                          baseY + iconHalfH * 4 - 1);
                  g.setColor(16777215);
                  g.drawLine(baseX + iconHalfW * 3,
                          baseY + iconHalfH * 2,
                          baseX + iconHalfW * 5,
                          baseY + iconHalfH * 3);
                  g.drawLine(baseX + iconHalfW * 3,
                          baseY + iconHalfH * 3,
                          baseX + iconHalfW * 5,
                          baseY + iconHalfH * 2);
              }
          }

          // Final grid lines over everything
          drawGrid(g);

          // Recorded after drawing; keyAt takes the vertical bound from imageHeight, while its
          // horizontal bound uses columnCount*cellWidth, leaving the extra pixel column outside.
          this.imageWidth  = buffer.getWidth();
          this.imageHeight = buffer.getHeight();
      }
  }

  public final void paint(Graphics g)
  {
    // MIDP treats anchor 0 as top-left, so offsetX and offsetY name the image's top-left corner.
    g.drawImage(this.buffer, this.offsetX, this.offsetY, 0);
  }

  /**
   * Draws the grid lines between keypad cells.
   */
  private void drawGrid(Graphics g)
  {
	  	// startX and startY are running positions; startY steps by cellHeight for each horizontal
	  	// line, then startX is reused for the vertical ones.
	  	int startX = 0;
	  	int startY = 0;
      g.setColor(Config.lineColor);
	  	int i;
      for (i = 0; i <= this.rowCount; i++)
      {
	      if (this.mode != 1)
	      {
	        // Row boundary 3 stops at column 11 so the tall return key spanning rows 2-3 is not
	        // split.
	        if (i == 3)
	        {
	          g.drawLine(startX, startY, 11 * this.cellWidth, startY);
	        }
	        else if (i == this.rowCount)
	        {
	          // The last boundary falls at the image height, one past the last pixel row, so it is
	          // drawn one pixel higher.
	          g.drawLine(startX, startY - 1, this.totalWidth, startY - 1);
	        }
	        else
	        {
	          g.drawLine(startX, startY, this.totalWidth, startY);
	        }
	      }
	      else
	      {
	          g.drawLine(startX, startY, this.totalWidth, startY);
	      }
	      startY += this.cellHeight;
      }
      for (i = 0; i <= this.columnCount; i++)
      {
        if (this.mode == 1)
        {
	        // In the mini pad, boundary 2 stops above the last row so the delete key spans columns
	        // 1-2.
	        if (i == 2)
	        {
	          g.drawLine(startX, 0, startX, this.cellHeight * this.rowCount - this.cellHeight);
	        }
	        else if (i == this.columnCount)
	        {
	          // The rightmost line moves one pixel left because x = 3*cellWidth lies outside the
	          // mini image.
	          g.drawLine(startX - 1, 0, startX - 1, this.cellHeight * this.rowCount);
	        }
	        else
	        {
	          g.drawLine(startX, 0, startX, this.cellHeight * this.rowCount);
	        }
        }
        else if ((i == 1) || (i == 3) || (i == 5) || (i == 6) || (i == 8))
        {
          // Boundaries 1, 3, 5, 6 and 8 stop above row 4, merging the bottom-row keys at columns
          // 0-1, 2-3, 4-6 and 7-8 while columns 9, 10 and 11 keep their separators.
          g.drawLine(startX, 0, startX, this.cellHeight * this.rowCount - this.cellHeight);
        }
        else
        {
          g.drawLine(startX, 0, startX, this.cellHeight * this.rowCount);
        }
        startX += this.cellWidth;
      }
  }

  /**
   * Draws the bar in the bottom row, starting half a cell into column 4.
   */
  private void drawSpaceBar(Graphics g)
  {
    int iconHalfW = 0;
    int itemRow = 4;
    int itemCol = 4;
    // The x offset reduces to half a cell, so the 2-cell bar runs from 4.5 to 6.5 cells, centered
    // in the space key over columns 4-6; 20-pixel cells give x = 90..130.
    int baseX = iconHalfW + itemCol * this.cellWidth + (3 * this.cellWidth - 2 * this.cellWidth) / 2;
    // The bar is 10 pixels tall and vertically centered in row 4; 20-pixel rows give y = 85.
    int baseY = iconHalfW + itemRow * this.cellHeight + (this.cellHeight - 10) / 2;
    g.setColor(Config.lineColor);
    g.fillRect(baseX, baseY, 2 * this.cellWidth, 10);
    // A second fill in the background color, 3 pixels higher and inset 3 on each side, erases the
    // bar's top and leaves a 3-pixel bracket open at the top.
    g.setColor(Config.backgroundColor);
    g.fillRect(baseX + 3, baseY - 3, 2 * this.cellWidth - 6, 10);
  }

  /**
   * Depending on mode and flipped state, selects the appropriate key
   * layout (A / B / Mini) and renders each key's glyph.
   */
  private void drawKeys(Graphics g)
  {
    // The font is set to a single line no wider than one cell, enough for the one-glyph labels.
    this.host.titleFont.setGraphics(g);
    this.host.titleFont.setBreakLimit(1);
    this.host.titleFont.setLineWidth(this.cellWidth);
    short[][] keyLayout;
    // The table is chosen as in keyAt: A for mode 2, mini for mode 1, B otherwise, then the
    // flipped table when flipped is set; both methods must make the same choice or taps return
    // codes other than the glyphs drawn.
    keyLayout = this.mode == 2 ? getKeyLayoutA() : getKeyLayoutB();
    if (this.mode == 1) {
        keyLayout = getKeyLayoutMini();
    }
    // The y base for row 0 centers the font's line height in the cell; 20-pixel cells and a
    // 16-pixel line give 2.
    int startY = this.cellHeight / 2 - this.host.titleFont.lineHeight / 2;
    if (flipped) {
      keyLayout = (this.mode == 2 ? getKeyLayoutAFlipped() : getKeyLayoutBFlipped());
    }
    // The x base starts half a cell left of each row and steps by cellWidth; each glyph's base
    // adds half its measured width.
    int startX = -this.cellWidth / 2;
    for (int i = 0; i < this.rowCount; i++)
    {
      for (int j = 0; j < this.columnCount; j++)
      {
        byte[] glyph = new byte[1];
        short key = keyLayout[i][j];
        // Special keys are drawn as icons or left blank, so no glyph is printed for them.
        if ((key != 301) && (key != 302) && (key != -8) && (key != -3) && (key != -4) && (key != -1) && (key != -2) && (key != -32) && (key != -33) && (key != 300))
        {
          // The code is narrowed to one byte, which the font draws as a single glyph.
          glyph[0] = (byte)key;
          this.host.titleFont.setText(glyph, 0, glyph.length);
          int centerOffset = this.host.imageUtil.measureText(glyph, 0, glyph.length) / 2;
          this.host.titleFont.setBase(startX + centerOffset, startY);
          this.host.titleFont.drawText();
        }
        startX += this.cellWidth;
      }
      startY += this.cellHeight;
      startX = -this.cellWidth / 2;
    }
  }

  /**
   * Values are the key codes keyAt returns; row 4 is identical in all four full layouts, so the
   * bottom-row keys keep their codes in every layout.
   */
  private static short[][] getKeyLayoutA()
  {
    return new short[][] {
      {-74, -73, -72, -71, -70, -69, -68, -67, -66, -75, -52, -45},
      {74, 70, 42, 96, 93, 89, 85, 28, 56, 52, 7, 48},
      {67, 65, 30, 35, 108, 0, 4, 23, 20, 100, 104, -32},
      {82, 78, 61, 12, 59, 10, 116, 26, 63, 38, -1, -32},
      {301, 301, 302, 302, -33, -33, -33, -8, -8, -3, -2, -4} };
  }

  /**
   * 300 marks cells with no glyph; keyAt returns it for them just as for taps outside the keypad.
   */
  private static short[][] getKeyLayoutAFlipped()
  {
    return new short[][] {
      {-65, -41, -63, -62, -61, 300, -60, -56, -58, -57, -37, -55},
      {300, 300, 300, -46, -44, 300, -54, -29, -40, -38, 300, 300, 300},
      {300, 300, 300, 300, 300, 34, 300, 300, -59, -48, -64, -32},
      {300, 300, 300, 300, -25, -27, 115, -31, -51, -43, -1, -32},
      {301, 301, 302, 302, -33, -33, -33, -8, -8, -3, -2, -4} };
  }

  private static short[][] getKeyLayoutB()
  {
    return new short[][] {
      {-84, -83, -82, -81, -80, -79, -78, -77, -76, -75, -52, -45},
      {-95, -89, -107, -94, -92, -87, -91, -103, -97, -96, -40, -38},
      {-111, -93, -108, -106, -105, -104, -102, -101, -100, -47, -59, -32},
      {-86, -88, -109, -90, -110, -98, -99, -53, -51, -50, -1, -32},
      {301, 301, 302, 302, -33, -33, -33, -8, -8, -3, -2, -4} };
  }

  private static short[][] getKeyLayoutBFlipped()
  {
    return new short[][] {
      {-65, -41, -63, -62, -61, 300, -60, -56, -58, -57, -37, -55},
      {-121, -115, 123, -120, -118, -113, -117, 127, -123, -122, -36, -35},
      {119, -119, 122, 124, 125, 126, -128, -127, -126, -48, -64, -32},
      {-112, -114, 121, -116, 120, -124, -125, -46, -44, -42, -1, -32},
      {301, 301, 302, 302, -33, -33, -33, -8, -8, -3, -2, -4} };
  }

  /**
   * keyAt shifts mini codes by +123 except -8, so -74 returns 49 and -75 returns 48.
   */
  private static short[][] getKeyLayoutMini()
  {
    return new short[][] {
      {-74, -73, -72},
      {-71, -70, -69},
      {-68, -67, -66},
      {-75, -8, -8} };
  }

  /**
   * Hit-test: returns the key code at the given screen coordinates,
   * or 300 when they lie outside the keypad.
   */
  public final short keyAt(int x, int y)
  {
    int col, row;
    short[][] layout;

    // The keypad's left and top edges and the grid line right of the last column lie outside.
    if ((x <= this.offsetX) || (x > this.offsetX + this.columnCount * this.cellWidth) || (y <= this.offsetY) || (y > this.offsetY + this.imageHeight))
    {
      return 300;
    }
    // A coordinate exactly on a cell boundary counts as the cell before it.
    col = (x - this.offsetX) % this.cellWidth == 0 ? (x - this.offsetX) / this.cellWidth - 1 : (x - this.offsetX) / this.cellWidth;
    // E.g. offsetY 200 and 20-pixel rows: y = 220 gives row 0, y = 221 row 1 and y = 300 row 4;
    // columns follow the same rule, so x = offsetX + 12*cellWidth still maps to column 11.
    row = (y - this.offsetY) % this.cellHeight == 0 ? (y - this.offsetY) / this.cellHeight - 1 : (y - this.offsetY) / this.cellHeight;
    layout = null;
    // The mode key acts only when setup received 3: it toggles between layout A (2) and layout B
    // (0), rebuilds so the glyphs and label change, and returns 302. Otherwise the tap falls
    // through to the table lookup, which yields 302 there too.
    if ((this.requestedMode == 3) && (row == 4) && ((col == 2) || (col == 3)))
    {
      this.mode = (byte)(this.mode == 2 ? 0 : 2);
      buildImage();
      this.canvas.repaint();
      return 302;
    }
    else if ((row == 4) && ((col == 0) || (col == 1)))
    {
      // The flip key works in every full-keypad mode; rebuilding redraws its highlight and the
      // glyphs.
      this.flipped = (!this.flipped);
      buildImage();
      this.canvas.repaint();
      return 301;
    }
    else
    {
      layout = this.mode == 2 ? getKeyLayoutA() : getKeyLayoutB();
      if (this.mode == 1) {
    	  layout = getKeyLayoutMini();
      }
    } 
    // The flipped table overrides the mini one as well, matching the order in drawKeys.
    if (this.flipped) {
      layout = (this.mode == 2 ? getKeyLayoutAFlipped() : getKeyLayoutBFlipped());
    }
      // The shifted mini codes stay within byte range, e.g. -66 gives 57.
      if (this.mode == 1 && layout[row][col] != -8) {
          return (byte) (layout[row][col] + 123);
      } else {
          return layout[row][col];
      }
  }

  /**
   * Reports the current mode, which keyAt may have changed since setup.
   */
  public final byte getMode()
  {
    return this.mode;
  }

  /**
   * Same height setup used to place the keypad above the footer.
   */
  public final int getImageHeight()
  {
    return this.imageHeight;
  }

  public final void setOffsetX(int x)
  {
    this.offsetX = x;
  }

  /**
   * Overrides the position from setup; keyAt reads the same offset, so hit-testing moves with the
   * image.
   */
  public final void setOffsetY(int y)
  {
    this.offsetY = y;
  }
}
