package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The loading view: a screen counts its set-up steps here and draws the progress through the
 * progress bar while it is busy.
 */
public final class LoadingScreen {

    private final Overlay bar;
    private Canvas target;
    private int total = 1;
    private int done;

    public LoadingScreen(Porseman app) {
        this.bar = new Overlay(app);
    }

    /**
     * Starts counting steps of the given screen.
     */
    public final void start(Canvas target, int steps) {
        this.target = target;
        // A count of 0 or less becomes 1, so draw never divides by zero.
        this.total = steps > 0 ? steps : 1;
        this.done = 0;
    }

    /**
     * One step done: the screen repaints at once to show it.
     */
    public final void step() {
        done++;
        if (target != null) {
            target.repaint();
            // serviceRepaints makes the paint happen now, so progress shows while the caller keeps
            // working on this thread.
            target.serviceRepaints();
        }
    }

    public final void draw(Graphics g) {
        int width = Config.screenWidth;
        int height = Config.screenHeight;
        g.setColor(Config.backgroundColor);
        g.fillRect(0, 0, width, height);
        bar.setWidth((short) (width * 2 / 3), (short) 10);
        bar.setPosition((short) ((width - bar.getWidth()) / 2), (short) (height / 2 - 5));
        // Capped at 100 when more steps run than were counted; 2 of 5 gives 40.
        bar.setPercent((byte) Math.min(100, done * 100 / total));
        bar.draw(g);
    }
}
