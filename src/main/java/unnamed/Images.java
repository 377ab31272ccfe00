package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared images of the dashboard and the list screens, and the helpers that draw them.
 */
public class Images {
    public static Image panelImage;
    public static Image topImage;
    public static Image leftImage;
    public static Image[] frames;
    public static Image needleBase;
    // 0-2 are the countdown digits, 3 is shown for the first second after it
    public static Image[] countdownImages;
    public static Image finishImage;
    public static Image fuelImage;
    public static Image pitImage;
    public static Image lapImage;
    public static Image bonusImage;
    public static Image[] bonusIcons;
    public static int bonusLimit;
    public static Image arrowLeft;
    public static Image arrowRight;

    // a time in ms as m:ss.cc; style 0 white, 1 highlight, negative keeps the current colour
    public static void drawNumber(Graphics g, int ms, int style, int x, int y, int anchor) {
        if (style == 0) {
            // 0xFFFFFF is white and 0xFFFF00 is yellow.
            g.setColor(16777215);
        } else if (style == 1) {
            g.setColor(16776960);
        }

        // For example, 65430 ms is drawn as 1:05.43. Minutes are not capped.
        int seconds = ms / 1000 % 60;
        int hundredths = ms / 10 % 100;
        g.drawString(ms / 60000 + (seconds < 10 ? ":0" : ":") + seconds + (hundredths < 10 ? ".0" : ".") + hundredths, x, y, anchor);
    }

    public static void drawSprite(Graphics g, int index, int x, int y, int anchor) {
        // The index must be below bonusLimit.
        g.drawImage(bonusIcons[index], x, y, anchor);
    }

    public static void drawBackground(Graphics g) {
        g.setColor(2109520);
        g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        g.setColor(13421772);
        // The panel leaves 8 px at each side and 24 px top and bottom for the title and the soft
        // keys.
        g.fillRect(8, 24, RaceCanvas.screenWidth - 16, RaceCanvas.screenHeight - 48);
    }

    // entering the race screen loads the cockpit images of the car
    public static void onScreenChange(int state) throws Exception {
        if (state == 20) {
            Cockpit.loadImages();
        }
    }
}
