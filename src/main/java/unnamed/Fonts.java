package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The game's fonts, and the one value a car type hands to the renderer (the driver's eye height).
 */
public class Fonts {
    public static Font normal = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static int largeHeight = large.getHeight();
    /**
     * One eye height for each car type, three in all like Car.topSpeeds.
     */
    public static final int[] carParams = new int[]{40, 36, 44};
}
