import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** What the play screen shows: the player, the enemies, the HUD strip and the transitions. */
public class DrawingTest {

	/** Paints the game as it stands into a fresh 132x176 image, its HUD strip included. */
	private static Image paintGame() {
		Image img = Image.createImage(132, 176);
		// Without this the HUD strip keeps what the last frame drew.
		GameState.hudDirty = true;
		GameController.activeWidget.paint(img.getGraphics());
		return img;
	}

	private static int rgb(Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so pixels compare with plain 0xRRGGBB values.
		return px[0] & 0xffffff;
	}

	/** The colour of a frame set, from its frame drawn alone. */
	private static int frameColour(int frame) {
		Image img = Image.createImage(60, 60);
		// Drawn at the image's centre so its middle pixel shows the frame's own colour.
		ResourceCache.drawFrame(30, 30, frame, img.getGraphics());
		return rgb(img, 30, 30);
	}

	private static void startLevel(final int level) throws InterruptedException {
		Emulator.start();
		Emulator.run(new Runnable() {
			public void run() {
				GameController.startLevel(level);
			}
		});
	}

	private static int screenX(int x) {
		return GameState.cameraToScreen(x, false);
	}

	private static int screenY(int y) {
		return GameState.cameraToScreen(y, true);
	}

	/** Whether an 18x18 sprite centred on one point leaves the other point uncovered. */
	private static boolean apart(int x1, int y1, int x2, int y2) {
		return !GameScreen.isWithinBox(x1, y1, x2, y2, 10, 10);
	}

	/**
	 * One frame's look: once a live enemy stands clear in the view, away from the player and the
	 * car (the player's colour too), paints the game (without the countdown's box) and reports
	 * whether both show their colours at their places ("seen"; null: no such enemy now).
	 */
	private static String look() {
		int playerColour = frameColour(127);
		int enemyColour = frameColour(160);
		assertNotEquals("test data: player and enemy frames share a colour", playerColour, enemyColour);
		int px = screenX(GameState.playerPixelX);
		int py = screenY(GameState.playerPixelY);
		int cx = screenX(GameState.carPixelX);
		int cy = screenY(GameState.carPixelY);
		if (!(GameController.activeWidget instanceof GameState) || !GameState.isInsideBounds(px, py, -9)
				|| !apart(px, py, cx, cy)) {
			return null;
		}
		for (int i = 0; i < GameState.enemyCount; i++) {
			byte subtype = GameState.enemySubtype[i];
			// Enemy positions are fixed-point with 16 fraction bits: 0x00280000 >> 16 is pixel 40.
			int ex = screenX(GameState.enemyX[i] >> 16);
			int ey = screenY(GameState.enemyY[i] >> 16);
			if (subtype > 2 && subtype != 5 && GameState.isInsideBounds(ex, ey, -9) && apart(ex, ey, px, py)
					&& apart(ex, ey, cx, cy)) {
				int countdown = GameState.startCountdown;
				// -1 keeps the countdown's box off the picture; the old value is put back below.
				GameState.startCountdown = -1;
				Image img = paintGame();
				// The same frame with this enemy hidden: its colour must go with it (its own shots
				// leave from where it stands).
				GameState.enemySubtype[i] = 0;
				Image without = paintGame();
				GameState.enemySubtype[i] = subtype;
				GameState.startCountdown = countdown;
				if (rgb(img, px, py) == playerColour && rgb(img, ex, ey) == enemyColour
						&& rgb(without, ex, ey) != enemyColour) {
					return "seen";
				}
				// Anything else is reported as the two colours in hex, which the final assertion
				// then shows.
				return Integer.toHexString(rgb(img, px, py)) + " " + Integer.toHexString(rgb(img, ex, ey));
			}
		}
		return null;
	}

	@Test
	public void aModeZeroLevelShowsThePlayerAndAnEnemyWhereTheyAre() throws InterruptedException {
		final String[] last = new String[1];
		// From the start on: the first enemies pass by during the start countdown. The player's
		// own fire may clear them first and leave the car waiting, so up to three starts.
		for (int start = 0; start < 3 && !"seen".equals(last[0]); start++) {
			startLevel(0);
			long end = System.currentTimeMillis() + 12000;
			while (!"seen".equals(last[0]) && System.currentTimeMillis() < end) {
				Emulator.run(new Runnable() {
					public void run() {
						String now = look();
						if (now != null) {
							last[0] = now;
						}
					}
				});
				// Between looks the lock is free, so the loop plays frames.
				Thread.sleep(40);
			}
		}
		assertEquals("the player's and an enemy's colours at their places", "seen", last[0]);
	}

	/** The map as the play view shows it with the camera on (66, y), built as createTileMap builds it. */
	private static int[] mapView(int fillY, int y) {
		TiledBackground map = new TiledBackground(132, GameState.viewHeight, 18, 18, GameState.tileIndices, GameState.mapWidth,
				GameState.mapHeight);
		// Fills the buffer around fillY first, as createTileMap does, before the view is drawn at
		// y.
		map.drawCentered(66, fillY);
		Image img = Image.createImage(132, GameState.viewHeight);
		map.drawWrapped(img.getGraphics(), 66, y, 0, 0);
		int[] px = new int[132 * GameState.viewHeight];
		img.getRGB(px, 0, 132, 0, 0, 132, GameState.viewHeight);
		return px;
	}

	@Test
	public void aViewAboveTheMapsTopShowsTheRowsThatItWrapsTo() throws InterruptedException {
		// The tutorial's camera (mode 3) is held at the map's bottom only.
		startLevel(13);
		Emulator.run(new Runnable() {
			public void run() {
				// The ring's height in pixels: a ring of 12 rows of 18 px gives 216.
				int ring = GameState.mapHeight * 18;
				// The view's top 58 px above the map: the same picture as one ring lower.
				assertArrayEquals(mapView(20 + ring, 20 + ring), mapView(20, 20));
				// The centre 100 px above a buffer's wrap: the same picture as at the wrap's twin.
				assertArrayEquals(mapView(56, 56), mapView(56, 56 - GameState.viewHeight));
			}
		});
	}

	@Test
	public void theHudStripAndTheTransitionsShowTheState() throws InterruptedException {
		startLevel(0);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.startCountdown == -1;
			}
		}, 20000);
		Emulator.run(new Runnable() {
			public void run() {
				byte health = GameState.playerHealth;
				byte lives = GameState.playerLives;
				byte shield = GameState.playerShield;
				try {
					GameState.playerShield = 0;
					// Two health cells of five left: the third cell is the empty grey.
					GameState.playerHealth = 2;
					GameState.playerLives = 3;
					Image img = paintGame();
					assertFalse("the HUD asks for no redraw once drawn", GameState.hudDirty);
					// Health cells are 4 px apart from x = 20 and sampled one pixel in, 4 px into
					// the HUD strip below the view: cell 1 at x = 25, cell 2 at x = 29.
					int full = rgb(img, 20 + 1 * 4 + 1, GameState.viewHeight + 4);
					int empty = rgb(img, 20 + 2 * 4 + 1, GameState.viewHeight + 4);
					assertNotEquals(full, empty);
					assertEquals(0x505050, empty);
					// Not asked: the strip stays as the last frame left it.
					Image again = Image.createImage(132, 176);
					GameController.activeWidget.paint(again.getGraphics());
					// A fresh image is white, and the strip was not drawn into it.
					assertEquals(0xffffff, rgb(again, 30, GameState.viewHeight + 4));
				} finally {
					// Restored so that later tests, which share this one game run, see the real
					// values.
					GameState.playerHealth = health;
					GameState.playerLives = lives;
					GameState.playerShield = shield;
					// So the next frame redraws the strip with the restored values.
					GameState.hudDirty = true;
				}

				byte state = GameState.gameState;
				int load = GameState.transitionSize;
				int[] xs = GameState.transitionX;
				int[] ys = GameState.transitionY;
				try {
					// Closing (state 2): 37-px bands, transitionSize high, centred in each band.
					GameState.gameState = 2;
					GameState.transitionSize = 7;
					Image img = Image.createImage(132, 176);
					GameController.activeWidget.paint(img.getGraphics());
					// With size 7 centred in a 37-px band, rows 15 to 21 are dark around the
					// band's middle, 18: 18 - 3 = 15, 18 + 3 = 21.
					assertEquals(0xffffff, rgb(img, 66, 14));
					assertEquals(0, rgb(img, 66, 15));
					assertEquals(0, rgb(img, 66, 21));
					assertEquals(0xffffff, rgb(img, 66, 22));
					// The second band's middle, 37 + 18 = 55, is dark too.
					assertEquals(0, rgb(img, 66, 37 + 18));
					// Game over (states 3, 4): a disc transitionSize across at each point still on
					// the view; -1 marks the ones gone.
					GameState.gameState = 3;
					GameState.transitionSize = 20;
					GameState.transitionX = new int[40];
					GameState.transitionY = new int[40];
					for (int i = 0; i < 40; i++) {
						GameState.transitionX[i] = -1;
						GameState.transitionY[i] = -1;
					}
					GameState.transitionX[5] = 30;
					GameState.transitionY[5] = 100;
					img = Image.createImage(132, 176);
					GameController.activeWidget.paint(img.getGraphics());
					// The disc is 20 across at (30, 100): its centre is dark and 15 px below it is
					// outside; points at -1 draw nothing.
					assertEquals(0, rgb(img, 30, 100));
					assertEquals(0xffffff, rgb(img, 30, 115));
					assertEquals(0xffffff, rgb(img, 66, 78));
					assertEquals(0xffffff, rgb(img, 3, 3));
					// Frozen (state 5): the whole view dark, the HUD strip untouched.
					GameState.gameState = 5;
					img = Image.createImage(132, 176);
					Graphics g = img.getGraphics();
					GameController.activeWidget.paint(g);
					// Dark down to the view's last row; the strip's first row keeps the fresh
					// image's white.
					assertEquals(0, rgb(img, 131, GameState.viewHeight - 1));
					assertEquals(0xffffff, rgb(img, 0, GameState.viewHeight));
				} finally {
					GameState.gameState = state;
					GameState.transitionSize = load;
					GameState.transitionX = xs;
					GameState.transitionY = ys;
				}
			}
		});
	}
}
