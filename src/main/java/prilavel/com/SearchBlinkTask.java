/*
 * Each tick flips the cursor's on state, marks the cursor for redrawing and asks the canvas to
 * repaint.
 */
package prilavel.com;

import java.util.TimerTask;

/**
 * Blinks the search field's cursor.
 */
final class SearchBlinkTask extends TimerTask {

    private final ScreenCanvas owner;

    public SearchBlinkTask(ScreenCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        ScreenCanvas.setCursorOn(owner, !ScreenCanvas.isCursorOn(owner));
        ScreenCanvas.setCursorDirty(owner, true);
        owner.repaint();
    }
}
