import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: track n is /sound/n.mid. Nothing here throws; a missing file or a
 * machine without sound means silence.
 */
public class SoundPlayer {
    public static boolean muted;
    private static Player player;
    private static int current = -1;

    public static void init() {
        current = -1;
    }

    /**
     * Called every frame: starts track (looping loopCount times, -1 for ever) unless it is
     * already the current one. While muted it stops the music instead. flag is not used.
     */
    public static void play(int track, int loopCount, boolean flag) {
        if (muted) {
            switchTo(-1);
            return;
        }
        if (track == current) {
            return;
        }
        switchTo(-1);
        current = track;
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream("/sound/" + track + ".mid");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            player.start();
        } catch (Throwable e) {
            System.out.println("music " + track + ": " + e);
        }
    }

    /** -1, the only value passed, stops the music; cheap when nothing plays. */
    public static void switchTo(int track) {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
        current = track;
    }
}
