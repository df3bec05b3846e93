package prilavel.com;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the page and item counters (digits and '/') in the device's font.
 */
public final class NumberFont {

    /**
     * Monospace, so every digit takes the same width and counters do not shift as they change.
     */
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public NumberFont(Porseman app) {
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Draws the text with its top left at (x, y); callers pass (1, 0) for the last two arguments.
     */
    public final void drawString(Graphics g, String text, int x, int y, byte style, byte anchor) {
        // Font and colour are set on each call, since the Graphics may hold others from earlier
        // drawing.
        g.setFont(font);
        g.setColor(Config.textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
