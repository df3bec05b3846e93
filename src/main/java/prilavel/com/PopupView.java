/*
 * Draws a centred, framed popup with wrapped text, an optional icon and optional soft-key titles
 * over another screen. The constructor loads the corner image and pre-renders four border strips.
 * show() stores the text and the owning screen, prepends a byte prefix when an icon is chosen, may
 * schedule an automatic dismiss on the shared Timer, and repaints the owner. Each paint() lays the
 * text out again, derives the popup height from the line count, then draws the background, the
 * strips, the corners, the icon, the text and the menu titles in that order. hide() cancels any
 * pending dismiss and repaints the owner.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupView {

    private Porseman host;
    /**
     * Typed only through targetType; repaintTarget casts it according to that code.
     */
    private Object target;

    private FontRenderer titleText;
    private byte[] textData;

    /**
     * 0 means no icon. 1 and 2 select both an icon image and a text prefix. The initial value is
     * -1.
     */
    private byte iconType;
    /**
     * 0 draws no menu titles; 1 to 5 choose which titles paint() draws after the popup.
     */
    private byte menuType;

    /**
     * Prepended to the text when iconType is 1; prefixB is prepended when iconType is 2.
     */
    private byte[] prefixA;
    private byte[] prefixB;

    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    /**
     * Added to the popup height on top of the text lines and the icon room.
     */
    private int extraHeight;

    /**
     * Taken from the height of the top tile; cornerWidth is taken from the width of the left tile.
     */
    private short cornerHeight;
    private short cornerWidth;

    /**
     * A value above 0 makes show() schedule a ScheduledTask after this many milliseconds.
     */
    private int delayMs;
    private Timer timer;
    private ScheduledTask dismissTask;
    private byte targetType;

    private Image iconImage;
    private Image borderImage;
    private Image topBorder;
    private Image bottomBorder;
    private Image rightBorder;
    private Image leftBorder;

    public PopupView(Porseman porseman) {
        textData = null;
        iconImage = null;
        iconType = -1;
        menuType = 0;
        prefixA = new byte[]{0, 9, 81, 1, 12, -65, -32};
        prefixB = new byte[]{5, 27, 8, 113, -32};
        popupX = 0;
        popupY = 0;
        popupHeight = 0;
        extraHeight = 0;
        delayMs = -1;

        // Leaves 10 pixels on each side, so a 240-pixel screen gives 220. The top and bottom
        // strips are built at this width, and setWidth later does not rebuild them.
        popupWidth = Config.screenWidth - 20;

        host = porseman;
        timer = new Timer();
        titleText = host.titleFont;

        try {
            borderImage = host.imageUtil.loadImage("/mth.al/mth.cr");
            // The left and right tiles come from one image and the top and bottom tiles from
            // another, each split into two parts.
            Image[] horizontal = host.imageUtil.loadImageParts("/mth.al/mth.lr", 2, false);
            Image[] vertical = host.imageUtil.loadImageParts("/mth.al/mth.ud", 2, true);

            int topBorderHeight = vertical[0].getHeight();
            cornerHeight = (short) topBorderHeight;
            int leftBorderWidth = horizontal[0].getWidth();
            cornerWidth = (short) leftBorderWidth;

            // Each strip is filled with the border background and then tiled. The side strips span
            // the full screen height, so paint only needs to clip them to the popup's size.
            leftBorder = Image.createImage(cornerWidth, Config.screenHeight);
            Graphics leftGraphics = leftBorder.getGraphics();
            leftGraphics.setColor(Config.borderBackground);
            leftGraphics.fillRect(0, 0, leftBorder.getWidth(), leftBorder.getHeight());
            ImageUtil.drawTiled(leftGraphics, horizontal[0], cornerWidth, Config.screenHeight, 0, 0);

            rightBorder = Image.createImage(cornerWidth, Config.screenHeight);
            Graphics rightGraphics = rightBorder.getGraphics();
            rightGraphics.setColor(Config.borderBackground);
            rightGraphics.fillRect(0, 0, rightBorder.getWidth(), rightBorder.getHeight());
            ImageUtil.drawTiled(rightGraphics, horizontal[1], cornerWidth, Config.screenHeight, 0, 0);

            topBorder = Image.createImage(popupWidth, cornerHeight);
            Graphics topGraphics = topBorder.getGraphics();
            topGraphics.setColor(Config.borderBackground);
            topGraphics.fillRect(0, 0, topBorder.getWidth(), topBorder.getHeight());
            ImageUtil.drawTiled(topGraphics, vertical[0], popupWidth, cornerHeight, 0, 0);

            bottomBorder = Image.createImage(popupWidth, cornerHeight);
            Graphics bottomGraphics = bottomBorder.getGraphics();
            bottomGraphics.setColor(Config.borderBackground);
            bottomGraphics.fillRect(0, 0, bottomBorder.getWidth(), bottomBorder.getHeight());
            ImageUtil.drawTiled(bottomGraphics, vertical[1], popupWidth, cornerHeight, 0, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void show(Object target, byte targetType, byte[] textData, byte iconType, byte menuType, int delayMs) {
        String iconPath = "/mth.al/";
        this.target = target;
        this.targetType = targetType;
        this.iconType = iconType;
        this.menuType = menuType;
        this.delayMs = delayMs;
        byte[] prefix = null;

        // A new dismiss is scheduled only when none is pending, so calling show again before it
        // fires keeps the earlier timer.
        if (this.delayMs > 0 && dismissTask == null) {
            dismissTask = new ScheduledTask(this);
            timer.schedule(dismissTask, this.delayMs);
        }

        // For icon types 1 and 2, the text is copied into a new array behind the prefix. A 7-byte
        // prefix and 20 text bytes give 27 bytes.
        if (this.iconType != 0) {
            switch (this.iconType) {
                case 1:
                    iconPath = iconPath + "mth.ai";
                    prefix = prefixA;
                    break;
                case 2:
                    iconPath = iconPath + "mth.ii";
                    prefix = prefixB;
                    break;
                default:
                    break;
            }

            iconImage = host.imageUtil.loadImage(iconPath);

            int textLength = textData.length;
            int prefixLength = prefix.length;
            this.textData = new byte[prefixLength + textLength];

            System.arraycopy(prefix, 0, this.textData, 0, prefixLength);
            System.arraycopy(textData, 0, this.textData, prefixLength, textLength);
        } else {
            // With no icon, the caller's array is used directly and is not copied.
            this.textData = textData;
        }

        repaintTarget();
    }

    public final void setWidth(int width) {
        popupWidth = width;
    }

    public final void setExtraHeight(int extraHeight) {
        // Zero or negative values are ignored, so the earlier value stays.
        if (extraHeight > 0) {
            this.extraHeight = extraHeight;
        }
    }

    /**
     * Clears only the pending dismiss; the text, icon and target are kept.
     */
    public final void hide() {
        if (null != dismissTask) {
            dismissTask.cancel();
            dismissTask = null;
        }

        repaintTarget();
    }

    public final void paint(Graphics graphics) {
        int iconHeight;
        // With no icon, 25 pixels are reserved in its place.
        if (iconType != 0) {
            iconHeight = iconImage.getHeight();
        } else {
            iconHeight = 25;
        }

        // The corner image is drawn as four quarters, so its half sizes give both the corner size
        // and how far the strips are inset from the popup's corners.
        int borderHalfW = borderImage.getWidth() / 2;
        int borderHalfH = borderImage.getHeight() / 2;

        titleText.setGraphics(graphics);
        // The text width excludes both side borders. A width of 220 with a cornerWidth of 6 leaves
        // 208.
        titleText.setLineWidth((popupWidth - (cornerWidth << 1)));
        // The lines are capped so that with the margins and the icon room the popup fits the screen.
        int maxLines = (Config.screenHeight - extraHeight - iconHeight) / titleText.lineHeight;
        titleText.setBreakLimit(maxLines);
        titleText.setText(textData, 0, textData.length);
        titleText.layoutLines();

        // With a line height of 16, 3 lines, an extraHeight of 10 and an icon height of 25, the
        // height is 48 + 10 + 25 = 83. On a 320-pixel screen, popupY is then (320 - 83) / 2 = 118.
        popupHeight = (Math.min(titleText.lineTotal, maxLines) * titleText.lineHeight) + extraHeight + iconHeight;

        popupX = (Config.screenWidth - popupWidth) / 2;
        popupY = (Config.screenHeight - popupHeight) / 2;

        // clipRect intersects with the current clip, so the fill stays inside the popup. Each
        // later setClip resets the clip to the whole screen before the next piece is drawn.
        graphics.clipRect(popupX, popupY, popupWidth, popupHeight);

        graphics.setColor(Config.popupBackground);
        graphics.fillRect(popupX, popupY, popupWidth, popupHeight);

        // Each strip is clipped to the span between two corners, drawn, and then the clip is reset
        // before the next strip.
        graphics.clipRect(popupX + borderHalfW, popupY, (popupWidth - (borderHalfW << 1)), topBorder.getHeight());
        graphics.drawImage(topBorder, popupX + borderHalfW, popupY, 0);
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        graphics.clipRect(popupX, popupY + borderHalfH, leftBorder.getWidth(), (popupHeight - (borderHalfH << 1)));
        graphics.drawImage(leftBorder, popupX, popupY + borderHalfH, 0);
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        // The clip width uses the left strip's width; both side strips are created cornerWidth
        // wide.
        graphics.clipRect((popupX + popupWidth) - borderHalfW, popupY + borderHalfH, leftBorder.getWidth(), (popupHeight - (borderHalfH << 1)));
        graphics.drawImage(rightBorder, ((popupX + popupWidth) - rightBorder.getWidth()), popupY + borderHalfH, 0);
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        graphics.clipRect(popupX + borderHalfW, (popupY + popupHeight) - borderHalfH, (popupWidth - (borderHalfW << 1)), bottomBorder.getHeight());
        // The bottom strip is placed so that its lower edge meets the popup's lower edge.
        graphics.drawImage(bottomBorder, popupX + borderHalfW, ((popupY + popupHeight) - bottomBorder.getHeight()), 0);
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        // Corners are taken from the four quarters of the corner image.
        ImageUtil.drawRegion(graphics, borderImage, popupX, popupY, popupX, popupY, borderHalfW, borderHalfH);
        ImageUtil.drawRegion(graphics, borderImage, popupX, (popupY + popupHeight) - (borderHalfH << 1), popupX, (popupY + popupHeight) - borderHalfH, borderHalfW, borderHalfH);
        ImageUtil.drawRegion(graphics, borderImage, (popupX + popupWidth) - (borderHalfW << 1), popupY, (popupX + popupWidth) - borderHalfW, popupY, borderHalfW, borderHalfH);
        ImageUtil.drawRegion(graphics, borderImage, (popupX + popupWidth) - (borderHalfW << 1), (popupY + popupHeight) - (borderHalfH << 1), (popupX + popupWidth) - borderHalfW, (popupY + popupHeight) - borderHalfH, borderHalfW, borderHalfH);

        if (iconType != 0) {
            // The icon is inset 5 pixels past the top-left border.
            graphics.drawImage(iconImage, popupX + 5 + cornerWidth, popupY + 5 + cornerHeight, 0);
        }

        titleText.setGraphics(graphics);
        // The metrics are refreshed after the graphics are set again, and drawing starts just
        // inside the left border, 5 pixels below the top.
        titleText.invalidateMetrics();
        titleText.setBase(popupX + cornerWidth, popupY + 5);
        titleText.drawText();
        // The full-screen clip lets the menu titles draw outside the popup.
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        // Types 4 and 5 draw the same titles; any other nonzero value draws none.
        if (menuType != 0) {
            switch (menuType) {
                case 1:
                    host.mainMenu.drawMenuTitles(graphics, (byte) 1, (byte) 0, (byte) 0);
                    break;
                case 2:
                    host.mainMenu.drawMenuTitles(graphics, (byte) 0, (byte) 0, (byte) 2);
                    break;
                case 3:
                    host.mainMenu.drawMenuTitles(graphics, (byte) 1, (byte) 0, (byte) 2);
                    break;
                case 4:
                case 5:
                    host.mainMenu.drawMenuTitles(graphics, (byte) 0, (byte) 0, (byte) 0);
                    break;
                default:
                    break;
            }
        }
    }

    private void repaintTarget() {
        // Codes 3, 8, 9 and 10 repaint a ScreenCanvas, ReaderCanvas, EditorScreen or ViewerForm.
        // The target must match its code or the cast throws, and any other code repaints nothing.
        switch (targetType) {
            case 3:
                ((ScreenCanvas) target).repaint();
                break;
            case 8:
                ((ReaderCanvas) target).repaint();
                break;
            case 9:
                ((EditorScreen) target).repaint();
                break;
            case 10:
                ((ViewerForm) target).repaint();
                break;
            default:
                break;
        }
    }

    public final int getPopupWidth() {
        return popupWidth;
    }

    /**
     * These static accessors give other classes in the package the popup's current owner and its
     * type code.
     */
    static byte getTargetType(PopupView popup) {
        return popup.targetType;
    }

    static Object getTarget(PopupView popup) {
        return popup.target;
    }
}
