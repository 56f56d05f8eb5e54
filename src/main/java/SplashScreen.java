import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Boot splash screen that switches to the next screen after a timeout or a key press. */
class SplashScreen extends FullCanvas {
    private final MSokoMIDlet midlet;
    private final Displayable nextScreen;

    private Image splashImage;
    private Timer timer = new Timer();

    SplashScreen(MSokoMIDlet midlet, Displayable nextScreen) {
        this.midlet = midlet;
        this.nextScreen = nextScreen;
        try {
            if (Display.getDisplay(midlet).isColor()) {
                splashImage = Image.createImage("/splash.png");
            } else {
                splashImage = Image.createImage("/splash-bw.png");
            }
        } catch (IOException e) {
            // No logo on missing image
            splashImage = null;
        }
    }

    void scheduleAdvance() {
        // Cancelling first leaves at most one pending advance when this method is called again.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        TimerTask advanceTask = new TimerTask() {
            public void run() {
                if (timer != null) {
                    advance();
                }
            }
        };
        // Go to next screen after 4 secs
        timer.schedule(advanceTask, 4000);
    }

    private void advance() {
	// Cancelling the timer stops the pending timed advance after a key press.
	timer.cancel();
        this.midlet.showScreen(nextScreen);
        // Release the image once the splash is left
        splashImage = null;
    }

    public void paint(Graphics g) {
        int imgHeight = (splashImage == null) ? 0 : splashImage.getHeight();
        int midletVendorYOffset = 4;

        int displayWidth = getWidth();
        int displayHeight = getHeight();
        
        Font appPropertiesFont = Font.getFont(
                Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, displayWidth, displayHeight);

        int imgPlacementStyle = Graphics.HCENTER | Graphics.TOP;
        int x = displayWidth / 2;

        // The image is centered in the height left after reserving room for the vendor line, when
        // that line fits. Example: height 208, image 100, font 15 give y = (208 - 100 - 4 - 15) /
        // 2 = 44.
        int y = displayHeight - imgHeight;
        if (displayHeight >= imgHeight + midletVendorYOffset + appPropertiesFont.getHeight()) {
            y -= midletVendorYOffset + appPropertiesFont.getHeight();
        }
        y /= 2;
        
        if (splashImage != null) {
            g.drawImage(splashImage, x, y, imgPlacementStyle);
        }

        // The vendor line is drawn only if it fits below the image. A null image counts as height
        // 0.
        if (displayHeight >= y + imgHeight + midletVendorYOffset + appPropertiesFont.getHeight()) {
            g.setFont(appPropertiesFont);
            g.setColor(0x000000);
            // Draw the MIDlet Vendor from the JAD file
            g.drawString(midlet.getAppProperty("MIDlet-Vendor"), x,
                    y + imgHeight + midletVendorYOffset,
                    imgPlacementStyle);
        }
    }

    /**
     * Skip the splash screen entirely when any key is pressed
     *
     * @param key Key code of the key pressed
     */
    public void keyPressed(int key) {
        advance();
    }
}
