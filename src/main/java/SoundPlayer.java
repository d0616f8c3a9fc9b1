/*
 * Wraps one shared MMAPI Player for a sound entry from resourceLoader. The constructor creates,
 * realizes and prefetches it, replacing the static player, and the static play, rewind and release
 * act on whichever player was built last.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public static Player player;
    
    /**
     * Errors are ignored, which leaves player as it stood when the failing step ran.
     */
    public SoundPlayer(String name, String mediaType, boolean shouldLoop) {
        try {
            player = Manager.createPlayer(Util.resourceLoader.openStream(name), mediaType);
            player.realize();
            if (shouldLoop) {
                // -1 repeats playback until stopped.
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }
            player.prefetch();
        } catch (Exception e) {
        }
    }
    
    /**
     * Starts only when musicFlags[0] is nonzero.
     */
    public static void play() {
        if (player != null) {
            if (Util.musicFlags[0] != 0) {
                try {
                    player.start();
                } catch (Exception e) {
                }
            }
        }
    }
    
    public static void rewind() {
        try {
            if(player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0L);
        } catch(Exception e) {
        }
    }
    
    /**
     * After release, play does nothing until a new SoundPlayer is built.
     */
    public static void release() {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.deallocate();
            player.close();
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
