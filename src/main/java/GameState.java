/*
 * Runs one level of play as a Widget: keyPressed and keyReleased turn keys into directionFlags,
 * actionPressed and blastActive, update(delta) advances the world, and paint draws it from the
 * same static state. Every kind of object lives in parallel static arrays indexed by slot: player,
 * the scrolling car, enemies with paths and shot layers, lane units, obstacles, level objects, gun
 * and special shots, effect banks and particle systems. Positions are mostly 16.16 fixed point on
 * 18-pixel tiles. loadLevel reads the shared table and the level resource into these arrays;
 * startLevel then resets player and car, runs GameScreen.generateLevel and frees the loader's
 * tables. In play, update clamps delta, branches on gameState, and steps car, fog or tutorial,
 * spawns, enemies, items, player, score digits and effects in a fixed order, then moves the
 * camera.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All game state is static, so every instance shares it; the instance methods are the Widget
 * callbacks plus helpers that pass this to GameController.
 */
public final class GameState extends Widget {

	public static final int		HUD_HEIGHT			= 20;
	/**
	 * Computed once when the class initialises, so Widget.screenHeight must hold its final value
	 * before this class is first used. paint clips the playfield to this height from the top of
	 * the screen.
	 */
	public static final int		viewHeight			= screenHeight - HUD_HEIGHT;
	private static TiledBackground tileMap;
	/**
	 * Indexes 0 and 1 are the camera centre in world pixels. updateCamera copies them into 2 and 3
	 * before moving, so the old and new centres can both be handed to tileMap.repaintEdges.
	 */
	public static int[]			cameraPos			= new int[4];
	/**
	 * Held-direction bits as updatePlayer reads them: 1 up, 2 down, 4 left, 8 right. Several may
	 * be set together for diagonal movement.
	 */
	public static int			directionFlags		= 0;
	/**
	 * Set while the charge key is held. updateWeapons builds chargeLevel from it, and the specials
	 * launch on the first frame it is false while chargeLevel is above 0.
	 */
	public static boolean		actionPressed		= false;
	/**
	 * While set, updateWeapons grows blastRadius each frame and runs applyBlast; it clears itself
	 * when the radius reaches its energy-based limit.
	 */
	public static boolean		blastActive				= false;
	/**
	 * Requests a HUD repaint; set whenever health, energy, gun, special or charge changes.
	 */
	public static boolean		hudDirty;
	/**
	 * Set by resetGameFlags and invalidate; paint turns it into hudDirty once a MenuScreen or
	 * GameState is the active widget again.
	 */
	public static boolean		hudRedrawPending;
	/**
	 * One bit per specialMode value; applyItemEffect raises event 49 + mode only the first time a
	 * bit is set.
	 */
	public static byte			collectedFlags;
	/**
	 * Tile index grid of mapWidth columns by mapHeight rows, row-major. isBlocked folds world rows
	 * into it with y % mapHeight, so it behaves as a ring that streamMapRows refills two rows at a
	 * time.
	 */
	public static int[]			tileIndices;
	/**
	 * Level width in tiles for camera and boundary tests; loadLevel sets it to 8, the same as
	 * mapWidth.
	 */
	public static int			levelWidth;
	/**
	 * Read from the level resource. World rows run from 0 at the top to levelLength * 2, the row
	 * the car starts on.
	 */
	public static int			levelLength;
	public static byte			mapWidth;
	/**
	 * Row count of the tileIndices ring; loadLevel makes it even and a divisor of levelLength * 2.
	 */
	public static int			mapHeight;
	public static byte			levelTier;
	/**
	 * First byte of the level resource. Modes 0 and 3 drive the car, 1 scrolls on its own, and 2
	 * is the arena with a boss in slot 0 and no lane units.
	 */
	public static byte			levelMode;
	/**
	 * Tutorial progress: 0 checking the step's conditions, 1 and 2 moving on, 3 repeating the
	 * step.
	 */
	private static byte			sequenceState;
	/**
	 * Millisecond counter reused by every tutorial step, and cycled from 0 to 2000 while gameState
	 * is 1.
	 */
	public static int			sequenceTimer;
	/**
	 * One entry per condition of the current tutorial step; the step passes when every entry is 1.
	 */
	private static int[]		sequenceFlags;
	/**
	 * Current tutorial step from 0 to 15, or -1 after a step number with no case.
	 */
	public static int			tutorialStep;
	/**
	 * Collision class per tile index, filled from the shared table in loadLevel and read by
	 * isBlocked.
	 */
	private static byte[]		tileCollisionClass;
	/**
	 * The player position is held three ways, and each mover updates them together: pixels, 16.16
	 * fixed point, and tile (pixel / 18).
	 */
	public static int			playerPixelX;
	public static int			playerPixelY;
	public static int			playerFixedX;
	public static int			playerFixedY;
	public static int			playerTileX;
	public static int			playerTileY;
	/**
	 * 0 up, 2 right, 4 down, 6 left, as set at the end of updatePlayer.
	 */
	public static byte			playerFacing;
	/**
	 * playerHealth runs up to 5 and playerLives starts at 3; respawn spends a life after each
	 * fatal hit.
	 */
	public static byte			playerHealth;
	public static byte			playerLives;
	/**
	 * Only read in levelMode 2: updateCamera follows the player's y until the player reaches the
	 * top of the map, then clears this (except on level 12) and keeps the camera at the top.
	 */
	private static boolean		cameraFollowsPlayer;
	/**
	 * 0 in play, 1 dead and waiting in respawn, 2 leaving the level upward after streamMapRows
	 * reached the top of the map.
	 */
	public static byte			playerState;
	/**
	 * Milliseconds left before respawn acts; damagePlayer sets 1200 on a fatal hit.
	 */
	private static int			deathTimer;
	/**
	 * Set to 750 on an energy pickup or a caught lane shot and counted down in updatePlayer;
	 * hitFlag is true when a caught shot set it and false for a pickup.
	 */
	public static int			hitTimer;
	public static boolean		hitFlag;
	/**
	 * Set after any damaging hit and on respawn. damagePlayer and enemy contact ignore the player
	 * while it is set; the blink counter in updatePlayer clears it.
	 */
	public static boolean		playerInvulnerable;
	/**
	 * Recomputed by every updateWeapons call: true unless the action key is charging. gunsPaused
	 * is set by item swaps and the action key and clears itself after 2000 ms.
	 */
	public static boolean		gunsActive;
	public static boolean		gunsPaused;
	/**
	 * Gun used by new shots; updateWeapons dispatches 0 to updateHomingGun, 1 to updateSpreadGun,
	 * 2 to updateRingGun, 3 to updateStreamGun and 4 to updateChainGun.
	 */
	public static byte			gunType;
	/**
	 * Special used by new launches; updateWeapons dispatches 0 to updateMissileSpecial, 1 to
	 * updateBombSpecial, 2 to updateBurstSpecial, 3 to updateColumnSpecial and 4 to
	 * updateSwarmSpecial.
	 */
	public static byte			specialMode;
	/**
	 * 0 to 10. Charging spends one per level, pickups refill it, and the blast's reach scales with
	 * it.
	 */
	public static byte			energy;
	/**
	 * Charge built while the action key is held, one level per 200 ms; each special reads it when
	 * it launches.
	 */
	public static byte			chargeLevel;
	/**
	 * Countdown for charge changes: 200 ms per step while charging, 3000 ms after release, then
	 * 400 ms per level lost.
	 */
	private static int			chargeTimer;
	/**
	 * Absorbs damage before playerHealth; kind-3 objects set it through applyItemEffect.
	 */
	public static byte			playerShield;
	/**
	 * shieldFrame toggles every 75 ms while a shield is up.
	 */
	public static int			shieldAnimTimer;
	public static byte			shieldFrame;
	public static int			score;
	/**
	 * Time the guns have spent paused; gunsPaused clears once it passes 2000 ms.
	 */
	private static int			gunPauseTimer;
	/**
	 * blinkStepTimer overflows every 125 ms and each overflow adds one to blinkTimer; at 16
	 * invulnerability ends, so a count starting at 0 lasts 2000 ms.
	 */
	public static int			blinkStepTimer;
	public static int			blinkTimer;
	/**
	 * walkFrame steps every 150 ms through 8 frames and walkCycle counts finished cycles from 0 to
	 * 2.
	 */
	public static int			walkTimer;
	public static byte			walkFrame;
	public static byte			walkCycle;
	/**
	 * Slot of the live gun shot with the smallest y, kept up to date by checkGunShotHits.
	 */
	public static byte			topGunShotSlot;
	/**
	 * Sixteen gun-shot slots in parallel arrays. gunShotState per slot: 0 idle or cooling down, 1
	 * flying, 2 ready to launch, 3 parked for 1000 ms by updateWeapons.
	 */
	public static byte[]		gunShotType			= new byte[16];
	public static byte[]		gunShotState			= new byte[16];
	public static int[]			gunShotDirection			= new int[16];
	public static int[]			gunShotX				= new int[16];
	public static int[]			gunShotY				= new int[16];
	public static int[]			gunShotPrevX			= new int[16];
	public static int[]			gunShotPrevY			= new int[16];
	private static int[]		gunShotVelX			= new int[16];
	private static int[]		gunShotVelY			= new int[16];
	private static int[]		gunShotTargetVelX			= new int[16];
	private static int[]		gunShotTargetVelY			= new int[16];
	private static int[]		gunShotStepTimer			= new int[16];
	public static byte[]		gunShotFrame			= new byte[16];
	private static int[]		gunShotTarget			= new int[16];
	private static boolean[]	gunShotTargetIsEnemy		= new boolean[16];
	private static int[]		gunShotTimer			= new int[16];
	/**
	 * Sixteen special slots with the same state values as the gun shots: 0 cooldown, 1 active, 2
	 * ready, 3 parked.
	 */
	public static byte[]		specialType			= new byte[16];
	public static int[]			specialState			= new int[16];
	public static int[]			specialX				= new int[16];
	public static int[]			specialY				= new int[16];
	public static int[]			specialPrevX			= new int[16];
	public static int[]			specialPrevY			= new int[16];
	private static int[]		specialVelX			= new int[16];
	private static int[]		specialVelY			= new int[16];
	private static int[]		specialTargetVelX	= new int[16];
	private static int[]		specialTargetVelY		= new int[16];
	public static int[]			specialFrameTimer		= new int[16];
	public static byte[]		specialFrame			= new byte[16];
	private static int[]		specialTarget		= new int[16];
	public static int[]			specialTimer			= new int[16];
	/**
	 * 0 in play, 1 a held screen whose sequenceTimer cycles, 2 to 4 transition screens (3 after
	 * the last life, 4 after the car is lost), 5 transition finished, 6 boss defeated. update and
	 * paint both branch on it.
	 */
	public static byte			gameState;
	/**
	 * Set by the first goToNextLevel call, so a later call takes the unlock path.
	 */
	public static boolean		exitQueued;
	/**
	 * Divides enemy energy above 1 when enemies are loaded or spawned, so it must not be 0 at
	 * those times.
	 */
	public static byte			difficultyDivisor;
	/**
	 * Milliseconds before play starts, 3000 after loadLevel outside the tutorial; -1 means play is
	 * running.
	 */
	public static int			startCountdown;
	/**
	 * Stays -1 until the first startLevel sets it.
	 */
	public static byte			currentLevel		= -1;
	/**
	 * Defeat sequence: one effect each time bossDefeatTimer passes 1000 ms, three in all.
	 */
	private static int			bossDefeatTimer;
	private static int			bossDefeatBursts;
	/**
	 * transitionTime counts up in milliseconds; transitionSize and the point arrays are the values
	 * drawTransition reads.
	 */
	public static short			transitionTime;
	public static int			transitionSize;
	public static int[]			transitionX;
	public static int[]			transitionY;
	private static byte[]		transitionDx;
	private static byte[]		transitionDy;
	/**
	 * Screen diagonal in pixels, computed in startLevel; it sets the transition's growth and the
	 * blast's limit.
	 */
	public static int			screenDiagonal;
	/**
	 * Enemy paths from the shared table: per path, points as percentages of the map width and of
	 * 108 pixels, whether y is absolute, and which edge the first point is nearest.
	 */
	public static byte			pathCount;
	public static boolean[]		pathAbsoluteY;
	public static byte[]		pathEntrySides;
	public static byte[][]		pathPercentX;
	public static byte[][]		pathPercentY;
	/**
	 * Enemy shot layers from the shared table or loadLevelLayout: per layer, each shot's target
	 * code and its first-fire time in milliseconds.
	 */
	public static byte			layerCount;
	public static byte[]		layerSizes;
	public static byte[][]		layerData;
	public static int[][]		layerTimings;
	/**
	 * Phase order per boss kind, row enemyKind - 28. updateArenaBoss steps through a row with the
	 * shared bossSequenceIndex and uses each entry to index bossPhaseDurations.
	 */
	private static final byte[][]	bossPhaseSequences	= { { 1, 2, 0, 2 },
			{ 0, 1, -1, 2, 3, 4, 5 }, { 0, 1, 2, 3 },
			{ 0, 1, 2, 3, 4, 5 } };
	/**
	 * Shared countdown for the boss's timed actions; bossActionDue is raised on the call where the
	 * timer drops below zero and lowered when the action runs.
	 */
	public static short			bossActionTimer;
	public static boolean		bossActionDue		= false;

	public static byte			bossSequenceIndex;
	/**
	 * Sized per layout by loadLevelLayout. bossPhaseDurations gives each phase's length in ms;
	 * bossParams holds action intervals, speed and, for kind 30, direction.
	 */
	public static short[]		bossPhaseDurations;
	public static short[]		bossParams;
	/**
	 * Number of enemy slots. Outside levelMode 2 the last 8 are spare slots for respawned copies.
	 */
	public static short			enemyCount;
	public static byte[]		enemyKind;
	/**
	 * Per-slot life state: 0 hidden or gone, 1 waiting for the view, 2 removed, 4 following a
	 * path, 5 dropped energy pickup, 6 and 7 flying straight; 3 and 8 also count as targets.
	 * updateEnemies, canTarget and the hit tests all branch on it.
	 */
	public static byte[]		enemySubtype;
	/**
	 * Current boss phase, an entry of bossPhaseSequences.
	 */
	public static byte[]		enemyPhase;
	/**
	 * Lane unit bound to this enemy, or -1.
	 */
	public static byte[]		enemyLane;
	public static boolean[]		entityVisible;
	/**
	 * enemySpeed scales movement in steps of 1/1024; enemyStartSpeed keeps the loaded value for
	 * respawned copies.
	 */
	public static int[]			enemySpeed;
	public static int[]			enemyStartSpeed;
	/**
	 * Counts down the 2000 ms hit marks of normal enemies, and the current phase of bosses.
	 */
	public static short[]		enemyFlashTimer;
	public static int[]			enemyX;
	public static int[]			enemyY;
	public static int[]			enemyVelX;
	public static int[]			enemyVelY;
	public static int[]			entityAccel;
	public static int[]			entityStartX;
	/**
	 * Energy at spawn, kept for scoring, respawns and the pickup value.
	 */
	public static short[]		enemyStartEnergy;
	public static short[]		enemyEnergy;
	/**
	 * Silence timer for normal enemies; frame clock for bosses.
	 */
	public static int[]			enemyHitTimer;
	public static byte[]		enemyFrame;
	public static byte[]		enemyAnim;
	/**
	 * Kind 31's sweep value between 0 and 1000, moved by enemySweepDirection per ms.
	 */
	public static int[]			enemySweep;
	public static byte[]		entityLayer;
	public static byte[]		enemySweepDirection;
	/**
	 * Bit flags, named by the masks below.
	 */
	public static byte[]		enemyStatusFlags;
	/**
	 * Path index, or -1 when the enemy has no path.
	 */
	public static byte[]		enemyPathId;
	/**
	 * Copies to respawn after this enemy wakes.
	 */
	public static byte[]		enemyRespawns;
	/**
	 * Last path point reached; -1 before the first.
	 */
	public static byte[]		enemyPathPoint;
	/**
	 * Path points in pixels, built by initSlot or processQueue.
	 */
	public static int[][]		enemyPathX;
	public static int[][]		enemyPathY;
	/**
	 * Shot layer index, or -1 when the enemy does not shoot.
	 */
	public static byte[]		enemyLayerId;
	/**
	 * Per enemy, one entry per shot of its layer: mode (0 waiting, 1 flying, 2 aim at the layer
	 * target, 4 aim at the special), countdown, and 16.16 position and velocity.
	 */
	public static byte[][]		enemyShotMode;
	public static int[][]		enemyShotTimer;
	public static int[][]		enemyShotX;
	public static int[][]		enemyShotY;
	public static int[][]		enemyShotVelX;
	public static int[][]		enemyShotVelY;
	/**
	 * Bits of enemyStatusFlags. Gun hits also use bit gunShotType + bitOffset, tested in
	 * checkGunShotHits.
	 */
	public static int			UNTARGETABLE_MASK			= 1;
	public static int			CHAIN_HIT_MASK			= 2;
	public static int			SILENCED_MASK		= 4;
	public static int			SHOTS_SPENT_MASK			= 8;
	public static int			PUSHED_MASK			= 16;
	public static int			SPAWN_MASK			= 32;
	public static int			flagStun			= 64;
	public static int			bitOffset			= 7;
	/**
	 * Next entry of the two-entry respawn ring that initSlot writes; a third respawning enemy
	 * overwrites the oldest entry.
	 */
	private static byte			queueHead			= 0;
	/**
	 * Respawn ring allocated by startLevel: timer, copies left, source slot and recorded start
	 * position per entry.
	 */
	private static int[]		respawnTimer;
	private static byte[]		respawnsLeft;
	private static short[]		respawnSource;
	private static int[]		respawnX;
	private static int[]		respawnY;
	/**
	 * Five lane units outside levelMode 2; each comes down from the top of the view and fires
	 * bursts of shots at the car.
	 */
	public static int			laneCount;
	public static int[]			lanePixelX;
	public static int[]			lanePixelY;
	private static int[]		laneOriginX;
	private static int[]		laneOriginY;
	private static int[]		laneTileX;
	private static int[]		laneTileY;
	/**
	 * 0 idle, 2 looking for a way round a block, 3 walking, 4 retired until spawnUnit reuses the
	 * lane, 5 stopped.
	 */
	public static byte[]		laneState;
	/**
	 * laneBurstPhase 0 waits for laneBurstTimer to pass 4000 ms; 1 fires one shot every 450 ms.
	 */
	private static byte[]		laneBurstPhase;
	private static int[]		laneBurstTimer;
	private static byte[]		laneNextShot;
	/**
	 * 2 right, 4 down, 6 left.
	 */
	public static byte[]		laneFacing;
	/**
	 * Tile on which a walking unit stops for good.
	 */
	private static byte[]		laneStopTileX;
	private static byte[]		laneStopTileY;
	/**
	 * Columns left to walk sideways; 0 starts the final slide and -1 means the unit now heads
	 * down.
	 */
	private static byte[]		laneTilesLeft;
	/**
	 * 16.16 distance of the final slide to the column centre.
	 */
	private static int[]		laneSlideDistance;
	/**
	 * laneStepFrame steps every 200 ms through 4 frames while walking.
	 */
	private static int[]		laneStepTimer;
	public static byte[]		laneStepFrame;
	public static byte[]		laneKinds;
	/**
	 * Per lane, one entry per shot slot of the level: alive flag, 16.16 position and velocity.
	 */
	public static byte[][]		laneShotAlive;
	public static int[][]		laneShotX;
	public static int[][]		laneShotY;
	private static int[][]		laneShotVelX;
	private static int[][]		laneShotVelY;
	private static byte			laneIndex;
	/**
	 * -1 when no bonus animation runs; otherwise milliseconds since it began, up to 2800.
	 */
	public static int			bonusAngleTicks		= -1;
	/**
	 * Fog effect clock; car state changes reset it to -1000.
	 */
	private static int			animTimer;
	/**
	 * Height of the rising band in 16.16 pixels; it grows unless the car is driving or in state 6.
	 */
	public static int			fogHeight;
	private static boolean		isBossLevel;
	public static byte			fogFrame;
	/**
	 * Caught shots needed for each rank; beyond the table updateRankTarget adds 1000 per rank.
	 */
	private static final short[]	rankTargets	= { 60, 250, 450, 700, 1000 };
	public static int			rankTarget;
	/**
	 * Lane shots the player has caught, carried in GameScreen between levels.
	 */
	public static int			shotsCaught;
	/**
	 * 0 waiting, 1 driving, 2 picking a goal, 3 blocked, 4 waiting for a linked group, 5 pausing,
	 * 6 climbing animation, 7 waiting at a kind-7 obstacle, 8 held by the tutorial, 9 wrecked.
	 */
	public static byte			carState;
	/**
	 * What the current drive serves: 0 nothing, 1 a sidestep, 2 reaching a kind-8 object, 3
	 * passing a kind-0 obstacle, 4 waiting at it, 5 stopping at a kind-7 obstacle.
	 */
	private static byte			carManeuver;
	/**
	 * Obstacle slot the current maneuver is about, or -1.
	 */
	private static int			carTargetObstacle;
	/**
	 * stepTimer and frameIndex animate the car: 4 frames at 200 ms while driving, 6 at 150 ms in
	 * state 6.
	 */
	public static int			stepTimer;
	public static int			frameIndex;
	/**
	 * Multipurpose counter: wait time in car states 0 and 5, idle time before a forced new goal,
	 * and in state 4 the number of linked enemies still alive.
	 */
	private static int			pendingCount;
	/**
	 * 1200 ms wait after the car is wrecked, counted by updateTimeout.
	 */
	private static short		pauseTimer;
	/**
	 * carFacing 0 up, 2 right, 6 left; carTurnFacing is the sideways facing taken once
	 * carForwardDistance runs out.
	 */
	public static byte			carFacing;
	private static byte			carTurnFacing;
	/**
	 * Car position in pixels and in 16.16.
	 */
	public static int			carPixelX;
	public static int			carPixelY;
	private static int			carX;

	public static int			carY;
	/**
	 * The car's current tile, and the goal tile where driving stops.
	 */
	private static int			lastTileX;
	private static int			lastTileY;
	private static int			goalTileX;
	private static int			goalTileY;
	/**
	 * 16.16 travel left: forward first, then sideways.
	 */
	private static int			carSideDistance;
	private static int			carForwardDistance;
	/**
	 * Car health, from 4 to cannonCount + 4.
	 */
	public static int			carHealth;
	/**
	 * GameScreen.rank capped at 4. It widens aim, adds gun slots and raises the car's maximum
	 * health.
	 */
	public static int			cannonCount;
	/**
	 * Absorbs damage before carHealth; set by kind-2 objects.
	 */
	public static byte			carShield;
	/**
	 * flashFrame toggles every 75 ms while the car has a shield.
	 */
	private static int			flashTimer;
	public static byte			flashFrame;
	/**
	 * Rows crossed since the last streamMapRows call.
	 */
	public static int			rowsCrossed;
	/**
	 * carHitTimer runs 750 ms after a hit; carBlinkTimer cycles while it runs.
	 */
	public static int			carHitTimer;
	public static int			carBlinkTimer;
	public static int			blastRadius;
	/**
	 * Shown score digits, lowest first, each stored times 1000.
	 */
	public static short[]		scoreDigits;
	/**
	 * Write cursor shared by spawnEnemy and processQueue.
	 */
	private static short		nextEnemySlot;

	/**
	 * Obstacle slots; the last three are reserved for kind-8 objects.
	 */
	public static short			obstacleCount;
	public static byte[]		obstacleKind;
	/**
	 * 0 live, 1 free, 2 already handled by the car's scan.
	 */
	public static byte[]		obstacleStatus;
	public static int[]			obstacleTimer;
	/**
	 * Animation step, or for kind 4 its extension from 0 to 20.
	 */
	public static byte[]		obstacleStep;
	public static int[]			obstacleX;
	public static int[]			obstacleY;
	public static int[]			obstacleWidth;
	public static int[]			obstacleHeight;
	private static int[]		obstacleSpeed;
	private static byte[]		obstacleFacing;
	/**
	 * Hits a kind-7 obstacle can take, or the number of steps of a kind-0 obstacle.
	 */
	public static byte[]		hitLimit;

	/**
	 * obstacleTouched marks recent contact; obstacleTouchTimer counts up from -1000 or -3000 and
	 * clears the mark at 0.
	 */
	private static boolean[]	obstacleTouched;

	private static int[]		obstacleTouchTimer;

	/**
	 * Level objects in parallel arrays. projectileActive turns off when uses run out,
	 * projectileWaiting pauses an object after it acts, and projectileMasks selects what can touch
	 * it.
	 */
	public static int			projectileSlotCount;
	public static byte[]		projectileKinds;
	public static boolean[]		projectileActive;
	public static boolean[]		projectileLive;
	public static boolean[]		projectileWaiting;
	private static byte[]		projectileLife;
	private static byte[]		projectileMasks;
	public static int[]			projectileX;
	public static int[]			projectileY;
	private static short[]		projectileW;
	private static short[]		projectileH;
	/**
	 * Object slot that bosses 29 to 31 carry with them, so its box follows the boss.
	 */
	public static int			bossTargetProjectile;
	/**
	 * Per-object data bytes: the stored gun or special, a shield value, linked enemies or boss
	 * rule values.
	 */
	public static byte[][]		projectileData;
	public static int[]			projectileTimers;
	public static byte[]		projectileStep;
	/**
	 * Write cursors of the object and obstacle rings, and the slots they wrap back to.
	 */
	public static byte			nextProjectileSlot;
	public static byte			projectileBase;
	public static byte			nextObstacleSlot;
	public static byte			obstacleBase;
	/**
	 * Cursor over the three reserved kind-8 obstacle slots.
	 */
	private static short		nextReservedObstacleSlot;
	/**
	 * Two effect banks of 9 slots each, bank 0 from slot 0 and bank 1 from slot 9; bankHead is
	 * each bank's last written slot, relative to its start.
	 */
	public static short[]		bankStart;
	public static short[]		bankSize;
	public static short[]		bankHead;
	/**
	 * effectX -1 marks a free effect slot.
	 */
	public static int[]			effectX;
	public static int[]			effectY;
	public static byte[]		effectType;
	public static short[]		effectDuration;
	public static short[]		effectDelay;
	public static short[]		effectAge;
	public static byte[]		effectRepeats;
	public static short[]		effectParam;
	/**
	 * 156 / 6 = 26, and 156 >> 3 = 19 for RAIN_SPEED below.
	 */
	private static final int	RAIN_COUNT			= viewHeight / 6;
	/**
	 * The rain speed passed to emitTowards ranges from RAIN_SPEED to 1.5 times it.
	 */
	private static final int	RAIN_SPEED			= viewHeight >> 3;
	private static int			rainTimer;

	/**
	 * Shared by the burst and charge emitters in updateParticles, so either can reset it for the
	 * other.
	 */
	private static int			emitTimer;
	/**
	 * Particle pools; drawParticles shifts their positions right by 14 to get world pixels.
	 */
	private static ParticleSystem	rain;
	private static ParticleSystem	chargeSparks;
	public static ParticleSystem	burstSparks;
	private static ParticleSystem	orbs;
	private static ParticleSystem	debris;
	private static ParticleSystem	shards;
	private static ParticleSystem	hitSparks;
	private static ParticleSystem	shotSparks;
	private static ParticleSystem	dust;

	/**
	 * Keys 1/12 up, 2/18 down, 3/14 left, 4/16 right, 11, 13, 17 and 19 two directions at once, 5
	 * raises event 13, 6/10 the blast, 7/15 charging.
	 */
	public final void keyPressed(int key) {
		// An open dialog takes all input
		if (GameScreen.messageShowing) {
			// Keys 1/12 and 2/18 move the dialog selection and 5, 7 and 15 select; no game flag
			// changes while a message shows.
			switch (key) {
				case 1:
				case 12:
					GameScreen.dialogUp();
					return;
				case 2:
				case 18:
					GameScreen.dialogDown();
					return;
				case 5:
				case 7:
				case 15:
					GameScreen.dialogSelect();
					break;
				default:
					break;
			}
			return;
		}
		// While startCountdown is counting down, only key 5, which pauses, gets through.
		if (startCountdown != -1 && key != 5) {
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
				// Pressing a key for bit 4 or 8 restarts walkTimer and walkFrame.
				walkTimer = 0;
				walkFrame = 0;
				return;
			case 4:
			case 16:
				directionFlags |= 8;
				walkTimer = 0;
				walkFrame = 0;
				return;
			case 5:
				// Clearing the flags first means no direction stays held once play resumes after
				// event 13.
				resetGameFlags();
				GameController.handleEvent(13, this);
				return;
			case 6:
			case 10:
				// In mode 3 this sets blastActive only from tutorial step 14 on; mode 2 never sets it.
				if (levelMode == 3) {
					if (tutorialStep >= 14) {
						blastActive = true;
						return;
					}
					break;
				}
				if (levelMode != 2) {
					blastActive = true;
				}
				break;
			case 7:
			case 15:
				// This only acts while chargeLevel is 0. In mode 3 it needs step 10 or later and leaves
				// gunsPaused unchanged.
				if (chargeLevel == 0) {
					if (levelMode == 3) {
						if (tutorialStep >= 10) {
							actionPressed = true;
							return;
						}
						break;
					}
					gunsPaused = true;
					actionPressed = true;
					return;
				}
				break;
			case 11:
				// 5 is up plus left; 9 up plus right, 6 down plus left and 10 down plus right
				// follow below.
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

	/**
	 * Clears the bits the matching key set. A two-direction key clears both bits, which also drops
	 * a separately held key sharing one.
	 */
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
				// Releasing the action key clears it and sets chargeTimer to 3000.
				chargeTimer = 3000;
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

	/**
	 * delta is clamped to 1..250 ms, so a long stall advances the world by at most 250 ms in one
	 * call.
	 */
	public final void update(int delta) {
		if (delta <= 0) {
			delta = 1;
		}
		if (delta > 250) {
			delta = 250;
		}
		// After the boss falls only bank 0 effects and the defeat countdown run; nothing else
		// moves.
		if (gameState == 6) {
			updateEffects((byte) 0, delta);
			updateBossDefeat(delta);
			return;
		}
		// Particles keep moving in every state below, including transitions.
		updateParticles(delta);
		// Car state 9 runs the finale instead of normal play, except in state 4.
		if (carState == 9 && gameState != 4) {
			updateTimeout(delta);
			return;
		}
		// States 2, 3 and 4 run the transition; state 1 only cycles sequenceTimer; any other
		// non-zero state, such as 5, does nothing.
		if (gameState != 0) {
			if (gameState != 3 && gameState != 4 && gameState != 2) {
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
		GameScreen.beginFrame();
		// Counts down to -1, the value keyPressed and updatePlayer treat as running play.
		if (startCountdown != -1) {
			startCountdown -= delta;
			if (startCountdown < 0) {
				startCountdown = -1;
			}
		}
		// With playerState 2 only effects, movement, enemies, shots and collisions run. Scroll,
		// spawns, items, messages and the HUD view are not updated.
		if (playerState == 2) {
			updateEffects((byte) 1, delta);
			updateCar(delta);
			updateEnemies(delta);
			updatePlayer(delta);
			updateScoreDigits();
			updateEffects((byte) 0, delta);
			return;
		}
		// A running bonus animation stops everything below for its 2800 ms; paint draws it from
		// bonusAngleTicks.
		if (bonusAngleTicks > -1) {
			bonusAngleTicks += delta;
			if (bonusAngleTicks >= 2800) {
				bonusAngleTicks = -1;
			}
			return;
		}
		// Bank 1 effects are aged before the world moves and bank 0 after it; paint draws bank 1
		// under the objects and bank 0 over them.
		updateEffects((byte) 1, delta);
		switch (levelMode) {
			case 0:
			case 1:
				if (isBossLevel) {
					updateBoss(delta);
				}
				// Mode 1 scrolls without updateCar. Modes other than 0, 1 and 3 neither move
				// nor scroll.
				if (levelMode != 1) {
					updateCar(delta);
				}
				updateFog(delta);
				break;
			case 3:
				updateCar(delta);
				updateFog(delta);
				updateTutorial(delta);
				break;
			default:
				break;
		}
		// Messages, spawns, enemies, items and player run in this order, so the player's collision
		// tests see enemies and obstacles already moved this frame.
		GameScreen.updateMessages(delta);
		updateSpawns(delta);
		updateEnemies(delta);
		updateItems(delta);
		updatePlayer(delta);
		updateScoreDigits();
		updateEffects((byte) 0, delta);
		// updateCamera returns true only when the centre moved, and only then is tileMap handed
		// the old and new centres.
		if (updateCamera(delta)) {
			tileMap.repaintEdges(cameraPos[2], cameraPos[3], cameraPos[0], cameraPos[1]);
		}
	}

	// Shows an effect on the defeated boss every second, three times, then ends the level
	private static void updateBossDefeat(int delta) {
		bossDefeatTimer += delta;
		// The test is strict, so an effect appears only once more than 1000 ms have built up.
		// After the third effect, the level ends.
		if (bossDefeatTimer > 1000) {
			// Slot 0 holds the boss, so every effect is centred there.
			spawnEffects(0, enemyX[0], enemyY[0], 10, 15, 18, 18, 1000);
			bossDefeatTimer = 0;
			bossDefeatBursts++;
			if (bossDefeatBursts >= 3) {
				bossDefeatBursts = 0;
				goToNextLevel();
				gameState = 0;
			}
		}
	}

	/**
	 * Puts all 40 points at the view centre (x 66, half of viewHeight). Point 0 keeps zero speed
	 * and stays centred; the others get a random speed from -8 to 8 on each axis.
	 */
	private void initTransition() {
		transitionX = new int[40];
		transitionY = new int[40];
		transitionDx = new byte[40];
		transitionDy = new byte[40];
		for (int i = 0; i < 40; i++) {
			transitionX[i] = 66;
			transitionY[i] = viewHeight >> 1;
			if (i == 0) {
				transitionDx[i] = 0;
				transitionDy[i] = 0;
			} else {
				transitionDx[i] = (byte) GameScreen.randomRange(-8, 8);
				transitionDy[i] = (byte) GameScreen.randomRange(-8, 8);
			}
		}
		transitionSize = 0;
		transitionTime = 0;
	}

	private void updateTransition(int delta) {
		if (gameState == 5) {
			return;
		}
		transitionTime += delta;
		if (transitionTime <= 2500) {
			if (gameState == 2) {
				// In state 2 transitionSize rises from 0 to 36 over 2500 ms and is then made odd. For
				// example, 1250 ms gives 18, which is stored as 19.
				transitionSize = transitionTime * 18 / 1250;
				transitionSize = transitionSize % 2 == 0 ? transitionSize + 1 : transitionSize;
				return;
			}
			// transitionSize grows with time and reaches screenDiagonal/2 at 2500 ms. Half of it is the
			// radius used in the off-screen test below.
			transitionSize = (transitionTime * screenDiagonal >> 1) / 2500;
			// Point 0 is skipped, and points already switched off keep -1.
			for (int i = 1; i < 40; i++) {
				if (transitionX[i] != -1 && transitionY[i] != -1) {
					// The division comes before the multiply by transitionDx, so points move in whole
					// steps of transitionDx. At 1250 ms the factor is 1250*66/2500 = 33, so a point
					// with transitionDx 2 sits at 66+66 = 132, the right edge.
					transitionX[i] = 66 + transitionTime * 66 / 2500 * transitionDx[i];
					transitionY[i] = (viewHeight >> 1) + transitionTime * (viewHeight >> 1) / 2500 * transitionDy[i];
					int radius = transitionSize >> 1;
					// Points that have left the screen are switched off
					if (transitionX[i] + radius < 0 || transitionX[i] - radius > screenWidth || transitionY[i] + radius < 0 || transitionY[i] - radius > viewHeight) {
						transitionX[i] = -1;
						transitionY[i] = -1;
					}
				}
			}
			return;
		}
		// After 2500 ms state 3 hands event 25 to GameController, state 4 event 26, and state 2
		// moves on through goToNextLevel.
		if (gameState == 3) {
			GameController.handleEvent(25, this);
		} else if (gameState == 4) {
			GameController.handleEvent(26, this);
		} else {
			goToNextLevel();
		}
		// State 5 makes later calls return at once, so the screen or goToNextLevel above runs only
		// once.
		gameState = 5;
	}

	/**
	 * Sets up tutorialStep, or re-runs it when advance is false: restarts sequenceTimer and
	 * sequenceState, puts the car back in state 1, sizes sequenceFlags to the number of conditions
	 * updateTutorial checks, places the props the step needs and shows its message. Steps 5, 7, 8
	 * and 13 set sequenceState 1 instead, so updateTutorial moves past them on its second call.
	 */
	private static void nextTutorialStep(boolean advance) {
		if (advance) {
			tutorialStep++;
		} else if (carState == 1) {
			// Repeating a step in car state 1 puts the car back on a row derived from levelLength.
			// With levelLength 8 the row is 16 - 2 = 14 and the pixel y is 14*18+9 = 261, the
			// middle of an 18-pixel row. carY holds that as 16.16 fixed point.
			lastTileY = (levelLength << 1) - (levelLength >> 2);
			carPixelY = lastTileY * 18 + 9;
			carY = carPixelY << 16;
			playerTileY = lastTileY;
			playerPixelY = carPixelY;
			playerFixedY = carY;
		}
		sequenceTimer = 0;
		carState = 1;
		GameScreen.messageStyle = 0;
		sequenceState = 0;
		int message;
		switch (tutorialStep) {
			case 0:
				message = 58;
				sequenceFlags = new int[1];
				break;
			case 1:
				sequenceFlags = new int[2];
				GameScreen.messageStyle = 1;
				if (advance) {
					message = 59;
					break;
				}
				message = 60;
				break;
			case 2:
				sequenceFlags = new int[1];
				message = 61;
				GameScreen.messageStyle = 1;
				break;
			case 3:
				sequenceFlags = new int[1];
				// Car state 8 has no case in updateCar, so the car stands still during the step.
				carState = 8;
				laneState[0] = 3;
				// Lane 0 starts 33 px right of the camera centre and half a view above it; + binds
				// before <<, so the sum is what gets shifted.
				laneOriginX[0] = cameraPos[0] + 33 << 16;
				lanePixelX[0] = laneOriginX[0] >> 16;
				laneTileX[0] = lanePixelX[0] / 18;
				laneOriginY[0] = cameraPos[1] - (viewHeight >> 1) << 16;
				lanePixelY[0] = laneOriginY[0] >> 16;
				laneTileY[0] = lanePixelY[0] / 18;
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
				GameScreen.messageStyle = 1;
				break;
			case 5:
				sequenceState = 1;
				message = 65;
				break;
			case 6:
				sequenceFlags = new int[2];
				carState = 8;
				// Enemy 2 is put half a view above the camera centre.
				enemyY[2] = cameraPos[1] - (viewHeight >> 1) << 16;
				message = 66;
				break;
			case 7:
				sequenceState = 1;
				message = 67;
				// Subtype 5 makes enemy 2 an energy pickup, a quarter view above the camera
				// centre.
				enemySubtype[2] = 5;
				enemyY[2] = cameraPos[1] - (viewHeight >> 2) << 16;
				enemyEnergy[1] = 1;
				// If enemy 2 would start on the player, judged with 18 by 18 boxes, it is moved
				// along x by ResourceCache.frames[127][3] pixels.
				if (GameScreen.isWithinBox(playerFixedX >> 16, playerFixedY >> 16, enemyX[2] >> 16, enemyY[2] >> 16, 18, 18)) {
					enemyX[2] += ResourceCache.frames[127][3] << 16;
				}
				break;
			case 8:
				sequenceState = 1;
				message = 68;
				break;
			case 9:
				sequenceFlags = new int[1];
				message = 69;
				carState = 8;
				break;
			case 10:
				sequenceFlags = new int[2];
				carState = 8;
				if (advance) {
					message = 70;
					break;
				}
				message = 71;
				break;
			case 11:
				sequenceFlags = new int[1];
				// The object in slot 0 moves a quarter view above the camera centre.
				projectileY[0] = cameraPos[1] - (viewHeight >> 2) << 16;
				carState = 8;
				if (advance) {
					message = 72;
					break;
				}
				message = 73;
				break;
			case 12:
				message = 74;
				sequenceFlags = new int[1];
				carState = 8;
				// The object in slot 0 is switched off, lane 0 comes back, and enemy 0 waits (its
				// subtype is set to 1 below) exactly at the view's top, so updateSpawns wakes it
				// through initSlot.
				projectileLive[0] = false;
				laneState[0] = 3;
				laneOriginY[0] = cameraPos[1] - (viewHeight >> 1) << 16;
				lanePixelY[0] = laneOriginY[0] >> 16;
				laneTileY[0] = lanePixelY[0] / 18;
				laneOriginX[0] = cameraPos[0] + 33 << 16;
				lanePixelX[0] = laneOriginX[0] >> 16;
				laneTileX[0] = lanePixelX[0] / 18;
				enemySubtype[0] = 1;
				enemyY[0] = cameraPos[1] - (viewHeight >> 1) << 16;
				break;
			case 13:
				sequenceState = 1;
				message = 75;
				break;
			case 14:
				sequenceFlags = new int[2];
				// Step 14 refills energy for the blast and restarts enemies 0 and 1 as waiting
				// enemies at the top of the view.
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
				// On a repeat both are placed half a view above the car instead.
				enemyY[0] = carY - (viewHeight >> 1 << 16);
				enemyY[1] = carY - (viewHeight >> 1 << 16);
				break;
			case 15:
				// Step 15 ends the tutorial through goToNextLevel, which in levelMode 3 raises
				// event 78.
				goToNextLevel();
				return;
			default:
				// Any other step number sets tutorialStep to -1 and shows nothing.
				tutorialStep = -1;
				message = -1;
				break;
		}
		if (message != -1) {
			GameScreen.showMessage(message, null);
		}
	}

	// sequenceState: 0 running the step, 1 and 2 go on to the next step, 3 repeats the step
	private static void updateTutorial(int delta) {
		// While running, each step sets its own sequenceFlags; the loop after the switch moves on
		// once all of them are 1.
		if (sequenceState == 0) {
			switch (tutorialStep) {
				// Step 0 passes after 4000 ms.
				case 0:
					sequenceTimer += delta;
					if (sequenceTimer >= 4000) {
						sequenceFlags[0] = 1;
						sequenceTimer = 0;
					}
					break;
				case 1:
					// Step 1 waits up to 8000 ms for any direction key, then needs 2000 ms more;
					// the timeout repeats the step.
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
					// The step ends when lane 0 goes back to state 0. Lane 0's shot slots are
					// then cleared, and the step passes only if GameScreen.hitsScored is above 0;
					// otherwise it repeats.
					if (laneState[0] == 0) {
						for (byte slot = 0; slot < GameScreen.laneShotSlots[currentLevel]; slot++) {
							laneShotAlive[0][slot] = 0;
						}
						if (GameScreen.hitsScored > 0) {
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
					// Step 6 passes 2000 ms after enemy 2 reaches subtype 2 or 0.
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
					// Step 9 needs only enemy 2 to reach subtype 2 or 0; its timer counts but
					// nothing reads it.
					if (enemySubtype[2] == 2 || enemySubtype[2] == 0) {
						sequenceFlags[0] = 1;
					}
					sequenceTimer += delta;
					break;
				case 10:
					// specialState[0] must reach 1 and then return to 0. The 8000 ms timeout only
					// counts while neither has happened and action is not held.
					if (specialState[0] == 1) {
						sequenceFlags[0] = 1;
					}
					if (specialState[0] == 0 && sequenceFlags[0] == 1) {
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
					// Step 11 passes once gunType is no longer 3, the gun startLevel gives, and
					// repeats after 4000 ms without a change.
					if (gunType != 3) {
						sequenceFlags[0] = 1;
						break;
					}
					sequenceTimer += delta;
					if (sequenceTimer >= 4000) {
						sequenceState = 3;
					}
					break;
				case 12:
					// Step 12 starts counting once enemy 0 reaches subtype 2 or 0 and passes 2000
					// ms later.
					if (enemySubtype[0] != 2 && enemySubtype[0] != 0) {
						break;
					}
					sequenceTimer += delta;
					if (sequenceTimer >= 2000) {
						sequenceFlags[0] = 1;
					}
					break;
				case 14:
					// While blastActive stays set the wait keeps restarting; the 2000 ms count starts
					// after it clears.
					if (blastActive) {
						sequenceFlags[0] = 1;
						sequenceTimer = 0;
					}
					if (!blastActive && sequenceFlags[0] == 1) {
						sequenceTimer += delta;
						if (sequenceTimer >= 2000) {
							sequenceFlags[1] = 1;
						}
					}
					// Until the blast is used, 4000 ms without it repeats the step.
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
			// One unset flag keeps the step running.
			for (int i = 0; i < sequenceFlags.length; i++) {
				if (sequenceFlags[i] != 1) {
					return;
				}
			}
			sequenceState = 2;
			return;
		}
		// State 1 delays the advance by one call.
		if (sequenceState == 1) {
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


	/*!
	====================================================================
	METHODS
	====================================================================
	*/

	/**
	 * Updates the animation and behaviour of an entity of kind 28 to 31.
	 *
	 * @param elapsed The elapsed time.
	 * @param idx The entity index.
	 */
	public static final void    updateArenaBoss(int elapsed, int idx)
	{
		    // Handles boss slots of kinds 28 to 31 in four parts: the animation frame, kind 31's
		    // sweep, the phase countdown that picks the next phase from bossPhaseSequences, and
		    // the kind's action for the current phase. temp1 to temp3 are scratch values each kind
		    // reuses.
		    int temp1 = 0;
		    int temp2 = 0;
		    int temp3 = 0;

		// enemyHitTimer is the frame clock here: each frame lasts enemyFrameDelay for the kind, or
		// 100 ms when that table is not loaded, and enemyAnim (+1 or -1) is the step.
		enemyHitTimer[idx] += (elapsed);

		if (enemyHitTimer[idx] > (GameScreen.enemyFrameDelay != null ? GameScreen.enemyFrameDelay[enemyKind[idx]] : 100))
		{
			enemyHitTimer[idx] = 0;
			enemyFrame[idx] += enemyAnim[idx];
			if (enemyFrame[idx] >= (GameScreen.enemyFrameCount != null ? GameScreen.enemyFrameCount[enemyKind[idx]] : 1) || enemyFrame[idx] < 0)
			{
				// Kind 28 plays forward and back: past the last frame it turns round at count - 2,
				// below 0 at frame 1, so 4 frames play 0 1 2 3 2 1 0 1 and so on. Other kinds loop
				// back to 0.
				if (enemyKind[idx] == 28)
				{
					enemyAnim[idx] *= -1;
					if (enemyFrame[idx] < 0)
					{
						enemyFrame[idx] = 1;
					}
					else
					{
						enemyFrame[idx] = (byte) (GameScreen.enemyFrameCount != null ? GameScreen.enemyFrameCount[enemyKind[idx]] - 2 : 1);
					}

				}
				else
				{
					enemyFrame[idx] = 0;
				}
			}
		}

		if (enemyKind[idx] == 31)
		{
			// Kind 31 sweeps enemySweep between 0 and 1000 and restarts at 999 or 1 when it
			// crosses an end. A team of 0 leaves it still.
			enemySweep[idx] += enemySweepDirection[idx] * elapsed;
			if (enemySweep[idx] > 1000 || enemySweep[idx] < 0)
			{
				if (enemySweepDirection[idx] > 0)
				{
					enemySweepDirection[idx] = -1;
					enemySweep[idx] = 999;
				}
				else
				{
					enemySweepDirection[idx] = 1;
					enemySweep[idx] = 1;
				}
			}
		}

		// enemyFlashTimer counts down the current phase; once it drops below zero the next phase
		// starts and nothing else runs on that call.
		enemyFlashTimer[idx] -= elapsed;
		if (enemyFlashTimer[idx] < 0)
		{
			{
					// bossSequenceIndex is static, so all entities of kinds 28 to 31 advance one
					// shared index. It must stay below the length of every sequence it is used
					// with.
					enemyPhase[idx] = (bossPhaseSequences[enemyKind[idx] - 28])[bossSequenceIndex];
					bossSequenceIndex++;
					if (bossSequenceIndex >= (bossPhaseSequences[enemyKind[idx] - 28]).length)
					{
						bossSequenceIndex = 0;
					}
					else if (enemyKind[idx] == 29 && bossSequenceIndex == 2)
					{
						bossSequenceIndex = 0;
					}
					// The phase value indexes bossPhaseDurations, so every value in bossPhaseSequences must
					// be a valid index there.
					enemyFlashTimer[idx] = bossPhaseDurations[enemyPhase[idx]];
			}
			return;
		}
		switch (enemyKind[idx])
		{
			case 28:
				switch (enemyPhase[idx])
				{
					// Phases 0 and 1 act on the shared timer: phase 0 fires one kind-7 enemy at
					// the player with a random sideways offset of up to two tiles, phase 1 drops a
					// kind-0 enemy from a top corner at an angle from GameScreen.bossShotAngles.
					case 0:
					case 1:
						// bossActionTimer and bossActionDue are shared by all entities. The shot fires
						// once, on the call after the countdown goes negative, and the timer is
						// then reloaded from bossParams.
						if (bossActionTimer >= 0)
						{
							bossActionTimer -= elapsed;
							if (bossActionTimer < 0)
							{
								bossActionDue = true;
							}
						}
						else if (bossActionDue)
						{
							bossActionDue = false;

							// spawnEnemy takes kind, subtype, energy and speed in that order, so
							// frame is the kind spawned and health its subtype 7, which
							// updateEnemies moves in a straight line.
							int type = 0;
							int frame = 7;
							int health = 7;
							byte energy = (byte) GameScreen.randomRange(70, 90);
							int offsetX;
							int offsetY;

							if (enemyPhase[idx] == 0)
							{
								// Target the player.
								type = GameScreen.angleBetween(enemyX[idx] >> 16, enemyY[idx] >> 16, playerPixelX + GameScreen.randomRange(-2, 2) * 18, playerPixelY);
								bossActionTimer = bossParams[0];

								offsetX = enemyX[idx];
								offsetY = enemyY[idx];
							}
							else
							{
								frame = 0;
								energy = (byte) GameScreen.randomRange(50, 70);
								// -18 px in 16.16, one tile above row 0.
								offsetY = -18 * 64 * 1024;

								// Spawn at a random side.
								if (GameScreen.randomRange(0, 1) == 0)
								{
									// Spawn at the left.
									offsetX = 18 * 64 * 1024;
									type = GameScreen.randomRange(GameScreen.bossShotAngles[0], GameScreen.bossShotAngles[1]);
								}
								else
								{
									// Spawn at the right.
									offsetX = (levelWidth - 1) * 18 << 16;
									type = GameScreen.randomRange(GameScreen.bossShotAngles[2], GameScreen.bossShotAngles[3]);
								}

								bossActionTimer = bossParams[1];
							}

							// Velocity uses the 30 * 1024 / 360 scale that followPath also uses.
							spawnEnemy(
                                    (byte) frame,
                                    (byte) health,
                                    (byte) 10,
									energy,
									offsetX,
									offsetY,
									GameScreen.cosDeg(type) * 30 * 1024 / 360,
									GameScreen.sinTable[type] * 30 * 1024 / 360);
							// A shot flips enemyAnim to -1, so the animation runs backward from
							// the current frame.
							enemyAnim[idx] = -1;
						}
						break;
					// Phase 2 stops the animation; phase 3 does nothing here.
					case 2:
						enemyAnim[idx] = 0;
						break;
					case 3:
						break;
				}
				break;

			case 29:
				switch (enemyPhase[idx])
				{
					case 0:
						// Sway horizontally along a sine of the phase progress.
						temp1 = ((((bossPhaseDurations[enemyPhase[idx]] + enemyFlashTimer[idx]) << 16) / (bossPhaseDurations[enemyPhase[idx]] >> 1)) * 360 >> 16) % 360;

						// The angle above comes from phase progress: the countdown falls from the
						// duration to 0, so (duration + timer) / (duration / 2) falls from 4 to 2
						// and the angle turns two full circles over the phase. The scaled sine is
						// added to x once per call, and to the boss's target object so both move
						// together.
						temp1 = GameScreen.sinDeg(temp1) * 60 * 2 * 1024 / 360;

						enemyX[idx] += temp1;
						projectileX[bossTargetProjectile] += temp1;
						break;
					case 1:
					case 5:
                        if (bossActionTimer >= 0)
                        {
                            bossActionTimer -= elapsed;
                            if (bossActionTimer < 0)
                            {
                                bossActionDue = true;
                            }
						}
						else if (bossActionDue)
						{
							bossActionDue = false;
							byte move = (byte) GameScreen.randomRange(70, 90);
							int cosX = GameScreen.cosDeg(90) * 30 * 1024 / 360;
							int vY = GameScreen.sinTable[90] * 30 * 1024 / 360;
							// Phase 1 drops one kind-7 enemy from a random column 3 to 5, one tile
							// above the boss, heading at angle 90.
							if(enemyPhase[idx] == 1)
							{
								spawnEnemy((byte) 7, (byte) 7, (byte) 10,
										move,
										GameScreen.randomRange(3, 5) * 18 << 16,
										enemyY[idx] - 18 * 64 * 1024,
										cosX,
										vY);
								bossActionTimer = bossParams[0];
							}
							else{
								// Phase 5 drops a row of kind-7 enemies at x = 5 + 17 * i px for i
								// from 1 to 7, leaving out one random i as a gap; i 1 sits at 22
								// px and i 7 at 124 px.
								byte random = (byte) GameScreen.randomRange(1, 7);
								int offsetX = 5;
								for(byte i = 1; i < 8; i++)
								{

									int x = i;
									if(x != random) {
										x = offsetX + (i * 17);
										spawnEnemy(
												(byte) 7,
												(byte) 7,
												(byte) 10,
												(byte) 50,
												x << 16,
												enemyY[idx] - 18 * 64 * 1024,
												cosX,
												vY);
									}
								}
								bossActionTimer = bossParams[1];
 							}
						}
						break;
					// Phase 2 heads at angle 270 and phase 4 at angle 90; each resets enemyVelY
					// only when its sign does not match, then moves by velocity * ms scaled by
					// enemySpeed.
					case 2:
						if (enemyVelY[idx] >= 0){
                            enemyVelY[idx] = GameScreen.sinTable[270] * 30 * 1024 / 360;
						}

						temp1 = enemyVelY[idx] * elapsed;
					// enemySpeed scales the speed in 1/1024 steps, so 1024 leaves the velocity
					// unchanged.
					temp1 = temp1 * enemySpeed[idx] >> 10;

						enemyY[idx] += temp1;
						projectileY[bossTargetProjectile] += temp1;
						break;
					case 3:
						// The shift binds last. This picks a random column from 2 to mapWidth-2,
						// centred (+9 px) in its 18-pixel tile. projectileX is set here, not added
						// to.
						enemyX[idx] = GameScreen.randomRange(2, mapWidth - 2) * 18 + 9 << 16;
						projectileX[bossTargetProjectile] = enemyX[idx];

						break;
					case 4:
						if (enemyVelY[idx] <= 0)
						{
                            enemyVelY[idx] = GameScreen.sinTable[90] * 30 * 1024 / 360;
						}

						temp1 = enemyVelY[idx] * elapsed;
					temp1 = temp1 * enemySpeed[idx] >> 10;
						enemyY[idx] += temp1;
						projectileY[bossTargetProjectile] += temp1;
						// Phase 4 stops at y 18 px and ends the phase at once by setting the
						// countdown to -1.
						if (enemyY[idx] > 18 * 64 * 1024)
						{
							enemyY[idx] = 18 * 64 * 1024;
							enemyFlashTimer[idx] = -1;
						}
						break;
				}
				break;
			case 30:
            temp1 = 0;

            // temp2 is the margin kept from each edge, taken from frame 411's data.
            temp2 = ResourceCache.frames[411][4];

            if (bossParams[2] == 0)
            {
                // bossParams[2] holds the direction: 0 left, 1 right, 2 stopped at an edge.
                // bossParams[1] is the speed.
                enemyX[idx] -= (elapsed << 4) * bossParams[1];
                projectileX[bossTargetProjectile] -= (elapsed << 4) * bossParams[1];
            }
            else if (bossParams[2] == 1)
            {
                enemyX[idx] += (elapsed << 4) * bossParams[1];
                projectileX[bossTargetProjectile] += (elapsed << 4) * bossParams[1];
            }

            // Phases 1 and 2 move toward playerFixedX and the others move away from it. Either way the
            // entity stops when within frame 411's anchor margin of a screen edge.
            if (enemyPhase[idx] == 2 || enemyPhase[idx] == 1)
            {
                if (playerFixedX < enemyX[idx])
                {
                    bossParams[2] = 0;
                    if ((enemyX[idx] >> 16) - temp2 <= 0)
                    {
                        bossParams[2] = 2;
                    }
                }
                else
                {
                    bossParams[2] = 1;
                    if ((enemyX[idx] >> 16) + temp2 > levelWidth * 18)
                    {
                        bossParams[2] = 2;
                    }
                }
            }
            else
            {
                if (playerFixedX < enemyX[idx])
                {
                    bossParams[2] = 1;
                    if ((enemyX[idx] >> 16) + temp2 > levelWidth * 18)
                    {
                        bossParams[2] = 2;
                    }
                }
                else
                {
                    bossParams[2] = 0;
                    if ((enemyX[idx] >> 16) - temp2 <= 0)
                    {
                        bossParams[2] = 2;
                    }
                }
            }
            break;
			// Phase 3 arms a 250 ms wait; phase 4 then speeds up by bossParams[1] every 500 ms, up
			// to 120, with a new random heading each time; phase 5 keeps the boss away from the
			// arena edges.
			case 31:
				switch (enemyPhase[idx])
				{
					case 3:
						bossActionDue = false;
						bossActionTimer = 250;
						break;
					case 4:
						if (bossActionTimer >= 0)
						{
							bossActionTimer -= elapsed;
							if (bossActionTimer < 0)
							{
								bossActionDue = true;
							}
						}

						if (bossActionDue)
						{
							enemySpeed[idx] += bossParams[1];
							if (enemySpeed[idx] > 12 * 10)
							{
								enemySpeed[idx] = 12 * 10;
							}

							temp1 = GameScreen.randomRange(1, 359);
                            enemyVelX[idx] = GameScreen.cosDeg(temp1) * 30 * 1024 / 360;
                            enemyVelY[idx] = GameScreen.sinTable[temp1] * 30 * 1024 / 360;

							bossActionDue = false;
							bossActionTimer = 500;
						}

						break;
					case 5:
						if (bossActionTimer >= 0)
						{
							bossActionTimer -= elapsed;
							if (bossActionTimer < 0)
							{
								bossActionDue = true;
							}
						}

						// Once the timer fires in phase 5, the boss's tile (its position plus
						// frame 436's offsets) picks a heading: column 1 or less 0 to 90 or 270 to
						// 359, column 7 or more 90 to 270, row 1 or less 0 to 180, row 6 or more
						// 180 to 359, the row test overriding the column. Away from every edge no
						// heading is chosen, bossActionDue stays set, and the test repeats each
						// call while the boss keeps moving.
						temp1 = -1;
						if (bossActionDue)
						{
							temp2 = ((enemyX[idx] >> 16) + ResourceCache.frames[436][4]) / 18;
							temp3 = ((enemyY[idx] >> 16) + ResourceCache.frames[436][5]) / 18;
							if (temp2 <= 1){
								if(GameScreen.randomRange(0, 1) == 0)
									temp1 = GameScreen.randomRange(0, 90);
								else temp1 = GameScreen.randomRange(270, 359);
							}

							else if (temp2 >= 7)
								temp1 = GameScreen.randomRange(90, 270);

							if (temp3 <= 1)
								temp1 = GameScreen.randomRange(0, 180);
							else if (temp3 >= 6)
								temp1 = GameScreen.randomRange(180, 359);
						}

						if (temp1 != -1)
						{
                            enemyVelX[idx] = GameScreen.cosDeg(temp1) * 30 * 1024 / 360;
                            enemyVelY[idx] = GameScreen.sinTable[temp1] * 30 * 1024 / 360;

							bossActionDue = false;
							bossActionTimer = 400;
						}
						else
						{
							temp1 = enemyVelX[idx] * elapsed;
							temp1 = temp1 * enemySpeed[idx] >> 10;
							temp2 = enemyVelY[idx] * elapsed;
							temp2 = temp2 * enemySpeed[idx] >> 10;
							enemyX[idx] += temp1;
							enemyY[idx] += temp2;
							projectileX[bossTargetProjectile] += temp1;
							projectileY[bossTargetProjectile] += temp2;
						}
						break;
				}
				break;
		}


	}

	/**
	 * Initializes an entity slot.
	 *
	 * @param idx
	 *            The index to initialize.
	 */
	public static final void    initSlot(int idx)
	{
		// Wakes a waiting enemy: turns its path percentages into pixels, sets its start x from the
		// path's entry side and its y offset, records it in the respawn ring when it respawns,
		// sets subtype 4 (path) or 6 (straight), and allocates its shot arrays from its layer.
		int temp1 = 0;

		// enemyPathId[idx] must be a valid block index here. A lock of -1 throws before any field
		// is set.
		temp1 = pathPercentX[enemyPathId[idx]].length;

		enemyPathX[idx]  = new int[temp1];
		enemyPathY[idx] = new int[temp1];

		for (int j = 0; j < temp1; j++)
		{
				// Percent to pixels in 16.16: x% of the map width and y% of 108 px (9 * 12). With
				// 50% on an 8-column map, (50 << 16) / 100 = 32768, times 144 is 4718592, and >>
				// 16 gives 72 px; 50% of y gives 54 px. Mode 0 adds one tile.
				enemyPathX[idx][j] = (((pathPercentX[enemyPathId[idx]][j] << 16) / 100)  * 18 * mapWidth)  >> 16;

			enemyPathY[idx][j] = (((pathPercentY[enemyPathId[idx]][j] << 16) / 100) * (9 * 12)) >> 16;

			if (levelMode == 0)
			{
				enemyPathY[idx][j] += 18;
			}
		}

		int shift = 0;
		// A one-point path means no path: the enemy starts at that point's x with path -1 and
		// becomes subtype 6 below.
		if (temp1 == 1)
		{
			enemyPathId[idx] = -1;
			enemyX[idx] = enemyPathX[idx][0] << 16;
		}
		else
		{
			// The entry side sets the start x: sides 0 and 4 at the first point, side 2 at x 0,
			// side 6 at the map's right edge. shift is how far above the enemy's row a relative
			// path sits: 54 px from side 0, 27 px from sides 2 and 6.
			switch (pathEntrySides[enemyPathId[idx]])
			{
				case 0:
					shift = 54;

					enemyX[idx] = enemyPathX[idx][0] << 16;
					break;
				case 2:
					shift = 27;

					enemyX[idx] = 0;
					break;
				case 4:
					enemyX[idx] = enemyPathX[idx][0] << 16;
					break;
				case 6:
					shift = 27;

                    enemyX[idx] = (mapWidth * 18) << 16;
					break;
			}
		}

		// Adjust Y based on block positioning and shift.
		if (enemyPathId[idx] > -1 && !pathAbsoluteY[enemyPathId[idx]])
		{
			for (byte j = 0; j < enemyPathY[idx].length; j++)
			{
				enemyPathY[idx][j] += (enemyY[idx] >> 16) - shift;
			}
		}

		// The respawn entry keeps x after the entry-side change but y before the offset below;
		// processQueue applies that offset again to each copy.
		if (enemyRespawns[idx] > 0)
		{
			respawnsLeft[queueHead] = enemyRespawns[idx];
			respawnSource[queueHead] = (short) idx;
			respawnX[queueHead] = enemyX[idx];
			respawnY[queueHead] = enemyY[idx];

			queueHead++;
			if (queueHead >= 2)
			{
				queueHead = 0;
			}
		}

		if (enemyPathId[idx] > -1)
		{
			switch (pathEntrySides[enemyPathId[idx]])
			{
				case 0:
					// The addition binds before the shift, so Y moves down by (viewHeight + 18)
					// pixels in 16.16. This must run after the frames loop above, which reads the
					// unshifted Y.
					enemyY[idx] += viewHeight + 18 << 16;
					break;
				case 2:
				case 6:
					enemyY[idx] += 27 * 64 * 1024;
					break;
			}
		}

		// -1 means no point reached yet, so followPath heads for point 0.
		enemyPathPoint[idx] = -1;

		if (enemyPathId[idx] > -1)
		{
			enemySubtype[idx] = 4;
		}
		else
		{
			enemySubtype[idx] = 6;
		}

		if (enemyLayerId[idx] != -1)
		{
			// enemyShotTimer is seeded from layerTimings, so that row must be at least layerSizes long
			// or arraycopy throws.
			temp1 = layerSizes[enemyLayerId[idx]];

			enemyShotMode[idx]  = new byte[temp1];

			enemyShotTimer[idx] = new int[temp1];

			enemyShotX[idx] = new int[temp1];

			enemyShotY[idx] = new int[temp1];

			enemyShotVelX[idx] = new int[temp1];

			enemyShotVelY[idx] = new int[temp1];

			System.arraycopy(layerTimings[enemyLayerId[idx]], 0, enemyShotTimer[idx], 0, temp1);
		}
	}

	/** Processes the respawn queue. */
	private static void processQueue(int elapsed)
	{

		// Two queue entries, each with copies left; every 500 ms an entry with copies left clones
		// its source into nextEnemySlot at the recorded position, rebuilding path and shot arrays
		// the same way initSlot does.
		for (byte i = 0; i < 2; i++)
		{
			if (respawnsLeft[i] > 0)
			{
				// Advance the respawn timer.
				respawnTimer[i] += elapsed;

				// Respawn a copy of the source entity.
				if (respawnTimer[i] >= 500)
				{
					respawnTimer[i] = 0;

					short tempSrc = respawnSource[i];
					int subIndex = 0;

					// Copy kind, target, health, owner, lock ID, subtype, anim, and group.
					enemyKind[nextEnemySlot] = enemyKind[tempSrc];

					// Copies are never bound to a lane unit.
					enemyLane[nextEnemySlot] = -1;
					// The respawn's enemySpeed starts from the source's enemyStartSpeed, not from the
					// source's current enemySpeed.
					enemySpeed[nextEnemySlot] = enemyStartSpeed[tempSrc];

					enemyStartSpeed[nextEnemySlot] = enemyStartSpeed[tempSrc];

					enemyX[nextEnemySlot] = respawnX[i];
					enemyY[nextEnemySlot] = respawnY[i];

					enemyEnergy[nextEnemySlot] = enemyStartEnergy[tempSrc];
					enemyStartEnergy[nextEnemySlot] = enemyStartEnergy[tempSrc];

					enemyPathPoint[nextEnemySlot] = -1;
					enemyPathId[nextEnemySlot] = enemyPathId[tempSrc];
					if (enemyPathId[nextEnemySlot] > -1)
					{
						enemySubtype[nextEnemySlot] = 4;
					}
					else
					{
						enemySubtype[nextEnemySlot] = 6;
					}

					if (enemyPathId[nextEnemySlot] > -1)
					{
						subIndex = pathPercentX[enemyPathId[nextEnemySlot]].length;

						enemyPathX[nextEnemySlot] = new int[subIndex];
						enemyPathY[nextEnemySlot] = new int[subIndex];

						// The paths are scaled and the frames are set per keyframe.
						for (int j = 0; j < subIndex; j++)
						{
							enemyPathX[nextEnemySlot][j] = (((pathPercentX[enemyPathId[nextEnemySlot]][j] << 16) / 100) * 18 * mapWidth) >> 16;
							enemyPathY[nextEnemySlot][j] = (((pathPercentY[enemyPathId[nextEnemySlot]][j] << 16) / 100) * 9 * 12) >> 16;

							if (levelMode == 0)
							{
								enemyPathY[nextEnemySlot][j] += 18;
							}
						}

						// Same shift as initSlot; side 4 keeps 0.
						byte shift = 0;
						if (subIndex == 1)
						{
							enemyPathId[nextEnemySlot] = -1;
						}
						else
						{
							switch (pathEntrySides[enemyPathId[nextEnemySlot]])
							{
								case 0:
									shift = 54;
									break;

								case 2:
								case 6:
									shift = 27;
									break;
							}
						}
						if (enemyPathId[nextEnemySlot] > -1 && !pathAbsoluteY[enemyPathId[nextEnemySlot]])
						{
							for (byte j = 0; j < enemyPathY[nextEnemySlot].length; j++)
							{
								enemyPathY[nextEnemySlot][j] += (enemyY[nextEnemySlot] >> 16) - shift;
							}
						}

						if (enemyPathId[nextEnemySlot] > -1)
						{
							switch (pathEntrySides[enemyPathId[nextEnemySlot]])
							{
								case 0:
									enemyY[nextEnemySlot] += viewHeight + 18 << 16;
									break;
								case 2:
								case 6:
									// shift << 16 is 27 px here, the same offset initSlot adds for
									// these sides.
									enemyY[nextEnemySlot] += shift << 16;
									break;
							}
						}
					}

					enemyLayerId[nextEnemySlot] = enemyLayerId[tempSrc];
					if (enemyLayerId[nextEnemySlot] != -1)
					{
						subIndex = layerSizes[enemyLayerId[nextEnemySlot]];

						enemyShotMode[nextEnemySlot] = new byte[subIndex];

						enemyShotTimer[nextEnemySlot] = new int[subIndex];

						enemyShotX[nextEnemySlot] = new int[subIndex];

						enemyShotY[nextEnemySlot] = new int[subIndex];

						enemyShotVelX[nextEnemySlot] = new int[subIndex];

						enemyShotVelY[nextEnemySlot] = new int[subIndex];

						System.arraycopy(layerTimings[enemyLayerId[nextEnemySlot]], 0, enemyShotTimer[nextEnemySlot], 0, subIndex);
					}

					// Every copy starts with forward animation and no sweep.
					enemyAnim[nextEnemySlot] = 1;

					enemySweepDirection[nextEnemySlot] = 0;

					// Create a visual effect to show the entity is spawning onscreen.
					int tempX = cameraToScreen((enemyY[nextEnemySlot] >> 16), true);
					// tempX holds a screen y. An x of 0 always lies inside the margin, so the
					// effect appears when the copy's y is within 18 px of the view.
					if (isInsideBounds(0, tempX, 18) || isInsideBounds(levelWidth * 18, tempX, 18))
					{
						spawnEffects(1,
								enemyX[nextEnemySlot],
								enemyY[nextEnemySlot],
								2,
								3,
								5,
								5,
								500);
					}

					// Advance the spawn index and wrap it back before the end of the entity arrays.
					nextEnemySlot++;
					if (nextEnemySlot >= enemyCount)
					{
						nextEnemySlot = (short) (enemyCount - 8);
					}

					// Starting from the value allocateEnemies gives, the cursor cycles through the
					// eight spare slots at the end.
					respawnsLeft[i]--;
				}
			}
		}
	}

	/**
	 * Releases an entity slot.
	 *
	 * @param idx
	 *            The index to release.
	 * @param force
	 *            Removes the entity immediately instead of setting it to sleep.
	 * @param modScore
	 *            Indicates whether or not the score gets modified.
	 */
	public static final void    releaseSlot(int idx, boolean force, boolean modScore)
	{
		// In car state 4, count down the pending group members that this entity belongs to.
		if(carState  == 4)
			for (int j = 0; j < projectileSlotCount; j++)
			{
				// loadLevel gives kind-7 objects two data bytes, the linked count and first enemy
				// slot. Each released enemy in such a range lowers pendingCount, and updateCar
				// leaves state 4 when it reaches 0.
				if (projectileData[j].length == 2)
				{
					for (int k = 0; k < projectileData[j][0]; k++)
					{
					if (idx == projectileData[j][1] + k)
						{
							pendingCount--;
						}
					}
				}
			}


		// A bound lane unit goes back to state 0 with its burst timer at 0; updateUnit retires it
		// 4000 ms later, once its burst is over.
		if (enemyLane[idx] != -1)
		{
			byte temp1 = enemyLane[idx];

			// Create a visual effect at the linked target.
			spawnEffects(1,
					laneOriginX[temp1],
					laneOriginY[temp1],
					2,
					5,
					10,
					10,
					1000);

			laneState[temp1] = 0;
			laneBurstTimer[temp1] = 0;
		}

		spawnEffects(0,
				enemyX[idx],
				enemyY[idx],
				2,
				5,
				10,
				10,
				1000);

		// The score weight comes from the starting energy, not what was left.
		if (modScore)
		{
			GameScreen.addWeightedScore((byte) 1, enemyStartEnergy[idx]);
		}

		// The path arrays are dropped; only initSlot or processQueue builds them again.
		enemyPathX[idx] = null;
		enemyPathY[idx] = null;

		// If this entity shouldn't be removed from the spawn list immediately, set it to
		// sleep and reset its energy.
		if (!force && levelMode != 3 )
		{
			// The enemy stays as an energy pickup (subtype 5) that handleCollisions gives to the
			// player: start energy up to 2 leaves 1, 3 or 4 leaves 2, more leaves 3.
			if (enemyStartEnergy[idx] <= 2)
			{
				enemyEnergy[idx] = 1;
			}
			else if (enemyStartEnergy[idx] <= 4)
			{
				enemyEnergy[idx] = 2;
			}
			else
			{
				enemyEnergy[idx] = 3;
			}
			enemySubtype[idx] = 5;

			// Clamp the X position back inside the screen edges.
			int tempX = cameraToScreen((enemyX[idx] >> 16), false);
			if (tempX <= 0)
			{
				enemyX[idx] = 4 << 16;
			}
			else if (tempX >= screenWidth)
			{
				// This evaluates as ((levelWidth * 18) - 4) << 16, which is 4 pixels inside the right
				// edge.
				enemyX[idx] = (levelWidth * 18) - 4 << 16;
			}
			return;
		}
		// A forced removal, or any removal in levelMode 3, leaves energy -1 and subtype 2, which
		// updateEnemies skips.
		enemyEnergy[idx] = -1;
		enemySubtype[idx] = 2;
	}


    /**
     * Advances each shot slot of enemy id. Mode 0 counts down, 1 moves, 2 aims from the enemy and
     * launches, and 4 aims at specialX[0]/specialY[0]. Slot counts come from the group's layerSizes entry.
     */
    public static final void updateEnemyShots(int dt, int id) {
        // count shots come from the enemy's layer; defaults is a fresh copy of the layer's
        // first-fire times used to rearm a slot, so the layer row must still be loaded.
        byte count = layerSizes[enemyLayerId[id]];
        byte[] layers = layerData[enemyLayerId[id]];
        int[] defaults = new int[count];
        System.arraycopy(layerTimings[enemyLayerId[id]], 0, defaults, 0, defaults.length);
        byte[] modes = enemyShotMode[id];
        int[] posX = enemyShotX[id];
        int[] posY = enemyShotY[id];
        int[] stepX = enemyShotVelX[id];
        int[] stepY = enemyShotVelY[id];
        int[] timers = enemyShotTimer[id];

        byte done = 0;
        for (byte i = 0; i < count; ++i) {
            switch (modes[i]) {
                case 1: {
                    // Movement is velocity * ms >> 4; bosses (kind 28 and up) move their shots
                    // twice as far.
                    int dx = (stepX[i] * dt) >> 4;
                    int dy = (stepY[i] * dt) >> 4;
                    if (enemyKind[id] >= 28) {
                        dx <<= 1;
                        dy <<= 1;
                    }
                    int oldX = posX[i];
                    int oldY = posY[i];
                    posX[i] += dx;
                    posY[i] += dy;

                    // 1474560 is 22.5 px in 16.16 fixed point, so this box sits just above
                    // specialY[0], close to the point mode 4 aims at (22 px up). A shot within 18 px
                    // of it on both axes is cancelled with no effect, and its slot is rearmed with
                    // the group's default timer.
                    if (specialType[0] == 2 && specialState[0] == 1
                            && (Math.abs(specialX[0] - posX[i]) >> 16) < 18
                            && (Math.abs(specialY[0] - 1474560 - posY[i]) >> 16) < 18) {
                        timers[i] = defaults[i];
                        modes[i] = 0;
                    }

                    // Shots of kind 30 pass through walls; other shots stop on class 1 or 3 tiles
                    // and leave sparks.
                    if (enemyKind[id] != 30) {
                        if (isBlocked(((posX[i] / 18) >> 16),
							((posY[i] / 18) >> 16), (byte)
                                            2)) {
                            modes[i] = 0;
                            emitParticles(posX[i] >> 16, posY[i] >> 16,
                                    directionTo(oldX, oldY, posX[i], posY[i]), 1, (byte)5);
                        }
                    }

                    // A shot inside the player's 5 px box deals 1 damage and rearms its slot.
                    if (GameScreen.isWithinBox(posX[i] >> 16, posY[i] >> 16, playerPixelX, playerPixelY,
                            5, 5)) {
                        damagePlayer(1);
                        timers[i] = defaults[i];
                        modes[i] = 0;
                        emitParticles(posX[i] >> 16, posY[i] >> 16,
                                directionTo(oldX, oldY, posX[i], posY[i]), 1, (byte)5);
                    }

                    // Obstacles of kinds 1 and 2 absorb shots; kind 2's box is shifted and halved
                    // as in handleCollisions.
                    for (int j = 0; j < obstacleCount; ++j) {
                        if (obstacleStatus[j] != 1) {
                            if (obstacleKind[j] == 1 || obstacleKind[j] == 2) {
                                int tx = obstacleX[j] >> 16;
                                int ty = obstacleY[j] >> 16;
                                int w = obstacleWidth[j];
                                int h = obstacleHeight[j];
                                if (obstacleKind[j] == 2) {
                                    tx += (obstacleWidth[j] >> 1) - 10;
                                    w >>= 1;
                                    h >>= 1;
                                }

                                if (GameScreen.isWithinBox(posX[i] >> 16, posY[i] >> 16,
                                        tx, ty, w, h)) {
                                    modes[i] = 0;
                                    emitParticles(posX[i] >> 16, posY[i] >> 16,
                                            directionTo(oldX, oldY, posX[i], posY[i]), 1, (byte)5);
                                }
                            }
                        }
                    }
                }
                // moving shots fall through and also run down their timer
                case 0:
                    timers[i] -= dt;
                    if (timers[i] <= 0) {
                        // done counts the slots found expired on this call. Only when all count of
                        // them are expired together does subtype 5 gain SHOTS_SPENT_MASK, while other
                        // subtypes are reset to 0.
                        if (enemyKind[id] < 28) {
                            // Only an enemy in subtype 2, 5 or 0 retires a shot on expiry, with
                            // sparks if it was flying. A living enemy instead switches the slot to
                            // mode 2 and fires again, unless SILENCED_MASK is set.
                            if (enemySubtype[id] == 2 || enemySubtype[id] == 5
                                    || enemySubtype[id] == 0) {
                                if (modes[i] != 0) {
                                    emitParticles(posX[i] >> 16, posY[i] >> 16,
                                            directionTo(posX[i], posY[i],
                                                    posX[i] + stepX[i], posY[i] + stepY[i]), 1, (byte)5);
                                }

                                modes[i] = 0;
                                ++done;

                                if (done == count) {
                                    if (enemySubtype[id] == 5) {
                                        enemyStatusFlags[id] |= SHOTS_SPENT_MASK;
                                    } else {
                                        enemySubtype[id] = 0;
                                        enemyShotVelX[id] = null;
                                        enemyShotVelY[id] = null;
                                        enemyShotX[id] = null;
                                        enemyShotY[id] = null;
                                        enemyShotMode[id] = null;
                                        enemyShotTimer[id] = null;
                                    }
                                }
                            } else if ((enemyStatusFlags[id] & SILENCED_MASK) == 0) {
                                modes[i] = 2;
                            }
                        } else {
                            // Bosses 30 and 31 fire only in phase 2; in other phases an expired
                            // slot gets its default time back.
                            switch (enemyKind[id]) {
                                case 30:
                                    if (enemyPhase[id] == 2) {
                                        modes[i] = 2;
                                    } else {
                                        timers[i] = defaults[i];
                                    }
                                    break;
                                case 31:
                                    if (enemyPhase[id] == 2) {
                                        modes[i] = 2;
                                    } else {
                                        timers[i] = defaults[i];
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                case 2: {
                    // Mode 2 starts the shot at the enemy. Kind 30 spreads six muzzles 11 px
                    // apart, the first 11 px right of its x less frame 412's width value; kind 31
                    // uses three at -20, 0 and +20 px.
                    posX[i] = enemyX[id];
                    posY[i] = enemyY[id];

                    if (enemyKind[id] == 30) {
                        posX[i] = enemyX[id] - (ResourceCache.frames[412][2] << 16)
                                + ((1 + (i % 6)) << 16) * 11;
                    } else if (enemyKind[id] == 31) {
                        posX[i] = enemyX[id]
                                + ((-1 + (i % 3)) << 16) * 20;
                    }
                    int tx = enemyX[id] >> 16;
                    int ty = enemyY[id] >> 16;
                    // Targets 0 to 7 are fixed offsets, 132 px sideways and viewHeight vertically,
                    // in order around the enemy starting straight up. Target 8 aims at
                    // playerPixelX/playerPixelY. Any other value aims at the enemy itself.
                    switch (layers[i]) {
                        case 0:
                            ty -= viewHeight;
                            break;
                        case 1:
                            tx += screenWidth;
                            ty -= viewHeight;
                            break;
                        case 2:
                            tx += screenWidth;
                            break;
                        case 3:
                            tx += screenWidth;
                            ty += viewHeight;
                            break;
                        case 4:
                            ty += viewHeight;
                            break;
                        case 5:
                            tx -= screenWidth;
                            ty += viewHeight;
                            break;
                        case 6:
                            tx -= screenWidth;
                            break;
                        case 7:
                            tx -= screenWidth;
                            ty -= viewHeight;
                            break;
                        case 8:
                            tx = playerPixelX;
                            ty = playerPixelY;
                            break;
                    }

                    short angle = GameScreen.angleBetween(posX[i] >> 16, posY[i] >> 16, tx, ty);

                    // Shots fly at the 18432 / 360 scale and run for 6000 ms before their timer
                    // expires.
                    stepY[i] = GameScreen.sinTable[angle] * 18432 / 360;
                    stepX[i] = GameScreen.cosDeg(angle) * 18432 / 360;
                    timers[i] = 6000;
                    modes[i] = 1;
                    break;
                }
                // Mode 4 aims at 22 px above the first special slot, the same point
                // updateParticles rings with burst sparks.
                case 4: {
                    int tx = specialX[0] >> 16;
                    int ty = (specialY[0] >> 16) - 22;
                    short angle = GameScreen.angleBetween(posX[i] >> 16, posY[i] >> 16, tx, ty);

                    stepY[i] = GameScreen.sinTable[angle] * 18432 / 360;
                    stepX[i] = GameScreen.cosDeg(angle) * 18432 / 360;
                    timers[i] = 6000;
                    modes[i] = 1;
                    break;
                }
            }
        }
        enemyShotMode[id] = modes;
        enemyShotX[id] = posX;
        enemyShotY[id] = posY;
        enemyShotVelX[id] = stepX;
        enemyShotVelY[id] = stepY;
        enemyShotTimer[id] = timers;
    }

    private static void damageCar(int amount) {
        // carShield absorbs first and only the overflow reaches carHealth. For example,
        // carShield 1 hit for 3 leaves 0 and passes 2 on.
        if (carShield > 0) {
            carShield -= amount;
            if (carShield < 0) {
                amount = -carShield;
                carShield = 0;
            } else {
                amount = 0;
            }
        }
        if (carShield == 0 && amount > 0) {
            // carHitTimer 750 starts the blink handled at the end of updateCar.
            carHitTimer = 750;
            carHealth -= amount;

            // With levelMode 3, carHealth refills to cannonCount+4. Otherwise car state 9 starts
            // with a 1200 pause timer.
            if (carHealth <= 0) {
                if (levelMode == 3) {
                    carHealth = cannonCount + 4;
                } else {
                    emitParticles(carPixelX, carPixelY, carFacing, 15, (byte)4);
                    carState = 9;
                    pauseTimer = 1200;
                    SoundManager.stop();
                    SoundManager.play(47, 1);
                }
            }
        }
    }

    /**
     * Ignored while playerInvulnerable is set or playerState is 1. A non-fatal hit sets
     * playerInvulnerable, and a fatal one sets both, so later damage is dropped until those are
     * cleared.
     */
    private static void damagePlayer(int amount) {
        if (playerInvulnerable || playerState == 1) {
            return;
        }

        // One hit is capped at 5, the full health a level starts with.
        if (amount > 5) {
            amount = 5;
        }

        // playerShield absorbs first and only the overflow reaches playerHealth. For example, playerShield
        // 2 hit for 5 leaves 0 and carries 3.
        if (playerShield > 0) {
            playerShield -= amount;
            if (playerShield < 0) {
                amount = -playerShield;
                playerShield = 0;
            } else {
                amount = 0;
            }
        }

        if (playerShield == 0 && amount > 0) {
            playerHealth -= amount;

            if (playerHealth <= 0) {
                // The tutorial refills instead of killing.
                if (levelMode == 3) {
                    playerLives = 3;
                    playerHealth = 5;
                } else {
                    playerState = 1;
                    emitParticles(playerPixelX, playerPixelY, playerFacing, 30, (byte) 4);
                    // respawn waits 1200 ms before spending a life.
                    deathTimer = 200 * 6;
                    actionPressed = false;
                    blastRadius = 0;
                    chargeTimer = 1000;
                    gunsActive = false;
                    hudDirty = true;
                    playerInvulnerable = true;

                    // Clears the first 16 entries, so gunShotState and specialState must hold at least
                    // 16.
                    for (int i = 0; i < 16; ++i) {
                        gunShotState[i] = 0;
                    }
                    for (int i = 0; i < 16; ++i) {
                        specialState[i] = 0;
                    }
                }
            } else {
                emitParticles(playerPixelX, playerPixelY, playerFacing, amount, (byte) 0);
                // blinkTimer starts at 12, so 4 blink steps of 125 ms (500 ms) remain before
                // updatePlayer ends invulnerability; respawn starts it at 0 for 2000 ms.
                playerInvulnerable = true;
                blinkTimer = 12;
            }

            hudDirty = true;
        }
    }

    /**
     * Places a unit in the next slot of a ring over laneCount, overwriting whatever that slot
     * held. laneTileX holds its tile column and laneTileY its tile row.
     */
    public static final void spawnUnit(int id) {

        // The enemy is bound to the lane at laneIndex.
        enemyLane[id] = laneIndex;
        laneState[laneIndex] = 3;
        laneBurstPhase[laneIndex] = 0;
        // 22 * 175 = 3850, so updateUnit opens the first burst about 150 ms later, when the
        // counter passes 4000.
        laneBurstTimer[laneIndex] = 22 * 175;

        // The unit starts viewHeight/2 + 18 px above cameraPos[1], 96 px above.
        laneOriginY[laneIndex] = (cameraPos[1]
                - ((viewHeight >> 1) + 18)) << 16;
        lanePixelY[laneIndex] = laneOriginY[laneIndex] >> 16;
        laneTileY[laneIndex] = lanePixelY[laneIndex] / 18;

        boolean ok = false;

        // With levelMode 3, the column left by this slot's previous unit is tried first.
        if (levelMode != 3) {
            laneTileX[laneIndex] = GameScreen.randomRange(0, mapWidth - 1);
        }

        // reroll the column until the cell is free
        while (!ok) {
            // The row must contain at least one column where isBlocked returns false, or this
            // loop does not end.
            if (isBlocked(laneTileX[laneIndex], laneTileY[laneIndex], (byte)0)) {
                laneTileX[laneIndex] = GameScreen.randomRange(0, mapWidth - 1);
            } else {
                ok = true;
            }
        }

        // The unit stands at the centre of its column.
        lanePixelX[laneIndex] = laneTileX[laneIndex] * 18 + 9;
        laneOriginX[laneIndex] = lanePixelX[laneIndex] << 16;

        ++laneIndex;

        if (laneIndex >= laneCount) {
            laneIndex = 0;
        }
    }

    /**
     * Runs each lane's shots through updateUnit, then moves the unit by its state. A return inside
     * the loop ends the whole pass, so later lanes wait until the next frame.
     */
    private static void updateUnits(int dt) {
        for (int i = 0; i < laneCount; ++i) {
            if (laneState[i] == 4) {
                continue;
            }

            updateUnit(dt, i);

            if (laneState[i] != 0) {
                switch (laneState[i]) {
                    case 2: {

                        int c = 0;
                        int c2 = 0;

                        for (byte n = 1; n < 8; ++n) {
                            for (byte d = -1; d < 2; d += 2) {
                                // Each side is scanned outward 1 to 7 tiles. A side stops at its
                                // first cell where isBlocked(...,0) is true. The first tile whose
                                // own cell and the cell below both test false becomes the target.
                                // laneTilesLeft holds its distance in tiles, and state 2 moves right
                                // while 6 moves left. Right is tried before left at equal
                                // distance.
                                if ((c != 0 && d == 1) || (c2 != 0 && d == -1)) {
                                    continue;
                                }

                                int tx = laneTileX[i] + n * d;
                                if (isBlocked(tx, laneTileY[i], (byte)0)) {
                                    if (d == 1) {
                                        c = 1;
                                    } else {
                                        c2 = 1;
                                    }
                                } else if (isBlocked(tx, laneTileY[i] + 1, (byte)0)) {

                                } else {
                                    laneFacing[i] = (d == 1) ? (byte) 2 : (byte) 6;
                                    laneTilesLeft[i] = n;
                                    laneState[i] = 3;

                                    return;
                                }
                            }
                        }
                        // With no opening within seven tiles either way the unit stops.
                        laneState[i] = 5;
                        continue;
                    }
                    // State 3 walks: frames change every 200 ms, and the step of (ms << 4) * 90 is
                    // capped at 17 px so one call never skips a whole 18-px tile.
                    case 3: {
                        laneStepTimer[i] += dt;
                        if (laneStepTimer[i] > 200) {
                            laneStepTimer[i] = 0;
                            ++laneStepFrame[i];
                            if (laneStepFrame[i] >= 4) {
                                laneStepFrame[i] = 0;
                            }
                        }

                        int y = laneOriginY[i];
                        int x = laneOriginX[i];

                        int move = ((dt << 4) * 90);
                        if (move >= 1114112) {
                            move = 1114112;
                        }

                        switch (laneFacing[i]) {
                            case 2:
                                x += move;
                                break;
                            case 4:
                                y += move;
                                break;
                            case 6:
                                x -= move;
                                break;
                        }

                        int newX = x / 18;
                        newX >>= 16;
                        int newY = y / 18;
                        newY >>= 16;

                        // Once laneTilesLeft is 0, sideways travel drains laneSlideDistance. When the timer
                        // runs out, the unit turns to state 4 (straight down) and laneTilesLeft goes
                        // to -1, so this block and the reload below do not fire again.
                        if (laneTilesLeft[i] == 0 && laneFacing[i] != 4) {
                            laneSlideDistance[i] -= move;
                            if (laneSlideDistance[i] <= 0) {
                                laneFacing[i] = 4;
                                laneTilesLeft[i] = -1;
                            }
                        }

                        // Each column crossed while walking sideways uses one of laneTilesLeft; at
                        // 0 the unit slides 9 px more, to the column centre, before turning down.
                        if (laneTileX[i] != newX) {
                            --laneTilesLeft[i];
                            if (laneTilesLeft[i] == 0) {
                                laneSlideDistance[i] = 9 * (1024 << 6);
                            }
                        }

                        // A blocked next tile sends the unit to state 2 without moving it, and
                        // ends the pass over the lanes.
                        if (isBlocked(newX, newY, (byte)0)) {
                            laneState[i] = 2;
                            return;
                        } else {
                            laneOriginX[i] = x;
                            laneOriginY[i] = y;

                            lanePixelX[i] = laneOriginX[i] >> 16;
                            lanePixelY[i] = laneOriginY[i] >> 16;

                            laneTileX[i] = newX;
                            laneTileY[i] = newY;

                            if (laneStopTileX[i] == laneTileX[i]
                                    && laneStopTileY[i] == laneTileY[i]) {
                                laneState[i] = 5;
                            }
                        }
                        break;
                    }
                    case 5:
                        break;
                    default:
                        continue;
                }

                // Units in states 3 and 5 more than viewHeight + 18 px past the camera centre in y
                // go back to state 0.
                if (lanePixelY[i] - cameraPos[1]
                        > viewHeight + 18) {
                    laneState[i] = 0;
                }
            }
        }
    }

    /**
     * Fires and moves the shots of unit id. laneBurstPhase 0 waits for the 4000 counter, and 1
     * fires the remaining slots 450 apart.
     */
    private static void updateUnit(int dt, int id) {
        // The lane's shot arrays are used through local references and stored back at the end.
        byte[] alive = laneShotAlive[id];
        int[] xs = laneShotX[id];
        int[] ys = laneShotY[id];
        int[] vx = laneShotVelX[id];
        int[] vy = laneShotVelY[id];

        if (laneState[id] != 4) {
            switch (laneBurstPhase[id]) {
                case 0:
                    // Phase 0 waits. Once the counter passes 4000, an idle lane (state 0) clears
                    // its shots and retires to state 4, while a live one opens a burst with slot
                    // 0.
                    laneBurstTimer[id] += dt;
                    if (laneBurstTimer[id] > 4000) {
                        if (laneState[id] == 0) {
                            for (byte x = 0; x < GameScreen.laneShotSlots[currentLevel]; ++x) {
                                if (alive[x] != 0) {
                                    emitParticles(xs[x] >> 16, ys[x] >> 16,
                                            directionTo(xs[x], ys[x],
                                                    xs[x] + vx[x], ys[x] + vy[x]), 1, (byte)6);
                                }
                                alive[x] = 0;
                            }
                            laneState[id] = 4;

                            return;
                        }

                        int absX = Math.abs(carPixelX - (laneOriginX[id] >> 16));
                        int absY = Math.abs(carPixelY - (laneOriginY[id] >> 16));
                        // too close to the target to open fire
                        if (GameScreen.isqrt(absX * absX + absY * absY) < 36) {

                            break;
                        }

                        laneBurstTimer[id] = 0;
                        laneBurstPhase[id] = 1;
                        xs[0] = laneOriginX[id];
                        ys[0] = laneOriginY[id];

                        // bias raises the aim point while the car drives straight up, by a random
                        // share between a quarter and a half. absX 10 and absY 50 give bias 50 -
                        // 10 + 18 = 58, so the aim is 14 to 29 px above the car.
                        int bias = 0;
                        if (carState == 1 && carFacing == 0) {
                            bias = (absX > absY)
                                    ? (absX - absY)
                                    : (absY - absX + 18);
                        }
                        short angle = GameScreen.angleBetween(laneOriginX[id] >> 16, laneOriginY[id] >> 16,
                                carPixelX, carPixelY - GameScreen.randomRange(bias >> 2, bias >> 1));

                        vy[0] = GameScreen.sinTable[angle] * 18432 / 360;
                        vx[0] = GameScreen.cosDeg(angle) * 18432 / 360;

                        // laneNextShot is the next slot the burst fires.
                        laneNextShot[id] = 1;
                        alive[0] = 1;
                    }
                    break;
                case 1:
                    if (laneState[id] != 0) {
                        laneBurstTimer[id] += dt;
                        if (laneBurstTimer[id] > 450) {
                            laneBurstTimer[id] = 0;
                            byte c = laneNextShot[id];

                            int bias = 0;
                            int absX = Math.abs(carPixelX - (laneOriginX[id] >> 16));
                            int absY = Math.abs(carPixelY - (laneOriginY[id] >> 16));

                            // Within 36 px of the car the burst waits 300 ms (the timer restarts
                            // at 150 of its 450) and tries again.
                            if (GameScreen.isqrt(absX * absX + absY * absY) < 36) {
                                laneBurstTimer[id] = 150;
                                break;
                            }

                            if (carState == 1 && carFacing == 0) {
								
                                bias = absX > absY
                                        ? absX - absY
                                        : absY - absX + 18;
                            }

                            // A slot still flying is replaced, leaving sparks where it was.
                            if (alive[c] == 1) {

                                emitParticles(xs[c] >> 16, ys[c] >> 16,
                                        directionTo(xs[c], ys[c],
                                                xs[c] + vx[c], ys[c] + vy[c]), 1, (byte)6);
                            }

                            xs[c] = laneOriginX[id];
                            ys[c] = laneOriginY[id];

                            short angle = GameScreen.angleBetween(laneOriginX[id] >> 16, laneOriginY[id] >> 16,
                                    carPixelX, carPixelY - GameScreen.randomRange(bias >> 2, bias >> 1));

                            vy[c] = GameScreen.sinTable[angle] * 18432 / 360;
                            vx[c] = GameScreen.cosDeg(angle) * 18432 / 360;

                            alive[c] = 1;
							
                            ++laneNextShot[id];
							
                            // The burst ends once every slot up to laneShotSlots has fired. The group
                            // arrays must hold laneShotSlots[currentLevel] entries.
                            if (laneNextShot[id] == GameScreen.laneShotSlots[currentLevel]) {
                                laneBurstPhase[id] = 0;
                            }
                        }
                    }
					
                    break;
            }
        }

        // c counts empty slots; when every slot is empty the burst phase goes back to 0.
        byte c = 0;

        for (byte i = 0; i < GameScreen.laneShotSlots[currentLevel]; ++i) {
            if (alive[i] == 0) {
                if (++c == GameScreen.laneShotSlots[currentLevel]) {
                    laneBurstPhase[id] = 0;
                }
            } else {
                int oldX = xs[i];
                int oldY = ys[i];

                // Shots move by velocity * ms >> 4 and stop on class 1 or 3 tiles.
                int newX = (vx[i] * dt) >> 4;
                int newY = (vy[i] * dt) >> 4;

                xs[i] += newX;
                ys[i] += newY;

                if (isBlocked(((xs[i] / 18) >> 16),
				((ys[i] / 18) >> 16), (byte)
                                2)) {
                    if (alive[i] != 0) {
                        emitParticles(xs[i] >> 16, ys[i] >> 16,
                                directionTo(oldX, oldY, xs[i], ys[i]), 1, (byte)6);
                    }
                    alive[i] = 0;
                } else {
                    // Kind-8 obstacles on screen block lane shots with frame 331's box.
                    for (int j = 0; j < obstacleCount; ++j) {
                        if (obstacleStatus[j] == 1 || obstacleKind[j] != 8) {
                            continue;
                        }
                        if (isInsideBounds(
                                cameraToScreen(obstacleX[j] >> 16, false),
                                cameraToScreen(obstacleY[j] >> 16, true), 18)) {
                            if (GameScreen.isWithinBox(obstacleX[j] >> 16, obstacleY[j] >> 16,
                                    xs[i] >> 16, ys[i] >> 16, ResourceCache.frames[331][2],
                                    ResourceCache.frames[331][3])) {
                                if (alive[i] != 0) {
                                    emitParticles(xs[i] >> 16, ys[i] >> 16,
                                            directionTo(oldX, oldY, xs[i], ys[i]), 1, (byte)6);
                                }
                                alive[i] = 0;
                            }
                        }
                    }
                    if (alive[i] != 0) {
                        // A shot reaching the 6x6 box at playerPixelX/playerPixelY counts as a kill.
                        // carHealth rises by one, capped at cannonCount+4 below.
                        if (GameScreen.isWithinBox(xs[i] >> 16, ys[i] >> 16, playerPixelX, playerPixelY,
                                6, 6)) {
                            alive[i] = 0;
                            emitParticles(xs[i] >> 16, ys[i] >> 16,
                                    directionTo(oldX, oldY, xs[i], ys[i]), 1, (byte)6);

                            ++carHealth;
                            hitTimer = 750;
                            hitFlag = true;

                            if (GameScreen.rank < 99) {
                                ++shotsCaught;
                            }
                            GameScreen.addWeightedScore((byte) 0, 1);
                            if (shotsCaught >= rankTarget) {
                                // Event 79 fires only when the target is first met at rank 0,
                                // since this check comes before the increment. The rank stops at
                                // 99 and cannonCount at 4.
                                if (GameScreen.rank == 0) {
                                    GameController.handleEvent(79, null);
                                }

                                if (GameScreen.rank < 99) {
                                    ++GameScreen.rank;
                                    updateRankTarget();
                                }

                                cannonCount = (GameScreen.rank > 4) ? 4
                                        : GameScreen.rank;
                                // Meeting the target also refills playerHealth and starts the 2800
                                // ms bonus animation.
                                playerHealth = 5;
                                hudDirty = true;
                                bonusAngleTicks = 0;
                            }
                            if (carHealth > cannonCount + 4) {
                                carHealth = cannonCount + 4;
                            }
                        } else {
							
                            // With levelMode 1, shots pass through the carPixelX/carPixelY box.
                            if (levelMode == 1) {
                                continue;
                            }
							
                            // Otherwise a shot within 3 px of the car costs it 1 health; if that
                            // wrecks the car, the remaining shots wait until the next frame.
                            if (GameScreen.isWithinBox(xs[i] >> 16, ys[i] >> 16, carPixelX, carPixelY,
                                    3, 3)) {
                                alive[i] = 0;
                                emitParticles(xs[i] >> 16, ys[i] >> 16,
                                        directionTo(oldX, oldY, xs[i], ys[i]), 1, (byte)6);
                                damageCar(1);
                                if (carHealth <= 0) {
                                    return;
                                }
                                // Keeps the first carHealth gunShotState entries. For example,
                                // carHealth 3 clears entries 3 to 15.
                                for (int k = carHealth; k < 16; ++k) {
                                    gunShotState[k] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        laneShotAlive[id] = alive;
        laneShotX[id] = xs;
        laneShotY[id] = ys;
        laneShotVelX[id] = vx;
        laneShotVelY[id] = vy;
    }


	/**
	 * Draws the bonus rings around a point in world pixels, converting with the same +66 and
	 * +viewHeight/2 as cameraToScreen.
	 */
	private static void drawIndicators(int centerX,int centerY,Graphics graphics) {

		// Up to three rings, each one starting 220 ticks after the previous one.
		for(int idx=0;idx<3;idx++) {
			int remaining=bonusAngleTicks-idx*220;
			if(remaining<0)	return;
			// The angle turns 3 degrees per 4 ticks; at 400 ticks it is 300. The second angle is a
			// quarter turn ahead, so the sine pair traces an ellipse.
			int angle1=((remaining/4)*3)%360;
			int angle2=angle1+90;
			if(angle1>359) angle1-=360;
			if(angle2>359) angle2-=360;
			// Elliptic orbit that drifts upward as the ticks grow.
			int drawX=centerX+GameScreen.sinTable[angle2]*18/360-cameraPos[0]+66;
			int drawY=centerY+GameScreen.sinTable[angle1]*9/360-cameraPos[1]-remaining/36+(viewHeight>>1);
			// Sprite frame chosen by the ring's age.
			int state=0;
			// Each ring draws frame 355, 356 or 357 as it ages past 933 and 1866 ticks.
			if(remaining<933) state=0;
			else if(remaining<1866) state=1;
			else state=2;
			ResourceCache.drawFrame(drawX,drawY,355+state,graphics);
		}
	}

	/**
	 * While the band is up, a type-3 effect appears every 250 ms at a random x inside the band's
	 * height, and fogFrame cycles 0, 1, 2.
	 */
	private static void updateFog(int dt) {
		if(fogHeight>0) {
			animTimer+=dt;
			if(animTimer>250) {
				spawnEffects(3,GameScreen.randomRange(0,levelWidth*18)<<16,cameraPos[1]+((viewHeight>>1)-GameScreen.randomRange(0,fogHeight>>16))<<16,4,8,10,10,250);
				animTimer=0;
				if(fogFrame<2) fogFrame++;
				else fogFrame=0;
			}
		}
		if(carState!=1 && carState!=6) {
			// The integer ratio 8*viewHeight/200 gives 8 at a height of 200 and 0 below 25. The
			// car is hit once the top reaches half the view minus one tile.
			fogHeight+=(dt<<4)*(8*viewHeight/200);
			// With viewHeight 156 the ratio is 6, so the band grows 96 units per ms, about 1.5 px
			// per second, and reaches the car at 78 - 18 = 60 px.
			if((fogHeight>>16)>(viewHeight>>1)-18) {
				// damageCar(100) wrecks the car unless its shield absorbs that much.
				damageCar(100);
				return;
			}
		} else {
			// In car states 1 and 6 the band sinks at 35/8 of the rise rate.
			if(fogHeight>0) fogHeight-=(dt<<4)*(35*viewHeight/200);
		}
	}

	/**
	 * Runs the car's state machine once play has started; during the countdown and while the
	 * player leaves, the car only climbs at speed 60 and animates.
	 */
	private static void updateCar(int dt) {
		if(startCountdown<=0 && playerState!=2) {
			// Outside these car states an idle period of more than 5000 ticks forces a new goal,
			// except when levelMode is 3.
			if(levelMode!=3 && carState!=4 && carState!=5 && carState!=1 && carState!=0 && carState!=7) {
				pendingCount+=dt;
				if(pendingCount>5000) {
					carState=2;
					carManeuver=0;
					pendingCount=0;
				}
			}
			switch(carState) {
				// State 0 waits out pendingCount, then picks a new goal.
				case 0:
					pendingCount-=dt;
					if(pendingCount<=0) carState=2;
				break;
				// State 1 drives straight up (facing 0) or sideways (2 right, 6 left), spending
				// carForwardDistance first, then carSideDistance; the maneuver decides what
				// follows.
				case 1: {
					// Maneuver 4 holds the car while the kind-0 obstacle it passes sits on its
					// last step, which advanceObstacles keeps for 2000 ms.
					if(carManeuver==4 && obstacleStep[carTargetObstacle]==hitLimit[carTargetObstacle]-1) return;
					stepTimer+=dt;
					if(stepTimer>200) {
						stepTimer=0;
						frameIndex++;
						if(frameIndex>=4) frameIndex=0;
					}
					int nextY=carY;
					int nextX=carX;
					// The step is (ms << 4) * 60, capped at 17 px so one call never skips a tile.
					int stepSize=(dt<<4)*60;
					if(stepSize>1114112) stepSize=1114112;
					switch(carFacing) {
						case 2:nextX+=stepSize;break;
						case 6:nextX-=stepSize;break;
						case 0:nextY-=stepSize;
						default:
					}
					int tileX=nextX/18>>16;
					int tileY=nextY/18>>16;
					// carForwardDistance is spent first as travel before the turn; after that carFacing
					// takes carTurnFacing (2 right, 6 left) and carSideDistance counts the sideways
					// distance left.
					if(carForwardDistance>0) {
						carForwardDistance-=stepSize;
						if(carForwardDistance<=0) {
							if(carManeuver==4) carManeuver=0;
							else carFacing=carTurnFacing;
						}
					} else if(carFacing!=0) {
						carSideDistance-=stepSize;
						if(carSideDistance<=0) {
							carFacing=0;
							// After sideways travel: maneuver 2 pauses 2000 ms in state 5;
							// maneuver 5 stops in state 7 if the kind-7 obstacle is still there,
							// otherwise aims 1 to 3 rows up; maneuver 3 becomes 4 with 18 px more
							// forward travel; any other maneuver ends.
							if(carManeuver==2) {
								pendingCount=2000;
								carState=5;
								carManeuver=0;
							} else if(carManeuver==5) {
								if(obstacleStatus[carTargetObstacle]==0) {
									carState=7;
								} else {
									carTargetObstacle=-1;
									goalTileY=lastTileY-GameScreen.randomRange(1,3);
									carState=1;
									carManeuver=0;
									if(carForwardDistance>0) carForwardDistance=0;
								}
							} else if(carManeuver==3) {
								carManeuver=4;
								// 1179648 is 18<<16, so this allows one more tile of travel before
								// carManeuver 4 ends.
								carForwardDistance=1179648;
							}
							else carManeuver=0;
						}
					}
					// A blocked next tile stops the car in state 3 without moving it; state 3 then
					// looks for a way round.
					if(isBlocked(tileX,tileY,(byte)0)) {
						carState=3;
						carManeuver=0;
						carForwardDistance=0;
						carSideDistance=0;
						carTargetObstacle=-1;
						return;
					}
					if(lastTileY!=tileY) {
						lastTileX=tileX;
						lastTileY=tileY;
						// Obstacles are scanned only when a new row is reached and no maneuver
						// runs; the first match starts a maneuver and ends the scan.
						if(carManeuver==0) {
							for(int idx=0;idx<obstacleCount;idx++) {
								if(obstacleStatus[idx]==1 || carManeuver!=0) {
									continue;
								}
								switch(obstacleKind[idx]) {
									case 7:
										// Kind 7 on the car's row with a clear line: drive
										// sideways to 9 px past its x and stop there.
										if(obstacleStatus[idx]==0 && lastTileY-(obstacleY[idx]>>16)/18==0 && GameScreen.hasLineOfSight(lastTileX,lastTileY,(obstacleX[idx]+589824)/18>>16,(obstacleY[idx]>>16)/18,(byte)0)) {
											int goalX=obstacleX[idx]+589824;
											carTurnFacing=carX<goalX?(byte)2:(byte)6;
											carSideDistance=Math.abs(carX-goalX);
											carForwardDistance=1;
											carManeuver=5;
											carTargetObstacle=idx;
											idx=obstacleCount-1;
										}
									break;
									case 0:
										// Kind 0 one row ahead with a clear line to its right end:
										// drive 9 px further up, then sideways to x + width,
										// marking it handled (status 2).
										if(obstacleStatus[idx]==0 && lastTileY-(obstacleY[idx]>>16)/18==1 && GameScreen.hasLineOfSight(lastTileX,lastTileY,(obstacleX[idx]+(obstacleWidth[idx]<<16))/18>>16,(obstacleY[idx]>>16)/18,(byte)0)) {
											int tempPos=obstacleX[idx]+(obstacleWidth[idx]<<16);
											carTurnFacing=carX<tempPos?(byte)2:(byte)6;
											carSideDistance=Math.abs(carX-tempPos);
											carForwardDistance=589824;
											obstacleStatus[idx]=2;
											carManeuver=3;
											carTargetObstacle=idx;
											idx=obstacleCount-1;
										}
									break;
									case 8:
										// Kind 8 is judged by the tile of the point 9 px left of
										// and above it: behind the car or resting on a blocked
										// tile it is only marked; under a blocked tile and within
										// 9 px sideways the car sidesteps by half of frame 390's
										// width; within one row and column with a clear line the
										// car drives to it.
										if(obstacleStatus[idx]==0) {
											int blockX=((obstacleX[idx]-589824)>>16)/18;
											int blockY=((obstacleY[idx]-589824)>>16)/18;
											if((lastTileY-blockY)<0 || isBlocked(blockX,(blockY+1),(byte)0)) {
												obstacleStatus[idx]=2;
											} else if(isBlocked(blockX,blockY-1,(byte)0)) {
												if(Math.abs(obstacleX[idx]-carX)<589824) {
													carTurnFacing=(carX>obstacleX[idx]?(byte)2:(byte)6);
													carSideDistance=ResourceCache.frames[390][2]<<15;
													carSideDistance-=Math.abs(obstacleX[idx]-carX);
													carForwardDistance=(carY-obstacleY[idx]-(ResourceCache.frames[390][3]<<16));
													carManeuver=1;
												}
												obstacleStatus[idx]=2;
											} else if((lastTileY-blockY)<2 && Math.abs(lastTileX-blockX)<2) {
												if(!GameScreen.hasLineOfSight(lastTileX,lastTileY,blockX,blockY,(byte)0)) {
													obstacleStatus[idx]=2;
												} else {
													carTurnFacing=(carX<obstacleX[idx]?(byte)2:(byte)6);
													carSideDistance=Math.abs(carX-obstacleX[idx]);
													carForwardDistance=(carY-obstacleY[idx]-(ResourceCache.frames[390][3]<<16));
													carManeuver=2;
													idx=obstacleCount-1;
												}
											}
										}
									break;
									default:
								}
								// Handled obstacles more than half the ring's height below the
								// car's row are freed.
								if(obstacleStatus[idx]==2) {
									if((lastTileY-(obstacleY[idx]>>16)/18)<(-mapHeight>>1)) {
										obstacleStatus[idx]=1;
									}
								}
							}
						}
						// rowsCrossed counts rows crossed; streamMapRows resets it, so it runs once
						// every second row.
						rowsCrossed++;
						if(rowsCrossed==2) streamMapRows();
					}
					carX=nextX;
					carY=nextY;
					carPixelX=carX>>16;
					carPixelY=carY>>16;
					// Reaching the goal tile waits 2000 ms in state 0.
					if(lastTileX==goalTileX && lastTileY==goalTileY) {
						carState=0;
						pendingCount=2000;
					}
				}
				break;
				// State 2 picks a goal 1 to 15 rows above.
				case 2:
					goalTileY=lastTileY-GameScreen.randomRange(1,15);
					animTimer=-1000;
					carState=1;
				break;
				// State 3 searches up to 8 tiles each way for a free tile with a free tile above
				// it, allowing 17 px of sideways travel per tile. Without a match it stays in
				// state 3 and searches again next frame.
				case 3: {
					lastTileX=carX/18>>16;
					lastTileY=carY/18>>16;
					boolean right=false;
					boolean left=false;
					// Search sideways for the nearest free tile with open space above it.
					for(byte i=1;i<9;i++) {
						for(byte sign=-1;sign<2;sign+=2) {
							if((!right || sign!=1) && (!left || sign!=-1)) {
								int checkX=lastTileX+i*sign;
								if(isBlocked(checkX,lastTileY,(byte)0)) {
									if(sign==1) right=true;
									else left=true;
								} else if(!isBlocked(checkX,lastTileY-1,(byte)0)) {
									carTurnFacing=(sign==1?(byte)2:(byte)6);
									carSideDistance=i*1114112;
									carForwardDistance=1;
									animTimer=-1000;
									carState=1;
									carManeuver=1;
									return;
								}
							}
						}
					}
				}
				break;
				// State 4 waits for releaseSlot to count pendingCount down to 0.
				case 4:
					if(pendingCount<=0) carState=2;
				break;
				case 5:
					pendingCount-=dt;
					if(pendingCount<=0) {
						frameIndex=0;
						animTimer=-1000;
						carState=6;
					}
				break;
				// State 6 plays six frames 150 ms apart while climbing; at the end it drops back 2
				// px (131072 is 2 << 16) and picks a new goal.
				case 6: {
					stepTimer+=dt;
					if(stepTimer>150) {
						stepTimer=0;
						frameIndex++;
						if(frameIndex>=6) {
							frameIndex=0;
							carState=2;
							carY+=131072;
						}
					}
					carY-=(dt<<4)*60;
					int curTileY=carY/18>>16;
					if(curTileY!=lastTileY) {
						lastTileY=curTileY;
						rowsCrossed++;
						if(rowsCrossed==2) streamMapRows();
					}
					carPixelY=carY>>16;
				}
				break;
				// State 7 waits until the targeted kind-7 obstacle is destroyed (status no longer
				// 0), then aims 1 to 3 rows up.
				case 7:
					if(obstacleStatus[carTargetObstacle]!=0) {
						carFacing=0;
						goalTileY=lastTileY-GameScreen.randomRange(1,3);
						carState=1;
						carManeuver=0;
						if(carForwardDistance>0) carForwardDistance=0;
					}
				break;
				default:
			}
			if(carHitTimer>0) {
				carBlinkTimer+=dt;
				// While active, carBlinkTimer cycles from -100 to 300; carHealth 1 restarts the
				// timer at 750 ticks instead of ending it.
				if(carBlinkTimer>300) carBlinkTimer=-100;
				carHitTimer-=dt;
				if(carHitTimer<=0) {
					if(carHealth==1) carHitTimer=1000*3/4;
					else carBlinkTimer=0;
				}
			}
			
			// A shield makes flashFrame toggle every 75 ms.
			if(carShield>0) {
				flashTimer+=dt;
				if(flashTimer>75) {
					flashTimer=0;
					flashFrame++;
					if(flashFrame>=2) flashFrame=0;
				}
			}
		} else {
			stepTimer+=dt;
			if(stepTimer>200) {
				stepTimer=0;
				frameIndex++;
				if(frameIndex>=4) frameIndex=0;
			}
			carY-=(dt<<4)*60;
			carPixelY=carY>>16;
			int curTileY=carY/18>>16;
			if(curTileY!=lastTileY) {
				lastTileY=curTileY;
				rowsCrossed++;
				if(rowsCrossed==2) streamMapRows();
			}
		}
	}

	/**
	 * Counts down the 1200 ms set by damageCar, then moves to gameState 4, whose transition ends
	 * with event 26.
	 */
	private static void updateTimeout(int dt) {
		pauseTimer-=dt;
		if(pauseTimer<=0) {
			gameState=4;
		}
	}

	/**
	 * Steps ringTopRow back two rows, wrapping to mapHeight-2.
	 */
	private static void streamMapRows() {
		// ringTopRow moves two rows up the ring, wrapping to the last pair.
		rowsCrossed=0;
		GameScreen.ringTopRow-=2;
		if(GameScreen.ringTopRow<0) GameScreen.ringTopRow=mapHeight-2;
		// Near the top of the map (car in rows 0 or 1, or in mode 1 the player above row 6) no
		// more rows are written and the exit starts.
		if(lastTileY<2 || (levelMode==1 && playerTileY<6)) {
			if(playerState!=1) {
				// playerState 2 sends updateCar to its plain rising branch, and all 16 shot slots
				// are cleared.
				playerState=2;
				byte idx=0;
				for(;idx<16;idx++) {
					gunShotState[idx]=0;
					specialState[idx]=0;
				}
				playerInvulnerable=false;
			}
			return;
		}
		// Otherwise, while writePos is above 2, two more rows go into the freed ring rows; when a
		// section's rows run out, writeSection moves to the previous section and loads its height.
		if(GameScreen.writePos>2) {
			GameScreen.writeMapRows(2);
			GameScreen.rowCountdown-=1;
			if(GameScreen.rowCountdown==0) {
				GameScreen.writeSection--;
				GameScreen.rowCountdown=GameScreen.rowHeights[GameScreen.writeSection];
			}
			return;
		}
	}

	/**
	 * Tests one flying gun shot against targetable enemies, then against obstacles, and ends every
	 * shot in the same column at or above a shot that ended.
	 */
	private static void checkGunShotHits(int ticks,byte slot) {
		for(int enemyIdx=0;enemyIdx<enemyCount;enemyIdx++) {
			// Each shot type owns the bit gunShotType+bitOffset; enemies that already carry it are
			// passed over.
			if(canTarget(enemyIdx) && (enemyStatusFlags[enemyIdx]&(1<<(gunShotType[slot]+bitOffset)))==0) {
				// The wall test sits inside the enemy loop, so it runs once per eligible enemy and
				// only when there is one.
				if(isBlocked(gunShotX[slot]/18>>16,gunShotY[slot]/18>>16,(byte)2)) {
					emitParticles(gunShotX[slot]>>16,gunShotY[slot]>>16,(byte)0,1,(byte)2);
					gunShotState[slot]=0;
				} else if(GameScreen.isWithinBox(enemyX[enemyIdx]>>16,enemyY[enemyIdx]>>16,gunShotX[slot]>>16,gunShotY[slot]>>16,9,9)) {
					// Damage is 1 unless a case changes it, and it applies even when the type's
					// mark was already set.
					int dmg=1;
					switch(gunShotType[slot]) {
						// Type 0 sets 4 damage and falls into type 3's knockback. On screen, type
						// 3 reverses the enemy's x speed and negates its angle-90 y speed; type 0
						// throws it along the shot at twice the shot's speed.
						case 0:
							spawnEffects(0,enemyX[enemyIdx],enemyY[enemyIdx],2,3,10,10,1000);
							dmg=4;
						case 3:
							if(isInsideBounds(cameraToScreen(enemyX[enemyIdx]>>16,false),cameraToScreen(enemyY[enemyIdx]>>16,true),18)) {
								if(gunShotType[slot]==3) {
									enemyVelX[enemyIdx] = -enemyVelX[enemyIdx];
									enemyVelY[enemyIdx] = -(GameScreen.sinTable[90]*1920/360);
								} else {
									enemyVelX[enemyIdx] = (gunShotVelX[slot]<<1);
									enemyVelY[enemyIdx] = (gunShotVelY[slot]<<1);
								}
								gunShotState[slot]=0;
							}
						break;
						case 1:
							// Type 1 stuns for 2000 ms; updateEnemies stops moving a stunned enemy
							// and clears the mark with the timer.
							if((enemyStatusFlags[enemyIdx]&flagStun)==0) {
								enemyFlashTimer[enemyIdx]=2000;
								enemyStatusFlags[enemyIdx]|=flagStun;
								gunShotState[slot]=0;
								gunShotTimer[slot]=GameScreen.stepLimit[gunShotType[slot]];
							}
						break;
						case 2:
							// Type 2 silences for 2000 ms, so updateEnemyShots stops re-firing,
							// and deals 2.
							if((enemyStatusFlags[enemyIdx]&SILENCED_MASK)==0) {
								enemyFlashTimer[enemyIdx]=2000;
								enemyStatusFlags[enemyIdx]|=SILENCED_MASK;
								gunShotState[slot]=0;
								gunShotTimer[slot]=GameScreen.stepLimit[gunShotType[slot]];
							}
							dmg=2;
						break;
						case 4:
							// Type 4 marks the enemy with CHAIN_HIT_MASK for 2000 ms.
							if((enemyStatusFlags[enemyIdx]&CHAIN_HIT_MASK)==0) {
								enemyFlashTimer[enemyIdx]=2000;
								enemyStatusFlags[enemyIdx]|=CHAIN_HIT_MASK;
								gunShotState[slot]=0;
								gunShotTimer[slot]=GameScreen.stepLimit[gunShotType[slot]];
							}
						break;
						default:
							gunShotState[slot]=0;
					}
					enemyEnergy[enemyIdx]-=dmg;
					emitParticles(enemyX[enemyIdx]>>16,enemyY[enemyIdx]>>16,(byte)0,1,(byte)3);
					// At 0 energy the enemy drops as a pickup and scores.
					if(enemyEnergy[enemyIdx]<=0) releaseSlot(enemyIdx,false,true);
				}
			}
		}
		if(gunShotState[slot]!=0) {
			for(int obsIdx=0;obsIdx<obstacleCount;obsIdx++) {
				// A shot still flying tests obstacles of kinds 1, 2 and 7 within half a view plus
				// a tile of the camera in y.
				if(obstacleStatus[obsIdx]!=1 && (obstacleKind[obsIdx]==1 || obstacleKind[obsIdx]==2 || obstacleKind[obsIdx]==7)) {
					if(Math.abs((obstacleY[obsIdx]>>16)-cameraPos[1])>(viewHeight>>1)+18) {
						continue;
					}
					int tempX=obstacleX[obsIdx]>>16;
					int tempY=obstacleY[obsIdx]>>16;
					int obsWidth=obstacleWidth[obsIdx];
					int obsHeight=obstacleHeight[obsIdx];
					int sparkType=0;
					switch(obstacleKind[obsIdx]) {
						case 7:
							tempX+=obstacleWidth[obsIdx];
							sparkType=1;
						break;
						case 2:
							tempX+=(obstacleWidth[obsIdx]>>1)-10;
							obsWidth>>=1;
							obsHeight>>=1;
							sparkType=2;
						default:
					}
					if(GameScreen.isWithinBox(gunShotX[slot]>>16,gunShotY[slot]>>16,tempX,tempY,obsWidth,obsHeight)) {
						emitParticles(gunShotX[slot]>>16,gunShotY[slot]>>16,(byte)0,1,(byte)sparkType);
						// Kind-7 obstacles lose one hitLimit per shot, with an extra effect for
						// type 0, and are freed at 0, which lets a car waiting in state 7 move on.
						if(obstacleKind[obsIdx]==7) {
							if(gunShotType[slot]==0) spawnEffects(0,obstacleX[obsIdx]+589824,obstacleY[obsIdx]+294912,1,2,10,10,500);
							hitLimit[obsIdx]-=1;
							if(hitLimit[obsIdx]<=0) {
								spawnEffects(4,obstacleX[obsIdx]+589824,obstacleY[obsIdx]+294912,8,10,10,10,500);
								
								obstacleStatus[obsIdx]=1;
							}
						}
						gunShotState[slot]=0;
					}
				}
			}
		}
		if(gunShotState[slot]==0) {
			topGunShotSlot=slot;
			for(int idx=0;idx<16;idx++) {
				if(gunShotY[idx]<=gunShotY[slot] && gunShotX[idx]==gunShotX[slot]) {
					gunShotState[idx]=0;
				}
			}
		} else if(gunShotY[topGunShotSlot]>gunShotY[slot]) {
			// topGunShotSlot follows the live shot with the smallest y.
			topGunShotSlot=slot;
		}
	}

	private static void checkSpecialHits(int dt,byte slot) {
		for(int idx=0;idx<enemyCount;idx++) {
			if((enemySubtype[idx]==3 || enemySubtype[idx]==6 || enemySubtype[idx]==4 || enemySubtype[idx]==7 || enemySubtype[idx]==8) && GameScreen.isWithinBox(enemyX[idx]>>16,enemyY[idx]>>16,specialX[slot]>>16,specialY[slot]>>16,9,9)) {
				int dmg=1;
				switch(specialType[slot]) {
					case 1:
						if(currentLevel==9 && enemyKind[idx]==7) {
							dmg=0;
							break;
						}
						// otherwise pushes the enemy away like types 3 and 4
					case 3:
					case 4: {
						dmg=0;
						short baseAngle=GameScreen.angleBetween(enemyX[idx]>>16,enemyY[idx]>>16,specialX[slot]>>16,specialY[slot]>>16);
						enemyVelX[idx]=-(GameScreen.cosDeg(baseAngle)*61440/360);
						enemyVelY[idx]=-(GameScreen.sinTable[baseAngle]*61440/360);
						int vX=(enemyVelX[idx]*dt)>>4;
						int vY=(enemyVelY[idx]*dt)>>4;
						if((vX>>16)<=18 && (vY>>16)<=18 && (vY<=0 || specialType[slot]!=4)) {
							int nX=(enemyX[idx]+vX)/18>>16;
							int nY=(enemyY[idx]+vY)/18>>16;
							boolean skipCheck=false;
							// In car state 4 enemies are not pushed to a tile whose point lies off
							// screen.
							if(carState==4) skipCheck=!isInsideBounds(cameraToScreen(nX*18,false),cameraToScreen(nY*18+9,true),0);
							if(!isBlocked(nX,nY,(byte)1) && !skipCheck) {
								enemyX[idx]+=vX;
								enemyY[idx]+=vY;
							}
							if(specialType[slot]!=4) {
								enemyStatusFlags[idx]|=PUSHED_MASK;
								enemyFlashTimer[idx]=2000;
							}
						}
					}
					break;
					case 0:
						if((enemyStatusFlags[idx]&SILENCED_MASK)==0) {
							enemyHitTimer[idx]=2000;
							enemyStatusFlags[idx]|=SILENCED_MASK;
							specialState[slot]=0;
							specialTimer[slot]=GameScreen.cooldownTime[specialType[slot]];
						}
						dmg=4;
					break;
					default:
						specialState[slot]=0;
				}
				if(dmg>0) {
					emitParticles(enemyX[idx]>>16,enemyY[idx]>>16,(byte)0,1,(byte)3);
					enemyEnergy[idx]-=dmg;
					if(enemyEnergy[idx]<=0) releaseSlot(idx,false,true);
				}
			}
		}
	}


	// Whether the enemy in the given slot is a valid target for the player.
	public static final boolean canTarget(int index) {
		// Nothing is targetable while playerState is 1, the state updatePlayer hands to respawn.
		if (playerState == 1) {
			return false;
		}
		if (enemyEnergy[index] > 0
				&& (enemySubtype[index] == 3 || enemySubtype[index] == 6 || enemySubtype[index] == 4
						|| enemySubtype[index] == 7 || enemySubtype[index] == 8)
				&& (enemyStatusFlags[index] & UNTARGETABLE_MASK) == 0) {
			if (gunType == 0 || gunType == 2) {
				return true;
			}
			if (enemyX[index] >= playerFixedX - ((1 + cannonCount) * 18 << 16)
					&& enemyX[index] <= playerFixedX + ((1 + cannonCount) * 18 << 16) && playerFixedY > enemyY[index]
					&& GameScreen.hasLineOfSight(playerTileX, playerTileY, enemyX[index] / 18 >> 16,
							enemyY[index] / 18 >> 16, (byte) 1)) {
				return true;
			}
		}
		return false;
	}

	private static void updatePlayer(int dt) {
		int speed = 60;
		if (levelMode == 1) {
			speed += 30;
			carY -= (dt << 4) * 90;
			carPixelY = carY >> 16;
			int tile;
			if ((tile = carY / 18 >> 16) != lastTileY) {
				lastTileY = tile;
				rowsCrossed++;
				// streamMapRows fires only when the count is exactly 2, not on later tile crossings.
				if (rowsCrossed == 2) {
					streamMapRows();
				}
			}
		}
		if (startCountdown > 0) {
			playerFixedY -= (dt << 4) * speed;
			playerPixelY = playerFixedY >> 16;
			playerTileY = playerFixedY / 18 >> 16;
			gunsActive = false;
			return;
		}
		if (playerState == 1) {
			respawn(dt);
			return;
		}
		if (playerState == 2) {
			playerFixedY -= (dt << 4) * (speed + 30);
			playerPixelY = playerFixedY >> 16;
			playerTileY = playerFixedY / 18 >> 16;
			gunsActive = false;
			if (playerFixedY < -1179648 && carPixelY < -18 && !exitQueued) {
				goToNextLevel();
				gameState = 0;
			}
			return;
		}
		updateWeapons(dt);
		if (playerInvulnerable) {
			blinkStepTimer += dt;
			if (blinkStepTimer > 125) {
				blinkStepTimer = 0;
				blinkTimer++;
				if (blinkTimer >= 16) {
					blinkTimer = 0;
					playerInvulnerable = false;
				}
			}
		}
		if (playerShield > 0) {
			shieldAnimTimer += dt;
			if (shieldAnimTimer > 75) {
				shieldAnimTimer = 0;
				shieldFrame++;
				if (shieldFrame >= 2) {
					shieldFrame = 0;
				}
			}
		}
		walkTimer += dt;
		if (walkTimer > 150) {
			walkTimer = 0;
			walkFrame++;
			if (walkFrame >= 8) {
				// While a sideways key is held the cycle restarts at frame 1 instead of 0; walkCycle runs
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
		if (hitTimer > 0) {
			hitTimer -= dt;
		}
		if (directionFlags == 0 && (carState == 1 && carFacing == 0 || carState == 6)
				&& Math.abs(playerPixelY - cameraPos[1]) < (viewHeight >> 1) - 6
				&& (levelMode == 0 || levelMode == 1)) {
			tryMove(dt, speed);
			return;
		}
		// startCountdown above zero has already returned, so free steering below only runs when
		// startCountdown is exactly -1.
		if (directionFlags == 0 && levelMode == 3 && carState != 8 || startCountdown != -1) {
			tryMove(dt, speed);
			return;
		}
		int startX = playerFixedX;
		int startY = playerFixedY;
		int candX = playerFixedX;
		int candY = playerFixedY;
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
			if ((directionFlags & 1) == 0 && levelMode != 2 && carFacing == 0
					&& carState == 1) {
				candY -= (dt << 4) * speed;
			}
			candX -= (dt << 4) * stepSize;
		} else if ((directionFlags & 8) != 0) {
			if ((directionFlags & 1) == 0 && levelMode != 2 && carFacing == 0
					&& carState == 1) {
				candY -= (dt << 4) * speed;
			}
			candX += (dt << 4) * stepSize;
		}
		if ((directionFlags & 1) != 0) {
			candY -= (dt << 4) * stepSize;
		} else if ((directionFlags & 2) != 0
				&& candY + (dt << 4) * stepSize >> 16 < cameraPos[1] + (viewHeight >> 1)
						- (ResourceCache.frames[127][3] >> 1)) {
			candY += (dt << 4) * stepSize;
		}
		int newTileX = candX / 18 >> 16;
		int newTileY = candY / 18 >> 16;
		if (cameraToScreen(candY >> 16, true) > viewHeight) {
			damagePlayer(5);
			return;
		}
		if (cameraToScreen(candY >> 16, true) <= 0) {
			return;
		}
		// As in respawn and tryMove, a true result from isBlocked is a blocking tile. The
		// step first keeps its vertical part and drops the horizontal one, then keeps the
		// horizontal part. It is cancelled when both single-axis moves are blocked.
		if (isBlocked(newTileX, newTileY, (byte) 1)) {
			if (!isBlocked(startX / 18 >> 16, newTileY, (byte) 1)) {
				candX = startX;
				newTileX = startX / 18 >> 16;
			} else {
				if (isBlocked(newTileX, startY / 18 >> 16, (byte) 1)) {
					return;
				}
				candY = startY;
				newTileY = startY / 18 >> 16;
			}
		}
		if (Math.abs((candY >> 16) - cameraPos[1]) > (viewHeight >> 1) - (ResourceCache.frames[127][3] >> 1)
				&& candY >> 16 > cameraPos[1] || newTileX < 0 || newTileX >= mapWidth) {
			tryMove(dt, speed);
			return;
		}
		if (handleCollisions(candX, candY, dt, speed)) {
			return;
		}
		if (startX < candX) {
			playerFacing = 2;
		} else if (startX > candX) {
			playerFacing = 6;
		} else if (startY < candY) {
			playerFacing = 4;
		} else if (startY > candY) {
			playerFacing = 0;
		}
		playerFixedX = candX;
		playerFixedY = candY;
		playerPixelX = playerFixedX >> 16;
		playerPixelY = playerFixedY >> 16;
		playerTileX = newTileX;
		playerTileY = newTileY;
	}

	private static void respawn(int dt) {
		deathTimer -= dt;
		if (deathTimer > 0) {
			return;
		}
		// Going below zero ends play with gameState 3.
		playerLives--;
		if (playerLives < 0) {
			SoundManager.stop();
			SoundManager.play(47, 1);
			gameState = 3;
			return;
		}
		if (levelMode == 0) {
			playerTileY = lastTileY;
			playerTileX = lastTileX;
		} else {
			playerTileX = mapWidth >> 1;
			playerTileY = ((cameraPos[1] + 18 << 16) - (ResourceCache.frames[127][3] << 15) >> 16) / 18;
		}
		playerPixelX = playerTileX * 18 + 9;
		playerPixelY = playerTileY * 18 + 9;
		playerFixedX = playerPixelX << 16;
		playerFixedY = playerPixelY << 16;
		int tries = 0;
		int placed = 0;
		// Search for a free tile to respawn on.
		while (placed == 0) {
			if (isBlocked(playerTileX, playerTileY, (byte) 1)) {
				playerTileX = GameScreen.randomRange(0, mapWidth - 1);
				if (++tries > 5) {
					playerTileY += GameScreen.randomRange(-2, 2);
					tries = 0;
				}
				playerPixelX = playerTileX * 18 + 9;
				playerPixelY = playerTileY * 18 + 9;
				continue;
			}
			if (handleCollisions(playerPixelX << 16, playerPixelY << 16, dt, 60)) {
				playerTileX = GameScreen.randomRange(0, mapWidth - 1);
				tries++;
				playerTileY -= GameScreen.randomRange(1, 3);
				playerPixelX = playerTileX * 18 + 9;
				playerPixelY = playerTileY * 18 + 9;
				continue;
			}
			placed = 1;
		}
		playerPixelX = playerTileX * 18 + 9;
		playerPixelY = playerTileY * 18 + 9;
		playerFixedX = playerPixelX << 16;
		playerFixedY = playerPixelY << 16;
		playerState = 0;
		playerHealth = 5;
		energy = 10;
		hudDirty = true;
		blastActive = false;
		blastRadius = 0;
		playerInvulnerable = true;
		blinkTimer = 0;
	}

	// Resolves pickups, enemy contact and obstacle contact at the given 16.16 position;
	// returns true when a solid obstacle was touched.
	private static boolean handleCollisions(int x, int y, int dt, int speed) {
		if (enemyCount > 0) {
			for (int idx = 0; idx < enemyCount; idx++) {
				if (enemySubtype[idx] == 5) {
					if (GameScreen.isWithinBox(x >> 16, y >> 16, enemyX[idx] >> 16, enemyY[idx] >> 16, 9, 9)) {
						hitTimer = 750;
						hitFlag = false;
						energy += enemyEnergy[idx];
						GameScreen.addWeightedScore((byte) 3, 1);
						if (energy > 10) {
							energy = 10;
						}
						// On the first pickup the slot is marked with SHOTS_SPENT_MASK and becomes
						// subtype 2. A slot that already has the mask is cleared to subtype 0.
						if ((enemyStatusFlags[idx] & SHOTS_SPENT_MASK) != 0) {
							enemySubtype[idx] = 0;
						} else {
							enemyStatusFlags[idx] |= SHOTS_SPENT_MASK;
							enemySubtype[idx] = 2;
						}
						hudDirty = true;
					}
				} else if (!playerInvulnerable
						&& (enemySubtype[idx] == 3 || enemySubtype[idx] == 6
								|| enemySubtype[idx] == 7 || enemySubtype[idx] == 8 || enemyKind[idx] > 28)
						&& GameScreen.isWithinBox(x >> 16, y >> 16, enemyX[idx] >> 16, enemyY[idx] >> 16, 9, 9)) {
					if (enemyKind[idx] > 28) {
						damagePlayer(5);
					} else if (enemyEnergy[idx] > 0) {
						spawnEffects(0, enemyX[idx], enemyY[idx], 1, 2, 10, 10, 300);
						damagePlayer(enemyEnergy[idx]);
						if (enemyKind[idx] < 28) {
							enemyEnergy[idx]--;
							if (enemyEnergy[idx] <= 0) {
								releaseSlot(idx, true, true);
							}
						}
					} else {
						damagePlayer(2);
						if (playerShield == 0) {
							spawnEffects(0, enemyX[idx], enemyY[idx], 1, 2, 10, 10, 300);
						}
					}
				}
			}
		}
		boolean hitAny = false;
		int zeroType = 0;
		for (int obs = 0; obs < obstacleCount; obs++) {
			if (obstacleStatus[obs] != 1
					&& (obstacleKind[obs] == 1 || obstacleKind[obs] == 2 || obstacleKind[obs] == 0)) {
				int ox = obstacleX[obs] >> 16;
				int oy = obstacleY[obs] >> 16;
				int ow = obstacleWidth[obs];
				int oh = obstacleHeight[obs];
				switch (obstacleKind[obs]) {
					case 0:
						ox += obstacleWidth[obs];
						ow = 9;
						oh = 4;
						oy += 4;
						zeroType = 1;
						obstacleSpeed[obs] = 0;
						break;
					case 2:
						ox += (obstacleWidth[obs] >> 1) - 10;
						break;
					default:
						break;
				}
				if ((y >> 16) + 6 >= oy - (oh >> 1) && (x >> 16) - 6 <= ox + (ow >> 1)
						&& (y >> 16) - 6 <= oy + (oh >> 1) && (x >> 16) + 6 >= ox - (ow >> 1)) {
					switch (obstacleKind[obs]) {
						case 0:
							obstacleSpeed[obs] = -1;
							zeroType = 0;
							break;
						case 1:
						case 2: {
							if (obstacleKind[obs] == 2 && hitAny) {
								damagePlayer(5);
								return true;
							}
							int absDx = Math.abs(playerPixelX - ox);
							int absDy = Math.abs(playerPixelY - oy);
							int dist = GameScreen.isqrt(absDx * absDx + absDy * absDy);
							if (obstacleFacing[obs] == 0 && playerPixelX < ox) {
								int absDx2 = Math.abs(playerPixelX - (ox - ow));
								int absDy2 = Math.abs(playerPixelY - oy);
								if (dist > GameScreen.isqrt(absDx2 * absDx2 + absDy2 * absDy2)) {
									// The push is applied to the current playerFixedX, not to the
									// candidate x passed in; 262144 adds a fixed 4 px on top.
									playerFixedX -= (dt << 4) * obstacleSpeed[obs] + 262144;
								}
							} else if (obstacleFacing[obs] == 1 && playerPixelX > ox) {
								int absDx2 = Math.abs(playerPixelX - (ox + ow));
								int absDy2 = Math.abs(playerPixelY - oy);
								if (dist > GameScreen.isqrt(absDx2 * absDx2 + absDy2 * absDy2)) {
									playerFixedX += (dt << 4) * obstacleSpeed[obs] + 262144;
								}
							}
							if (levelMode == 0 && playerPixelY > oy + (oh >> 1)) {
								playerFixedY += (dt << 4) * speed;
							}
							hitAny = true;
							break;
						}
						default:
							break;
					}
					playerPixelX = playerFixedX >> 16;
					playerTileX = playerFixedX / 18 >> 16;
					playerPixelY = playerFixedY >> 16;
					playerTileY = playerFixedY / 18 >> 16;
					// After any push, the resulting tile and level bounds are rechecked. Landing
					// on a blocking tile or outside columns 0..levelWidth * 18 costs 5.
					if (isBlocked(playerTileX, playerTileY, (byte) 1)) {
						damagePlayer(5);
					}
					if (playerPixelX < 0 || playerPixelX > levelWidth * 18 || playerPixelY >= cameraPos[1]
							+ (viewHeight >> 1)) {
						damagePlayer(5);
					}
					// obstacleTouched makes a type-1 obstacle's 1 point of contact damage apply only
					// on the first touch.
					if (!obstacleTouched[obs] && obstacleKind[obs] == 1) {
						damagePlayer(1);
					}
					obstacleTouched[obs] = true;
					obstacleTouchTimer[obs] = -1000;
				}
				// zeroType stays 1 only when the last type-0 box did not overlap the player's box.
				// This check uses carPixelX and carPixelY rather than the active position.
				if (zeroType != 0 && !obstacleTouched[obs]
						&& GameScreen.isWithinBox(carPixelX, carPixelY, ox, oy, ow, oh)
						&& obstacleKind[obs] == 0) {
					obstacleTouched[obs] = true;
					obstacleTouchTimer[obs] = -3000;
					damageCar(carHealth);
				}
			}
		}
		return hitAny;
	}

	private static void tryMove(int dt, int speed) {
		int oldY;
		int startY = oldY = playerFixedY;
		int step;
		if ((step = (dt << 4) * speed) >= 1114112) {
			step = 1114112;
		}
		int targetY = startY - step;
		playerFacing = 0;
		int tileY = targetY / 18 >> 16;
		if (isBlocked(playerTileX, tileY, (byte) 1)) {
			return;
		}
		if (handleCollisions(playerFixedX, targetY, dt, speed)) {
			return;
		}
		if (startCountdown == -1 && levelMode != 3
				&& !isInsideBounds(cameraToScreen(playerPixelX, false),
						cameraToScreen(playerPixelY, true), 5)) {
			damagePlayer(5);
			return;
		}
		if (levelMode == 1 && playerTileY > tileY) {
			rowsCrossed++;
			if (rowsCrossed == 2) {
				streamMapRows();
			}
		}
		playerFixedY = targetY;
		playerPixelY = playerFixedY >> 16;
		playerTileY = tileY;
	}

	private static void updateBombSpecial(int dt, byte idx) {
		int hit = 0;
		// specialState is a state: 0 cooldown, 1 in flight, 2 ready to launch, 3 after a hit. State
		// 3 has no case, so it stays put.
		if (specialState[idx] == 1) {
			if (isBlocked(specialX[idx] / 18 >> 16, specialY[idx] / 18 >> 16, (byte) 2)) {
				hit = 1;
			} else {
				for (int j = 0; j < obstacleCount; j++) {
					if (obstacleStatus[j] != 1 && obstacleKind[j] == 2) {
						int ex = (obstacleX[j] >> 16) + (obstacleWidth[j] >> 1) - 10;
						int ey = obstacleY[j] >> 16;
						int ew = obstacleWidth[j];
						int eh = obstacleHeight[j];
						if ((specialY[idx] >> 16) + 6 >= ey - (eh >> 1)
								&& (specialX[idx] >> 16) - 6 <= ex + (ew >> 1)
								&& (specialY[idx] >> 16) - 6 <= ey + (eh >> 1)
								&& (specialX[idx] >> 16) + 6 >= ex - (ew >> 1)) {
							hit = 1;
							j = obstacleCount - 1;
						}
					}
				}
			}
		}
		if (hit != 0) {
			spawnEffects(0, specialX[idx], specialY[idx], 2, 2, 5, 5, 500);
			spawnEffects(2, specialX[idx], specialY[idx] + (ResourceCache.frames[331][3] << 15), 2, 2, 5, 5, 500);
			specialState[idx] = 3;
			specialTimer[idx] = 0;
			chargeLevel = 0;
			return;
		}
		switch (specialState[idx]) {
			case 0:
				specialTimer[idx] += dt;
				if (specialTimer[idx] > GameScreen.cooldownTime[specialType[idx]]) {
					specialTimer[idx] = 0;
					specialType[idx] = specialMode;
					specialState[idx] = 2;
					return;
				}
				break;
			case 1:
				specialTimer[idx] += dt;
				if (specialVelY[idx] >= 0 && specialTimer[idx] < 0) {
					specialFrameTimer[idx] += dt;
					if (specialFrameTimer[idx] > GameScreen.frameDelay[specialType[idx]]) {
						// specialVelY loses 5 * chargeLevel (kept in specialVelX) per frame step, which bends the shot into an
						// arc.
						specialVelY[idx] -= 5 * specialVelX[idx];
						specialFrameTimer[idx] = 0;
						specialFrame[idx]++;
						if (specialFrame[idx] >= GameScreen.frameCounts[specialType[idx]]) {
							specialFrame[idx] = 0;
						}
					}
					specialY[idx] -= (dt << 4) * specialVelY[idx];
					break;
				}
				specialTimer[idx] = 0;
				specialState[idx] = 0;
				specialTimer[idx] = 0;
				spawnObstacle((byte) 9, specialX[idx], specialY[idx], (byte) 0, 0, 0, (byte) 0,
						specialFrame[idx], 0, (byte) 0);
				spawnEffects(2, specialX[idx], specialY[idx] + (ResourceCache.frames[331][3] << 15), 2, 4, 10, 5, 200);
				chargeLevel = 0;
				return;
			case 2:
				if (!actionPressed && chargeLevel > 0) {
					specialX[idx] = playerFixedX;
					specialY[idx] = playerFixedY - 983040;
					// specialTimer starts negative and counts up. Flight ends when it reaches zero
					// or when specialVelY turns negative. For example, chargeLevel 2 gives -2160.
					specialTimer[idx] = -2000 - 80 * chargeLevel;
					specialVelX[idx] = chargeLevel;
					specialVelY[idx] = ((viewHeight >> 1) - 9) * (2 + (chargeLevel >> 1));
					specialType[idx] = specialMode;
					specialState[idx] = 1;
					specialFrame[idx] = 0;
					return;
				}
				break;
			default:
				break;
		}
	}

	private static void updateSwarmSpecial(int dt, byte idx) {
		switch (specialState[idx]) {
			case 0:
				specialTimer[idx] += dt;
				if (specialTimer[idx] > GameScreen.cooldownTime[specialType[idx]]) {
					specialTimer[idx] = 0;
					specialState[idx] = 2;
					specialType[idx] = specialMode;
					return;
				}
				break;
			case 1:
				specialTimer[idx] += dt;
				if (specialTimer[idx] > GameScreen.activeTime[specialType[idx]]) {
					specialTimer[idx] = 0;
					specialState[idx] = 0;
					specialType[idx] = specialMode;
				}
				specialFrameTimer[idx] += dt;
				if (specialFrameTimer[idx] > GameScreen.frameDelay[specialType[idx]]) {
					specialFrameTimer[idx] = 0;
					specialFrame[idx]++;
					if (specialFrame[idx] >= GameScreen.frameCounts[specialType[idx]]) {
						specialFrame[idx] = 0;
					}
					short angle = GameScreen.angleBetween(specialX[idx] >> 16, specialY[idx] >> 16,
							(specialX[idx] >> 16) + (GameScreen.randomRange(-18, 18) << 4),
							(specialY[idx] >> 16) - 18 << 1);
					specialTargetVelX[idx] = GameScreen.cosDeg(angle) * 18432 / 360;
					specialTargetVelY[idx] = -(GameScreen.sinTable[angle] * 18432 / 360);
				}
				// Ease the current velocity toward the target velocity.
				if (specialTargetVelX[idx] > specialVelX[idx]) {
					specialVelX[idx] += dt << 7;
				} else if (specialTargetVelX[idx] < specialVelX[idx]) {
					specialVelX[idx] -= dt << 7;
				}
				if (specialTargetVelY[idx] > specialVelY[idx]) {
					specialVelY[idx] += dt << 7;
				} else if (specialTargetVelY[idx] < specialVelY[idx]) {
					specialVelY[idx] -= dt << 7;
				}
				specialX[idx] += specialVelX[idx] * dt << 1 >> 4;
				specialY[idx] += specialVelY[idx] * dt << 1 >> 4;
				break;
			case 2:
				if (!actionPressed && chargeLevel > 0) {
					// Appears within 18 px sideways and up to 54 px above the player, with the
					// delay scaled by chargeLevel at 500 per step.
					specialX[idx] = playerFixedX + (GameScreen.randomRange(-18, 18) << 16);
					specialY[idx] = playerFixedY - (GameScreen.randomRange(0, 54) << 16);
					specialVelX[idx] = 0;
					specialVelY[idx] = 0;
					specialType[idx] = 4;
					specialState[idx] = 1;
					specialFrame[idx] = 0;
					specialFrameTimer[idx] = 251;
					specialTimer[idx] = -chargeLevel * 500;
					return;
				}
				break;
			default:
				break;
		}
	}


    private static void updateColumnSpecial(int elapsed, byte slot) {
        switch (specialState[slot]) {
            case 0:
                specialTimer[slot] += elapsed;
                if (specialTimer[slot] > GameScreen.cooldownTime[specialType[slot]]) {
                    specialTimer[slot] = 0;
                    // With chargeLevel 0 the slot stays in state 0 and keeps counting cooldowns; it only
                    // moves to state 2, ready to fire, when chargeLevel is above 0.
                    if (chargeLevel == 0) {
                        specialState[slot] = 0;
                    } else {
                        specialState[slot] = 2;
                    }
                    specialType[slot] = specialMode;
                    return;
                }
                break;
            case 1:
                specialTimer[slot] += elapsed;
                if (specialTimer[slot] > GameScreen.activeTime[specialType[slot]]) {
                    specialTimer[slot] = 0;
                    specialState[slot] = 0;
                    specialType[slot] = specialMode;
                    for (byte other = 0; other < 16; other++) {
                        specialTimer[other] = 0;
                        specialState[other] = 0;
                    }
                    return;
                }
                int rowY;
                if (Widget.screenHeight < 128) {
                    rowY = viewHeight - ResourceCache.frames[323][3];
                } else {
                    rowY = (viewHeight + 18 >> 1) + (playerPixelY - cameraPos[1]) - ResourceCache.frames[323][3];
                }
                if (slot + 1 > rowY / ResourceCache.frames[323][3]) {
                    specialState[slot] = 0;
                    return;
                }
                specialX[slot] = playerFixedX;
                // "*" binds before "<<", so each slot sits slot*height pixels above playerFixedY. Slot 2
                // with a height of 10 sits 20 px up.
                specialY[slot] = playerFixedY - (slot * ResourceCache.frames[323][3] << 16);
                specialFrameTimer[slot] += elapsed;
                if (specialFrameTimer[slot] > GameScreen.frameDelay[specialType[slot]]) {
                    specialFrameTimer[slot] = 0;
                    specialFrame[slot]++;
                    if (specialFrame[slot] >= GameScreen.frameCounts[specialType[slot]]) {
                        specialFrame[slot] = 0;
                    }
                }
                break;
            case 2:
                if (!actionPressed) {
                    if (chargeLevel > 0) {
                        specialX[slot] = playerFixedX;
                        specialY[slot] = playerFixedY;
                        specialType[slot] = 3;
                        specialState[slot] = 1;
                        specialFrame[slot] = 0;
                        // Starting below zero lengthens the active time by chargeLevel*500. chargeLevel 2
                        // starts at -1000, so the slot ends after activeTime + 1000.
                        specialTimer[slot] = -chargeLevel * 500;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void updateBurstSpecial(int elapsed, byte slot) {
        switch (specialState[slot]) {
            case 0:
                specialTimer[slot] += elapsed;
                if (specialTimer[slot] > GameScreen.cooldownTime[specialType[slot]]) {
                    specialTimer[slot] = 0;
                    specialState[slot] = 2;
                    specialType[slot] = specialMode;
                    return;
                }
                break;
            case 1:
                if (specialFrameTimer[slot] > 0) {
                    specialFrameTimer[slot] -= elapsed;
                }
                specialTimer[slot] += elapsed;
                if (specialTimer[slot] > 0) {
                    specialTimer[slot] = 0;
                    specialState[slot] = 0;
                }
                break;
            case 2:
                if (!actionPressed) {
                    if (chargeLevel <= 0) {
                        return;
                    }
                    specialX[slot] = playerFixedX;
                    specialY[slot] = playerFixedY - 45;
                    specialType[slot] = 2;
                    specialState[slot] = 1;
                    specialFrame[slot] = 0;
                    // State 1 ends when this climbs above 0, so the burst lasts 1000 + chargeLevel*1000.
                    // chargeLevel 2 gives 3000.
                    specialTimer[slot] = -1000 - chargeLevel * 1000;
                    specialFrameTimer[slot] = 500;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void updateMissileSpecial(int elapsed, byte slot) {
        switch (specialState[slot]) {
            case 0:
                specialTimer[slot] += elapsed;
                if (specialTimer[slot] > GameScreen.cooldownTime[specialType[slot]]) {
                    specialTimer[slot] = 0;
                    specialState[slot] = 2;
                    specialType[slot] = specialMode;
                    return;
                }
                break;
            case 1:
                specialTimer[slot] += elapsed;
                if (specialTimer[slot] > GameScreen.activeTime[specialType[slot]]) {
                    specialTimer[slot] = 0;
                    specialState[slot] = 0;
                    return;
                }
                // While active, only slots up to chargeLevel >> 1 keep flying. chargeLevel 4 keeps slots 0 to
                // 2; the others go to state 3, which no case here handles.
                if (slot > chargeLevel >> 1 || specialTarget[slot] == -1) {
                    specialState[slot] = 3;
                    return;
                }
                specialFrameTimer[slot] += elapsed;
                if (specialFrameTimer[slot] > 200) {
                    specialPrevX[slot] = specialX[slot];
                    specialPrevY[slot] = specialY[slot];
                }
                if (specialFrameTimer[slot] > GameScreen.frameDelay[specialType[slot]]) {
                    short angle = GameScreen.angleBetween(specialX[slot] >> 16, specialY[slot] >> 16, enemyX[specialTarget[slot]] >> 16, enemyY[specialTarget[slot]] >> 16);
                    specialTargetVelX[slot] = GameScreen.cosDeg(angle) * 2 * 15360 / 360;
                    specialTargetVelY[slot] = GameScreen.sinTable[angle] * 2 * 15360 / 360;
                    if (specialVelX[slot] == 0) {
                        specialVelX[slot] = specialTargetVelX[slot];
                        specialVelY[slot] = specialTargetVelY[slot];
                    }
                    specialFrameTimer[slot] = GameScreen.randomRange(100, -500);
                }
                if (specialTargetVelX[slot] > specialVelX[slot]) {
                    specialVelX[slot] += elapsed << 7;
                } else if (specialTargetVelX[slot] < specialVelX[slot]) {
                    specialVelX[slot] -= elapsed << 7;
                }
                if (specialTargetVelY[slot] > specialVelY[slot]) {
                    specialVelY[slot] += elapsed << 7;
                } else if (specialTargetVelY[slot] < specialVelY[slot]) {
                    specialVelY[slot] -= elapsed << 7;
                }
                specialX[slot] += specialVelX[slot] * elapsed << 1 >> 4;
                specialY[slot] += specialVelY[slot] * elapsed << 1 >> 4;
                break;
            case 2:
                if (!actionPressed) {
                    if (chargeLevel <= 0) {
                        return;
                    }
                    for (byte other = 0; other < GameScreen.projectileCount[specialType[slot]]; other++) {
                        // At launch, slots above chargeLevel + 1 are parked in state 3. chargeLevel 4 launches
                        // slots 0 to 5, as far as projectileCount allows.
                        if (other > chargeLevel + 1) {
                            specialState[other] = 3;
                        } else {
                            short angle;
                            specialX[other] = playerFixedX + (GameScreen.randomRange(-10, 10) << 16);
                            specialY[other] = playerFixedY;
                            specialPrevX[other] = specialX[other];
                            specialPrevY[other] = specialY[other];
                            specialTarget[other] = findTarget();
                            specialTimer[other] = 0;
                            if (specialTarget[other] == -1) {
                                specialState[other] = 3;
                            } else {
                                angle = GameScreen.angleBetween(specialX[other] >> 16, specialY[other] >> 16, enemyX[specialTarget[other]] >> 16, enemyY[specialTarget[other]] >> 16);
                                specialTargetVelX[other] = GameScreen.cosDeg(angle) * 18432 / 360;
                                specialTargetVelY[other] = GameScreen.sinTable[angle] * 18432 / 360;
                                if (specialVelX[other] == 0) {
                                    specialVelX[other] = specialTargetVelX[other];
                                    specialVelY[other] = specialTargetVelY[other];
                                }
                                specialState[other] = 1;
                                specialFrameTimer[other] = GameScreen.randomRange(100, -500);
                            }
                        }
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static int findTarget() {
        int[] candidates = new int[enemyCount];
        byte count = 0;
        for (int i = 0; i < enemyCount; i++) {
            if (enemySubtype[i] != 2 && enemySubtype[i] != 0 && isInsideBounds(cameraToScreen(enemyX[i] >> 16, false), cameraToScreen(enemyY[i] >> 16, true), 9)) {
                candidates[count] = i;
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        return candidates[GameScreen.randomRange(0, count - 1)];
    }

    private static void updateStreamGun(int elapsed, byte slot) {
        if (slot == 0) {
            gunShotStepTimer[0] += elapsed;
            if (gunShotStepTimer[0] > GameScreen.stepDelay[gunShotType[slot]]) {
                gunShotStepTimer[0] = 0;
                gunShotFrame[0]++;
                if (gunShotFrame[0] > GameScreen.stepLimit[gunShotType[slot]]) {
                    gunShotFrame[0] = 0;
                }
            }
        }
        switch (gunShotState[slot]) {
            case 2:
                if (!gunsActive) {
                    return;
                }
                gunShotState[slot] = 1;
                gunShotY[slot] = playerFixedY;
                // fall through: start moving right away
            case 1:
                if (slot > 3 * (cannonCount + 1) || !gunsActive || gunsPaused) {
                    gunShotState[slot] = 0;
                    gunShotType[slot] = gunType;
                    return;
                }
                gunShotTimer[slot] += elapsed;
                if (gunShotTimer[slot] > GameScreen.lifetime[gunShotType[slot]]) {
                    gunShotTimer[slot] = 0;
                    if (slot != 0) {
                        gunShotType[slot] = gunType;
                        gunShotState[slot] = 0;
                    }
                }
                if (slot < 3) {
                    gunShotX[slot] = playerFixedX;
                } else if (slot < 6) {
                    gunShotX[slot] = playerFixedX - slot % 6 * 196608;
                } else if (slot < 9) {
                    gunShotX[slot] = playerFixedX + slot % 6 * 196608;
                } else if (slot < 12) {
                    gunShotX[slot] = playerFixedX - slot % 6 * 524288;
                } else if (slot > 11) {
                    gunShotX[slot] = playerFixedX + slot % 6 * 524288;
                }
                gunShotY[slot] -= 300 * elapsed + slot % 6 * 600 << 5;
                if (gunShotY[slot] >> 16 < cameraPos[1] - (viewHeight >> 1)) {
                    gunShotType[slot] = gunType;
                    gunShotState[slot] = 0;
                    break;
                }
                break;
            default:
                break;
        }
    }

    private static void updateRingGun(int elapsed, byte slot) {
        switch (gunShotState[slot]) {
            case 0:
                if (slot == 0) {
                    gunShotTimer[0] -= elapsed;
                    if (gunShotTimer[0] <= 0) {
                        // carHealth below 4 arms directions 0, 1 and 7; carHealth 4 also arms 2
                        // and 6; 5 and above arms all eight.
                        for (byte other = 0; other < 8; other++) {
                            if (carHealth < 4) {
                                if (other == 0 || other == 7 || other == 1) {
                                    gunShotState[other] = 2;
                                }
                            } else if (carHealth < 5) {
                                if (other == 0 || other == 7 || other == 1 || other == 2 || other == 6) {
                                    gunShotState[other] = 2;
                                }
                            } else {
                                gunShotState[other] = 2;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (slot % 8 == 0) {
                    gunShotStepTimer[slot] += elapsed;
                    if (gunShotStepTimer[slot] > GameScreen.lifetime[gunShotType[slot]] >> 1) {
                        gunShotType[slot] = gunType;
                        if (gunsActive && slot < 0 && !gunsPaused) {
                            for (int i = slot + 8; i < slot + 16; i++) {
                                if (carHealth < 4) {
                                    if (i % 8 == 0 || i % 8 == 1 || i % 8 == 7) {
                                        gunShotState[i] = 2;
                                    }
                                } else if (carHealth < 5) {
                                    if (i % 8 == 0 || i % 8 == 1 || i % 8 == 7 || i % 8 == 2 || i % 8 == 6) {
                                        gunShotState[i] = 2;
                                    }
                                } else {
                                    gunShotState[i] = 2;
                                }
                            }
                            gunShotStepTimer[slot] = -5000;
                        } else if (gunsPaused) {
                            gunShotState[slot] = 3;
                        }
                    }
                }
                gunShotTimer[slot] -= elapsed;
                if (gunShotTimer[slot] <= 0) {
                    gunShotType[slot] = gunType;
                    gunShotState[slot] = 0;
                    // gunShotType is reset first, so the restarted countdown uses gunType's
                    // stepLimit. For slot 0 this is the wait before the next burst in state 0.
                    // Movement still runs this frame.
                    gunShotTimer[slot] = GameScreen.stepLimit[gunShotType[slot]];
                }
                switch (gunShotDirection[slot]) {
                    case 0:
                        gunShotY[slot] -= (elapsed << 4) * 168;
                        return;
                    case 1:
                        gunShotX[slot] += (elapsed << 4) * 118;
                        gunShotY[slot] -= (elapsed << 4) * 118;
                        return;
                    case 2:
                        gunShotX[slot] += (elapsed << 4) * 168;
                        return;
                    case 3:
                        gunShotX[slot] += (elapsed << 4) * 118;
                        gunShotY[slot] += (elapsed << 4) * 118;
                        return;
                    case 4:
                        gunShotY[slot] += (elapsed << 4) * 168;
                        return;
                    case 5:
                        gunShotX[slot] -= (elapsed << 4) * 118;
                        gunShotY[slot] += (elapsed << 4) * 118;
                        return;
                    case 6:
                        gunShotX[slot] -= (elapsed << 4) * 168;
                        return;
                    case 7:
                        gunShotX[slot] -= (elapsed << 4) * 118;
                        gunShotY[slot] -= (elapsed << 4) * 118;
                        return;
                    default:
                        return;
                }
            case 2:
                if (gunsActive && !gunsPaused) {
                    gunShotX[slot] = playerFixedX;
                    gunShotY[slot] = playerFixedY;
                    gunShotDirection[slot] = slot % 8;
                    // The lifetime comes from the type held before the next line replaces it with
                    // gunType.
                    gunShotTimer[slot] = GameScreen.lifetime[gunShotType[slot]];
                    gunShotStepTimer[slot] = 0;
                    gunShotState[slot] = 1;
                    gunShotType[slot] = gunType;
                    return;
                }
                if (gunsPaused) {
                    gunShotState[slot] = 3;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void updateHomingGun(int elapsed, byte slot) {
        switch (gunShotState[slot]) {
            case 0:
                gunShotTimer[slot] += elapsed;
                if (gunShotTimer[slot] > GameScreen.stepLimit[gunShotType[slot]]) {
                    gunShotTimer[slot] = 0;
                    if (gunsActive && !gunsPaused) {
                        gunShotState[slot] = 2;
                        gunShotType[slot] = gunType;
                        gunShotX[slot] = playerFixedX + (GameScreen.randomRange(-10, 10) << 16);
                        gunShotY[slot] = playerFixedY;
                        gunShotPrevX[slot] = gunShotX[slot];
                        gunShotPrevY[slot] = gunShotY[slot];
                        gunShotTarget[slot] = findTarget();
                        gunShotTargetIsEnemy[slot] = true;
                        if (gunShotTarget[slot] == -1) {
                            // The loop has no break, so the highest-index matching obstacle wins.
                            // gunShotTargetIsEnemy false means gunShotTarget indexes obstacleX/obstacleY,
                            // not the enemy arrays.
                            for (int i = 0; i < obstacleCount; i++) {
                                if (obstacleStatus[i] == 0 && obstacleKind[i] == 7 && isInsideBounds(cameraToScreen(obstacleX[i] >> 16, false), cameraToScreen(obstacleY[i] >> 16, true), 18)) {
                                    gunShotTarget[slot] = i;
                                    gunShotTargetIsEnemy[slot] = false;
                                }
                            }
                            // With neither an enemy nor an obstacle found, the slot goes back to
                            // state 0. So state 2 is only left set with gunShotTarget at 0 or above.
                            if (gunShotTarget[slot] == -1) {
                                gunShotState[slot] = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (gunsPaused) {
                        gunShotState[slot] = 3;
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 1:
                gunShotTimer[slot] += elapsed;
                // Lifetime and re-aim delay always use entry 0 here, whatever gunShotType the slot
                // holds.
                if (gunShotTimer[slot] > GameScreen.lifetime[0]) {
                    gunShotTimer[slot] = 0;
                    gunShotState[slot] = 0;
                    return;
                }
                if (slot > cannonCount || gunShotTarget[slot] == -1) {
                    gunShotState[slot] = 0;
                    return;
                }
                gunShotStepTimer[slot] += elapsed;
                if (gunShotStepTimer[slot] > 200) {
                    gunShotPrevX[slot] = gunShotX[slot];
                    gunShotPrevY[slot] = gunShotY[slot];
                }
                if (gunShotStepTimer[slot] > GameScreen.stepDelay[0]) {
                    int targetY;
                    int targetX;
                    short angle;
                    if (gunShotTargetIsEnemy[slot]) {
                        targetX = enemyX[gunShotTarget[slot]] >> 16;
                        targetY = enemyY[gunShotTarget[slot]] >> 16;
                    } else {
                        targetX = obstacleX[gunShotTarget[slot]] >> 16;
                        targetY = obstacleY[gunShotTarget[slot]] >> 16;
                    }
                    angle = GameScreen.angleBetween(gunShotX[slot] >> 16, gunShotY[slot] >> 16, targetX, targetY);
                    gunShotTargetVelX[slot] = GameScreen.cosDeg(angle) * 30720 / 360;
                    gunShotTargetVelY[slot] = GameScreen.sinTable[angle] * 30720 / 360;
                    if (gunShotVelX[slot] == 0) {
                        gunShotVelX[slot] = gunShotTargetVelX[slot];
                        gunShotVelY[slot] = gunShotTargetVelY[slot];
                    }
                    gunShotStepTimer[slot] = GameScreen.randomRange(100, -500);
                }
                if (gunShotTargetVelX[slot] > gunShotVelX[slot]) {
                    gunShotVelX[slot] += elapsed << 7;
                } else if (gunShotTargetVelX[slot] < gunShotVelX[slot]) {
                    gunShotVelX[slot] -= elapsed << 7;
                }
                if (gunShotTargetVelY[slot] > gunShotVelY[slot]) {
                    gunShotVelY[slot] += elapsed << 7;
                } else if (gunShotTargetVelY[slot] < gunShotVelY[slot]) {
                    gunShotVelY[slot] -= elapsed << 7;
                }
                gunShotX[slot] += gunShotVelX[slot] * elapsed << 1 >> 4;
                gunShotY[slot] += gunShotVelY[slot] * elapsed << 1 >> 4;
                return;
            case 2:
                if (gunsActive) {
                    int targetY;
                    int targetX;
                    short angle;
                    if (gunShotTargetIsEnemy[slot]) {
                        targetX = enemyX[gunShotTarget[slot]] >> 16;
                        targetY = enemyY[gunShotTarget[slot]] >> 16;
                    } else {
                        targetX = obstacleX[gunShotTarget[slot]] >> 16;
                        targetY = obstacleY[gunShotTarget[slot]] >> 16;
                    }
                    angle = GameScreen.angleBetween(gunShotX[slot] >> 16, gunShotY[slot] >> 16, targetX, targetY);
                    gunShotTargetVelX[slot] = GameScreen.cosDeg(angle) * 30720 / 360;
                    gunShotTargetVelY[slot] = GameScreen.sinTable[angle] * 30720 / 360;
                    if (gunShotVelX[slot] == 0) {
                        gunShotVelX[slot] = gunShotTargetVelX[slot];
                        gunShotVelY[slot] = gunShotTargetVelY[slot];
                    }
                    gunShotState[slot] = 1;
                    gunShotStepTimer[slot] = GameScreen.randomRange(100, -500);
                    return;
                }
                if (gunsPaused) {
                    gunShotState[slot] = 3;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void updateSpreadGun(int elapsed, byte slot) {
        switch (gunShotState[slot]) {
            case 2:
                if (!gunsActive) {
                    return;
                }
                gunShotState[slot] = 1;
                gunShotY[slot] = playerFixedY;
                // fall through: start moving right away
            case 1:
                if (slot > 6 * (cannonCount + 1) || !gunsActive || gunsPaused) {
                    gunShotState[slot] = 0;
                    gunShotType[slot] = gunType;
                    return;
                }
                gunShotTimer[slot] += elapsed;
                gunShotStepTimer[slot] += elapsed;
                if (gunShotStepTimer[slot] > 200) {
                    gunShotStepTimer[slot] = 0;
                    gunShotFrame[slot] = (byte) GameScreen.randomRange(0, 10);
                }
                if (gunShotTimer[slot] > GameScreen.lifetime[gunShotType[slot]]) {
                    gunShotTimer[slot] = 0;
                    if (slot != 0) {
                        gunShotType[slot] = gunType;
                        gunShotState[slot] = 0;
                    }
                }
                if (slot < 6) {
                    gunShotX[slot] = playerFixedX;
                } else if (slot < 12) {
                    gunShotX[slot] = playerFixedX - slot % 6 * 196608 - (gunShotFrame[slot] << 16);
                } else if (slot < 18) {
                    gunShotX[slot] = playerFixedX + slot % 6 * 196608 + (gunShotFrame[slot] << 16);
                } else if (slot < 24) {
                    gunShotX[slot] = playerFixedX - slot % 6 * 524288 - (gunShotFrame[slot] << 16);
                } else if (slot > 23) {
                    gunShotX[slot] = playerFixedX + slot % 6 * 524288 + (gunShotFrame[slot] << 16);
                }
                gunShotY[slot] -= 300 * elapsed + slot % 6 * 600 << 5;
                if (gunShotY[slot] >> 16 < cameraPos[1] - (viewHeight >> 1)) {
                    gunShotType[slot] = gunType;
                    gunShotState[slot] = 0;
                    break;
                }
                break;
            default:
                break;
        }
    }

    private static void updateChainGun(int elapsed, byte slot) {
        switch (gunShotState[slot]) {
            case 1:
                gunShotTimer[slot] += elapsed;
                if (gunShotTimer[slot] > GameScreen.lifetime[gunShotType[slot]]) {
                    gunShotTimer[slot] = 0;
                    gunShotState[slot] = 0;
                }
                if (slot < GameScreen.slotCount[4]) {
                    if (slot > cannonCount + 1 << 2) {
                        return;
                    }
                    gunShotStepTimer[slot] += elapsed;
                    if (gunShotStepTimer[slot] > 10 * (cannonCount + 1 << 1) + GameScreen.stepDelay[gunType]) {
                        gunShotStepTimer[slot] = 0;
                        gunShotFrame[slot]++;
                        if (gunShotFrame[slot] >= (cannonCount == 4 ? GameScreen.stepLimit[gunType] : GameScreen.stepLimit[gunType] - 1)) {
                            gunShotFrame[slot] = 0;
                            gunShotState[slot] = 0;
                            // When the last slot of the chain finishes with gunType 4, slot 0
                            // restarts 10 px above playerFixedY, so the chain repeats.
                            if (gunsActive && !gunsPaused && gunType == 4 && slot + 1 == GameScreen.slotCount[4]) {
                                gunShotX[0] = playerFixedX;
                                gunShotY[0] = playerFixedY - 655360;
                                gunShotState[0] = 1;
                                gunShotType[0] = gunType;
                                gunShotFrame[0] = 0;
                            }
                        }
                    }
                    if (gunsActive && gunShotFrame[slot] == 1 && slot < GameScreen.slotCount[4] - 1) {
                        byte next = (byte) (slot + 1);
                        gunShotState[next] = 1;
                        gunShotType[next] = gunType;
                        gunShotX[next] = playerFixedX + (GameScreen.randomRange(-2, 2) << 16);
                        gunShotY[next] = playerFixedY - 655360;
                        gunShotFrame[next] = 0;
                    }
                    // The last term is a fixed rise of 64 per cannon level each frame. At elapsed
                    // 20, levelMode 1 and cannonCount 0, the rise is 320*198 + 64 = 63424, about
                    // 0.97 px.
                    gunShotY[slot] -= (elapsed << 4) * (168 + (levelMode == 1 ? 30 : 0)) + (cannonCount + 1 << 6);
                    return;
                }
                return;
            case 2:
                if (gunShotState[0] == 2) {
                    gunShotX[0] = playerFixedX;
                    gunShotY[0] = playerFixedY - 655360;
                    gunShotType[0] = gunType;
                    gunShotState[0] = 1;
                    gunShotFrame[0] = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }


// Applies the expanding blast radius (blastRadius >> 8) to objects near the player.
private static void applyBlast(boolean growing)
{
    for (int i = 0; i < enemyCount; i++)
    {
        if (enemyLayerId[i] > -1 && enemyShotMode[i] != null)
        {
            for (byte shot = 0; shot < enemyShotMode[i].length; shot++)
            {
                // Only entries marked 1 are cleared by the blast. enemyShotX and enemyShotY hold
                // their 16.16 positions.
                if (enemyShotMode[i][shot] != 1)
                {
                    continue;
                }
                int distance = distanceToPlayer(enemyShotX[i][shot], enemyShotY[i][shot]);
                if (distance <= blastRadius >> 8)
                {
                    enemyShotMode[i][shot] = 0;
                }
            }

        }
        int distance;
        if (enemyKind[i] == 7 || enemyKind[i] == 3 || enemyKind[i] == 6 || enemyKind[i] == 4 || enemyKind[i] == 8)
        {
            distance = distanceToPlayer(enemyX[i], enemyY[i]);
            if (distance <= blastRadius >> 8)
            {
                // While the blast grows (growing true), only objects with 5 or less energy are
                // released. On the final pass, objects above 5 lose 5 energy instead.
                if (growing)
                {
                    if (enemyEnergy[i] <= 5)
                    {
                        releaseSlot(i, true, true);
                        spawnEffects(0, enemyX[i], enemyY[i], 8, 10, 10, 10, 2000);
                    }
                } else
                if (enemyEnergy[i] > 5)
                {
                    enemyEnergy[i] -= 5;
                    spawnEffects(1, enemyX[i], enemyY[i], 2, 5, 5, 5, 1000);
                }
            }
        }
    }

    for (int i = 0; i < laneCount; i++)
    {
        for (byte shot = 0; shot < GameScreen.laneShotSlots[currentLevel]; shot++)
        {
            if (laneShotAlive[i][shot] != 0)
            {
                int distance = distanceToPlayer(laneShotX[i][shot], laneShotY[i][shot]);
                if (distance <= blastRadius >> 8)
                {
                    laneShotAlive[i][shot] = 0;
                }
            }
        }

    }

}

    // Pixel distance from the player to a 16.16 fixed-point position.
    private static int distanceToPlayer(int x, int y)
{
    int dx = Math.abs((playerFixedX >> 16) - (x >> 16));
    int dy = Math.abs((playerFixedY >> 16) - (y >> 16));
    return GameScreen.isqrt(dx * dx + dy * dy);
}

    private static void updateWeapons(int deltaTime)
{
    // The guns fire in play unless the action key is charging a special below.
    gunsActive = true;
    if (actionPressed)
    {
        // The timer is cleared while chargeLevel is 0, so the first step happens on the first actionPressed
        // tick. After that, chargeLevel rises and energy falls every 200 ms until energy reaches 1.
        if (chargeLevel == 0)
        {
            chargeTimer = 0;
        }
        gunsActive = false;
        chargeTimer -= deltaTime;
        if (chargeTimer <= 0)
        {
            if (energy > 1)
            {
                chargeLevel++;
                energy--;
            } else
            if (energy == 1 && chargeLevel == 0)
            {
                chargeLevel++;
            }
            hudDirty = true;
            chargeTimer = 200;
        }
    } else
    if (chargeLevel > 0)
    {
        chargeTimer -= deltaTime;
        if (chargeTimer <= 0)
        {
            chargeTimer = 400;
            chargeLevel--;
        }
    }
    if (blastActive)
    {
        blastRadius += (deltaTime << 4) * 3;
        // blastRadius is the blast radius in pixels scaled by 256, and it grows by 48 per
        // millisecond. The blast stops at screenDiagonal * energy / 20 pixels. With a diagonal of 220
        // and energy 10 the limit is 2816 * 10 = 28160, a radius of 110 pixels (half the
        // diagonal).
        if (blastRadius >= (screenDiagonal << 8) / 20 * energy)
        {
            blastActive = false;
            blastRadius = 0;
            energy = 1;
            hudDirty = true;
            // The last pass runs with growing false, and the return skips the slot and bullet updates
            // for this tick.
            applyBlast(false);
            return;
        }
        applyBlast(true);
    }
    if (gunsPaused)
    {
        // gunsPaused clears itself after 2000 ms of accumulated time.
        gunPauseTimer += deltaTime;
        if (gunPauseTimer > 2000)
        {
            gunPauseTimer = 0;
            gunsPaused = false;
        }
    }
    for (byte slot = 0; slot < 16; slot++)
    {
        // gunShotState is a per-slot state. State 3 waits 1000 ms, then the slot restarts in state 0
        // with the current gunType.
        if (gunShotState[slot] == 3)
        {
            gunShotTimer[slot] += deltaTime;
            if (gunShotTimer[slot] > 1000)
            {
                gunShotTimer[slot] = 0;
                gunShotType[slot] = gunType;
                gunShotState[slot] = 0;
            }
        } else
        if (gunShotState[slot] == 1 && (gunShotType[slot] != 3 || gunShotType[slot] == 3 && slot % 2 == 0))
        {
            checkGunShotHits(deltaTime, slot);
        }
        if (slot > GameScreen.slotCount[gunShotType[slot]])
        {
            gunShotState[slot] = 3;
        } else
        {
            switch (gunShotType[slot])
            {
            case 0:
                updateHomingGun(deltaTime, slot);
                break;

            case 3:
            case 4:
            case 1:
                if (gunShotState[slot] == 0)
                {
                    gunShotTimer[slot] += deltaTime;
                    // In state 0 the slot waits for the per-type delay. It then becomes 2 only
                    // while gunsActive and not gunsPaused, or 3 if gunsPaused. Otherwise it stays in 0
                    // with its timer restarted.
                    if (gunShotTimer[slot] > GameScreen.stepLimit[gunShotType[slot]])
                    {
                        gunShotTimer[slot] = 0;
                        if (gunsActive && !gunsPaused)
                        {
                            gunShotState[slot] = 2;
                            gunShotType[slot] = gunType;
                        } else
                        if (gunsPaused)
                        {
                            gunShotState[slot] = 3;
                        }
                    }
                }
                if (gunShotType[slot] == 4)
                {
                    updateChainGun(deltaTime, slot);
                } else
                if (gunShotType[slot] == 3)
                {
                    updateStreamGun(deltaTime, slot);
                } else
                {
                    updateSpreadGun(deltaTime, slot);
                }
                break;

            case 2:
                updateRingGun(deltaTime, slot);
                break;
            }
        }
    }
    for (byte slot = 0; slot < 16; slot++)
    {
        // specialState is used as the slot state here, with the same 1000 ms recovery as the slot
        // loop above.
        if (specialState[slot] == 3)
        {
            specialTimer[slot] += deltaTime;
            if (specialTimer[slot] > 1000)
            {
                specialTimer[slot] = 0;
                specialType[slot] = specialMode;
                specialState[slot] = 0;
            }
        } else
        if (specialState[slot] == 1 && specialType[slot] != 2)
        {
            checkSpecialHits(deltaTime, slot);
        }
        if (slot >= GameScreen.projectileCount[specialType[slot]])
        {
            specialState[slot] = 3;
        } else
        {
            switch (specialType[slot])
            {
            case 0:
                updateMissileSpecial(deltaTime, slot);
                break;

            case 3:
                updateColumnSpecial(deltaTime, slot);
                break;

            case 4:
                updateSwarmSpecial(deltaTime, slot);
                break;

            case 1:
                if (slot == 0)
                {
                    updateBombSpecial(deltaTime, slot);
                }
                break;

            case 2:
                if (slot == 0)
                {
                    updateBurstSpecial(deltaTime, slot);
                }
                break;
            }
        }
    }
}

    public final void paint(Graphics graphics)
{
    if (gameState == 0 || gameState == 1 || gameState == 6)
    {
        if (hudRedrawPending)
        {
            // hudRedrawPending is cleared once either a menu or a game screen is current.
            if (GameController.activeWidget instanceof MenuScreen)
            {
                hudRedrawPending = false;
                hudDirty = true;
            } else
            {
                if (GameController.activeWidget instanceof GameState)
                {
                    hudRedrawPending = false;
                    hudDirty = true;
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, viewHeight);
        tileMap.drawWrapped(graphics, cameraPos[0], cameraPos[1], 0, 0);
        GameScreen.drawPlayer(graphics, true);
        GameScreen.drawEnemies(graphics, true);
        GameScreen.drawObjects(graphics, true);
        GameScreen.drawSpecials(graphics, true);
        drawEffects(graphics, (byte)1);
        GameScreen.drawPickups(graphics);
        drawParticles(false, graphics);
        if (levelMode == 2)
        {
            if (enemyKind[0] == 31)
            {
                ResourceCache.drawFrame(cameraToScreen((levelWidth >> 1) * 18, false), cameraToScreen(9, true), 155, graphics);
            }
        } else
        {
            if (levelMode == 0 || levelMode == 3)
            {
                GameScreen.drawCar(graphics);
            }
            GameScreen.drawBullets(graphics);
        }
        GameScreen.drawFog(graphics);
        GameScreen.drawSpecials(graphics, false);
        if (currentLevel != 3)
        {
            GameScreen.drawObjects(graphics, false);
        }
        GameScreen.drawBoss(graphics);
        GameScreen.drawEnemies(graphics, false);
        if (currentLevel == 3)
        {
            GameScreen.drawObjects(graphics, false);
        }
        if (bonusAngleTicks < 0)
        {
            GameScreen.drawGunShots(graphics);
            GameScreen.drawTurrets(graphics);
        }
        GameScreen.drawPlayer(graphics, false);
        GameScreen.drawScore(graphics);
        drawEffects(graphics, (byte)0);
        drawParticles(true, graphics);
        if (bonusAngleTicks > -1)
        {
            drawIndicators(playerPixelX, playerPixelY + 9, graphics);
            int i = ((bonusAngleTicks << 16) / 1400 * 360 >> 16) % 360;
            ResourceCache.drawFrame(130 - (ResourceCache.frames[279][2] >> 1) + (GameScreen.sinDeg(i) >> 5), 5 + (GameScreen.cosDeg(i) >> 6), 357, graphics);
        }
        if (viewHeight % 2 != 0)
        {
            graphics.setColor(0);
            graphics.drawLine(0, 0, 131, 0);
            graphics.drawLine(0, viewHeight - 1, 131, viewHeight - 1);
        }
        GameScreen.drawHud(graphics);
        if (levelMode == 3)
        {
            GameScreen.drawCursor(graphics);
        }
        if (GameScreen.messageShowing)
        {
            GameScreen.drawMessagePanel(graphics);
        } else
        {
            graphics.setClip(0, 0, Widget.screenWidth, Widget.screenHeight);
            if (GameController.activeWidget == this)
            {
                ResourceCache.drawFrame(2, Widget.screenHeight - 2 - ResourceCache.frames[103][3], 103, graphics);
            }
            if (startCountdown != -1)
            {
                GameScreen.drawCountdown(graphics);
                return;
            }
        }
    } else
    {
        GameScreen.drawTransition(graphics);
    }
}

    private static void updateRankTarget()
{
    if (GameScreen.rank < rankTargets.length)
    {
        rankTarget = rankTargets[GameScreen.rank];
    } else
    {
        rankTarget = rankTargets[rankTargets.length - 1];
        // Beyond the end of the table, each extra rank adds 1000 to the last entry. For example,
        // with a table of length 5 and rank 6, the target is the last entry plus
        // 2000.
        rankTarget += (GameScreen.rank - rankTargets.length + 1) * 1000;
    }
}

    private static void updateScoreDigits()
{
    int remaining = GameScreen.score;
    for (int index = 0; index < scoreDigits.length; index++)
    {
        if (remaining <= 0)
        {
            return;
        }
        int digit = scoreDigits[index] / 1000;
        if (digit != remaining % 10)
        {
            if (++digit > 9)
            {
                digit = 0;
            }
            scoreDigits[index] = (short)(digit * 1000);
        }
        remaining /= 10;
    }

}

    public static final void createTileMap()
{
    tileMap = new TiledBackground(screenWidth, viewHeight, 18, 18, tileIndices, mapWidth, mapHeight);
    updateCamera(0);
    tileMap.drawCentered(cameraPos[0], cameraPos[1]);
}

    public static final void releaseTileMap()
{
    tileMap = null;
}

    public final void startLevel(byte level)
{
    tileMap = null;
    System.gc();
    respawnTimer = new int[2];
    respawnsLeft = new byte[2];
    respawnSource = new short[2];
    respawnX = new int[2];
    respawnY = new int[2];
    initTransition();
    initEffects();
    createParticleSystems();
    if (levelMode == 2)
    {
        lastTileX = mapWidth >> 1;
        bossSequenceIndex = 0;
    } else
    if (levelMode == 1)
    {
        lastTileX = levelWidth >> 1;
    } else
    {
        lastTileX = 3;
    }
    lastTileY = levelLength << 1;
    carPixelX = lastTileX * 18 + 9;
    carPixelY = lastTileY * 18 + 9;
    carX = carPixelX << 16;
    carY = carPixelY << 16;
    carFacing = 0;
    carTurnFacing = 0;
    carShield = 0;
    carManeuver = 0;
    carState = 1;
    carSideDistance = 0;
    carForwardDistance = 0;
    carHitTimer = 0;
    carBlinkTimer = 0;
    nextProjectileSlot = 0;
    exitQueued = false;
    scoreDigits = new short[6];
    for (int scIndex = 0; scIndex < scoreDigits.length; scIndex++)
    {
        scoreDigits[scIndex] = 0;
    }
    shotsCaught = GameScreen.shotsCaught;
    // cannonCount is capped at 4, so carHealth ranges from 4 to 8.
    cannonCount = GameScreen.rank > 4 ? 4 : GameScreen.rank;
    carHealth = 3 + (cannonCount + 1);
    updateRankTarget();
    playerState = 0;
    deathTimer = 0;
    playerTileX = levelWidth >> 1;
    playerTileY = lastTileY;
    playerPixelX = playerTileX * 18 + 9;
    playerPixelY = playerTileY * 18 + 9;
    playerFixedX = playerPixelX << 16;
    playerFixedY = playerPixelY << 16;
    playerFacing = 4;
    playerHealth = 5;
    playerLives = 3;
    playerShield = 0;
    playerInvulnerable = false;
    GameScreen.score = GameScreen.hitsScored = 0;
    chargeLevel = 0;
    fogHeight = 0;
    animTimer = -1000;
    nextObstacleSlot = 0;
    actionPressed = false;
    gunType = 3;
    specialMode = 1;
    blastRadius = 0;
    // 17424 is 132 squared, so screenDiagonal is the screen diagonal in pixels for the 132-pixel-wide
    // view. For example, a height of 176 gives isqrt(30976 + 17424) = 220.
    screenDiagonal = GameScreen.isqrt(Widget.screenHeight * Widget.screenHeight + 17424);
    for (byte slot = 0; slot < 16; slot++)
    {
        gunShotType[slot] = gunType;
    }

    for (byte slot = 0; slot < 16; slot++)
    {
        specialType[slot] = specialMode;
    }

    energy = 10;
    chargeTimer = 0;
    hudDirty = true;
    // candidateTemplates is sized to the longest run between consecutive rangeEnds, with the first value
    // counted as a run from 0, plus one.
    if (GameScreen.rangeEnds.length > 0)
    {
        int index = GameScreen.rangeEnds[0];
        for (byte slot = 1; slot < GameScreen.rangeEnds.length; slot++)
        {
            if (GameScreen.rangeEnds[slot] - GameScreen.rangeEnds[slot - 1] > index)
            {
                index = GameScreen.rangeEnds[slot] - GameScreen.rangeEnds[slot - 1];
            }
        }
        GameScreen.candidateTemplates = new short[index + 1];
    }
    GameScreen.generateLevel();
    GameScreen.candidateTemplates = null;
    GameScreen.tileClass = null;
    GameScreen.rangeEnds = null;
    GameScreen.tileKind = null;
    GameScreen.tileFlag = null;
    GameScreen.rowType = null;
    GameScreen.rowChances = null;
    if (level == 5 || level == 11)
    {
        isBossLevel = true;
    } else
    {
        isBossLevel = false;
    }
    gameState = 0;
    currentLevel = level;
    System.gc();
}

    private static void spawnEnemy(byte kind, byte subtype, byte energyValue, byte speed, int x, int y, int velX, 
            int velY)
    {
        enemyX[nextEnemySlot] = x;
        enemyY[nextEnemySlot] = y;
        enemyVelX[nextEnemySlot] = velX;
        enemyVelY[nextEnemySlot] = velY;
        enemyKind[nextEnemySlot] = kind;
        enemySubtype[nextEnemySlot] = subtype;
        switch (kind)
        {
        case 7:
            // Kind 7 ORs UNTARGETABLE_MASK into whatever mask the slot already held. Every other kind
            // clears the mask.
            enemyStatusFlags[nextEnemySlot] |= UNTARGETABLE_MASK;
            break;

        default:
            enemyStatusFlags[nextEnemySlot] = 0;
            break;
        }
        enemyEnergy[nextEnemySlot] = (short)(energyValue > 1 ? energyValue / difficultyDivisor : energyValue);
        enemyStartEnergy[nextEnemySlot] = enemyEnergy[nextEnemySlot];
        enemySpeed[nextEnemySlot] = speed;
        enemyStartSpeed[nextEnemySlot] = speed;
        enemyLane[nextEnemySlot] = -1;
        enemyLayerId[nextEnemySlot] = -1;
        enemyPathId[nextEnemySlot] = -1;
        enemyAnim[nextEnemySlot] = 1;
        enemyFrame[nextEnemySlot] = 0;
        enemyPathPoint[nextEnemySlot] = -2;
        nextEnemySlot++;
        if (nextEnemySlot >= enemyCount)
        {
            nextEnemySlot = 1;
        }
    }

    private static void loadLevelLayout(byte layout)
{
    enemyCount = 1;
    cameraFollowsPlayer = true;
    nextEnemySlot = 1;
    switch (layout)
    {
    case 28:
        bossParams = new short[2];
        bossPhaseDurations = new short[4];
        enemyCount += 20;
        break;

    case 29:
        bossParams = new short[2];
        bossPhaseDurations = new short[6];
        enemyCount += 16;
        break;

    case 30:
        allocateEnemies(enemyCount);
        bossParams = new short[3];
        bossPhaseDurations = new short[4];
        layerCount = 1;
        layerSizes = new byte[layerCount];
        layerData = new byte[layerCount][];
        layerTimings = new int[layerCount][];
        layerSizes[0] = 30;
        layerData[0] = new byte[layerSizes[0]];
        layerTimings[0] = new int[layerSizes[0]];
        int timing = 0;
        for (byte index = 0; index < layerSizes[0]; index++)
        {
            layerData[0][index] = 4;
            if (index % 6 == 0)
            {
                timing += 750;
            }
            layerTimings[0][index] = timing;
        }
        enemyLayerId[0] = 0;
        enemyShotMode[0] = new byte[layerSizes[0]];
        enemyShotTimer[0] = new int[layerSizes[0]];
        enemyShotX[0] = new int[layerSizes[0]];
        enemyShotY[0] = new int[layerSizes[0]];
        enemyShotVelX[0] = new int[layerSizes[0]];
        enemyShotVelY[0] = new int[layerSizes[0]];
        // enemyShotTimer gets a copy, so consuming it leaves layerTimings intact for reuse.
        System.arraycopy(layerTimings[enemyLayerId[0]], 0, enemyShotTimer[0], 0, enemyShotTimer[0].length);
        break;

    case 31:
        allocateEnemies(enemyCount);
        bossParams = new short[2];
        bossPhaseDurations = new short[6];
        layerCount = 1;
        layerSizes = new byte[layerCount];
        layerData = new byte[layerCount][];
        layerTimings = new int[layerCount][];
        layerSizes[0] = 80;
        layerData[0] = new byte[layerSizes[0]];
        layerTimings[0] = new int[layerSizes[0]];
        enemyAnim[0] = 1;
        enemySweepDirection[0] = 1;
        int timing2 = 0;
        for (byte index = 0; index < layerSizes[0]; index++)
        {
            layerData[0][index] = 8;
            if (index % 3 == 0)
            {
                timing2 += 200;
            }
            layerTimings[0][index] = timing2;
        }
        enemyLayerId[0] = 0;
        enemyShotMode[0] = new byte[layerSizes[0]];
        enemyShotTimer[0] = new int[layerSizes[0]];
        enemyShotX[0] = new int[layerSizes[0]];
        enemyShotY[0] = new int[layerSizes[0]];
        enemyShotVelX[0] = new int[layerSizes[0]];
        enemyShotVelY[0] = new int[layerSizes[0]];
        System.arraycopy(layerTimings[enemyLayerId[0]], 0, enemyShotTimer[0], 0, enemyShotTimer[0].length);
        break;
    }
}


	public static final void loadLevel(int level) {
		levelTier = GameScreen.levelTier[level];

		// Shared definitions: header table, layers, blocks and enemy types
		ResourceCache.loadOne(50);
		byte[] levelData = (byte[]) ResourceCache.getObject(50);
		ResourceCache.unload(50);
		System.gc();

		short sp = 0;

		tileCollisionClass = new byte[GameScreen.unsignedByte(levelData[sp++]) + 1];
		int headerCount = GameScreen.unsignedByte(levelData[sp++]);

		for (int i = 0; i < headerCount; ++i) {
			tileCollisionClass[GameScreen.unsignedByte(levelData[sp++])] = levelData[sp++];
		}

		layerCount = levelData[sp++];
		layerSizes = new byte[layerCount];
		layerData = new byte[layerCount][];
		layerTimings = new int[layerCount][];

		for (byte layer = 0; layer < layerCount; ++layer) {
			layerSizes[layer] = levelData[sp++];
			layerData[layer] = new byte[layerSizes[layer]];
			layerTimings[layer] = new int[layerSizes[layer]];

			for (byte entry = 0; entry < layerSizes[layer]; ++entry) {
				layerData[layer][entry] = levelData[sp++];
				layerTimings[layer][entry] = levelData[sp++] * 100;
			}
		}

		pathCount = levelData[sp++];
		pathAbsoluteY = new boolean[pathCount];
		pathEntrySides = new byte[pathCount];
		pathPercentX = new byte[pathCount][];
		pathPercentY = new byte[pathCount][];

		for (byte block = 0; block < pathCount; ++block) {
			pathAbsoluteY[block] = levelData[sp++] == 1;
			byte partCount = levelData[sp++];
			pathPercentX[block] = new byte[partCount];
			pathPercentY[block] = new byte[partCount];

			for (byte part = 0; part < partCount; ++part) {
				pathPercentX[block][part] = levelData[sp++];
				pathPercentY[block][part] = levelData[sp++];
				// The first part decides which side the block faces
				if (part == 0) {
					if (pathPercentY[block][part] <= 50) {
						if (pathPercentX[block][part] <= 50) {
							if (pathPercentX[block][part] < pathPercentY[block][part]) {
								pathEntrySides[block] = 2;
							} else {
								pathEntrySides[block] = 4;
							}
						} else if (100 - pathPercentX[block][part] < pathPercentY[block][part]) {
							pathEntrySides[block] = 6;
						} else {
							pathEntrySides[block] = 4;
						}
					} else if (pathPercentX[block][part] <= 50) {
						if (pathPercentX[block][part] < 100 - pathPercentY[block][part]) {
							pathEntrySides[block] = 2;
						} else {
							pathEntrySides[block] = 0;
						}
					} else if (100 - pathPercentX[block][part] < 100 - pathPercentY[block][part]) {
						pathEntrySides[block] = 6;
					} else {
						pathEntrySides[block] = 0;
					}
				}
			}
		}

		int typeCount = GameScreen.unsignedByte(levelData[sp++]);
		byte[] kinds = new byte[typeCount];
		int[] targets = new int[typeCount];
		byte[] lockIds = new byte[typeCount];
		byte[] groups = new byte[typeCount];
		int[] energies = new int[typeCount];
		int[] healths = new int[typeCount];

		for (int type = 0; type < typeCount; ++type) {
			kinds[type] = levelData[sp++];
			targets[type] = levelData[sp++] == 1 ? type : -1;
			lockIds[type] = levelData[sp++];
			groups[type] = levelData[sp++];
			energies[type] = GameScreen.unsignedByte(levelData[sp++]);
			healths[type] = levelData[sp++] * 10;
			if (healths[type] > 120) {
				healths[type] = 120;
			}
		}

		System.gc();

		try {
			ResourceCache.loadOne(GameScreen.levelResourceIds[level]);
			levelData = (byte[]) ResourceCache.getObject(GameScreen.levelResourceIds[level]);
			ResourceCache.unload(GameScreen.levelResourceIds[level]);
			System.gc();

			// The first level byte is the mode. 1 enables auto-scroll, 2 has no per-row enemy
			// lists and loads a layout, 3 keeps energies undivided and calls nextTutorialStep, 0 lifts
			// enemies one tile.
			levelMode = levelData[0];
			if (levelMode == 1) {
				cameraFollowsPlayer = true;
			}

			levelWidth = 8;
			levelLength = 0;
			mapWidth = 8;

			sp = 3;
			GameScreen.tileCount = (short) (((levelData[1] & 255) << 8) + (levelData[2] & 255));
			GameScreen.tileClass = new byte[GameScreen.tileCount];
			GameScreen.tileKind = new byte[GameScreen.tileCount];
			GameScreen.tileFlag = new byte[GameScreen.tileCount];
			GameScreen.charCodeRows = new byte[GameScreen.tileCount][8];

			for (short tile = 0; tile < GameScreen.tileCount; ++tile) {
				GameScreen.tileClass[tile] = levelData[sp++];
				GameScreen.tileKind[tile] = levelData[sp++];
				GameScreen.tileFlag[tile] = levelData[sp++];

				for (byte col = 0; col < 8; ++col) {
					GameScreen.charCodeRows[tile][col] = levelData[sp++];
				}
			}

			GameScreen.sectionCount = levelData[sp++];
			levelLength = ((levelData[sp++] & 255) << 8) + (levelData[sp++] & 255);
			// Visible rows plus a margin, rounded up so that it divides the map height evenly
			mapHeight = (viewHeight + 1) / 18 + 4;
			mapHeight += mapHeight % 2 != 0 ? 1 : 0;

			// mapHeight grows in steps of 2 until it divides 2*levelLength. It starts at 12, and
			// with levelLength 20 it becomes 20, since 40 % 20 == 0.
			while ((levelLength << 1) % mapHeight != 0) {
				mapHeight += 2;
			}

			tileIndices = new int[mapWidth * mapHeight];

			GameScreen.templateGroupCount = levelData[sp++];
			GameScreen.rangeEnds = new short[GameScreen.templateGroupCount];

			for (byte i = 0; i < GameScreen.templateGroupCount; ++i) {
				GameScreen.rangeEnds[i] = (short) (((levelData[sp++] & 255) << 8) + (levelData[sp++] & 255));
			}

			GameScreen.patternCount = levelData[sp++];
			GameScreen.patternTable = new short[GameScreen.patternCount][];

			for (byte i = 0; i < GameScreen.patternCount; ++i) {
				GameScreen.patternTable[i] = new short[levelData[sp++] << 1];

				for (int j = 0; j < GameScreen.patternTable[i].length; ++j) {
					GameScreen.patternTable[i][j] = (short) (((levelData[sp++] & 255) << 8) + (levelData[sp++] & 255));
				}
			}

			GameScreen.rowTemplates = new byte[2 * levelLength];
			GameScreen.rowHeights = new byte[GameScreen.sectionCount];
			GameScreen.rowIndex = new byte[GameScreen.sectionCount];
			GameScreen.rowType = new byte[GameScreen.sectionCount];
			GameScreen.rowChances = new byte[GameScreen.sectionCount];

			if (levelMode != 2) {
				allocateEnemies(((levelData[sp++] & 255) << 8) + (levelData[sp++] & 255));
				allocateProjectiles(levelData[sp++]);
			} else {
				allocateProjectiles(levelData[sp++] + 1);
			}

			allocateObstacles(levelData[sp++]);
			int enemyIndex = 0;
			int rowStart = 0;
			int rowEnd = 0;
			boolean[] usedBlocks = new boolean[pathCount];
			boolean[] usedLayers = new boolean[layerCount];

			for (byte row = 0; row < GameScreen.sectionCount; ++row) {
				GameScreen.rowHeights[row] = levelData[sp++];
				GameScreen.rowType[row] = levelData[sp++];
				GameScreen.rowIndex[row] = levelData[sp++];
				if (GameScreen.rowType[row] != -1) {
					GameScreen.rowChances[row] = levelData[sp++];
				}

				GameScreen.writeSection = row;
				// Row positions count two units per unit of height, so a height of 3 advances
				// rowEnd by 6, and the map ends at levelLength << 1.
				rowEnd += GameScreen.rowHeights[row] << 1;
				byte firstEnemy = 0;
				if (levelMode != 2) {
					byte enemyTotal = levelData[sp++];

					for (int n = 0; n < enemyTotal; ++n) {
						int type = GameScreen.unsignedByte(levelData[sp++]);
						if (n == 0) {
							firstEnemy = (byte) enemyIndex;
						}

						enemyKind[enemyIndex] = kinds[type];
						enemyRespawns[enemyIndex] = levelData[sp++];
						if (targets[type] != -1) {
							enemyLane[enemyIndex] = 0;
						} else {
							enemyLane[enemyIndex] = -1;
						}

						usedBlocks[lockIds[type]] = true;
						if (groups[type] != -1) {
							usedLayers[groups[type]] = true;
						}
						enemyPathId[enemyIndex] = lockIds[type];
						enemyLayerId[enemyIndex] = groups[type];
						if (levelMode == 3) {
							enemyEnergy[enemyIndex] = (short) energies[type];
						} else {
							enemyEnergy[enemyIndex] = (short) (energies[type] > 1 ? energies[type] / difficultyDivisor : energies[type]);
						}

						enemyStartEnergy[enemyIndex] = enemyEnergy[enemyIndex];
						if (enemyEnergy[enemyIndex] == 0) {
							enemyStatusFlags[enemyIndex] |= UNTARGETABLE_MASK;
						}

						enemySpeed[enemyIndex] = healths[type];
						enemyStartSpeed[enemyIndex] = enemySpeed[enemyIndex];
						enemySubtype[enemyIndex] = 1;
						enemyAnim[enemyIndex] = 1;
						enemySweepDirection[enemyIndex] = 1;
						if (rowEnd - rowStart == 1) {
							enemyY[enemyIndex] = rowStart * 18 << 16;
						} else if (enemyPathId[enemyIndex] > -1) {
							enemyY[enemyIndex] = GameScreen.randomRange(rowStart, rowEnd) * 18 << 16;
						}

						if (levelMode == 0) {
							enemyY[enemyIndex] -= 18 << 16;
						}

						++enemyIndex;
					}
				}

				byte projectileTotal = levelData[sp++];

				for (byte n = 0; n < projectileTotal; ++n) {
					byte kind = levelData[sp++];
					int variant = -1;
					int width = 0;
					int height = 0;
					int spawnRow = -1;
					int x = 0;
					int mode = -1;
					byte placement = levelData[sp++];
					switch (placement) {
					case 0:
						x = GameScreen.randomRange(1, 2) * 18 << 16;
						break;
					case 1:
						x = GameScreen.randomRange(mapWidth - 2, mapWidth - 1) * 18 << 16;
						break;
					case 2:
						x = GameScreen.randomRange((mapWidth >> 1) - 1, (mapWidth >> 1) + 1) * 18 << 16;
						break;
					case 3:
						x = GameScreen.randomRange(1, mapWidth - 1) * 18 << 16;
						break;
					default:
						break;
					}

					byte[] params = new byte[]{levelData[sp++]};
					switch (kind) {
					case 0:
					case 1:
						variant = 1;
						width = 36;
						height = 18;
						break;
					case 2:
						variant = 3;
					case 3:
						if (kind == 3) {
							variant = 1;
						}

						width = 18;
						height = 18;
						mode = 1;
						break;
					case 7: {
						// Links the row's enemies to this object and hides them
						byte linked = params[0];
						params = new byte[2];
						params[0] = linked;
						params[1] = firstEnemy;
						int start = GameScreen.unsignedByte(firstEnemy);
						for (byte i = 0; i < linked; ++i) {
							enemySubtype[start + i] = 0;
						}

						variant = 2;
						x = 0;
						width = 18 * mapWidth << 1;
						height = 18;
						mode = 1;
						spawnRow = rowEnd + 1;
						break;
					}
					default:
						break;
					}

					if (spawnRow == -1) {
						spawnRow = GameScreen.randomRange(rowStart, rowEnd);
						if (rowEnd - rowStart == 1) {
							spawnRow = rowStart;
						}
					}

					// Keeps objects off the first position and off the final position,
					// 2*levelLength.
					if (spawnRow == 0) {
						spawnRow = 2;
					} else if (spawnRow == levelLength << 1) {
						spawnRow -= 2;
					}

					addProjectile(kind, x, spawnRow * 18 << 16, width, height, params, variant, mode);
				}

				byte obstacleTotal = levelData[sp++];

				for (byte n = 0; n < obstacleTotal; ++n) {
					int x = 0;
					int y = 0;
					int width = 0;
					int height = 0;
					int timer = 0;
					byte frame = 0;
					byte size = 0;
					byte type = levelData[sp++];
					byte dir = levelData[sp++];
					byte amount = levelData[sp++];
					switch (type) {
					case 0:
						if (amount > 0) {
							size = amount;
							width = amount * 9 + 4;
							height = 30;
							x = dir == 0 ? 0 : levelWidth * 18 - (width << 1) << 16;
							if (GameScreen.rowType[row] == 2) {
								x = dir == 0 ? 18 << 16 : x - (18 << 16);
							}

							frame = (byte) GameScreen.randomRange(0, size);
							y = GameScreen.randomRange(rowStart, rowEnd) * 18 << 16;
						}
						break;
					case 1:
						for (byte i = 0; i < amount; ++i) {
							x = dir == 1 ? -18 + 16 * i << 16 : (levelWidth + 1) * 18 - 16 * i << 16;
							y = (GameScreen.randomRange(rowStart, rowEnd) - GameScreen.randomRange(1, 2)) * 18 << 16;
							width = 16;
							height = 10;
							frame = (byte) GameScreen.randomRange(0, 3);
							spawnObstacle(type, x, y, dir, 16, 10, (byte) 0, frame, 0, (byte) 0);
						}
						// Each item is added in the loop, so the common add below is skipped.
						continue;
					case 2: {
						byte length = (byte) (amount + 2);
						x = dir == 1 ? 0 : (levelWidth + 1) * 18 << 16;
						y = GameScreen.randomRange(rowStart, rowEnd) * 18 << 16;
						width = 48 + (length - 2) * 20;
						height = 33;
						timer = 60;
						size = length;
						break;
					}
					case 4:
						width = 18;
						height = 15;
						x = dir == 0 ? 0 : levelWidth * 18 << 16;
						if (GameScreen.rowType[row] == 2) {
							x = dir == 0 ? 18 << 16 : x - (18 << 16);
						}

						y = GameScreen.randomRange(rowStart, rowEnd) * 18 << 16;
						dir = 1;
						timer = 60;
						break;
					case 7:
						x = dir == 0 ? 36 << 16 : (levelWidth - 3) * 18 << 16;
						width = 10;
						height = 10;
						y = (rowEnd - rowStart == 1 ? rowStart : GameScreen.randomRange(rowStart, rowEnd)) * 18 << 16;
						size = 4;
						break;
					default:
						break;
					}

					// No position chosen: pick a random even row inside the current range
					if (y == 0) {
						int pick;
						if ((pick = GameScreen.randomRange(rowStart, rowEnd)) % 2 != 0) {
							if (rowStart % 2 == 0) {
								--pick;
							} else if (pick + 1 <= rowEnd) {
								++pick;
							}
						}

						y = pick * 18 << 16;
					}

					spawnObstacle(type, x, y, dir, width, height, (byte) 0, frame, timer, size);
				}

				rowStart = rowEnd + 1;
			}

			// Drop the definitions that no enemy of this level refers to
			for (byte block = 0; block < pathCount; ++block) {
				if (!usedBlocks[block]) {
					pathPercentX[block] = null;
					pathPercentY[block] = null;
				}
			}

			for (byte layer = 0; layer < layerCount; ++layer) {
				if (!usedLayers[layer]) {
					layerData[layer] = null;
					layerTimings[layer] = null;
				}
			}

			if (levelMode == 2) {
				byte layout = levelData[sp++];
				loadLevelLayout(layout);
				if (layout != 30 && layout != 31) {
					allocateEnemies(enemyCount);
				}

				GameScreen.applySpawnData(layout, sp, levelData);
			} else {
				laneCount = 5;
				laneIndex = 0;
				laneKinds = new byte[laneCount];
				laneTileX = new int[laneCount];
				laneTileY = new int[laneCount];
				lanePixelX = new int[laneCount];
				lanePixelY = new int[laneCount];
				laneOriginX = new int[laneCount];
				laneOriginY = new int[laneCount];
				laneFacing = new byte[laneCount];
				laneState = new byte[laneCount];
				laneBurstPhase = new byte[laneCount];
				laneStopTileX = new byte[laneCount];
				laneStopTileY = new byte[laneCount];
				laneSlideDistance = new int[laneCount];
				laneStepTimer = new int[laneCount];
				laneStepFrame = new byte[laneCount];
				laneTilesLeft = new byte[laneCount];
				byte slots = GameScreen.laneShotSlots[currentLevel];
				laneShotAlive = new byte[laneCount][slots];
				laneShotX = new int[laneCount][slots];
				laneShotY = new int[laneCount][slots];
				laneShotVelX = new int[laneCount][slots];
				laneShotVelY = new int[laneCount][slots];
				laneBurstTimer = new int[laneCount];
				laneNextShot = new byte[laneCount];

				for (int lane = 0; lane < laneCount; ++lane) {
					laneKinds[lane] = (byte) GameScreen.randomRange(0, 2);
					laneFacing[lane] = 4;
					laneState[lane] = 0;
					laneTileX[lane] = (byte) (mapWidth >> 1);
					lanePixelX[lane] = laneTileX[lane] * 18 + 9;
					laneOriginX[lane] = lanePixelX[lane] << 16;

					for (byte slot = 0; slot < GameScreen.laneShotSlots[currentLevel]; ++slot) {
						laneShotAlive[lane][slot] = 0;
					}

					laneShotAlive[lane][0] = 1;
				}
			}

			System.gc();
		} catch (Exception ex) {
		}

		GameScreen.messageShowing = false;
		GameScreen.messageCount = 0;
		if (levelMode == 3) {
			tutorialStep = 0;
			nextTutorialStep(false);
			startCountdown = -1;
		} else {
			startCountdown = 3000;
		}
	}


    // Positions are 16.16 fixed point; ">> 16" yields pixels, tiles are 18 pixels wide.
    private static void advanceObstacles(int elapsed) {
        for (int i = 0; i < obstacleCount; i++) {
            if (obstacleStatus[i] != 1) {
                // obstacleTouchTimer counts up from a negative value; the flag clears once it reaches 0,
                // and while it is set, kind 4 does no damage.
                if (obstacleTouched[i]) {
                    obstacleTouchTimer[i] += elapsed;
                    if (obstacleTouchTimer[i] >= 0) {
                        obstacleTouched[i] = false;
                    }
                }

                switch (obstacleKind[i]) {
                    case 0: {
                        // A negative obstacleSpeed freezes this sprite's animation.
                        if (obstacleSpeed[i] > -1) {
                            obstacleTimer[i] += elapsed;

                            if (obstacleTimer[i] > 1000) {
                                obstacleTimer[i] = 0;
                                obstacleStep[i]++;

                                if (obstacleStep[i] == hitLimit[i] - 1) {
                                    obstacleTimer[i] = -1000;
                                } else if (obstacleStep[i] >= hitLimit[i]) {
                                    obstacleStep[i] = 0;
                                }
                            }
                        }
                        break;
                    }

                    case 1: {
                        obstacleTimer[i] += elapsed;

                        if (obstacleTimer[i] > 200) {
                            obstacleTimer[i] = 0;
                            obstacleStep[i]++;

                            if (obstacleStep[i] >= 4) {
                                obstacleStep[i] = 0;
                            }
                        }

                        if (obstacleFacing[i] == 0) {
                            obstacleX[i] -= (elapsed << 4) * 60;
                        } else {
                            obstacleX[i] += (elapsed << 4) * 60;
                        }

                        // The right edge is (levelWidth + 1) * 18 pixels. Sprites leaving either side
                        // reappear one tile beyond the opposite side.
                        if (obstacleX[i] >> 16 > (levelWidth + 1) * 18) {
                            obstacleX[i] = -18 << 16;
                        } else if (obstacleX[i] >> 16 < -18) {
                            obstacleX[i] = ((levelWidth + 1) * 18) << 16;
                        }
                        break;
                    }

                    case 2: {
                        if (obstacleFacing[i] == 0) {
                            obstacleX[i] -= (elapsed << 4) * obstacleSpeed[i];

                            if ((obstacleX[i] >> 16) + obstacleWidth[i] < -18 * 2) {
                                obstacleX[i] = ((levelWidth + 1) * 18) << 16;
                            }
                        } else {
                            obstacleX[i] += (elapsed << 4) * obstacleSpeed[i];

                            if (obstacleX[i] >> 16 > (levelWidth + 1) * 18) {
                                obstacleX[i] = -(18 * 2 + obstacleWidth[i]) << 16;
                            }
                        }
                        break;
                    }

                    // obstacleStep walks by the facing value (+1 or -1) every 50 ms and bounces
                    // between 0 and 20. The negative timer holds it 2000 ms at 0 and 1000 ms at 20
                    // before it moves again.
                    case 4: {
                        obstacleTimer[i] += elapsed;

                        if (obstacleTimer[i] > 50) {
                            hitLimit[i] = (byte) GameScreen.randomRange(-1, -2);
                            obstacleTimer[i] = 0;
                            obstacleStep[i] += obstacleFacing[i];

                            if (obstacleStep[i] < 0 || obstacleStep[i] >= 20) {
                                obstacleFacing[i] *= -1;

                                if (obstacleStep[i] < 0) {
                                    obstacleStep[i] = 0;
                                    obstacleTimer[i] = -2000;
                                } else {
                                    obstacleStep[i] = 20;
                                    obstacleTimer[i] = -1000;
                                }
                            }
                        }

                        // The sprite only moves while obstacleStep is between 5 and 12 inclusive.
                        if (obstacleStep[i] < 13 && obstacleStep[i] > 4) {
                            if (obstacleFacing[i] == -1) {
                                obstacleX[i] -= (elapsed << 4) * obstacleSpeed[i];
                            } else {
                                obstacleX[i] += (elapsed << 4) * obstacleSpeed[i];
                            }
                        }

                        // The hit width grows with obstacleStep: for example, obstacleStep 3 gives three
                        // times the value at index 2 of frame 311's entry, plus 1.
                        int a2 = (obstacleStep[i] * ResourceCache.frames[311][2]) + 1;

                        if (GameScreen.isWithinBox(playerPixelX, playerPixelY, obstacleX[i] >> 16, obstacleY[i] >> 16, a2, obstacleHeight[i]) &&
                                !obstacleTouched[i] && obstacleStep[i] > 1) {
                            damagePlayer(5);
                        }
                        break;
                    }
                }

            }
        }
    }

    private static void advanceProjectiles(int elapsed) {
        for (int i = 0; i < projectileSlotCount; i++) {
            if (projectileActive[i]) {
                if ((projectileKinds[i] == 0 || projectileKinds[i] == 1) &&
                        projectileWaiting[i]) {
                    if (GameScreen.
                            isWithinBox(playerPixelX, playerPixelY, projectileX[i] >> 16, projectileY[i] >> 16, projectileW[i], projectileH[i])) {
                        continue;
                    } else {
                        projectileWaiting[i] = false;
                        projectileTimers[i] = 0;
                        projectileStep[i] = 0;
                    }
                }

                if (projectileWaiting[i]) {
                    projectileTimers[i] += elapsed;

                    if (projectileTimers[i] > 83) {
                        projectileTimers[i] = 0;
                        projectileStep[i]++;

                        if (projectileStep[i] >= 12) {
                            projectileStep[i] = 0;
                            projectileWaiting[i] = false;
                        }
                    }
                    continue;
                } else {
                    switch (projectileKinds[i]) {
                        case 0:
                        case 1: {
                            projectileTimers[i] += elapsed;

                            if (projectileTimers[i] > 100) {
                                projectileTimers[i] = 0;
                                projectileStep[i]++;

                                if (projectileStep[i] >= 12) {
                                    projectileStep[i] = 0;
                                }
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            projectileTimers[i] += elapsed;

                            if (projectileTimers[i] > 100) {
                                projectileTimers[i] = 0;
                                projectileStep[i]++;

                                if (projectileStep[i] >= 3) {
                                    projectileStep[i] = 0;
                                }
                            }
                            break;
                        }
                    }

                    if (!projectileWaiting[i] && projectileLive[i]) {
                        if ((projectileMasks[i] & 0x1) != 0) {
                            if (GameScreen.
                                    isWithinBox(playerPixelX, playerPixelY, projectileX[i] >> 16, projectileY[i] >> 16, projectileW[i] >> 1, projectileH[i] >> 1)) {
                                if (projectileKinds[i] == 5) {
                                    damagePlayer(2);
                                    projectileWaiting[i] = true;
                                } else {
                                    applyItemEffect(-1, i);
                                }
                            }
                        }

                        if ((projectileMasks[i] & 0x2) != 0) {
                            if (GameScreen.
                                    isWithinBox(carPixelX, carPixelY, projectileX[i] >> 16, projectileY[i] >> 16, projectileW[i] >> 1, projectileH[i] >> 1)) {
                                applyItemEffect(-1, i);
                            }
                        }

                        if ((projectileMasks[i] & 0x4) != 0) {
                            for (int j = 1; j < enemyCount; j++) {
                                if (enemyEnergy[j] > 0 &&
                                        enemySubtype[j] != 2 && GameScreen.
                                        isWithinBox(enemyX[j] >> 16, enemyY[j] >> 16, projectileX[i] >> 16, projectileY[i] >> 16, projectileW[i] >> 1, projectileH[i] >> 1)) {
                                    applyItemEffect(j, i);
                                }
                            }

                        }

                        // Item and bullet hits only happen when levelMode is 2. Each call clears
                        // at most one of the 16 slots.
                        if (levelMode == 2) {
                            if ((projectileMasks[i] & 0x8) != 0) {
                                for (byte b = 0; b < 16; b++) {
                                    if (gunShotState[b] == 1 &&
                                            GameScreen.
                                                    isWithinBox(gunShotX[b] >> 16, gunShotY[b] >> 16, projectileX[i] >> 16, projectileY[i] >> 16, projectileW[i] >> 1, projectileH[i] >> 1)) {
                                        gunShotState[b] = 0;
                                        applyItemEffect(b, i);
                                        break;
                                    }
                                }
                            }

                            if ((projectileMasks[i] & 0x10) != 0) {
                                for (byte b = 0; b < 16; b++) {
                                    if (specialState[b] == 1) {
                                        if (GameScreen.
                                                isWithinBox(specialX[b] >> 16, specialY[b] >> 16, projectileX[i] >> 16, projectileY[i] >> 16, projectileW[i] >> 1, projectileH[i] >> 1)) {
                                            specialState[b] = 0;
                                            applyItemEffect(b, i);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static final void allocateEnemies(int count) {
        if (levelMode == 2) {
            // Outside levelMode 2, eight slots are added after the count, and nextEnemySlot keeps
            // the count, which is the index of the first added slot.
            enemyCount = (short) count;
        } else {
            enemyCount = (short) (count + 8);
            nextEnemySlot = (short) count;
        }

        enemyKind = new byte[enemyCount];
        enemySubtype = new byte[enemyCount];
        enemyPhase = new byte[enemyCount];
        enemyFlashTimer = new short[enemyCount];
        enemyLane = new byte[enemyCount];
        entityVisible = new boolean[enemyCount];
        enemySpeed = new int[enemyCount];
        enemyStartSpeed = new int[enemyCount];
        enemyX = new int[enemyCount];
        enemyY = new int[enemyCount];
        enemyVelX = new int[enemyCount];
        enemyVelY = new int[enemyCount];
        entityAccel = new int[enemyCount];
        entityStartX = new int[enemyCount];
        enemyEnergy = new short[enemyCount];
        enemyStartEnergy = new short[enemyCount];
        enemyHitTimer = new int[enemyCount];
        enemyFrame = new byte[enemyCount];
        enemyAnim = new byte[enemyCount];
        enemySweep = new int[enemyCount];
        entityLayer = new byte[enemyCount];
        enemySweepDirection = new byte[enemyCount];
        enemyStatusFlags = new byte[enemyCount];
        enemyPathPoint = new byte[enemyCount];
        enemyPathX = new int[enemyCount][];
        enemyPathY = new int[enemyCount][];
        enemyPathId = new byte[enemyCount];
        enemyLayerId = new byte[enemyCount];
        enemyShotMode = new byte[enemyCount][];
        enemyShotTimer = new int[enemyCount][];
        enemyShotX = new int[enemyCount][];
        enemyShotY = new int[enemyCount][];
        enemyShotVelX = new int[enemyCount][];
        enemyShotVelY = new int[enemyCount][];
        enemyRespawns = new byte[enemyCount];
    }

    public static final void allocateProjectiles(int count) {
        projectileSlotCount = count;
        projectileKinds = new byte[projectileSlotCount];
        projectileActive = new boolean[projectileSlotCount];
        projectileLive = new boolean[projectileSlotCount];
        projectileWaiting = new boolean[projectileSlotCount];
        projectileLife = new byte[projectileSlotCount];
        projectileMasks = new byte[projectileSlotCount];
        projectileX = new int[projectileSlotCount];
        projectileY = new int[projectileSlotCount];
        projectileW = new short[projectileSlotCount];
        projectileH = new short[projectileSlotCount];
        projectileData = new byte[projectileSlotCount][3];
        projectileTimers = new int[projectileSlotCount];
        projectileStep = new byte[projectileSlotCount];
    }

    /**
     * collisionMask is read by advanceProjectiles (0x1 player, 0x2 car, 0x4 enemies, 0x8 items,
     * 0x10 bullets). uses is the number of effects allowed before the slot turns inactive.
     */
    public static final void addProjectile(byte kind, int x, int y, int w, int h, byte[] data, int collisionMask, int uses) {
        projectileX[nextProjectileSlot] = x;
        projectileY[nextProjectileSlot] = y;
        projectileKinds[nextProjectileSlot] = kind;
        projectileW[nextProjectileSlot] = (short) w;
        projectileH[nextProjectileSlot] = (short) h;
        projectileMasks[nextProjectileSlot] = (byte) collisionMask;
        projectileLife[nextProjectileSlot] = (byte) uses;

        projectileData[nextProjectileSlot] = new byte[data.length];
        System.arraycopy(data, 0, projectileData[nextProjectileSlot], 0, data.length);

        projectileActive[nextProjectileSlot] = true;
        projectileWaiting[nextProjectileSlot] = false;
        projectileLive[nextProjectileSlot] = true;
        nextProjectileSlot++;

        // The write cursor wraps to projectileBase, not 0, so slots below projectileBase are
        // filled once and then never overwritten. Callers must keep nextProjectileSlot and projectileBase
        // below projectileSlotCount.
        if (nextProjectileSlot >= projectileSlotCount) {
            nextProjectileSlot = projectileBase;
        }
    }

    /**
     * Three extra slots are reserved at the end for kind-8 sprites; nextReservedObstacleSlot starts at the
     * first of them.
     */
    public static final void allocateObstacles(int count) {
        obstacleCount = (short) (count + 3);
        nextReservedObstacleSlot = (short) (obstacleCount - 3);
        obstacleKind = new byte[obstacleCount];
        obstacleStatus = new byte[obstacleCount];
        obstacleTimer = new int[obstacleCount];
        obstacleStep = new byte[obstacleCount];
        obstacleX = new int[obstacleCount];
        obstacleY = new int[obstacleCount];
        obstacleSpeed = new int[obstacleCount];
        obstacleFacing = new byte[obstacleCount];
        hitLimit = new byte[obstacleCount];
        obstacleTouched = new boolean[obstacleCount];
        obstacleTouchTimer = new int[obstacleCount];
        obstacleWidth = new int[obstacleCount];
        obstacleHeight = new int[obstacleCount];

        // Status 1 marks a free slot, which advanceObstacles skips, so nothing runs until
        // spawnObstacle writes another status.
        for (int i = 0; i < obstacleCount; i++) {
            obstacleStatus[i] = 1;
        }
    }

    public static final void spawnObstacle(byte kind, int x, int y, byte facing, int width, int height,
                                         byte status, byte step, int speed, byte hits) {
        short slot = nextObstacleSlot;

        // Kind 9 becomes kind 8 in one of the last three slots, unless a kind-8 sprite
        // already stands on the same tile; then only an effect is spawned.
        if (kind == 9) {
            for (byte idx = 0; idx < obstacleCount; idx++) {
                if (obstacleKind[idx] == 8) {
                    if ((obstacleX[idx] >> 16) / 18 == (x >> 16) / 18
                            && (obstacleY[idx] >> 16) / 18 == (y >> 16) / 18) {
                        spawnEffects(2, x, y + (ResourceCache.frames[331][3] << 15), 2, 4, 10, 5, 200);
                        emitParticles(x >> 16, y >> 16, (byte) 0, 2, (byte) 2);
                        return;
                    }
                }
            }

            slot = nextReservedObstacleSlot;
            kind = 8;
        }

        obstacleKind[slot] = kind;
        obstacleX[slot] = x;
        obstacleY[slot] = y;
        obstacleFacing[slot] = facing;
        obstacleWidth[slot] = width;
        obstacleHeight[slot] = height;
        obstacleStatus[slot] = status;
        obstacleStep[slot] = step;
        obstacleSpeed[slot] = speed;
        hitLimit[slot] = hits;

        // Two ring cursors share the array. Kind-8 sprites cycle through the last three slots;
        // every other kind cycles from nextObstacleSlot up to obstacleCount - 4, then wraps back to
        // obstacleBase.
        if (kind == 8) {
            nextReservedObstacleSlot++;
            if (nextReservedObstacleSlot >= obstacleCount) {
                nextReservedObstacleSlot = (short) (obstacleCount - 3);
            }
        } else {
            nextObstacleSlot++;

            if (nextObstacleSlot >= obstacleCount - 3) {
                nextObstacleSlot = obstacleBase;
            }
        }
    }

    private static void applyItemEffect(int target, int index) {
        switch (projectileKinds[index]) {
            case 0: {
                byte tmp = gunType;
                gunType = projectileData[index][0];
                projectileData[index][0] = tmp;
                projectileWaiting[index] = true;
                projectileTimers[index] = 0;
                projectileStep[index] = 0;
                hudDirty = true;
                gunsPaused = true;
                spawnEffects(2, projectileX[index], projectileY[index], 8, 10, 9, 9, 1000);
                break;
            }

            case 1: {
                byte tmp = specialMode;
                specialMode = projectileData[index][0];
                if ((collectedFlags & 1 << specialMode) == 0) {
                    collectedFlags |= 1 << specialMode;
                    GameController.handleEvent(49 + specialMode, null);
                }
                projectileData[index][0] = tmp;
                projectileWaiting[index] = true;
                projectileTimers[index] = 0;
                projectileStep[index] = 0;
                hudDirty = true;
                gunsPaused = true;
                spawnEffects(2, projectileX[index], projectileY[index], 8, 10, 9, 9, 1500);

                for (byte b = 0; b < 16; b++) {
                    specialType[b] = specialMode;
                    specialState[b] = 3;
                }
                break;
            }

            case 2: {
                carShield = projectileData[index][0];
                break;
            }

            case 3: {
                playerShield = projectileData[index][0];
                break;
            }

            case 5: {
                switch (enemyKind[0]) {
                    case 28: {
                        if (projectileData[index][0] == enemyKind[target] && (enemyStatusFlags[target] & PUSHED_MASK) != 0) {
                            byte b2 = projectileData[index][2];
                            enemyEnergy[b2] += projectileData[index][1];
                            spawnEffects(0, enemyX[target], enemyY[target], 8, 10, 9, 9, 1500);
                            releaseSlot(target, true, true);

                            if (enemyEnergy[b2] <= 0) {
                                enemySubtype[b2] = 2;
                                gameState = 6;
                            } else {
                                // This relies on enemyKind[b2] being at least 28 and within the
                                // bossPhaseSequences table.
                                bossSequenceIndex = (byte) GameScreen.randomRange(0, bossPhaseSequences[enemyKind[b2] - 28].length - 1);
                                enemyPhase[b2] = 3;
                                enemyFlashTimer[b2] = 3000;
                            }
                        }
                        break;
                    }

                    case 29:
                    case 30:
                    case 31: {
                        if (enemyPhase[0] == projectileData[index][1] &&
                                gunShotType[target] == projectileData[index][0]) {
                            emitParticles(gunShotX[target] >> 16, gunShotY[target] >> 16, (byte) 0, 2, (byte) 3);
                            enemyEnergy[0]--;
                            projectileWaiting[index] = true;

                            if (enemyKind[0] == 29) {
                                bossSequenceIndex = 3;
                                enemyFlashTimer[0] = 0;
                            }
                            spawnEffects(0, gunShotX[target], gunShotY[target], 8, 10, 9, 9, 1500);

                            if (enemyEnergy[0] <= 0) {
                                enemySubtype[0] = 2;
                                gameState = 6;
                            } else if (enemyKind[0] == 30) {
                                enemyFlashTimer[0] = -1;
                            }
                        }
                        break;
                    }
                }

                break;
            }

            case 7: {
                carState = 4;
                pendingCount = projectileData[index][0];

                for (byte b = 0; b < pendingCount; b++) {
                    int slot = GameScreen.unsignedByte(projectileData[index][1]) + b;
                    enemySubtype[slot] = 1;
                    enemyY[slot] = (cameraPos[1] - (viewHeight >> 1)) << 16;
                    initSlot(slot);
                }

                break;
            }
        }

        if (projectileLife[index] > 0) {
            projectileLife[index]--;

            if (projectileLife[index] == 0) {
                projectileActive[index] = false;
            }
        }
    }

    private static void goToNextLevel() {
        // The first call shows the result screen (event 78 instead for levelMode 3). A later
        // call unlocks the next level and hands control on through event 24.
        if (!exitQueued) {
            SoundManager.stop();
            SoundManager.play(49, 1);
            exitQueued = true;
            if (levelMode == 3) {
                GameController.handleEvent(78, null);
                return;
            }
            GameScreen.shotsCaught = shotsCaught;
            GameScreen.addWeightedScore((byte) 2, 1);
            GameScreen.saveScoreIfBetter(currentLevel);
            GameScreen.rowTemplates = null;
            System.gc();
            GameController.handleEvent(55, null);
        } else {
            if (currentLevel == GameScreen.instance.highestUnlockedLevel) {
                GameScreen.instance.highestUnlockedLevel++;
            }

            GameController.handleEvent(24, null);
        }
    }

    public static final void resetGameFlags() {
        directionFlags = 0;
        hudDirty = true;
        hudRedrawPending = true;
    }

    public final void handleLevelEnd() {
        if (gameState == 6) {
            goToNextLevel();
            gameState = 0;
        } else {
            gameState = 0;
        }
    }

    public final void invalidate() {
        directionFlags = 0;
        hudRedrawPending = true;
    }

    public static final boolean isBlocked(int x, int y, byte kind) {
        boolean flag = true;
        int i = y % mapHeight;

        // Anything outside the map counts as blocked for every kind.
        if (x < 0 || i < 0 || x >= mapWidth || i >= mapHeight) {
            return flag;
        }

        // tileCollisionClass maps a tile index to its class. Kind 0 is blocked by classes 1, 2 and
        // 3, kind 2 by 1 and 3, kind 1 only by 3, and any other kind by nothing.
        byte b = tileCollisionClass[tileIndices[i * mapWidth + x]];
        switch (kind) {
            case 0: {
                if (b == 1 || b == 3 || b == 2) {
                    flag = true;
                    break;
                }
                // falls through: any other tile ends up false below
            }

            case 2: {
                if (b == 1 || b == 3) {
                    flag = true;
                    break;
                }

                flag = false;
                break;
            }

            case 1: {
                if (b == 3) {
                    flag = true;
                    break;
                }

                flag = false;
                break;
            }

            default: {
                flag = false;
                break;
            }
        }

        return flag;
    }

    public static final boolean isInsideBounds(int x, int y, int margin) {
        if (x <= screenWidth + margin && x >= -margin && y <= viewHeight + margin && y >= -margin) {
            return true;
        }

        return false;
    }

    public static final boolean updateCamera(int tick) {
        cameraPos[2] = cameraPos[0];
        cameraPos[3] = cameraPos[1];

        // The camera centre stays 66 pixels, half the view, from both ends of the map. For
        // example, levelWidth 8 gives 144 pixels, so the centre stays between 66 and 78.
        if (playerPixelX <= 66) {
            cameraPos[0] = 66;
        } else if (playerPixelX >= levelWidth * 18 - 66) {
            cameraPos[0] = levelWidth * 18 - 66;
        } else {
            cameraPos[0] = playerPixelX;
        }

        switch (levelMode) {
            case 0:
            case 1: {
                if (carPixelY <= (viewHeight >> 1) + 18) {
                    cameraPos[1] = viewHeight >> 1;
                } else if (carPixelY >= (levelLength << 1) * 18 - (viewHeight >> 1) + 18) {
                    cameraPos[1] = (levelLength << 1) * 18 - (viewHeight >> 1);
                } else {
                    cameraPos[1] = carPixelY - 18;
                }
                break;
            }
            case 2: {
                if (cameraFollowsPlayer) {
                    if (playerPixelY <= viewHeight >> 1) {
                        cameraPos[1] = viewHeight >> 1;
                        if (currentLevel != 12) {
                            cameraFollowsPlayer = false;
                        }
                    } else if (playerPixelY >= (levelLength << 1) * 18 - (viewHeight >> 1)) {
                        cameraPos[1] = (levelLength << 1) * 18 - (viewHeight >> 1);
                    } else {
                        cameraPos[1] = playerPixelY;
                    }
                } else {
                    cameraPos[1] = viewHeight >> 1;
                }
                break;
            }

            case 3: {
                if (carPixelY >= (levelLength << 1) * 18 - (viewHeight >> 1)) {
                    cameraPos[1] = (levelLength << 1) * 18 - (viewHeight >> 1);
                } else {
                    cameraPos[1] = carPixelY;
                }
                break;
            }
        }

        if (cameraPos[0] == cameraPos[2] && cameraPos[1] == cameraPos[3]) {
            return false;
        } else {
            return true;
        }
    }

    public static final int cameraToScreen(int pos, boolean vertical) {
        if (vertical) {
            return pos - cameraPos[1] + (viewHeight >> 1);
        } else {
            return pos - cameraPos[0] + 66;
        }
    }


	public static final void spawnEffects(int kind, int x, int y, int minCount, int maxCount, int spreadX, int spreadY, int maxDelay) {
		int posX = x;
		int posY = y;
		int delay = 0;
		int type = 0;
		int pool = 0;
		switch (kind) {
			case 0:
				type = 1;
				break;
			case 1:
				type = GameScreen.randomRange(0, 1) == 0 ? 2 : 3;
				break;
			case 2:
				type = GameScreen.randomRange(0, 1) == 0 ? 2 : 3;
				pool = 1;
				break;
			case 3:
				type = GameScreen.randomRange(0, 1) == 0 ? 6 : 7;
				break;
			case 4:
				type = 0;
				break;
			default:
				break;
		}
		// The bound calls GameScreen.random again on every pass, so the number of effects is not
		// one fixed draw between minCount and maxCount.
		for (int i = 0; i < GameScreen.randomRange(minCount, maxCount); i++) {
			addEffect(posX, posY, type, (byte) 0, 500, delay, 0, (byte) pool);
			posX = x + (GameScreen.randomRange(-spreadX, spreadX) << 16);
			posY = y + (GameScreen.randomRange(-spreadY, spreadY) << 16);
			delay = GameScreen.randomRange(0, maxDelay);
		}
	}

	public static final void initEffects() {
		bankStart = new short[] { 0, 9 };
		bankSize = new short[] { 9, 9 };
		bankHead = new short[2];
		effectX = new int[18];
		effectY = new int[18];
		effectType = new byte[18];
		effectDuration = new short[18];
		effectDelay = new short[18];
		effectAge = new short[18];
		effectRepeats = new byte[18];
		effectParam = new short[18];
		for (int i = 0; i < 18; i++) {
			effectX[i] = -1;
		}
		for (byte pool = 0; pool < bankSize.length; pool++) {
			bankHead[pool] = 0;
		}
	}

	private static void addEffect(int x, int y, int type, byte repeats, int duration, int delay, int param, byte pool) {
		bankHead[pool] = (short) ((bankHead[pool] + 1) % bankSize[pool]);
		int slot = bankStart[pool] + bankHead[pool];
		effectX[slot] = x;
		effectY[slot] = y;
		effectType[slot] = (byte) type;
		GameState.effectRepeats[slot] = repeats;
		effectDuration[slot] = (short) duration;
		effectDelay[slot] = (short) delay;
		effectParam[slot] = (short) param;
		effectAge[slot] = 0;
	}

	private static void updateEffects(byte pool, int dt) {
		short start;
		int end = (start = bankStart[pool]) + bankSize[pool];
		for (int i = start; i < end; i++) {
			if (effectX[i] > -1) {
				if (effectDelay[i] <= 0) {
					effectAge[i] += dt;
					if (effectAge[i] >= effectDuration[i]) {
						if (effectRepeats[i] > 0) {
							effectAge[i] = 0;
							effectRepeats[i]--;
						} else {
							effectX[i] = -1;
						}
					}
				} else {
					effectDelay[i] -= dt;
				}
			}
		}
	}

	private static void drawEffects(Graphics graphics, byte pool) {
		short start;
		int end = (start = bankStart[pool]) + bankSize[pool];
		for (int i = start; i < end; i++) {
			// Types 6 and 7 are only drawn while the hazard band is up
			if (effectX[i] > -1 && effectDelay[i] <= 0 && effectType[i] > -1
					&& (fogHeight > 0 && (effectType[i] == 6 || effectType[i] == 7) || effectType[i] != 6 && effectType[i] != 7)) {
				short[] frames = ResourceCache.getSequence(effectType[i]);
				int frame;
				if ((frame = effectAge[i] * frames.length / effectDuration[i]) > -1) {
					int screenX = cameraToScreen(effectX[i] >> 16, false);
					int screenY = cameraToScreen(effectY[i] >> 16, true);
					if (isInsideBounds(screenX, screenY, 18)) {
						ResourceCache.drawSequence(screenX, screenY, frame, effectType[i], graphics);
					}
				}
			}
		}
	}

	private void createParticleSystems() {
		rain = new ParticleSystem(RAIN_COUNT, 0, 0, 0, 0, 0, true);
		chargeSparks = new ParticleSystem(60, 0, 0, 0, 0, 0, true);
		burstSparks = new ParticleSystem(40, 0, 0, 0, 0, 0, true);
		orbs = new ParticleSystem(30, 0, 0, 0, 0, 0, false);
		debris = new ParticleSystem(30, 0, 27, 0, 0, 0, false);
		shards = new ParticleSystem(30, 0, 27, 0, 0, 0, false);
		hitSparks = new ParticleSystem(30, 0, 27, 0, 0, 0, false);
		shotSparks = new ParticleSystem(30, 0, 27, 0, 0, 0, false);
		dust = new ParticleSystem(30, 0, 27, 0, 0, 0, false);
	}

	private void updateParticles(int dt) {
		orbs.update(dt);
		debris.update(dt);
		shards.update(dt);
		hitSparks.update(dt);
		dust.update(dt);
		shotSparks.update(dt);
		if (specialState[0] == 1 && specialType[0] == 2) {
			burstSparks.update(dt);
			emitTimer += dt;
			if (emitTimer > 250) {
				emitTimer = 0;
				burstSparks.emitInRing(10, specialX[0] >> 16, (specialY[0] >> 16) - 22, 22, 7, specialX[0] >> 16, (specialY[0] >> 16) - 22, 15, 22, 750,
						250);
			}
		}
		chargeSparks.update(dt);
		if (actionPressed) {
			emitTimer += dt;
			if (emitTimer > 250) {
				emitTimer = 0;
				chargeSparks.emitInRing(12, playerPixelX, playerPixelY, 30, 20, playerPixelX, playerPixelY, 80, 120, 150, 100);
			}
		}
		// Rain only moves, and is only drawn, while levelMode is 2.
		if (levelMode == 2) {
			rain.update(dt);
			rainTimer += dt;
			if (rainTimer > 1000) {
				rainTimer = 0;
				// Flip the wind direction every second
				if (rain.gravityX >= 0) {
					rain.gravityX = -10;
				} else {
					rain.gravityX = 10;
				}
				rain.emitTowards(5, cameraPos[0] - 66 - 5, cameraPos[1] - (viewHeight >> 1), cameraPos[0] + 66 + 5, cameraPos[1] + (viewHeight >> 1), 66,
						cameraPos[1] - (viewHeight << 1), RAIN_SPEED, RAIN_SPEED + (RAIN_SPEED >> 1), 3000, 750);
			}
		}
	}

	private void drawParticles(boolean foreground, Graphics graphics) {
		// The foreground pass draws every system except chargeSparks, and the background pass draws only
		// chargeSparks.
		if (foreground) {
			graphics.setColor(14540253);
			for (int i = 0; i <= orbs.lastIndex; i++) {
				int screenX = cameraToScreen(orbs.positionX[i] >> 14, false);
				int screenY = cameraToScreen(orbs.positionY[i] >> 14, true);
				if (playerState == 1) {
					graphics.fillArc(screenX, screenY, 3, 3, 0, 360);
				}
				if (carState == 9) {
					ResourceCache.drawFrame(screenX, screenY, 309, graphics);
				}
			}
			graphics.setColor(9739174);
			for (int i = 0; i <= debris.lastIndex; i++) {
				int screenX = cameraToScreen(debris.positionX[i] >> 14, false);
				int screenY = cameraToScreen(debris.positionY[i] >> 14, true);
				int sprite;
				if (debris.lifetimes[i] < 116) {
					sprite = 379;
				} else if (debris.lifetimes[i] < 232) {
					sprite = 380;
				} else {
					sprite = 378;
				}
				ResourceCache.drawFrame(screenX, screenY, sprite + 3 * GameScreen.randomRange(0, 3), graphics);
			}
			graphics.setColor(9140311);
			for (int i = 0; i <= shards.lastIndex; i++) {
				int screenX = cameraToScreen(shards.positionX[i] >> 14, false);
				int screenY = cameraToScreen(shards.positionY[i] >> 14, true);
				int sprite;
				if (shards.lifetimes[i] < 87) {
					sprite = 330;
				} else if (shards.lifetimes[i] < 175) {
					sprite = 329;
				} else if (shards.lifetimes[i] < 263) {
					sprite = 328;
				} else {
					sprite = 327;
				}
				ResourceCache.drawFrame(screenX, screenY, sprite, graphics);
			}
			graphics.setColor(16777011);
			for (int i = 0; i <= dust.lastIndex; i++) {
				graphics.fillRect(cameraToScreen(dust.positionX[i] >> 14, false), cameraToScreen(dust.positionY[i] >> 14, true), 1, 1);
			}
			graphics.setColor(16711731);
			for (int i = 0; i <= shotSparks.lastIndex; i++) {
				graphics.fillRect(cameraToScreen(shotSparks.positionX[i] >> 14, false), cameraToScreen(shotSparks.positionY[i] >> 14, true), 1, 1);
			}
			graphics.setColor(16729344);
			for (int i = 0; i <= hitSparks.lastIndex; i++) {
				graphics.fillRect(cameraToScreen(hitSparks.positionX[i] >> 14, false), cameraToScreen(hitSparks.positionY[i] >> 14, true), 2, 1);
			}
			if (levelMode == 2) {
				for (int i = 0; i <= rain.lastIndex; i++) {
					int screenX = cameraToScreen(rain.positionX[i] >> 14, false);
					int screenY = cameraToScreen(rain.positionY[i] >> 14, true);
					int length;
					if ((length = Math.abs(rain.velocityY[i] >> 14)) < 2) {
						graphics.setColor(14423100);
					} else {
						graphics.setColor(9109504);
					}
					graphics.drawLine(screenX, screenY, screenX, screenY + length);
				}
			}
			return;
		}
		graphics.setColor(16777215);
		for (int i = 0; i <= chargeSparks.lastIndex; i++) {
			graphics.fillRect(cameraToScreen(chargeSparks.positionX[i] >> 14, false), cameraToScreen(chargeSparks.positionY[i] >> 14, true), 2, 1);
		}
	}

	public static final void emitParticles(int x, int y, byte direction, int amount, byte kind) {
		int angle = 0;
		if (kind == 0) {
			switch (direction) {
				case 0:
					angle = 0;
					break;
				case 1:
					angle = 270;
					break;
				case 2:
					angle = 135;
					break;
				case 3:
					angle = 315;
					break;
				case 4:
					angle = 180;
					break;
				case 5:
					angle = 225;
					break;
				case 6:
					angle = 90;
					break;
				case 7:
					angle = 45;
					break;
				default:
					break;
			}
		} else {
			switch (direction) {
				case 0:
					angle = 180;
					break;
				case 1:
					angle = 135;
					break;
				case 2:
					angle = 90;
					break;
				case 3:
					angle = 45;
					break;
				case 4:
					angle = 0;
					break;
				case 5:
					angle = 315;
					break;
				case 6:
					angle = 270;
					break;
				case 7:
					angle = 225;
					break;
				default:
					break;
			}
		}
		switch (kind) {
			case 0:
				orbs.emitArc(amount * 10, x, y - 7, 40, 16, angle, 40, 300, 50);
				return;
			case 1:
				debris.emitArc(amount * GameScreen.randomRange(5, 10), x, y - 10, 40, 16, angle, 40, 600, 100);
				return;
			case 2:
				shards.emitArc(amount * GameScreen.randomRange(1, 10), x, y - 7, 40, 16, angle, 40, 300, 50);
				return;
			case 3:
				hitSparks.emitArc(amount * GameScreen.randomRange(1, 10), x, y - 7, 40, 16, angle, 40, 300, 50);
				return;
			case 4:
				orbs.emitRadial(amount, x, y - 7, 40, 16, 1200, 400);
				return;
			case 5:
				shotSparks.emitArc(5, x, y - 7, 40, 16, angle, 40, 300, 50);
				return;
			case 6:
				dust.emitArc(5, x, y - 7, 40, 16, angle, 40, 300, 50);
				break;
			default:
				break;
		}
	}

	private static byte directionTo(int fromX, int fromY, int toX, int toY) {
		if (fromX < toX) {
			return 2;
		}
		if (fromX > toX) {
			return 6;
		}
		if (fromY < toY) {
			return 4;
		}
		return 0;
	}

	// The enemy loop of a frame.
	private static void updateEnemies(int dt) {
		for (int idx = 0; idx < enemyCount; idx++) {
			byte subtype = enemySubtype[idx];
			// Waiting enemies have no shots yet; hidden, gone and dropped ones let theirs fly out.
			if (subtype == 1) {
				continue;
			}
			if (enemyLayerId[idx] != -1 && enemyShotMode[idx] != null) {
				updateEnemyShots(dt, idx);
			}
			if (subtype == 0 || subtype == 2) {
				continue;
			}
			if (enemyKind[idx] >= 28) {
				updateArenaBoss(dt, idx);
				continue;
			}
			// The hit timers: 2000 ms of stun, blocked shots or push, then the marks clear.
			if (enemyFlashTimer[idx] > 0) {
				enemyFlashTimer[idx] -= dt;
				if (enemyFlashTimer[idx] <= 0) {
					enemyFlashTimer[idx] = 0;
					enemyStatusFlags[idx] &= ~(flagStun | SILENCED_MASK | CHAIN_HIT_MASK | PUSHED_MASK);
				}
			}
			if (enemyHitTimer[idx] > 0) {
				enemyHitTimer[idx] -= dt;
				if (enemyHitTimer[idx] <= 0) {
					enemyHitTimer[idx] = 0;
					enemyStatusFlags[idx] &= ~SILENCED_MASK;
				}
			}
			if (subtype == 5 || (enemyStatusFlags[idx] & flagStun) != 0) {
				continue;
			}
			if (subtype == 4) {
				followPath(dt, idx);
			}
			if (subtype == 6 || subtype == 7) {
				// The speed scale of updateArenaBoss: velocity * ms * enemySpeed / 1024.
				enemyX[idx] += enemyVelX[idx] * dt * enemySpeed[idx] >> 10;
				enemyY[idx] += enemyVelY[idx] * dt * enemySpeed[idx] >> 10;
			}
			if (!isInsideBounds(cameraToScreen(enemyX[idx] >> 16, false), cameraToScreen(enemyY[idx] >> 16, true), 36)) {
				releaseSlot(idx, true, false);
			}
		}
		if (levelMode != 2) {
			updateUnits(dt);
		}
	}

	// Heads for the next path point (enemyPathPoint is the last one reached, -1 none); past the last
	// point the enemy flies on at its heading as subtype 6.
	private static void followPath(int dt, int idx) {
		int next = enemyPathPoint[idx] + 1;
		if (next >= enemyPathX[idx].length) {
			enemySubtype[idx] = 6;
			return;
		}
		int x = enemyX[idx] >> 16;
		int y = enemyY[idx] >> 16;
		int tx = enemyPathX[idx][next];
		int ty = enemyPathY[idx][next];
		short angle = GameScreen.angleBetween(x, y, tx, ty);
		enemyVelX[idx] = GameScreen.cosDeg(angle) * 30 * 1024 / 360;
		enemyVelY[idx] = GameScreen.sinTable[angle] * 30 * 1024 / 360;
		int step = 30 * 1024 * dt * enemySpeed[idx] >> 10;
		if (GameScreen.isqrt((tx - x) * (tx - x) + (ty - y) * (ty - y)) << 16 <= step) {
			enemyX[idx] = tx << 16;
			enemyY[idx] = ty << 16;
			enemyPathPoint[idx] = (byte) next;
			return;
		}
		enemyX[idx] += enemyVelX[idx] * dt * enemySpeed[idx] >> 10;
		enemyY[idx] += enemyVelY[idx] * dt * enemySpeed[idx] >> 10;
	}

	// Wakes the waiting level enemies as the view reaches them, then the respawn queue.
	private static void updateSpawns(int dt) {
		int top = cameraPos[1] - (viewHeight >> 1);
		for (int idx = 0; idx < enemyCount; idx++) {
			if (enemySubtype[idx] == 1 && enemyY[idx] >> 16 >= top) {
				initSlot(idx);
				if (enemyLane[idx] != -1) {
					spawnUnit(idx);
				}
			}
		}
		processQueue(dt);
	}

	// Obstacles and pickups.
	private static void updateItems(int dt) {
		advanceObstacles(dt);
		advanceProjectiles(dt);
	}

	// Boss levels 5 and 11 in modes 0 and 1: the code gives them nothing beyond a normal level.
	private static void updateBoss(int dt) {
	}
}
