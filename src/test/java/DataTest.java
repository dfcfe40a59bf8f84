import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The data files and the level build, through GameController.startLevel as the menus start a level. */
public class DataTest {

	/** Starts the level on the game loop's thread and checks it there, before any frame runs. */
	private static void startAndCheck(final int level, final Runnable check) throws InterruptedException {
		Emulator.start();
		Emulator.run(new Runnable() {
			public void run() {
				// Unset what the end of the parse sets, so that a swallowed exception shows.
				GameState.laneShotAlive = null;
				if (GameState.enemyKind != null) {
					GameState.enemyKind[0] = 0;
				}
				GameController.startLevel(level);
				check.run();
			}
		});
	}

	@Test
	public void everyLevelIsParsedToTheEnd() throws InterruptedException {
		// Indexed both by level mode and by the boss's enemy kind (28 to 31), hence 32 entries.
		final boolean[] seen = new boolean[32];
		for (int l = 0; l < 14; l++) {
			final int level = l;
			startAndCheck(level, new Runnable() {
				public void run() {
					String at = "level " + level;
					int mode = GameState.levelMode;
					// Levels 12 and 13 must have modes 2 and 3; any other level is only checked
					// against itself here.
					assertEquals(at, level == 13 ? 3 : level == 12 ? 2 : mode, mode);
					assertTrue(at, level != 5 && level != 11 || mode < 2);
					seen[mode] = true;
					if (mode == 2) {
						seen[GameState.enemyKind[0]] = true;
					}
					// every frame the play draws or measures is loaded
					for (int f = 0; f < 487; f++) {
						assertTrue("frame " + f, ResourceCache.frames[f] != null);
					}
					int sum = 0;
					for (int i = 0; i < GameScreen.rowHeights.length; i++) {
						sum += GameScreen.rowHeights[i];
					}
					assertEquals(at, GameState.levelLength, sum);
					if (mode == 2) {
						assertTrue(at, GameState.enemyKind[0] >= 28 && GameState.enemyKind[0] <= 31);
						assertEquals(at, 3, GameState.enemySubtype[0]);
					} else {
						// The end of the parse fills laneShotAlive; startAndCheck nulled it, so a
						// parse that stopped early fails here.
						assertEquals(at, 1, GameState.laneShotAlive[4][0]);
					}
				}
			});
		}
		// a mode-1 level, and each boss layout
		assertTrue(seen[1] && seen[28] && seen[29] && seen[30] && seen[31]);
	}

	/** Map row r of the template rows must sit in ring row r % mapHeight, as isBlocked reads it. */
	private static void assertRowInRing(int r) {
		byte[] codes = GameScreen.charCodeRows[GameScreen.rowTemplates[r]];
		boolean open = false;
		for (int c = 0; c < 8; c++) {
			// Map row r sits at ring row r % mapHeight, 8 tiles wide: row 13 in a ring of 12 is at
			// indices 8 to 15.
			int id = GameState.tileIndices[(r % GameState.mapHeight) * 8 + c];
			assertEquals("row " + r, codes[c] & 255, id);
			assertEquals("tile " + id, 18, ResourceCache.frames[id][2]);
			open |= !GameState.isBlocked(c, r, (byte) 0);
		}
		// spawnUnit looks for a class-0 column on every row
		assertTrue("row " + r, open);
	}

	@Test
	public void theMapStreamsUpTheRingAsTheCarClimbs() throws InterruptedException {
		// Level 1: 24 rows in a ring of 12, a walled section (row type 2) on top.
		startAndCheck(1, new Runnable() {
			public void run() {
				int rows = GameScreen.rowTemplates.length;
				assertEquals(24, rows);
				assertEquals(12, GameState.mapHeight);
				// At the start the last 12 rows (12 to 23) are in the ring.
				assertEquals(rows - GameState.mapHeight, GameScreen.writePos);
				for (int r = GameScreen.writePos; r < rows; r++) {
					assertRowInRing(r);
				}
				// The steps of GameState.streamMapRows, once per two rows the car climbs.
				while (GameScreen.writePos > 2) {
					GameScreen.ringTopRow -= 2;
					if (GameScreen.ringTopRow < 0) {
						// Wraps like the ring: with 12 rows, 0 minus 2 gives 10.
						GameScreen.ringTopRow = GameState.mapHeight - 2;
					}
					GameScreen.writeMapRows(2);
					GameScreen.rowCountdown -= 1;
					if (GameScreen.rowCountdown == 0) {
						GameScreen.writeSection--;
						GameScreen.rowCountdown = GameScreen.rowHeights[GameScreen.writeSection];
					}
					int w = GameScreen.writePos;
					assertRowInRing(w);
					assertRowInRing(w + 1);
					// writeSection is the section (3 units, 6 rows each) of the rows still to come
					assertEquals("row " + w, (w - 1) / 6, GameScreen.writeSection);
					if (w < 6) {
						// walls at both edges: classes that block even the player
						assertTrue(GameState.isBlocked(0, w, (byte) 1) && GameState.isBlocked(7, w, (byte) 1));
					}
				}
				// Five two-row steps take writePos from 12 down to 2.
				assertEquals(2, GameScreen.writePos);
			}
		});
	}
}
