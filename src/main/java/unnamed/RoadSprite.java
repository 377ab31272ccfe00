package unnamed;

/**
 * The pixel strip the renderer paints one slice of the race view into.
 */
public class RoadSprite {
    public int[] pixels;
    public byte[] depths;
    public int width;
    public int height;
    public int top;
    public int bottom;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;

    public RoadSprite(int width, int height) {
        this.width = width;
        this.height = height;
        // Each pixel has one colour and one depth byte, in matching order.
        pixels = new int[width * height];
        depths = new byte[width * height];
    }

    public void fill(int color, byte depth) {
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = color;
            depths[i] = depth;
        }
    }

    // the rows between top and bottom are painted; the cockpit covers the rest
    public void setRows(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }
}
