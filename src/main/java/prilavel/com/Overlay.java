/*
 * Draws a horizontal progress bar: a background rectangle at the set position and size, covered
 * from the left by a bar whose width is that percentage of the full width.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;

public class Overlay {

    private short x;
    private short y;
    private short width;
    private short height;
    private byte percent = 0;
    private boolean visible = false;

    public Overlay(Porseman app) {
    }

    public final void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
    }

    public final void setWidth(short width, short height) {
        this.width = width;
        this.height = 10;
    }

    public final void setPercent(byte percent) {
        this.percent = percent;
    }

    public final short getWidth() {
        return this.width;
    }

    public final void draw(Graphics g) {
        g.setColor(Settings.barBackgroundColor);
        g.setStrokeStyle(Graphics.SOLID);
        g.fillRect(this.x, this.y, this.width, this.height);
        // Example: width 120 and percent 50 fill 60 pixels; integer division rounds down.
        int w = this.percent * this.width / 100;
        g.setColor(Settings.barColor);
        g.fillRect(this.x, this.y, w, this.height);
    }
}
