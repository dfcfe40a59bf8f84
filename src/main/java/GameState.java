public final class GameState extends Widget {

	public static final int		ENEMY_FLAG			= 20;
	/**
	 * 176 - 20 = 156.
	 */
	public static final int		viewHeight			= 176 - ENEMY_FLAG;
	private static TiledBackground hud;
	public static int[]			cameraPos			= new int[4];
	public static int			directionFlags		= 0;
	public static boolean		actionPressed		= false;
	public static boolean		dirty				= false;
	public static boolean		dualMode;
	public static boolean		optionFlag;
	public static byte			collectedFlags;
	public static int[]			tileIndices;
	public static int			scrollX;
	public static int			frameCount;
	public static byte			mapWidth;
	public static int			mapHeight;
	public static byte			difficulty;
	public static byte			difficulty2;
	private static byte			sequenceState;
	public static int			sequenceTimer;
	private static int[]		sequenceFlags;
	public static int			coinCount;
	private static byte[]		headerData;
	public static int			playerX2;
	public static int			baseY;
	public static int			baseX;
	public static int			fixedY;
	public static int			dataIndex;
	public static int			speedLevel;
	public static byte			explosionType;
	public static byte			hitCooldown;
	public static byte			ammo;
	private static boolean		autoScrollX;
	public static byte			comboCount;
	private static int			deathTimer;
	public static int			distance;
	public static boolean		hitFlag;
	public static boolean		bossAlive;
	public static boolean		active;
	public static boolean		gameOver;
	public static byte			controlType;
	public static byte			defaultMode;
	public static byte			energy;
	public static byte			phase;
	private static int			phaseTimer;
	public static byte			hasPower;
	public static int			animTimer3;
	public static byte			animFrame;
	public static int			score;
	private static int			shieldTimer;
	public static int			flashTimer2;
	public static int			blinkTimer;
	public static int			timeLeft;
	public static byte			walkFrame;
	public static byte			walkCycle;
	public static byte			nearestIndex;
	public static byte[]		enemyType			= new byte[16];
	public static byte[]		ammoStock			= new byte[16];
	public static int[]			moveMode			= new int[16];
	public static int[]			itemX				= new int[16];
	public static int[]			itemY				= new int[16];
	public static int[]			prevSlotX			= new int[16];
	public static int[]			prevSlotY			= new int[16];
	private static int[]		slotLimit			= new int[16];
	private static int[]		slotStepX			= new int[16];
	private static int[]		slotStepY			= new int[16];
	private static int[]		slotTargetX			= new int[16];
	private static int[]		slotTargetY			= new int[16];
	public static byte[]		slotFrame			= new byte[16];
	private static int[]		targetSlot			= new int[16];
	private static boolean[]	targetFromAlt		= new boolean[16];
	private static int[]		enemyTimer			= new int[16];
	public static byte[]		bulletType			= new byte[16];
	public static int[]			rangeEnds			= new int[16];
	public static int[]			altX				= new int[16];
	public static int[]			altY				= new int[16];
	public static int[]			prevPosX			= new int[16];
	public static int[]			prevPosY			= new int[16];
	private static int[]		curAngle			= new int[16];
	private static int[]		curPitch			= new int[16];
	private static int[]		enemyTargetAngle	= new int[16];
	private static int[]		enemyTargetVel		= new int[16];
	public static int[]			enemyFrameTimer		= new int[16];
	public static byte[]		currentRow			= new byte[16];
	private static int[]		pursuitTarget		= new int[16];
	public static int[]			bulletAmmo			= new int[16];
	public static byte			gameState;
	public static boolean		exitQueued;
	public static byte			difficultyDivisor;
	public static int			elapsedTicks;
	public static byte			currentLevel		= -1;
	private static int			spawnTimer;
	private static int			spawnCount;
	public static short			introTicks;
	public static int			pendingLoad;
	public static int[]			introX;
	public static int[]			introY;
	private static byte[]		introDx;
	private static byte[]		introDy;
	public static int			lastTick;
	public static byte			blockCount;
	public static boolean[]		blockFlags;
	public static byte[]		blockTypes;
	public static byte[][]		blockSolids;
	public static byte[][]		blockOverlaps;
	public static byte			layerCount;
	public static byte[]		layerSizes;
	public static byte[][]		layerData;
	public static int[][]		layerTimings;
	private static final byte[][]	animSequences	= { { 1, 2, 0, 2 },
			{ 0, 1, -1, 2, 3, 4, 5 }, { 0, 1, 2, 3 },
			{ 0, 1, 2, 3, 4, 5 } };
	public static short			animTimer2;
	public static boolean		timerExpired		= false;

	public static byte			lastDirection;
	public static short[]		frameDurations;
	public static short[]		blockedTiles;
	public static short			enemyCount;
	public static byte[]		enemyKind;
	public static byte[]		enemySubtype;
	public static byte[]		entityPhases;
	public static byte[]		enemyTarget;
	public static boolean[]		entityVisible;
	public static int[]			enemyHealth;
	public static int[]			baseSpeed2;
	public static short[]		enemyFlashTimer;
	public static int[]			enemyX;
	public static int[]			enemyY;
	public static int[]			enemyVelX;
	public static int[]			enemyVelY;
	public static int[]			entityAccel;
	public static int[]			entityStartX;
	public static short[]		enemyStartEnergy;
	public static short[]		enemyEnergy;
	public static int[]			enemyHitTimer;
	public static byte[]		enemyFlags;
	public static byte[]		enemyAnim;
	public static int[]			entityScore;
	public static byte[]		entityLayer;
	public static byte[]		entityTeam;
	public static byte[]		enemyDropMask;
	public static byte[]		enemyLockId;
	public static byte[]		entityMask;
	public static byte[]		enemyOwner;
	public static int[][]		entityPaths;
	public static int[][]		entityFrames;
	public static byte[]		enemyGroup;
	public static byte[][]		attrBuffer;
	public static int[][]		attrValues;
	public static int[][]		attrTemp1;
	public static int[][]		attrTemp2;
	public static int[][]		attrTemp3;
	public static int[][]		attrTemp4;
	public static int			HIT_MASK			= 1;
	public static int			blockType			= 2;
	public static int			blockVariant		= 4;
	public static int			KILL_MASK			= 8;
	public static int			activeMask			= 16;
	public static int			SPAWN_MASK			= 32;
	public static int			flagStun			= 64;
	public static int			bitOffset			= 7;
	private static byte			queueHead			= 0;
	private static int[]		projectileX;
	private static byte[]		projectileType;
	private static short[]		projectileEnergy;
	private static int[]		projectileVx;
	private static int[]		projectileVy;
	public static int			groupCount;
	public static int[]			laneCenters;
	public static int[]			laneBounds;
	private static int[]		laneOriginX;
	private static int[]		laneOriginY;
	private static int[]		laneSpeeds;
	private static int[]		laneDirections;
	public static byte[]		laneTypes;
	private static byte[]		laneAnimFrames;
	private static int[]		laneCounters;
	private static byte[]		laneVariants;
	public static byte[]		laneStates;
	private static byte[]		laneFlags;
	private static byte[]		laneStops;
	private static byte[]		laneLocks;
	private static int[]		laneTimers;
	private static int[]		laneDelays;
	public static byte[]		laneSkips;
	public static byte[]		laneKinds;
	public static byte[][]		groupAlive;
	public static int[][]		groupMapX;
	public static int[][]		groupMapY;
	private static int[][]		laneSpeedsTable;
	private static int[][]		laneTimersTable;
	private static byte			laneIndex;
	public static int			bonusAngleTicks		= -1;
	private static int			animTimer;
	public static int			carScrollY;
	private static boolean		isBossLevel;
	public static byte			animFrame2;
	private static final short[]	difficultyTable	= { 60, 250, 450, 700, 1000 };
	public static int			targetKills;
	public static int			enemiesKilled;
	public static byte			curSection;
	private static byte			moveDir;
	private static int			targetIndex;
	public static int			stepTimer;
	public static int			frameIndex;
	private static int			pendingCount;
	private static short		pauseTimer;
	public static byte			aimMode;
	private static byte			jumpPhase;
	public static int			playerX;
	public static int			carPixelY;
	private static int			carX;

	public static int			carY;
	private static int			lastTileX;
	private static int			lastTileY;
	private static int			goalTileX;
	private static int			goalTileY;
	private static int			comboTimer;
	private static int			comboLevel;
	public static int			blinkMode;
	public static int			cannonCount;
	public static byte			dashCharge;
	private static int			flashTimer;
	public static byte			flashFrame;
	public static int			lapCount;
	public static int			bulletsFired;
	public static int			scoreMultiplier;
	public static int			bombCount2;
	public static short[]		scoreDigits;
	private static short		extraRows;

	public static short			obstacleCount;
	public static byte[]		altKind;
	public static byte[]		altStatus;
	public static int[]			spriteTimers;
	public static byte[]		hitCount;
	public static int[]			obstacleX;
	public static int[]			obstacleY;
	public static int[]			obstacleWidth;
	public static int[]			obstacleHeight;
	private static int[]		enemyPushDir;
	private static byte[]		enemyFacingSide;
	public static byte[]		hitLimit;

	private static boolean[]	enemyKilled;

	private static int[]		enemyScore;

	public static int			groupCount2;
	public static byte[]		projectileKinds;
	public static boolean[]		projectileActive;
	public static boolean[]		projectileLive;
	public static boolean[]		projectileWaiting;
	private static byte[]		projectileLife;
	private static byte[]		projectileMasks;
	public static int[]			mapDeltaX;
	public static int[]			mapDeltaY;
	private static short[]		projectileW;
	private static short[]		projectileH;
	public static int			mapIndex;
	public static byte[][]		groupData;
	public static int[]			projectileTimers;
	public static byte[]		projectileStep;
	public static byte			bossPhase;
	public static byte			projectileBase;
	public static byte			bombCount;
	public static byte			spriteBase;
	private static short		pendingSpriteOrder;
	public static short[]		bankStart;
	public static short[]		bankSize;
	public static short[]		bankHead;
	public static int[]			ids;
	public static int[]			positions;
	public static byte[]		kinds;
	public static short[]		durations;
	public static short[]		delays;
	public static short[]		ages;
	public static byte[]		repeats;
	public static short[]		offsets;
	/**
	 * 156 / 6 = 26, and 156 >> 3 = 19 for baseRange below.
	 */
	private static final int	baseSpeed			= viewHeight / 6;
	private static final int	baseRange			= viewHeight >> 3;
	private static int			bigTimer;

	private static int			smallTimer;
	private static ParticleSystem	sparks;
	private static ParticleSystem	shields;
	public static ParticleSystem	timings;
	private static ParticleSystem	orbs;
	private static ParticleSystem	bombs;
	private static ParticleSystem	missiles;
	private static ParticleSystem	beams;
	private static ParticleSystem	stars;
	private static ParticleSystem	dust;

	public final void keyPressed(int key) {
		// An open dialog takes all input
		if (Engine.dialogActive) {
			switch (key) {
				case 1:
				case 12:
					Engine.dialogUp();
					return;
				case 2:
				case 18:
					Engine.dialogDown();
					return;
				case 5:
				case 7:
				case 15:
					Engine.dialogSelect();
					break;
				default:
					break;
			}
			return;
		}
		// While elapsedTicks is counting down, only key 5, which pauses, gets through.
		if (elapsedTicks != -1 && key != 5) {
			return;
		}
		switch (key) {
			case 1:
			case 12:
				directionFlags |= 1;
				return;
			case 2:
			case 18:
				directionFlags |= 2;
				return;
			case 3:
			case 14:
				directionFlags |= 4;
				// Pressing a key for bit 4 or 8 restarts timeLeft and walkFrame.
				timeLeft = 0;
				walkFrame = 0;
				return;
			case 4:
			case 16:
				directionFlags |= 8;
				timeLeft = 0;
				walkFrame = 0;
				return;
			case 5:
				pauseGame();
				Screens.show(13, this);
				return;
			case 6:
			case 10:
				// In mode 3 this sets dirty only from tutorial step 14 on; mode 2 never sets it.
				if (difficulty2 == 3) {
					if (coinCount >= 14) {
						dirty = true;
						return;
					}
					break;
				}
				if (difficulty2 != 2) {
					dirty = true;
				}
				break;
			case 7:
			case 15:
				// This only acts while phase is 0. In mode 3 it needs step 10 or later and leaves
				// gameOver unchanged.
				if (phase == 0) {
					if (difficulty2 == 3) {
						if (coinCount >= 10) {
							actionPressed = true;
							return;
						}
						break;
					}
					gameOver = true;
					actionPressed = true;
					return;
				}
				break;
			case 11:
				// These keys set two direction bits together: 5 = 1|4, 9 = 1|8, 6 = 2|4, 0xa =
				// 2|8. keyReleased clears the same pairs.
				directionFlags |= 5;
				return;
			case 13:
				directionFlags |= 9;
				return;
			case 17:
				directionFlags |= 6;
				return;
			case 19:
				directionFlags |= 0xa;
				return;
			default:
				break;
		}
	}

	public final void keyReleased(int key) {
		switch (key) {
			case 1:
			case 12:
				directionFlags &= ~1;
				return;
			case 2:
			case 18:
				directionFlags &= ~2;
				return;
			case 3:
			case 14:
				directionFlags &= ~4;
				return;
			case 4:
			case 16:
				directionFlags &= ~8;
				return;
			case 7:
			case 15:
				actionPressed = false;
				// Releasing the action key clears it and sets phaseTimer to 3000.
				phaseTimer = 3000;
				break;
			case 11:
				directionFlags &= ~5;
				return;
			case 13:
				directionFlags &= ~9;
				return;
			case 17:
				directionFlags &= ~6;
				return;
			case 19:
				directionFlags &= ~0xa;
				return;
			default:
				break;
		}
	}

	public final void update(int delta) {
		// delta is clamped to 1..250 ms, so a long stall gives at most one 250 ms step and timers
		// always advance.
		if (delta <= 0) {
			delta = 1;
		}
		if (delta > 250) {
			delta = 250;
		}
		if (gameState == 6) {
			updateEffects((byte) 0, delta);
			updateEntrySequence(delta);
			return;
		}
		updateCommon(delta);
		// Section 9 runs the finale instead of normal play, except in state 4.
		if (curSection == 9 && gameState != 4) {
			updateFinale(delta);
			return;
		}
		if (gameState != 0) {
			if (gameState != 3 && gameState != 4 && gameState != 2) {
				// State 1 only cycles sequenceTimer from 0 to 2000 ms.
				if (gameState == 1) {
					sequenceTimer += delta;
					if (sequenceTimer >= 2000) {
						sequenceTimer = 0;
					}
				}
				return;
			}
			updateTransition(delta);
			return;
		}
		Engine.beginFrame();
		// -1 means no countdown, and the value returns to -1 once the countdown runs out.
		if (elapsedTicks != -1) {
			elapsedTicks -= delta;
			if (elapsedTicks < 0) {
				elapsedTicks = -1;
			}
		}
		// With comboCount 2 only effects, movement, enemies, shots and collisions run. Scroll,
		// spawns, items, messages and the HUD view are not updated.
		if (comboCount == 2) {
			updateEffects((byte) 1, delta);
			updateMovement(delta);
			updateEnemies(delta);
			updateShots(delta);
			updateCollisions();
			updateEffects((byte) 0, delta);
			return;
		}
		// While bonusAngleTicks is 0 or more, play is held for 2800 ms and nothing else updates.
		if (bonusAngleTicks > -1) {
			bonusAngleTicks += delta;
			if (bonusAngleTicks >= 2800) {
				bonusAngleTicks = -1;
			}
			return;
		}
		updateEffects((byte) 1, delta);
		switch (difficulty2) {
			case 0:
			case 1:
				if (isBossLevel) {
					updateBoss(delta);
				}
				// Mode 1 scrolls without updateMovement. Modes other than 0, 1 and 3 neither move
				// nor scroll.
				if (difficulty2 != 1) {
					updateMovement(delta);
				}
				updateScroll(delta);
				break;
			case 3:
				updateMovement(delta);
				updateScroll(delta);
				updateTutorial(delta);
				break;
			default:
				break;
		}
		Engine.updateMessages(delta);
		updateSpawns(delta);
		updateEnemies(delta);
		updateItems(delta);
		updateShots(delta);
		updateCollisions();
		updateEffects((byte) 0, delta);
		if (hudChanged(delta)) {
			hud.setView(cameraPos[2], cameraPos[3], cameraPos[0], cameraPos[1]);
		}
	}

	// Shows an effect on the first enemy every second, three times, then starts play
	private static void updateEntrySequence(int delta) {
		spawnTimer += delta;
		// The test is strict, so an effect appears only once more than 1000 ms have built up.
		// After the third effect, play starts.
		if (spawnTimer > 1000) {
			spawnEffect(0, enemyX[0], enemyY[0], 10, 15, 18, 18, 1000);
			spawnTimer = 0;
			spawnCount++;
			if (spawnCount >= 3) {
				spawnCount = 0;
				beginPlay();
				gameState = 0;
			}
		}
	}

	private void initTransition() {
		introX = new int[40];
		introY = new int[40];
		introDx = new byte[40];
		introDy = new byte[40];
		for (int i = 0; i < 40; i++) {
			// All 40 points start at (66, 78), the middle of the 132 by 156 area tested in
			// updateTransition. Point 0 gets no direction.
			introX[i] = 66;
			introY[i] = viewHeight >> 1;
			if (i == 0) {
				introDx[i] = 0;
				introDy[i] = 0;
			} else {
				introDx[i] = (byte) Engine.random(-8, 8);
				introDy[i] = (byte) Engine.random(-8, 8);
			}
		}
		pendingLoad = 0;
		introTicks = 0;
	}

	private void updateTransition(int delta) {
		if (gameState == 5) {
			return;
		}
		introTicks += delta;
		if (introTicks <= 2500) {
			if (gameState == 2) {
				// In state 2 pendingLoad rises from 0 to 36 over 2500 ms and is then made odd. For
				// example, 1250 ms gives 18, which is stored as 19.
				pendingLoad = introTicks * 18 / 1250;
				pendingLoad = pendingLoad % 2 == 0 ? pendingLoad + 1 : pendingLoad;
				return;
			}
			// pendingLoad grows with time and reaches lastTick/2 at 2500 ms. Half of it is the
			// radius used in the off-screen test below.
			pendingLoad = (introTicks * lastTick >> 1) / 2500;
			// Point 0 is skipped here, so it stays at the centre and is never switched off.
			for (int i = 1; i < 40; i++) {
				if (introX[i] != -1 && introY[i] != -1) {
					// The division comes before the multiply by introDx, so points move in whole
					// steps of introDx. At 1250 ms the factor is 1250*66/2500 = 33, so a point
					// with introDx 2 sits at 66+66 = 132, the right edge.
					introX[i] = 66 + introTicks * 66 / 2500 * introDx[i];
					introY[i] = (viewHeight >> 1) + introTicks * (viewHeight >> 1) / 2500 * introDy[i];
					int radius = pendingLoad >> 1;
					// Points that have left the screen are switched off
					if (introX[i] + radius < 0 || introX[i] - radius > 132 || introY[i] + radius < 0 || introY[i] - radius > viewHeight) {
						introX[i] = -1;
						introY[i] = -1;
					}
				}
			}
			return;
		}
		if (gameState == 3) {
			Screens.show(25, this);
		} else if (gameState == 4) {
			Screens.show(26, this);
		} else {
			beginPlay();
		}
		// State 5 makes later calls return at once, so the screen or beginPlay above runs only
		// once.
		gameState = 5;
	}

	private static void nextTutorialStep(boolean advance) {
		if (advance) {
			coinCount++;
		} else if (curSection == 1) {
			// Repeating a step in section 1 puts the car back on a row derived from frameCount.
			// With frameCount 8 the row is 16 - 2 = 14 and the pixel y is 14*18+9 = 261, the
			// middle of an 18-pixel row. carY holds that as 16.16 fixed point.
			lastTileY = (frameCount << 1) - (frameCount >> 2);
			carPixelY = lastTileY * 18 + 9;
			carY = carPixelY << 16;
			speedLevel = lastTileY;
			baseY = carPixelY;
			fixedY = carY;
		}
		sequenceTimer = 0;
		if (curSection != 1) {
			curSection = 1;
		}
		curSection = 1;
		Engine.messageStyle = 0;
		sequenceState = 0;
		int message;
		switch (coinCount) {
			case 0:
				message = 58;
				// Each step sizes sequenceFlags to the number of goals updateTutorial must see set
				// to 1 before moving on.
				sequenceFlags = new int[1];
				break;
			case 1:
				sequenceFlags = new int[2];
				Engine.messageStyle = 1;
				if (advance) {
					message = 59;
					break;
				}
				message = 60;
				break;
			case 2:
				sequenceFlags = new int[1];
				message = 61;
				Engine.messageStyle = 1;
				break;
			case 3:
				sequenceFlags = new int[1];
				curSection = 8;
				laneTypes[0] = 3;
				// The + binds tighter than <<, so this is (cameraPos[0] + 33) in 16.16 fixed
				// point. The next lines take the whole pixel and then divide it by the 18-pixel
				// row size.
				laneOriginX[0] = cameraPos[0] + 33 << 16;
				laneCenters[0] = laneOriginX[0] >> 16;
				laneSpeeds[0] = laneCenters[0] / 18;
				laneOriginY[0] = cameraPos[1] - (viewHeight >> 1) << 16;
				laneBounds[0] = laneOriginY[0] >> 16;
				laneDirections[0] = laneBounds[0] / 18;
				enemySubtype[0] = 0;
				if (advance) {
					message = 62;
					break;
				}
				message = 63;
				break;
			case 4:
				sequenceFlags = new int[1];
				message = 64;
				Engine.messageStyle = 1;
				break;
			case 5:
				// Steps that set sequenceState to 1 keep the previous sequenceFlags;
				// updateTutorial moves on without reading them.
				sequenceState = 1;
				message = 65;
				break;
			case 6:
				sequenceFlags = new int[2];
				curSection = 8;
				enemyY[2] = cameraPos[1] - (viewHeight >> 1) << 16;
				message = 66;
				break;
			case 7:
				sequenceState = 1;
				message = 67;
				enemySubtype[2] = 5;
				enemyY[2] = cameraPos[1] - (viewHeight >> 2) << 16;
				enemyEnergy[1] = 1;
				// If enemy 2 would start on the player, judged with 18 by 18 boxes, it is moved
				// along x by Sprites.frameData[127][3] pixels.
				if (Engine.overlaps(baseX >> 16, fixedY >> 16, enemyX[2] >> 16, enemyY[2] >> 16, 18, 18)) {
					enemyX[2] += Sprites.frameData[127][3] << 16;
				}
				break;
			case 8:
				sequenceState = 1;
				message = 68;
				break;
			case 9:
				sequenceFlags = new int[1];
				message = 69;
				curSection = 8;
				break;
			case 10:
				sequenceFlags = new int[2];
				curSection = 8;
				if (advance) {
					message = 70;
					break;
				}
				message = 71;
				break;
			case 11:
				sequenceFlags = new int[1];
				mapDeltaY[0] = cameraPos[1] - (viewHeight >> 2) << 16;
				curSection = 8;
				if (advance) {
					message = 72;
					break;
				}
				message = 73;
				break;
			case 12:
				message = 74;
				sequenceFlags = new int[1];
				curSection = 8;
				projectileLive[0] = false;
				laneTypes[0] = 3;
				laneOriginY[0] = cameraPos[1] - (viewHeight >> 1) << 16;
				laneBounds[0] = laneOriginY[0] >> 16;
				laneDirections[0] = laneBounds[0] / 18;
				laneOriginX[0] = cameraPos[0] + 33 << 16;
				laneCenters[0] = laneOriginX[0] >> 16;
				laneSpeeds[0] = laneCenters[0] / 18;
				enemySubtype[0] = 1;
				enemyY[0] = cameraPos[1] - (viewHeight >> 1) << 16;
				break;
			case 13:
				sequenceState = 1;
				message = 75;
				break;
			case 14:
				sequenceFlags = new int[2];
				energy = 10;
				enemyY[0] = cameraPos[1] - (viewHeight >> 1) << 16;
				enemySubtype[0] = 1;
				enemyEnergy[0] = enemyStartEnergy[0];
				enemyY[1] = cameraPos[1] - (viewHeight >> 1) << 16;
				enemySubtype[1] = 1;
				if (advance) {
					message = 76;
					break;
				}
				message = 77;
				// When the step is repeated, both enemies are placed half a view above the car
				// rather than relative to the camera.
				enemyY[0] = carY - (viewHeight >> 1 << 16);
				enemyY[1] = carY - (viewHeight >> 1 << 16);
				break;
			// Step 15 leaves the tutorial and shows no message.
			case 15:
				beginPlay();
				return;
			default:
				// Any other step number sets coinCount to -1 and shows nothing.
				coinCount = -1;
				message = -1;
				break;
		}
		if (message != -1) {
			Engine.showMessage(message, null);
		}
	}

	// sequenceState: 0 running the step, 1 and 2 go on to the next step, 3 repeats the step
	private static void updateTutorial(int delta) {
		if (sequenceState == 0) {
			switch (coinCount) {
				case 0:
					sequenceTimer += delta;
					if (sequenceTimer >= 4000) {
						sequenceFlags[0] = 1;
						sequenceTimer = 0;
					}
					break;
				case 1:
					// A direction key must be held within 8000 ms or the step repeats. After that,
					// a further 2000 ms completes the step.
					if (sequenceFlags[0] == 0) {
						sequenceTimer += delta;
						if (sequenceTimer >= 8000) {
							sequenceState = 3;
							break;
						}
						if (directionFlags != 0) {
							sequenceFlags[0] = 1;
							sequenceTimer = 0;
						}
						break;
					}
					sequenceTimer += delta;
					if (sequenceTimer >= 2000) {
						sequenceFlags[1] = 1;
					}
					break;
				case 2:
					sequenceTimer += delta;
					if (sequenceTimer >= 4000) {
						sequenceFlags[0] = 1;
						sequenceTimer = 0;
					}
					break;
				case 3:
					// The step ends when lane 0 goes back to type 0. The level's group slots are
					// then cleared, and the step passes only if Engine.hitsScored is above 0;
					// otherwise it repeats.
					if (laneTypes[0] == 0) {
						for (byte slot = 0; slot < Engine.levelGroupSizes[currentLevel]; slot++) {
							groupAlive[0][slot] = 0;
						}
						if (Engine.hitsScored > 0) {
							sequenceFlags[0] = 1;
							break;
						}
						sequenceState = 3;
					}
					break;
				case 4:
					sequenceTimer += delta;
					if (sequenceTimer >= 4000) {
						sequenceFlags[0] = 1;
						sequenceTimer = 0;
					}
					break;
				case 6:
					if (enemySubtype[2] == 2 || enemySubtype[2] == 0) {
						sequenceFlags[0] = 1;
					}
					if (sequenceFlags[0] == 1) {
						sequenceTimer += delta;
						if (sequenceTimer >= 2000) {
							sequenceFlags[1] = 1;
						}
					}
					break;
				case 9:
					if (enemySubtype[2] == 2 || enemySubtype[2] == 0) {
						sequenceFlags[0] = 1;
					}
					sequenceTimer += delta;
					break;
				case 10:
					// rangeEnds[0] must reach 1 and then return to 0. The 8000 ms timeout only
					// counts while neither has happened and action is not held.
					if (rangeEnds[0] == 1) {
						sequenceFlags[0] = 1;
					}
					if (rangeEnds[0] == 0 && sequenceFlags[0] == 1) {
						sequenceFlags[1] = 1;
					}
					if (sequenceFlags[0] == 0 && !actionPressed) {
						sequenceTimer += delta;
						if (sequenceTimer >= 8000) {
							sequenceState = 3;
						}
					}
					break;
				case 11:
					if (controlType != 3) {
						sequenceFlags[0] = 1;
						break;
					}
					sequenceTimer += delta;
					if (sequenceTimer >= 4000) {
						sequenceState = 3;
					}
					break;
				case 12:
					// The 2000 ms wait only starts once enemy 0's subtype is 2 or 0.
					if (enemySubtype[0] != 2 && enemySubtype[0] != 0) {
						break;
					}
					sequenceTimer += delta;
					if (sequenceTimer >= 2000) {
						sequenceFlags[0] = 1;
					}
					break;
				case 14:
					// While dirty stays set the wait keeps restarting; the 2000 ms count starts
					// after it clears.
					if (dirty) {
						sequenceFlags[0] = 1;
						sequenceTimer = 0;
					}
					if (!dirty && sequenceFlags[0] == 1) {
						sequenceTimer += delta;
						if (sequenceTimer >= 2000) {
							sequenceFlags[1] = 1;
						}
					}
					if (sequenceFlags[0] == 0) {
						sequenceTimer += delta;
						if (sequenceTimer >= 4000) {
							sequenceState = 3;
						}
					}
					break;
				default:
					break;
			}
			// A step passes only when every entry is 1. When a timeout above sets sequenceState to
			// 3, a flag is still 0, so the method returns here and the step repeats.
			for (int i = 0; i < sequenceFlags.length; i++) {
				if (sequenceFlags[i] != 1) {
					return;
				}
			}
			sequenceState = 2;
			return;
		}
		if (sequenceState == 1) {
			// State 1 waits one update, then moves on through state 2.
			sequenceState = 2;
			return;
		}
		if (sequenceState == 2) {
			nextTutorialStep(true);
			return;
		}
		if (sequenceState == 3) {
			nextTutorialStep(false);
		}
	}
}
