import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The level-end jingle through MIDP's media API, and its stop on pause and exit. MicroEmulator
 * plays through Java Sound: without an audio device (run with ALSA_CONFIG_PATH set to
 * src/test/alsa-null.conf to get one) no Player can be made, and the game must go on without.
 * MicroEmulator's Player.getState() always answers 0, so the test watches its events and line.
 */
public class SoundTest {
	/**
	 * An array, so the anonymous listener can record the last event it was sent.
	 */
	private static final String[] ended = new String[1];

	/** The Java Sound line under MicroEmulator's Player. */
	private static Clip clip(Player player) throws Exception {
		// getState() gives no answer, so the Player's private Clip is read to see whether its line
		// is open.
		Field field = player.getClass().getDeclaredField("clip");
		field.setAccessible(true);
		return (Clip) field.get(player);
	}

	/** Plays sound 49 as the level end does, and listens for its end. */
	private static Player play49() throws InterruptedException {
		ended[0] = null;
		Emulator.run(new Runnable() {
			public void run() {
				SoundManager.play(49, 1);
				SoundManager.player.addPlayerListener(new PlayerListener() {
					public void playerUpdate(Player player, String event, Object data) {
						ended[0] = event;
					}
				});
			}
		});
		assertNotNull(SoundManager.player);
		return SoundManager.player;
	}

	@Test
	public void levelEndStartsAPlayerAndPauseAndExitStopIt() throws Exception {
		// Whether Java Sound offers a Clip line decides which path the test takes.
		boolean device = AudioSystem.isLineSupported(new Line.Info(Clip.class));
		FlowTest.playLevel(0);
		// The boss destroyed: three bursts, then the level end plays sound 49 and shows its box.
		Emulator.run(new Runnable() {
			public void run() {
				GameState.gameState = 6;
			}
		});
		FlowTest.waitForWidget(ListMenu2.class);
		if (!device) {
			// Without a device no Player exists, yet the level end still reached its box.
			assertNull(SoundManager.player);
			return;
		}
		assertNotNull(SoundManager.player);
		// Played to its end: the Player really started.
		play49();
		// END_OF_MEDIA within 5 seconds shows the sound really played.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return PlayerListener.END_OF_MEDIA.equals(ended[0]);
			}
		}, 5000);

		Player played = play49();
		// Pausing must drop the Player and close its line.
		MIDletBridge.getMIDletAccess(GameController.midlet).pauseApp();
		assertNull(SoundManager.player);
		assertFalse(clip(played).isOpen());
		// Resumed so that destroyApp is tested on a running MIDlet.
		MIDletBridge.getMIDletAccess(GameController.midlet).startApp();

		played = play49();
		((RMIDlet) GameController.midlet).destroyApp(true);
		assertNull(SoundManager.player);
		assertFalse(clip(played).isOpen());
		// destroyApp ended the MIDlet, so it is started again for later tests.
		FlowTest.restart();
	}
}
