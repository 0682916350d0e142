import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player. A missing file or a handset without sound leaves it silent; the volume is
 * kept either way and applied to whatever plays next.
 */
public final class Music {
    private Player player;
    /** Volume 0..100. */
    int volume;
    /** Times to play, -1 for ever. */
    int loops = -1;

    public void load(String path) {
        // The previous player is stopped and closed before a new one is made, so at most one is
        // open.
        stop();
        player = null;
        try {
            InputStream in = Music.class.getResourceAsStream(path);
            // A missing resource leaves player null, and every later call then does nothing.
            if (in != null) {
                player = Manager.createPlayer(in, "audio/midi");
                player.realize();
            }
        } catch (Throwable e) {
            // Any failure while creating or realizing leaves the music silent rather than failing
            // the caller.
            player = null;
        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
        try {
            if (player != null) {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
            }
        } catch (Throwable e) {
            // a player without volume control plays at its own level
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.setLoopCount(loops);
                // Reapplied here because a volume set before the file loaded was only stored.
                setVolume(volume);
                player.start();
            }
        } catch (Throwable e) {
            // A failed start drops the player; the next load makes a new one.
            player = null;
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
        } catch (Throwable e) {
            // already stopped
        }
        // Cleared even when closing failed, so stop may be called any number of times.
        player = null;
    }
}
