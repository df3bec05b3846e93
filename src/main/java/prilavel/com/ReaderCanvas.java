/*
 * Shows one item's text full screen and lets the user step through a numeric range of items,
 * scroll the text, open an option menu, type an item number or hand the item to other screens. One
 * of the start methods first sets the range and the parent canvas. The next paint then computes
 * margins, creates the buffer image, loads and lays out text in refreshContent and renders it in
 * redrawContent. Later paints only draw that shared buffer plus any menu or popup on top. Key,
 * repeat and pointer events all end in keyPressed. The layout object, scrollbar, background image
 * and Config.landscape are shared with the rest of the app.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds three range modes: a plain range, a ScreenCanvas list whose search patterns are
 * highlighted (listMode), and a ResultCanvas list (searchMode).
 */
public final class ReaderCanvas extends Canvas
{
	private Porseman app;
	private ScrollCanvas optionMenu;
	private PopupView editPanel;
	private TextEditor textInput;
	private PageLayout textView;
	/**
	 * True until the first paint has built the layout; while set, keys are ignored and sizeChanged
	 * returns early. Screens opened from here set it again so the page is rebuilt on return.
	 */
	private boolean firstPaint = true;
	private boolean menuVisible = false;
	/**
	 * While set, paint draws only the loading indicator.
	 */
	private boolean layoutBusy = false;
	private Canvas parentCanvas;
	private boolean keypadVisible = false;
	/**
	 * Top-left corner of the keypad image drawn beside the number field on touch screens.
	 */
	private short keypadX;
	private short keypadY;
	private boolean editing = false;
	/**
	 * 0 when no popup is open, 2 for the number entry dialog, 4 and 5 for message popups.
	 */
	private byte editMode;
	private int editRowHeight;
	private int editWidth;
	private int topMargin = 0;
	private int bottomMargin = 0;
	private int contentHeight;
	private int lineWidth;
	private int viewHeight;
	/**
	 * Text position used when no highlight decides where the view starts; it is reset to 0 by
	 * initialize.
	 */
	private int lineIndex;
	/**
	 * currentValue moves between minValue and maxValue; selectedValue is the item actually read,
	 * which equals currentValue unless a parent list maps it.
	 */
	private short maxValue;
	private short minValue;
	private short currentValue;
	private short selectedValue;
	/**
	 * Set when the reader was opened only to ask for a number; cancelling that dialog leaves the
	 * reader.
	 */
	private boolean numberEntry;
	private boolean listMode;
	private boolean searchMode;
	private byte[][] searchPatterns;
	/**
	 * Page start saved before another screen is opened; refreshContent applies it once and clears
	 * the flag.
	 */
	private boolean pendingRestore = false;
	private int restoreIndex = -1;
	/**
	 * Scrollbar position saved when the menu opens, restored when the menu is dismissed without a
	 * choice.
	 */
	private int savedScrollPos = 0;
	// Action code of each row of the option menu currently shown
	private byte[] menuActions;
	private AutoPlayTask autoTask;
	private boolean autoPlaying = false;
	private Timer timer;
	/**
	 * True shows the selected item's page and allows stepping; false shows the answer page from
	 * readCurrentPage.
	 */
	private boolean browseMode = true;
	/**
	 * The browseMode value at start of a search; highlights are applied only while browseMode
	 * still equals it.
	 */
	private boolean startedAsList;
	private String questionText;
	private int questionNumber;
	private KeypadWidget keypadHandler;

	/**
	 * Shares the app's text layout and item list, and gives the text editor this canvas for its
	 * drawing and input.
	 */
	public ReaderCanvas(Porseman app)
	{
		this.setFullScreenMode(true);
		this.timer = new Timer();
		this.app = app;
		this.textView = this.app.textFont;
		this.optionMenu = this.app.itemList;
		this.textInput = new TextEditor(this.app);
		this.textInput.setCanvas(this);
		this.textInput.initFields(1);
	}

	/**
	 * Acts only while this canvas is shown, after the first paint, and when width and height equal
	 * the configured height and width, so the screen has turned a quarter. With a 240x320 config,
	 * a 320x240 size change passes.
	 */
	protected final void sizeChanged(int width, int height)
	{
		if (this.app.getCurrentDisplay() != this ||
				width != Config.screenHeight || height != Config.screenWidth ||
				this.firstPaint)
			return;
		this.menuVisible = false;
		this.layoutBusy = true;
		this.app.mainMenu.resizeLayout(width, height, this, 2);
		// An open number dialog is rebuilt so its field and keypad positions follow the new
		// screen.
		if (this.editing)
		{
			switch (this.editMode)
			{
			case 2:
				this.startNumberEntry();
				break;
			default:
				break;
			}
		}
		this.computeLayout();
		if (this.listMode)
		{
			((ScreenCanvas) this.parentCanvas).refreshLayout();
		}
		else if (this.searchMode)
		{
			((ResultCanvas) this.parentCanvas).refreshPrevious();
		}
		this.app.loading.step();
		// Setting landscape right before the toggle means toggleOrientation leaves it false, so
		// the page is rebuilt in portrait with a new buffer.
		Config.landscape = true;
		this.toggleOrientation();
		this.layoutBusy = false;
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Draws from the prepared buffer; layout and text rendering happen elsewhere, except on the
	 * first paint.
	 */
	public final void paint(Graphics graphics)
	{
		if (this.layoutBusy)
		{
			this.app.loading.draw(graphics);
			return;
		}
		// Order matters: margins feed the buffer sizes, those sizes feed the text layout, and the
		// layout must exist before drawing. layoutBusy makes nested repaints show the loading
		// screen.
		if (this.firstPaint)
		{
			this.layoutBusy = true;
			this.app.loading.start(this, 2);
			this.computeLayout();
			this.app.loading.step();
			this.createBufferImage();
			this.refreshContent();
			this.app.loading.step();
			this.redrawContent();
			if (Config.touchEnabled)
			{
				this.keypadHandler = this.app.virtualKeypad;
				this.keypadHandler.setup((byte) 1, this, false);
				this.keypadHandler.setOffsetX(0);
				this.keypadHandler.setOffsetY(0);
			}
			this.layoutBusy = false;
			this.firstPaint = false;
			this.repaint();
			this.serviceRepaints();
			return;
		}
		// While the option menu's scrolling text action runs, only that text is drawn.
		if (this.optionMenu.isActionFired())
		{
			this.optionMenu.drawScrollingText(graphics);
			return;
		}
		// The buffered page goes first so the menu, popup, field and keypad are drawn over it.
		graphics.drawImage(this.app.mainMenu.backgroundImage, 0, 0, 0);
		if (this.menuVisible)
			this.optionMenu.paintRows(graphics);
		if (this.editing)
		{
			this.editPanel.paint(graphics);
			if (this.editMode == 2)
			{
				this.textInput.paintFields(graphics);
				if (Config.touchEnabled)
				{
					graphics.drawImage(Config.keypadImage, this.keypadX, this.keypadY, 0);
					if (this.keypadVisible)
					{
						this.app.virtualKeypad.paint(graphics);
					}
				}
			}
		}
	}

	public final void cancelEdit()
	{
		this.editing = false;
		this.editPanel = null;
		this.editMode = 0;
	}

	/**
	 * Creates a fresh popup and records the mode that keyPressed and paint dispatch on.
	 */
	private void startEdit(byte mode, byte[] message)
	{
		this.editPanel = new PopupView(this.app);
		this.editing = true;
		this.editMode = mode;
		switch (mode)
		{
		case 2:
			{
				// The field is sized for the digit count of the item total plus two. For the range
				// 1 to 150 the total is 150, so digits is 3 and the sample is five eights, plus 10
				// pixels of padding.
				int digits = Integer.toString(this.maxValue - this.minValue + 1).length();
				String sample = ("");
				for (int index = 0; index < digits + 2; ++index)
				{
					sample = (new StringBuffer()).append(sample).append("8").toString();
				}
				this.editRowHeight = this.app.numFont.getHeight() + 10;
				this.editWidth = this.app.numFont.stringWidth(sample) + 10;
				if (Config.touchEnabled)
				{
					this.editWidth += Config.keypadImage.getWidth();
				}
				// On touch screens the keypad image sits right of centre, one row plus 10 pixels
				// below the vertical centre.
				this.keypadX = (short) (Config.screenWidth / 2 + 5);
				this.keypadY = (short) (this.editRowHeight + Config.screenHeight / 2 + 10);
				this.editPanel.setWidth(160);
				this.editPanel.setExtraHeight(this.editRowHeight);
				PopupView panel = this.editPanel;
				this.editPanel.getClass();
				panel.show(this, (byte) 8, message, (byte) 0, (byte) 3, 0);
				// The field is centred across the buffer width, and sits 5 pixels above the keypad
				// image row.
				this.textInput.setFieldBounds(1, (Config.screenWidth - this.editWidth) / 2,
						this.keypadY - 5, this.editWidth,
						this.editRowHeight, digits, 1);
				this.textInput.startCursor();
				return;
			}
		// Modes 4 and 5 show only a message with no input field; any key closes them.
		case 4:
			{
				PopupView panel = this.editPanel;
				this.editPanel.getClass();
				panel.show(this, (byte) 8, message, (byte) 2, (byte) 1, 0);
				return;
			}
		case 5:
			{
				PopupView panel = this.editPanel;
				this.editPanel.getClass();
				panel.show(this, (byte) 8, message, (byte) 2, (byte) 1, 0);
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Leaving browse mode makes refreshContent load the answer page and stops item stepping until
	 * goBack returns to browse mode.
	 */
	private void showAnswer()
	{
		this.browseMode = false;
		this.refreshContent();
		this.redrawContent();
		this.repaint();
	}

	/**
	 * The page start is saved and firstPaint set so that, on return, the first paint rebuilds and
	 * restores the same position.
	 */
	private void openSearchForm()
	{
		this.firstPaint = true;
		this.saveCursor();
		this.optionMenu.cancelScrollTask();
		SearchForm searchForm;
		(searchForm = new SearchForm(this.app, this, (byte) 8)).showPage(
				this.selectedValue, this.selectedValue, this.selectedValue,
				Config.pagerPath, true);
		this.app.setCurrent(searchForm);
	}

	/**
	 * The task first runs after Config.sliderLevel seconds and then repeats at that period; a
	 * level of 3 gives 3000 ms. A new task is made on each start because a cancelled TimerTask
	 * cannot be scheduled again.
	 */
	private void toggleAutoPlay()
	{
		this.autoPlaying = !this.autoPlaying;
		if (this.autoPlaying)
		{
			this.autoTask = new AutoPlayTask(this);
			this.timer.schedule(this.autoTask,
					Config.sliderLevel * 1000,
					Config.sliderLevel * 1000);
		}
		else
		{
			this.stopAutoPlay();
		}
		this.repaint();
	}

	/**
	 * The dialog message is a fixed byte prefix followed by the bytes of the item count. For the
	 * range 5 to 24 the appended count is 20.
	 */
	private void startNumberEntry()
	{
		byte[] prefix = {2, 13, 26, -33, 2, 113, -33, 15, 27, 0, 108, -33, -51, -51, -51, -32, 5, 88, 11, 0, 10, -33, 102,
				109, -48, -33};
		byte[] count = ImageUtil.numberToBytes(this.maxValue - this.minValue + 1);
		byte[] message = new byte[prefix.length + count.length];
		System.arraycopy(prefix, 0, message, 0, prefix.length);
		System.arraycopy(count, 0, message, prefix.length, count.length);
		this.startEdit((byte) 2, message);
	}

	/**
	 * Same leave-and-return pattern as openSearchForm, handing the selected item number to the
	 * editor screen.
	 */
	private void openDetails()
	{
		this.firstPaint = true;
		this.saveCursor();
		EditorScreen quizCanvas;
		(quizCanvas = new EditorScreen(this.app)).open(this.selectedValue, this);
		this.app.setCurrent(quizCanvas);
	}

	/**
	 * Reads the selected item's raw record and passes it to the viewer, saving the position first.
	 */
	private void openViewer()
	{
		this.firstPaint = true;
		this.saveCursor();
		byte[] data = this.app.dataReader.readRecord(this.selectedValue);
		ViewerForm viewerForm;
		(viewerForm = new ViewerForm(this.app)).open(data, this);
		this.app.setCurrent(viewerForm);
	}

	/**
	 * The record is turned into text on this thread; sending happens on its own thread through
	 * SendQuestionTask.
	 */
	private void exportQuestion()
	{
		byte[] data = this.app.dataReader.readRecord(this.selectedValue);
		String text = this.app.imageUtil.toText(data, true);
		this.questionText = text;
		this.questionNumber = this.selectedValue;
		// questionText and questionNumber are set before the thread starts, so the task can read them.
		new Thread(new SendQuestionTask(this)).start();
	}

	/**
	 * The page start is read before the font change and restored after relayout, so the same text
	 * stays at the top although line breaks move.
	 */
	private void nextFont()
	{
		int pageStart = this.textView.getPageStart();
		this.textView.nextFont();
		this.refreshContent();
		this.app.imageUtil.setPosition(pageStart);
		this.app.scrollbar.scrollTo(this.textView.linesShown);
		this.redrawContent();
		this.repaint();
	}

	/**
	 * Rebuilds the layout for selectedValue: clears old highlights, sets the size, loads text,
	 * adds highlights, sets the start position and configures the scrollbar. Call
	 * createBufferImage first so lineWidth and contentHeight are current.
	 */
	private void refreshContent()
	{
		this.textView.clearHighlights(-1);
		this.textView.setLineWidth(this.lineWidth);
		this.textView.setViewHeight(this.contentHeight);
		byte[] page;
		if (this.browseMode)
		{
			page = this.app.dataReader.readPage(this.selectedValue);
		}
		else
		{
			page = this.app.dataReader.readCurrentPage();
		}
		this.textView.setText(page, 0, page.length);
		PatternMatcher matcher;
		int patternIndex;
		short style;
		// Highlights only apply in list mode and only while the view is the same page kind the
		// search started on. A list started in browse mode therefore shows none on its answer
		// page.
		if (this.listMode && this.browseMode == this.startedAsList)
		{
			// Highlight every occurrence of each search pattern
			byte[] content = this.textView.getText();
			(matcher = new PatternMatcher()).setHaystack(content, 0, content.length);
			for (patternIndex = 0; patternIndex < this.searchPatterns.length; ++patternIndex)
			{
				matcher.setNeedle(this.searchPatterns[patternIndex]);
				matcher.rewind();
				// The value imageUtil.measureText returns for the pattern is passed to
				// addHighlight as its second argument.
				style = this.app.imageUtil.measureText(this.searchPatterns[patternIndex],
						0, this.searchPatterns[patternIndex].length);
				int matchPos;
				while ((matchPos = matcher.find()) != -1)
				{
					this.textView.addHighlight(matchPos, style,
							this.searchPatterns[patternIndex].length);
				}
			}
			// After relayout the view jumps to the first highlighted match.
			this.textView.refreshPage();
			this.lineIndex = this.textView.getFirstHighlight();
			this.app.imageUtil.setPosition(this.lineIndex);
		}
		else
		{
			this.textView.startPage();
			this.app.imageUtil.setPosition(this.lineIndex);
		}
		// A saved page start overrides both start choices above, once.
		if (this.pendingRestore)
		{
			this.app.imageUtil.setPosition(this.restoreIndex);
			this.pendingRestore = false;
		}
		// Lines per screen are the content height divided by line height; 260 and 20 give 13. The
		// result is cast to a byte.
		this.textView.setLineLimit((byte) (this.contentHeight / this.textView.lineHeight));
		if (!this.listMode)
		{
			this.textView.resetFlags();
		}
		this.app.scrollbar.scrollTo(this.textView.linesShown);
		// In landscape the bar is laid along the width between the edge margins; in portrait it is
		// vertical, centred in the left margin, and as tall as the text area.
		if (Config.landscape)
		{
			this.app.scrollbar.setFillColor(Config.scrollbarColor);
			this.app.scrollbar.resetBorder(false);
			this.app.scrollbar.setOffset(0, Config.edgeMargin);
			this.app.scrollbar.setBarSize(4,
					Config.screenWidth - (Config.edgeMargin << 1));
			this.app.scrollbar.setRange(this.textView.totalLines,
					this.textView.lineLimit, this.textView.lineHeight);
			this.app.scrollbar.scrollTo(this.textView.linesShown);
		}
		else
		{
			this.app.scrollbar.setFillColor(Config.scrollbarColor);
			this.app.scrollbar.resetBorder(false);
			// With an edge margin of 10 the 4-pixel bar starts at x = (10 - 4) / 2 + 3 = 6.
			this.app.scrollbar.setOffset((Config.edgeMargin - 4) / 2 + 3, Config.headerHeight);
			this.app.scrollbar.setBarSize(4, this.viewHeight);
			this.app.scrollbar.setRange(this.textView.totalLines,
					this.textView.lineLimit, this.textView.lineHeight);
			this.app.scrollbar.scrollTo(this.textView.linesShown);
		}
	}

	/**
	 * Only marks the position; refreshContent applies it.
	 */
	private void saveCursor()
	{
		this.pendingRestore = true;
		this.restoreIndex = this.textView.getPageStart();
	}

	/**
	 * Keeps the current page start across the switch; the scrollbar is set one line back from
	 * linesShown.
	 */
	private void toggleOrientation()
	{
		int pageStart = this.textView.getPageStart();
		Config.landscape = !Config.landscape;
		this.createBufferImage();
		this.refreshContent();
		this.app.imageUtil.setPosition(pageStart);
		this.app.scrollbar.scrollTo(this.textView.linesShown - 1);
		this.redrawContent();
		this.repaint();
	}

	/**
	 * lineWidth and contentHeight are swapped between orientations because the landscape page
	 * is drawn upright and rotated later.
	 */
	private void createBufferImage()
	{
		if (Config.landscape)
		{
			// With a 240x320 config, 30-pixel header and footer and an edge margin of 10:
			// landscape gives lineWidth 260 + 30 - 9 = 281 and contentHeight 220; portrait gives
			// lineWidth 216 and contentHeight 260.
			this.lineWidth = this.viewHeight + this.topMargin - 4 - 5;
			this.contentHeight = Config.screenWidth - (Config.edgeMargin << 1);
		}
		else
		{
			this.lineWidth = Config.screenWidth - (Config.edgeMargin << 1) - 4;
			this.contentHeight = this.viewHeight;
		}
		// The old buffer reference is dropped before the new image is allocated.
		this.app.mainMenu.backgroundImage = null;
		if (Config.landscape)
		{
			this.app.mainMenu.backgroundImage = Image.createImage(Config.screenHeight,
					Config.screenWidth);
		}
		else
		{
			this.app.mainMenu.backgroundImage = Image.createImage(Config.screenWidth,
					Config.screenHeight);
		}
	}

	/**
	 * Renders background, scrollbar, page text, title, soft key labels and position indicator into
	 * the shared buffer; paint later only copies that buffer.
	 */
	private void redrawContent()
	{
		int offset = 0;
		// Unless the text has overlay marks, the text is moved up by half the gap between glyph height
		// and row height. For example, 20 and 16 give a shift of 2.
		if (!this.textView.hasOverlayMarks())
		{
			offset = (this.textView.glyphHeights[Config.fontSize]
					- this.textView.rowHeights[Config.fontSize]) / 2;
		}
		// Landscape needs a fresh upright buffer each time because the previous pass replaced it
		// with its rotated copy.
		if (Config.landscape)
			this.app.mainMenu.backgroundImage = Image.createImage(Config.screenHeight,
					Config.screenWidth);
		Graphics graphics = this.app.mainMenu.backgroundImage.getGraphics();
		this.app.mainMenu.drawBackground(graphics, Config.landscape);
		int top = this.topMargin - offset;
		if (Config.landscape)
		{
			top = Config.edgeMargin - offset;
			this.textView.setOrigin(5, top);
		}
		else
		{
			this.textView.setOrigin(Config.edgeMargin, top);
		}
		// The scrollbar is drawn before clipping so it is not cut off with the text.
		this.app.scrollbar.paint(graphics);
		this.textView.setGraphics(graphics);
		// Text is clipped between top and bottomMargin above the image bottom; portrait height
		// 320, top 30 and bottomMargin 30 give a 260-pixel band.
		graphics.clipRect(0, top, this.app.mainMenu.backgroundImage.getWidth(),
				this.app.mainMenu.backgroundImage.getHeight() - this.bottomMargin - top);
		this.textView.draw();
		graphics.setClip(0, 0, this.app.mainMenu.backgroundImage.getWidth(),
				this.app.mainMenu.backgroundImage.getHeight());
		// The page is drawn upright and turned a quarter for landscape
		if (Config.landscape)
			this.app.mainMenu.backgroundImage = ImageUtil.rotate(this.app.mainMenu.backgroundImage, 5);
		// Graphics are taken again because in landscape the buffer is now the rotated image.
		graphics = this.app.mainMenu.backgroundImage.getGraphics();
		// The title is drawn only in portrait, chosen by number-select, browse or answer state.
		if (!Config.landscape)
		{
			if (this.numberEntry)
			{
				MainMenu mainMenu = this.app.mainMenu;
				((Object) this.app.mainMenu).getClass();
				mainMenu.drawTitle(graphics, 3);
			}
			else if (this.browseMode)
			{
				MainMenu mainMenu = this.app.mainMenu;
				((Object) this.app.mainMenu).getClass();
				mainMenu.drawTitle(graphics, 0);
			}
			else
			{
				MainMenu mainMenu = this.app.mainMenu;
				((Object) this.app.mainMenu).getClass();
				mainMenu.drawTitle(graphics, 1);
			}
		}
		int softKeysWidth;
		// Soft key labels differ while the menu is open; the returned width decides how much room
		// the indicator has.
		if (this.menuVisible)
		{
			MainMenu mainMenu = this.app.mainMenu;
			((Object) this.app.mainMenu).getClass();
			((Object) this.app.mainMenu).getClass();
			((Object) this.app.mainMenu).getClass();
			softKeysWidth = mainMenu.drawMenuTitles(graphics, (byte) 5, (byte) 0, (byte) 3);
		}
		else
		{
			MainMenu mainMenu = this.app.mainMenu;
			((Object) this.app.mainMenu).getClass();
			((Object) this.app.mainMenu).getClass();
			((Object) this.app.mainMenu).getClass();
			softKeysWidth = mainMenu.drawMenuTitles(graphics, (byte) 4, (byte) 0, (byte) 3);
		}
		// The indicator appears when the range has more than one item or a parent list drives the
		// selection.
		if (this.minValue != this.maxValue || this.listMode || this.searchMode)
		{
			// "max/max" is the widest form; if it cannot fit beside the soft keys and arrows, only
			// a single number is shown. For max 150 the test string is "150/150".
			String widest = (new StringBuffer()).append(this.maxValue).append('/').append(this.maxValue).toString();
			String indicator;
			if (softKeysWidth + this.app.numFont.stringWidth(widest) + this.app.mainMenu.getArrowWidth() > Config.screenWidth)
			{
				if (!this.listMode && !this.searchMode)
				{
					indicator = (new StringBuffer()).append(this.currentValue).append("").toString();
				}
				else
				{
					indicator = (new StringBuffer()).append(this.selectedValue).append("").toString();
				}
			}
			else if (!this.listMode && !this.searchMode)
			{
				indicator = (new StringBuffer()).append(this.currentValue).append('/').append(this.maxValue).toString();
			}
			else
			{
				indicator = (new StringBuffer()).append(this.selectedValue).append("").toString();
			}
			int arrowGap = this.app.numFont.stringWidth(indicator) + 4;
			// Arrows show which directions remain: none at all for a one-item range, one at either
			// end, both in between.
			if (this.currentValue == this.minValue && this.minValue != this.maxValue)
			{
				this.app.mainMenu.drawArrows(graphics, false, true, arrowGap);
			}
			else if (this.currentValue == this.maxValue && this.minValue != this.maxValue)
			{
				this.app.mainMenu.drawArrows(graphics, true, false, arrowGap);
			}
			else if (this.minValue != this.maxValue)
			{
				this.app.mainMenu.drawArrows(graphics, true, true, arrowGap);
			}
			int textX = (Config.screenWidth - this.app.numFont.stringWidth(indicator)) / 2;
			// Centres the text vertically in the footer; height 320, footer 30 and font height 16
			// give y = 320 - 7 - 16 = 297.
			int textY = Config.screenHeight - (Config.footerHeight - this.app.numFont.getHeight()) / 2 - this.app.numFont.getHeight();
			this.app.numFont.drawString(graphics, indicator, textX, textY, (byte) 1, (byte) 0);
		}
	}

	/**
	 * Moves only in browse mode and never below minValue; returns whether a move happened.
	 */
	private boolean selectPrevious()
	{
		boolean changed = false;
		if (this.currentValue > this.minValue && this.browseMode)
		{
			--this.currentValue;
			changed = true;
			this.updateSelection();
		}
		return changed;
	}

	/**
	 * Mirror of selectPrevious, bounded by maxValue.
	 */
	private boolean selectNext()
	{
		boolean changed = false;
		if (this.currentValue < this.maxValue && this.browseMode)
		{
			++this.currentValue;
			changed = true;
			this.updateSelection();
		}
		return changed;
	}

	/**
	 * In list or search mode the parent maps the position to an item number; otherwise the
	 * position is the item number. The page is then reloaded and redrawn.
	 */
	private void updateSelection()
	{
		if (this.listMode)
		{
			this.selectedValue = ((ScreenCanvas)
					this.parentCanvas).selectResult(this.currentValue);
		}
		else if (this.searchMode)
		{
			this.selectedValue = ((ResultCanvas)
					this.parentCanvas).selectResult(this.currentValue);
		}
		else
		{
			this.selectedValue = this.currentValue;
		}
		this.refreshContent();
		this.redrawContent();
		this.repaint();
	}

	/**
	 * Does nothing at the first line, so the scrollbar never moves without the text.
	 */
	private void scrollUp()
	{
		if (this.textView.linesShown != 0)
		{
			this.textView.previousLine();
			this.app.scrollbar.scrollUp();
			this.redrawContent();
			this.repaint();
		}
	}

	/**
	 * Does nothing once the layout reports its end.
	 */
	private void scrollDown()
	{
		if (!this.textView.atEnd)
		{
			this.textView.nextLine();
			this.app.scrollbar.scrollDown();
			this.redrawContent();
			this.repaint();
		}
	}

	/**
	 * With the menu open this only stops auto-play. From browse mode it returns to the parent and
	 * stores the last item unless the reader was only picking a number; from the answer page it
	 * goes back to browse mode.
	 */
	private void goBack()
	{
		this.stopAutoPlay();
		if (!this.menuVisible)
		{
			if (this.browseMode)
			{
				this.optionMenu.cancelScrollTask();
				if (this.listMode)
				{
					((ScreenCanvas) this.parentCanvas).clearSkipPaint();
				}
				if (!this.numberEntry)
				{
					Config.lastValue = this.selectedValue;
				}
				this.textView.resetFlags();
				this.app.setCurrent(this.parentCanvas);
				return;
			}
			this.browseMode = true;
			this.refreshContent();
			this.redrawContent();
			this.repaint();
		}
	}

	/**
	 * Handles input in priority order: ignored before first paint, then the open menu, then an
	 * open popup, then digit keys, then soft and direction keys.
	 */
	protected final void keyPressed(int keyCode)
	{
		if (this.firstPaint)
			return;

		// While the menu is open, -1 and -2 move the selection, -5, -6 and -21 choose, and any
		// other key closes the menu and restores the saved scroll position.
		if (this.menuVisible)
		{
			int code = keyCode;
			ReaderCanvas self = this;
			if (code == -1)
			{
				self.optionMenu.selectPrevious();
				self.repaint();
				return;
			}
			if (code == -2)
			{
				self.optionMenu.selectNext();
				self.repaint();
				return;
			}
			if (code == -5 || code == -6 || code == -21)
			{
				short selected = self.optionMenu.getSelectedIndex();
				self.optionMenu.cancelScrollTask();
				self.optionMenu.resetPosition();
				self.menuVisible = false;
				self.redrawContent();
				// menuActions maps the chosen row to an action code; the same codes index the
				// label table built when the menu opens.
				switch (self.menuActions[selected])
				{
					case 0:
					{
						self.showAnswer();
						return;
					}
					case 1:
					{
						self.selectPrevious();
						break;
					}
					case 2:
					{
						self.selectNext();
						return;
					}
					case 3:
					{
						self.startNumberEntry();
						return;
					}
					case 4:
					{
						self.openSearchForm();
						return;
					}
					case 5:
					{
						self.nextFont();
						return;
					}
					case 6:
					{
						self.toggleOrientation();
						return;
					}
					case 7:
					{
						self.openDetails();
						return;
					}
					case 8:
					{
						self.openViewer();
						return;
					}
					case 9:
					{
						self.exportQuestion();
						return;
					}
					case 10:
					{
						self.toggleAutoPlay();
						return;
					}
					default:
						break;
				}
				return;
			}
			self.menuVisible = false;
			self.optionMenu.cancelScrollTask();
			self.app.scrollbar.scrollTo(self.savedScrollPos);
			self.redrawContent();
			self.repaint();
			return;
		}
		if (this.editing)
		{
			int code = keyCode;
			ReaderCanvas self = this;
			// The switch is on editMode, not on the key, so in modes 4 and 5 any key closes the
			// popup.
			switch (self.editMode)
			{
			case -21:
			case -6:
			case -5:
			case 4:
			case 5:
				self.editPanel.hide();
				self.cancelEdit();
				self.repaint();
				break;
			case 2:
			{
				int field;
				String entered;
				// In the number dialog -22, -11 and -7 cancel, -21, -6 and -5 confirm, and every
				// other key is passed to the editor.
				switch (code)
				{
					case -22:
					case -11:
					case -7:
					{
						self.textInput.stopCursor();
						self.textInput.setFieldText((""), self.textInput.getFocusIndex());
						self.editPanel.hide();
						self.cancelEdit();
						if (self.numberEntry)
						{
							self.goBack();
							return;
						}
						break;
					}
					case -21:
					case -6:
					case -5:
					{
						entered = self.textInput.getFieldText(self.textInput.getFocusIndex());
						self.textInput.setFieldText("", self.textInput.getFocusIndex());
						// An empty field keeps the dialog open.
						if (entered.length() > 0)
						{
							// The typed number is a position in the range, which the per-key cap
							// keeps within the item count: position n is item minValue + n - 1.
							self.currentValue = (short) (self.minValue + Integer.parseInt(entered) - 1);
							self.textInput.stopCursor();
							self.editPanel.hide();
							self.cancelEdit();
							self.updateSelection();
							return;
						}
						break;
					}
					default:
					{
						// After each key the typed value is capped: above the item count it
						// becomes the count, so 999 with count 150 becomes "150", and 0 is cleared
						// so position 0 cannot be entered.
						self.textInput.handleKey(code);
						field = self.textInput.getFocusIndex();
						if ((entered = self.textInput.getFieldText(field)).length() > 0)
						{
							int value = Integer.parseInt(entered);
							switch (field)
							{
							case 0:
							{
								short limit = (short) (self.maxValue - self.minValue + 1);
								if (value > limit)
								{
									self.textInput.setFieldText(Integer.toString(limit), field);
									break;
								}
								if (value == 0)
								{
									self.textInput.setFieldText((""), field);
								}
								break;
							}
							default:
								break;
							}
						}
						self.repaint();
						break;
					}
				}
				return;
			}
			default:
				break;
			}
			return;
		}
		// Covers codes from KEY_POUND to KEY_NUM9; codes in that span without a case do nothing.
		// Control then also reaches the second switch, which matches none of these codes.
		if (keyCode >= Canvas.KEY_POUND && keyCode <= Canvas.KEY_NUM9)
		{
			int code = keyCode;
			ReaderCanvas self = this;
			self.menuVisible = false;
			switch (code)
			{
			case Canvas.KEY_POUND:
				self.toggleOrientation();
				break;
			case Canvas.KEY_STAR:
				self.nextFont();
				break;
			case Canvas.KEY_NUM1:
			{
				PageLayout textFont = self.app.textFont;
				boolean moved = false;
				// Pages back by up to one screen of lines, stopping early at the first line; the
				// scrollbar is only moved when at least one line moved.
				for (int step = 0; step < textFont.lineLimit && textFont.previousLine(); ++step)
				{
					moved = true;
				}
				if (moved)
				{
					if (self.textView.linesShown > 1)
					{
						self.app.scrollbar.scrollTo(self.textView.linesShown - 1);
						self.redrawContent();
						self.repaint();
					}
					else
					{
						self.app.scrollbar.scrollTo(0);
						self.redrawContent();
						self.repaint();
					}
				}
				break;
			}
			case Canvas.KEY_NUM2:
				self.toggleAutoPlay();
				break;
			case Canvas.KEY_NUM3:
			{
				PageLayout textFont = self.app.textFont;
				boolean moved = false;
				for (int step = 0; step < textFont.lineLimit && textFont.nextLine(); ++step)
				{
					moved = true;
				}
				if (moved)
				{
					self.app.scrollbar.scrollTo(self.textView.linesShown - 1);
					self.redrawContent();
					self.repaint();
				}
				break;
			}
			case Canvas.KEY_NUM4:
				self.openSearchForm();
				break;
			case Canvas.KEY_NUM5:
				self.showAnswer();
				break;
			case Canvas.KEY_NUM6:
				// Typing a number makes sense only for a plain range, so list and search modes
				// skip it.
				if (!self.listMode && !self.searchMode)
					self.startNumberEntry();
				break;
			case Canvas.KEY_NUM7:
				self.openDetails();
				break;
			case Canvas.KEY_NUM8:
				self.openViewer();
				break;
			case Canvas.KEY_NUM9:
				self.exportQuestion();
				break;
			default:
				break;
			}
		}
		switch (keyCode)
		{
		case -22:
		case -11:
		case -7:
		{
			this.goBack();
			break;
		}
		case -21:
		case -6:
		{
			ReaderCanvas self = this;
			// Opening the menu stops auto-play, saves the scroll position and redraws the buffer
			// with the menu soft key labels.
			if (!this.menuVisible)
			{
				self.menuVisible = true;
				self.stopAutoPlay();
				self.savedScrollPos = self.textView.linesShown;
				self.redrawContent();
				byte[][] labels = {{24, 22, 1, 32, 16, -33, 3, 1, 15, 57, -57, -70, -58},
						{15, 27, 0, 108, -33, 98, 37, 109}, {15, 27, 0, 108, -33, 2, 88, 11},
						{2, 13, 26, -33, 2, 113, -33, 15, 27, 0, 108, -57, -69, -58},
						{0, 80, 110, 1, 87, 1, 4, -33, 2, 33, 69, 6, 13, -57, -71, -58},
						{5, 92, 33, 33, 13, -33, 18, 27, 24, 41, -33, -57, -56, -58},
						{50, 13, 9, 16, -33, 21, 6, 112, -57, -63, -58},
						{0, 12, 15, 1, 108, -33, 3, 33, 1, 21, 101, -57, -68, -58},
						{0, 32, 22, 33, 109, -57, -67, -58},
						{59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -57, -66, -58},
						{54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12, -33, -57, -73, -58}};
				// Row count depends on mode and on whether earlier or later items exist. The
				// leading rows are set here and the six fixed rows fill the rest. For a plain
				// browse on a middle item, rows 0 to 4 are set here and rows 5 to 10 below, giving
				// 11.
				int count;
				if (!self.listMode && !self.searchMode)
				{
					if (self.browseMode)
					{
						count = 9;
						if (self.currentValue < self.maxValue && self.currentValue > self.minValue)
						{
							count = 11;
							self.menuActions = new byte[11];
							self.menuActions[0] = 0;
							self.menuActions[1] = 2;
							self.menuActions[2] = 1;
							self.menuActions[3] = 3;
							self.menuActions[4] = 4;
						}
						else if (self.currentValue < self.maxValue)
						{
							count = 10;
							self.menuActions = new byte[10];
							self.menuActions[0] = 0;
							self.menuActions[1] = 2;
							self.menuActions[2] = 3;
							self.menuActions[3] = 4;
						}
						else if (self.currentValue > self.minValue)
						{
							count = 10;
							self.menuActions = new byte[10];
							self.menuActions[0] = 0;
							self.menuActions[1] = 1;
							self.menuActions[2] = 3;
							self.menuActions[3] = 4;
						}
						else
						{
							self.menuActions = new byte[9];
							self.menuActions[0] = 0;
							self.menuActions[1] = 3;
							self.menuActions[2] = 4;
						}
					}
					else
					{
						count = 7;
						self.menuActions = new byte[7];
						self.menuActions[0] = 4;
					}
				}
				else
				{
					self.menuActions = new byte[6];
					if (self.currentValue < self.maxValue && self.currentValue > self.minValue)
					{
						if (self.browseMode)
						{
							count = 10;
							self.menuActions = new byte[10];
							self.menuActions[0] = 0;
							self.menuActions[1] = 2;
							self.menuActions[2] = 1;
							self.menuActions[3] = 4;
						}
						else
						{
							count = 7;
							self.menuActions = new byte[7];
							self.menuActions[0] = 4;
						}
					}
					else if (self.currentValue < self.maxValue)
					{
						if (self.browseMode)
						{
							count = 9;
							self.menuActions = new byte[9];
							self.menuActions[0] = 0;
							self.menuActions[1] = 2;
							self.menuActions[2] = 4;
						}
						else
						{
							count = 7;
							self.menuActions = new byte[7];
							self.menuActions[0] = 4;
						}
					}
					else if (self.currentValue > self.minValue)
					{
						if (self.browseMode)
						{
							count = 9;
							self.menuActions = new byte[9];
							self.menuActions[0] = 0;
							self.menuActions[1] = 1;
							self.menuActions[2] = 4;
						}
						else
						{
							count = 7;
							self.menuActions = new byte[7];
							self.menuActions[0] = 4;
						}
					}
					else if (self.browseMode)
					{
						count = 8;
						self.menuActions = new byte[8];
						self.menuActions[0] = 0;
						self.menuActions[1] = 4;
					}
					else
					{
						count = 7;
						self.menuActions = new byte[7];
						self.menuActions[0] = 4;
					}
				}
				// The last six rows are always present
				self.menuActions[count - 6] = 10;
				self.menuActions[count - 5] = 5;
				self.menuActions[count - 4] = 6;
				self.menuActions[count - 3] = 7;
				self.menuActions[count - 2] = 8;
				self.menuActions[count - 1] = 9;
				// Labels are picked by action code, so the label table order follows the action
				// codes 0 to 10.
				byte[][] chosen = new byte[count][];
				for (int index = 0; index < count; ++index)
				{
					chosen[index] = labels[self.menuActions[index]];
				}
				self.optionMenu.layoutPaged(self, count, false, true, false);
				self.optionMenu.setTextRows(chosen);
				self.repaint();
			}
			return;
		}
		case -5:
		{
			this.showAnswer();
			return;
		}
		// Directional keys swap roles with orientation because the landscape page is drawn turned
		// a quarter: here -4 scrolls up in landscape but selects the next item in portrait.
		case -4:
		{
			ReaderCanvas self = this;
			if (Config.landscape)
			{
				self.scrollUp();
				break;
			}
			self.selectNext();
			return;
		}
		// -3 scrolls down in landscape and selects the previous item in portrait.
		case -3:
		{
			ReaderCanvas self = this;
			if (Config.landscape)
			{
				self.scrollDown();
				break;
			}
			self.selectPrevious();
			return;
		}
		// -2 selects the next item in landscape and scrolls down in portrait.
		case -2:
		{
			ReaderCanvas self = this;
			if (Config.landscape)
			{
				self.selectNext();
				break;
			}
			self.scrollDown();
			return;
		}
		// -1 selects the previous item in landscape and scrolls up in portrait.
		case -1:
		{
			ReaderCanvas self = this;
			if (Config.landscape)
			{
				self.selectPrevious();
				break;
			}
			self.scrollUp();
			return;
		}
		default:
			break;
		}
	}

	private void stopAutoPlay()
	{
		// This only clears the flag when no task is running, so it can be called repeatedly.
		this.autoPlaying = false;
		// Cancelling stops further runs, and dropping the reference lets toggleAutoPlay schedule a
		// fresh task.
		if (this.autoTask != null)
		{
			this.autoTask.cancel();
			this.autoTask = null;
		}
	}

	/**
	 * A held key repeats its action, so holding a scroll key keeps scrolling.
	 */
	protected final void keyRepeated(int keyCode)
	{
		this.keyPressed(keyCode);
	}

	/**
	 * A tap inside the number field's area while the dialog is open toggles the on-screen keypad.
	 */
	protected final void pointerPressed(int x, int y)
	{
		this.app.pointerManager.setDownPoint(x, y);
		int inputX = this.textInput.getFieldX(1);
		int inputY = this.textInput.getFieldY(1);
		if (this.editMode == 2 && x > inputX &&
				y > inputY && x < inputX + this.editWidth &&
				y < inputY + this.editRowHeight)
		{
			this.keypadVisible = !this.keypadVisible;
			this.keypadHandler.setup((byte) 1, this, false);
			this.keypadHandler.setOffsetX(1);
			this.keypadHandler.setOffsetY(1);
			this.repaint();
		}
	}

	/**
	 * Finished gestures are turned into the key codes keyPressed already handles: 31, 32 and 33
	 * become -6, -5 and -7.
	 */
	protected final void pointerReleased(int x, int y)
	{
		this.app.pointerManager.setPointerUp(x, y);
		switch (this.app.pointerManager.getGesture())
		{
		case 20:
		{
			// Tapping the already selected menu row chooses it like -5; tapping another row only
			// repaints.
			if (this.menuVisible)
			{
				short selected = this.optionMenu.getSelectedIndex();
				int row;
				if ((row = this.optionMenu.rowAt(x, y)) != -1)
				{
					if (row == selected)
					{
						this.keyPressed(-5);
						break;
					}
					this.repaint();
				}
			}
			break;
		}
		case 31:
		{
			this.keyPressed(-6);
			break;
		}
		case 32:
		{
			this.keyPressed(-5);
			break;
		}
		case 33:
		{
			this.keyPressed(-7);
			break;
		}
		default:
			break;
		}
		if (this.keypadVisible)
		{
			// Keypad codes 300, 301 and 302 are not passed on as key presses
			short key;
			if ((key = this.keypadHandler.keyAt(x, y)) != 300)
			{
				if (key != 301 && key != 302)
				{
					this.keyPressed(key);
				}
			}
		}
	}

	/**
	 * Drag gestures 21 to 24 become -2, -4, -1 and -3, so orientation-dependent key handling also
	 * applies to drags.
	 */
	protected final void pointerDragged(int x, int y)
	{
		this.app.pointerManager.setPointerMove(x, y);
		switch (this.app.pointerManager.getGesture())
		{
		case 21:
		{
			this.keyPressed(-2);
			return;
		}
		case 22:
		{
			this.keyPressed(-4);
			return;
		}
		case 23:
		{
			this.keyPressed(-1);
			break;
		}
		case 24:
		{
			this.keyPressed(-3);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * The text area is the screen minus header and footer, for example 320 - 30 - 30 = 260.
	 */
	private void computeLayout()
	{
		this.topMargin = Config.headerHeight;
		this.bottomMargin = Config.footerHeight;
		this.viewHeight = Config.screenHeight - this.topMargin - this.bottomMargin;
	}

	/**
	 * Common reset for all start methods; setting firstPaint makes the next paint rebuild
	 * everything for the new range, with text shown from its start.
	 */
	private void initialize(short current, short max, short min, Canvas parent)
	{
		this.firstPaint = true;
		this.listMode = false;
		this.searchMode = false;
		this.numberEntry = false;
		this.currentValue = current;
		this.maxValue = max;
		this.minValue = min;
		this.parentCanvas = parent;
		this.selectedValue = current;
		this.lineIndex = 0;
	}

	/**
	 * The range is 1 to max with current position 0, below the range, and the number dialog opens
	 * at once.
	 */
	public final void startNumberSelect(short max, short ignored, Canvas canvas)
	{
		this.initialize((short) 0, max, (short) 1, canvas);
		this.numberEntry = true;
		this.startNumberEntry();
	}

	public final void startRange(short current, short max, short min, Canvas canvas)
	{
		this.initialize(current, max, min, canvas);
	}

	/**
	 * The parent must be a ScreenCanvas; list gives both the starting and remembered page kind
	 * used for highlighting.
	 */
	public final void startSearch(short current, short max, short unused, byte[][] patterns, Canvas canvas, boolean list)
	{
		this.startedAsList = list;
		this.browseMode = list;
		this.initialize(current, max, (short) 1, canvas);
		this.listMode = true;
		this.searchPatterns = patterns;
		// The parent must be a ScreenCanvas. The item is mapped from its list position.
		this.selectedValue = ((ScreenCanvas) this.parentCanvas).selectResult(this.currentValue);
	}

	/**
	 * The parent must be a ResultCanvas, which maps each position to an item number; browsing
	 * starts on the item page.
	 */
	public final void startList(short current, short max, short unused, Canvas canvas, boolean unusedFlag)
	{
		this.startedAsList = true;
		this.browseMode = true;
		this.initialize(current, max, (short) 1, canvas);
		this.listMode = false;
		this.searchMode = true;
		this.selectedValue = ((ResultCanvas) this.parentCanvas).selectResult(this.currentValue);
	}

	/**
	 * Static accessors give code outside this class access to the fields shared with the export
	 * thread.
	 */
	static String getQuestionText(ReaderCanvas reader)
	{
		return reader.questionText;
	}

	static int getQuestionNumber(ReaderCanvas reader)
	{
		return reader.questionNumber;
	}

	/**
	 * Assigns the text and returns the value assigned.
	 */
	static String clearQuestionText(ReaderCanvas reader, String text)
	{
		return reader.questionText = text;
	}

	/**
	 * Lets other classes open a popup on this canvas in a given mode.
	 */
	static void startEditMode(ReaderCanvas reader, byte mode, byte[] text)
	{
		reader.startEdit(mode, text);
	}

	/**
	 * Exposes whether the layout has reached its end.
	 */
	static boolean isAtEnd(ReaderCanvas reader)
	{
		return reader.textView.atEnd;
	}

	static short getSelectedValue(ReaderCanvas reader)
	{
		return reader.selectedValue;
	}
}
