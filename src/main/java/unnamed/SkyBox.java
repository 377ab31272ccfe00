package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The sky picture of a track.
 */
public class SkyBox {
    public Image image;

    public SkyBox(String file) throws Exception {
        // The name is passed to createImage as it is, so the caller supplies the leading slash.
        image = Image.createImage(file);
    }
}
