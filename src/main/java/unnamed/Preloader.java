/*
 * Loads every shared image of Images from resources in its constructor, which throws if any file
 * cannot be read. It must run before those fields are drawn.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads the shared images into Images at start-up.
 */
public class Preloader {
    public Preloader() throws Exception {
        Images.needleBase = Image.createImage("/zegar.png");
        Images.countdownImages = new Image[4];
        for (int i = 0; i < 4; ++i) {
            // Files start0 to start3, one per countdown image.
            Images.countdownImages[i] = Image.createImage("/start" + i + ".png");
        }

        Images.finishImage = Image.createImage("/meta.png");
        Images.fuelImage = Image.createImage("/paliwo.png");
        Images.pitImage = Image.createImage("/pit.png");
        Images.lapImage = Image.createImage("/okrazenie.png");
        Images.bonusImage = Image.createImage("/bonus.png");
        Images.bonusIcons = new Image[]{Image.createImage("/kanister.png")};
        // Equals the icon count, 1 here.
        Images.bonusLimit = Images.bonusIcons.length;
        Images.arrowLeft = Image.createImage("/lewo.png");
        Images.arrowRight = Image.createImage("/prawo.png");
    }
}
