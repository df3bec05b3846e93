/*
 * A timer task that, when it runs, calls a reset or timeout method on the popup's target, chosen
 * by the popup's target type code, and then hides the popup.
 */
package prilavel.com;

import java.util.TimerTask;

final class ScheduledTask extends TimerTask {

    private final PopupView owner;

    public ScheduledTask(PopupView popup) {
        this.owner = popup;
    }

    /**
     * Type codes other than 3, 8, 9 and 10 skip the callback, but the popup is still hidden.
     */
    public final void run() {
        switch (PopupView.getTargetType(this.owner)) {
            case 3:
                ((ScreenCanvas) PopupView.getTarget(this.owner)).resetPopup();
                break;
            case 8:
                ((ReaderCanvas) PopupView.getTarget(this.owner)).cancelEdit();
                break;
            case 9:
                ((EditorScreen) PopupView.getTarget(this.owner)).reset();
                break;
            case 10:
                ((ViewerForm) PopupView.getTarget(this.owner)).onPopupTimeout();
                break;
        }
        this.owner.hide();
    }
}
