import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Sound through MIDP's media API. */
public final class SoundManager {
	/** What plays now, or null. */
	public static Player player;

	private SoundManager() {
	}

	/** Plays sound entry id (a WAV file) count times. */
	public static final void play(int id, int count) {
		// Only one player at a time: the last one is closed before the next one starts.
		stop();
		ResourceCache.loadOne(id);
		byte[] data = (byte[]) ResourceCache.getObject(id);
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			// In the media API a count of -1 loops until stopped.
			player.setLoopCount(count);
			player.start();
		} catch (Exception e) {
			// A device without sound plays none.
			player = null;
		}
	}

	public static final void stop() {
		if (player != null) {
			// close() stops it too; a stop() first makes the device close it again on its own
			// thread at the same time.
			try {
				player.close();
			} catch (RuntimeException e) {
				// The device may be closing the same player as its sound ends.
			}
			player = null;
		}
	}
}
