import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the menus, the level flow and the progress record, as a player meets them. */
public class FlowTest {

	static void waitForWidget(final Class type) throws InterruptedException {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return type.isInstance(GameController.activeWidget);
			}
		}, 20000);
	}

	private static MenuScreen menu() {
		return (MenuScreen) GameController.activeWidget;
	}

	/** Opens the main menu from wherever the game is. */
	private static void toMainMenu() throws InterruptedException {
		Emulator.start();
		Emulator.run(new Runnable() {
			public void run() {
				GameController.quitToMenu();
			}
		});
	}

	/** Starts a level as the menus do, and waits out its start countdown. */
	static void playLevel(final int level) throws InterruptedException {
		Emulator.start();
		Emulator.run(new Runnable() {
			public void run() {
				GameController.startLevel(level);
			}
		});
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.startCountdown == -1;
			}
		}, 20000);
	}

	/** Starts the game again in the same device, as after an exit. */
	static void restart() throws InterruptedException {
		Emulator.run(new Runnable() {
			public void run() {
				// State 1 runs the start again, which ends on the main menu.
				GameController.setState(1);
			}
		});
		waitForWidget(MenuScreen.class);
	}

	@Test
	public void startReachesTheMainMenuAndAChosenLevelReachesPlay() throws InterruptedException {
		Emulator.start();
		waitForWidget(MenuScreen.class);
		assertTrue(Emulator.canvasShown());
		assertSame(GameScreen.instance, GameController.screen);
		toMainMenu();
		assertEquals(MenuScreen.MAIN, menu().kind);
		assertEquals("Play", menu().items[0]);
		// Set before the levels menu is built, since its length comes from this value.
		GameScreen.instance.highestUnlockedLevel = 2;
		// Key 15 selects row 0, Play, which opens the levels menu.
		Emulator.press(15);
		// Levels 1..3 offered, the highest unlocked highlighted; up picks level 2 (index 1).
		assertEquals(MenuScreen.LEVELS, menu().kind);
		assertEquals(3, menu().items.length);
		assertEquals("Level 3", menu().items[2]);
		Emulator.press(1);
		Emulator.press(5);
		waitForWidget(GameState.class);
		assertEquals(1, GameState.currentLevel);
		assertEquals(0, GameState.gameState);
	}

	/** A device key pressed or released on the canvas, once the loop has handed it on. */
	private static void deviceKey(int keyCode, boolean pressed) throws InterruptedException {
		if (pressed) {
			GameController.screen.keyPressed(keyCode);
		} else {
			GameController.screen.keyReleased(keyCode);
		}
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameController.screen.keys.isEmpty();
			}
		}, 10000);
	}

	@Test
	public void deviceKeysReachTheGameAndThePauseMenuResumesAndQuits() throws InterruptedException {
		playLevel(0);
		GameScreen screen = GameController.screen;
		deviceKey(screen.getKeyCode(Canvas.LEFT), true);
		assertEquals(4, GameState.directionFlags);
		deviceKey(screen.getKeyCode(Canvas.LEFT), false);
		assertEquals(0, GameState.directionFlags);
		// Number 1 is widget key 11, up-left.
		deviceKey(Canvas.KEY_NUM1, true);
		// 5 is left's 4 plus 1 for up.
		assertEquals(5, GameState.directionFlags);
		deviceKey(Canvas.KEY_NUM1, false);
		assertEquals(0, GameState.directionFlags);
		// The left soft key is widget key 5: the pause menu.
		deviceKey(-6, true);
		assertEquals(MenuScreen.PAUSE, menu().kind);
		// Key 7 selects row 0 of the pause menu, resume.
		Emulator.press(7);
		assertSame(GameController.game, GameController.activeWidget);
		// Key 5 opens the pause menu again, on row 0.
		Emulator.press(5);
		// Number 8 moves down, fire selects the quit.
		deviceKey(Canvas.KEY_NUM8, true);
		assertEquals(1, menu().selected);
		deviceKey(screen.getKeyCode(Canvas.FIRE), true);
		assertEquals(MenuScreen.MAIN, menu().kind);
	}

	@Test
	public void aLevelEndShowsTheResultUnlocksSavesAndStartsTheNextLevel() throws InterruptedException {
		Emulator.start();
		// Starting from 0 shows that finishing level 0 unlocks level 1.
		GameScreen.instance.highestUnlockedLevel = 0;
		playLevel(0);
		Emulator.run(new Runnable() {
			public void run() {
				GameScreen.score = 1234;
				// The boss destroyed: three bursts, then the level end.
				GameState.gameState = 6;
			}
		});
		waitForWidget(ListMenu2.class);
		int score = GameScreen.score;
		// The level's score is already its best score while the box is up.
		assertEquals(score, GameScreen.bestScores[0]);
		Emulator.press(5);
		// The closing transition, the second level-end call, the loading panel, then level 2.
		assertEquals(2, GameState.gameState);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.currentLevel == 1 && GameController.activeWidget == GameController.game;
			}
		}, 20000);
		assertEquals(1, GameScreen.instance.highestUnlockedLevel);
		// Cleared in memory, so what loadProgress brings back must come from the saved record.
		GameScreen.instance.highestUnlockedLevel = 0;
		GameScreen.bestScores[0] = 0;
		GameScreen.loadProgress();
		assertEquals(1, GameScreen.instance.highestUnlockedLevel);
		assertEquals(score, GameScreen.bestScores[0]);

		// The tutorial's end: its box, the closing transition, then the main menu.
		playLevel(GameController.TUTORIAL);
		Emulator.run(new Runnable() {
			public void run() {
				GameState.gameState = 6;
			}
		});
		waitForWidget(ListMenu2.class);
		Emulator.press(5);
		waitForWidget(MenuScreen.class);
		assertEquals(MenuScreen.MAIN, menu().kind);
		// The tutorial's end unlocks nothing: still 1.
		assertEquals(1, GameScreen.instance.highestUnlockedLevel);
	}

	@Test
	public void losingTheLastLifeEndsInTheGameOverBoxAndTheMainMenu() throws InterruptedException {
		playLevel(0);
		Emulator.run(new Runnable() {
			public void run() {
				// The player dead with no life left: the respawn ends play.
				GameState.playerLives = 0;
				GameState.playerState = 1;
			}
		});
		waitForWidget(ListMenu2.class);
		Emulator.press(5);
		assertEquals(MenuScreen.MAIN, menu().kind);
	}

	@Test
	public void theLanguageChoiceIsSetAndSaved() throws InterruptedException {
		toMainMenu();
		// Two downs from Play reach row 2, the language menu.
		Emulator.press(2);
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(MenuScreen.LANGUAGE, menu().kind);
		// The list opens on the current language; one down from 0 picks language 1.
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(MenuScreen.MAIN, menu().kind);
		assertEquals(1, GameScreen.language);
		// Cleared so that the reload proves the choice was saved.
		GameScreen.language = 0;
		GameScreen.loadProgress();
		assertEquals(1, GameScreen.language);
	}

	@Test
	public void pauseAppPausesPlayAndStartAppShowsTheGameAgain() throws Exception {
		playLevel(0);
		MIDletBridge.getMIDletAccess(GameController.midlet).pauseApp();
		// Pausing the device during play swaps in the pause menu.
		assertEquals(MenuScreen.PAUSE, menu().kind);
		MIDletBridge.getMIDletAccess(GameController.midlet).startApp();
		assertTrue(Emulator.canvasShown());
		// Key 5 on the pause menu's row 0 resumes the game.
		Emulator.press(5);
		assertSame(GameController.game, GameController.activeWidget);
	}

	@Test
	public void exitSavesAndStopsAndTheProgressSurvivesARestart() throws Exception {
		// destroyApp as the device calls it, without ending the MIDlet's context in MicroEmulator,
		// which the later tests in this JVM need (the menu's Exit adds notifyDestroyed).
		toMainMenu();
		GameScreen.instance.highestUnlockedLevel = 4;
		GameScreen.shotsCaught = 7;
		((RMIDlet) GameController.midlet).destroyApp(true);
		// The loop has stopped: a key stays undelivered.
		GameController.screen.postKey(2, true);
		// Time for a running loop to take the key, had it still been running.
		Thread.sleep(300);
		assertFalse(GameController.screen.keys.isEmpty());
		GameScreen.shotsCaught = 0;
		restart();
		assertEquals(4, GameScreen.instance.highestUnlockedLevel);
		assertEquals(7, GameScreen.shotsCaught);
		// Reset so that later tests in this JVM start with nothing unlocked.
		GameScreen.instance.highestUnlockedLevel = 0;
	}
}
