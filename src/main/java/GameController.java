import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The top of the game: start, pause, resume and exit, the active widget, and the events. */
public final class GameController implements Runnable {
	public static MIDlet midlet;
	public static GameScreen screen;
	public static Widget activeWidget;
	/** The one game. */
	public static GameState game;
	/** Held by the loop through each frame; whoever touches the game from another thread takes it. */
	public static final Object lock = new Object();

	// Events of the panels (the game's own events are 13, 24, 25, 26, 49.., 55, 78, 79).
	private static final int EVENT_MENU = 1;
	private static final int EVENT_LOAD = 2;
	/** The last level; the tutorial is the level after it. */
	public static final int LAST_LEVEL = 12;
	public static final int TUTORIAL = 13;

	/** The loop's thread; null once it is told to stop. */
	private static Thread loop;
	private static long lastTime;
	private static int pendingLevel;
	/** Set while the level-end box shows: closing it starts the closing transition. */
	private static boolean levelEnding;

	private GameController() {
	}

	/** 1 first start, 2 pause, 3 resume. */
	public static final void setState(int state) {
		// The same lock the loop holds through a frame, so a state change never lands in the
		// middle of an update or a paint.
		synchronized (lock) {
			switch (state) {
			case 1:
				ResourceCache.init();
				screen = new GameScreen();
				Display.getDisplay(midlet).setCurrent(screen);
				// This runs after the GameScreen is made, because loadProgress writes the unlocked
				// level into GameScreen.instance. The language it reads is applied on the next
				// line.
				GameScreen.loadProgress();
				ResourceCache.setLanguage(GameScreen.language);
				ResourceCache.loadObjects(0);
				game = new GameState();
				ProgressPanel splash = ProgressPanel.createIconProgress(-1, 0);
				splash.actionId = EVENT_MENU;
				splash.setThreshold(1500);
				show(splash);
				// Starts the clock now, so the first frame's elapsed time leaves out the loading
				// above.
				lastTime = System.currentTimeMillis();
				// The new thread becomes the loop; any older loop sees it is no longer the loop
				// and returns.
				loop = new Thread(new GameController());
				loop.start();
				break;
			case 2:
				SoundManager.stop();
				// Play is paused the way key 5 pauses it.
				if (activeWidget == game) {
					GameState.resetGameFlags();
					handleEvent(13, game);
				}
				break;
			case 3:
				Display.getDisplay(midlet).setCurrent(screen);
				// Restarts the clock, so the time spent paused is not handed to update as one long
				// step.
				lastTime = System.currentTimeMillis();
				activeWidget.invalidate();
				break;
			}
		}
	}

	public static final void shutdown() {
		synchronized (lock) {
			GameScreen.saveProgress();
			// The loop returns at its next frame; holding the lock keeps that from happening
			// mid-frame.
			loop = null;
			SoundManager.stop();
		}
	}

	/** The game loop: updates the active widget, hands it the keys and paints it. */
	public final void run() {
		while (true) {
			synchronized (lock) {
				// shutdown, or a new start, ends this loop.
				if (loop != Thread.currentThread()) {
					return;
				}
				long now = System.currentTimeMillis();
				int elapsed = (int) (now - lastTime);
				lastTime = now;
				activeWidget.update(elapsed);
				screen.deliverKeys();
				screen.render();
			}
			// Outside the lock, since the picture is already in the kept buffer. The sleep below
			// also leaves the lock free for the other threads.
			screen.repaint();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Starts a level: 0..12, or the tutorial (13). */
	public static final void startLevel(int level) {
		GameState.currentLevel = (byte) level;
		GameState.difficultyDivisor = 1;
		GameState.exitQueued = false;
		levelEnding = false;
		// Set 1 holds the play objects; leavePlay unloads it again, so each start pairs with one
		// leavePlay.
		ResourceCache.loadObjects(1);
		GameState.loadLevel(level);
		game.startLevel((byte) level);
		GameState.createTileMap();
		show(game);
	}

	public static final void show(Widget widget) {
		activeWidget = widget;
		screen.setText(widget.texts[0], 0);
		screen.setText(widget.texts[1], 1);
		screen.widgetMode = widget.mode;
		widget.invalidate();
		// Closing the level-end box starts the closing transition, whose end makes the second
		// level-end call (event 24).
		if (widget == game && levelEnding) {
			levelEnding = false;
			GameState.gameState = 2;
		}
	}

	/** Shows the loading panel; its event starts the level on the next frame. */
	public static final void loadLevel(int level) {
		pendingLevel = level;
		ProgressPanel loading = ProgressPanel.createIcon(-1);
		loading.actionId = EVENT_LOAD;
		loading.setThreshold(0);
		show(loading);
	}

	/** Leaves play for the main menu. */
	public static final void quitToMenu() {
		SoundManager.stop();
		// Frees the tile map and the play objects before the menu takes over.
		leavePlay();
		show(new MenuScreen(MenuScreen.MAIN));
	}

	/** The game's own Exit. */
	public static final void exit() {
		// Progress is saved and the loop told to stop before the MIDlet goes.
		shutdown();
		midlet.notifyDestroyed();
	}

	private static void leavePlay() {
		GameState.releaseTileMap();
		ResourceCache.unloadObjects(1);
	}

	/** A box of text over a widget, which is shown again when the box closes. */
	private static void showBox(String[] lines, Widget under) {
		WrappedText[] items = new WrappedText[lines.length];
		int height = 0;
		for (int i = 0; i < lines.length; i++) {
			items[i] = new WrappedText(lines[i], 120, 2);
			// Each item adds its height and a 1 px gap; the box adds 8 px and is capped at 160.
			// Items 20 and 30 high give 51 + 8 = 59.
			height += items[i].height + 1;
		}
		show(ListMenu2.create(items, under, 120, Math.min(height + 8, 160)));
	}

	public static final void handleEvent(int id, Object arg) {
		switch (id) {
		case EVENT_MENU:
			show(new MenuScreen(MenuScreen.MAIN));
			break;
		case EVENT_LOAD:
			startLevel(pendingLevel);
			break;
		case 13:
			show(new MenuScreen(MenuScreen.PAUSE));
			break;
		case 24:
			// The unlock came after the level-end save, so the progress is saved again.
			GameScreen.saveProgress();
			leavePlay();
			// The tutorial (13) is past the last level too, so it also ends at the main menu.
			if (GameState.currentLevel >= LAST_LEVEL) {
				show(new MenuScreen(MenuScreen.MAIN));
			} else {
				loadLevel(GameState.currentLevel + 1);
			}
			break;
		case 25:
		case 26:
			leavePlay();
			// Out of lives (string 9) or the car lost (string 10).
			showBox(new String[] { ResourceCache.getString(id == 25 ? 9 : 10) }, new MenuScreen(MenuScreen.MAIN));
			break;
		case 55:
			// Makes the next show(game), when the box closes, start the closing transition.
			levelEnding = true;
			showBox(new String[] { ResourceCache.getString(55),
					ResourceCache.formatString(14, new String[] { Integer.toString(GameScreen.score) }) }, game);
			break;
		case 78:
			levelEnding = true;
			showBox(new String[] { ResourceCache.getString(78) }, game);
			break;
		default:
			// 49 + special mode and 79: the string of the event's id.
			showBox(new String[] { ResourceCache.getString(id) }, game);
			break;
		}
	}
}
