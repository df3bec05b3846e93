/*
 * Timer task that on each run flips the editor's cursor visibility and asks its canvas to repaint;
 * the byte taken by the private constructor is not used.
 */
package prilavel.com;

import java.util.TimerTask;

final class ToggleTask extends TimerTask {

    private final TextEditor editor;

    private ToggleTask(TextEditor editor, byte ignored) {
        this.editor = editor;
    }

    public final void run() {
        TextEditor.setCursorVisible(editor, !TextEditor.isCursorVisible(editor));
        TextEditor.getCanvas(editor).repaint();
    }

    ToggleTask(TextEditor editor) {
        this(editor, (byte) 0);
    }
}
