/*
 * Drives the player's car frame by frame. update turns the held keys into speed and steering,
 * moves the car along its angle, then calls place to clamp it to the map and read the cell under
 * it. The race state then reads the new place and speed. Terrain, frame time and race state come
 * from RaceCanvas statics, so they must exist before a car is built.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * The player's car. Positions are world units, speed is world units a second, angle is 1/16
 * degree (0 is up the map, clockwise) and heading the same in degrees for the map.
 */
public class Car {
    /**
     * Indexed by level, so level must be 0 to 2.
     */
    public static final int[] topSpeeds = new int[]{12288, 13312, 14336};
    public RaceCanvas game;
    public int carType;
    public int speed;
    public int maxSpeed;
    public int steer;
    public int maxSteer = 256;
    public int steering;
    public int mode;
    public int rpm;
    public int state;
    public int posX;
    public int posY;
    public int posZ = 40;
    public int angle;
    public int pitch;
    public int segment;
    public int mapX;
    public int mapY;
    public int heading;
    public boolean frozen;
    public int frozenTime;

    public Car(RaceCanvas game, int level, int x, int y, int angle) {
        this.game = game;
        this.carType = level;
        this.maxSpeed = topSpeeds[level];
        this.posX = x;
        this.posY = y;
        this.angle = angle;
        place();
    }

    // keeps the car on the map and finds the cell under it
    public void place() {
        Terrain terrain = RaceCanvas.terrain;
        // Clamps to the last world unit of the map; for example, cellShift 6 and stride 20 give 0
        // to 1279.
        posX = Math.max(0, Math.min((terrain.stride << terrain.cellShift) - 1, posX));
        posY = Math.max(0, Math.min((terrain.height << terrain.cellShift) - 1, posY));
        segment = (posY >> terrain.cellShift) * terrain.stride + (posX >> terrain.cellShift);
        // off the road (height 0) the car is slower
        state = terrain.heights[segment] != 0 ? 1 : 0;
        mapX = posX;
        mapY = posY;
        heading = angle >> 4;
    }

    public void update() {
        int time = RaceCanvas.frameTime;
        RaceState race = RaceCanvas.raceState;
        // The car stays frozen until both its own timer and the start countdown have run out.
        if (frozen) {
            frozenTime -= time;
            if (frozenTime <= 0 && RaceState.startDelay <= 0) {
                frozen = false;
            }
        }

        int keys = frozen || race.finished ? 0 : Input.keys;
        // A cell of nonzero height halves the top speed; for example, 12288 becomes 6144.
        int top = state == 0 ? maxSpeed : maxSpeed >> 1;
        // Above the top speed, such as right after the limit halves, the car slows at the braking
        // rate until it is back down.
        if (speed > top) {
            speed = Math.max(top, speed - maxSpeed * time / 1500);
        } else if ((keys & GameCanvas.UP_PRESSED) != 0 && race.fuel > 0) {
            // From rest, full speed takes about 4 s; at 40 ms a frame, level 0 gains 12288*40/4000
            // = 122 a frame.
            speed = Math.min(top, speed + maxSpeed * time / 4000);
        } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
            speed = Math.max(0, speed - maxSpeed * time / 1500);
        } else {
            speed = Math.max(0, speed - maxSpeed * time / 8000);
        }

        // Steer reaches full lock in 250 ms and recentres at the same rate when no turn key is
        // held.
        int turn = maxSteer * time / 250;
        if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
            steer = Math.max(-maxSteer, steer - turn);
        } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
            steer = Math.min(maxSteer, steer + turn);
        } else if (steer > 0) {
            steer = Math.max(0, steer - turn);
        } else {
            steer = Math.min(0, steer + turn);
        }

        steering = steer * 256 / maxSteer;
        // full steer turns 150 degrees a second from a quarter of the top speed up, less below it
        int grip = Math.min(speed, maxSpeed >> 2) * 64 / (maxSpeed >> 2);
        // Adding 5760 before the modulo keeps the angle in 0 to 5759 when steering left; at full
        // steer and grip, one 40 ms frame turns 96 units, which is 6 degrees.
        angle = (angle + steer * time * grip * 3 / (maxSteer * 80) + 5760) % 5760;
        int step = speed * time / 1000;
        // Angle 0 moves the car up the map, with y falling; sine and cosine are scaled by 1024, so
        // the product is shifted back down by 10.
        posX += Trig.sin(angle >> 4) * step >> 10;
        posY -= Trig.cos(angle >> 4) * step >> 10;
        place();
        rpm = speed * 1000 / maxSpeed;
        // Runs after place so the race sees this frame's position.
        race.advance(this);
        // 1 only while stopped inside the pit area.
        mode = race.pitStop && speed == 0 ? 1 : 0;
        RaceCanvas.cockpit.updateNeedle(race.elapsed, time);
    }

    public void save(DataOutputStream out) throws Exception {
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeInt(angle);
        out.writeInt(speed);
        out.writeInt(steer);
    }

    public void load(DataInputStream in) throws Exception {
        posX = in.readInt();
        posY = in.readInt();
        angle = in.readInt();
        speed = in.readInt();
        steer = in.readInt();
        // Recomputes segment, state, map position and heading from the loaded values.
        place();
    }
}
