import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound clip, played from the WAV resource /sound/<clip>.wav. The host's Player closes itself
 * when its clip stops or ends, so every play makes a new Player and ends the one before.
 */
public class SoundClip {

	Player player;

	// Neither argument is kept: play names its clip, and the Player is made there.
	public SoundClip(int length, int clip) {
	}

	// loop 1 repeats the clip until stop, 0 plays it once from the start
	public void play(int clip, int loop) {
		// Ends the clip before, so one SoundClip never plays two at once.
		stop();
		try {
			// The resource is named by clip number: clip 2 reads /sound/2.wav.
			InputStream is = getClass().getResourceAsStream("/sound/" + clip + ".wav");
			player = Manager.createPlayer(is, "audio/x-wav");
			player.realize();
			player.prefetch();
			if (loop == 1) {
				// -1 loops without end.
				player.setLoopCount(-1);
			}
			player.start();
		} catch (Exception ex) {
			// no sound device: the clip stays silent
			player = null;
		}
	}

	public void stop() {
		// Any failure to stop is ignored, since the next play makes a new Player anyway.
		try {
			if (player != null)
				player.stop();
		} catch (Exception ex) {
		}
	}
}
