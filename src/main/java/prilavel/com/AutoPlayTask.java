package prilavel.com;

import javax.microedition.lcdui.Canvas;
import java.util.TimerTask;

/**
 * Auto play: each tick turns the reader on by a screen, as key 3 does, and switches auto play
 * off at the end of the text.
 */
final class AutoPlayTask extends TimerTask {

    private final ReaderCanvas owner;

    public AutoPlayTask(ReaderCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        // At the end of the text it presses key 2, which ends auto play; otherwise key 3 turns a
        // screen.
        if (ReaderCanvas.isAtEnd(owner)) {
            owner.keyPressed(Canvas.KEY_NUM2);
        } else {
            owner.keyPressed(Canvas.KEY_NUM3);
        }
    }
}
