package prilavel.com;

import java.util.TimerTask;

/**
 * Flips the editor's cursor visibility on each tick to make it blink.
 */
final class ToggleTask extends TimerTask {

    private final TextEditor canvas;

    /**
     * The byte parameter is not used; it only tells this constructor apart from the package one.
     */
    private ToggleTask(TextEditor canvas, byte ignored) {
        this.canvas = canvas;
    }

    public final void run() {
        TextEditor.setCursorVisible(canvas, !TextEditor.isCursorVisible(canvas));
        TextEditor.getCanvas(canvas).repaint();
    }

    ToggleTask(TextEditor canvas) {
        this(canvas, (byte) 0);
    }
}
