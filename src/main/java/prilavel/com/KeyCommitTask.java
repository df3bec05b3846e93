package prilavel.com;

import java.util.TimerTask;

/**
 * Commits the search field's pending multi-tap letter a second after the last press.
 */
final class KeyCommitTask extends TimerTask {

    private final ScreenCanvas owner;

    public KeyCommitTask(ScreenCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        // The pending flag is cleared first. Then the held key is committed and the tap index
        // reset for the next letter.
        ScreenCanvas.setDigitPending(owner, false);
        ScreenCanvas.commitKey(owner, ScreenCanvas.getPendingKey(owner), false);
        ScreenCanvas.setCharIndex(owner, 0);
        owner.repaint();
    }
}
