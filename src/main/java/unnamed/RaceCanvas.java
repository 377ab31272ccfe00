/*
 * Runs the whole game on one full-screen canvas: a thread started by the constructor loops at most
 * once per 50 ms, updating and then painting whichever screen is current. Screen changes go
 * through setScreen, which holds the transitional state 400 while images are released and loaded,
 * so the loop neither updates nor paints during the swap. Key events arrive on the system thread
 * and reach the loop through pendingKey, lastKey and heldKey, while a race polls getKeyStates each
 * frame instead. startRace builds a race from a per-track table parsed at startup. Settings,
 * unlocks and a race in progress are written as byte records when the game stops and read back at
 * construction or on continue.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import root.MyMidlet;

public class RaceCanvas extends GameCanvas implements Runnable {
    /**
     * Loop mode: 10 runs the update step, 20 is paused so that only painting continues, and 30
     * makes the loop return.
     */
    public static int loopState;
    public static int previousState;
    /**
     * Read by both the loop's update switch and render; at the in-between value 400 neither switch
     * does anything.
     */
    private static int screenState;
    /**
     * Length of the last frame in ms, clamped to 50..250 before screens read it, so one stall
     * cannot make a single update jump too far.
     */
    public static int frameTime;
    public static int raceProgress;
    private static long frameStart;
    private static long pauseStart;
    /**
     * Counts down by the unclamped frame time on each pass; the race message is drawn only while
     * it stays above zero.
     */
    private static long raceTimer;
    public static String message;
    public static int messageColor;
    public static int messageOffset;
    /**
     * lastKey is the key physically held and is cleared on release; heldKey is what screens read,
     * and the loop copies lastKey into it once keyHoldTicks passes 1 or keyRepeatFlag is set.
     */
    public int lastKey = 0;
    public int heldKey = 0;
    public boolean keyRepeatFlag = false;
    public int keyHoldTicks = 0;
    /**
     * Hands a key from the event thread to the loop, which consumes and clears it once per running
     * pass.
     */
    public int pendingKey = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    public static int halfWidth;
    public boolean resumeRequested = false;
    public Thread gameThread;
    public MyMidlet midlet;
    public static Runtime runtime;
    public static long memoryMark = 0L;
    public static long memoryPeak = 0L;
    public int startupStage = 0;
    public boolean needsClear = true;
    public boolean showIntro = true;
    public boolean trackLoaded = false;
    public boolean finished = false;
    /**
     * While positive, keyPressed ignores every key; the loop subtracts each frame's time from it.
     */
    public long sleepRemaining = 0L;
    public int raceLap;
    public boolean skipDelay = false;
    public boolean needsRedraw = false;
    public static RoadSprite roadSprite;
    public static Terrain terrain;
    public static Renderer renderer;
    public static RaceState raceState;
    public static Car car;
    public static Cockpit cockpit;
    public static MiniMap miniMap;
    public static MenuScreen menu;
    public static Images images;
    public static HiScores hiScores;
    public int raceStatus = 0;
    public boolean hasSavedGame = false;
    public Music music;
    public static int musicEnabled = 1;
    public static int soundLevel = 4;
    public SkyBox skyBox;
    public Image logoImage;
    public Image coverImage;
    public Graphics graphics;
    public long stateStartTime;
    public int loadDuration;
    public int steerOffset = 0;
    /**
     * Cheat entry state built by keyPressed: the accumulated value, the digits typed so far,
     * whether entry is open, and whether a complete code is waiting for handleCheat on the loop
     * thread.
     */
    public int codeValue;
    public int codeDigits;
    public boolean codeEntry;
    public boolean codeSubmit;
    public int trackCount;
    public int selectedTrack = 0;
    public int selectedTrackId;
    public String[] trackNames;
    public String[] trackMaps;
    public String[] trackFiles;
    public int[] trackSpeedFactor;
    public int[] trackHeights;
    public int[] trackLaps;
    public int[] trackSkyTypes;
    public int[] trackNightTypes;
    public int[] trackTexA;
    public int[] trackTexB;
    /**
     * One flag per track and per cup, stored in the settings record.
     */
    public byte[] trackUnlocked;
    public byte[] cupUnlocked;
    public int cupIndex = 0;
    public int selectedLevel;
    public int selectedTimeOfDay;
    public int selectedVariant;

    public RaceCanvas(MyMidlet midlet) {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        // The screen size is fixed here, so offsetX and offsetY work out to (176-176)>>1 = 0; the
        // subtraction binds tighter than the shift.
        screenWidth = 176;
        screenHeight = 220;
        halfWidth = screenWidth >> 1;
        offsetX = screenWidth - 176 >> 1;
        offsetY = screenHeight - 220 >> 1;
        // The track table has to exist before loadSettings, which fills trackUnlocked up to
        // trackCount.
        loadTrackTable();
        loadSettings();
        this.midlet = midlet;
        runtime = Runtime.getRuntime();
        // The loop starts in running mode on the first loading screen, whose image setScreen(1)
        // loads before the thread can paint it.
        loopState = 10;
        setScreen(1);
        // Only a run call that finds startupStage at 1 enters the loop.
        startupStage = 1;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void run() {
        if (startupStage == 1) {
            // Clearing the flag on entry makes any later call to run return at once.
            startupStage = 0;

            try {
                while(true) {
                    frameStart = System.currentTimeMillis();
                    // stopGame sets 30 from another thread; the loop sees it at the top of the
                    // next pass and marks itself finished.
                    if (loopState == 30) {
                        finished = true;
                        return;
                    }

                    if (loopState == 10) {
                        if (pendingKey != 0) {
                            // Softkeys are acted on here only during a race; on any other screen
                            // the loop just clears pendingKey.
                            if (screenState == 20) {
                                if (pendingKey == -6) {
                                    // With a race under way (status above 0) the left softkey
                                    // opens the mini map; otherwise it starts the race with the
                                    // current selection.
                                    if (RaceState.status > 0) {
                                        codeEntry = false;
                                        miniMap.open();
                                        setScreen(101);
                                    } else {
                                        startRace(selectedTrackId, selectedLevel, selectedVariant);
                                    }
                                }

                                if (pendingKey == -7) {
                                    codeEntry = false;
                                    resetInput();
                                    // Blocks keyPressed for the next 250 ms of frame time, so this
                                    // press cannot also act on the menu.
                                    setPauseTimer(250);
                                    // Before the race has started, raceStatus is reset so that
                                    // saveSettings won't store this race, and the menu opens on
                                    // page 1 instead of 0.
                                    if (RaceState.status <= 0) {
                                        raceStatus = 0;
                                        openMenu(0, 1, true);
                                    } else {
                                        openMenu(0, 0, true);
                                    }
                                }
                            }

                            pendingKey = 0;
                        }

                        // The cheat runs here, on the loop thread between frames, rather than
                        // inside keyPressed.
                        if (codeSubmit) {
                            codeSubmit = false;
                            handleCheat();
                        }

                        switch(screenState) {
                        // The logo is painted and flushed before the heavy objects are created,
                        // and the screen then stays up for at least 1500 ms in total; for example,
                        // 400 ms of loading leaves a 1100 ms sleep.
                        case 1:
                            render(graphics);
                            flushGraphics();
                            images = new Images();
                            stateStartTime = System.currentTimeMillis();
                            roadSprite = new RoadSprite(44, 220);
                            roadSprite.fill(0, (byte)127);
                            music = new Music(this);
                            new Preloader();
                            loadDuration = (int)(System.currentTimeMillis() - stateStartTime);
                            sleep(1500 - loadDuration);
                            setScreen(2);
                            break;
                        // Shows the image that setScreen(2) loaded while it builds the menu, the
                        // score table and the race state the later screens use, with the same 1500
                        // ms minimum.
                        case 2:
                            render(graphics);
                            flushGraphics();
                            stateStartTime = System.currentTimeMillis();
                            showIntro = false;
                            menu = new MenuScreen(this);
                            hiScores = new HiScores(this);
                            raceState = new RaceState(this);
                            loadDuration = (int)(System.currentTimeMillis() - stateStartTime);
                            sleep(1500 - loadDuration);
                            setScreen(10);
                            break;
                        case 10:
                            if (menu != null) {
                                menu.update();
                            }
                            break;
                        case 12:
                            if (hiScores != null) {
                                hiScores.handleKey(heldKey, frameTime);
                            }
                            break;
                        case 15:
                            if (raceState != null) {
                                raceState.update();
                            }
                            break;
                        case 20:
                            // During a race, input comes from the polled key states rather than
                            // heldKey, and needsRedraw lets render draw the 3D view only after a
                            // car update.
                            if (car != null && renderer != null) {
                                Input.update(getKeyStates());
                                car.update();
                                needsRedraw = true;
                            }
                            break;
                        case 101:
                            if (miniMap != null) {
                                miniMap.update();
                            }
                            break;
                        default:
                            break;
                        }

                        // After a press the ticks go 0, 1, 2, so heldKey is refreshed on the third
                        // pass; after a release lastKey is 0, and this copy is what clears
                        // heldKey.
                        if (keyRepeatFlag || keyHoldTicks > 1) {
                            heldKey = lastKey;
                        }

                        if (heldKey != 0) {
                            ++keyHoldTicks;
                        }
                    }

                    // Painting goes on in every mode except stopping, so a paused race still gets
                    // its overlay.
                    if (isShown() && loopState != 30) {
                        render(graphics);
                        flushGraphics();
                    }

                    frameTime = (int)(System.currentTimeMillis() - frameStart);
                    // Frames are padded to at least 50 ms: a 30 ms frame sleeps 20 ms and is then
                    // measured again.
                    if (frameTime < 50) {
                        sleep(50 - frameTime);
                        frameTime = (int)(System.currentTimeMillis() - frameStart);
                    }

                    // Both timers use the real elapsed time, before the clamp below.
                    if (sleepRemaining > 0L) {
                        sleepRemaining -= frameTime;
                    }

                    raceTimer -= frameTime;
                    // Because the clamp comes after the timers, a 400 ms stall takes 400 ms off
                    // raceTimer while screens see a frameTime of 250.
                    if (frameTime < 50) {
                        frameTime = 50;
                    }

                    if (frameTime > 250) {
                        frameTime = 250;
                    }

                    // resumeGame only sets the request; the switch back to running happens here at
                    // the end of a pass, after input is reset, so keys held during the pause do
                    // not carry over.
                    if (loopState == 20 && resumeRequested) {
                        resetInput();
                        loopState = 10;
                        resumeRequested = false;
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the loop, and the thread with it.
                Util.logError(ex, "watek 1. ");
            }
        }
    }

    public void render(Graphics graphics) throws Exception {
        graphics.setFont(Fonts.normal);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // needsClear blanks the whole screen once, for example when setScreen enters the mini map.
        if (needsClear) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            needsClear = false;
        }

        switch(screenState) {
        case 1:
        case 2:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // States 1 and 2 both draw logoImage, into which setScreen loads a different picture
            // for each.
            graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;
        case 5:
            graphics.drawImage(coverImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;
        case 10:
            if (menu != null) {
                menu.paint(graphics);
            }
            break;
        case 12:
            if (hiScores != null) {
                hiScores.render(graphics);
            }
            break;
        case 15:
            if (raceState != null) {
                raceState.paint(graphics);
            }
            break;
        case 20:
            // needsRedraw is set only by the loop's car update, so while the race is paused the 3D
            // view is not redrawn.
            if (renderer != null && needsRedraw) {
                if ((offsetX != 0 || offsetY != 0) && loopState == 10) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 0);
                }

                cockpit.updateFrame();
                // In car state 2 the camera takes the car's own steering and pitch; otherwise
                // steering alone sets the tilt, and fast straight driving adds shake.
                if (car.state == 2) {
                    renderer.setCamera(car.posX, car.posY, car.posZ + terrain.heights[car.segment], car.angle, car.steering * 210 >> 8, car.pitch * 7 >> 19);
                    renderer.setCockpitFrame(cockpit.kokTable[Math.abs(cockpit.frameIndex)], cockpit.frameIndex);
                } else {
                    int tilt = car.steering * 210 >> 8;
                    int kickX = 0;
                    // random shake when driving fast in a straight line
                    if (tilt == 0 && car.speed > car.maxSpeed >> 1) {
                        int kickRange = 7;
                        if (car.state == 0 && trackTexA[selectedTrackId] == 1) {
                            kickRange = 8;
                        }

                        // The tilt wanders from its previous value by a random step bounded by
                        // frameTime*kickRange>>6 (50*7>>6 = 5 at the shortest frame) and is
                        // clamped to plus or minus kickRange; steerOffset keeps it for the next
                        // frame.
                        tilt = steerOffset + Util.random(frameTime * kickRange >> 6);
                        if (tilt > kickRange) {
                            tilt = kickRange;
                        }

                        if (tilt < -kickRange) {
                            tilt = -kickRange;
                        }

                        kickX = Util.random(4);
                        steerOffset = tilt;
                    }

                    // Tilt is scaled down further here than in state 2: a shake tilt of 7 gives
                    // 7*210>>10 = 1.
                    renderer.setCamera(car.posX, car.posY, car.posZ + terrain.heights[car.segment], car.angle, tilt * 210 >> 10, kickX);
                }

                // The view is rendered in four vertical strips through the one road buffer, each
                // blitted at a multiple of the buffer width and covering only the rows from the
                // level's top offset down to Cockpit.minValue above the buffer's bottom.
                for(int i = 0; i < 4; ++i) {
                    roadSprite.setRows(Cockpit.topOffsets[selectedLevel], roadSprite.height - Cockpit.minValue);
                    renderer.renderSlice(i);
                    Draw.drawRgb(graphics, roadSprite.pixels, roadSprite.width * Cockpit.topOffsets[selectedLevel], roadSprite.width, i * roadSprite.width + 0, 0 + Cockpit.topOffsets[selectedLevel], roadSprite.width, roadSprite.height - Cockpit.minValue - Cockpit.topOffsets[selectedLevel], false);
                }

                cockpit.render(graphics);
                // The message is set elsewhere and shows only while raceTimer is positive.
                if (raceTimer > 0L) {
                    graphics.setFont(Fonts.large);
                    Util.drawText(graphics, message, 88, 110 - 2 * Fonts.largeHeight, messageColor, 2, messageOffset);
                    graphics.setFont(Fonts.normal);
                }

                // The softkey labels follow the same status test that the loop uses for the left
                // softkey.
                if (RaceState.status > 0) {
                    MenuScreen.drawSoftkeys(graphics, 4, 2);
                } else {
                    MenuScreen.drawSoftkeys(graphics, 6, 2);
                }

                needsRedraw = false;
            }
            break;
        case 101:
            if (miniMap != null) {
                miniMap.paint(graphics);
            }
            break;
        default:
            break;
        }

        // The pause overlay is drawn on top of whatever the screen painted, whatever the screen
        // state.
        if (loopState == 20) {
            graphics.setFont(Fonts.large);
            Util.drawText(graphics, "GAME PAUSED", screenWidth / 2, screenHeight / 2 - 2 * Fonts.largeHeight, 0, 2, 13434777);
            Util.drawText(graphics, "# - continue", screenWidth / 2, screenHeight / 2, 0, 2, 13434777);
            graphics.setFont(Fonts.normal);
        }

    }

    public void stopGame() {
        // Setting 30 first stops the loop's updates and makes keyPressed drop keys while data is
        // written.
        loopState = 30;
        saveSettings();
        if (hiScores != null) {
            hiScores.saveScores();
        }

        // Unless skipDelay is set, a short wait gives the loop time to see state 30 before the
        // music is released.
        if (!skipDelay) {
            sleep(300L);
        }

        if (this.music != null) {
            this.music.stop();
            this.music.release();
        }

        gameThread = null;
    }

    public void pauseGame() {
        // Input is cleared on any screen, but only a race actually pauses; loopState 20 halts
        // updates until the loop sees resumeRequested.
        lastKey = 0;
        heldKey = 0;
        keyHoldTicks = -1;
        resumeRequested = false;
        codeEntry = false;
        if (screenState == 20) {
            loopState = 20;
            if (music != null) {
                music.stop();
            }
        }

    }

    public void resumeGame() {
        // The loop completes the resume at the end of its current pass; music restarts only for a
        // race with music enabled.
        pauseStart = System.currentTimeMillis();
        resumeRequested = true;
        frameTime = 0;
        if (screenState == 20 && music != null && musicEnabled == 1) {
            music.play(0);
        }

    }

    public void hideNotify() {
        // Losing the display pauses a running race, and showNotify does nothing, so the race stays
        // paused until a key resumes it.
        if (loopState != 30) {
            if (screenState == 20) {
                pauseGame();
            }

        }
    }

    public void showNotify() {
    }

    public void setPauseTimer(int time) {
        // keyPressed ignores keys until the loop has counted this many ms of frame time down.
        sleepRemaining = time;
    }

    public void keyPressed(int keyCode) {
        // Keys are dropped while stopping or during the setPauseTimer window.
        if (loopState != 30 && sleepRemaining <= 0L) {
            // '#' toggles pause during a race. A resume already queued counts as still
            // paused, so a second press pauses again.
            if (keyCode == KEY_POUND && screenState == 20) {
                if (loopState == 20 && !resumeRequested) {
                    resumeGame();
                } else {
                    pauseGame();
                }

            } else if (loopState == 20) {
                // The softkeys are left to the loop through pendingKey, as in a running race.
                if (keyCode == -7 && screenState == 20) {
                    // The right softkey always resumes and leaves the menu action to the loop.
                    pendingKey = keyCode;
                    resumeGame();
                }

                if (keyCode == -6 && screenState == 20) {
                    // The left softkey is queued only when a race is under way, where it opens the
                    // mini map; otherwise it just resumes.
                    if (RaceState.status > 0) {
                        pendingKey = keyCode;
                    }

                    resumeGame();
                }

            } else {
                pendingKey = keyCode;
                // cheat codes are typed as '*', three digits, '*'
                if (keyCode == KEY_STAR) {
                    if (codeEntry) {
                        // A second '*' submits only after exactly three digits; otherwise it
                        // cancels entry.
                        if (codeDigits == 3) {
                            codeSubmit = true;
                        } else {
                            codeEntry = false;
                        }
                    } else {
                        codeEntry = true;
                        codeValue = 0;
                        codeDigits = 0;
                        codeSubmit = false;
                    }
                } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    if (codeEntry && codeDigits < 3) {
                        // The first digit counts as units, the second as tens and the third as
                        // hundreds, so code 123 is typed as 3, 2, 1: 3 + 2*10 + 1*100.
                        int digitValue = keyCode - KEY_NUM0;
                        if (codeDigits > 0) {
                            digitValue *= 10;
                        }

                        if (codeDigits > 1) {
                            digitValue *= 10;
                        }

                        codeValue += digitValue;
                        ++codeDigits;
                    } else {
                        codeEntry = false;
                    }
                } else {
                    codeEntry = false;
                }

                // On the second loading screen and during a race, lastKey and heldKey are left
                // alone, since the race reads key states directly.
                if (screenState != 2 && screenState != 20) {
                    lastKey = keyCode;
                    heldKey = keyCode;
                    keyRepeatFlag = false;
                    keyHoldTicks = 0;
                }

            }
        }
    }

    public void keyReleased(int keyCode) {
        // Only lastKey is cleared; heldKey follows once the loop's tick count passes 1 again, or
        // at once if repeat is forced.
        lastKey = 0;
        keyHoldTicks = -1;
    }

    public void handleCheat() {
        // Code 123 applies the race cheat only while racing; 456 unlocks every track and cup.
        switch(codeValue) {
        case 123:
            if (screenState == 20) {
                raceState.applyCheat();
            }
            break;
        case 456:
            resetUnlocks();
            break;
        default:
            break;
        }

    }

    public void resetInput() {
        // Forcing repeat makes the loop copy lastKey, now 0, into heldKey on every pass until the
        // next press clears the flag; Input.cleared is set only when a car exists.
        keyRepeatFlag = true;
        lastKey = 0;
        heldKey = 0;
        keyHoldTicks = -1;
        if (car != null) {
            Input.cleared = true;
        }

    }

    public int getHeldKey() {
        return heldKey;
    }

    public void sleep(long ms) {
        // Non-positive waits are skipped, so callers may pass 1500 - loadDuration even when
        // loading ran over.
        if (ms > 0L) {
            try {
                Thread.sleep(ms);
            } catch (Exception e) {
                Util.logError(e, "threadSleep");
            }
        }
    }

    public void loadTrackTable() {
        // The string is split on '#' into a count followed by ten fields per track: name, map,
        // route file, speed factor, height, laps, day sky, night sky, texture A and texture B.
        String[] table = Util.split("8#TRACK 1#mapa7#trasa7#200#8#3#0#5#0#3#TRACK 2#mapa5#trasa5#200#8#3#1#5#1#4#TRACK 3#mapa2#trasa2#200#8#3#2#5#0#3#TRACK 4#mapa6#trasa6#200#8#3#0#5#0#2#TRACK 5#mapa3#trasa3#200#8#3#3#5#1#4#TRACK 6#mapa8#trasa8#200#8#3#4#5#0#3#TRACK 7#mapa4#trasa4#200#8#3#2#5#0#2#TRACK 8#mapa1#trasa1#200#8#3#1#5#1#4#", '#');
        this.trackCount = Util.parseInt(table[0]);
        this.trackNames = new String[this.trackCount];
        this.trackMaps = new String[this.trackCount];
        this.trackFiles = new String[this.trackCount];
        this.trackSpeedFactor = new int[this.trackCount];
        this.trackHeights = new int[this.trackCount];
        this.trackLaps = new int[this.trackCount];
        this.trackSkyTypes = new int[this.trackCount];
        this.trackNightTypes = new int[this.trackCount];
        this.trackTexA = new int[this.trackCount];
        this.trackTexB = new int[this.trackCount];
        int stride = 10;

        // Record i starts at 1 + i*10, and its name field is skipped and rebuilt from the index;
        // for example, track index 1 reads its map from table[12].
        for(int i = 0; i < this.trackCount; ++i) {
            this.trackNames[i] = "TRACK " + (i + 1);
            this.trackMaps[i] = table[1 + i * stride + 1];
            this.trackFiles[i] = table[1 + i * stride + 2];
            this.trackSpeedFactor[i] = Util.parseInt(table[1 + i * stride + 3]);
            this.trackHeights[i] = Util.parseInt(table[1 + i * stride + 4]);
            this.trackLaps[i] = Util.parseInt(table[1 + i * stride + 5]);
            this.trackSkyTypes[i] = Util.parseInt(table[1 + i * stride + 6]);
            this.trackNightTypes[i] = Util.parseInt(table[1 + i * stride + 7]);
            this.trackTexA[i] = Util.parseInt(table[1 + i * stride + 8]);
            this.trackTexB[i] = Util.parseInt(table[1 + i * stride + 9]);
        }

        // Only the first track and the first cup start unlocked; loadSettings may overwrite these
        // flags.
        this.trackUnlocked = new byte[this.trackCount];
        this.trackUnlocked[0] = 1;
        this.cupUnlocked = new byte[3];
        this.cupUnlocked[0] = 1;
    }

    public void resetUnlocks() {
        int i;
        // Sets every track flag and all three cup flags to 1.
        for(i = 0; i < this.trackCount; ++i) {
            this.trackUnlocked[i] = 1;
        }

        for(i = 0; i < 3; ++i) {
            this.cupUnlocked[i] = 1;
        }

    }

    public void startRace(int track, int level, int variant) {
        try {
            // References to the previous race are dropped and collected before the new terrain and
            // textures are loaded.
            System.gc();
            codeEntry = false;
            trackLoaded = false;
            terrain = null;
            renderer = null;
            car = null;
            selectedTrackId = track;
            selectedLevel = level;
            selectedVariant = variant;
            raceLap = 0;
            raceProgress = 0;
            needsRedraw = false;
            // A non-zero variant takes the track's night sky type instead of its day type; the
            // chosen type also picks the sky image and indexes both gradient tables, which have
            // six entries each.
            int skyType = trackSkyTypes[track];
            if (variant != 0) {
                skyType = trackNightTypes[track];
            }

            int topColor = 0;
            switch(skyType) {
            case 0:
                topColor = 11567152;
                break;
            case 1:
                topColor = 11587808;
                break;
            case 2:
                topColor = 10535104;
                break;
            case 3:
                topColor = 8421504;
                break;
            case 4:
                topColor = 9467968;
                break;
            case 5:
                topColor = 332832;
                break;
            default:
                break;
            }

            // The base color is split into bytes; sky types 0 to 4 use a flat two-stop gradient of
            // it, while type 5 uses fixed stops. The last value of each stop runs from 0 to 32,
            // the same span as paletteSize.
            int r = (topColor & 0xFF0000) >> 16;
            int g = (topColor & 0xFF00) >> 8;
            int b = topColor & 255;
            int fogStart = 14;
            int[][][] skyGradients = new int[][][]{{{r, g, b, 0}, {r, g, b, 32}}, {{r, g, b, 0}, {r, g, b, 32}}, {{r, g, b, 0}, {r, g, b, 32}}, {{r, g, b, 0}, {r, g, b, 32}}, {{r, g, b, 0}, {r, g, b, 32}}, {{177, 216, 238, 0}, {177, 216, 238, fogStart}, {5, 20, 30, 21}, {5, 20, 30, 32}}};
            int[][][] skyGradients2 = new int[][][]{{{0, 0, 0, 0}, {0, 180, 0, 32}}, {{0, 0, 0, 0}, {0, 180, 0, 32}}, {{0, 0, 0, 0}, {0, 180, 0, 32}}, {{0, 0, 0, 0}, {0, 180, 0, 32}}, {{0, 0, 0, 0}, {0, 180, 0, 32}}, {{0, 128, 0, 0}, {0, 32, 0, fogStart}, {0, 255, 0, 32}}};
            SpriteSheet[] extraChars;
            // The track's texture B number also selects the extra sprite sheet handed to the
            // terrain.
            if (this.trackTexB[track] == 4) {
                extraChars = new SpriteSheet[]{new SpriteSheet("/swierk.char", null, 200)};
            } else if (this.trackTexB[track] == 2) {
                extraChars = new SpriteSheet[]{new SpriteSheet("/palma.char", null, 150)};
            } else {
                extraChars = new SpriteSheet[]{new SpriteSheet("/drzewo2.char", null, 200)};
            }

            terrain = new Terrain("/" + trackMaps[track] + ".hei", trackHeights[track], 16, extraChars);
            skyBox = new SkyBox("/sky" + skyType + ".jpg");
            Texture texA = new Texture("/tex" + this.trackTexA[track] + ".eis", 16);
            Texture texB = new Texture("/tex" + this.trackTexB[track] + ".eis", 16);
            int paletteSize = 32;
            int[] palette1 = Draw.gradient(skyGradients[skyType], paletteSize);
            int[] palette2 = Draw.gradient(skyGradients2[skyType], paletteSize);
            texA.applyPalette(palette1, palette2, paletteSize);
            texB.applyPalette(palette1, palette2, paletteSize);
            terrain.setTextures(texB, texA);
            // The route has to be loaded before the car, which starts at the route's first start
            // position and angle.
            raceState.loadRoute(trackFiles[track], trackLaps[track]);
            car = new Car(this, level, raceState.startX[0], raceState.startY[0], raceState.startAngle[0]);
            cockpit = new Cockpit(this);
            renderer = new Renderer(terrain, skyBox);
            miniMap = new MiniMap(this);
            int[] camTarget = new int[]{48, 96};
            // nightLevel stays -1 except for variant 1, where it takes the level.
            int nightLevel = -1;
            if (variant == 1) {
                nightLevel = level;
            }

            // The speed argument is 16*factor>>8, so a table value of 200 gives 12.
            renderer.init(roadSprite, 32, 34, Fonts.carParams[level], 3, camTarget, 16 * this.trackSpeedFactor[track] >> 8, paletteSize, palette1, palette2, nightLevel, Cockpit.minValue);
            renderer.setOrigin(0, 220 - Cockpit.topOffsets[level]);
            renderer.setCockpitFrame(cockpit.kokTable[0], 0);
            roadSprite.setViewport(0, 0, screenWidth, screenHeight);
            // raceStatus 1 and hasSavedGame mark a race held in memory, which saveSettings will
            // store and continueGame will resume.
            raceTimer = 0L;
            raceStatus = 1;
            hasSavedGame = true;
            setScreen(20);
            System.gc();
            // Reading the key states discards presses latched during loading.
            getKeyStates();
        } catch (Exception ex) {
            // A failure is only logged; if it happens before setScreen(20), the screen does not
            // switch to the race.
            Util.logError(ex, "Rozpoczecie trasy: " + track);
        }
    }

    public void openRaceResults() {
        resetInput();
        byte circuitCount = 3;
        // Both indices are wrapped into range even when negative: -1 % 3 = -1, and adding 3 gives
        // 2.
        cupIndex = cupIndex % circuitCount;
        if (cupIndex < 0) {
            cupIndex += circuitCount;
        }

        selectedTrack = selectedTrack % trackCount;
        if (selectedTrack < 0) {
            selectedTrack += trackCount;
        }

        RaceState.mode = 1;
        setScreen(15);
    }

    public void continueGame() {
        codeEntry = false;
        // hasSavedGame is set only by startRace, so after a restart the race is rebuilt from the
        // stored record instead.
        if (hasSavedGame) {
            if (music != null && musicEnabled == 1) {
                music.play(0);
            }

            setScreen(20);
        } else {
            loadRace();
        }
    }

    public void restartRace() {
        // The menu's track, cup index and time-of-day selections are passed as track, level and
        // variant.
        startRace(selectedTrack, cupIndex, selectedTimeOfDay);
    }

    public void saveSettings() {
        // Layout is five setting bytes, one unlock byte per track and then three cup bytes, which
        // makes 16 bytes with eight tracks; loadSettings reads them in the same order.
        byte[] settingData = new byte[5 + trackCount + 3];
        int byteIndex = 0;
        settingData[byteIndex++] = (byte) musicEnabled;
        settingData[byteIndex++] = (byte) soundLevel;
        settingData[byteIndex++] = (byte) selectedTrack;
        settingData[byteIndex++] = (byte) cupIndex;
        settingData[byteIndex++] = (byte) raceStatus;

        for(int i = 0; i < trackCount; ++i) {
            settingData[byteIndex++] = trackUnlocked[i];
        }

        for(int i = 0; i < 3; ++i) {
            settingData[byteIndex++] = cupUnlocked[i];
        }

        Util.saveRecord("OpRa", settingData);
        // The race is saved alongside only while one is in memory and raceStatus is 1.
        if (hasSavedGame && raceStatus == 1) {
            saveRace();
        }

    }

    public void loadSettings() {
        byte[] data = Util.loadRecord("OpRa");
        // A record shorter than expected throws at the first missing byte; fields read before that
        // keep their stored values, and the rest keep their defaults.
        if (data != null && data.length != 0) {
            try {
                int byteIndex = 0;
                musicEnabled = data[byteIndex++];
                soundLevel = data[byteIndex++];
                selectedTrack = data[byteIndex++];
                cupIndex = data[byteIndex++];
                raceStatus = data[byteIndex++];

                for(int i = 0; i < trackCount; ++i) {
                    trackUnlocked[i] = data[byteIndex++];
                }

                for(int i = 0; i < 3; ++i) {
                    cupUnlocked[i] = data[byteIndex++];
                }
            } catch (Exception ignored) {
            }

        }
    }

    public void openMenu(int index, int cup, boolean fromRace) {
        // Passing through 400 first does the old screen's cleanup and keeps the loop from updating
        // or painting the menu while it is reset; the second setScreen then skips cleanup because
        // the state is already 400.
        previousState = screenState;
        setScreen(400);
        menu.reset();
        menu.select(index);
        setScreen(10);
        menu.page = cup;
        menu.showPage(cup);
    }

    public void saveRace() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The order is track, level and variant, then race state and car data; loadRace must
            // read them back in the same order.
            dos.writeByte(selectedTrackId);
            dos.writeByte(selectedLevel);
            dos.writeByte(selectedVariant);
            raceState.save(dos);
            car.save(dos);
            Util.saveRecord("SaRa", bos.toByteArray());
            dos.close();
        } catch (Exception e) {
            System.out.println("Save Error");
        }

    }

    public void loadRace() {
        byte[] data = Util.loadRecord("SaRa");
        if (data != null && data.length != 0) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                selectedTrackId = dis.readByte();
                selectedLevel = dis.readByte();
                selectedVariant = dis.readByte();
                // The race is first rebuilt from scratch, and the stored race and car state are
                // then laid over the new objects.
                startRace(selectedTrackId, selectedLevel, selectedVariant);
                raceState.load(dis);
                car.load(dis);
                dis.close();
            } catch (Exception e) {
                System.out.println("Load Error");
            }

        }
    }

    public void setScreen(int state) {
        // Asking for the current state does nothing.
        if (state != screenState) {
            int oldState = screenState;
            // 400 is a transitional state used while switching screens
            if (screenState != 400) {
                screenState = 400;
                // The screen being left gives up its resources: images are dropped, and music
                // stops when leaving a race.
                switch(oldState) {
                case 1:
                case 2:
                    logoImage = null;
                    break;
                case 5:
                    coverImage = null;
                    break;
                case 20:
                    if (music != null) {
                        music.stop();
                    }
                    break;
                default:
                    break;
                }
            }

            try {
                switch(state) {
                case 1:
                    logoImage = Image.createImage("/logo.png");
                    break;
                case 2:
                    logoImage = Image.createImage("/cover.jpg");
                    break;
                case 20:
                    // When the race has a start delay, the car is frozen for 250 on entering the
                    // race screen.
                    if (RaceState.startDelay > 0) {
                        car.frozen = true;
                        car.frozenTime = 250;
                    }

                    if (music != null && musicEnabled == 1) {
                        music.play(0);
                    }

                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case 101:
                    needsClear = true;
                    break;
                default:
                    break;
                }

                // These two calls run on every switch, so no key carries across screens.
                Images.onScreenChange(state);
                resetInput();
            } catch (Exception e) {
                Util.logError(e, "Change Game State: " + oldState + " -> " + state);
            }

            // The state is set last, after loading, even if loading threw.
            screenState = state;
        }
    }
}
