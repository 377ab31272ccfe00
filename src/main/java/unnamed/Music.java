/*
 * Plays background music through one MMAPI player: play creates and starts it, stop halts it and
 * release closes it. After the first failure, play does nothing more.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Loops a MIDI tune from the resources at the sound level; with no sound device the error is
 * logged once and the game goes on silent.
 */
public class Music {
    public RaceCanvas game;
    public Player player;
    public boolean failed;

    public Music(RaceCanvas game) {
        this.game = game;
    }

    public void play(int tune) {
        if (failed) {
            return;
        }

        try {
            if (player == null) {
                // The tune is read only when no player exists; later calls restart the same
                // player.
                player = Manager.createPlayer(getClass().getResourceAsStream("/muzyka" + tune + ".mid"), "audio/midi");
                // -1 loops without end; realize must come before getControl.
                player.setLoopCount(-1);
                player.realize();
            }

            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(RaceCanvas.soundLevel * 20);
            }

            player.start();
        } catch (Exception e) {
            // Setting failed stops a device without audio from retrying and logging on every call.
            failed = true;
            Util.logError(e, "Muzyka");
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            Util.logError(e, "Muzyka stop");
        }
    }

    public void release() {
        if (player != null) {
            player.close();
            // Nulling lets the next play build a new player.
            player = null;
        }
    }
}
