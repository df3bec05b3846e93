/*
 * Full-screen canvas that shows paged text with a scrollbar and an optional option menu, then
 * returns to the screen it was opened from. showPage sets the page range and source and builds the
 * options; the first paint loads the text and renders the whole screen into
 * app.mainMenu.backgroundImage, and later paints only blit that image or draw the option rows.
 * Keys, and pointer gestures translated into key codes, lead to page changes, line scrolling, font
 * cycling or orientation flips. Each of these relays or reloads the text, re-renders the buffer
 * and repaints. Settings.landscape is global state that changes both the layout and the meaning of
 * the arrow keys.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SearchForm extends Canvas
{
	private Porseman app;

	/**
	 * True until the first paint has loaded and drawn the page; keys are ignored while it holds.
	 */
	private boolean needsInit;
	private boolean menuVisible;
	/**
	 * While set, paint draws only the loading indicator.
	 */
	private boolean busy;
	/**
	 * Cast to MainMenu, OptionsCanvas or ReaderCanvas, depending on screenType, when leaving.
	 */
	private Object returnScreen;
	/**
	 * Type 7 turns the menu into a two-row choice stored in Settings.displayOption, and type 8
	 * reads dataReader's current page; the type also picks the title and the return screen.
	 */
	private byte screenType;
	private int topMargin;
	private int bottomMargin;
	/**
	 * Text area size set by resizeBuffer; its two dimensions are taken from different screen sides
	 * in landscape.
	 */
	private int textHeight;
	private int textWidth;
	private int contentHeight;
	private PageLayout pageText;
	/**
	 * Page numbers are inclusive and shown as current-first+1 of last-first+1.
	 */
	private int lastPage;
	private int firstPage;
	private int currentPage;
	private String pagePath;
	/**
	 * Set only by showPage; when false, the page is read from pagePath as a class resource.
	 */
	private boolean useDataReader;
	/**
	 * Set by buildOptions; together with hasPreviousPage it decides how a menu row index maps to
	 * an action.
	 */
	private boolean hasNextPage;
	private boolean hasPreviousPage;
	private ScrollCanvas optionPanel;

	/**
	 * The text layout and option panel are app-wide shared objects; nothing is loaded here, only
	 * on the first paint after showPage.
	 */
	public SearchForm(Porseman porseman, Object returnScreen, byte screenType)
	{
		needsInit = true;
		menuVisible = false;
		busy = false;
		topMargin = 0;
		bottomMargin = 0;
		useDataReader = false;
		hasNextPage = false;
		hasPreviousPage = false;
		setFullScreenMode(true);
		app = porseman;
		this.returnScreen = returnScreen;
		pageText = app.textFont;
		this.screenType = screenType;
		optionPanel = app.itemList;
	}


	protected final void sizeChanged(int w, int h)
	{
		// Acts only when this is the shown screen, after the first paint, and when the new size is
		// the stored size with width and height swapped.
		if (app.getCurrentDisplay() == this && w == Settings.screenHeight && h == Settings.screenWidth && !needsInit)
		{
			busy = true;
			app.mainMenu.resizeLayout(w, h, this, 1);
			initLayout();
			menuVisible = false;
			app.loading.step();
			busy = false;
			// Landscape is forced true so the toggle below always ends in portrait, with the
			// layout rebuilt.
			Settings.landscape = true;
			toggleOrientation();
		}
	}

	public final void paint(Graphics g)
	{
		if (busy)
		{
			app.loading.draw(g);
			return;
		}
		
		// The first paint does the loading: updateScrollbar loads and lays out the text and redraw
		// fills the buffer; this pass draws nothing, so repaint and serviceRepaints show the
		// result at once.
		if (needsInit)
		{
			busy = true;
			app.loading.start(this, 4);
			app.loading.step();
			updateScrollbar();
			app.loading.step();
			redraw();
			app.loading.step();
			busy = false;
			needsInit = false;
			repaint();
			serviceRepaints();
		}
		else if (optionPanel.isActionFired())
		{
			optionPanel.drawScrollingText(g);
		}
		else
		{
			// The buffer already holds the whole rendered page.
			g.drawImage(app.mainMenu.backgroundImage, 0, 0, 0);
			if (menuVisible)
			{
				optionPanel.paintRows(g);
			}
			
		}
	}

	protected final void keyPressed(int keyCode)
	{
		if(needsInit)
			return;

		// Only # and * act here, each closing the menu first; control then goes on below, where
		// neither code matches a case.
		if (keyCode >= Canvas.KEY_POUND && keyCode <= Canvas.KEY_NUM9)
		{
			switch (keyCode)
			{
				case Canvas.KEY_POUND:
					menuVisible = false;
					toggleOrientation();
					break;
				case Canvas.KEY_STAR:
					menuVisible = false;
					refreshPage();
					break;
			}
		}
		
		
		// With the menu open, -1 and -2 move the selection, -5, -6 and -21 choose a row, and any
		// other key closes the menu.
		if (menuVisible)
		{
			int i=keyCode;
			SearchForm searchForm = this;
			if (i == -1)
			{
				searchForm.optionPanel.selectPrevious();
				searchForm.repaint();
			}
			else if (i == -2)
			{
				searchForm.optionPanel.selectNext();
				searchForm.repaint();
			}
			else
			{
				// The meaning of a row index follows the row order built by buildOptions; with
				// only a next page, for example, rows 0, 1 and 2 are next, refresh and
				// orientation.
				if (i == -5 || i == -6 || i == -21)
				{
					short row = searchForm.optionPanel.getSelectedIndex();
					searchForm.optionPanel.cancelScrollTask();
					searchForm.menuVisible = false;
					if (searchForm.screenType == 7)
					{
						Settings.displayOption = (byte)row;
						app.setCurrent((MainMenu)(returnScreen));
					}
					else if (!searchForm.hasNextPage && !searchForm.hasPreviousPage)
					{
						switch (row)
						{
							case 0:
								refreshPage();
								break;

							case 1:
								toggleOrientation();
								break;
						}
					}
					else if (searchForm.hasNextPage && searchForm.hasPreviousPage)
					{
						switch (row)
						{
							case 0:
								nextPage();
								break;

							case 1:
								previousPage();
								break;

							case 2:
								refreshPage();
								break;

							case 3:
								toggleOrientation();
								break;
						}
					}
					else if (searchForm.hasNextPage && !searchForm.hasPreviousPage)
					{
						switch (row)
						{
							case 0:
								nextPage();
								break;

							case 1:
								refreshPage();
								break;

							case 2:
								toggleOrientation();
								break;
						}
					}
					else if (!searchForm.hasNextPage && searchForm.hasPreviousPage)
					{
						switch (row)
						{
							case 0:
								previousPage();
								break;

							case 1:
								refreshPage();
								break;

							case 2:
								toggleOrientation();
								break;
						}
					}
				}
				else
				{
					// For type 7 the menu is the whole content, so closing it returns to the
					// previous screen.
					searchForm.optionPanel.cancelScrollTask();
					if (searchForm.screenType == 7)
					{
						app.setCurrent((MainMenu)searchForm.returnScreen);
					}
					else
					{
						searchForm.menuVisible = false;
						searchForm.redraw();
						searchForm.repaint();
					}
				}
			}
			return;
		}
		
		
		
		
		
		// In portrait, -1 and -2 scroll by a line and -3 and -4 change pages; in landscape the
		// roles turn with the rotated text.
		switch(keyCode)
		{
			case -1: // '\377'
				if (Settings.landscape)
					previousPage();
				else
					scrollUp();
				break;

			case -2: // '\376'
				if (Settings.landscape)
					nextPage();
				else
					scrollDown();
				break;

			case -3: // '\375'
				if (Settings.landscape)
					scrollDown();
				else
					previousPage();
				break;

			case -4: // '\374'
				if (Settings.landscape)
					scrollUp();
				else
					nextPage();
				break;

			case -5: // '\373'
			case -6: // '\372'
			case -21: // '\353'
				SearchForm searchForm = this;
				// The options are rebuilt each time, because the page arrows offered depend on the
				// current page; type 7 keeps the rows set in showPage.
				if (!searchForm.menuVisible)
				{
					searchForm.menuVisible = true;
					searchForm.redraw();
					if (searchForm.screenType != 7)
						searchForm.buildOptions();
					searchForm.repaint();
				}
				break;

			case -7: // '\371'
			case -11: // '\365'
			case -22: // '\352'
				SearchForm searchForm1 = this;
				// Types 5, 6, 13 and 8 each cast returnScreen to the class they expect; any other
				// type stays on this screen.
				if (!searchForm1.menuVisible)
				{
					searchForm1.optionPanel.cancelScrollTask();
					switch (searchForm1.screenType)
					{
						case 5: // '\005'
							app.setCurrent((MainMenu)searchForm1.returnScreen);
							break;

						case 6: // '\006'
						case 13: // '\r'
							app.setCurrent((OptionsCanvas)searchForm1.returnScreen);
							break;

						case 8: // '\b'
							app.setCurrent((ReaderCanvas)searchForm1.returnScreen);
							break;
					}
				}
				else
				{
					searchForm1.menuVisible = false;
					searchForm1.repaint();
				}
				break;
		}
		
	}

	/**
	 * Hands the page bytes to pageText and returns their count. With the data reader, type 8 reads
	 * the current page and other types read currentPage of pagePath; otherwise pagePath is read as
	 * a class resource, with built-in bytes used when it is missing or empty.
	 */
	private int loadContent()
	{
		byte[] dc = null;
		if(useDataReader)
		{
			if(screenType==8)
				dc = app.dataReader.readCurrentPage();
			else
				dc = app.dataReader.readPage(currentPage, pagePath);
		}
		else
		{
			try
			{
				// available() is taken as the full resource size, and all of it is read.
				InputStream is = getClass().getResourceAsStream(pagePath);
				if (is != null && is.available() > 0)
				{
					dc = new byte[is.available()];
					new DataInputStream(is).readFully(dc);
					is.close();
				}
				else
				{
					// fallback text used when the page resource is missing
					byte[] fallback = {2, 13, 0, 30, -33, 0, 32, 112, -33, 24, 13, 20, -33, 0, 18, 62, 0,
							12, -33, 21, 81, 110, 37, 31, -33, 10, 12, -33, 24, 17, 13, -33, 106, 13, 18, 6, 113, -33,
							24, 69, 11, 28, -33, 0, 15, 41, -33, -51};
					dc = new byte[fallback.length];
					System.arraycopy(fallback, 0, dc, 0, dc.length);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		pageText.setText(dc, 0, dc.length);
		return dc.length;
	}

	/**
	 * Cycles the font while keeping the reading position: the page start offset is saved first,
	 * because updateScrollbar reloads the text and scrolls to 0, and it is then passed to
	 * imageUtil.setPosition.
	 */
	private void refreshPage()
	{
		int pageStart = pageText.getPageStart();
		pageText.nextFont();
		updateScrollbar();
		app.imageUtil.setPosition(pageStart);
		app.scrollbar.scrollTo(pageText.linesShown);
		redraw();
		repaint();
	}

	/**
	 * Sets the text geometry, reloads the text, restarts the page and then fits the scrollbar to
	 * the orientation. The visible-line count is textHeight / lineHeight; for example, 200 / 20
	 * gives 10 lines.
	 */
	private void updateScrollbar()
	{
		pageText.setLineWidth(textWidth);
		pageText.setViewHeight(textHeight);
		loadContent();
		pageText.startPage();
		pageText.setLineLimit(pageText.lineLimit);
		app.scrollbar.scrollTo(0);
		
		
		SearchForm searchForm = this;
			if(Settings.landscape)
			{
				searchForm.app.scrollbar.setFillColor(Settings.scrollbarColor);
				searchForm.app.scrollbar.resetBorder(false);
				// In landscape the bar is drawn on the unrotated buffer and spans the screen width
				// minus both edge margins.
				searchForm.app.scrollbar.setOffset(0, Settings.edgeMargin);
				searchForm.app.scrollbar.setBarSize(4, Settings.screenWidth - (Settings.edgeMargin << 1));
				searchForm.app.scrollbar.setRange(searchForm.pageText.totalLines, searchForm.textHeight / searchForm.pageText.lineHeight, searchForm.pageText.lineHeight);
				searchForm.app.scrollbar.scrollTo(searchForm.pageText.linesShown);
			}
			else
			{
				searchForm.app.scrollbar.setFillColor(Settings.scrollbarColor);
				searchForm.app.scrollbar.resetBorder(false);
				// In portrait the bar sits in the left margin; with edgeMargin 10 its x is
				// (10-4)/2+3 = 6.
				searchForm.app.scrollbar.setOffset((Settings.edgeMargin - 4) / 2 + 3, Settings.headerHeight);
				searchForm.app.scrollbar.setBarSize(4, searchForm.contentHeight);
				searchForm.app.scrollbar.setRange(searchForm.pageText.totalLines, searchForm.textHeight / searchForm.pageText.lineHeight, searchForm.pageText.lineHeight);
				searchForm.app.scrollbar.scrollTo(searchForm.pageText.linesShown);
			}
		
	}

	/**
	 * Flips the global orientation, resizes the buffer, reloads the text and restores the saved
	 * start offset, as refreshPage does.
	 */
	private void toggleOrientation()
	{
		int pageStart = pageText.getPageStart();
		Settings.landscape = !Settings.landscape;
		resizeBuffer();
		updateScrollbar();
		app.imageUtil.setPosition(pageStart);
		app.scrollbar.scrollTo(pageText.linesShown);
		redraw();
		repaint();
	}

	private void resizeBuffer()
	{
		// Landscape lines run along the screen height; with screenWidth 240 and edgeMargin 10,
		// textHeight is 220.
		if (Settings.landscape)
		{
			textWidth = (contentHeight + topMargin) - 4 - 5;
			textHeight = Settings.screenWidth - (Settings.edgeMargin << 1);
		}
		else
		{
			// Portrait width leaves edgeMargin on each side plus 4 pixels for the scrollbar.
			textWidth = Settings.screenWidth - (Settings.edgeMargin << 1) - 4;
			textHeight = contentHeight;
		}
		app.mainMenu.backgroundImage = null;
		// The landscape buffer is created in the unrotated shape, screenHeight by screenWidth.
		if (Settings.landscape)
			app.mainMenu.backgroundImage = Image.createImage(Settings.screenHeight, Settings.screenWidth);
		else
			app.mainMenu.backgroundImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
	}

	/**
	 * Renders the full screen into the buffer: background, scrollbar and text, in landscape drawn
	 * unrotated and then rotated; titles, soft-key labels and the page indicator are then drawn on
	 * the final image.
	 */
	private void redraw()
	{
		int glyphOffset = 0;
		// Offset that centers glyphs within their row height; it stays 0 for text with overlay marks.
		if(!pageText.hasOverlayMarks())
			glyphOffset = (pageText.glyphHeights[Settings.fontSize] - pageText.rowHeights[Settings.fontSize]) / 2;

		// Each landscape redraw needs a fresh unrotated-shape image, because the previous redraw
		// left the rotated copy in the field.
		if(Settings.landscape)
			app.mainMenu.backgroundImage = Image.createImage(Settings.screenHeight, Settings.screenWidth);
		Graphics graphics = app.mainMenu.backgroundImage.getGraphics();
		app.mainMenu.drawBackground(graphics, Settings.landscape);
		if(Settings.landscape)
			pageText.setOrigin(5, Settings.edgeMargin - glyphOffset);
		else
			pageText.setOrigin(Settings.edgeMargin, topMargin - glyphOffset);
		app.scrollbar.paint(graphics);
		pageText.setGraphics(graphics);
		pageText.draw();
		if(Settings.landscape)
			app.mainMenu.backgroundImage = ImageUtil.rotate(app.mainMenu.backgroundImage, 5);
		// the buffer may have been replaced by the rotated copy
		Graphics titleGraphics = app.mainMenu.backgroundImage.getGraphics();
		// The title is drawn only in portrait.
		if(!Settings.landscape)
		{
			switch(screenType)
			{
			case 5: // '\005'
				app.mainMenu.drawTitle(titleGraphics, 4);
				break;

			case 6: // '\006'
				app.mainMenu.drawTitle(titleGraphics, 5);
				break;

			case 7: // '\007'
				app.mainMenu.drawTitle(titleGraphics, 9);
				break;

			case 8: // '\b'
				app.mainMenu.drawTitle(titleGraphics, 12);
				break;
			}
		}
		int titleWidth;
		// Another label set is used while the menu is open or for type 7; the returned width is
		// used to check the room for the page label.
		if(screenType != 7 && !menuVisible)
			titleWidth = app.mainMenu.drawMenuTitles(titleGraphics, (byte)4, (byte)0, (byte)3);
		else
			titleWidth = app.mainMenu.drawMenuTitles(titleGraphics, (byte)5, (byte)0, (byte)3);
		// The page indicator appears only when the range holds more than one page.
		if(firstPage != lastPage)
		{
			// widest possible label, used to check whether "current/total" fits
			String s1 = new StringBuffer().append(lastPage - firstPage + 1).append("/").append(lastPage - firstPage + 1).toString();
			String s;
			int labelWidth;
			// If the widest "total/total" label does not fit, only the current number is shown;
			// for pages 3 to 12 on page 5, this gives "3/10" or just "3".
			if(titleWidth + app.numFont.stringWidth(s1) + app.mainMenu.getArrowWidth() > Settings.screenWidth)
			{
				s = new StringBuffer().append(currentPage - firstPage + 1).append("").toString();
				labelWidth = app.numFont.stringWidth(s);
			}
			else
			{
				s = new StringBuffer().append(currentPage - firstPage + 1).append("/").append(lastPage - firstPage + 1).toString();
				labelWidth = app.numFont.stringWidth(s) + 4;
			}
			// On the first page the first flag is false, on the last page the second flag is
			// false, and in between both are true.
			if(currentPage == firstPage)
				app.mainMenu.drawArrows(titleGraphics, false, true, labelWidth);
			else
			if(currentPage == lastPage)
				app.mainMenu.drawArrows(titleGraphics, true, false, labelWidth);
			else
				app.mainMenu.drawArrows(titleGraphics, true, true, labelWidth);
			int x = (Settings.screenWidth - app.numFont.stringWidth(s)) / 2;
			// Centers the label vertically in the footer; with footerHeight 30 and a font height
			// of 12, y is screenHeight - 9 - 12.
			int y = Settings.screenHeight - (Settings.footerHeight - app.numFont.getHeight()) / 2 - app.numFont.getHeight();
			app.numFont.drawString(titleGraphics, s, x, y, (byte)1, (byte)0);
		}
	}

	private void previousPage()
	{
		// The range is inclusive; the new page is loaded and laid out from its top by
		// updateScrollbar.
		if (currentPage > firstPage)
		{
			currentPage--;
			updateScrollbar();
			redraw();
			repaint();
		}
	}

	private void nextPage()
	{
		if (currentPage < lastPage)
		{
			currentPage++;
            updateScrollbar();
			redraw();
			repaint();
		}
	}

	/**
	 * Moves the text and the scrollbar by one line each, then re-renders.
	 */
	private void scrollUp()
	{
		pageText.previousLine();
		app.scrollbar.scrollUp();
		redraw();
		repaint();
	}

	private void scrollDown()
	{
		pageText.nextLine();
		app.scrollbar.scrollDown();
		redraw();
		repaint();
	}

	/**
	 * A held key repeats the press, so scrolling and page turns continue.
	 */
	protected final void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	protected final void pointerPressed(int x, int y)
	{
		app.pointerManager.setDownPoint(x, y);
	}

	protected final void pointerReleased(int x, int y)
	{
		// Pointer gestures are translated into key codes, so touch input goes through the same
		// logic as the keys.
		app.pointerManager.setPointerUp(x, y);
		byte action = app.pointerManager.getGesture();
		switch (action)
		{
			default:
				break;

			case 20: // '\024'
				if (menuVisible)
				{
					short selected = optionPanel.getSelectedIndex();
					int row = optionPanel.rowAt(x, y);
					// Tapping the selected row chooses it, as the select key does; a tap elsewhere
					// on a row only repaints.
					if (row != -1)
					{
						if (row == selected)
							keyPressed(-5);
						else
							repaint();
					}
				}
				break;

			case 33: // '!'
				keyPressed(-7);
				break;

			case 32: // ' '
				keyPressed(-5);
				break;

			case 31: // '\037'
				keyPressed(-6);
				break;
		}
	}

	protected final void pointerDragged(int x, int y)
	{
		// Drag gestures map to the four navigation key codes.
		app.pointerManager.setPointerMove(x, y);
		byte action = app.pointerManager.getGesture();
		switch (action)
		{
			default:
				break;

			case 23: // '\027'
				keyPressed(-1);
				break;

			case 21: // '\025'
				keyPressed(-2);
				break;

			case 24: // '\030'
				keyPressed(-3);
				break;

			case 22: // '\026'
				keyPressed(-4);
				break;
		}
	}

	private void initLayout()
	{
		topMargin = Settings.headerHeight;
		bottomMargin = Settings.footerHeight;
		// For example, screenHeight 320 with a header and footer of 30 each gives 260.
		contentHeight = Settings.screenHeight - topMargin - bottomMargin;
		resizeBuffer();
	}

	
	/**
	 * Fills the shared option panel. Type 7 gets two rows, preselected from
	 * Settings.displayOption. Other types get refresh and orientation rows, with next and previous
	 * rows only when those pages exist. The hasNextPage and hasPreviousPage flags record this, and
	 * keyPressed relies on the same row order.
	 */
	private void buildOptions() 
	{
  optionPanel.setBackgroundColor(Settings.optionBackColor);
  optionPanel.setBorderColor(Settings.optionBorderColor);
  if(screenType == 7)
  {
      byte[][] temp = {
              { 24,27,102,33,1 },
              { 15,27,24,31,-33,0,12,32,103,66,27,23 }
              };
      optionPanel.layoutPaged(this, temp.length, false, true, false);
      optionPanel.resetPosition();
      optionPanel.setTextRows(temp);
      optionPanel.setSelectedOnly(Settings.displayOption);
      optionPanel.updateCursorRow();
  } else
  {    
	  hasPreviousPage = false;
      hasNextPage = false;
      byte[][] temp = {
              { 72,95,55,113,-33,2,88,11 }, 
              { 72,95,55,113,-33,98,37,109 },
              { 5,92,33,33,13,-33,18,27,24,41,-33,-57, -56, -58 },
              { 50,13,9,16,-33,21,6,112,-33, -57, -63, -58 }
              };
      byte temp2[][] ;
      // For example, with pages 1 to 5 on page 1, only the second branch applies: rows 0, 2 and 3
      // are kept and hasNextPage is set.
      if(currentPage < lastPage && currentPage > firstPage)
      {
          temp2 = new byte[temp.length][];
          temp2[0] = temp[0];
          temp2[1]=temp[1];
          temp2[2]=temp[2];
          temp2[3]=temp[3];
          hasPreviousPage = true;
          hasNextPage = true;
      } else
      if(currentPage < lastPage)
      {
          temp2 = new byte[temp.length - 1][];
          temp2[0]=temp[0];
          temp2[1]=temp[2];
          temp2[2]=temp[3];
          hasNextPage = true;
      } else
      if(currentPage > firstPage)
      {
          temp2 = new byte[temp.length - 1][];
          temp2[0]=temp[1];
          temp2[1]=temp[2];
          temp2[2]=temp[3];
          hasPreviousPage = true;
      } else
      {
          temp2 = new byte[temp.length - 2][];
          temp2[0]=temp[2];
          temp2[1]=temp[3];
          hasPreviousPage = false;
          hasNextPage = false;
      }
      
      
      optionPanel.layoutPaged(this, temp2.length, false, true, false);
      optionPanel.resetPosition();
      optionPanel.setTextRows(temp2);
  }
	}
	
	
    /**
     * Must be called before the form is shown; the text itself is loaded on the first paint. Type
     * 7 opens its menu at once.
     */
    public final void showPage(int page, int last, int first, String path, boolean flag)
	{
		useDataReader = true;
		currentPage = page;
		lastPage = last;
		firstPage = first;
		pagePath = path;
		initLayout();
		buildOptions();
		if (screenType == 7)
			menuVisible = true;
	}
}
