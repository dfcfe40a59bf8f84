import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play as the game's own update runs it: enemies, shots, score, level ends and game overs. */
public class PlayTest {

	private static void start(final int level) throws InterruptedException {
		Emulator.start();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameController.activeWidget instanceof MenuScreen || GameController.activeWidget instanceof GameState
						|| GameController.activeWidget instanceof ListMenu2;
			}
		}, 20000);
		Emulator.run(new Runnable() {
			public void run() {
				GameController.startLevel(level);
			}
		});
	}

	/** Back to the main menu, the level-end box (if any) closed first. */
	private static void leave() throws InterruptedException {
		Emulator.run(new Runnable() {
			public void run() {
				GameController.show(GameController.game);
				GameController.quitToMenu();
			}
		});
	}

	private static boolean levelEnded() {
		return GameState.exitQueued && GameController.activeWidget instanceof ListMenu2;
	}

	private static int target = -1;
	private static int targetY;
	private static boolean moved;
	private static boolean orb;

	/** Puts the player at a 16.16 position. */
	private static void place(int x, int y) {
		GameState.baseX = x;
		GameState.playerX2 = x >> 16;
		GameState.fixedY = y;
		GameState.baseY = y >> 16;
	}

	/**
	 * Steers the player as a user would: below a barrier that holds the car (section 7), else
	 * below a live enemy, whose movement and death (an orb) are noted.
	 */
	private static void steer() {
		for (int i = 0; i < GameState.enemyCount; i++) {
			orb |= GameState.enemySubtype[i] == 5;
		}
		for (int i = 0; GameState.curSection == 7 && i < GameState.obstacleCount; i++) {
			if (GameState.altKind[i] == 7 && GameState.altStatus[i] == 0) {
				place(GameState.obstacleX[i] + (GameState.obstacleWidth[i] << 16), GameState.obstacleY[i] + (30 << 16));
				return;
			}
		}
		if (target == -1 || GameState.enemySubtype[target] != 4 && GameState.enemySubtype[target] != 6) {
			target = liveEnemy();
			if (target != -1) {
				targetY = GameState.enemyY[target];
			}
		}
		if (target != -1) {
			moved |= GameState.enemyY[target] != targetY;
			place(GameState.enemyX[target], Math.min(GameState.enemyY[target] + (40 << 16), GameState.cameraPos[1] + 60 << 16));
		}
	}

	/** Closes a box that comes up over play on the way (a new special), not the level-end box. */
	private static void closeSpecialBox() throws InterruptedException {
		if (GameController.activeWidget instanceof ListMenu2 && !GameState.exitQueued) {
			Emulator.press(5);
		}
	}

	/** Waits for the level-end box, closing the boxes that come up on the way (a new special). */
	private static void waitForLevelEnd(long ms, final boolean steer) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!levelEnded()) {
			assertTrue("no level end", System.currentTimeMillis() < end);
			closeSpecialBox();
			if (steer) {
				Emulator.run(new Runnable() {
					public void run() {
						steer();
					}
				});
			}
			Thread.sleep(30);
		}
	}

	/** The index of a live level enemy on screen with room below it, or -1. */
	private static int liveEnemy() {
		for (int i = 0; i < GameState.enemyCount; i++) {
			int y = GameState.cameraToScreen(GameState.enemyY[i] >> 16, true);
			if (GameState.enemySubtype[i] == 4 && GameState.isInsideBounds(GameState.cameraToScreen(GameState.enemyX[i] >> 16, false), y, 0)
					&& y < GameState.viewHeight - 40) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void anEscortLevelPlaysUntilTheCarReachesTheTop() throws InterruptedException {
		start(0);
		target = -1;
		moved = orb = false;
		// Enemies wake and move along their paths; the player's stream of shots destroys one,
		// leaving an orb and scoring; the car climbs to the top and the level-end box follows.
		waitForLevelEnd(90000, true);
		assertTrue(moved);
		assertTrue(orb);
		assertTrue(GameScreen.score > 1000);
		leave();
	}

	@Test
	public void aScrollingLevelEnds() throws InterruptedException {
		start(2);
		assertEquals(1, GameState.difficulty2);
		waitForLevelEnd(60000, false);
		leave();
	}

	/**
	 * Keeps the player alive 50 px below a 16.16 point (the boss's shots are not what these tests
	 * are about), closing the box of a first special pickup.
	 */
	private static void standBelow(final int[] xs, final int[] ys, final int i) throws InterruptedException {
		closeSpecialBox();
		Emulator.run(new Runnable() {
			public void run() {
				if (GameState.gameState == 0 && GameState.comboCount == 0) {
					GameState.hitCooldown = 5;
					place(xs[i], ys[i] + (50 << 16));
				}
			}
		});
	}

	@Test
	public void theBossArenaEndsWhenTheBossIsDestroyed() throws InterruptedException {
		// Level 5's boss (layout 28) is hurt only through its hit target: the gun, firing from
		// below the boss once the 3-second countdown is over, takes nothing off it.
		start(4);
		short energy = GameState.enemyEnergy[0];
		for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(30)) {
			standBelow(GameState.enemyX, GameState.enemyY, 0);
		}
		assertEquals(energy, GameState.enemyEnergy[0]);
		assertEquals(3, GameState.enemySubtype[0]);
		leave();
		start(12);
		Emulator.run(new Runnable() {
			public void run() {
				GameState.enemyEnergy[0] = 1;
			}
		});
		// Level 12's target takes gun 3's shots in the boss's phase 3: the player keeps below it.
		try {
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					try {
						standBelow(GameState.mapDeltaX, GameState.mapDeltaY, GameState.mapIndex);
					} catch (InterruptedException ex) {
						throw new RuntimeException(ex);
					}
					return GameState.gameState == 6 || levelEnded();
				}
			}, 45000);
			// State 6 (three bursts on the boss), then the level end.
			assertEquals(2, GameState.enemySubtype[0]);
			waitForLevelEnd(10000, false);
		} finally {
			leave();
		}
	}

	@Test
	public void losingAllLivesOrTheCarEndsTheGame() throws InterruptedException {
		start(0);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.elapsedTicks == -1;
			}
		}, 10000);
		// The last life: a spare enemy slot is put on the player, whose contact kills it.
		Emulator.run(new Runnable() {
			public void run() {
				GameState.ammo = 0;
				GameState.hitCooldown = 1;
				GameState.bossAlive = false;
				int e = GameState.enemyCount - 1;
				GameState.enemyKind[e] = 0;
				GameState.enemySubtype[e] = 6;
				GameState.enemyEnergy[e] = 5;
				GameState.enemyHealth[e] = 0;
				GameState.enemyGroup[e] = -1;
				GameState.enemyX[e] = GameState.baseX;
				GameState.enemyY[e] = GameState.fixedY - (4 << 16);
			}
		});
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.gameState == 3;
			}
		}, 10000);
		FlowTest.waitForWidget(ListMenu2.class);
		leave();
		// The car: the rising band reaches it while it waits.
		start(0);
		Emulator.run(new Runnable() {
			public void run() {
				GameState.curSection = 0;
				GameState.carScrollY = 60 << 16;
			}
		});
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.gameState == 4;
			}
		}, 10000);
		FlowTest.waitForWidget(ListMenu2.class);
		leave();
	}
}
