/**
 * Fixed-size particle pool; live particles occupy indices 0..lastIndex, so lastIndex is -1 when empty.
 * Positions and velocities are fixed point.
 */
public final class ParticleSystem {
    /**
     * One table entry per degree; the emit methods index it with angles folded into 0..359, and
     * the sine recurrence runs for exactly this many steps.
     */
    private static int tableSize = 360;

    /**
     * Shared by every instance and filled once; a cosine is read as the entry 90 degrees further
     * on.
     */
    private static short[] sineTable = new short[tableSize];

    /**
     * Set after the first constructor builds the table, so later instances reuse it.
     */
    private static boolean tablesReady = false;

    /**
     * Added to the matching velocity once per elapsed millisecond in update.
     */
    public int gravityX;
    public int gravityY;
    /**
     * Stored shifted left by 8 and added to velocity only when moving a particle, so drift
     * displaces particles without building up in their velocity.
     */
    public int driftX;
    public int driftY;

    /**
     * Zero turns drag off; otherwise each update removes velocity*drag*dtMs>>14 from each velocity
     * component.
     */
    public int drag;

    public int lastIndex;
    public int capacity;

    /**
     * Parallel arrays indexed by particle slot; update keeps the live slots packed at
     * 0..lastIndex.
     */
    public int[] lifetimes;

    /**
     * Positions are pixels times 16384, a shift left by 14.
     */
    public int[] positionX;

    public int[] positionY;

    /**
     * Velocity is speed times a sine-table value; update adds (velocity+drift)*dtMs>>4 to the
     * position.
     */
    public int[] velocityX;

    public int[] velocityY;

    public ParticleSystem(int capacity, int gravityX, int gravityY, int driftX, int driftY, int drag, boolean arcStyle) {
        if (!tablesReady) {
            buildSineTable();
            tablesReady = true;
        }
        this.lifetimes = new int[capacity];
        this.positionX = new int[capacity];
        this.positionY = new int[capacity];
        this.velocityX = new int[capacity];
        this.velocityY = new int[capacity];
        this.capacity = capacity;
        this.gravityX = gravityX;
        this.gravityY = gravityY;
        this.driftX = driftX << 8;
        this.driftY = driftY << 8;
        this.drag = drag;
        // Starts empty: lastIndex is the index of the last live particle.
        this.lastIndex = -1;
    }

    // Fixed-point sine per degree, built with a difference recurrence
    private static void buildSineTable() {
        int i;
        // With 360 entries the integer divisions give scale 57, and dv starts at 360*57 = 20520.
        int scale = (i = tableSize) * 100000 / 2 / 314159;
        int dv = i * scale;
        i = 0;
        int s = 0, v = 0;
        // dv acts as a running slope: each step subtracts the current value s from it and adds
        // dv/scale to v, so s rises, peaks and falls back. Step 0 stores 0 and makes v 360; step 1
        // stores 360/57 = 6 and makes v 719; step 2 stores 719/57 = 12.
        while (i < tableSize) {
            s = v / scale;
            dv -= s;
            v += dv / scale;
            sineTable[i++] = (short) s;
        }
    }

    public final void emitRadial(int count, int startX, int startY, int baseSpeed, int speedVariation, int baseLife, int lifeVar) {
        // A radial burst first empties the pool, so the clamp below limits count to capacity and
        // the burst replaces every live particle.
        this.lastIndex = -1;
		if (count + 1 + this.lastIndex > capacity) {
			count = capacity - this.lastIndex - 1;
		}
		// Start coordinates become fixed point by multiplying by 16384.
		int sx = startX * 16384;
		int sy = startY * 16384;
		for (int j = 0; j < count; j++) {
			// Angles are spread evenly: with count 8 they are 0, 45, ..., 315, and angle2 adds 90
			// with a single wrap, so 315 gives 45.
			int angle1 = 360 * j / count;
			int angle2 = angle1 + 90 < 360 ? angle1 + 90 : (angle1 + 90) - 360;
			// nextRandom can be negative, so the remainder moves speed by up to speedVariation-1
			// either side of baseSpeed; lifetime varies the same way.
			int speed = speedVariation != 0 ? baseSpeed + (nextRandom() % speedVariation) : baseSpeed;
			this.lastIndex++;
			this.lifetimes[this.lastIndex] = lifeVar != 0 ? baseLife
					+ (nextRandom() % lifeVar) : baseLife;
			this.positionX[this.lastIndex] = sx;
			this.positionY[this.lastIndex] = sy;
			this.velocityX[this.lastIndex] = speed * sineTable[angle1];
			this.velocityY[this.lastIndex] = speed * sineTable[angle2];
		}
    }

    public final void emitArc(int count, int startX, int startY, int baseSpeed, int speedVariation, int arcCenter, int arcWidth, int baseLife, int lifeVar) {
		// Clamps count to the free slots: with capacity 100 and lastIndex 89, a request for 20
		// becomes 100-89-1 = 10.
		if (count + 1 + this.lastIndex > capacity) {
			count = capacity - this.lastIndex - 1;
		}
		int sx = startX * 16384;
		int sy = startY * 16384;
		for (int j = 0; j < count; j++) {
			// The random angle lies within arcCenter plus or minus half the width, then is folded
			// into 0..359 so it indexes the table.
			int rawAngle = arcCenter + nextRandom() % (arcWidth / 2 + 1);
			// Folding adds or subtracts 360 only once, so the index stays in range only while the
			// raw angle lies in -360..719; centre 350 with width 40 gives raw angles 330..370, and
			// 370 becomes 10.
			int foldedAngle = rawAngle - (rawAngle >= 360 ? 360 : 0);
			int angle1 = foldedAngle + (foldedAngle < 0 ? 360 : 0);
			int angle2 = angle1 + 90 < 360 ? angle1 + 90 : (angle1 + 90) - 360;
			int speed = speedVariation != 0 ? baseSpeed + (nextRandom() % speedVariation) : baseSpeed;
			this.lastIndex++;
			this.lifetimes[this.lastIndex] = lifeVar != 0 ? baseLife
					+ (nextRandom() % lifeVar) : baseLife;
			this.positionX[this.lastIndex] = sx;
			this.positionY[this.lastIndex] = sy;
			this.velocityX[this.lastIndex] = speed * sineTable[angle1];
			this.velocityY[this.lastIndex] = speed * sineTable[angle2];
		}
    }

    public final void emitTowards(int count, int rectX1, int rectY1, int rectX2, int rectY2, int targetX, int targetY, int baseSpeed, int speedVariation, int baseLife, int lifeVar) {
        if (count + 1 + this.lastIndex > capacity) {
            count = capacity - this.lastIndex - 1;
        }
        int width = rectX2 - rectX1;
        int height = rectY2 - rectY1;
        for (int j = 0; j < count; j++) {
            // Math.abs turns the signed remainder into 0..width, so start points fall inside the
            // rectangle, edges included; they stay in pixels until they are stored.
            int sx = rectX1 + Math.abs(nextRandom() % (width + 1));
            int sy = rectY1 + Math.abs(nextRandom() % (height + 1));
            int speed = speedVariation != 0 ? baseSpeed + (nextRandom() % speedVariation) : baseSpeed;
            // Table entry 90 is the peak sine value, so scaledSpeed is the full speed in fixed point;
            // the direction is scaled by dx/length.
            int scaledSpeed = speed * sineTable[90];
            int dx = targetX - sx;
            int dy = targetY - sy;
            // Dividing dx and dy by this length gives a direction whose magnitude is scaledSpeed.
            // Skipped particles take no slot, so fewer than count particles may be added.
            int length = GameScreen.isqrt(dx * dx + dy * dy);
            // A start on the target has no direction, so that particle is skipped.
            if (length == 0) {
                continue;
            }
            this.lastIndex++;
            lifetimes[this.lastIndex] = lifeVar != 0 ? baseLife
                    + (nextRandom() % lifeVar) : baseLife;
            positionX[this.lastIndex] = sx * 16384;
            positionY[this.lastIndex] = sy * 16384;
            velocityX[this.lastIndex] = scaledSpeed * dx / length;
            velocityY[this.lastIndex] = scaledSpeed * dy / length;
        }
    }

    public final void emitInRing(int count, int centerX, int centerY, int outerRadius, int innerRadius, int targetX, int targetY, int baseSpeed, int speedVariation, int baseLife, int lifeVar) {
        if (count + 1 + this.lastIndex > capacity) {
            count = capacity - this.lastIndex - 1;
        }
        for (int j = 0; j < count; j++) {
            int dx, dy;
            // Rejection sampling: retries until the offset lies between the inner and outer
            // radius.
            do {
                // Each offset is a signed remainder in -2*outerRadius..2*outerRadius, a square
                // wider than the ring, so draws outside the ring are retried; innerRadius must not
                // exceed outerRadius, or no draw passes.
                dx = nextRandom() % (2 * outerRadius + 1);
                dy = nextRandom() % (2 * outerRadius + 1);
            } while (dx * dx + dy * dy > outerRadius * outerRadius || dx * dx + dy * dy < innerRadius * innerRadius);
            int sx = dx + centerX;
            int sy = dy + centerY;
            int speed = speedVariation != 0 ? baseSpeed + (nextRandom() % speedVariation) : baseSpeed;
            int scaledSpeed = speed * sineTable[90];
            dx = targetX - sx;
            dy = targetY - sy;
            // A start on the target has no direction, so that particle is skipped.
            if (dx != 0 || dy != 0) {
                int length = GameScreen.isqrt(dx * dx + dy * dy);
                this.lastIndex++;
                lifetimes[this.lastIndex] = lifeVar != 0 ? baseLife
                        + (nextRandom() % lifeVar) : baseLife;
                positionX[this.lastIndex] = sx * 16384;
                positionY[this.lastIndex] = sy * 16384;
                velocityX[this.lastIndex] = scaledSpeed * dx / length;
                velocityY[this.lastIndex] = scaledSpeed * dy / length;
            } else
                continue;
        }
    }

    public final void update(int dtMs) {
        int i = 0;
        while (i < lastIndex + 1) {
            // Lifetimes are in the same milliseconds as dtMs; a particle whose lifetime drops
            // below 1 expires this step.
            int newLifetime = lifetimes[i] - dtMs;

            if (newLifetime < 1) {
                // An expiring particle is overwritten by the last live one and lastIndex shrinks;
                // i-- makes the loop revisit slot i so the moved particle is still updated this
                // pass. Slot order is not kept.
                if (i == lastIndex) {
                    lastIndex--;
                } else {
                    lifetimes[i] = lifetimes[lastIndex];
                    positionX[i] = positionX[lastIndex];
                    positionY[i] = positionY[lastIndex];
                    velocityX[i] = velocityX[lastIndex];
                    velocityY[i] = velocityY[lastIndex];
                    lastIndex--;
                    i--;
                }
            } else {
                lifetimes[i] = newLifetime;

                if (drag != 0) {
                    // With drag 16 over 64 ms, v*1024>>14 removes a sixteenth of each component.
                    velocityX[i] -= (velocityX[i] * drag * dtMs) >> 14;
                    velocityY[i] -= (velocityY[i] * drag * dtMs) >> 14;
                }
                // Gravity is added after drag, so the gravity added in a step is not damped in
                // that step.
                velocityX[i] = velocityX[i] + gravityX * dtMs;
                velocityY[i] = velocityY[i] + gravityY * dtMs;
                // For example, velocity 1000 with zero drift over 16 ms moves the position by
                // 1000*16>>4 = 1000 fixed-point units.
                positionX[i] = positionX[i] + ((velocityX[i] + driftX) * dtMs >> 4);
                positionY[i] = positionY[i] + ((velocityY[i] + driftY) * dtMs >> 4);
            }

            i++;
        }
    }

    /**
     * Returns a signed int from GameScreen.random, so any remainder taken of it may be negative.
     */
    private static int nextRandom() {
        return GameScreen.random.nextInt();
    }
}
