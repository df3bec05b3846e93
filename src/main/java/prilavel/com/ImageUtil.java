package prilavel.com;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image loading (cached by path), tiling and clipping helpers, text measuring with the title
 * font, glyph-code conversions and the reader's scroll-to-offset.
 */
public final class ImageUtil {

    /**
     * Static, so every ImageUtil shares it; clearCache replaces it.
     */
    private static Hashtable cache = new Hashtable();

    private final Porseman app;

    public ImageUtil(Porseman app) {
        this.app = app;
    }

    /**
     * Returns the image at path, loading it once; a missing image prints its trace and gives null.
     */
    public final Image loadImage(String path) {
        // A failed load caches nothing, so the next call for that path tries again.
        Image image = (Image) cache.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                cache.put(path, image);
            } catch (Exception e) {
                System.out.println("image " + path);
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Drops the cached images and classifies the screen size again: the size class picks the
     * image set and the title font.
     */
    public static void clearCache() {
        cache = new Hashtable();
        // The short side decides, so a rotation keeps the class: 176x220 gives 0, 240x320 gives 1,
        // 360x640 gives 2.
        int shortSide = Math.min(Config.screenWidth, Config.screenHeight);
        if (shortSide < 240) {
            Config.sizeMode = 0;
        } else if (shortSide < 320) {
            Config.sizeMode = 1;
        } else {
            Config.sizeMode = 2;
        }
        // Title font 1 is used only in the large class.
        Config.titleFontId = (byte) (Config.sizeMode == 2 ? 1 : 0);
    }

    /**
     * Width in pixels of text[start..end) in the title font; marks 233..240 take no width.
     */
    public final short measureText(byte[] text, int start, int end) {
        int width = 0;
        // Stops at the array's end even when end lies past it.
        for (int i = start; i < end && i < text.length; i++) {
            // & 0xFF reads the signed byte as 0..255, so -23 counts as 233 and takes no width.
            int code = text[i] & 0xFF;
            if (code < 233 || code > 240) {
                width += app.titleFont.glyphWidth(code);
            }
        }
        return (short) width;
    }

    /**
     * One char for each glyph code, by its value.
     */
    public final String toText(byte[] text, boolean whole) {
        StringBuffer buffer = new StringBuffer(text.length);
        for (int i = 0; i < text.length; i++) {
            // The same unsigned reading: byte -10 becomes char 246.
            buffer.append((char) (text[i] & 0xFF));
        }
        return buffer.toString();
    }

    /**
     * Scrolls the page layout down until its first visible line holds the given byte offset, or
     * the text ends.
     */
    public final void setPosition(int offset) {
        PageLayout layout = app.textFont;
        byte[] text = layout.getText();
        int lines = 0;
        // Each line end code, -32 or -10, between the page start and the offset moves the view
        // down one line.
        for (int i = layout.getPageStart(); i < offset && i < text.length; i++) {
            if (text[i] == -32 || text[i] == -10) {
                lines++;
            }
        }
        // Stops early when nextLine reports that no line follows.
        for (int i = 0; i < lines && layout.nextLine(); i++) {
        }
    }

    /**
     * Cuts the image at path into count equal parts, stacked top to bottom when vertical, else
     * side by side.
     */
    public final Image[] loadImageParts(String path, int count, boolean vertical) {
        Image image = loadImage(path);
        Image[] parts = new Image[count];
        // Integer division: a 100-pixel-wide image cut into 3 parts gives parts 33 wide, and the
        // last column is left out.
        int width = vertical ? image.getWidth() : image.getWidth() / count;
        int height = vertical ? image.getHeight() / count : image.getHeight();
        for (int i = 0; i < count; i++) {
            parts[i] = Image.createImage(image, vertical ? 0 : i * width, vertical ? i * height : 0, width, height, Sprite.TRANS_NONE);
        }
        return parts;
    }

    /**
     * The category name of an item: the name of the info.gr range that holds it.
     */
    public final byte[] getTitle(int item) {
        // info.gr holds 4-byte records: the start and end item, each a big-endian short. Record
        // k/4 is named by entry k/4 of info.nm.
        byte[] ranges = DataReader.readResource(Config.resourcePath + "info.gr");
        // k + 3 < length skips a partial record at the end.
        for (int k = 0; k + 3 < ranges.length; k += 4) {
            if (item >= toShort(ranges[k], ranges[k + 1]) && item <= toShort(ranges[k + 2], ranges[k + 3])) {
                return new ResourceLoader(app).loadEntries(Config.resourcePath, "info.nm")[k / 4];
            }
        }
        // Empty when no range holds the item.
        return new byte[0];
    }

    public static short toShort(byte high, byte low) {
        // The mask stops sign extension: (0x01, 0xFF) gives 511, not -1.
        return (short) ((high << 8) | (low & 0xFF));
    }

    /**
     * Covers width x height from (x, y) with whole copies of the image; the caller's clip cuts the
     * last ones.
     */
    public static void drawTiled(Graphics g, Image image, int width, int height, int x, int y) {
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        // Tiles align at (x, y): a 50-wide area with a 20-wide tile draws at x, x+20 and x+40.
        for (int ty = y; ty < y + height; ty += tileHeight) {
            for (int tx = x; tx < x + width; tx += tileWidth) {
                g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the image at (imageX, imageY) seen only through the given rectangle, then restores the
     * clip.
     */
    public static void drawRegion(Graphics g, Image image, int imageX, int imageY, int clipX, int clipY, int clipWidth, int clipHeight) {
        // Saved because clipRect can only narrow the clip.
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so the image never draws outside either one.
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * A mutable copy of the image turned by the given Sprite transform.
     */
    public static Image rotate(Image image, int transform) {
        // Quarter turns swap width and height.
        boolean swap = transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270
                || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270;
        int width = image.getWidth();
        int height = image.getHeight();
        // A new mutable image is white, so transparent pixels of the source come out white.
        Image rotated = swap ? Image.createImage(height, width) : Image.createImage(width, height);
        rotated.getGraphics().drawRegion(image, 0, 0, width, height, transform, 0, 0, Graphics.TOP | Graphics.LEFT);
        return rotated;
    }

    /**
     * One glyph code for each decimal digit of the number.
     */
    public static byte[] numberToBytes(int number) {
        String digits = Integer.toString(number);
        byte[] glyphs = new byte[digits.length()];
        for (int i = 0; i < glyphs.length; i++) {
            // The digits follow DIGIT_ZERO in order: 120 gives -74, -73, -75.
            glyphs[i] = (byte) (Config.DIGIT_ZERO + (digits.charAt(i) - '0'));
        }
        return glyphs;
    }
}
