/*
 * Vertical scrollbar that maps a scroll position, counted in content pixels, to a thumb position
 * and length on a track of trackHeight pixels. setRange sets the item counts and step,
 * recalculates the geometry and places the thumb. scrollUp, scrollDown and scrollTo move the
 * position and call updateThumb. paint recalculates only while dirty, which starts true, and draws
 * nothing when the content fits.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;

public final class Scrollbar {

    private boolean dirty;
    private int offsetX;
    private int offsetY;
    private int barWidth;
    private int trackHeight;
    private int borderColor;
    private int fillColor;

    /**
     * Zero or negative: 0 is the top and minPos is the bottom, with moves made in steps of
     * stepSize.
     */
    private int scrollPos;
    private int contentCount;
    private int visibleCount;
    private int stepSize;

    private int scrollRange;
    private int minPos;

    private int totalLength;
    private int visibleLength;

    private int thumbY;
    private int thumbLength;

    /**
     * The number of content pixels per track pixel, rounded.
     */
    private int scale;
    private int stepPixels;

    private boolean showBorder;

    public Scrollbar(Porseman porseman) {
        dirty = true;
        offsetX = 0;
        offsetY = 20;
        barWidth = 4;
        trackHeight = 100;
        borderColor = Config.scrollbarBorderColor;
        fillColor = Config.scrollbarColor;
        scrollPos = 0;
        contentCount = 20;
        visibleCount = 10;
        stepSize = 20;
        scale = 1;
        stepPixels = 0;
        showBorder = false;
    }

    // Derives thumb size and per-step movement from the content and track sizes.
    private void recalculate() {
        // With no more items than the visible rows, nothing moves, nothing else is computed and
        // paint draws nothing.
        scrollRange = contentCount - visibleCount;
        minPos = 0;
        if (scrollRange > 0) {
            int fillPixels = 0;
            // With 20 items, 10 visible, a step of 20 and a track of 100, scrollRange is 10 and
            // minPos is -200. The total length is 400, the visible length is 200, and scale is 400
            // / 100 = 4.
            minPos = -(stepSize * scrollRange);

            totalLength = stepSize * contentCount;
            visibleLength = stepSize * visibleCount;

            scale = divideRounded(totalLength, trackHeight);

            int availableSpace;
            // availableSpace is the content left over after scale * trackHeight, in scaled units.
            // A part of it, 1 over divisor with divisor at least 3, is removed, and the rest
            // shrinks the thumb. In the example, 400 - 400 = 0 skips this step.
            if ((availableSpace = divideRounded(totalLength - scale * trackHeight, scale)) != 0) {
                int divisor;
                if ((divisor = Math.abs(visibleLength / availableSpace)) < 3) {
                    divisor = 3;
                }
                availableSpace -= availableSpace / divisor;
                fillPixels = availableSpace / scale;
            }

            // In the example, the thumb is 200 / 4 = 50 pixels.
            thumbLength = divideRounded(visibleLength, scale) - fillPixels;
            // The thumb is never shorter than 3 pixels.
            thumbLength = thumbLength < 3 ? 3 : thumbLength;

            if (scale <= 2) {
                // A fixed number of pixels per step. With a track of 100, a thumb of 60 and a
                // range of 5, that gives 8.
                stepPixels = (trackHeight - thumbLength) / scrollRange;
            } else {
                int contentOverflow;
                if ((contentOverflow = divideRounded(((scale * trackHeight) - totalLength), (scale << 1))) != 0) {
                    // For larger scales, stepPixels becomes a position divisor that updateThumb
                    // uses to correct the rounded position. In the example, the overflow is 0, so
                    // stepPixels is 0.
                    stepPixels = divideRounded(scrollRange, contentOverflow);
                    stepPixels *= stepSize;
                } else {
                    stepPixels = 0;
                }
            }
        }

        dirty = false;
    }

    public final void paint(Graphics graphics) {
        if (dirty) {
            recalculate();
        }

        if (scrollRange > 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(offsetX, offsetY + thumbY, barWidth, thumbLength);

            if (showBorder) {
                graphics.setColor(borderColor);
                graphics.drawRect(offsetX, offsetY, barWidth, trackHeight);
            }
        }
    }

    /**
     * The argument is not used, and the border is always turned off.
     */
    public final void resetBorder(boolean ignored) {
        showBorder = false;
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final boolean setBarSize(int width, int height) {
        barWidth = width;
        trackHeight = height;
        // The geometry is not recalculated and dirty is not set, so the thumb length and step keep
        // their earlier values until setRange runs.
        updateThumb();
        return true;
    }

    public final void setFillColor(int color) {
        fillColor = color;
    }

    public final boolean setRange(int total, int visible, int step) {
        contentCount = total;
        visibleCount = visible;
        stepSize = step;
        recalculate();
        updateThumb();
        return true;
    }

    public final boolean scrollUp() {
        // At the top, nothing moves and false is returned. Otherwise the position moves one step,
        // or snaps to 0 and puts the thumb at the top.
        if (scrollPos == 0) {
            return false;
        }

        if ((scrollPos + stepSize) < 0) {
            scrollPos += stepSize;
            updateThumb();
            return true;
        }
        thumbY = 0;
        scrollPos = 0;
        return true;
    }

    public final boolean scrollDown() {
        // At the bottom, nothing moves. Otherwise the last partial step snaps to minPos and pins
        // the thumb to the track's end.
        if (scrollPos == minPos) {
            return false;
        }

        if ((scrollPos - stepSize) > minPos) {
            scrollPos -= stepSize;
            updateThumb();
            return true;
        }
        scrollPos = minPos;
        thumbY = trackHeight - thumbLength;
        return true;
    }

    public final boolean scrollTo(int index) {
        // The index is capped at scrollRange. When the content fits, scrollRange is negative, so
        // the capped index is negative and the call returns false.
        if (index > scrollRange) {
            index = scrollRange;
        }

        if (index < 0) {
            return false;
        }

        scrollPos = -(index * stepSize);
        updateThumb();

        return true;
    }

    private void updateThumb() {
        if (scale <= 2) {
            // A position of -60 with a step of 20 gives a step index of -3. With 8 pixels per
            // step, the thumb sits at 24.
            int stepIndex = scrollPos / stepSize;
            thumbY = -(stepPixels * stepIndex);
        } else {
            // In the scale-4 example, a position of -40 gives 40 / 4 = 10.
            thumbY = divideRounded(-scrollPos, scale);
            if (stepPixels != 0) {
                thumbY -= scrollPos / stepPixels;
            }
        }

        // The thumb is kept inside the track and always touches the bottom at minPos.
        if ((thumbY + thumbLength) > trackHeight || scrollPos == minPos) {
            thumbY = trackHeight - thumbLength;
        }
    }

    // Integer division rounded up when the remainder exceeds half the divisor.
    private static int divideRounded(int dividend, int divisor) {
        // A divisor of 0 gives 0 instead of throwing. 8 / 3 is 2 with a remainder of 2, which is
        // above 1, so the result is 3. A negative remainder never exceeds half, so it truncates
        // toward zero.
        if (divisor == 0) {
            return 0;
        }

        int result = dividend / divisor;
        int remainder = dividend % divisor;

        int halfDivisor = Math.abs(divisor) / 2;
        if (remainder > halfDivisor) {
            result = divisor > 0 ? result + 1 : result - 1;
        }

        return result;
    }
}
