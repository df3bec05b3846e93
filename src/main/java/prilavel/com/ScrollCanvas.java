/*
 * Lays out and paints a list of one-line rows on a Canvas, taken either from byte-text rows or
 * from rows of int codes that are turned into text as they are drawn. layoutList or layoutPaged
 * runs first: it fixes the view box, picks scroll mode (a side Scrollbar) or paged mode (marker
 * images that show position), and builds the highlight bar whose height sets rowHeight.
 * setTextRows or setCodeRows then count items and visible rows, and the movement methods update
 * selectedIndex, topIndex and cursorRow together. paintRows draws the window of rows and starts a
 * ScrollTask on the shared Timer when the selected row is too wide. drawScrollingText redraws that
 * row at the task's current offset.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollCanvas {
	private FontRenderer textFont;
    private Scrollbar scrollBar;
    private Timer timer;
    private ScrollTask scrollTask;
    private Porseman host;
    private Canvas canvas;
    /**
     * Highlight bar for the selected row, built by buildRowImage at innerWidth by rowHeight.
     */
    private Image rowBuffer = null;
    /**
     * Two position markers: index 0 marks the current item or group and index 1 marks the others.
     * The size of index 0 sets the paged cell size.
     */
    private Image[] pageMarkers = null;
    /**
     * The value 0xffffffff for either color makes paintRows skip that fill or that outline.
     */
    private int backgroundColor = AppConstants.listBackground, borderColor = AppConstants.listBorder;
    private short left, 
    				top, 
    				viewWidth, 
    				viewHeight,             
					padding,
					innerWidth,
					rowHeight;
    /**
     * Size of one marker cell: 4 by 0 in scroll mode, and marker size plus 4 in paged mode.
     * pageCellWidth is reserved left of the text and pageCellHeight below the rows.
     */
    private byte pageCellWidth = 0x04,
					pageCellHeight = 0x00;
    /**
     * The movement methods keep cursorRow, the highlighted row within the window, equal to
     * selectedIndex minus topIndex. After recalcLayout, visibleCount is at most itemCount.
     */
    private short itemCount = 0,  // = 0
    				topIndex = 0,  // = 0
    				visibleCount = 0,
    				cursorRow = 0,  // = 0
    				selectedIndex = 0;  // = 0
    /**
     * In paged mode pageColumns is the number of items per group (cells that fit the view height,
     * capped at itemCount), and pageRows is the number of groups, rounded up.
     */
    private byte pageColumns = 0, pageRows = 0;
    /**
     * Sum of all prefix lengths, used to size the text of each code row.
     */
    private short totalLength = 0;  // = 0
    /**
     * setTextRows and setCodeRows each clear the other array, so only one is set at a time.
     */
    private byte[][] textRows = null;  // = null
    private int[][] codeRows = null;  // = null
    private byte[][] rowPrefixes = null;  // = null
  /**
   * Action fired flag
   */
    private boolean actionFired = false;
  /**
   * Scrollable enabled flag
   */  
  private boolean scrollEnabled = true;
    /**
     * When either setter turns its mode on, it also turns the other mode off.
     */
    private boolean scrollMode = false;
    private boolean pagedMode = false;
    /**
     * Held by saveScrollState until restoreScrollState uses it: savedOffset keeps the task's
     * maximum offset and savedIndex its current offset.
     */
    private byte[] savedText = null;
    private int savedOffset = 0, savedIndex = 0;
    private Image[] checkImages = null;
    /**
     * Checked state per text row, parallel to textRows, allocated by setTextRows when checkable.
     */
    private boolean[] checked;
    private boolean checkable = true;

    /**
     * The font and the scrollbar are the host's own objects, not copies. The Timer runs this
     * list's scroll tasks. sizeMode 2 selects the other marker set.
     */
    public ScrollCanvas(Porseman host) {
    	this.host = host;
        this.textFont = this.host.titleFont;
        this.scrollBar = this.host.scrollbar;
        this.timer = new Timer();
        this.pageMarkers = AppConstants.sizeMode == 2 ? this.host.imageUtil.loadImageParts("/mth.cn/mth.bltb", 2, true) : this.host.imageUtil.loadImageParts("/mth.cn/mth.blt", 2, true);
    }

    /**
     * Turning scroll mode on resets the cell to 4 by 0, so no marker strip is reserved below the
     * rows. Turning it off changes nothing else.
     */
    private void setScrollMode(boolean mode) {
        this.scrollMode = mode;
        if (mode) {
            this.pageCellWidth = 4;
            this.pageCellHeight = 0;
            this.pagedMode = false;
        }
    }

    /**
     * Needs pageMarkers loaded. The cell is the marker size plus a 4-pixel gap, so a 6 by 6 marker
     * gives 10 by 10 cells.
     */
    private void setPagedMode(boolean paged) {
        this.pagedMode = paged;
        if (paged) {
            this.pageCellWidth = (byte) (this.pageMarkers[0].getWidth() + 4);
            this.pageCellHeight = (byte) (this.pageMarkers[0].getHeight() + 4);
            this.scrollMode = false;
        }
    }

    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public final void setBorderColor(int color) {
        this.borderColor = color;
    }
  
  /**
   * Insets the given box by 4 on every side. The mode must be set before viewHeight reads
   * pageCellHeight and before buildRowImage reads the mode and viewWidth. clearRows must run
   * before visibleCount is set, because it zeroes it. Example: x 0, y 20, width 120, height 100
   * gives left 4, top 24, viewWidth 112, viewHeight 92.
   */
  public final void layoutList(Canvas canvas, short x, short y, short width, short height, boolean flag1, boolean flag2, boolean flag3){
    // With checkable false, buildRowImage loads no check images and setTextRows allocates no
    // checked array.
    this.checkable = false;
    this.canvas = canvas;
    this.setScrollMode(true);
    this.setPagedMode(false);
    this.left = (short)(x + 4);
    this.top = (short)(y + 4);
    this.viewWidth = (short)(width - 8);
    this.viewHeight = (short)(height - (this.pageCellHeight + 8));
    this.buildRowImage();
    this.clearRows();
    this.scrollBar.setFillColor(AppConstants.scrollbarColor);
    // The scrollbar starts at the list's top-left corner, pageCellWidth wide and as tall as the
    // rows area.
    this.scrollBar.resetBorder(false);
    this.scrollBar.setOffset(this.left, this.top);
    this.scrollBar.setBarSize(this.pageCellWidth, this.viewHeight);
    this.visibleCount = (short)(height / this.rowHeight);
	}

    /**
     * Centres a box sized for the given number of rows in the screen area between header and
     * footer. viewWidth is the screen width minus both side margins in sizeMode 0, otherwise seven
     * ninths of the screen. Example: width 240 gives 186, left (240-186)/2+4 = 31, then viewWidth
     * 178.
     */
    public final void layoutPaged(Canvas canvas, int rows, boolean flag1, boolean flag2, boolean flag3) {
        this.checkable = false;
    	this.canvas = canvas;		
		this.viewWidth = AppConstants.sizeMode == 0 ? (short)(AppConstants.screenWidth - (AppConstants.sideMargin << 1)) : (short)(AppConstants.screenWidth * 7 / 9);
		this.left = (short)(AppConstants.screenWidth - this.viewWidth);
		this.left = (short)(this.left / 2);
		this.left += 4;
		this.viewWidth -= 8;
		// Paged mode must be set before chromeHeight, so that pageCellHeight comes from the marker
		// image.
		this.setScrollMode(false);
		this.setPagedMode(true);
		short chromeHeight = (short)(this.pageCellHeight + 8);
		this.buildRowImage();
		// Each row gets rowHeight plus 5, and the marker strip and insets are added, capped at the
		// free height. Example: 3 rows of 20 with 10-pixel cells give 3*25+18 = 93.
		int rowSpan = this.rowHeight + 5;
		int maxBottom = AppConstants.screenHeight - (AppConstants.headerHeight + AppConstants.footerHeight + 10);
		this.viewHeight = (short)(rows * rowSpan + chromeHeight > maxBottom ? maxBottom : rows * rowSpan + chromeHeight);
        // Centres that box between header and footer, then moves it in by the 4-pixel inset.
        this.top = (short)((AppConstants.screenHeight - (AppConstants.headerHeight + AppConstants.footerHeight) - this.viewHeight));
        this.top = (short)(this.top / 2);
        this.top += AppConstants.headerHeight;
		this.top += 4;
		// Removing the chrome leaves the rows area, and the marker strip is drawn just below it at
		// top+viewHeight. In the example, 93-18 = 75 gives visibleCount 75/20 = 3.
		this.viewHeight -= chromeHeight;
		this.clearRows();
		this.visibleCount = (short)(this.viewHeight / this.rowHeight);
  }

    /**
     * getCodeRowText puts prefix i before the number of code i, so a code row may hold at most as
     * many codes as there are prefixes.
     */
    public final void setRowPrefixes(byte[][] prefixes) {
        this.rowPrefixes = prefixes;
        this.totalLength = 0;
        for (int rowIndex = 0; rowIndex < this.rowPrefixes.length; rowIndex++) {
            totalLength += this.rowPrefixes[rowIndex].length;
        }
    }

    /**
     * Stopping the running scroll task first keeps it from animating a row of the old content. The
     * method then recounts the rows and resyncs the scrollbar.
     */
    public final void setCodeRows(int[][] rows) {
        this.codeRows = rows;
        this.textRows = null;
        this.cancelScrollTask();
        this.recalcLayout();
        this.refreshScrollbar();
    }

  public final void setTextRows(byte[][] rows) {
    textRows = rows;
    codeRows = null;
    // The array is created only when absent, so a later call keeps the earlier flags and the
    // earlier length.
    if(checkable && checked == null) {
      checked = new boolean[rows.length];
      for(int i = 0; i < rows.length; i++)
        checked[i] = false;
    }
    cancelScrollTask();
    recalcLayout();
    refreshScrollbar();
  }
  
  /**
   * Cleared by drawScrollingText and set through markActionFired.
   */
  public final boolean isActionFired(){
    return actionFired;
  }
  
  /**
   * Does nothing unless a ScrollTask exists. It redraws the highlight at cursorRow, then draws the
   * task's text clipped between the bar's end caps and shifted by the task's current offset.
   */
  public final void drawScrollingText(Graphics graphics){
    if(scrollTask == null) return;
      int y = top + (cursorRow * rowHeight);
      // Each redraw clears the flag that markActionFired sets.
      actionFired = false;
      int textLeft = this.left + 4;
      // Both layouts turn on one of the modes, so the text column starts past the marker cell.
      if(!scrollMode && !pagedMode) {
      } else {
          textLeft += this.pageCellWidth;
      }
      graphics.drawImage(rowBuffer, textLeft,
              y + ((rowHeight - rowBuffer.getHeight()) / 2), 0);
     textLeft += this.padding;
     // The clip keeps the moving text inside the space between the end caps. It is reset to the
     // full screen at the end so later drawing is not cut.
     graphics.clipRect(textLeft, top, innerWidth - (padding << 1), viewHeight);

     textFont.setGraphics(graphics);
     textFont.setLineWidth(innerWidth - 2 * padding);
     
     textFont.setText(ScrollTask.getPattern(scrollTask), 0, ScrollTask.getPattern(scrollTask).length);
     
     // When a mode is on, both branches give the same start: left + 4 + pageCellWidth + padding,
     // plus the scroll offset.
     if(AppConstants.rightToLeft)
        textFont.setBase(textLeft + ScrollTask.getOffset(scrollTask), y + ((rowHeight - textFont.lineHeight) / 2));
      else
        textFont.setBase(left + pageCellWidth + 4 + padding + ScrollTask.getOffset(scrollTask), y + ((rowHeight - textFont.lineHeight) / 2));
      
     textFont.drawText();
     graphics.setClip(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
  }
  
  /**
   * Draws the panel, the highlight, the window of rows, then either the scrollbar or the paged
   * markers. Each call stops any scroll task and may start a fresh one for the selected row, so
   * scrolling begins again from offset 0 on every repaint.
   */
  public final void paintRows(Graphics canvas) {
        byte[] textBytes;
        int rowCount = textRows != null ? textRows.length : 0;
        int codeCount = codeRows != null ? codeRows.length : 0;

        // An empty list draws nothing, not even the background.
        if (rowCount == 0 && codeCount == 0) {
            return;
        }

        if (backgroundColor != 0xffffffff) {
            // The background covers the same box getBounds returns: the view plus the 4-pixel
            // inset and the marker strip.
            int bgX = left - 4;
            int bgY = top - 4;
            int bgWidth = viewWidth + 8;
            int bgHeight = viewHeight + pageCellHeight + 8;

            canvas.setColor(this.backgroundColor);
            canvas.fillRoundRect(bgX, bgY, bgWidth, bgHeight, 10, 10);
            if (this.borderColor != 0xffffffff) {
                canvas.setColor(this.borderColor);
                canvas.setStrokeStyle(Graphics.SOLID);
                canvas.drawRoundRect(bgX + 2, bgY + 2, bgWidth - 5, bgHeight - 5, 8, 8);
            }
        }

        int markerX;
        int barX;
        markerX = this.left + 4;
        if (!scrollMode && !pagedMode) {
            barX = markerX;
        } else {
            barX = markerX + this.pageCellWidth;
        }
        // The highlight is placed at cursorRow and centred vertically when the bar is shorter than
        // rowHeight.
        canvas.drawImage(this.rowBuffer, barX,
                this.top + ((this.cursorRow * this.rowHeight) + ((this.rowHeight - this.rowBuffer.getHeight()) / 2)), 0);

        textFont.setGraphics(canvas);
        textFont.setLineWidth(innerWidth - 2 * padding);
        // A break limit of 1 keeps each row to a single line.
        textFont.setBreakLimit(1);
        this.cancelScrollTask();
        
      canvas.clipRect(barX + this.padding, this.top, this.innerWidth - (this.padding << 1), this.viewHeight);
        
        // Reads indices topIndex to topIndex+visibleCount-1, so the window must lie inside the
        // rows.
        for(int rowIndex = this.topIndex; rowIndex < this.topIndex + this.visibleCount; rowIndex++) {
            if (this.textRows != null) {
                textBytes = this.textRows[rowIndex];
            } else {
                // Code rows are rebuilt into text on every paint, which calls the host's
                // dataReader for each visible row.
                textBytes = getCodeRowText(this.codeRows[rowIndex]);
            }
            int offset = 0;
            short lineLength = this.host.imageUtil.measureText(textBytes, offset, textBytes.length - offset);

            // Only the selected row scrolls, and only when its measured width exceeds innerWidth
            // minus both paddings. The task is scheduled after 500 ms with a 100 ms period, with
            // lineLength as its maximum offset.
            if (rowIndex == this.selectedIndex && this.scrollEnabled
                    && lineLength > this.innerWidth - (this.padding << 1)) {
                this.startScrollTask();
                ScrollTask.setPattern(this.scrollTask, textBytes);
                ScrollTask.setOffset(this.scrollTask, offset);
                ScrollTask.setMaxOffset(this.scrollTask, lineLength);
                this.timer.schedule(this.scrollTask, 500, 100);
            }

            if (AppConstants.rightToLeft) {
                canvas.setColor(0);
                if (this.checkable) {
                    // The check box sits right of the highlight bar, outside the text clip, so the
                    // clip is widened to the screen and then narrowed again. Image 1 is always
                    // drawn, and image 0 is drawn over it for checked rows.
                    canvas.setClip(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
                    canvas.drawImage(checkImages[1], barX + rowBuffer.getWidth() + 3,
                            this.top + ((rowIndex - this.topIndex) * this.rowHeight) + (this.rowBuffer.getHeight() / 2) - 5, 0);
                    if (this.checked[rowIndex]) {
                        canvas.drawImage(checkImages[0], barX + this.rowBuffer.getWidth() + 3,
                              this.top + ((rowIndex - this.topIndex) * this.rowHeight) + (this.rowBuffer.getHeight() / 2) - 5, 0);
                    }
                    canvas.clipRect(barX + this.padding, this.top, this.innerWidth - (this.padding << 1), this.viewHeight);
                }
               // The text starts at barX + padding. The left-to-right branch computes the same x
               // from left when a mode is on.
               textFont.setBase(this.padding + barX, this.top + ((rowIndex - this.topIndex) * this.rowHeight) + ((this.rowHeight - this.textFont.lineHeight) / 2));
            } else {
                if (this.checkable) {
                    canvas.setClip(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
                    canvas.drawImage(checkImages[1], barX + rowBuffer.getWidth() + 3,
                            this.top + ((rowIndex - this.topIndex) * this.rowHeight) + (this.rowBuffer.getHeight() / 2) - 5, 0);
                    if (this.checked[rowIndex]) {
                        canvas.drawImage(checkImages[0], barX + this.rowBuffer.getWidth() + 3,
                              this.top + ((rowIndex - this.topIndex) * this.rowHeight) + (this.rowBuffer.getHeight() / 2) - 5, 0);
                    }
                    canvas.clipRect(barX + this.padding, this.top, this.innerWidth - (this.padding << 1), this.viewHeight);
                }
                textFont.setBase(this.left + this.pageCellWidth + 4 + this.padding,  this.top + ((rowIndex - this.topIndex) * this.rowHeight) + ((this.rowHeight - this.textFont.lineHeight) / 2));
            }
            textFont.setText(textBytes, offset, textBytes.length - offset);
            textFont.drawText();
        }
        // The clip is reset so that the scrollbar and markers, which lie outside the text area,
        // are not cut.
        canvas.setClip(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
        byte hCol;
        // Scroll mode finishes with the scrollbar. Paged mode draws two strips of markers instead.
        if (scrollMode) {
            this.scrollBar.paint(canvas);
            return;
        } else if (pagedMode) {
            byte remainder;
            hCol = 0;
            int vRow = 0;
            int cellsInCol = 0;

            // Works out hCol, the group holding selectedIndex, and vRow, its place in that group,
            // which equal selectedIndex / pageColumns and selectedIndex % pageColumns. Example: 7
            // items, 3 per group, selectedIndex 6 gives 7 % 3 = 1, hCol = 7/3 - 1 + 1 = 2, vRow 0,
            // cellsInCol 7 - 6 = 1. selectedIndex 5 gives 6 % 3 = 0, so hCol stays 1, vRow is 2
            // and cellsInCol is capped at 3.
            if (this.pageColumns > 0) {
                remainder = (byte) ((this.selectedIndex + 1) % this.pageColumns);
                hCol = (byte) (((this.selectedIndex + 1) / this.pageColumns) - 1);
                if (remainder != 0) {
                    hCol += 1;
                } else {
                    remainder = this.pageColumns;
                }
                vRow = remainder - 1;
                cellsInCol = this.itemCount - (hCol * this.pageColumns);
                if (cellsInCol > this.pageColumns) {
                    cellsInCol = this.pageColumns;
                }
            }
            // The horizontal strip is centred across the width using pageRows. The vertical strip
            // is centred down the rows area using cellsInCol.
            int startX = this.left + ((this.viewWidth - (this.pageRows * this.pageCellWidth)) / 2);
            int startY = this.top + ((this.viewHeight - (cellsInCol * this.pageCellHeight)) / 2);
            // One marker per item of the current group, at the left edge; the selected item's
            // marker uses image 0.
            for(int colIndex = 0; colIndex < cellsInCol; colIndex++) {
                if (colIndex == vRow) {
                    canvas.drawImage(this.pageMarkers[0], this.left, startY + (this.pageCellHeight * colIndex), 0);
                } else {
                    canvas.drawImage(this.pageMarkers[1], this.left, startY + (this.pageCellHeight * colIndex), 0);
                }
            }
            // One marker per group, on the strip below the rows; the current group's marker uses
            // image 0.
            for(int rowIndex = 0; rowIndex < this.pageRows; rowIndex++) {
                if (rowIndex == hCol) {
                    canvas.drawImage(this.pageMarkers[0], startX + (this.pageCellWidth * rowIndex), this.top + this.viewHeight, 0);
                } else {
                    canvas.drawImage(this.pageMarkers[1], startX + (this.pageCellWidth * rowIndex), this.top + this.viewHeight, 0);
                }
            }
        }
    }

    // Builds the row text: each prefix followed by its number, then the title and the text of the first code.
    private byte[] getCodeRowText(int[] codes) {
        // Only codes[0] supplies the title and the text; the later codes add only their numbers.
        int codeCount = codes.length;
        int codeLength = 0;
        byte[] suraName = this.host.imageUtil.getTitle(codes[0]);
        this.host.dataReader.load(codes[0]);
        byte[] ayaText = this.host.dataReader.getText();
        // Space is reserved by decimal digit count, so numberToBytes must return one byte per
        // digit for the copies below to fit. For example, codes 12 and 7 reserve 3 bytes.
        for(int i = 0; i < codeCount; i++) {
            codeLength += Integer.toString(codes[i]).length();
        }
        byte[] marker = new byte[] {(byte) 204, (byte) 223, (byte) 106, (byte) 13, (byte) 26, (byte) 28, (byte) 223, (byte) 208, (byte) 223};
        byte[] extra = new byte[] {(byte) 204, (byte) 223, (byte) 24, (byte) 22, (byte) 1, (byte) 32, (byte) 113, (byte) 223, (byte) 208, (byte) 223};
        // totalLength covers every prefix in rowPrefixes. When a row has fewer codes than
        // prefixes, the unwritten bytes at the end stay zero.
        byte[] result = new byte[codeLength + this.totalLength + suraName.length + marker.length + ayaText.length + extra.length];
        int writePos = 0;
        for(int fileIdx = 0; fileIdx < codeCount; fileIdx++) {
            byte[] img = ImageUtil.numberToBytes(codes[fileIdx]);
            int prefixLen = this.rowPrefixes[fileIdx].length;
            int imgLen = img.length;
            System.arraycopy(this.rowPrefixes[fileIdx], 0, result, writePos, prefixLen);
            System.arraycopy(img, 0, result, writePos + prefixLen, imgLen);
            writePos += prefixLen + imgLen;
        }
        // The result holds the prefix and number pairs, then marker, title, extra, then the text.
        System.arraycopy(marker, 0, result, writePos, marker.length);
        int nextWrite = writePos + marker.length;
        System.arraycopy(suraName, 0, result, nextWrite, suraName.length);
        nextWrite += suraName.length;
        System.arraycopy(extra, 0, result, nextWrite, extra.length);
        nextWrite += extra.length;
        System.arraycopy(ayaText, 0, result, nextWrite, ayaText.length);

        return result;
    }

  
  /**
   * At the last visible row it scrolls the window by one while items remain, and otherwise wraps
   * to the first item. On any other row it moves the cursor down. Example: 10 items, 5 visible,
   * selectedIndex 9 at cursorRow 4 wraps to 0. It always returns true.
   */
  public final boolean selectNext() {
      if((cursorRow + 1) >= visibleCount) {
          if((selectedIndex + 1) < itemCount) {
              selectedIndex++;
              topIndex++;
              scrollBar.scrollDown();
          } else {
              // The wrap stops the scroll task and resyncs the scrollbar to the reset position.
              cancelScrollTask();
              resetPosition();
              refreshScrollbar();
          }
      } else {
          selectedIndex++;
          cursorRow++;
      }
      return true;
  }
  
  /**
   * At the top of the window it scrolls up by one. From the first item it wraps to the last one
   * with the window filled to the end: 10 items and 5 visible give cursorRow 4, selectedIndex 9,
   * topIndex 5.
   */
  public final boolean selectPrevious() {
      if(selectedIndex == topIndex) {
          if(selectedIndex != 0) {
              selectedIndex--;
              topIndex--;
              scrollBar.scrollUp();
          } else {
              cancelScrollTask();
              cursorRow = (short)(this.visibleCount - 1);
              selectedIndex = (short)(this.itemCount - 1);
              topIndex = (short)(selectedIndex - cursorRow);
              updateCursorRow();
              refreshScrollbar();
          }
      } else {
          selectedIndex--;
          cursorRow--;
      }
      return true;
  }

  /**
   * topIndex is clamped so the window never runs past the end: 10 items, 5 visible and index 8
   * give topIndex 5 and cursorRow 3, while index 2 gives topIndex 2 and cursorRow 0. Paged mode
   * has no scrollbar to move.
   */
  public final void setSelectedIndex(short index) {
      selectedIndex = index;
      topIndex = index > itemCount - visibleCount ? (short) (itemCount - visibleCount) : index;
      updateCursorRow();
      if (scrollMode) {
          scrollBar.scrollTo(selectedIndex);
      }
  }

  /**
   * Outer box in pixels as x, y, width, height, matching the painted background.
   */
  public final short[] getBounds() {
      return new short[] {
              (short) (left - 4),
              (short) (top - 4),
              (short) (viewWidth + 8),
              (short) (viewHeight + pageCellHeight + 8)
      };
  }
  
  public final short getSelectedIndex(){ return selectedIndex; }

  /**
   * Changes only selectedIndex; call updateCursorRow afterwards to keep cursorRow in step.
   */
  public final void setSelectedOnly(short index){ selectedIndex = index; }

  public final short getTopIndex() { return topIndex; }

  /**
   * Changes only topIndex; call updateCursorRow afterwards to keep cursorRow in step.
   */
  public final void setTopIndex(short index) {
      topIndex = index;
  }

  public final void setScrollEnabled(boolean enabled){ this.scrollEnabled = enabled; }

  public final short getItemCount(){ return itemCount; }

  public final void updateCursorRow() { cursorRow = (short)(selectedIndex - topIndex); }

  public final void resetPosition() {
      selectedIndex = 0;
      topIndex = 0;
      cursorRow = 0;
  }

  public final short getVisibleCount() { return visibleCount; }

  /**
   * Also zeroes visibleCount, so the layout methods set it again afterwards.
   */
  private void clearRows(){
    itemCount = 0;
    topIndex = 0;
    visibleCount = 0;
    cursorRow = 0;
    selectedIndex = 0;
    actionFired = false;
    textRows = null;
    codeRows = null;
  }

    /**
     * Sets padding, innerWidth and rowHeight, so it must run after viewWidth and the mode are set.
     * innerWidth is viewWidth minus 8, minus the check image width when checkable, minus
     * pageCellWidth in either mode. The fill image is tiled across, both ends are painted in the
     * background color and the two end caps are drawn over them. The cap width becomes padding,
     * which keeps text clear of the caps.
     */
    private void buildRowImage() {
        if (checkable) {
            checkImages = AppConstants.sizeMode == 2 ? host.imageUtil.loadImageParts("/mth.mm/mth.chb", 2, true) : host.imageUtil.loadImageParts("/mth.mm/mth.ch", 2, true);
        }
        Image[] paddingMarkers = AppConstants.sizeMode == 2 ? host.imageUtil.loadImageParts("/mth.cn/mth.osdb", 2, false) : host.imageUtil.loadImageParts("/mth.cn/mth.osd", 2, false);
        padding = (short) paddingMarkers[0].getWidth();
        Image fillImage = AppConstants.sizeMode == 2 ? host.imageUtil.loadImage("/mth.cn/mth.octb") : host.imageUtil.loadImage("/mth.cn/mth.oct");
        int fillWidth = fillImage.getWidth();
        int fillHeight = fillImage.getHeight();
        innerWidth = (short) (viewWidth - 8);
        if (this.checkable) {
            innerWidth = (short) (innerWidth - this.checkImages[0].getWidth());
        }
        if (!scrollMode && !pagedMode) {
        } else {
            innerWidth = (short) (innerWidth - pageCellWidth);
        }
        rowHeight = (short) fillHeight;
        rowBuffer = Image.createImage(innerWidth, fillHeight);
        Graphics buffer = rowBuffer.getGraphics();
        ImageUtil.drawTiled(buffer, fillImage, innerWidth, fillHeight, 0, 0);
        buffer.setColor(this.backgroundColor);
        buffer.fillRect(0, 0, padding, fillHeight);
        buffer.fillRect(innerWidth - padding, 0, padding, fillHeight);
        buffer.drawImage(paddingMarkers[0], 0, 0, 0);
        buffer.drawImage(paddingMarkers[1], innerWidth - padding, 0, 0);
    }

    /**
     * Paged mode shows position with markers, so the scrollbar is left alone there.
     */
    private void refreshScrollbar() {
        if (!pagedMode) {
            this.scrollBar.setRange(this.itemCount, this.visibleCount, this.rowHeight);
            this.scrollBar.scrollTo(this.selectedIndex);
        }
    }
  
  public final Image getInactivePageMarker() {
	  return pageMarkers[1];
  }
  
  /**
   * Non-empty textRows take precedence over codeRows. visibleCount is capped at itemCount so the
   * paint loop stays inside the rows. In paged mode pageColumns is capped the same way and
   * pageRows is rounded up, so 7 items at 3 per group give 3 groups.
   */
  private void recalcLayout() {
        this.visibleCount = (short) (this.viewHeight / this.rowHeight);
        int textCount = this.textRows != null ? this.textRows.length : 0;
        int codeCount = this.codeRows != null ? this.codeRows.length : 0;
        this.itemCount = textCount > 0 ? (short) textCount : (short) codeCount;
        if (this.itemCount < this.visibleCount) {
            this.visibleCount = this.itemCount;
        }
        if (this.pagedMode) {
            this.pageColumns = (byte) (this.viewHeight / this.pageCellHeight);
            if (this.itemCount < this.pageColumns) {
                this.pageColumns = (byte) this.itemCount;
            }
            this.pageRows = this.pageColumns == 0 ? 0 : (byte) (this.itemCount / this.pageColumns);
            if (this.pageColumns != 0 && this.itemCount % this.pageColumns != 0) {
                ++this.pageRows;
            }
        }
    }

    /**
     * The reference is dropped along with the cancel, so a new task must be created before
     * scheduling again.
     */
    public final void cancelScrollTask() {
		if(scrollTask != null) {
			this.scrollTask.cancel();
			this.scrollTask = null;
		}
	}
  /**
   * Keeps the running task's text, offset and maximum, then stops it; does nothing when no task
   * runs.
   */
  public final void saveScrollState(){
    if(scrollTask != null){
      savedText = scrollTask.getPattern();
      savedOffset = scrollTask.getMaxOffset();
      savedIndex = scrollTask.getOffset();
      cancelScrollTask();
    }
  }
  
  /**
   * Resumes a saved scroll at its saved offset after 10 ms rather than the 500 ms used by
   * paintRows. Clearing savedText makes a second call do nothing.
   */
  public final void restoreScrollState(){
    if(savedText != null){
      startScrollTask();
      ScrollTask.setPattern(scrollTask, savedText);
      ScrollTask.setOffset(scrollTask, savedIndex);
      ScrollTask.setMaxOffset(scrollTask, savedOffset);
      savedText = null;
      savedOffset = savedIndex = 0;
      timer.schedule(scrollTask, 10, 100);
    }
  }
  
  /**
   * Hit-tests a point against the rows area, edges included, and selects the row under it.
   * Example: top 24, rowHeight 20 and y 70 give window row 2. It returns -1 outside the area or
   * below the last item.
   */
  public final int rowAt(int x, int y) {
      if (x < left || x > left + viewWidth || y < top || y > top + viewHeight) return -1;
      short relativeRow = (short) ((y - top) / rowHeight);
      if (relativeRow + topIndex < itemCount && relativeRow < visibleCount) {
          selectedIndex = (short) (relativeRow + topIndex);
          cursorRow = relativeRow;
          return selectedIndex;
      }
      return -1;
  }
  
  /**
   * A cancelled TimerTask cannot be scheduled again, so each start creates a fresh ScrollTask;
   * after cancelScrollTask the field is always null here.
   */
  private void startScrollTask(){
    cancelScrollTask();
    if(scrollTask == null) {
      scrollTask = new ScrollTask(this);
    }
  }

  // Sets the action flag; the flag argument is ignored.
  static boolean markActionFired(ScrollCanvas list, boolean fired) {
    list.actionFired = true;
    return true;
  }

  /**
   * Returns the canvas given to the last layout call, or null before any layout call.
   */
  static Canvas getCanvas(ScrollCanvas list) {
    return list.canvas;
  }
}
