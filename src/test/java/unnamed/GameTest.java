/*
 * Drives the running game through key presses and checks its state: menus, options and scores kept
 * across restarts, shutdown, music and the cheat. The inherited helpers press keys, wait for
 * conditions and restart the MIDlet. Screen 10 is the menu, 12 the hi-score screen and 20 the
 * race, as the assertions use them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Start, menu, options, hi scores, exit, music and the unlock cheat. */
public class GameTest extends Phone {
    @Test
    public void startShowsTheMainMenuWithNoError() throws Exception {
        assertEquals(10, screen());
        assertEquals(0, RaceCanvas.menu.page);
        assertNotNull(RaceCanvas.hiScores);
        assertFalse(log.toString(), log.toString().contains("Error"));
    }

    @Test
    public void newRaceOffersOnlyUnlockedCupsAndTracks() throws Exception {
        game.loadTrackTable();
        game.selectedTrack = 0;
        game.cupIndex = 0;
        menuPage(0);
        // From CONTINUE, DOWN DOWN UP lands on NEW RACE.
        press(DOWN, DOWN, UP);
        assertEquals(1, RaceCanvas.menu.focus);
        press(FIRE);
        assertEquals(1, RaceCanvas.menu.page);
        // With only cup 0 and track 0 unlocked, RIGHT and LEFT come back to them, while RIGHT on
        // TIME flips it from day to night.
        press(RIGHT, DOWN, RIGHT, LEFT, DOWN, RIGHT);
        assertEquals(0, game.cupIndex);
        assertEquals(0, game.selectedTrack);
        assertEquals(1, game.selectedTimeOfDay);
        press(SOFT_RIGHT);
        assertEquals(0, RaceCanvas.menu.page);
        game.trackUnlocked[5] = 1;
        game.selectedTimeOfDay = 0;
        // LEFT from track 0 wraps and skips locked tracks, landing on track 5, the one just
        // unlocked.
        press(DOWN, FIRE, DOWN, LEFT);
        assertEquals(5, game.selectedTrack);
    }

    @Test
    public void hiScoresShowStoredTimesAndSurviveARestart() throws Exception {
        RaceCanvas.hiScores.clearScores();
        RaceCanvas.hiScores.recordTime(2, 1, 65430, false);
        exit();
        restart();
        menuPage(2);
        press(DOWN, DOWN, FIRE);
        assertEquals(12, screen());
        press(RIGHT, DOWN, RIGHT, RIGHT, LEFT, LEFT, LEFT);
        assertEquals(1, RaceCanvas.hiScores.cup);
        assertEquals(7, RaceCanvas.hiScores.track);
        press(RIGHT, RIGHT, RIGHT);
        // The last argument of recordTime and getTime picks the lap table (true) or the race table
        // (false), as RaceState uses them, so a race time leaves the lap record at 0.
        assertEquals(65430, RaceCanvas.hiScores.getTime(RaceCanvas.hiScores.track, RaceCanvas.hiScores.cup, false));
        assertEquals(0, RaceCanvas.hiScores.getTime(RaceCanvas.hiScores.track, RaceCanvas.hiScores.cup, true));
        press(SOFT_RIGHT);
        assertEquals(10, screen());
        assertEquals(2, RaceCanvas.menu.page);
    }

    @Test
    public void optionsAreKeptAfterExitAndANewStart() throws Exception {
        RaceCanvas.musicEnabled = 1;
        RaceCanvas.soundLevel = 4;
        menuPage(2);
        // LEFT turns music off, then two LEFTs on SOUND take it from 4 to 2.
        press(LEFT, DOWN, LEFT, LEFT);
        assertEquals(0, RaceCanvas.musicEnabled);
        assertEquals(2, RaceCanvas.soundLevel);
        exit();
        restart();
        assertEquals(0, RaceCanvas.musicEnabled);
        assertEquals(2, RaceCanvas.soundLevel);
        menuPage(2);
        // Puts music and sound back to 1 and 4 for the tests that follow.
        press(LEFT, DOWN, RIGHT, RIGHT);
    }

    @Test
    public void exitSavesSettingsAndScoresAndEndsTheMidlet() throws Exception {
        RaceCanvas.hiScores.recordTime(0, 0, 40000, true);
        game.selectedTimeOfDay = 1;
        Thread loop = game.gameThread;
        exit();
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof root.MyMidlet);
        loop.join(2000);
        // The game loop thread must end once the MIDlet is gone.
        assertFalse(loop.isAlive());
        assertEquals(40000, new HiScores(game).getTime(0, 0, true));
        byte[] settings = Util.loadRecord("OpRa");
        // The settings record length follows trackCount, so it changes when tracks are added.
        assertEquals(5 + game.trackCount + 3, settings.length);
        // closed on the splash of a first start, before the hi-score table exists
        RaceCanvas.hiScores = null;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof root.MyMidlet && midlet().canvas != null);
        Thread splash = midlet().canvas.gameThread;
        midlet().destroyApp(true);
        // destroyApp has to clear the loop thread at once, even without a hi-score table.
        assertNull(midlet().canvas.gameThread);
        splash.join(5000);
        restart();
    }

    @Test
    public void musicLoopsThroughTheRaceWhenOn() throws Exception {
        RaceCanvas.musicEnabled = 1;
        menuPage(1);
        press(UP, FIRE);
        waitFor(() -> screen() == 20);
        Player player = game.music.player;
        assertEquals(Player.STARTED, player.getState());
        press(SOFT_RIGHT);
        waitFor(() -> screen() == 10);
        // Going to the menu stops the player without closing it, so it drops back to PREFETCHED.
        assertEquals(Player.PREFETCHED, player.getState());
        RaceCanvas.musicEnabled = 0;
        Thread.sleep(300);
        press(FIRE);
        waitFor(() -> screen() == 20);
        // With music turned off, returning to the race leaves that player stopped.
        assertEquals(Player.PREFETCHED, player.getState());
    }

    @Test
    public void cheatInTheMenuUnlocksEverything() throws Exception {
        game.loadTrackTable();
        game.selectedTrack = 0;
        game.cupIndex = 0;
        menuPage(1);
        type("*654*");
        // LEFT from cup 0 reaches cup 2 only because the typed code unlocked it; LEFT on TRACK
        // from 0 wraps to 7.
        press(LEFT, DOWN, LEFT);
        assertEquals(2, game.cupIndex);
        assertEquals(7, game.selectedTrack);
        assertArrayEquals(new byte[]{1, 1, 1}, game.cupUnlocked);
    }

    // MAIN > EXIT
    public static void exit() throws Exception {
        menuPage(0);
        press(UP, FIRE);
        // Waits until the MIDlet is gone or the loop reports state 30, then gives the thread time
        // to finish.
        waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof root.MyMidlet) || RaceCanvas.loopState == 30);
        Thread.sleep(500);
    }
}
