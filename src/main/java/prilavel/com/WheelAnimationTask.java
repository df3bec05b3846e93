/*
 * A repeating timer task on MainMenu's shared scroll state: moving up adds the step to scrollY,
 * moving down subtracts it, and each tick repaints. On arrival it snaps scrollY to selectedY,
 * clears the up, down and animating flags and cancels the animation. It then starts the next
 * queued move, or clears the touch flag when the queue is empty.
 */
package prilavel.com;

import java.util.TimerTask;
import java.util.Vector;

/**
 * Turns the menu wheel: each tick moves scrollY halfway toward selectedY, and on arrival takes
 * the next queued key.
 */
final class WheelAnimationTask extends TimerTask {

    private final MainMenu menu;

    public WheelAnimationTask(MainMenu menu) {
        this.menu = menu;
    }

    public final void run() {
        // The step is half the remaining distance, so 40 pixels go 20, then 10. The floor of 1
        // keeps a gap of 1 from stalling.
        int step = MainMenu.divideRounded(menu, Math.abs(MainMenu.getSelectedY(menu) - MainMenu.getScrollY(menu)), 2);
        if (step < 1) {
            step = 1;
        }
        boolean arrived;
        if (MainMenu.isMovingUp(menu)) {
            // The test is >= rather than ==, so an overshoot also counts as arrival, and the snap
            // below removes it.
            arrived = MainMenu.addScrollY(menu, step) >= MainMenu.getSelectedY(menu);
        } else if (MainMenu.isMovingDown(menu)) {
            arrived = MainMenu.subtractScrollY(menu, step) <= MainMenu.getSelectedY(menu);
        } else {
            arrived = true;
        }
        if (arrived) {
            MainMenu.setScrollY(menu, MainMenu.getSelectedY(menu));
            MainMenu.clearMovingUp(menu, false);
            MainMenu.clearMovingDown(menu, false);
            MainMenu.clearAnimating(menu, false);
            MainMenu.cancelAnimation(menu);
            Vector keys = MainMenu.getPendingKeys(menu);
            if (keys != null && !keys.isEmpty()) {
                int key = ((Integer) keys.elementAt(0)).intValue();
                keys.removeElementAt(0);
                // A queued 1 starts a move up; any other value starts a move down.
                if (key == 1) {
                    MainMenu.triggerMoveUp(menu);
                } else {
                    MainMenu.triggerMoveDown(menu);
                }
            } else {
                MainMenu.clearTouchActive(menu, false);
            }
        }
        menu.repaint();
    }
}
