package unnamed;

/**
 * The y of each text row on the list screens.
 */
public class Layout {
    /**
     * Rows are 24 px apart. With six rows, no list may show more than six lines.
     */
    public static final int[] rowY = new int[]{36, 60, 84, 108, 132, 156};
}
