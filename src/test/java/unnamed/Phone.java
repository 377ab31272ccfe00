package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import root.MyMidlet;

/**
 * Runs the real MIDlet in-process on the headless phone, once for all tests, and presses its keys
 * the way the phone's keypad does.
 */
public abstract class Phone {
    /**
     * Negative codes are the navigation and soft keys; digits, '*' and '#' go in as their
     * character codes through press and type.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    public static RaceCanvas game;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The field is static, so the phone starts once per JVM and every later test class reuses
        // the running MIDlet.
        if (game == null) {
            // Autoflush sends each println to the log at once, and the tee keeps the console
            // output.
            System.setOut(new PrintStream(new TeeStream(System.out, log), true));
            // The MIDlet must share the tests' class loader, or the cast in midlet() and the reads
            // of RaceCanvas statics would not see the running game.
            Headless.main(new String[]{"--usesystemclassloader", "root.MyMidlet"});
            // The MIDlet starts on another thread, so its canvas appears some time after main
            // returns.
            waitFor(() -> midlet() != null && midlet().canvas != null);
            game = midlet().canvas;
            waitFor(() -> screen() == 10);
        }
    }

    public static MyMidlet midlet() {
        return (MyMidlet) MIDletBridge.getCurrentMIDlet();
    }

    // starts the MIDlet again in the same phone after EXIT; the settings go back to their defaults first
    public static void restart() throws Exception {
        // Statics outlive the old MIDlet in the same class loader, so they are reset by hand.
        RaceCanvas.musicEnabled = 1;
        RaceCanvas.soundLevel = 4;
        final Object old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waiting for a different instance keeps the wait from passing on the MIDlet that is
        // exiting.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MyMidlet && midlet() != old && midlet().canvas != null);
        game = midlet().canvas;
        waitFor(() -> screen() == 10);
    }

    public static int screen() throws Exception {
        // screenState is a private static field, read through reflection with a null owner.
        java.lang.reflect.Field field = RaceCanvas.class.getDeclaredField("screenState");
        field.setAccessible(true);
        return field.getInt(null);
    }

    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            // A 120 ms hold and a 120 ms gap keep repeated presses of one key separate.
            hold(key, 120);
            Thread.sleep(120);
        }
    }

    public static void hold(int key, int ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    public static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 s. An exception from the condition ends the wait with
        // that exception.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }

            Thread.sleep(20);
        }
    }

    // opens the menu page from anywhere, as the race's and hi-score screen's soft keys do
    public static void menuPage(int page) throws Exception {
        game.openMenu(0, page, true);
        Thread.sleep(100);
    }

    // NEW RACE > START on the given track and cup, by day; returns once the countdown is over
    public static void startRace(int track, int cup) throws Exception {
        // Unlocks are forced, so any track and cup can be raced without earning them first.
        game.trackUnlocked[track] = 1;
        game.cupUnlocked[cup] = 1;
        game.selectedTrack = track;
        game.cupIndex = cup;
        game.selectedTimeOfDay = 0;
        menuPage(1);
        press(UP, FIRE);
        waitFor(() -> screen() == 20);
        // Keys held after this return drive the car.
        waitFor(() -> RaceCanvas.raceState.countdown == 0 && !RaceCanvas.car.frozen);
    }

    static class TeeStream extends java.io.OutputStream {
        final java.io.OutputStream a, b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }
}
