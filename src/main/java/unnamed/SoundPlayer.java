package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

// SoundPlayer: the game's music; id 0 is the only one played. No sound file ships, so it is a short tone.
public final class SoundPlayer {
    public static int playing = -1;

    public static final void play(int id) {
        playing = id;
        try {
            Manager.playTone(72 + id, 150, 60);
        } catch (MediaException ex) {
            playing = -1;
        }
    }

    public static final void stop() {
        // a tone ends by itself: nothing keeps playing
        playing = -1;
    }
}
