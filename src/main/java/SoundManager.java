/** Sound through MIDP's media API. */
public final class SoundManager {
	private SoundManager() {
	}

	public static final void play(int id, int count) {
		// placeholder until issue "Sound"
	}

	public static final void stop() {
		// placeholder until issue "Sound"
	}
}
