package prilavel.com;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash: each image in turn over its background colour, then the program is set going
 * and the wheel menu shown.
 */
public final class PageView extends Canvas {

    /** The first page group's start. */
    public static int firstGroupStart = 0;

    private final Porseman midlet;
    private final Image[] images;
    /**
     * With one colour, every image gets a white background.
     */
    private int[] colors = {0xFFFFFF};
    private final int framesPerImage;
    private int frame;
    private boolean starting;
    private final Timer timer = new Timer();

    /**
     * Shows each image for framesPerImage frames of frameDelayMs; the group starts are not used
     * by the splash.
     */
    public PageView(Porseman midlet, String[] imagePaths, int framesPerImage, int frameDelayMs, int[] groupStarts) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.framesPerImage = framesPerImage;
        this.images = new Image[imagePaths.length];
        for (int k = 0; k < imagePaths.length; k++) {
            images[k] = midlet.imageUtil.loadImage(imagePaths[k]);
        }
        timer.schedule(new TimerTask() {
            public void run() {
                // The run lasts framesPerImage × images frames: with 10 frames and 3 images, the
                // 30th tick starts the program.
                if (++frame < PageView.this.framesPerImage * images.length) {
                    repaint();
                } else {
                    // Both the task and the timer are cancelled, so startProgram runs once, on the
                    // timer's thread.
                    cancel();
                    timer.cancel();
                    startProgram();
                }
            }
        }, frameDelayMs, frameDelayMs);
    }

    /** The background colour under each image. */
    public final void setBackgroundColors(int[] colors) {
        this.colors = colors;
    }

    protected final void paint(Graphics g) {
        // Once starting, only the loading view is drawn.
        if (starting) {
            midlet.loading.draw(g);
            return;
        }
        // Clamped, because the frame can reach the total before the menu takes over.
        int k = Math.min(frame / framesPerImage, images.length - 1);
        // Colours repeat when there are fewer of them than images.
        g.setColor(colors[k % colors.length]);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (images[k] != null) {
            g.drawImage(images[k], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Takes the screen size and size class from this canvas, loads the saved settings and the
     * title font, then builds the menu and shows it.
     */
    private void startProgram() {
        // The size must be set before clearCache, which classifies it.
        Config.screenWidth = getWidth();
        Config.screenHeight = getHeight();
        Config.touchEnabled = hasPointerEvents();
        ImageUtil.clearCache();
        SettingsStore store = new SettingsStore(midlet);
        store.load();
        store.close();
        // Loaded after clearCache and the settings, so titleFontId is final by then.
        midlet.titleFont = new FontRenderer(midlet);
        midlet.titleFont.loadFont(Config.titleFontId);
        // Must exist before starting is set, since paint then draws it.
        midlet.loading = new LoadingScreen(midlet);
        starting = true;
        // Five steps are counted for building the menu.
        midlet.loading.start(this, 5);
        midlet.mainMenu = new MainMenu(midlet);
        midlet.mainMenu.initialize();
        midlet.setCurrent(midlet.mainMenu);
    }
}
