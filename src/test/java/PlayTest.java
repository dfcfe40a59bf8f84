import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play as the game's own update runs it: enemies, shots, score, level ends and game overs. */
public class PlayTest {

	/**
	 * startLevel is only called once startup has reached a menu, play or a box.
	 */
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
		// The game is shown again first, closing any level-end box, before quitting to the menu.
		Emulator.run(new Runnable() {
			public void run() {
				GameController.show(GameController.game);
				GameController.quitToMenu();
			}
		});
	}

	private static boolean levelEnded() {
		// exitQueued alone is not enough: the level end counts only once its box is up.
		// closeSpecialBox tells boxes apart by the same flag.
		return GameState.exitQueued && GameController.activeWidget instanceof ListMenu2;
	}

	/**
	 * Shared by successive steer calls. A test that steers resets them before it starts.
	 */
	private static int target = -1;
	private static int targetY;
	private static boolean moved;
	private static boolean orb;

	/** Puts the player at a 16.16 position. */
	private static void place(int x, int y) {
		// Both the 16.16 and the whole-pixel position are set so that the two agree.
		GameState.playerFixedX = x;
		GameState.playerPixelX = x >> 16;
		GameState.playerFixedY = y;
		GameState.playerPixelY = y >> 16;
	}

	/**
	 * Steers the player as a user would: below a barrier that holds the car (section 7), else
	 * below a live enemy, whose movement and death (an orb) are noted.
	 */
	private static void steer() {
		for (int i = 0; i < GameState.enemyCount; i++) {
			orb |= GameState.enemySubtype[i] == 5;
		}
		// This loop only runs while the car is in state 7.
		for (int i = 0; GameState.carState == 7 && i < GameState.obstacleCount; i++) {
			if (GameState.obstacleKind[i] == 7 && GameState.obstacleStatus[i] == 0) {
				// The obstacle's x is 16.16 and its width whole pixels, so the width is shifted
				// before adding.
				place(GameState.obstacleX[i] + (GameState.obstacleWidth[i] << 16), GameState.obstacleY[i] + (30 << 16));
				return;
			}
		}
		// && binds tighter than ||: a new target is picked when there is none, or when the old
		// one's subtype is neither 4 nor 6.
		if (target == -1 || GameState.enemySubtype[target] != 4 && GameState.enemySubtype[target] != 6) {
			target = liveEnemy();
			if (target != -1) {
				targetY = GameState.enemyY[target];
			}
		}
		if (target != -1) {
			moved |= GameState.enemyY[target] != targetY;
			// + binds before <<, so the cap is (cameraPos[1] + 60) << 16: 40 px below the enemy,
			// but no further than that.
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
			// Fails once ms milliseconds have passed without the level-end box.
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
			// Room of 40 px below the enemy keeps steer's placement, 40 px lower, on screen.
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
		// Reset, since these fields are static and outlive earlier tests.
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
		assertEquals(1, GameState.levelMode);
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
				if (GameState.gameState == 0 && GameState.playerState == 0) {
					// Health is restored on every poll, so the boss's shots never end the run.
					GameState.playerHealth = 5;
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
		// Read before the player stands below the boss for 6 seconds, past the countdown.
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
				// One point of energy left, so a single hit on the target ends the boss.
				GameState.enemyEnergy[0] = 1;
			}
		});
		// Level 12's target takes gun 3's shots in the boss's phase 3: the player keeps below it.
		try {
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					try {
						// Runs on every poll of the condition. holds() cannot throw
						// InterruptedException, so it is wrapped.
						standBelow(GameState.projectileX, GameState.projectileY, GameState.bossTargetProjectile);
					} catch (InterruptedException ex) {
						throw new RuntimeException(ex);
					}
					// The level end is also accepted, in case state 6 was passed between polls.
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

	/** One of GameState's own (private) fields, as the play keeps it. */
	private static Object field(String name) {
		try {
			java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
			f.setAccessible(true);
			// null: the field is static.
			return f.get(null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void startAfterCountdown(int level) throws InterruptedException {
		start(level);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// The countdown reads -1 once it is over.
				return GameState.startCountdown == -1;
			}
		}, 10000);
	}

	@Test
	public void aLauncherTooCloseToTheCarHoldsItsFireAndItsShotsFlyOn() throws InterruptedException {
		startAfterCountdown(0);
		// Adding laneCount before the modulo keeps lane 0's neighbour in range: with 4 lanes, 0
		// gives 3.
		final int lane = ((Byte) field("laneIndex") + GameState.laneCount - 1) % GameState.laneCount;
		final int[] shot = new int[2];
		Emulator.run(new Runnable() {
			public void run() {
				// The launcher stands on the car, mid-burst, its slot 1 still holding a shot.
				GameState.laneState[lane] = 5;
				((byte[]) field("laneBurstPhase"))[lane] = 1;
				((int[]) field("laneBurstTimer"))[lane] = 440;
				((byte[]) field("laneNextShot"))[lane] = 1;
				((int[]) field("laneOriginX"))[lane] = GameState.carPixelX << 16;
				((int[]) field("laneOriginY"))[lane] = GameState.carPixelY << 16;
				GameState.lanePixelY[lane] = GameState.carPixelY;
				// + binds before <<, so this is pixel 81 shifted to 16.16. The same holds for the
				// lines below.
				shot[0] = 4 * 18 + 9 << 16;
				shot[1] = GameState.carPixelY - 50 << 16;
				GameState.laneShotAlive[lane][1] = 1;
				GameState.laneShotX[lane][1] = shot[0];
				GameState.laneShotY[lane][1] = shot[1];
				((int[][]) field("laneShotVelX"))[lane][1] = 0;
				((int[][]) field("laneShotVelY"))[lane][1] = 0;
				place(6 * 18 + 9 << 16, GameState.carPixelY + 40 << 16);
			}
		});
		// After 150 ms of play, slot 1, the next to fire into, must still hold the same shot at
		// its zero-velocity spot.
		Thread.sleep(150);
		Emulator.run(new Runnable() {
			public void run() {
				assertEquals(1, GameState.laneShotAlive[lane][1]);
				assertEquals(shot[0], GameState.laneShotX[lane][1]);
				assertEquals(shot[1], GameState.laneShotY[lane][1]);
			}
		});
		leave();
	}

	@Test
	public void theCarsNextGoalLiesAboveIt() throws InterruptedException {
		startAfterCountdown(0);
		for (int i = 0; i < 4; i++) {
			Emulator.run(new Runnable() {
				public void run() {
					// State 2 makes the car pick its next goal. Its tile y may not exceed its last
					// one.
					GameState.carState = 2;
				}
			});
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					return GameState.carState != 2;
				}
			}, 5000);
			Emulator.run(new Runnable() {
				public void run() {
					assertTrue(((Integer) field("goalTileY")).intValue() <= ((Integer) field("lastTileY")).intValue());
				}
			});
		}
		leave();
	}

	@Test
	public void aWaitingTriggerHoldsNoOtherSlotBack() throws InterruptedException {
		startAfterCountdown(1);
		Emulator.run(new Runnable() {
			public void run() {
				// Two slots are needed to show the second one advancing while the first also
				// waits.
				assertTrue(GameState.projectileSlotCount >= 2);
				for (int i = 0; i < 2; i++) {
					GameState.projectileActive[i] = true;
					GameState.projectileKinds[i] = 2;
					GameState.projectileWaiting[i] = true;
					GameState.projectileTimers[i] = 0;
					GameState.projectileStep[i] = 0;
				}
			}
		});
		// About one second of waiting, 12 steps: the second slot counts its steps too.
		Thread.sleep(400);
		Emulator.run(new Runnable() {
			public void run() {
				// Slot 1 advances even though slot 0 is waiting ahead of it.
				assertTrue(GameState.projectileStep[1] > 0);
			}
		});
		leave();
	}

	@Test
	public void losingAllLivesOrTheCarEndsTheGame() throws InterruptedException {
		startAfterCountdown(0);
		// The last life: a spare enemy slot is put on the player, whose contact kills it.
		Emulator.run(new Runnable() {
			public void run() {
				GameState.playerLives = 0;
				GameState.playerHealth = 1;
				GameState.playerInvulnerable = false;
				// The last enemy slot is taken over, just 4 px above the player.
				int e = GameState.enemyCount - 1;
				GameState.enemyKind[e] = 0;
				GameState.enemySubtype[e] = 6;
				GameState.enemyEnergy[e] = 5;
				GameState.enemySpeed[e] = 0;
				GameState.enemyLayerId[e] = -1;
				GameState.enemyX[e] = GameState.playerFixedX;
				GameState.enemyY[e] = GameState.playerFixedY - (4 << 16);
			}
		});
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.gameState == 3;
			}
		}, 10000);
		// The game-over box must come up before leaving.
		FlowTest.waitForWidget(ListMenu2.class);
		leave();
		// The car: the rising band reaches it while it waits.
		start(0);
		Emulator.run(new Runnable() {
			public void run() {
				GameState.carState = 0;
				// The band is set 60 px high while the car waits in state 0.
				GameState.fogHeight = 60 << 16;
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
