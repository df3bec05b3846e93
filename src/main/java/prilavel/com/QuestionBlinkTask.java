/*
 * Timer task that, on each run, flips a text canvas's cursor-visible flag, calls showCursor with
 * true, then requests a repaint.
 */
package prilavel.com;

import java.util.TimerTask;

final class QuestionBlinkTask extends TimerTask {
		private final TextInputCanvas canvas;
	
	public final void run(){
		TextInputCanvas.setCursorVisible(canvas, !
		TextInputCanvas.isCursorVisible(canvas));
		TextInputCanvas.showCursor(canvas, true);
		canvas.repaint();
	}
	
	public QuestionBlinkTask(TextInputCanvas canvas) {
		this.canvas = canvas;
	}
}
