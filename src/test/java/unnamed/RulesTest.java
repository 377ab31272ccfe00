/*
 * Checks the race rules by placing the car instead of steering it: pass holds the car still on one
 * route point, rewriting its position on every poll until the race's next index moves on, and
 * driveLap does this for every point in order, ending on point 0. The tests then read the race
 * state, the hi-score table (the live one and a new HiScores built from the game) and the game's
 * unlock arrays and selection. Unlocks, selections and the saved race record "SaRa" all live in
 * the one shared game, so later tests see what earlier ones left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Laps and records, fuel and the pit, bonuses, the finish and unlocks, save and continue. */
public class RulesTest extends Phone {
    // stands the car on route point i until the race has taken it
    static void pass(int i) throws Exception {
        RaceState race = RaceCanvas.raceState;
        // The index wraps: on a 10-point route, passing point 9 waits for next to become 0.
        int after = (i + 1) % race.pointX.length;
        // Position and speed are set again on each poll, so the car stays on the point through the
        // frames until the race registers it.
        waitFor(() -> {
            RaceCanvas.car.posX = race.pointX[i];
            RaceCanvas.car.posY = race.pointY[i];
            RaceCanvas.car.speed = 0;
            return race.next == after;
        });
    }

    static void driveLap() throws Exception {
        // i runs from 1 to the point count and the modulo turns the last one into 0: with 10
        // points it visits 1 to 9 and then 0, so the start line comes last and the lap completes.
        for (int i = 1; i <= RaceCanvas.raceState.pointX.length; ++i) {
            pass(i % RaceCanvas.raceState.pointX.length);
        }
    }

    @Test
    public void lapsCountInOrderAndOnlyAFasterLapIsARecord() throws Exception {
        // An empty table makes the first full lap a record.
        RaceCanvas.hiScores.clearScores();
        startRace(1, 0);
        RaceState race = RaceCanvas.raceState;
        // cutting straight to the start line makes no lap
        waitFor(() -> {
            RaceCanvas.car.posX = race.startX[0];
            RaceCanvas.car.posY = race.startY[0] - 100;
            return race.raceTime > 500;
        });
        // Reaching the start line without the route points in between counts no lap.
        assertEquals(0, race.lap);
        driveLap();
        assertEquals(1, race.lap);
        assertTrue(race.lapTimer > 0 && race.newRecord);
        assertEquals(race.lapTimes[0], RaceCanvas.hiScores.getTime(1, 0, true));
        // The record is in the live table and also in a HiScores newly built from the game.
        assertEquals(race.lapTimes[0], new HiScores(game).getTime(1, 0, true));
        // Waiting for a whole lap's time makes the second lap slower, so it must not replace the
        // record.
        Thread.sleep(race.lapTimes[0]);
        driveLap();
        assertEquals(2, race.lap);
        assertFalse(race.newRecord);
        assertEquals(race.lapTimes[0], RaceCanvas.hiScores.getTime(1, 0, true));
    }

    @Test
    public void fuelBurnsWhileDrivingAndThePitRefills() throws Exception {
        startRace(0, 0);
        RaceState race = RaceCanvas.raceState;
        Car car = RaceCanvas.car;
        hold(UP, 500);
        assertTrue(race.fuel < race.fullFuel);
        // Braking first lets the car stop, so it is standing when the tank is emptied; with no
        // fuel, UP then leaves speed at 0.
        hold(DOWN, 1000);
        race.fuel = 0;
        hold(UP, 500);
        assertEquals(0, car.speed);
        // The car is held on the pit until over half the tank is back; then the pit-stop flag is
        // set and the car's mode is 1.
        waitFor(() -> {
            car.posX = race.pitX;
            car.posY = race.pitY;
            return race.fuel > race.fullFuel / 2;
        });
        assertTrue(race.pitStop);
        assertEquals(1, car.mode);
    }

    @Test
    public void aBonusPointRefillsPartOfTheTankAndShowsItsIcon() throws Exception {
        startRace(0, 0);
        RaceState race = RaceCanvas.raceState;
        race.fuel = 1000;
        // Passes route points from 1 until one of them gives a bonus; type 0 adds an eighth of the
        // tank, so with a fullFuel of 8000 the fuel would go from 1000 to 2000.
        for (int i = 1; race.bonusType < 0; ++i) {
            pass(i);
        }

        assertEquals(0, race.bonusType);
        assertEquals(1000 + race.fullFuel / 8, race.fuel);
        assertTrue(race.bonusTimer < 3000);
    }

    @Test
    public void theFinishRecordsUnlocksTheNextTrackAndShowsTheResults() throws Exception {
        game.loadTrackTable();
        startRace(2, 0);
        RaceState race = RaceCanvas.raceState;
        driveLap();
        driveLap();
        driveLap();
        // Three laps finish track 2's race; finishing moves the selection on to track 3 and
        // unlocks it.
        assertTrue(race.finished);
        assertEquals(0, RaceState.status);
        assertEquals(0, game.raceStatus);
        assertEquals(race.raceTime, new HiScores(game).getTime(2, 0, false));
        assertEquals(3, game.selectedTrack);
        assertEquals(1, game.trackUnlocked[3]);
        // the left soft key restarts the same race before the results
        press(SOFT_LEFT);
        waitFor(() -> RaceCanvas.raceState.countdown > 0);
        // The restart is on track 2 again, even though the selection has already moved to 3.
        assertEquals(2, game.selectedTrackId);
        driveLap();
        driveLap();
        driveLap();
        // Screen 15 is the results screen; FIRE there starts the race on the next track.
        waitFor(() -> screen() == 15);
        assertEquals(1, RaceState.mode);
        press(FIRE);
        waitFor(() -> screen() == 20);
        assertEquals(3, game.selectedTrackId);
        press(SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(0, RaceCanvas.menu.page);
    }

    @Test
    public void theResultsScreenOpensNewRaceAndTheLastTrackUnlocksTheNextCup() throws Exception {
        startRace(7, 0);
        driveLap();
        driveLap();
        driveLap();
        // Finishing track 7 moves on to cup 1, selects its first track and unlocks the cup.
        assertEquals(1, game.cupIndex);
        assertEquals(0, game.selectedTrack);
        assertEquals(1, game.cupUnlocked[1]);
        waitFor(() -> screen() == 15);
        // SOFT_RIGHT on the results screen opens the menu on page 1.
        press(SOFT_RIGHT);
        assertEquals(10, screen());
        assertEquals(1, RaceCanvas.menu.page);
        menuPage(0);
        // FIRE on page 0 here leaves the game on the menu screen.
        press(FIRE);
        assertEquals(10, screen());
    }

    @Test
    public void exitSavesTheRaceAndContinueBringsItBack() throws Exception {
        // Cup 1 is used so that restoring car type 1 shows the cup came back from the save.
        startRace(4, 1);
        RaceState race = RaceCanvas.raceState;
        driveLap();
        pass(1);
        hold(UP, 300);
        // The unusual fuel value makes it easy to tell the loaded fuel apart from a full tank.
        race.fuel = 12345;
        Thread.sleep(100);
        GameTest.exit();
        assertNotNull(Util.loadRecord("SaRa"));
        // The position and clock are read after the exit, since the saved race holds the values
        // from that moment.
        int x = RaceCanvas.car.posX, clock = race.raceTime;
        restart();
        // After the restart, FIRE on the first menu page continues the saved race.
        press(FIRE);
        waitFor(() -> screen() == 20);
        race = RaceCanvas.raceState;
        assertEquals(4, game.selectedTrackId);
        assertEquals(1, RaceCanvas.car.carType);
        assertEquals(1, race.lap);
        assertEquals(race.lapTimes[0], new HiScores(game).getTime(4, 1, true));
        // The margins allow for frames that run between the save and the load and after the race
        // resumes.
        assertEquals(clock, race.raceTime, 600);
        assertEquals(12345, race.fuel, 2000);
        assertEquals(x, RaceCanvas.car.posX, 2000);
        // One lap plus point 1 were taken before saving, so the restored race waits for point 2.
        assertEquals(2, race.next);
        // with no saved race CONTINUE leaves the menu as it is
        GameTest.exit();
        // With the record gone, CONTINUE has nothing to load.
        RecordStore.deleteRecordStore("SaRa");
        restart();
        press(FIRE);
        assertEquals(10, screen());
        assertNull(Util.loadRecord("SaRa"));
    }
}
