package unnamed;

/**
 * Sine and cosine of an angle in degrees, scaled so 1024 stands for 1.
 */
public class Trig {
    public static int sin(int degrees) {
        // Worked out in floating point on every call and truncated toward zero, so sin(90) is 1024
        // and cos(90) is 0.
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    public static int cos(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 1024);
    }
}
