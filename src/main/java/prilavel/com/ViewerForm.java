package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows an item's whole record in a popup; a key, or the popup's timeout, goes back to the
 * reader.
 */
public final class ViewerForm extends Canvas {

    private final Porseman app;
    private final Timer timer = new Timer();
    private PopupView popup;
    private ReaderCanvas back;
    private boolean busy;
    private boolean redraw;

    public ViewerForm(Porseman app) {
        this.app = app;
        this.setFullScreenMode(true);
    }

    public final void open(byte[] record, ReaderCanvas back) {
        this.back = back;
        // Both flags start true, so paint shows the loading view until they are cleared.
        this.busy = true;
        this.redraw = true;
        this.popup = new PopupView(app);
        this.popup.show(this, (byte) 10, record, (byte) 0, (byte) 1, 10000);
        // A single repaint task runs 100 ms after opening.
        this.timer.schedule(new RepaintTimerTask(this), 100L);
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    public final void setRedraw(boolean redraw) {
        this.redraw = redraw;
    }

    /**
     * The loading view shows until the first repaint task has run.
     */
    protected final void paint(Graphics g) {
        if (busy || redraw) {
            app.loading.draw(g);
            return;
        }
        // The menu background is drawn under the popup.
        app.mainMenu.drawBackground(g, false);
        popup.paint(g);
    }

    public final void onPopupTimeout() {
        // Goes back to the reader passed to open.
        app.setCurrent(back);
    }

    protected final void keyPressed(int keyCode) {
        // Any key hides the popup before going back.
        popup.hide();
        onPopupTimeout();
    }
}
