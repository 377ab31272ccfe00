/*
 * Drives the real game on the shared headless phone through a race: each test reaches the race or
 * menu through Phone's helpers, presses keys with real pauses between them, then reads the game's
 * own fields (raceState, car, cockpit, menu, miniMap) to check the result. All tests share one
 * running game, so each sets up its own screen first instead of relying on the one left by the
 * test before; screen 10 is the menu and 20 the race, as Phone's waits show.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starting a race, driving, pause, the race menu, the map and the fuel cheat. */
public class RaceTest extends Phone {
    @Test
    public void aRaceCountsDownThenRunsTheClock() throws Exception {
        // Takes NEW RACE > START like startRace, but keeps whichever track and cup are already
        // selected.
        menuPage(1);
        press(UP, FIRE);
        waitFor(() -> screen() == 20);
        RaceState race = RaceCanvas.raceState;
        // Straight after the race screen opens the countdown still has over 1000 left, the clock
        // is at 0 and the car cannot move.
        assertTrue(race.countdown > 1000);
        assertEquals(0, race.raceTime);
        assertTrue(RaceCanvas.car.frozen);
        waitFor(() -> race.raceTime > 500);
        // A standing car leaves the needle at 220; driving lowers it below 200, as the next test
        // checks.
        assertEquals(220, RaceCanvas.cockpit.needleAngle);
        assertEquals(1, RaceState.status);
    }

    @Test
    public void upDrivesAlongTheHeadingAndSidewaysKeysSteer() throws Exception {
        startRace(0, 0);
        Car car = RaceCanvas.car;
        int x = car.posX, y = car.posY;
        // Track 0 starts the car at heading 90, which moves it along x only, so posY must stay
        // unchanged.
        assertEquals(90, car.heading);
        hold(UP, 1500);
        assertTrue(car.speed > 3000);
        assertTrue(car.posX > x + 2000);
        assertEquals(y, car.posY);
        assertTrue(RaceCanvas.cockpit.needleAngle < 200);
        hold(RIGHT, 400);
        assertTrue(car.heading > 90);
        // Steering right pushes the cockpit frame negative and steering left pushes it positive;
        // the pause lets it settle in between.
        assertTrue(RaceCanvas.cockpit.frameIndex < 0);
        Thread.sleep(500);
        hold(LEFT, 300);
        assertTrue(RaceCanvas.cockpit.frameIndex > 0);
    }

    @Test
    public void offTheRoadTheCarIsSlowerAndItStaysOnTheMap() throws Exception {
        startRace(0, 0);
        Car car = RaceCanvas.car;
        // the map's top left corner is off the road; the car heads up, out of the map
        car.angle = 0;
        car.posX = 1500;
        car.posY = 1500;
        car.speed = car.maxSpeed;
        hold(UP, 1500);
        // State 1 is the off-road state, where speed is capped at half of maxSpeed; the car was
        // set to full speed, so with a maxSpeed of 6000 it would drop to 3000.
        assertEquals(1, car.state);
        assertEquals(car.maxSpeed / 2, car.speed);
        // Heading up out of the map, the car is held at posY 0 instead of going negative.
        assertEquals(0, car.posY);
        assertTrue(RaceCanvas.raceState.hazard != 0);
    }

    @Test
    public void theSpeederLeavesNoPanelOfTheCarBefore() throws Exception {
        startRace(0, 0);
        assertNotNull(Images.panelImage);
        // Cup 0's car loads a panel image, while cup 2's car has no panel or top image and six
        // frames; driving it must still keep the race running.
        startRace(0, 2);
        assertNull(Images.panelImage);
        assertNull(Images.topImage);
        assertEquals(6, Images.frames.length);
        hold(UP, 300);
        assertEquals(20, screen());
    }

    @Test
    public void hashPausesAndResumesTheRace() throws Exception {
        startRace(0, 0);
        press('#');
        // loopState is 20 while paused and 10 while running, and the clock stays put during the
        // pause.
        assertEquals(20, RaceCanvas.loopState);
        int clock = RaceCanvas.raceState.raceTime;
        Thread.sleep(400);
        assertEquals(clock, RaceCanvas.raceState.raceTime);
        press('#');
        waitFor(() -> RaceCanvas.raceState.raceTime > clock);
        assertEquals(10, RaceCanvas.loopState);
        // a soft key in the pause is left to the game loop, which opens the menu between frames
        press('#');
        // Calling keyPressed directly shows the menu is not opened inside the key handler: the
        // screen is still 20 and turns 10 only after a later frame.
        game.keyPressed(SOFT_RIGHT);
        assertEquals(20, screen());
        waitFor(() -> screen() == 10);
        Thread.sleep(300);
    }

    @Test
    public void theRaceMenuContinuesTheSameRace() throws Exception {
        startRace(0, 0);
        hold(UP, 500);
        hold(DOWN, 500);
        Car car = RaceCanvas.car;
        press(SOFT_RIGHT);
        assertEquals(10, screen());
        // The race menu opens on page 0, where FIRE returns to the running race.
        assertEquals(0, RaceCanvas.menu.page);
        int x = car.posX, clock = RaceCanvas.raceState.raceTime;
        Thread.sleep(300);
        press(FIRE);
        assertEquals(20, screen());
        // The same Car object at the same position and a clock that has not reset show the race
        // went on instead of restarting.
        assertTrue(car == RaceCanvas.car && x == car.posX);
        assertTrue(RaceCanvas.raceState.raceTime >= clock);
    }

    @Test
    public void theMapShowsTheCarAndGoesBackToTheRaceOrTheMenu() throws Exception {
        startRace(0, 0);
        hold(UP, 500);
        press(SOFT_LEFT);
        // Screen 101 is the map; it copies the car's x position and heading when it opens.
        assertEquals(101, screen());
        assertEquals(RaceCanvas.car.posX, RaceCanvas.miniMap.mapX);
        assertEquals(RaceCanvas.car.heading, RaceCanvas.miniMap.heading);
        press(FIRE);
        assertEquals(20, screen());
        // SOFT_LEFT opens the map again, and SOFT_RIGHT on the map goes to the menu's page 0.
        press(SOFT_LEFT, SOFT_RIGHT);
        assertEquals(10, screen());
        assertEquals(0, RaceCanvas.menu.page);
    }

    @Test
    public void cheatFillsTheTankAndShowsTheCheatBonus() throws Exception {
        startRace(0, 0);
        RaceState race = RaceCanvas.raceState;
        race.fuel = 10;
        // Each character is sent as its own key code; the cheat fills the tank and sets bonus type
        // 20, whose display timer has started under 3000.
        type("*321*");
        assertEquals(race.fullFuel, race.fuel);
        assertEquals(20, race.bonusType);
        assertTrue(race.bonusTimer < 3000);
    }
}
