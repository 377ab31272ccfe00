/*
 * Runs the menu screen. update takes one fresh key a frame and either moves the focus, changes a
 * setting through change, or acts through choose. paint draws the current page, with label giving
 * each row's text. Settings live on the game and in RaceCanvas statics, so the menu edits them in
 * place.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The menu pages: 0 MAIN, 1 NEW RACE, 2 OPTIONS. Up and down move the focus, left and right change
 * a value, fire or the left soft key chooses, the right soft key goes back to MAIN.
 */
public class MenuScreen {
    /**
     * Positions are the indexes callers pass to drawSoftkeys; the results screen, for example,
     * passes 5 and 2.
     */
    public static final String[] softkeys = new String[]{"RACE", "BACK", "MENU", "OK", "MAP", "START", "RESTART"};
    public static final String[] titles = new String[]{"MENU", "NEW RACE", "OPTIONS"};
    /**
     * Row counts differ per page (4, 4, 3), so focus is checked whenever the page changes.
     */
    public static final String[][] items = new String[][]{{"CONTINUE", "NEW RACE", "OPTIONS", "EXIT"}, {"CUP", "TRACK", "TIME", "START"}, {"MUSIC", "SOUND", "HI SCORES"}};
    public RaceCanvas game;
    public int page;
    public int focus;

    public MenuScreen(RaceCanvas game) {
        this.game = game;
    }

    public void reset() {
        page = 0;
        focus = 0;
    }

    public void select(int item) {
        focus = item;
    }

    public void showPage(int page) {
        this.page = page;
        // Keeps focus on a real row; for example, focus 3 on a page switched to OPTIONS, which has
        // three rows, becomes 0.
        if (focus >= items[page].length) {
            focus = 0;
        }
    }

    public void update() {
        int key = game.getHeldKey();
        // Acts only on a new press; resetInput then makes the held key count only after release,
        // so one press moves one step.
        if (!game.keyRepeatFlag && key != 0) {
            game.resetInput();
            int count = items[page].length;
            switch (key) {
            case -1:
                // Adding count before the modulo wraps upwards; for example, focus 0 of 4 becomes
                // 3.
                focus = (focus + count - 1) % count;
                break;
            case -2:
                focus = (focus + 1) % count;
                break;
            case -3:
                change(-1);
                break;
            case -4:
                change(1);
                break;
            case -5:
            case -6:
                choose();
                break;
            case -7:
                showPage(0);
                select(0);
                break;
            default:
                break;
            }
        }
    }

    // left and right step through the unlocked cups and tracks and the other settings
    public void change(int step) {
        // Each loop steps at least once and skips locked entries. Adding 3 or trackCount keeps the
        // sum non-negative when step is -1. At least one entry must be unlocked for the loop to
        // end.
        if (page == 1 && focus == 0) {
            do {
                game.cupIndex = (game.cupIndex + step + 3) % 3;
            } while (game.cupUnlocked[game.cupIndex] == 0);
        } else if (page == 1 && focus == 1) {
            do {
                game.selectedTrack = (game.selectedTrack + step + game.trackCount) % game.trackCount;
            } while (game.trackUnlocked[game.selectedTrack] == 0);
        } else if (page == 1 && focus == 2) {
            // Time of day and music flip between 0 and 1 whatever the direction.
            game.selectedTimeOfDay = 1 - game.selectedTimeOfDay;
        } else if (page == 2 && focus == 0) {
            RaceCanvas.musicEnabled = 1 - RaceCanvas.musicEnabled;
        } else if (page == 2 && focus == 1) {
            // Sound stays within 1 to 5, which Music turns into a volume of 20 to 100.
            RaceCanvas.soundLevel = Math.max(1, Math.min(5, RaceCanvas.soundLevel + step));
        }
    }

    public void choose() {
        if (page == 0) {
            // CONTINUE works only while a race is under way (raceStatus 1); otherwise nothing
            // happens.
            if (focus == 0 && game.raceStatus == 1) {
                game.continueGame();
            } else if (focus == 1 || focus == 2) {
                // MAIN's rows 1 and 2 share their numbers with the pages they open.
                showPage(focus);
                select(0);
            } else if (focus == 3) {
                // Stops the game before telling the platform the MIDlet is done.
                game.stopGame();
                game.midlet.notifyDestroyed();
            }
        } else if (page == 1 && focus == 3) {
            game.restartRace();
        } else if (page == 2 && focus == 2) {
            RaceCanvas.hiScores.resetSelection();
        }
    }

    public String label(int item) {
        if (page == 1 && item == 0) {
            // Rows holding a setting return its current value instead, so CUP, TRACK and TIME are
            // never drawn as such.
            return CarNames.carNames[game.cupIndex];
        } else if (page == 1 && item == 1) {
            return game.trackNames[game.selectedTrack];
        } else if (page == 1 && item == 2) {
            return game.selectedTimeOfDay == 0 ? "DAY" : "NIGHT";
        } else if (page == 2 && item == 0) {
            return "MUSIC: " + (RaceCanvas.musicEnabled == 1 ? "ON" : "OFF");
        } else if (page == 2 && item == 1) {
            return "SOUND: " + RaceCanvas.soundLevel;
        }

        return items[page][item];
    }

    public void paint(Graphics graphics) {
        Images.drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.drawString(titles[page], RaceCanvas.halfWidth, 4, Graphics.TOP | Graphics.HCENTER);
        // Both arrows mark the focused row at fixed x 16 and 160, two pixels below its text.
        graphics.drawImage(Images.arrowLeft, 16, Layout.rowY[focus] + 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(Images.arrowRight, 160, Layout.rowY[focus] + 2, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < items[page].length; ++i) {
            graphics.setColor(i == focus ? 10485760 : 0);
            graphics.drawString(label(i), RaceCanvas.halfWidth, Layout.rowY[i], Graphics.TOP | Graphics.HCENTER);
        }

        // OK on the left; BACK on the right except on MAIN, where that side stays blank.
        drawSoftkeys(graphics, 3, page == 0 ? -1 : 1);
    }

    // label indexes into softkeys, -1 for none
    public static void drawSoftkeys(Graphics graphics, int left, int right) {
        graphics.setColor(16777215);
        if (left >= 0) {
            graphics.drawString(softkeys[left], 2, RaceCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (right >= 0) {
            graphics.drawString(softkeys[right], RaceCanvas.screenWidth - 2, RaceCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
