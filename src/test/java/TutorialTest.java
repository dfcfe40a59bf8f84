import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The tutorial played through its steps: each step's message, its goal, then "Tutorial complete.". */
public class TutorialTest {

	/** Puts the player at a 16.16 position. */
	private static void place(int x, int y) {
		GameState.playerFixedX = x;
		GameState.playerPixelX = x >> 16;
		GameState.playerFixedY = y;
		GameState.playerPixelY = y >> 16;
	}

	@Test
	public void theTutorialWalksThroughItsStepsToItsEnd() throws InterruptedException {
		Emulator.start();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameController.activeWidget instanceof MenuScreen || GameController.activeWidget instanceof GameState;
			}
		}, 20000);
		Emulator.run(new Runnable() {
			public void run() {
				GameController.startLevel(13);
			}
		});
		final Vector shown = new Vector();
		final int[] step = new int[1];
		final boolean[] message = new boolean[1];
		long end = System.currentTimeMillis() + 120000;
		long lastPress = 0;
		try {
			// The first ListMenu2 box to come up ends the tutorial.
			while (!(GameController.activeWidget instanceof ListMenu2)) {
				assertTrue("stuck at step " + step[0], System.currentTimeMillis() < end);
				Emulator.run(new Runnable() {
					public void run() {
						step[0] = GameState.tutorialStep;
						message[0] = GameScreen.messageShowing;
						if (message[0]) {
							// Only the first line is kept, trimmed. The check below matches it as
							// a prefix of the full string.
							shown.addElement(GameScreen.messageText.lines[0].trim());
							// No steering while a message is up; the loop presses 5 to close it.
							return;
						}
						switch (step[0]) {
						case 0:
						case 2:
						case 4:
							// The timed steps: the wait is brought close to its end.
							GameState.sequenceTimer = Math.max(GameState.sequenceTimer, 3900);
							break;
						case 3:
							// The player steps into a shot of the unit.
							for (int k = 0; k < GameState.laneShotAlive[0].length; k++) {
								if (GameState.laneShotAlive[0][k] != 0) {
									// 8 px below the shot, in its path.
									place(GameState.laneShotX[0][k], GameState.laneShotY[0][k] + (8 << 16));
								}
							}
							if (GameScreen.hitsScored > 0) {
								// The unit need not walk off the bottom.
								GameState.laneState[0] = 0;
							}
							break;
						case 6:
						case 12: {
							// Below the enemy, whose guns destroy it.
							int e = step[0] == 6 ? 2 : 0;
							if (GameState.enemySubtype[e] == 4 || GameState.enemySubtype[e] == 6) {
								place(GameState.enemyX[e], GameState.enemyY[e] + (40 << 16));
							}
							break;
						}
						case 9:
							place(GameState.enemyX[2], GameState.enemyY[2]);
							break;
						case 11:
							place(GameState.projectileX[0], GameState.projectileY[0]);
							break;
						default:
							break;
						}
					}
				});
				if (message[0]) {
					Emulator.press(5);
				} else if ((step[0] == 1 || step[0] == 10 || step[0] == 14) && System.currentTimeMillis() - lastPress > 3000) {
					// A direction held, the special charged and let go, the bomb.
					int key = step[0] == 1 ? 1 : step[0] == 10 ? 7 : 6;
					Emulator.press(key);
					// 400 ms is long enough for a held key to count as held.
					Thread.sleep(400);
					Emulator.release(key);
					lastPress = System.currentTimeMillis();
				}
				Thread.sleep(50);
			}
			assertEquals(15, GameState.tutorialStep);
			// Every step's first message was shown, in the panel.
			int[] ids = { 58, 59, 61, 62, 64, 65, 66, 67, 68, 69, 70, 72, 74, 75, 76 };
			for (int i = 0; i < ids.length; i++) {
				boolean found = false;
				for (int j = 0; j < shown.size(); j++) {
					found |= ResourceCache.getString(ids[i]).startsWith((String) shown.elementAt(j));
				}
				assertTrue("message " + ids[i], found);
			}
			// The tutorial's end queues the exit as a level end does.
			assertTrue(GameState.exitQueued);
		} finally {
			// Back to the menu even when the tutorial got stuck.
			Emulator.run(new Runnable() {
				public void run() {
					GameController.show(GameController.game);
					GameController.quitToMenu();
				}
			});
		}
	}
}
