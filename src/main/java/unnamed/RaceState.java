package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The race rules: countdown, race clock, laps along the route's points, fuel, pit stop, bonuses,
 * finish and unlocks, and the results screen (15). Times are in ms, places in world units.
 */
public class RaceState {
    // 1 while a race runs, 0 after the finish
    public static int status;
    // 1 on the results screen
    public static int mode;
    public static int startDelay;
    public RaceCanvas game;
    public int countdown;
    public int raceTime;
    public int elapsed;
    public boolean finished;
    public int fuel;
    public int fullFuel;
    public boolean pitStop;
    public int bonusType = -1;
    public int bonusTimer;
    public int hazard;
    public int lap;
    public int[] lapTimes = new int[0];
    public int bestLap;
    public int lapTimer;
    public int lapStart;
    public boolean newRecord;
    public int[] startX = new int[1];
    public int[] startY = new int[1];
    public int[] startAngle = new int[1];
    public int pitX;
    public int pitY;
    public int[] pointX;
    public int[] pointY;
    public int[] pointBonus;
    public int next;

    public RaceState(RaceCanvas game) {
        this.game = game;
    }

    /**
     * The route file holds the pit cell (x, y), the start heading in degrees, the point count, then
     * each point's cell and bonus icon (-1 none). Point 0 is the start line and the start place.
     */
    public void loadRoute(String file, int laps) throws Exception {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + file));
        pitX = toWorld(stream.readByte());
        pitY = toWorld(stream.readByte());
        // Degrees shifted by 4 become sixteenths, the unit of Car.angle.
        startAngle[0] = stream.readShort() << 4;
        // Bytes are read signed, so the count and every cell must be 0 to 127.
        int count = stream.readByte();
        pointX = new int[count];
        pointY = new int[count];
        pointBonus = new int[count];
        int length = 0;
        for (int i = 0; i < count; ++i) {
            pointX[i] = toWorld(stream.readByte());
            pointY[i] = toWorld(stream.readByte());
            pointBonus[i] = stream.readByte();
            if (i > 0) {
                length += distanceBetween(i - 1, i);
            }
        }

        stream.close();
        // The closing leg back to point 0 makes the route a loop.
        length += distanceBetween(count - 1, 0);
        startX[0] = pointX[0];
        startY[0] = pointY[0];
        // a full tank lasts two thirds of the race
        fullFuel = fuel = length * laps * 2 / 3;
        // startDelay mirrors the countdown, so Car stays frozen until it reaches 0.
        countdown = startDelay = 3000;
        raceTime = elapsed = lap = lapTimer = lapStart = hazard = bonusTimer = 0;
        bonusType = -1;
        finished = pitStop = newRecord = false;
        lapTimes = new int[laps];
        bestLap = game.hiScores.getTime(game.selectedTrackId, game.selectedLevel, true);
        // The car starts on point 0, so point 1 comes first and reaching point 0 again closes a
        // lap.
        next = 1;
        status = 1;
        mode = 0;
    }

    public int toWorld(int cell) {
        int shift = RaceCanvas.terrain.cellShift;
        // Returns the centre of the cell, which needs cellShift of at least 1. With cellShift 8,
        // cell 3 gives 768 + 128 = 896.
        return (cell << shift) + (1 << shift - 1);
    }

    public int distanceBetween(int a, int b) {
        double dx = pointX[b] - pointX[a];
        double dy = pointY[b] - pointY[a];
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    // within two cells of the place
    public boolean near(Car car, int x, int y) {
        // With cellShift 8 the reach is 512 units on each axis.
        int reach = 2 << RaceCanvas.terrain.cellShift;
        return Math.abs(car.posX - x) < reach && Math.abs(car.posY - y) < reach;
    }

    // runs the race one frame on from the car's new place
    public void advance(Car car) {
        int time = RaceCanvas.frameTime;
        // elapsed runs through the countdown, while raceTime starts only after it.
        elapsed += time;
        if (countdown > 0) {
            countdown = startDelay = Math.max(0, countdown - time);
            // During the countdown nothing else moves on.
            return;
        }

        if (lapTimer > 0) {
            lapTimer -= time;
        }

        if (finished) {
            // After the finish, the results open once the last lap banner's 3 s have run out.
            if (lapTimer <= 0) {
                game.openRaceResults();
            }

            return;
        }

        raceTime += time;
        bonusTimer += time;
        hazard = car.state;
        // One unit of fuel burns for each world unit driven, so 12288 a second at top speed on
        // level 0.
        fuel = Math.max(0, fuel - car.speed * time / 1000);
        pitStop = near(car, pitX, pitY);
        if (pitStop && car.speed == 0) {
            // Standing still at the pit fills a whole tank in 3 s.
            fuel = Math.min(fullFuel, fuel + fullFuel * time / 3000);
        }

        // the points count only in order, so cutting across the map makes no lap
        if (near(car, pointX[next], pointY[next])) {
            if (pointBonus[next] >= 0) {
                bonusType = pointBonus[next];
                bonusTimer = 0;
                // A bonus point also adds an eighth of a full tank.
                fuel = Math.min(fullFuel, fuel + fullFuel / 8);
            }

            if (next == 0) {
                completeLap();
            }

            // next moves on after the lap check, so point 0 ends one lap and point 1 opens the
            // next.
            next = (next + 1) % pointX.length;
        }
    }

    public void completeLap() {
        lapTimes[lap] = raceTime - lapStart;
        lapStart = raceTime;
        // A result of 0 or more from recordTime counts as a new lap record.
        newRecord = game.hiScores.recordTime(game.selectedTrackId, game.selectedLevel, lapTimes[lap], true) >= 0;
        if (newRecord) {
            bestLap = lapTimes[lap];
            game.hiScores.saveScores();
        }

        ++lap;
        // The banner time for every lap, which after the last lap also delays the results.
        lapTimer = 3000;
        if (lap == lapTimes.length) {
            finish();
        }
    }

    // records the race, then unlocks and selects the next track, after the last track the next cup
    public void finish() {
        finished = true;
        status = 0;
        game.raceStatus = 0;
        game.hiScores.recordTime(game.selectedTrackId, game.selectedLevel, raceTime, false);
        game.hiScores.saveScores();
        // A finished track unlocks the one after it in the same cup. After the cup's last track,
        // track 0 of the next cup is unlocked and selected.
        game.cupIndex = game.selectedLevel;
        game.selectedTrack = game.selectedTrackId + 1;
        if (game.selectedTrack == game.trackCount) {
            game.selectedTrack = 0;
            game.cupIndex = (game.cupIndex + 1) % 3;
            game.cupUnlocked[game.cupIndex] = 1;
        }

        game.trackUnlocked[game.selectedTrack] = 1;
    }

    public void applyCheat() {
        fuel = fullFuel;
        bonusType = 20;
        bonusTimer = 0;
    }

    // the results screen: fire or the left soft key starts the selected race, the right one opens the menu
    public void update() {
        int key = game.getHeldKey();
        if (!game.keyRepeatFlag && key != 0) {
            game.resetInput();
            if (key == -5 || key == -6) {
                game.restartRace();
            } else if (key == -7) {
                game.openMenu(0, 1, true);
            }
        }
    }

    public void paint(Graphics graphics) {
        Images.drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.drawString("RESULTS", RaceCanvas.halfWidth, 4, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0);
        // There is one row for each lap plus TOTAL, and rowY has six rows, so there can be at most
        // five laps.
        for (int i = 0; i <= lapTimes.length; ++i) {
            graphics.drawString(i < lapTimes.length ? "LAP " + (i + 1) : "TOTAL", 20, Layout.rowY[i], Graphics.TOP | Graphics.LEFT);
            Images.drawNumber(graphics, i < lapTimes.length ? lapTimes[i] : raceTime, -1, 156, Layout.rowY[i], Graphics.TOP | Graphics.RIGHT);
        }

        MenuScreen.drawSoftkeys(graphics, 5, 2);
    }

    public void save(DataOutputStream out) throws Exception {
        out.writeInt(countdown);
        out.writeInt(raceTime);
        out.writeInt(elapsed);
        out.writeInt(fuel);
        out.writeInt(lap);
        out.writeInt(lapStart);
        out.writeInt(next);
        // Only finished laps are written. load() reads lap first, so it knows how many to read.
        for (int i = 0; i < lap; ++i) {
            out.writeInt(lapTimes[i]);
        }
    }

    public void load(DataInputStream in) throws Exception {
        // load() needs lapTimes already sized by loadRoute for the same lap count. Restoring
        // startDelay from the countdown keeps the car frozen if the race was saved during it.
        countdown = startDelay = in.readInt();
        raceTime = in.readInt();
        elapsed = in.readInt();
        fuel = in.readInt();
        lap = in.readInt();
        lapStart = in.readInt();
        next = in.readInt();
        for (int i = 0; i < lap; ++i) {
            lapTimes[i] = in.readInt();
        }
    }
}
