package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Colour gradients and drawing of RGB pixel buffers.
 */
public class Draw {
    // stops are {r, g, b, position}; colours run linearly between them over size entries
    public static int[] gradient(int[][] stops, int size) {
        int[] colors = new int[size];
        // Stop positions must rise. Two stops at the same position skip the inner loop, so there
        // is no division by zero.
        for (int s = 0; s + 1 < stops.length; ++s) {
            int[] a = stops[s];
            int[] b = stops[s + 1];
            int span = b[3] - a[3];
            for (int i = a[3]; i < b[3] && i < size; ++i) {
                int t = i - a[3];
                colors[i] = (a[0] + (b[0] - a[0]) * t / span) << 16 | (a[1] + (b[1] - a[1]) * t / span) << 8 | a[2] + (b[2] - a[2]) * t / span;
            }
        }

        // The loop stops short of each stop's own position, so the final stop's colour is written
        // here. With stops at 0 and 10 and size 11, entry 10 gets exactly the last colour.
        int[] last = stops[stops.length - 1];
        if (last[3] < size) {
            colors[last[3]] = last[0] << 16 | last[1] << 8 | last[2];
        }

        return colors;
    }

    public static void drawRgb(Graphics g, int[] pixels, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
        g.drawRGB(pixels, offset, scan, x, y, width, height, alpha);
    }
}
