/*
 * Full-screen splash that shows a scaled logo and a caption for two seconds, then hands control
 * back through midlet.reset(). The constructor records the screen size in ConfigStore and starts
 * the timer thread; any key press resets at once. The logo is loaded on the first paint, scaled by
 * the smaller screen side, and kept in a static field shared by all instances.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas
extends Canvas
implements Runnable {
    private MainMidlet midlet;
    private static Image splashImage;
    private Thread thread;
    private long delay = 2000L;

    public SplashCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        // The size is read before setFullScreenMode, so it is the size outside full-screen mode.
        // loadSplashImage scales by these values.
        ConfigStore.screenWidth = this.getWidth();
        ConfigStore.screenHeight = this.getHeight();
        this.setFullScreenMode(true);
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void paint(Graphics graphics) {
        try {
            int height = this.getHeight();
            int width = this.getWidth();
            // The load is retried on each paint while the image is still null, for example after a
            // failed load.
            if (splashImage == null) {
                SplashCanvas.loadSplashImage();
            }
            Image image = splashImage;
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, width, height);
            int cx = width / 2;
            int cy = height / 2;
            String text = "V5.18 Acme\u00a9 2018";
            if (splashImage != null) {
                // Anchor 3 (HCENTER|VCENTER) centres the image on the screen. Anchor 17
                // (HCENTER|TOP) puts the top of the caption at the image's lower edge.
                graphics.drawImage(splashImage, cx, cy, 3);
                graphics.setColor(0, 0, 0);
                graphics.drawString(text, cx, cy + splashImage.getHeight() / 2, 17);
            } else {
                graphics.setColor(0, 0, 0);
                graphics.drawString(text, cx, cy, 17);
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    protected final void keyPressed(int keyCode) {
        this.midlet.reset();
    }

    @Override
    public final void run() {
        long delay = this.delay;
        try {
            // An interrupted sleep just ends the wait early.
            Thread.sleep(delay);
        }
        catch (InterruptedException e) {
            // empty catch block
        }
        // Resets only while the splash is still current, so it does nothing once a key press has
        // moved to another screen.
        if (MainMidlet.currentScreen == this) {
            this.midlet.reset();
        }
    }

    private static void loadSplashImage() {
        int minSide = ConfigStore.screenWidth;
        if (ConfigStore.screenWidth > ConfigStore.screenHeight) {
            minSide = ConfigStore.screenHeight;
        }
        try {
            splashImage = Distributor.loadImage("/res/TransNET5.png");
            float scale = 4.0f;
            // A minSide of 640 or more scales by 4, 480 to 639 by 3, 177 to 479 keeps 1, and 176
            // or less halves it. For example, a 240x320 screen gives 240 and no resampling.
            scale = minSide >= 640 ? 4.0f : (minSide >= 480 ? 3.0f : (minSide >= 360 ? 1.0f : (minSide > 320 ? 1.0f : (minSide > 240 ? 1.0f : (minSide > 220 ? 1.0f : (minSide > 208 ? 1.0f : (minSide > 176 ? 1.0f : 0.5f)))))));
            if (scale != 1.0f) {
                Image image = splashImage;
                int scaledWidth = (int)((float)splashImage.getWidth() * scale);
                int scaledHeight = (int)((float)splashImage.getHeight() * scale);
                int scanLength = image.getWidth();
                int sourceWidth = image.getWidth();
                int sourceHeight = image.getHeight();
                int[] source = new int[sourceWidth * sourceHeight];
                image.getRGB(source, 0, scanLength, 0, 0, sourceWidth, sourceHeight);
                int[] buffer = new int[scaledWidth * scaledHeight];
                // nearest-neighbour resampling of the source pixels
                for (int y = 0; y < scaledHeight; ++y) {
                    int rowStart = y * scaledWidth;
                    // The source row is y*sourceHeight/scaledHeight, divided as integers before
                    // multiplying by the row length. For example, 100x60 at 0.5 gives 50x30, and
                    // target (7,10) reads source (14,20).
                    int sourceRow = y * sourceHeight / scaledHeight * scanLength;
                    for (int x = 0; x < scaledWidth; ++x) {
                        buffer[rowStart + x] = source[sourceRow + x * sourceWidth / scaledWidth];
                    }
                }
                // processAlpha true keeps the logo's transparency. If scaling throws, the unscaled
                // image stays; if loading throws, the field stays null and paint draws only the
                // caption.
                splashImage = Image.createRGBImage(buffer, scaledWidth, scaledHeight, true);
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }
}
