/*
 * Timer task that moves a scroll offset by 2 on each run, forward or backward as
 * Config.scrollForward says. It wraps to 0 once the offset's size reaches maxOffset. It also flags
 * the owner's action as fired and forces its canvas to repaint at once. The pattern, offset and
 * limit are set and read through the static accessors.
 */
package prilavel.com;

import java.util.TimerTask;

final class ScrollTask extends TimerTask {

    private byte[] pattern;
    private int offset;
    private int maxOffset;

    private final ScrollCanvas owner;

    public final void run() {
        ScrollCanvas.markActionFired(owner, true);
        if (Config.scrollForward) {
            offset += 2;
            // With a maxOffset of 10, the offset runs 0, 2, 4, 6, 8, then 10 wraps back to 0.
            if (offset >= maxOffset) {
                offset = 0;
            }
        } else {
            offset -= 2;
            // Backward offsets are negative, so their size is compared against the limit.
            if (-offset >= maxOffset) {
                offset = 0;
            }
        }
        ScrollCanvas.getCanvas(owner).repaint();
        // serviceRepaints makes the paint finish before run returns, so the next tick sees the
        // drawn state.
        ScrollCanvas.getCanvas(owner).serviceRepaints();
    }

    public ScrollTask(ScrollCanvas owner) {
        this.owner = owner;
        offset = 0;
        pattern = null;
    }

    public final byte[] getPattern() {
        return pattern;
    }

    public final int getMaxOffset() {
        return maxOffset;
    }

    public final int getOffset() {
        return offset;
    }

    static byte[] getPattern(ScrollTask sTask) {
        return sTask.pattern;
    }

    static int getOffset(ScrollTask sTask) {
        return sTask.offset;
    }

    static byte[] setPattern(ScrollTask sTask, byte[] newPattern) {
        sTask.pattern = newPattern;
        return newPattern;
    }

    static int setOffset(ScrollTask sTask, int newOffset) {
        sTask.offset = newOffset;
        return newOffset;
    }

    static int setMaxOffset(ScrollTask sTask, int newMaxOffset) {
        sTask.maxOffset = newMaxOffset;
        return newMaxOffset;
    }
}
