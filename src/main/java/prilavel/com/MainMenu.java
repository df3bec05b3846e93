/*
 * Shows the main menu as a vertical wheel of nine entries on the right, with the selected entry's
 * icon, selection frame and title on the left, and a pre-rendered header and footer. initialize,
 * or resizeLayout after the screen turns sideways, runs loadImages. loadImages measures the
 * images, sets the header and footer heights in Settings, and computes every layout field that
 * paint and the touch code need. Key presses and taps go through moveUp and moveDown, which set
 * scrollY to a start offset and selectedY to a target, then start a 33 ms timer task; moves that
 * arrive while animating are queued in pendingKeys. selectItem turns the selected pageIndex, 1 to
 * 9, into a new current screen on the midlet, and static helpers expose the private wheel state to
 * other classes in the package.
 */
package prilavel.com;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends Canvas {

    public Image backgroundImage;

    /**
     * Owning midlet; the image loader, fonts, loading screen and shared screens are reached
     * through it, and initialize creates several of them.
     */
    private Porseman midlet;
    /**
     * One timer for the menu's lifetime; each animation run schedules a fresh task on it.
     */
    private Timer animTimer;
    /**
     * Scheduled animation task, or null when none is scheduled; startAnimation creates it and
     * cancelAnimation cancels and clears it.
     */
    private WheelAnimationTask animTask;

    /**
     * Full-screen background pre-rendered by loadImages: the tiled pattern, the wheel panel strip,
     * the selection frame and both halves of the title texture.
     */
    private Image background;
    private Image sidePanel;
    private Image backgroundTile;
    /**
     * Vertical strip with all itemTotal rows stacked; paint cuts one row at a time out of it.
     */
    private Image wheelImage;
    private Image itemIcon;
    /**
     * Header bar pre-rendered at screen width and headerHeight; drawTitle blits it before the
     * text.
     */
    private Image titleBackground;
    /**
     * Footer bar pre-rendered at screen width and footerHeight, end caps included; drawMenuTitles
     * blits it.
     */
    private Image bottomBar;
    /**
     * Holds both arrows side by side; drawArrows shows its left and right halves separately.
     */
    private Image arrowImage;

    /**
     * Resting scroll offset with the wheel centred; every resting scrollY is this plus a whole
     * number of rows.
     */
    private short baseScrollY;
    /**
     * Height of one wheel row, e.g. a 360-pixel wheel over 9 entries gives 40.
     */
    private short itemHeight;
    private short wheelWidth;
    private short iconHeight;
    private short iconWidth;
    private short selectWidth;
    private short selectHeight;
    /**
     * Right bound of the left area, used to centre the icon, selection frame and title there.
     */
    private int panelX;
    /**
     * Target offset for the running animation, set by moveUp and moveDown.
     */
    private int selectedY;
    /**
     * Current offset of the first drawn wheel row; paint reads it and the static scroll helpers
     * change it.
     */
    private int scrollY;
    private short menuAreaHeight;

    /**
     * Selected entry, 1 to itemCount; starts at 4 and wraps at both ends.
     */
    private byte pageIndex;
    /**
     * Row index, from -(itemCount - 1) to 0, that centres the selected entry; the scroll target is
     * baseScrollY + pageBackIndex * itemHeight.
     */
    private byte pageBackIndex;
    private byte itemCount;
    private byte panelWidth;
    /**
     * Rows that fit the wheel window; when the whole wheel fits, kept odd so one row sits in the
     * centre.
     */
    private byte visibleRows;
    private byte itemTotal;

    /**
     * Set by every move until cleared through clearAnimating; moves made while it is set are
     * queued.
     */
    private boolean animating;
    /**
     * Set when a drag produced a gesture, so the following release is not also read as a tap.
     */
    private boolean dragFired;
    /**
     * Direction of the current animation; each move sets one of these and clears the other.
     */
    private boolean movingDown;
    private boolean movingUp;
    /**
     * Set when a tap lands on the wheel; read and cleared through the static helpers.
     */
    private boolean touchActive;
    /**
     * While set, paint draws the loading screen instead of the menu.
     */
    private boolean reloading;

    /**
     * Press position; pointerReleased turns it into the absolute distance moved.
     */
    private int pressX;
    private int pressY;
    /**
     * Bottom edge of the selection frame; the title is centred between it and the footer.
     */
    private int titleY;

    /**
     * Maps each wheel slot to a 1-based row of the wheel image; as set, slot i shows image row i.
     */
    private final byte[] itemOrder;
    private short footerCapHalfWidth;

    /**
     * Created on first need; holds Integer 1 for each queued up move and Integer 0 for each down
     * move.
     */
    private Vector pendingKeys;

    /**
     * Sets defaults only: images stay null and the layout fields stay zero until loadImages runs,
     * so the menu must not be painted before initialize. menuAreaHeight is recomputed in
     * loadImages once footerHeight is known.
     */
    public MainMenu(Porseman midlet) {
        this.background = null;
        this.wheelImage = null;
        this.itemIcon = null;
        this.backgroundImage = null;
        this.titleBackground = null;
        this.bottomBar = null;
        this.animating = false;
        this.dragFired = false;
        this.pageBackIndex = 0;
        this.baseScrollY = 0;
        this.pageIndex = 4;
        this.itemTotal = 9;
        this.selectedY = 0;
        this.scrollY = 0;
        this.movingDown = false;
        this.movingUp = false;
        this.menuAreaHeight = (short) (Settings.screenHeight - Settings.footerHeight);
        this.touchActive = false;
        this.pressX = 0;
        this.pressY = 0;
        this.titleY = 0;
        this.itemOrder = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        this.reloading = false;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.animTimer = new Timer();
    }

    /**
     * Draws the background, the wheel rows, the title and icon for pageIndex, and the footer with
     * label 5 on the left, none in the centre and label 13 on the right.
     */
    public final void paint(final Graphics graphics) {
        if (this.reloading) {
            this.midlet.loading.draw(graphics);
            return;
        }
        graphics.drawImage(this.background, 0, 0, 0);
        int wheelX;
        // In sizeMode 0 the wheel is centred in the panel; other modes shift it 10 pixels left,
        // matching where loadImages drew the panel strip.
        if (Settings.sizeMode == 0) {
            wheelX = Settings.screenWidth - this.panelWidth + (this.panelWidth - this.wheelWidth) / 2;
        } else {
            wheelX = Settings.screenWidth - this.panelWidth + (this.panelWidth - this.wheelWidth) / 2 - 10;
        }
        int clipWheel = 0;
        int clipHeight = 0;
        int clipTop = 0;
        // When the screen is taller than the wheel image, rows are also clipped to a window of
        // visibleRows rows less 5 pixels, centred above a 20-pixel band.
        if (Settings.screenHeight > this.wheelImage.getHeight()) {
            clipWheel = 1;
            clipHeight = this.visibleRows * this.itemHeight - 5;
            clipTop = (Settings.screenHeight - 20 - clipHeight) / 2;
        }
        // Two copies of the rows are drawn back to back, so the wheel looks unbroken while scrollY
        // moves within one full cycle below baseScrollY; moveUp and moveDown jump scrollY by a
        // whole cycle to stay in that range.
        for (int j = 0; j < 2; ++j) {
            for (int i = 0; i < this.itemCount; ++i) {
                if (clipWheel != 0) {
                    graphics.clipRect(wheelX, clipTop, this.wheelWidth, clipHeight);
                }
                final int rowY;
                // Rows wholly above the top, or starting below the menu area, are skipped; e.g.
                // with scrollY -400 and rows of 40, all nine rows of the first copy end at or
                // above -40 and are skipped.
                if ((rowY = this.scrollY + ((j * this.itemCount) + i) * this.itemHeight) + this.itemHeight < 0 || rowY > this.menuAreaHeight) {
                    continue;
                }
                final int remaining;
                // A row crossing the footer is cut to the height left above menuAreaHeight.
                final int rowHeight = (remaining = this.menuAreaHeight - rowY) < this.itemHeight ? remaining : this.itemHeight;
                graphics.clipRect(wheelX, rowY, this.wheelWidth, rowHeight);
                // The image is shifted up so that only the row named by itemOrder[i] falls inside
                // the clipped slot. The clip is reset after each row because clipRect only ever
                // narrows it.
                graphics.drawImage(this.wheelImage, wheelX, rowY - (this.itemOrder[i] - 1) * this.itemHeight, 0);
                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            }
        }
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        Image image;
        // The last entry reuses file suffix 1, and the others use pageIndex + 1, so entries 1 to 8
        // map to suffixes 2 to 9; sizeMode 2 picks the b variants.
        if (this.pageIndex == this.itemTotal) {
            if (Settings.sizeMode == 2) {
                image = this.midlet.imageUtil.loadImage("/mth.mm/mth.tx/mth.txb1");
            } else {
                image = this.midlet.imageUtil.loadImage("/mth.mm/mth.tx/mth.tx1");
            }
        } else {
            Image image2;
            if (Settings.sizeMode == 2) {
                image2 = this.midlet.imageUtil.loadImage("/mth.mm/mth.tx/mth.txb" + (this.pageIndex + 1));
            } else {
                image2 = this.midlet.imageUtil.loadImage("/mth.mm/mth.tx/mth.tx" + (this.pageIndex + 1));
            }
            image = image2;
        }
        // Centres the title image between the selection frame's bottom edge and the top of the
        // footer.
        final int titleY = this.titleY + (Settings.screenHeight - Settings.footerHeight - this.titleY - image.getHeight()) / 2;
        graphics.drawImage(image, (this.panelX - image.getWidth()) / 2, titleY, 0);
        // Centred in the left area and the menu height, the same centre as the selection frame
        // drawn into the background.
        final int iconX = (this.panelX - this.iconWidth) / 2;
        final int iconY = (Settings.screenHeight - Settings.footerHeight - this.iconHeight) / 2;
        graphics.drawImage(this.itemIcon, iconX, iconY, 0);
        this.drawMenuTitles(graphics, (byte) 5, (byte) 0, (byte) 13);
    }

    /**
     * Must run once before the menu is shown. loadImages comes first because setupPointer reads
     * the header and footer heights it sets. The shared text, number, scrollbar, reader and list
     * objects are then created on the midlet, and the loading indicator advances once more partway
     * through.
     */
    public final void initialize() {
        this.loadImages();
        this.midlet.textFont = new PageLayout(this.midlet);
        this.midlet.textFont.setFontIndex(Settings.fontSize);
        this.midlet.numFont = new NumberFont(this.midlet);
        this.midlet.scrollbar = new Scrollbar(this.midlet);
        this.midlet.dataReader = new DataReader(this.midlet);
        this.midlet.itemList = new ScrollCanvas(this.midlet);
        this.midlet.loading.step();
        this.midlet.reader = new ReaderCanvas(this.midlet);
        this.midlet.infoTableLoader = new InfoTableLoader(this.midlet);
        // The pointer handlers use pointerManager without a null check, and it is created only
        // here.
        if (Settings.touchEnabled) {
            this.midlet.pointerManager = new GestureDetector();
            this.midlet.virtualKeypad = new KeypadWidget(this.midlet);
            this.setupPointer();
        }
        new GcThread().start();
    }

    /**
     * Configures the gesture detector for the current screen: a threshold of 4, the header and
     * footer excluded, edge zones a third of the width on each side, and a swipe distance from 15
     * and the screen height. It also loads the keypad image into Settings. resizeLayout calls it
     * again so these values follow a size change.
     */
    private void setupPointer() {
        if (Settings.touchEnabled) {
            this.midlet.pointerManager.setSize(Settings.screenWidth, Settings.screenHeight);
            this.midlet.pointerManager.setThreshold(4);
            this.midlet.pointerManager.setTopMargin(Settings.headerHeight);
            this.midlet.pointerManager.setBottomMargin(Settings.footerHeight);
            this.midlet.pointerManager.setEdgeZones(Settings.screenWidth / 3, Settings.screenWidth / 3);
            this.midlet.pointerManager.updateSwipeDistance(15, Settings.screenHeight);
            Settings.keypadImage = this.midlet.imageUtil.loadImage("/mth.cn/mth.kp");
        }
    }

    /**
     * Loads every menu image and derives the layout from their sizes, in an order where each step
     * uses values set before it. The header and footer heights and menuAreaHeight come first, then
     * the wheel metrics, then the background with its panel, frame and texture. It advances the
     * loading indicator four times and resets scrollY and baseScrollY to the resting position.
     */
    private void loadImages() {
        this.backgroundTile = this.midlet.imageUtil.loadImage("/mth.cn/mth.bgt");
        this.sidePanel = this.midlet.imageUtil.loadImage((Settings.sizeMode != 0) ? "/mth.cn/mth.hb" : "/mth.cn/mth.hs");
        Image image;
        if (Settings.sizeMode == 2) {
            image = this.midlet.imageUtil.loadImage("/mth.fh/mth.hsb");
        } else {
            image = this.midlet.imageUtil.loadImage("/mth.fh/mth.hs");
        }
        // The header height is the side image's height, shared through Settings with the other
        // screens.
        Settings.headerHeight = image.getHeight();
        this.titleBackground = Image.createImage(Settings.screenWidth, Settings.headerHeight);
        final Graphics graphics;
        // Header: tile pattern first, then the left half of the side image, the middle tiled, and
        // the right half, placed by drawing the whole image so it ends at the screen edge and
        // clipping to its last half.
        ImageUtil.drawTiled(graphics = this.titleBackground.getGraphics(), this.backgroundTile, Settings.screenWidth, this.backgroundTile.getHeight(), 0, 0);
        final int halfWidth = image.getWidth() / 2;
        graphics.clipRect(0, 0, halfWidth, Settings.headerHeight);
        graphics.drawImage(image, 0, 0, 0);
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        Image image2;
        if (Settings.sizeMode == 2) {
            image2 = this.midlet.imageUtil.loadImage("/mth.fh/mth.htb");
        } else {
            image2 = this.midlet.imageUtil.loadImage("/mth.fh/mth.ht");
        }
        final int height = image2.getHeight();
        graphics.clipRect(halfWidth, 0, Settings.screenWidth - 2 * halfWidth, Settings.headerHeight);
        ImageUtil.drawTiled(graphics, image2, Settings.screenWidth, height, 0, 0);
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        graphics.clipRect(Settings.screenWidth - halfWidth, 0, halfWidth, Settings.headerHeight);
        graphics.drawImage(image, Settings.screenWidth - (halfWidth << 1), 0, 0);
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        Image image3;
        if (Settings.sizeMode == 2) {
            image3 = this.midlet.imageUtil.loadImage("/mth.fh/mth.ftb");
        } else {
            image3 = this.midlet.imageUtil.loadImage("/mth.fh/mth.ft");
        }
        final int footerTileHeight;
        // The footer height is the footer tile's height; the bar is filled with footerColor under
        // the tile.
        Settings.footerHeight = footerTileHeight = image3.getHeight();
        this.bottomBar = Image.createImage(Settings.screenWidth, Settings.footerHeight);
        final Graphics graphics2;
        (graphics2 = this.bottomBar.getGraphics()).setColor(Settings.footerColor);
        graphics2.fillRect(0, 0, Settings.screenWidth, Settings.footerHeight);
        ImageUtil.drawTiled(graphics2, image3, Settings.screenWidth, footerTileHeight, 0, 0);
        this.arrowImage = this.midlet.imageUtil.loadImage("/mth.fh/mth.ar");
        Image image4;
        if (Settings.sizeMode == 2) {
            image4 = this.midlet.imageUtil.loadImage("/mth.fh/mth.fsb");
        } else {
            image4 = this.midlet.imageUtil.loadImage("/mth.fh/mth.fs");
        }
        // footerCapHalfWidth also serves as the side inset for the left and right footer labels in
        // drawMenuTitles.
        this.footerCapHalfWidth = (short) (image4.getWidth() / 2);
        final int height2 = image4.getHeight();
        graphics2.clipRect(0, 0, this.footerCapHalfWidth, height2);
        graphics2.drawImage(image4, 0, 0, 0);
        graphics2.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        graphics2.clipRect(Settings.screenWidth - this.footerCapHalfWidth, 0, this.footerCapHalfWidth, height2);
        // Right cap uses the same trick as the header: the whole image ends at the screen edge and
        // is clipped to its right half.
        graphics2.drawImage(image4, Settings.screenWidth - (this.footerCapHalfWidth << 1), 0, 0);
        graphics2.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        this.midlet.loading.step();
        // Recomputed here because footerHeight has only just been set.
        this.menuAreaHeight = (short) (Settings.screenHeight - Settings.footerHeight);
        Image image5;
        if (Settings.sizeMode == 2) {
            image5 = this.midlet.imageUtil.loadImage("/mth.mm/mth.icb");
        } else {
            image5 = this.midlet.imageUtil.loadImage("/mth.mm/mth.ics");
        }
        this.wheelImage = image5;
        Image itemIcon;
        if (Settings.sizeMode == 2) {
            // With the starting pageIndex of 4, the first icon loaded is suffix 5.
            itemIcon = this.midlet.imageUtil.loadImage("/mth.mm/mth.ic/mth.icb" + (this.pageIndex + 1));
        } else {
            itemIcon = this.midlet.imageUtil.loadImage("/mth.mm/mth.ic/mth.ic" + (this.pageIndex + 1));
        }
        this.itemIcon = itemIcon;
        this.wheelWidth = (short) this.wheelImage.getWidth();
        this.iconWidth = (short) this.itemIcon.getWidth();
        this.iconHeight = (short) this.itemIcon.getHeight();
        this.itemCount = this.itemTotal;
        // Integer division drops any remainder, so a few pixels at the bottom of the strip may
        // belong to no row.
        this.itemHeight = (short) (this.wheelImage.getHeight() / this.itemTotal);
        this.midlet.loading.step();
        Image image6;
        if (Settings.sizeMode == 2) {
            image6 = this.midlet.imageUtil.loadImage("/mth.mm/mth.rgb");
        } else {
            image6 = this.midlet.imageUtil.loadImage("/mth.mm/mth.rgs");
        }
        this.background = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        final Graphics graphics3 = this.background.getGraphics();
        ImageUtil.drawTiled(graphics3, this.midlet.imageUtil.loadImage("/mth.mm/mth.bg"), Settings.screenWidth, Settings.screenHeight, 0, 0);
        this.midlet.loading.step();
        this.panelWidth = (byte) image6.getWidth();
        // Half the wheel's overflow, e.g. (360 - 280) / 2 = 40, so the panel strip starts at y -40
        // and lines up with the wheel's resting offset.
        final int wheelOffset = (this.wheelImage.getHeight() - this.menuAreaHeight) / 2;
        int panelLeft;
        if (Settings.sizeMode == 0) {
            panelLeft = Settings.screenWidth - this.panelWidth;
        } else {
            panelLeft = Settings.screenWidth - this.panelWidth - 10;
        }
        ImageUtil.drawTiled(graphics3, image6, this.panelWidth, this.wheelImage.getHeight(), panelLeft, -wheelOffset);
        this.itemHeight = (short) (this.wheelImage.getHeight() / this.itemTotal);
        this.wheelWidth = (short) this.wheelImage.getWidth();
        this.iconWidth = (short) this.itemIcon.getWidth();
        this.iconHeight = (short) this.itemIcon.getHeight();
        this.itemCount = (byte) this.itemOrder.length;
        // e.g. 280 / 40 = 7 rows. If the whole wheel fits with room to spare, the count becomes
        // itemTotal when odd, or one less when even.
        this.visibleRows = (byte) (this.menuAreaHeight / this.itemHeight);
        if (this.menuAreaHeight > this.itemHeight * this.itemTotal) {
            if (this.itemTotal % 2 != 0) {
                this.visibleRows = this.itemTotal;
            } else {
                this.visibleRows = (byte) (this.itemTotal - 1);
            }
        }
        // The base offset centres the wheel vertically; for example, (280 - 360) / 2 = -40. With
        // an even item count it moves up half a row so a row, not a gap, sits in the centre.
        // baseScrollY keeps this base for moveUp and moveDown.
        this.scrollY = (short) ((this.menuAreaHeight - this.wheelImage.getHeight()) / 2);
        this.baseScrollY = (short) this.scrollY;
        if (this.itemCount % 2 == 0) {
            this.scrollY -= this.itemHeight / 2;
            this.baseScrollY = (short) this.scrollY;
        }
        Image image7;
        if (Settings.sizeMode == 2) {
            image7 = this.midlet.imageUtil.loadImage("/mth.mm/mth.seb");
        } else {
            image7 = this.midlet.imageUtil.loadImage("/mth.mm/mth.ses");
        }
        this.panelX = Settings.screenWidth - this.panelWidth + (this.panelWidth - this.wheelWidth) / 2 - 10;
        this.selectWidth = (short) image7.getWidth();
        this.selectHeight = (short) image7.getHeight();
        // The selection frame is drawn into the background, centred in the left area and the menu
        // height; pointerReleased tests the same rectangle for taps.
        graphics3.drawImage(image7, (int) (short) ((this.panelX - this.selectWidth) / 2), (Settings.screenHeight - Settings.footerHeight - this.selectHeight) / 2, 0);
        int labelWidth;
        if (Settings.sizeMode == 2) {
            labelWidth = 104;
        } else {
            labelWidth = 85;
        }
        // The space between the texture halves is a fixed label width plus 12, e.g. 85 + 12 = 97.
        final int gap = labelWidth + 12;
        final Image icon = this.midlet.imageUtil.loadImage("/mth.mm/mth.txr");
        // Frame bottom: its centred top, (menu height - frame height) / 2, plus its height.
        this.titleY = (Settings.screenHeight - Settings.footerHeight - image7.getHeight()) / 2 + image7.getHeight();
        final int textureY = this.titleY + (Settings.screenHeight - Settings.footerHeight - this.titleY - icon.getHeight()) / 2;
        final int textureWidth = icon.getWidth();
        // left and right halves of the texture frame the title with a gap between them
        graphics3.clipRect((this.panelX - (gap + textureWidth)) / 2, textureY, textureWidth / 2, icon.getHeight());
        graphics3.drawImage(icon, (this.panelX - (gap + textureWidth)) / 2, textureY, 0);
        graphics3.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        // The whole texture is drawn gap pixels further right and clipped to its right half. This
        // leaves exactly gap pixels between the halves and centres the pair, gap + texture width
        // wide, in panelX.
        graphics3.clipRect((this.panelX - (gap + textureWidth)) / 2 + gap + icon.getWidth() / 2, textureY, textureWidth / 2, icon.getHeight());
        graphics3.drawImage(icon, (this.panelX - (gap + textureWidth)) / 2 + gap, textureY, 0);
        graphics3.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        this.midlet.loading.step();
    }

    /**
     * Fills the given screen with the background colour and the tile. Unless rotated, it also
     * tiles the left half of the side panel down the left edge and the right half down the right
     * edge. With rotated set, width and height swap so the fill covers the turned screen, and the
     * side panels are left out.
     */
    public final void drawBackground(final Graphics graphics, final boolean rotated) {
        int width;
        int height;
        if (rotated) {
            width = Settings.screenHeight;
            height = Settings.screenWidth;
        } else {
            width = Settings.screenWidth;
            height = Settings.screenHeight;
        }
        graphics.setColor(Settings.backgroundColor);
        graphics.fillRect(0, 0, width, height);
        this.backgroundTile.getWidth();
        ImageUtil.drawTiled(graphics, this.backgroundTile, width, height, 0, 0);
        final int halfWidth = this.sidePanel.getWidth() / 2;
        if (!rotated) {
            graphics.clipRect(0, 0, halfWidth, height);
            ImageUtil.drawTiled(graphics, this.sidePanel, halfWidth, height, 0, 0);
            graphics.setClip(0, 0, width, height);
            graphics.clipRect(width - halfWidth, 0, halfWidth, height);
            ImageUtil.drawTiled(graphics, this.sidePanel, halfWidth, height, width - (halfWidth << 1), 0);
            graphics.setClip(0, 0, width, height);
        }
    }

    /**
     * Blits the pre-rendered header, then, unless titleIndex is -1, draws one of 13 fixed titles,
     * index 0 to 12, with titleFont. The same byte sequence is measured and drawn, so the measured
     * width matches the text.
     */
    public final void drawTitle(final Graphics graphics, final int titleIndex) {
        graphics.drawImage(this.titleBackground, 0, 0, 0);
        (this.midlet.titleFont).setBreakLimit(1);
        (this.midlet.titleFont).setGraphics(graphics);
        System.out.println(" title " + titleIndex);
        final byte[][] titles = { { 24, 22, 1, 32, 16, -33, 15, 27, 0, 108 }, { 24, 22, 1, 32, 16, -33, 3, 1, 15, 57 }, { 8, 66, 6, 47, 27 }, { 2, 13, 26, -33, 2, 113 }, { 12, 0, 29, 25, 22, 1 }, { 10, 12, 2, 1, 12, 28, -33, 21, 1 }, { 0, 12, 15, 1, 108, -33, 3, 33, 1, 21, 101 }, { 0, 32, 22, 33, 109 }, { 106, 13, 26, 28, -33, 29, 1 }, { 5, 25, 17, 33, 22, 1, 4 }, { 18, 114, 13, 15, 41 }, { 24, 6, 33, 47, 113, -33, 8, 66, 6, 47, 27 }, { 0, 80, 110, 1, 87, 1, 4, -33, 2, 33, 69, 6, 13 } };
        if (titleIndex != -1) {
            final short measureText = this.midlet.imageUtil.measureText(titles[titleIndex], 0, titles[titleIndex].length);
            final int textX = (Settings.screenWidth - measureText) / 2;
            // Horizontal centre from the measured width; vertical centre from the font's line
            // height within headerHeight.
            final int textY = (Settings.headerHeight - (this.midlet.titleFont).lineHeight) / 2;
            (this.midlet.titleFont).setText(titles[titleIndex], 0, titles[titleIndex].length);
            (this.midlet.titleFont).setLineWidth(measureText);
            (this.midlet.titleFont).setBase(textX, textY);
            (this.midlet.titleFont).useFirstImage(true);
            (this.midlet.titleFont).drawText();
        }
    }

    /**
     * Label index 0 is the empty entry and draws nothing. The left and right labels are inset by
     * footerCapHalfWidth, and the centre label is centred. The return value is the summed width of the
     * labels drawn.
     */
    public final int drawMenuTitles(final Graphics graphics, final byte leftLabel, final byte centerLabel, final byte rightLabel) {
        int totalWidth = 0;
        graphics.drawImage(this.bottomBar, 0, Settings.screenHeight - Settings.footerHeight, 0);
        // 17 entries, so each label argument runs from 0 to 16.
        final byte[][] labels = { {}, { 5, 1, 32, 33, 11 }, { 0, 24, 73, 13, 0, 93 }, { 2, 1, 61, 106, 69, 41 }, { 106, 62, 32, 25, 113, -33, 29, 1 }, { 0, 24, 6, 58, 1, 35 }, { 2, 13, 26 }, { 5, 27, 98, 94 }, { 2, 110, 113 }, { 9, 33, 13 }, { 0, 12, 15, 1, 108 }, { 59, 9, 33, 13, 28 }, { 0, 32, 22, 33, 109 }, { 9, 13, 26, 7 }, { 8, 66, 6, 47, 27 }, { 44, 37, 41 }, { 54, 60, 93 } };
        (this.midlet.titleFont).setBreakLimit(1);
        (this.midlet.titleFont).setGraphics(graphics);
        // Text top is the footer's middle less half a line height, so the line sits centred in the
        // footer.
        final int textY = Settings.screenHeight - Settings.footerHeight / 2 - (this.midlet.titleFont).lineHeight / 2;
        if (leftLabel != 0) {
            final short measureText = this.midlet.imageUtil.measureText(labels[leftLabel], 0, labels[leftLabel].length);
            totalWidth = 0 + measureText;
            (this.midlet.titleFont).setText(labels[leftLabel], 0, labels[leftLabel].length);
            (this.midlet.titleFont).setLineWidth(measureText);
            (this.midlet.titleFont).setBase(this.footerCapHalfWidth, textY);
            (this.midlet.titleFont).useFirstImage(true);
            (this.midlet.titleFont).drawText();
        }
        if (centerLabel != 0) {
            final short measureText2 = this.midlet.imageUtil.measureText(labels[centerLabel], 0, labels[centerLabel].length);
            totalWidth = totalWidth + measureText2;
            (this.midlet.titleFont).setText(labels[centerLabel], 0, labels[centerLabel].length);
            (this.midlet.titleFont).setLineWidth(measureText2);
            (this.midlet.titleFont).setBase((Settings.screenWidth - measureText2) / 2, textY);
            (this.midlet.titleFont).useFirstImage(true);
            (this.midlet.titleFont).drawText();
        }
        if (rightLabel != 0) {
            final short measureText3 = this.midlet.imageUtil.measureText(labels[rightLabel], 0, labels[rightLabel].length);
            totalWidth = totalWidth + measureText3;
            (this.midlet.titleFont).setText(labels[rightLabel], 0, labels[rightLabel].length);
            (this.midlet.titleFont).setLineWidth(measureText3);
            (this.midlet.titleFont).setBase(Settings.screenWidth - measureText3 - this.footerCapHalfWidth, textY);
            (this.midlet.titleFont).useFirstImage(true);
            (this.midlet.titleFont).drawText();
        }
        return totalWidth;
    }

    /**
     * Places the two halves of arrowImage so exactly gap pixels lie between them and the group is
     * centred. For example, with screen width 240, gap 60 and arrow width 20, arrowX is 80, the
     * left half covers 80 to 90 and the right half covers 150 to 160. Both halves are centred
     * vertically in the footer.
     */
    public final void drawArrows(final Graphics graphics, final boolean showLeft, final boolean showRight, final int gap) {
        final int arrowY = Settings.screenHeight - Settings.footerHeight + (Settings.footerHeight - this.arrowImage.getHeight()) / 2;
        final int arrowX = (Settings.screenWidth - gap - this.arrowImage.getWidth()) / 2;
        if (showRight) {
            graphics.clipRect(arrowX + gap + this.arrowImage.getWidth() / 2, arrowY, this.arrowImage.getWidth(), this.arrowImage.getHeight());
            graphics.drawImage(this.arrowImage, arrowX + gap, arrowY, 0);
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }
        if (showLeft) {
            graphics.clipRect(arrowX, arrowY, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
            graphics.drawImage(this.arrowImage, arrowX, arrowY, 0);
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }
    }

    /**
     * Full width of the image holding both arrow halves.
     */
    public final int getArrowWidth() {
        return this.arrowImage.getWidth();
    }

    /**
     * -5 and -6 select the current entry; -7, -11 and -22 exit through the midlet; -1 moves up and
     * -2 moves down. Every other code, including the -3 and -4 sent by pointerDragged, does
     * nothing.
     */
    protected final void keyPressed(final int keyCode) {
        switch (keyCode) {
            case -6:
            case -5: {
                this.selectItem();
                return;
            }
            case -7:
            case -22:
            case -11: {
                this.midlet.finalexit();
                break;
            }
            case -1: {
                this.moveUp();
                return;
            }
            case -2: {
                this.moveDown();
                return;
            }
            default: {}
        }
    }

    /**
     * Reloads the left-area icon with the same suffix rule as the title in paint.
     */
    private void updateIcon() {
        Image itemIcon;
        if (this.pageIndex == this.itemTotal) {
            if (Settings.sizeMode == 2) {
                itemIcon = this.midlet.imageUtil.loadImage("/mth.mm/mth.ic/mth.icb1");
            } else {
                itemIcon = this.midlet.imageUtil.loadImage("/mth.mm/mth.ic/mth.ic1");
            }
        } else if (Settings.sizeMode == 2) {
            itemIcon = this.midlet.imageUtil.loadImage("/mth.mm/mth.ic/mth.icb" + (this.pageIndex + 1));
        } else {
            itemIcon = this.midlet.imageUtil.loadImage("/mth.mm/mth.ic/mth.ic" + (this.pageIndex + 1));
        }
        this.itemIcon = itemIcon;
    }

    /**
     * Selects the previous entry and animates the wheel one row down. From index 0 it first jumps
     * scrollY back one full cycle so the target stays within the two drawn copies. With base -40
     * and rows of 40, the index becomes -8, scrollY becomes -400 and selectedY becomes -360. Later
     * presses start from the resting offset, e.g. -360 at index -8, and raise the index so the
     * target is 40 pixels lower.
     */
    private void moveUp() {
        if (!this.animating) {
            if (this.pageBackIndex >= 0) {
                this.pageBackIndex = (byte)(-(this.itemCount - 1));
                this.scrollY = this.baseScrollY + (this.pageBackIndex - 1) * this.itemHeight;
            } else {
                this.scrollY = this.baseScrollY + this.pageBackIndex * this.itemHeight;
                ++this.pageBackIndex;
            }
            if (this.pageIndex > 1) {
                this.pageIndex = (byte)(this.pageIndex - 1);
            } else {
                this.pageIndex = this.itemCount;
            }
            this.updateIcon();
            System.out.println(" selected Item  U : " + this.pageIndex);
            this.selectedY = this.baseScrollY + this.pageBackIndex * this.itemHeight;
            this.movingUp = true;
            this.movingDown = false;
            this.startAnimation();
        } else {
            // queue the key while the wheel is still animating
            if (this.pendingKeys == null) {
                this.pendingKeys = new Vector();
            }
            this.pendingKeys.addElement(new Integer(1));
        }
    }

    /**
     * Selects the next entry and animates the wheel one row up. From index 0 with base -40,
     * scrollY starts at -40, the index becomes -1 and the target is -80. At index -8, resting at
     * -360, the index resets to 0 and scrollY jumps a cycle forward to 0, aiming at -40.
     */
    private void moveDown() {
        if (!this.animating) {
            if (-this.pageBackIndex == this.itemCount - 1) {
                this.pageBackIndex = 0;
                this.scrollY = this.baseScrollY + (this.pageBackIndex + 1) * this.itemHeight;
            } else {
                this.scrollY = this.baseScrollY + this.pageBackIndex * this.itemHeight;
                --this.pageBackIndex;
            }
            if (this.pageIndex < this.itemCount) {
                this.pageIndex = (byte)(this.pageIndex + 1);
            } else {
                this.pageIndex = 1;
            }
            this.updateIcon();
            System.out.println(" selected Item D : " + this.pageIndex);
            this.selectedY = this.baseScrollY + this.pageBackIndex * this.itemHeight;
            this.movingDown = true;
            this.movingUp = false;
            this.startAnimation();
        } else {
            if (this.pendingKeys == null) {
                this.pendingKeys = new Vector();
            }
            this.pendingKeys.addElement(new Integer(0));
        }
    }

    /**
     * Opens the screen for pageIndex 1 to 9 by making it current on the midlet, passing this menu
     * along; any other value does nothing. Entries 3 and 7 reuse the shared reader instead of
     * creating a new screen.
     */
    private void selectItem() {
        System.out.println(" selectedItem : " + this.pageIndex);
        switch (this.pageIndex) {
            case 1: {
                // The search form gets Settings.dataPrefix with 1 appended, along with the page
                // arguments 1, 8 and 1.
                final String s = String.valueOf(Settings.dataPrefix) + 1;
                final SearchForm current = new SearchForm(this.midlet, this, (byte)5);
                current.showPage(1, 8, 1, s, true);
                this.midlet.setCurrent(current);
                break;
            }
            case 2: {
                this.midlet.setCurrent(new OptionsCanvas(this.midlet, this, (byte)7, false, false));
                break;
            }
            case 3: {
                this.midlet.reader.startRange(Settings.rangeStart, Settings.rangeEnd, (short)1, this);
                this.midlet.setCurrent(this.midlet.reader);
                break;
            }
            case 4: {
                this.midlet.setCurrent(new MainCanvas(this.midlet, this));
                break;
            }
            case 5: {
                this.midlet.setCurrent(new InputCanvas(this.midlet, this));
                break;
            }
            case 6: {
                this.midlet.setCurrent(new OptionsCanvas(this.midlet, this, (byte)7, true, false));
                break;
            }
            case 7: {
                this.midlet.reader.startNumberSelect(Settings.rangeEnd, (short)1, this);
                this.midlet.setCurrent(this.midlet.reader);
                break;
            }
            case 8: {
                final TextInputCanvas editor;
                (editor = new TextInputCanvas(this.midlet)).setup(this, 0, 0, Settings.screenWidth, Settings.screenHeight, null);
                this.midlet.setCurrent(editor);
                break;
            }
            case 9: {
                this.midlet.setCurrent(new OptionsCanvas(this.midlet, this, (byte)7, false, true));
                break;
            }
        }
    }

    protected final void keyReleased(final int keyCode) {
    }

    /**
     * Only the two move codes repeat; held select or exit keys fire once.
     */
    protected final void keyRepeated(final int keyCode) {
        switch (keyCode) {
            case -1:
            case -2: {
                this.keyPressed(keyCode);
            }
        }
    }

    /**
     * Acts only while this menu is showing and the new size is the stored one turned sideways,
     * width equal to the old height. It then rebuilds with step 6 and repaints.
     */
    protected final void sizeChanged(final int width, final int height) {
        if (this.midlet.getCurrentDisplay() == this && width == Settings.screenHeight && height == Settings.screenWidth) {
            this.resizeLayout(width, height, this, 6);
            this.repaint();
        }
    }

    /**
     * Rebuilds the menu for a new size. It resets the selection to entry 4 at the centre, stores
     * the size in Settings, starts the loading screen on canvas and clears the image cache. It
     * then reloads the title font only if Settings.titleFontId differs afterwards, and reruns
     * loadImages and, with touch, setupPointer.
     */
    public final void resizeLayout(final int width, final int height, final Canvas canvas, final int step) {
        // Adds 4 to the caller's count, the number of steps loadImages advances.
        final byte loadingStep = (byte)(step + 4);
        this.pageIndex = 4;
        this.pageBackIndex = 0;
        Settings.screenHeight = height;
        Settings.screenWidth = width;
        // Keeps paint on the loading screen while the images are being replaced.
        this.reloading = true;
        this.midlet.loading.start(canvas, loadingStep);
        this.midlet.loading.step();
        final byte oldTitleFont = Settings.titleFontId;
        ImageUtil.clearCache();
        if (oldTitleFont != Settings.titleFontId) {
            (this.midlet.titleFont).loadFont(Settings.titleFontId);
        }
        this.loadImages();
        if (Settings.touchEnabled) {
            this.setupPointer();
        }
        this.reloading = false;
    }

    /**
     * Feeds the move to the gesture detector and turns gestures into key codes: 21 to -2, 22 to
     * -4, 23 to -1 and 24 to -3. Each sets dragFired so the release is not read as a tap.
     */
    protected final void pointerDragged(final int x, final int y) {
        this.midlet.pointerManager.setPointerMove(x, y);
        switch (this.midlet.pointerManager.getGesture()) {
            case 22: {
                this.dragFired = true;
                this.keyPressed(-4);
                return;
            }
            case 23: {
                this.dragFired = true;
                this.keyPressed(-1);
                break;
            }
            case 24: {
                this.dragFired = true;
                this.keyPressed(-3);
                return;
            }
            case 21: {
                this.dragFired = true;
                this.keyPressed(-2);
                return;
            }
        }
    }

    /**
     * Records the press for the tap test in pointerReleased and starts a gesture in
     * pointerManager.
     */
    protected final void pointerPressed(final int x, final int y) {
        this.pressX = x;
        this.pressY = y;
        this.midlet.pointerManager.setDownPoint(x, y);
    }

    /**
     * A short tap on the wheel selects or scrolls to the touched row. After that, unless a drag
     * already sent a key, a tap inside the selection frame selects; otherwise the release gesture
     * maps 31 to -6, 32 to -5 and 33 to -7.
     */
    protected final void pointerReleased(final int x, final int y) {
        final int releasedY = y;
        final int releasedX = x;
        this.pressX -= releasedX;
        this.pressY -= releasedY;
        this.pressX = ((this.pressX < 0) ? (-this.pressX) : this.pressX);
        this.pressY = ((this.pressY < 0) ? (-this.pressY) : this.pressY);
        // a tap (not a drag) on the wheel selects or scrolls to the touched row
        if (this.pressX <= this.wheelWidth / 2 && this.pressY <= this.itemHeight / 2) {
            // Same wheel position as paint, including the 10-pixel shift outside sizeMode 0; with
            // 40-pixel rows, a tap may drift at most 20 pixels vertically.
            final int wheelX = Settings.screenWidth - this.panelWidth + (this.panelWidth - this.wheelWidth) / 2 - (Settings.sizeMode == 0 ? 0 : 10);
            int areaHeight = Settings.screenHeight - Settings.footerHeight;
            int areaTop = 0;
            // When the wheel image is shorter than the menu area, the hit area shrinks to
            // visibleRows rows centred in it.
            if (Settings.screenHeight - Settings.footerHeight > this.wheelImage.getHeight()) {
                areaHeight = this.visibleRows * this.itemHeight;
                areaTop = (Settings.screenHeight - Settings.footerHeight - areaHeight) / 2;
            }
            if (releasedY <= areaTop + areaHeight && releasedY >= areaTop && releasedX <= wheelX + this.wheelWidth && releasedX >= wheelX) {
                this.touchActive = true;
                // e.g. a 280-pixel area with 40-pixel rows has 7 rows and centre row 3. A tap in
                // row 1 calls moveUp twice: the first call starts the animation and the second is
                // queued.
                final int centerRow = areaHeight / this.itemHeight / 2;
                final int row;
                if ((row = (releasedY - areaTop) / this.itemHeight) == centerRow) {
                    this.selectItem();
                } else if (row < centerRow) {
                    for (int i = row; i < centerRow; ++i) {
                        this.moveUp();
                    }
                } else {
                    for (int j = centerRow; j < row; ++j) {
                        this.moveDown();
                    }
                }
            }
        }
        this.midlet.pointerManager.setPointerUp(x, y);
        // A drag that already sent a key ends here, clearing the flag for the next touch.
        if (this.dragFired) {
            this.dragFired = false;
        } else {
            final int selectX = (this.panelX - this.selectWidth) / 2;
            final int selectY = (Settings.screenHeight - Settings.footerHeight - this.selectHeight) / 2;
            if (y > selectY && y < selectY + this.selectHeight && x > selectX && x < selectX + this.selectWidth) {
                this.keyPressed(-5);
            } else {
                switch (this.midlet.pointerManager.getGesture()) {
                    case 31: {
                        this.keyPressed(-6);
                        return;
                    }
                    case 32: {
                        this.keyPressed(-5);
                        return;
                    }
                    case 33: {
                        this.keyPressed(-7);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets animating every time but schedules a task, with a 33 ms delay and period, only when
     * none exists. A cancelled TimerTask cannot be scheduled again, so cancelAnimation drops it
     * and the next call here makes a new one.
     */
    private void startAnimation() {
        this.animating = true;
        if (this.animTask == null) {
            this.animTask = new WheelAnimationTask(this);
            this.animTimer.schedule(this.animTask, 33L, 33L);
        }
    }

    /**
     * These static helpers each read or change one private field of the given menu for other
     * classes in the package.
     */
    static Vector getPendingKeys(MainMenu menu) {
        return menu.pendingKeys;
    }

    static void triggerMoveDown(MainMenu menu) {
        menu.moveDown();
    }

    static void triggerMoveUp(MainMenu menu) {
        menu.moveUp();
    }

    static boolean isTouchActive(MainMenu menu) {
        return menu.touchActive;
    }

    /**
     * value is ignored; the flag is always cleared and false returned, as in the other clear
     * helpers.
     */
    static boolean clearTouchActive(MainMenu menu, boolean value) {
        return menu.touchActive = false;
    }

    static boolean isMovingDown(MainMenu menu) {
        return menu.movingDown;
    }

    static int getSelectedY(MainMenu menu) {
        return menu.selectedY;
    }

    static int getScrollY(MainMenu menu) {
        return menu.scrollY;
    }

    // Halves the numerator with rounding; the denominator argument is ignored.
    static int divideRounded(MainMenu menu, int numerator, int denominator) {
        // A remainder modulo 2 is never above 1, so the increment never runs and the result is
        // truncating division: 7 gives 3 and -7 gives -3.
        int divisor = 2;
        int quotient = numerator / divisor;
        if (numerator % divisor > Math.abs(divisor) / 2) {
            if (divisor > 0) {
                ++quotient;
            } else {
                --quotient;
            }
        }
        return quotient;
    }

    /**
     * Returns the new scrollY after adding delta; subtractScrollY does the same with subtraction.
     */
    static int addScrollY(MainMenu menu, int delta) {
        MainMenu mainMenu = menu;
        return mainMenu.scrollY = menu.scrollY + delta;
    }

    static int setScrollY(MainMenu menu, int scrollY) {
        return menu.scrollY = scrollY;
    }

    static boolean clearMovingDown(MainMenu menu, boolean value) {
        menu.movingDown = false;
        return false;
    }

    static boolean clearAnimating(MainMenu menu, boolean value) {
        menu.animating = false;
        return false;
    }

    /**
     * Does nothing when no task is scheduled; otherwise cancels it and clears the field so
     * startAnimation schedules a fresh one.
     */
    static void cancelAnimation(MainMenu menu) {
        if (menu.animTask != null) {
            menu.animTask.cancel();
            menu.animTask = null;
        }
    }

    static boolean isMovingUp(MainMenu menu) {
        return menu.movingUp;
    }

    static int subtractScrollY(MainMenu menu, int delta) {
        MainMenu mainMenu = menu;
        return mainMenu.scrollY = menu.scrollY - delta;
    }

    static boolean clearMovingUp(MainMenu menu, boolean value) {
        menu.movingUp = false;
        return false;
    }
}
