package unnamed;

/**
 * The game keys the car reads. After resetInput sets cleared, keys held at that moment count only
 * once they have been let go.
 */
public class Input {
    public static int keys;
    public static int ignored;
    public static boolean cleared;

    public static void update(int keyStates) {
        if (cleared) {
            // Keys held at the moment of the reset become ignored.
            ignored = keyStates;
            cleared = false;
        }

        // A key drops out of ignored as soon as it is released, so the next press of it counts.
        ignored &= keyStates;
        keys = keyStates & ~ignored;
    }
}
