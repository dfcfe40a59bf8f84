/**
 * Fixed-size particle pool; live particles occupy indices 0..count, so count is -1 when empty.
 * Positions and velocities are fixed point.
 */
public final class ParticleSystem {
    private static int tableSize = 360;

    private static short[] sineTable = new short[tableSize];

    private static boolean tablesReady = false;

    public int gravityX;
    public int gravityY;
    public int offsetX;
    public int offsetY;

    public int drag;

    public int count;
    public int capacity;

    public int[] lifetimes;

    public int[] positionX;

    public int[] positionY;

    public int[] velocityX;

    public int[] velocityY;

    public ParticleSystem(int capacity, int gravityX, int gravityY, int offsetX, int offsetY, int drag, boolean arcStyle) {
        // The sine table is static and shared, so it is built once by the first instance.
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
        // Offsets are stored shifted left by 8 so they add directly to fixed-point velocities in
        // update.
        this.offsetX = offsetX << 8;
        this.offsetY = offsetY << 8;
        this.drag = drag;
        // Starts empty: count is the index of the last live particle, not a total.
        this.count = -1;
    }

    // Fixed-point sine per degree, built with a difference recurrence
    private static void buildSineTable() {
        int i;
        // With 360 entries the scale is 360*100000/2/314159 = 57, about one radian in degrees; the
        // recurrence steps a rotation by one degree per entry.
        int scale = (i = tableSize) * 100000 / 2 / 314159;
        int dv = i * scale;
        i = 0;
        int s = 0, v = 0;
        while (i < tableSize) {
            s = v / scale;
            dv -= s;
            v += dv / scale;
            sineTable[i++] = (short) s;
        }
    }

    public final void emitRadial(int count, int startAngle, int arcLength, int baseSpeed, int spread, int baseLife, int lifeVar) {
        // This emitter always discards existing particles before emitting.
        this.count = -1;
		// Clamps the request so the last written index stays below capacity.
		if (count + 1 + this.count > capacity) {
			count = capacity - this.count - 1;
		}
		// Start coordinates become fixed point by multiplying by 16384 (shift of 14).
		int sx = startAngle * 16384;
		int sy = arcLength * 16384;
		for (int j = 0; j < count; j++) {
			// Particles are spread evenly over a full circle; angle2 is 90 degrees ahead, giving
			// the cosine from the sine table.
			int angle1 = 360 * j / count;
			int angle2 = angle1 + 90 < 360 ? angle1 + 90 : (angle1 + 90) - 360;
			int speed = spread != 0 ? baseSpeed + (nextRandom() % spread) : baseSpeed;
			this.count++;
			this.lifetimes[this.count] = lifeVar != 0 ? baseLife
					+ (nextRandom() % lifeVar) : baseLife;
			this.positionX[this.count] = sx;
			this.positionY[this.count] = sy;
			this.velocityX[this.count] = speed * sineTable[angle1];
			this.velocityY[this.count] = speed * sineTable[angle2];
		}
    }

    public final void emitArc(int count, int startAngle, int arcLength, int baseSpeed, int spread, int arcStart, int arcWidth, int baseLife, int lifeVar) {
		if (count + 1 + this.count > capacity) {
			count = capacity - this.count - 1;
		}
		int sx = startAngle * 16384;
		int sy = arcLength * 16384;
		for (int j = 0; j < count; j++) {
			// The random angle lies within arcStart plus or minus half the width, then is folded
			// into 0..359 so it indexes the table.
			int arc1 = arcStart + nextRandom() % (arcWidth / 2 + 1);
			int base1 = arc1 - (arc1 >= 360 ? 360 : 0);
			int arc1Norm = base1 + (base1 < 0 ? 360 : 0);
			int angle2 = arc1Norm + 90 < 360 ? arc1Norm + 90 : (arc1Norm + 90) - 360;
			int speed = spread != 0 ? baseSpeed + (nextRandom() % spread) : baseSpeed;
			this.count++;
			this.lifetimes[this.count] = lifeVar != 0 ? baseLife
					+ (nextRandom() % lifeVar) : baseLife;
			this.positionX[this.count] = sx;
			this.positionY[this.count] = sy;
			this.velocityX[this.count] = speed * sineTable[arc1Norm];
			this.velocityY[this.count] = speed * sineTable[angle2];
		}
    }

    public final void emitTowards(int count, int rectX1, int rectY1, int rectX2, int rectY2, int targetX, int targetY, int baseSpeed, int spread, int baseLife, int lifeVar) {
        if (count + 1 + this.count > capacity) {
            count = capacity - this.count - 1;
        }
        int width = rectX2 - rectX1;
        int depth = rectY2 - rectY1;
        for (int j = 0; j < count; j++) {
            // Math.abs keeps the start point inside the rectangle even though nextInt can be
            // negative.
            int sx = rectX1 + Math.abs(nextRandom() % (width + 1));
            int sy = rectY1 + Math.abs(nextRandom() % (depth + 1));
            int speed = spread != 0 ? baseSpeed + (nextRandom() % spread) : baseSpeed;
            // Table entry 90 is the peak sine value, so radius is the full speed in fixed point;
            // the direction is scaled by dx/length.
            int radius = speed * sineTable[90];
            int dx = targetX - sx;
            int dy = targetY - sy;
            int length = GameScreen.isqrt(dx * dx + dy * dy);
            // A start on the target has no direction, so that particle is skipped.
            if (length == 0) {
                continue;
            }
            this.count++;
            lifetimes[this.count] = lifeVar != 0 ? baseLife
                    + (nextRandom() % lifeVar) : baseLife;
            positionX[this.count] = sx * 16384;
            positionY[this.count] = sy * 16384;
            velocityX[this.count] = radius * dx / length;
            velocityY[this.count] = radius * dy / length;
        }
    }

    public final void emitInRing(int count, int rectX, int rectY, int outerRadius, int innerRadius, int targetX, int targetY, int baseSpeed, int spread, int baseLife, int lifeVar) {
        if (count + 1 + this.count > capacity) {
            count = capacity - this.count - 1;
        }
        for (int j = 0; j < count; j++) {
            int angle1, angle2;
            // Rejection sampling: retries until the offset lies between the inner and outer
            // radius. With both values non-negative only one quadrant is reachable.
            do {
                angle1 = nextRandom() % (2 * outerRadius + 1);
                angle2 = nextRandom() % (2 * outerRadius + 1);
            } while (angle1 * angle1 + angle2 * angle2 > outerRadius * outerRadius || angle1 * angle1 + angle2 * angle2 < innerRadius * innerRadius);
            int sx = angle1 + rectX;
            int sy = angle2 + rectY;
            int speed = spread != 0 ? baseSpeed + (nextRandom() % spread) : baseSpeed;
            int radius = speed * sineTable[90];
            angle1 = targetX - sx;
            angle2 = targetY - sy;
            // A start on the target has no direction, so that particle is skipped.
            if (angle1 != 0 || angle2 != 0) {
                int length = GameScreen.isqrt(angle1 * angle1 + angle2 * angle2);
                this.count++;
                lifetimes[this.count] = lifeVar != 0 ? baseLife
                        + (nextRandom() % lifeVar) : baseLife;
                positionX[this.count] = sx * 16384;
                positionY[this.count] = sy * 16384;
                velocityX[this.count] = radius * angle1 / length;
                velocityY[this.count] = radius * angle2 / length;
            } else
                continue;
        }
    }

    /**
     * Advances every live particle by dtMs; expired ones are removed by swapping in the last live
     * particle.
     */
    public final void update(int dtMs) {
        int i = 0;
        while (i < count + 1) {
            int newLifetime = lifetimes[i] - dtMs;

            if (newLifetime < 1) {
                if (i == count) {
                    count--;
                } else {
                    lifetimes[i] = lifetimes[count];
                    positionX[i] = positionX[count];
                    positionY[i] = positionY[count];
                    velocityX[i] = velocityX[count];
                    velocityY[i] = velocityY[count];
                    count--;
                    // Revisits this index because it now holds the particle moved from the end.
                    i--;
                }
            } else {
                lifetimes[i] = newLifetime;

                if (drag != 0) {
                    // Drag is a fraction in units of 1/16384 per millisecond, applied before
                    // gravity.
                    velocityX[i] -= (velocityX[i] * drag * dtMs) >> 14;
                    velocityY[i] -= (velocityY[i] * drag * dtMs) >> 14;
                }
                velocityX[i] = velocityX[i] + gravityX * dtMs;
                velocityY[i] = velocityY[i] + gravityY * dtMs;
                // Offset is added to velocity each step, acting as a constant drift; the shift by
                // 4 scales the per-millisecond step.
                positionX[i] = positionX[i] + ((velocityX[i] + offsetX) * dtMs >> 4);
                positionY[i] = positionY[i] + ((velocityY[i] + offsetY) * dtMs >> 4);
            }

            i++;
        }
    }

    private static int nextRandom() {
        return GameScreen.random.nextInt();
    }
}
