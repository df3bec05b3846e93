/*
 * A timer task that, when it fires, clears its TextInputCanvas's pending state, commits the
 * pending key, and resets the cycle to 0, in that order.
 */
package prilavel.com;

import java.util.TimerTask;

final class RefreshTask extends TimerTask
{
    public final void run()
    {
        TextInputCanvas.clearPending(owner, false);
        TextInputCanvas.commitKey(owner, TextInputCanvas.getPendingKey(owner), false);
        TextInputCanvas.resetCycle(owner, 0);
    }

    public RefreshTask(TextInputCanvas textinputcanvas)
    {
	this.owner = textinputcanvas;
    }
	private final TextInputCanvas owner;
}
