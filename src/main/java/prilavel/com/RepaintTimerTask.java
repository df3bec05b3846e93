/*
 * When the timer fires, clears the viewer's busy and redraw flags and requests a repaint.
 */
package prilavel.com;

import java.util.TimerTask;

final class RepaintTimerTask extends TimerTask {
    private ViewerForm viewer;

    RepaintTimerTask(ViewerForm owner) {
        viewer = owner;
    }

    public final void run() {
        viewer.setBusy(false);
        viewer.setRedraw(false);
        viewer.repaint();
    }
}
