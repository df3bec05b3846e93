package prilavel.com;

import java.util.TimerTask;

/**
 * Commits the keyword field's pending multi-tap letter a second after the last press.
 */
final class CommitTask extends TimerTask {

    private final InputCanvas owner;

    public CommitTask(InputCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        // Runs on the timer thread. It clears the digit options first, then commits the last key.
        InputCanvas.clearDigitOptions(owner, false);
        InputCanvas.commitKeyAt(owner, InputCanvas.getLastKey(owner), false);
        // Tap index 0 makes the next press start a fresh letter.
        InputCanvas.resetCharIndex(owner, 0);
        InputCanvas.markRepaint(owner, true);
        InputCanvas.rebuildMenuImage(owner);
        owner.repaint();
    }
}
