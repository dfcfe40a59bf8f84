import javax.microedition.lcdui.Graphics;

public final class GameState extends Widget {
	public static final int viewWidth;
	public static final int viewHeight;
	public static int[] cameraPos;
	public static int tick;
	public static boolean weatherActive;
	public static byte levelType;
	public static byte weatherMode;
	public static int currentLevel;
	public static int weatherX;
	public static int weatherY;
	public static byte dustStyle;
	public static byte[] actorState;
	public static int[] actorType;
	public static int[] actorX;
	public static int[] actorY;
	public static int bonusCounter;
	public static int powerTimer;
	public static byte areaId;

	// Effect pools: first slot and size of each pool, and the last slot used in it
	public static short[] effectPoolStart;
	public static short[] effectPoolSize;
	public static short[] effectPoolCursor;

	// Per-slot effect data (a negative x marks a free slot)
	public static int[] effectX;
	public static int[] effectY;
	public static byte[] effectType;
	public static short[] effectDuration;
	public static short[] effectDelay;
	public static short[] effectElapsed;
	public static byte[] effectRepeats;
	public static short[] effectParam;

	private static final int RAIN_COUNT;
	private static final int RAIN_SPEED;
	private static int rainTimer;
	private static int emitTimer;

	// Particle systems
	private static ParticleSystem rain;
	private static ParticleSystem snow;
	public static ParticleSystem smoke;
	private static ParticleSystem sparks;
	private static ParticleSystem debris;
	private static ParticleSystem shards;
	private static ParticleSystem embers;
	private static ParticleSystem redSparks;
	private static ParticleSystem yellowSparks;

	public static final void spawnEffects(int kind, int x, int y, int minCount, int maxCount, int spreadX, int spreadY, int maxDelay) {
		int posX = x;
		int posY = y;
		int delay = 0;
		int type = 0;
		int reserved = 0;
		int pool = 0;
		switch (kind) {
			case 0:
				type = 1;
				break;
			case 1:
				type = Utilities.random(0, 1) == 0 ? 2 : 3;
				break;
			case 2:
				type = Utilities.random(0, 1) == 0 ? 2 : 3;
				// Only kind 2 writes to pool 1. Every other kind, including unknown ones, uses
				// pool 0, and unknown kinds get type 0 like kind 4.
				pool = 1;
				break;
			case 3:
				type = Utilities.random(0, 1) == 0 ? 6 : 7;
				break;
			case 4:
				type = 0;
				break;
			default:
				break;
		}
		// The bound calls Utilities.random again on every pass, so the number of effects is not
		// one fixed draw between minCount and maxCount.
		for (int i = 0; i < Utilities.random(minCount, maxCount); i++) {
			addEffect(posX, posY, type, (byte) 0, 500, delay, 0, (byte) pool);
			// The first effect sits exactly at (x, y) with no delay. Later ones get a random
			// offset shifted into the 16.16 fixed point used by effectX and effectY, plus a random
			// delay.
			posX = x + (Utilities.random(-spreadX, spreadX) << 16);
			posY = y + (Utilities.random(-spreadY, spreadY) << 16);
			delay = Utilities.random(0, maxDelay);
		}
	}

	public static final void initEffects() {
		// Pool 0 owns slots 0 to 8 and pool 1 owns slots 9 to 17, so the arrays hold 9 + 9 = 18
		// slots.
		effectPoolStart = new short[] { 0, 9 };
		effectPoolSize = new short[] { 9, 9 };
		effectPoolCursor = new short[2];
		effectX = new int[18];
		effectY = new int[18];
		effectType = new byte[18];
		effectDuration = new short[18];
		effectDelay = new short[18];
		effectElapsed = new short[18];
		effectRepeats = new byte[18];
		effectParam = new short[18];
		for (int i = 0; i < 18; i++) {
			effectX[i] = -1;
		}
		for (byte pool = 0; pool < effectPoolSize.length; pool++) {
			effectPoolCursor[pool] = 0;
		}
	}

	private static void addEffect(int x, int y, int type, byte repeats, int duration, int delay, int param, byte pool) {
		// The cursor moves before the write, so after initEffects the first slot filled is start +
		// 1. A full pool wraps and overwrites its oldest slot even if that slot is still live. For
		// example, cursor 8 in a pool of 9 gives (8 + 1) % 9 = 0, which is slot start + 0.
		effectPoolCursor[pool] = (short) ((effectPoolCursor[pool] + 1) % effectPoolSize[pool]);
		int slot = effectPoolStart[pool] + effectPoolCursor[pool];
		effectX[slot] = x;
		effectY[slot] = y;
		effectType[slot] = (byte) type;
		effectRepeats[slot] = repeats;
		effectDuration[slot] = (short) duration;
		effectDelay[slot] = (short) delay;
		effectParam[slot] = (short) param;
		effectElapsed[slot] = 0;
	}

	private static void updateEffects(byte pool, int dt) {
		short start;
		int end = (start = effectPoolStart[pool]) + effectPoolSize[pool];
		for (int i = start; i < end; i++) {
			if (effectX[i] > -1) {
				// The delay counts down first, and elapsed time only builds up once it reaches
				// zero. When the duration runs out, each repeat restarts the clip; after the last
				// one the slot is freed.
				if (effectDelay[i] <= 0) {
					effectElapsed[i] += dt;
					if (effectElapsed[i] >= effectDuration[i]) {
						if (effectRepeats[i] > 0) {
							effectElapsed[i] = 0;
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
		int unusedX = 0;
		int unusedY = 0;
		short start;
		int end = (start = effectPoolStart[pool]) + effectPoolSize[pool];
		for (int i = start; i < end; i++) {
			// Types 6 and 7 are only drawn while the power timer runs
			if (effectX[i] > -1 && effectDelay[i] <= 0 && effectType[i] > -1
					&& (powerTimer > 0 && (effectType[i] == 6 || effectType[i] == 7) || effectType[i] != 6 && effectType[i] != 7)) {
				short[] frames = Sprites.getAnimation(effectType[i]);
				int frame;
				// For a live slot, updateEffects keeps elapsed below duration, so the frame stays
				// below frames.length. For example, elapsed 250 with 8 frames and duration 500
				// gives frame 4.
				if ((frame = effectElapsed[i] * frames.length / effectDuration[i]) > -1) {
					int screenX = toScreen(effectX[i] >> 16, false);
					int screenY = toScreen(effectY[i] >> 16, true);
					if (isOnScreen(screenX, screenY, 18)) {
						Sprites.drawAnimationFrame(screenX, screenY, frame, effectType[i], graphics);
					}
				}
			}
		}
	}

	private void createParticleSystems() {
		rain = new ParticleSystem(RAIN_COUNT, 0, 0, 0, 0, 0, true);
		snow = new ParticleSystem(60, 0, 0, 0, 0, 0, true);
		smoke = new ParticleSystem(40, 0, 0, 0, 0, 0, true);
		sparks = new ParticleSystem(30, 0, 0, 0, 0, 0, false);
		debris = new ParticleSystem(30, 0, 27, 0, 0, 0, false);
		shards = new ParticleSystem(30, 0, 27, 0, 0, 0, false);
		embers = new ParticleSystem(30, 0, 27, 0, 0, 0, false);
		redSparks = new ParticleSystem(30, 0, 27, 0, 0, 0, false);
		yellowSparks = new ParticleSystem(30, 0, 27, 0, 0, 0, false);
	}

	private void updateParticles(int dt) {
		sparks.update(dt);
		debris.update(dt);
		shards.update(dt);
		embers.update(dt);
		yellowSparks.update(dt);
		redSparks.update(dt);
		if (actorType[0] == 1 && actorState[0] == 2) {
			smoke.update(dt);
			emitTimer += dt;
			if (emitTimer > 250) {
				emitTimer = 0;
				smoke.emitRegion(10, actorX[0] >> 16, (actorY[0] >> 16) - 22, 22, 7, actorX[0] >> 16, (actorY[0] >> 16) - 22, 15, 22, 750,
						250);
			}
		}
		snow.update(dt);
		if (weatherActive) {
			emitTimer += dt;
			if (emitTimer > 250) {
				emitTimer = 0;
				snow.emitRegion(12, weatherX, weatherY, 30, 20, weatherX, weatherY, 80, 120, 150, 100);
			}
		}
		// Rain only moves, and is only drawn, while weatherMode is 2.
		if (weatherMode == 2) {
			rain.update(dt);
			rainTimer += dt;
			if (rainTimer > 1000) {
				rainTimer = 0;
				// Flip the wind direction every second
				if (rain.windX >= 0) {
					rain.windX = -10;
				} else {
					rain.windX = 10;
				}
				// Drops are spawned across the camera x plus or minus 71 pixels and one view
				// height either side of the camera y. Their speed is between RAIN_SPEED and 1.5
				// times RAIN_SPEED.
				rain.emitBox(5, cameraPos[0] - 66 - 5, cameraPos[1] - (viewHeight >> 1), cameraPos[0] + 66 + 5, cameraPos[1] + (viewHeight >> 1), 66,
						cameraPos[1] - (viewHeight << 1), RAIN_SPEED, RAIN_SPEED + (RAIN_SPEED >> 1), 3000, 750);
			}
		}
	}

	private void drawParticles(boolean foreground, Graphics graphics) {
		// The foreground pass draws every system except snow, and the background pass draws only
		// snow.
		if (foreground) {
			graphics.setColor(14540253);
			for (int i = 0; i <= sparks.lastIndex; i++) {
				// Particle positions are shifted by 14, while effect positions are shifted by 16,
				// so the two use different fixed-point scales.
				int screenX = toScreen(sparks.posX[i] >> 14, false);
				int screenY = toScreen(sparks.posY[i] >> 14, true);
				if (dustStyle == 1) {
					graphics.fillArc(screenX, screenY, 3, 3, 0, 360);
				}
				if (areaId == 9) {
					Sprites.drawSprite(screenX, screenY, 309, graphics);
				}
			}
			graphics.setColor(9739174);
			for (int i = 0; i <= debris.lastIndex; i++) {
				int screenX = toScreen(debris.posX[i] >> 14, false);
				int screenY = toScreen(debris.posY[i] >> 14, true);
				int unused = 0;
				int sprite;
				if (debris.age[i] < 116) {
					sprite = 379;
				} else if (debris.age[i] < 232) {
					sprite = 380;
				} else {
					sprite = 378;
				}
				// The age band picks the base sprite, and a random multiple of 3 picks a variant.
				Sprites.drawSprite(screenX, screenY, sprite + 3 * Utilities.random(0, 3), graphics);
			}
			graphics.setColor(9140311);
			for (int i = 0; i <= shards.lastIndex; i++) {
				int screenX = toScreen(shards.posX[i] >> 14, false);
				int screenY = toScreen(shards.posY[i] >> 14, true);
				int sprite;
				// Four age bands roughly 87 apart step the sprite down from 330 to 327.
				if (shards.age[i] < 87) {
					sprite = 330;
				} else if (shards.age[i] < 175) {
					sprite = 329;
				} else if (shards.age[i] < 263) {
					sprite = 328;
				} else {
					sprite = 327;
				}
				Sprites.drawSprite(screenX, screenY, sprite, graphics);
			}
			graphics.setColor(16777011);
			for (int i = 0; i <= yellowSparks.lastIndex; i++) {
				graphics.fillRect(toScreen(yellowSparks.posX[i] >> 14, false), toScreen(yellowSparks.posY[i] >> 14, true), 1, 1);
			}
			graphics.setColor(16711731);
			for (int i = 0; i <= redSparks.lastIndex; i++) {
				graphics.fillRect(toScreen(redSparks.posX[i] >> 14, false), toScreen(redSparks.posY[i] >> 14, true), 1, 1);
			}
			graphics.setColor(16729344);
			for (int i = 0; i <= embers.lastIndex; i++) {
				graphics.fillRect(toScreen(embers.posX[i] >> 14, false), toScreen(embers.posY[i] >> 14, true), 2, 1);
			}
			if (weatherMode == 2) {
				for (int i = 0; i <= rain.lastIndex; i++) {
					int screenX = toScreen(rain.posX[i] >> 14, false);
					int screenY = toScreen(rain.posY[i] >> 14, true);
					int length;
					// The streak length is the vertical speed in pixels, and drops slower than 2
					// get their own colour.
					if ((length = Math.abs(rain.velY[i] >> 14)) < 2) {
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
		for (int i = 0; i <= snow.lastIndex; i++) {
			graphics.fillRect(toScreen(snow.posX[i] >> 14, false), toScreen(snow.posY[i] >> 14, true), 2, 1);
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
			// Every kind except 0 uses this table, which is rotated 180 degrees from kind 0's
			// table. For example, direction 0 gives 180 here and 0 there. An unknown direction
			// leaves the angle at 0.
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
				sparks.emitDirectional(amount * 10, x, y - 7, 40, 16, angle, 40, 300, 50);
				return;
			case 1:
				debris.emitDirectional(amount * Utilities.random(5, 10), x, y - 10, 40, 16, angle, 40, 600, 100);
				return;
			case 2:
				shards.emitDirectional(amount * Utilities.random(1, 10), x, y - 7, 40, 16, angle, 40, 300, 50);
				return;
			case 3:
				embers.emitDirectional(amount * Utilities.random(1, 10), x, y - 7, 40, 16, angle, 40, 300, 50);
				return;
			case 4:
				// This burst ignores the direction.
				sparks.emitBurst(amount, x, y - 7, 40, 16, 1200, 400);
				return;
			case 5:
				// Kinds 5 and 6 ignore amount and always emit 5.
				redSparks.emitDirectional(5, x, y - 7, 40, 16, angle, 40, 300, 50);
				return;
			case 6:
				yellowSparks.emitDirectional(5, x, y - 7, 40, 16, angle, 40, 300, 50);
				break;
			default:
				break;
		}
	}

	private static byte directionTo(int fromX, int fromY, int toX, int toY) {
		// Horizontal difference wins over vertical. Equal points, or a target above, give 0.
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
}
