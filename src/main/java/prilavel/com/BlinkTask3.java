package prilavel.com;

import java.util.TimerTask;

final class BlinkTask3 extends TimerTask {
		private final TextInputCanvas canvas;
	
	/**
	 * Toggles the cursor's visibility, then calls showCursor and repaints on every tick.
	 */
	public final void run(){
		TextInputCanvas.setCursorVisible(canvas, !
		TextInputCanvas.isCursorVisible(canvas));
		TextInputCanvas.showCursor(canvas, true);
		canvas.repaint();
	}
	
	public BlinkTask3(TextInputCanvas canvas) {
		this.canvas = canvas;
	}
}
