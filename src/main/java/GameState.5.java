public final class GameState extends Widget {
	public static final int viewWidth;
	public static final int viewHeight;
	private static Handler handler;
	public static int[] cameraPos;
	public static int directionFlags;
	public static boolean paused;
	public static boolean dirty;
	public static boolean needsRedraw;
	public static boolean enabled;
	public static int scrollX;
	public static int frameCounter;
	public static byte mapWidth;
	public static byte difficulty2;
	public static int totalScore;
	public static int playerX2;
	public static int baseY;
	public static int baseX;
	public static int fixedY;
	public static int dataIndex;
	public static int speedLevel;
	public static byte explosionType;
	public static byte hitCooldown;
	public static byte ammo;
	public static byte gameState;
	private static int deathTimer;
	public static int pickupTimer;
	public static boolean hitFlag;
	public static boolean bossAlive;
	public static boolean moving;
	public static byte controlType;
	public static byte defaultMode;
	public static byte energy;
	public static byte phase;
	public static byte hasPower;
	public static int animTimer3;
	public static byte animFrame;
	public static int flashTimer2;
	public static int blinkTimer;
	public static int timeLeft;
	public static byte walkFrame;
	public static byte walkCycle;
	public static byte[] bulletType;
	public static int[] bulletTimer;
	public static int[] altX;
	public static int[] altY;
	private static int[] curAngle;
	private static int[] curPitch;
	private static int[] enemyTargetAngle;
	private static int[] enemyTargetVel;
	public static int[] enemyFrameTimer;
	public static byte[] currentRow;
	public static int[] bulletAmmo;
	public static byte screenState;
	public static boolean exitQueued;
	public static int elapsedTicks;
	public static short enemyCount;
	public static byte[] enemyKind;
	public static byte[] enemySubtype;
	public static int[] enemyX;
	public static int[] enemyY;
	public static short[] enemyEnergy;
	public static byte[] enemyDropMask;
	public static int HIT_MASK;
	public static int KILL_MASK;
	public static byte curSection;
	public static byte aimMode;
	public static int playerX;
	public static int carPixelY;
	public static int distance;
	private static int lastTileX;
	private static int lastTileY;
	public static int blinkMode;
	public static int cannonCount;
	public static int lapCount;
	public static int bombCount2;
	public static short obstacleCount;
	public static byte[] altKind;
	public static byte[] altStatus;
	public static int[] obstacleX;
	public static int[] obstacleY;
	public static int[] obstacleWidth;
	public static int[] obstacleHeight;
	private static int[] enemyPushDir;
	private static byte[] enemyFacingSide;
	private static boolean[] enemyKilled;
	private static int[] enemyScore;

	// Whether the enemy in the given slot is a valid target for the player.
	public static final boolean canTarget(int index) {
		// Nothing is targetable while gameState is 1, the state updatePlayer hands to respawn.
		if (gameState == 1) {
			return false;
		}
		if (enemyEnergy[index] > 0
				&& (enemySubtype[index] == 3 || enemySubtype[index] == 6 || enemySubtype[index] == 4
						|| enemySubtype[index] == 7 || enemySubtype[index] == 8)
				&& (enemyDropMask[index] & HIT_MASK) == 0) {
			if (controlType == 0 || controlType == 2) {
				return true;
			}
			// Outside control types 0 and 2, a target must lie within (1 + cannonCount) tiles
			// sideways and above the player (smaller y) with a clear line.
			if (enemyX[index] >= baseX - ((1 + cannonCount) * 18 << 16)
					&& enemyX[index] <= baseX + ((1 + cannonCount) * 18 << 16) && fixedY > enemyY[index]
					&& GameUtil.hasLineOfSight(dataIndex, speedLevel, enemyX[index] / 18 >> 16,
							enemyY[index] / 18 >> 16, (byte) 1)) {
				return true;
			}
		}
		return false;
	}

	private static void updatePlayer(int dt) {
		int speed = 60;
		if (difficulty2 == 1) {
			speed += 30;
			distance -= (dt << 4) * 90;
			carPixelY = distance >> 16;
			int tile;
			if ((tile = distance / 18 >> 16) != lastTileY) {
				lastTileY = tile;
				lapCount++;
				// handleCrash fires only when the count is exactly 2, not on later tile crossings.
				if (lapCount == 2) {
					handleCrash();
				}
			}
		}
		if (elapsedTicks > 0) {
			fixedY -= (dt << 4) * speed;
			baseY = fixedY >> 16;
			speedLevel = fixedY / 18 >> 16;
			moving = false;
			return;
		}
		if (gameState == 1) {
			respawn(dt);
			return;
		}
		if (gameState == 2) {
			fixedY -= (dt << 4) * (speed + 30);
			baseY = fixedY >> 16;
			speedLevel = fixedY / 18 >> 16;
			moving = false;
			// The next level starts only once both the player and carPixelY are more than 18 px
			// above row zero.
			if (fixedY < -1179648 && carPixelY < -18 && !exitQueued) {
				goToNextLevel();
				screenState = 0;
			}
			return;
		}
		updateGame(dt);
		if (bossAlive) {
			flashTimer2 += dt;
			if (flashTimer2 > 125) {
				flashTimer2 = 0;
				blinkTimer++;
				if (blinkTimer >= 16) {
					blinkTimer = 0;
					bossAlive = false;
				}
			}
		}
		if (hasPower > 0) {
			animTimer3 += dt;
			if (animTimer3 > 75) {
				animTimer3 = 0;
				animFrame++;
				if (animFrame >= 2) {
					animFrame = 0;
				}
			}
		}
		timeLeft += dt;
		if (timeLeft > 150) {
			timeLeft = 0;
			walkFrame++;
			if (walkFrame >= 8) {
				// While moving sideways the cycle restarts at frame 1 instead of 0; walkCycle runs
				// 0..2.
				if ((directionFlags & 4) == 0 && (directionFlags & 8) == 0) {
					walkFrame = 0;
				} else {
					walkFrame = 1;
				}
				walkCycle++;
				if (walkCycle > 2) {
					walkCycle = 0;
				}
			}
		}
		if (pickupTimer > 0) {
			pickupTimer -= dt;
		}
		if (directionFlags == 0 && (curSection == 1 && aimMode == 0 || curSection == 6)
				&& Math.abs(baseY - cameraPos[1]) < (viewHeight >> 1) - 6
				&& (difficulty2 == 0 || difficulty2 == 1)) {
			tryMove(dt, speed);
			return;
		}
		// elapsedTicks above zero has already returned, so free steering below only runs when
		// elapsedTicks is exactly -1.
		if (directionFlags == 0 && difficulty2 == 3 && curSection != 8 || elapsedTicks != -1) {
			tryMove(dt, speed);
			return;
		}
		int startX = baseX;
		int startY = fixedY;
		int candX = baseX;
		int candY = fixedY;
		int moves = 0;
		if ((directionFlags & 4) != 0 || (directionFlags & 8) != 0) {
			moves++;
		}
		if ((directionFlags & 1) != 0 || (directionFlags & 2) != 0) {
			moves++;
		}
		// Diagonal movement is scaled down by sqrt(2).
		int stepSize = moves > 1 ? (150 + (cannonCount << 4)) * 1000 / 1414 : 150 + (cannonCount << 4);
		if ((directionFlags & 4) != 0) {
			if ((directionFlags & 1) == 0 && difficulty2 != 2 && aimMode == 0
					&& curSection == 1) {
				candY -= (dt << 4) * speed;
			}
			candX -= (dt << 4) * stepSize;
		} else if ((directionFlags & 8) != 0) {
			if ((directionFlags & 1) == 0 && difficulty2 != 2 && aimMode == 0
					&& curSection == 1) {
				candY -= (dt << 4) * speed;
			}
			candX += (dt << 4) * stepSize;
		}
		if ((directionFlags & 1) != 0) {
			candY -= (dt << 4) * stepSize;
		} else if ((directionFlags & 2) != 0
				&& candY + (dt << 4) * stepSize >> 16 < cameraPos[1] + (viewHeight >> 1)
						- (Sprites.frames[127][3] >> 1)) {
			candY += (dt << 4) * stepSize;
		}
		int newTileX = candX / 18 >> 16;
		int newTileY = candY / 18 >> 16;
		// Dropping below the view costs 5; a step that would put the player above the top edge is
		// ignored.
		if (cameraToScreen(candY >> 16, true) > 0 + viewHeight) {
			damagePlayer(5);
			return;
		}
		if (cameraToScreen(candY >> 16, true) <= 0) {
			return;
		}
		// A true result from isPassable marks a blocking tile here, as in respawn and tryMove. The
		// step first keeps its vertical part and drops the horizontal one, then keeps the
		// horizontal part. It is cancelled when both single-axis moves are blocked.
		if (isPassable(newTileX, newTileY, (byte) 1)) {
			if (!isPassable(startX / 18 >> 16, newTileY, (byte) 1)) {
				candX = startX;
				newTileX = startX / 18 >> 16;
			} else {
				if (isPassable(newTileX, startY / 18 >> 16, (byte) 1)) {
					return;
				}
				candY = startY;
				newTileY = startY / 18 >> 16;
			}
		}
		// A step past the lower view limit or outside the map columns falls back to plain forward
		// movement.
		if (Math.abs((candY >> 16) - cameraPos[1]) > (viewHeight >> 1) - (Sprites.frames[127][3] >> 1)
				&& candY >> 16 > cameraPos[1] || newTileX < 0 || newTileX >= mapWidth) {
			tryMove(dt, speed);
			return;
		}
		if (handleCollisions(candX, candY, dt, speed)) {
			return;
		}
		// Horizontal movement wins over vertical when setting the facing code: 2 for +x, 6 for -x,
		// 4 for +y, 0 for -y.
		if (startX < candX) {
			explosionType = 2;
		} else if (startX > candX) {
			explosionType = 6;
		} else if (startY < candY) {
			explosionType = 4;
		} else if (startY > candY) {
			explosionType = 0;
		}
		baseX = candX;
		fixedY = candY;
		playerX2 = baseX >> 16;
		baseY = fixedY >> 16;
		dataIndex = newTileX;
		speedLevel = newTileY;
	}

	private static void respawn(int dt) {
		deathTimer -= dt;
		if (deathTimer > 0) {
			return;
		}
		// ammo serves as the life count; going below zero ends play with screenState 3.
		ammo--;
		if (ammo < 0) {
			Sound.stop();
			Sound.play(47, 1);
			screenState = 3;
			return;
		}
		if (difficulty2 == 0) {
			speedLevel = lastTileY;
			dataIndex = lastTileX;
		} else {
			dataIndex = mapWidth >> 1;
			// Puts the row just below the camera, less half the player sprite height. For example,
			// camera y 180 and sprite height 20 give (180 + 18 - 10) / 18 = row 10.
			speedLevel = ((cameraPos[1] + 18 << 16) - (Sprites.frames[127][3] << 15) >> 16) / 18;
		}
		// Tiles are 18 px wide; + 9 centres the player in the tile. For example, column 5 gives x
		// = 99.
		playerX2 = dataIndex * 18 + 9;
		baseY = speedLevel * 18 + 9;
		baseX = playerX2 << 16;
		fixedY = baseY << 16;
		int tries = 0;
		int placed = 0;
		// Search for a free tile to respawn on.
		while (placed == 0) {
			if (isPassable(dataIndex, speedLevel, (byte) 1)) {
				dataIndex = GameUtil.randomRange(0, mapWidth - 1);
				if (++tries > 5) {
					speedLevel += GameUtil.randomRange(-2, 2);
					tries = 0;
				}
				playerX2 = dataIndex * 18 + 9;
				baseY = speedLevel * 18 + 9;
				continue;
			}
			if (handleCollisions(playerX2 << 16, baseY << 16, dt, 60)) {
				dataIndex = GameUtil.randomRange(0, mapWidth - 1);
				tries++;
				speedLevel -= GameUtil.randomRange(1, 3);
				playerX2 = dataIndex * 18 + 9;
				baseY = speedLevel * 18 + 9;
				continue;
			}
			placed = 1;
		}
		playerX2 = dataIndex * 18 + 9;
		baseY = speedLevel * 18 + 9;
		baseX = playerX2 << 16;
		fixedY = baseY << 16;
		gameState = 0;
		hitCooldown = 5;
		energy = 10;
		needsRedraw = true;
		dirty = false;
		bombCount2 = 0;
		bossAlive = true;
		blinkTimer = 0;
	}

	// Resolves pickups, enemy contact and obstacle contact at the given 16.16 position;
	// returns true when a solid obstacle was touched.
	private static boolean handleCollisions(int x, int y, int dt, int speed) {
		if (enemyCount > 0) {
			for (int idx = 0; idx < enemyCount; idx++) {
				if (enemySubtype[idx] == 5) {
					if (GameUtil.isWithinBox(x >> 16, y >> 16, enemyX[idx] >> 16, enemyY[idx] >> 16, 9, 9)) {
						pickupTimer = 750;
						hitFlag = false;
						energy += enemyEnergy[idx];
						GameUtil.addWeightedScore((byte) 3, 1);
						// Energy is capped at 10, the value respawn restores.
						if (energy > 10) {
							energy = 10;
						}
						// On the first pickup the slot is marked with KILL_MASK and becomes
						// subtype 2. A slot that already has the mask is cleared to subtype 0.
						if ((enemyDropMask[idx] & KILL_MASK) != 0) {
							enemySubtype[idx] = 0;
						} else {
							enemyDropMask[idx] |= KILL_MASK;
							enemySubtype[idx] = 2;
						}
						needsRedraw = true;
					}
				} else if (!bossAlive
						&& (enemySubtype[idx] == 3 || enemySubtype[idx] == 6
								|| enemySubtype[idx] == 7 || enemySubtype[idx] == 8 || enemyKind[idx] > 28)
						&& GameUtil.isWithinBox(x >> 16, y >> 16, enemyX[idx] >> 16, enemyY[idx] >> 16, 9, 9)) {
					if (enemyKind[idx] > 28) {
						damagePlayer(5);
					} else if (enemyEnergy[idx] > 0) {
						spawnBurst(0, enemyX[idx], enemyY[idx], 1, 2, 10, 10, 300);
						damagePlayer(enemyEnergy[idx]);
						// Kinds below 28 lose one energy per contact and free their slot at zero.
						// Kind 28 keeps its energy, and kinds above 28 always deal 5.
						if (enemyKind[idx] < 28) {
							enemyEnergy[idx]--;
							if (enemyEnergy[idx] <= 0) {
								releaseSlot(idx, true, true);
							}
						}
					} else {
						damagePlayer(2);
						if (hasPower == 0) {
							spawnBurst(0, enemyX[idx], enemyY[idx], 1, 2, 10, 10, 300);
						}
					}
				}
			}
		}
		boolean hitAny = false;
		int zeroType = 0;
		for (int obs = 0; obs < obstacleCount; obs++) {
			if (altStatus[obs] != 1
					&& (altKind[obs] == 1 || altKind[obs] == 2 || altKind[obs] == 0)) {
				int ox = obstacleX[obs] >> 16;
				int oy = obstacleY[obs] >> 16;
				int ow = obstacleWidth[obs];
				int oh = obstacleHeight[obs];
				switch (altKind[obs]) {
					case 0:
						ox += obstacleWidth[obs];
						ow = 9;
						oh = 4;
						oy += 4;
						zeroType = 1;
						enemyPushDir[obs] = 0;
						break;
					case 2:
						ox += (obstacleWidth[obs] >> 1) - 10;
						break;
					default:
						break;
				}
				int hit = 0;
				if ((y >> 16) + 6 >= oy - (oh >> 1) && (x >> 16) - 6 <= ox + (ow >> 1)
						&& (y >> 16) - 6 <= oy + (oh >> 1) && (x >> 16) + 6 >= ox - (ow >> 1)) {
					switch (altKind[obs]) {
						case 0:
							enemyPushDir[obs] = -1;
							zeroType = 0;
							break;
						case 1:
						case 2: {
							// Touching a second type-2 obstacle after another was already hit
							// deals 5 damage and stops the scan at once.
							if (altKind[obs] == 2 && hitAny) {
								damagePlayer(5);
								return true;
							}
							int absDx = Math.abs(playerX2 - ox);
							int absDy = Math.abs(baseY - oy);
							int dist = GameUtil.isqrt(absDx * absDx + absDy * absDy);
							if (enemyFacingSide[obs] == 0 && playerX2 < ox) {
								int absDx2 = Math.abs(playerX2 - (ox - ow));
								int absDy2 = Math.abs(baseY - oy);
								if (dist > GameUtil.isqrt(absDx2 * absDx2 + absDy2 * absDy2)) {
									// The push is applied to the current baseX, not to the
									// candidate x passed in; 262144 adds a fixed 4 px on top.
									baseX -= (dt << 4) * enemyPushDir[obs] + 262144;
								}
							} else if (enemyFacingSide[obs] == 1 && playerX2 > ox) {
								int absDx2 = Math.abs(playerX2 - (ox + ow));
								int absDy2 = Math.abs(baseY - oy);
								if (dist > GameUtil.isqrt(absDx2 * absDx2 + absDy2 * absDy2)) {
									baseX += (dt << 4) * enemyPushDir[obs] + 262144;
								}
							}
							if (difficulty2 == 0 && baseY > oy + (oh >> 1)) {
								fixedY += (dt << 4) * speed;
							}
							hitAny = true;
							break;
						}
						default:
							break;
					}
					playerX2 = baseX >> 16;
					dataIndex = baseX / 18 >> 16;
					baseY = fixedY >> 16;
					speedLevel = fixedY / 18 >> 16;
					// After any push, the resulting tile and level bounds are rechecked. Landing
					// on a blocking tile or outside columns 0..scrollX * 18 costs 5.
					if (isPassable(dataIndex, speedLevel, (byte) 1)) {
						damagePlayer(5);
					}
					if (playerX2 < 0 || playerX2 > scrollX * 18 || baseY >= cameraPos[1]
							+ (viewHeight >> 1)) {
						damagePlayer(5);
					}
					// enemyKilled makes a type-1 obstacle's 1 point of contact damage apply only
					// on the first touch.
					if (!enemyKilled[obs] && altKind[obs] == 1) {
						damagePlayer(1);
					}
					enemyKilled[obs] = true;
					enemyScore[obs] = -1000;
				}
				// zeroType stays 1 only when the last type-0 box did not overlap the player's box.
				// This check uses playerX and carPixelY rather than the moving position.
				if (zeroType != 0 && !enemyKilled[obs]
						&& GameUtil.isWithinBox(playerX, carPixelY, ox, oy, ow, oh)
						&& altKind[obs] == 0) {
					enemyKilled[obs] = true;
					enemyScore[obs] = -3000;
					damageShield(blinkMode);
				}
			}
		}
		return hitAny;
	}

	private static void tryMove(int dt, int speed) {
		int oldY;
		int startY = oldY = fixedY;
		int step;
		// The step is capped at 17 << 16, i.e. 17 px, just under one 18 px tile, so a long frame
		// cannot skip a blocking row. At speed 60, (dt << 4) * 60 reaches the cap once dt is 1161
		// or more.
		if ((step = (dt << 4) * speed) >= 1114112) {
			step = 1114112;
		}
		int targetY = startY - step;
		explosionType = 0;
		int tileY = targetY / 18 >> 16;
		if (isPassable(dataIndex, tileY, (byte) 1)) {
			return;
		}
		if (handleCollisions(baseX, targetY, dt, speed)) {
			return;
		}
		// Off-screen beyond a 5 px margin costs 5, except in mode 3 or under auto-scroll.
		if (elapsedTicks == -1 && difficulty2 != 3
				&& !isInsideBounds(cameraToScreen(playerX2, false),
						cameraToScreen(baseY, true), 5)) {
			damagePlayer(5);
			return;
		}
		if (difficulty2 == 1 && speedLevel > tileY) {
			lapCount++;
			if (lapCount == 2) {
				handleCrash();
			}
		}
		fixedY = targetY;
		baseY = fixedY >> 16;
		speedLevel = tileY;
	}

	private static void updateEnemy(int dt, byte idx) {
		int hit = 0;
		// bulletTimer is a state: 0 cooldown, 1 in flight, 2 ready to launch, 3 after a hit. State
		// 3 has no case, so it stays put.
		if (bulletTimer[idx] == 1) {
			if (isPassable(altX[idx] / 18 >> 16, altY[idx] / 18 >> 16, (byte) 2)) {
				hit = 1;
			} else {
				for (int j = 0; j < obstacleCount; j++) {
					if (altStatus[j] != 1 && altKind[j] == 2) {
						int ex = (obstacleX[j] >> 16) + (obstacleWidth[j] >> 1) - 10;
						int ey = obstacleY[j] >> 16;
						int ew = obstacleWidth[j];
						int eh = obstacleHeight[j];
						int hitNow = 0;
						if ((altY[idx] >> 16) + 6 >= ey - (eh >> 1)
								&& (altX[idx] >> 16) - 6 <= ex + (ew >> 1)
								&& (altY[idx] >> 16) - 6 <= ey + (eh >> 1)
								&& (altX[idx] >> 16) + 6 >= ex - (ew >> 1)) {
							hit = 1;
							// Setting j to the last index ends the scan after this obstacle.
							j = obstacleCount - 1;
						}
					}
				}
			}
		}
		if (hit != 0) {
			spawnBurst(0, altX[idx], altY[idx], 2, 2, 5, 5, 500);
			spawnBurst(2, altX[idx], altY[idx] + (Sprites.frames[331][3] << 15), 2, 2, 5, 5, 500);
			bulletTimer[idx] = 3;
			bulletAmmo[idx] = 0;
			phase = 0;
			return;
		}
		switch (bulletTimer[idx]) {
			case 0:
				bulletAmmo[idx] += dt;
				if (bulletAmmo[idx] > GameUtil.scratchIntsC[bulletType[idx]]) {
					bulletAmmo[idx] = 0;
					bulletType[idx] = defaultMode;
					bulletTimer[idx] = 2;
					return;
				}
				break;
			case 1:
				bulletAmmo[idx] += dt;
				if (curPitch[idx] >= 0 && bulletAmmo[idx] < 0) {
					enemyFrameTimer[idx] += dt;
					if (enemyFrameTimer[idx] > GameUtil.scratchIntsD[bulletType[idx]]) {
						// curPitch loses 5 * phase per frame step, which bends the shot into an
						// arc.
						curPitch[idx] -= 5 * curAngle[idx];
						enemyFrameTimer[idx] = 0;
						currentRow[idx]++;
						if (currentRow[idx] >= GameUtil.scratchBytesC[bulletType[idx]]) {
							currentRow[idx] = 0;
						}
					}
					altY[idx] -= (dt << 4) * curPitch[idx];
					break;
				}
				bulletAmmo[idx] = 0;
				bulletTimer[idx] = 0;
				bulletAmmo[idx] = 0;
				spawnSprite((byte) 9, altX[idx], altY[idx], (byte) 0, 0, 0, (byte) 0,
						currentRow[idx], 0, (byte) 0);
				spawnBurst(2, altX[idx], altY[idx] + (Sprites.frames[331][3] << 15), 2, 4, 10, 5, 200);
				phase = 0;
				return;
			case 2:
				if (!paused && phase > 0) {
					altX[idx] = baseX;
					// Launches 15 px (983040 >> 16) above the player.
					altY[idx] = fixedY - 983040;
					// bulletAmmo starts negative and counts up. Flight ends when it reaches zero
					// or when curPitch turns negative. For example, phase 2 gives -2160.
					bulletAmmo[idx] = -2000 - 80 * phase;
					curAngle[idx] = phase;
					curPitch[idx] = ((viewHeight >> 1) - 9) * (2 + (phase >> 1));
					bulletType[idx] = defaultMode;
					bulletTimer[idx] = 1;
					currentRow[idx] = 0;
					return;
				}
				break;
			default:
				break;
		}
	}

	private static void updateEnemyMotion(int dt, byte idx) {
		switch (bulletTimer[idx]) {
			case 0:
				bulletAmmo[idx] += dt;
				if (bulletAmmo[idx] > GameUtil.scratchIntsC[bulletType[idx]]) {
					bulletAmmo[idx] = 0;
					bulletTimer[idx] = 2;
					bulletType[idx] = defaultMode;
					return;
				}
				break;
			case 1:
				bulletAmmo[idx] += dt;
				if (bulletAmmo[idx] > GameUtil.scratchIntsB[bulletType[idx]]) {
					bulletAmmo[idx] = 0;
					bulletTimer[idx] = 0;
					bulletType[idx] = defaultMode;
				}
				enemyFrameTimer[idx] += dt;
				if (enemyFrameTimer[idx] > GameUtil.scratchIntsD[bulletType[idx]]) {
					enemyFrameTimer[idx] = 0;
					currentRow[idx]++;
					if (currentRow[idx] >= GameUtil.scratchBytesC[bulletType[idx]]) {
						currentRow[idx] = 0;
					}
					short angle = GameUtil.angleBetween(altX[idx] >> 16, altY[idx] >> 16,
							(altX[idx] >> 16) + (GameUtil.randomRange(-18, 18) << 4),
							(altY[idx] >> 16) - 18 << 1);
					enemyTargetAngle[idx] = GameUtil.cosDeg(angle) * 18432 / 360;
					enemyTargetVel[idx] = -(GameUtil.sinTable[angle] * 18432 / 360);
				}
				// Ease the current velocity toward the target velocity.
				if (enemyTargetAngle[idx] > curAngle[idx]) {
					curAngle[idx] += dt << 7;
				} else if (enemyTargetAngle[idx] < curAngle[idx]) {
					curAngle[idx] -= dt << 7;
				}
				if (enemyTargetVel[idx] > curPitch[idx]) {
					curPitch[idx] += dt << 7;
				} else if (enemyTargetVel[idx] < curPitch[idx]) {
					curPitch[idx] -= dt << 7;
				}
				altX[idx] += curAngle[idx] * dt << 1 >> 4;
				altY[idx] += curPitch[idx] * dt << 1 >> 4;
				break;
			case 2:
				if (!paused && phase > 0) {
					// Appears within 18 px sideways and up to 54 px above the player, with the
					// delay scaled by phase at 500 per step.
					altX[idx] = baseX + (GameUtil.randomRange(-18, 18) << 16);
					altY[idx] = fixedY - (GameUtil.randomRange(0, 54) << 16);
					curAngle[idx] = 0;
					curPitch[idx] = 0;
					bulletType[idx] = 4;
					bulletTimer[idx] = 1;
					currentRow[idx] = 0;
					enemyFrameTimer[idx] = 251;
					bulletAmmo[idx] = -phase * 500;
					return;
				}
				break;
			default:
				break;
		}
	}

}
