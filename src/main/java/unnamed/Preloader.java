package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads the shared images into Sound at start-up.
 */
public class Preloader {
    public Preloader() throws Exception {
        Sound.needleBase = Image.createImage("/zegar.png");
        Sound.countdownImages = new Image[4];
        for (int i = 0; i < 4; ++i) {
            Sound.countdownImages[i] = Image.createImage("/start" + i + ".png");
        }

        Sound.finishImage = Image.createImage("/meta.png");
        Sound.fuelImage = Image.createImage("/paliwo.png");
        Sound.pitImage = Image.createImage("/pit.png");
        Sound.lapImage = Image.createImage("/okrazenie.png");
        Sound.bonusImage = Image.createImage("/bonus.png");
        Sound.bonusIcons = new Image[]{Image.createImage("/kanister.png")};
        Sound.bonusLimit = Sound.bonusIcons.length;
        Sound.arrowLeft = Image.createImage("/lewo.png");
        Sound.arrowRight = Image.createImage("/prawo.png");
    }
}
