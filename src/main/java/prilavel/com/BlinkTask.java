/*
 * Timer task that on each run flips the owning canvas's cursor-line flag, marks the canvas for
 * redraw and asks it to repaint.
 */
package prilavel.com;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {

    private final InputCanvas owner;

    public final void run() {
        InputCanvas.setCursorLine(owner, !InputCanvas.isCursorLine(owner));
        InputCanvas.markRedraw(owner, true);
        owner.repaint();
    }

    public BlinkTask(InputCanvas owner) {
        this.owner = owner;
    }
}
