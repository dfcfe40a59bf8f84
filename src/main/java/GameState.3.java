public final class GameState extends Widget {
    public static final int viewWidth;
    public static final int viewHeight;
    public static int[] cameraPos;
    public static int directionFlags;
    public static boolean paused;
    public static boolean needsRedraw;
    public static byte collectedFlags;
    public static byte mapWidth;
    public static byte difficulty2;
    public static int coinCount;
    public static int playerX2;
    public static int baseY;
    public static int fixedY;
    public static int speedLevel;
    public static byte explosionType;
    public static byte hitCooldown;
    public static byte ammo;
    public static byte comboCount;
    private static int deathTimer;
    public static int distance;
    public static boolean hitFlag;
    public static boolean bossAlive;
    public static boolean active;
    private static int phaseTimer;
    public static byte hasPower;
    public static int blinkTimer;
    public static byte[] ammoStock;
    public static byte[] bulletType;
    public static int[] bulletTimer;
    public static int[] altX;
    public static int[] altY;
    public static byte currentLevel;
    public static byte[] layerSizes;
    public static byte[][] layerData;
    public static int[][] layerTimings;
    public static byte[] enemyKind;
    public static byte[] enemySubtype;
    public static byte[] entityPhases;
    public static byte[] enemyTarget;
    public static int[] enemyX;
    public static int[] enemyY;
    public static byte[] enemyDropMask;
    public static byte[] enemyGroup;
    public static byte[][] attrBuffer;
    public static int[][] attrValues;
    public static int[][] attrTemp1;
    public static int[][] attrTemp2;
    public static int[][] attrTemp3;
    public static int[][] attrTemp4;
    public static int blockVariant;
    public static int KILL_MASK;
    public static int groupCount;
    public static int[] laneCenters;
    public static int[] laneBounds;
    private static int[] laneOriginX;
    private static int[] laneOriginY;
    private static int[] laneSpeeds;
    private static int[] laneDirections;
    public static byte[] laneTypes;
    private static byte[] laneAnimFrames;
    private static int[] laneCounters;
    private static byte[] laneVariants;
    public static byte[] laneStates;
    private static byte[] laneStops;
    private static byte[] laneStopRows;
    private static byte[] laneLocks;
    private static int[] laneTimers;
    private static int[] laneDelays;
    public static byte[] laneSkips;
    public static byte[][] groupAlive;
    public static int[][] groupMapX;
    public static int[][] groupMapY;
    private static int[][] laneSpeedsTable;
    private static int[][] laneTimersTable;
    private static byte laneIndex;
    public static int bonusAngleTicks;
    public static int targetKills;
    public static int enemiesKilled;
    public static byte curSection;
    private static short pauseTimer;
    public static byte aimMode;
    public static int playerX;
    public static int carPixelY;
    public static int blinkMode;
    public static int cannonCount;
    public static byte dashCharge;
    public static int bulletsFired;
    public static int bombCount2;
    public static short obstacleCount;
    public static byte[] altKind;
    public static byte[] altStatus;
    public static int[] obstacleX;
    public static int[] obstacleY;
    public static int[] obstacleWidth;
    public static int[] obstacleHeight;

    /**
     * Advances each shot slot of enemy id. Mode 0 counts down, 1 moves, 2 aims from the enemy and
     * launches, and 4 aims at altX[0]/altY[0]. Slot counts come from the group's layerSizes entry.
     */
    public static final void updateMovers(int dt, int id) {
        byte count = layerSizes[enemyGroup[id]];
        byte[] layers = layerData[enemyGroup[id]];
        int[] defaults = new int[count];
        System.arraycopy(layerTimings[enemyGroup[id]], 0, defaults, 0, defaults.length);
        byte[] modes = attrBuffer[id];
        int[] posX = attrTemp1[id];
        int[] posY = attrTemp2[id];
        int[] stepX = attrTemp3[id];
        int[] stepY = attrTemp4[id];
        int[] timers = attrValues[id];

        byte done = 0;
        for (byte i = 0; i < count; ++i) {
            switch (modes[i]) {
                case 1: {
                    // Positions are 16.16 fixed point and step*dt is scaled down by 16. For
                    // example, stepX 65536 with dt 16 moves one pixel. Kinds 28 and up move twice
                    // as far.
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
                    // altY[0], close to the point mode 4 aims at (22 px up). A shot within 18 px
                    // of it on both axes is cancelled with no effect, and its slot is rearmed with
                    // the group's default timer.
                    if (bulletType[0] == 2 && bulletTimer[0] == 1
                            && (Math.abs(altX[0] - posX[i]) >> 16) < 18
                            && (Math.abs(altY[0] - 1474560 - posY[i]) >> 16) < 18) {
                        timers[i] = defaults[i];
                        modes[i] = 0;
                    }

                    if (enemyKind[id] != 30) {
                        // (pos/18)>>16 turns a 16.16 coordinate into an 18 px tile index. Kind 30
                        // shots are never stopped by tiles.
                        if (isPassable(((posX[i] / 18) >> 16),
							((posY[i] / 18) >> 16), (byte)
                                            2)) {
                            modes[i] = 0;
                            spawnEffect(posX[i] >> 16, posY[i] >> 16,
                                    directionTo(oldX, oldY, posX[i], posY[i]), 1, (byte)5);
                        }
                    }

                    if (GameScreen.isWithinBox(posX[i] >> 16, posY[i] >> 16, playerX2, baseY,
                            5, 5)) {
                        damagePlayer(1);
                        timers[i] = defaults[i];
                        modes[i] = 0;
                        spawnEffect(posX[i] >> 16, posY[i] >> 16,
                                directionTo(oldX, oldY, posX[i], posY[i]), 1, (byte)5);
                    }

                    for (int j = 0; j < obstacleCount; ++j) {
                        if (altStatus[j] != 1) {
                            if (altKind[j] == 1 || altKind[j] == 2) {
                                int tx = obstacleX[j] >> 16;
                                int ty = obstacleY[j] >> 16;
                                int w = obstacleWidth[j];
                                int h = obstacleHeight[j];
                                // Kind 2 obstacles are tested with a half-size box that starts 10
                                // px left of their middle.
                                if (altKind[j] == 2) {
                                    tx += (obstacleWidth[j] >> 1) - 10;
                                    w >>= 1;
                                    h >>= 1;
                                }

                                if (GameScreen.isWithinBox(posX[i] >> 16, posY[i] >> 16,
                                        tx, ty, w, h)) {
                                    modes[i] = 0;
                                    spawnEffect(posX[i] >> 16, posY[i] >> 16,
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
                        // them are expired together does subtype 5 gain KILL_MASK, while other
                        // subtypes are reset to 0.
                        if (enemyKind[id] < 28) {
                            if (enemySubtype[id] == 2 || enemySubtype[id] == 5
                                    || enemySubtype[id] == 0) {
                                if (modes[i] != 0) {
                                    spawnEffect(posX[i] >> 16, posY[i] >> 16,
                                            directionTo(posX[i], posY[i],
                                                    posX[i] + stepX[i], posY[i] + stepY[i]), 1, (byte)5);
                                }

                                modes[i] = 0;
                                ++done;

                                if (done == count) {
                                    if (enemySubtype[id] == 5) {
                                        enemyDropMask[id] |= KILL_MASK;
                                    } else {
                                        enemySubtype[id] = 0;
                                        attrTemp3[id] = null;
                                        attrTemp4[id] = null;
                                        attrTemp1[id] = null;
                                        attrTemp2[id] = null;
                                        attrBuffer[id] = null;
                                        attrValues[id] = null;
                                    }
                                }
                            } else if ((enemyDropMask[id] & blockVariant) == 0) {
                                modes[i] = 2;
                            }
                        } else {
                            // Kinds 30 and 31 relaunch only in entity phase 2. In other phases the
                            // timer is rearmed so the slot waits. Other kinds from 28 up leave the
                            // slot idle with its timer spent.
                            switch (enemyKind[id]) {
                                case 30:
                                    if (entityPhases[id] == 2) {
                                        modes[i] = 2;
                                    } else {
                                        timers[i] = defaults[i];
                                    }
                                    break;
                                case 31:
                                    if (entityPhases[id] == 2) {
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
                    posX[i] = enemyX[id];
                    posY[i] = enemyY[id];

                    // Kind 30 fans out six launch points 11 px apart, the first 11 px right of a
                    // point frames[412][2] px left of the enemy. Kind 31 uses three points at -20,
                    // 0 and +20 px. Other kinds launch from the enemy origin.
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
                    // playerX2/baseY. Any other value aims at the enemy itself.
                    switch (layers[i]) {
                        case 0:
                            ty -= viewHeight;
                            break;
                        case 1:
                            tx += 132;
                            ty -= viewHeight;
                            break;
                        case 2:
                            tx += 132;
                            break;
                        case 3:
                            tx += 132;
                            ty += viewHeight;
                            break;
                        case 4:
                            ty += viewHeight;
                            break;
                        case 5:
                            tx -= 132;
                            ty += viewHeight;
                            break;
                        case 6:
                            tx -= 132;
                            break;
                        case 7:
                            tx -= 132;
                            ty -= viewHeight;
                            break;
                        case 8:
                            tx = playerX2;
                            ty = baseY;
                            break;
                    }

                    short angle = GameScreen.angleBetween(posX[i] >> 16, posY[i] >> 16, tx, ty);

                    stepY[i] = GameScreen.sinTable[angle] * 18432 / 360;
                    stepX[i] = GameScreen.cosDeg(angle) * 18432 / 360;
                    // Every launched shot gets a 6000 flight timer, which the mode 1 fall-through
                    // counts down.
                    timers[i] = 6000;
                    modes[i] = 1;
                    break;
                }
                case 4: {
                    int tx = altX[0] >> 16;
                    int ty = (altY[0] >> 16) - 22;
                    short angle = GameScreen.angleBetween(posX[i] >> 16, posY[i] >> 16, tx, ty);

                    stepY[i] = GameScreen.sinTable[angle] * 18432 / 360;
                    stepX[i] = GameScreen.cosDeg(angle) * 18432 / 360;
                    timers[i] = 6000;
                    modes[i] = 1;
                    break;
                }
            }
        }
        attrBuffer[id] = modes;
        attrTemp1[id] = posX;
        attrTemp2[id] = posY;
        attrTemp3[id] = stepX;
        attrTemp4[id] = stepY;
        attrValues[id] = timers;
    }

    private static void damageShield(int amount) {
        // dashCharge absorbs first and only the overflow reaches blinkMode. For example,
        // dashCharge 1 hit for 3 leaves 0 and passes 2 on.
        if (dashCharge > 0) {
            dashCharge -= amount;
            if (dashCharge < 0) {
                amount = -dashCharge;
                dashCharge = 0;
            } else {
                amount = 0;
            }
        }
        if (dashCharge == 0 && amount > 0) {
            bulletsFired = 750;
            blinkMode -= amount;

            // With difficulty2 3, blinkMode refills to cannonCount+4. Otherwise section 9 starts
            // with a 1200 pause timer.
            if (blinkMode <= 0) {
                if (difficulty2 == 3) {
                    blinkMode = cannonCount + 3 + 1;
                } else {
                    spawnEffect(playerX, carPixelY, aimMode, 15, (byte)4);
                    curSection = 9;
                    pauseTimer = 1200;
                    SoundManager.stop();
                    SoundManager.play(47, 1);
                }
            }
        }
    }

    /**
     * Ignored while bossAlive is set or comboCount is 1. A non-fatal hit sets bossAlive, and a
     * fatal one sets both, so later damage is dropped until those are cleared.
     */
    private static void damagePlayer(int amount) {
        if (bossAlive || comboCount == 1) {
            return;
        }

        if (amount > 5) {
            amount = 5;
        }

        // hasPower absorbs first and only the overflow reaches hitCooldown. For example, hasPower
        // 2 hit for 5 leaves 0 and carries 3.
        if (hasPower > 0) {
            hasPower -= amount;
            if (hasPower < 0) {
                amount = -hasPower;
                hasPower = 0;
            } else {
                amount = 0;
            }
        }

        if (hasPower == 0 && amount > 0) {
            hitCooldown -= amount;

            if (hitCooldown <= 0) {
                if (difficulty2 == 3) {
                    ammo = 3;
                    hitCooldown = 5;
                } else {
                    comboCount = 1;
                    spawnEffect(playerX2, baseY, explosionType, 30, (byte) 4);
                    deathTimer = 200 * 6;
                    paused = false;
                    bombCount2 = 0;
                    phaseTimer = 1000;
                    active = false;
                    needsRedraw = true;
                    bossAlive = true;

                    // Clears the first 16 entries, so ammoStock and bulletTimer must hold at least
                    // 16.
                    for (int i = 0; i < 16; ++i) {
                        ammoStock[i] = 0;
                    }
                    for (int i = 0; i < 16; ++i) {
                        bulletTimer[i] = 0;
                    }
                }
            } else {
                spawnEffect(playerX2, baseY, explosionType, amount, (byte) 0);
                bossAlive = true;
                blinkTimer = 12;
            }

            needsRedraw = true;
        }
    }

    /**
     * Places a unit in the next slot of a ring over groupCount, overwriting whatever that slot
     * held. laneSpeeds holds its tile column and laneDirections its tile row.
     */
    public static final void spawnUnit(int id) {

        enemyTarget[id] = laneIndex;
        laneTypes[laneIndex] = 3;
        laneAnimFrames[laneIndex] = 0;
        // A start of 3850 means the first burst comes once the counter passes 4000, 150 time units
        // later.
        laneCounters[laneIndex] = 22 * 175;

        // The unit starts viewHeight/2 + 18 px above cameraPos[1]. For example, viewHeight 320
        // puts it 178 px above.
        laneOriginY[laneIndex] = (cameraPos[1]
                - ((viewHeight >> 1) + 18)) << 16;
        laneBounds[laneIndex] = laneOriginY[laneIndex] >> 16;
        laneDirections[laneIndex] = ((int) (laneBounds[laneIndex] / 18));

        boolean ok = false;

        // With difficulty2 3, the column left by this slot's previous unit is tried first.
        if (difficulty2 != 3) {
            laneSpeeds[laneIndex] = GameScreen.randomRange(0, mapWidth - 1);
        }

        // reroll the column until the cell is free
        while (!ok) {
            // The row must contain at least one column where isPassable returns false, or this
            // loop does not end.
            if (isPassable(laneSpeeds[laneIndex], laneDirections[laneIndex], (byte)0) == true) {
                laneSpeeds[laneIndex] = GameScreen.randomRange(0, mapWidth - 1);
            } else {
                ok = true;
            }
        }

        // Column to pixel centre: column 3 gives 3*18+9 = 63.
        laneCenters[laneIndex] = laneSpeeds[laneIndex] * 18 + 9;
        laneOriginX[laneIndex] = laneCenters[laneIndex] << 16;

        ++laneIndex;

        if (laneIndex >= groupCount) {
            laneIndex = 0;
        }
    }

    /**
     * Unit types: 2 searches sideways, 3 moves, 5 is stopped, 0 is off-screen, and 4 is retired
     * and skipped.
     */
    private static void updateUnits(int dt) {
        for (int i = 0; i < groupCount; ++i) {
            if (laneTypes[i] == 4) {
                continue;
            }

            updateUnit(dt, i);

            if (laneTypes[i] != 0) {
                switch (laneTypes[i]) {
                    case 2: {

                        int c = 0;
                        int c2 = 0;

                        for (byte n = 1; n < 8; ++n) {
                            for (byte d = -1; d < 2; d += 2) {
                                // Each side is scanned outward 1 to 7 tiles. A side stops at its
                                // first cell where isPassable(...,0) is true. The first tile whose
                                // own cell and the cell below both test false becomes the target.
                                // laneLocks holds its distance in tiles, and state 2 moves right
                                // while 6 moves left. Right is tried before left at equal
                                // distance.
                                if ((c != 0 && d == 1) || (c2 != 0 && d == -1)) {
                                    continue;
                                }

                                int tx = laneSpeeds[i] + n * d;
                                if (isPassable(tx, laneDirections[i], (byte)0)) {
                                    if (d == 1) {
                                        c = 1;
                                    } else {
                                        c2 = 1;
                                    }
                                } else if (isPassable(tx, laneDirections[i] + 1, (byte)0)) {

                                } else {
                                    laneStates[i] = (d == 1) ? (byte) 2 : (byte) 6;
                                    laneLocks[i] = n;
                                    laneTypes[i] = 3;

                                    // This is return, not continue, so units after i are not
                                    // updated this frame. The same holds at the other return
                                    // below.
                                    return;
                                }
                            }
                        }
                        // No target within 7 tiles on either side. The unit stops, and continue
                        // skips the off-screen check for this frame.
                        laneTypes[i] = 5;
                        continue;
                    }
                    case 3: {
                        laneDelays[i] += dt;
                        if (laneDelays[i] > 200) {
                            laneDelays[i] = 0;
                            ++laneSkips[i];
                            if (laneSkips[i] >= 4) {
                                laneSkips[i] = 0;
                            }
                        }

                        int y = laneOriginY[i];
                        int x = laneOriginX[i];

                        // The step is dt*1440 in 16.16, so dt 16 gives 23040, about a third of a
                        // pixel. The cap of 1114112 is 17 px, one less than a tile, so a single
                        // step never crosses more than one 18 px tile boundary. The cap applies
                        // from dt 774 up.
                        int move = ((dt << 4) * 90);
                        if (move >= 1114112) {
                            move = 1114112;
                        }

                        switch (laneStates[i]) {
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

                        // Once laneLocks is 0, sideways travel drains laneTimers. When the timer
                        // runs out, the unit turns to state 4 (straight down) and laneLocks goes
                        // to -1, so this block and the reload below do not fire again.
                        if (laneLocks[i] == 0 && laneStates[i] != 4) {
                            laneTimers[i] -= move;
                            if (laneTimers[i] <= 0) {
                                laneStates[i] = 4;
                                laneLocks[i] = -1;
                            }
                        }

                        if (laneSpeeds[i] != newX) {
                            --laneLocks[i];
                            if (laneLocks[i] == 0) {
                                // 9<<16 is 9 px, half a tile. Once the last column is entered, the
                                // unit keeps sliding that far before it turns down.
                                laneTimers[i] = 9 * (1024 << 6);
                            }
                        }

                        // A blocked cell ahead sends the unit back to searching. The step is not
                        // committed, so it stays at its last position.
                        if (isPassable(newX, newY, (byte)0)) {
                            laneTypes[i] = 2;
                            return;
                        } else {
                            laneOriginX[i] = x;
                            laneOriginY[i] = y;

                            laneCenters[i] = laneOriginX[i] >> 16;
                            laneBounds[i] = laneOriginY[i] >> 16;

                            laneSpeeds[i] = newX;
                            laneDirections[i] = newY;

                            if (laneStops[i] == laneSpeeds[i]
                                    && laneStopRows[i] == laneDirections[i]) {
                                laneTypes[i] = 5;
                            }
                        }
                        break;
                    }
                    case 5:
                        break;
                    default:
                        continue;
                }

                // Units more than viewHeight+18 px below cameraPos[1] become type 0, which
                // updateUnit retires after its wait. Only types 3 and 5 reach this check.
                if (laneBounds[i] - cameraPos[1]
                        > viewHeight + 18) {
                    laneTypes[i] = 0;
                }
            }
        }
    }

    /**
     * Fires and moves the shots of unit id. laneAnimFrames 0 waits for the 4000 counter, and 1
     * fires the remaining slots 450 apart.
     */
    private static void updateUnit(int dt, int id) {
        byte[] alive = groupAlive[id];
        int[] xs = groupMapX[id];
        int[] ys = groupMapY[id];
        int[] vx = laneSpeedsTable[id];
        int[] vy = laneTimersTable[id];

        if (laneTypes[id] != 4) {
            switch (laneAnimFrames[id]) {
                case 0:
                    laneCounters[id] += dt;
                    if (laneCounters[id] > 4000) {
                        // An off-screen unit clears every shot with an effect and becomes type 4,
                        // which updateUnits skips from then on.
                        if (laneTypes[id] == 0) {
                            for (byte x = 0; x < GameScreen.slotCounts[currentLevel]; ++x) {
                                if (alive[x] != 0) {
                                    spawnEffect(xs[x] >> 16, ys[x] >> 16,
                                            directionTo(xs[x], ys[x],
                                                    xs[x] + vx[x], ys[x] + vy[x]), 1, (byte)6);
                                }
                                alive[x] = 0;
                            }
                            laneTypes[id] = 4;

                            return;
                        }

                        int absX = Math.abs(playerX - (laneOriginX[id] >> 16));
                        int absY = Math.abs(carPixelY - (laneOriginY[id] >> 16));
                        // too close to the target to open fire
                        if (GameScreen.isqrt(absX * absX + absY * absY) < 36) {

                            break;
                        }

                        laneCounters[id] = 0;
                        laneAnimFrames[id] = 1;
                        xs[0] = laneOriginX[id];
                        ys[0] = laneOriginY[id];

                        // Example: absX 100 and absY 40 give a bias of 60, so the aim point is
                        // raised a random 15 to 30 px above carPixelY. When absY is larger, 18 is
                        // added.
                        int bias = 0;
                        if (curSection == 1 && aimMode == 0) {
                            bias = (absX > absY)
                                    ? (absX - absY)
                                    : (absY - absX + 18);
                        }
                        short angle = GameScreen.angleBetween(laneOriginX[id] >> 16, laneOriginY[id] >> 16,
                                playerX, carPixelY - GameScreen.randomRange(bias >> 2, bias >> 1));

                        vy[0] = GameScreen.sinTable[angle] * 18432 / 360;
                        vx[0] = GameScreen.cosDeg(angle) * 18432 / 360;

                        laneVariants[id] = 1;
                        alive[0] = 1;
                    }
                    break;
                case 1:
                    if (laneTypes[id] != 0) {
                        laneCounters[id] += dt;
                        if (laneCounters[id] > 450) {
                            laneCounters[id] = 0;
                            byte c = laneVariants[id];

                            xs[c] = laneOriginX[id];
                            ys[c] = laneOriginY[id];

                            int bias = 0;
                            int absX = Math.abs(playerX - (laneOriginX[id] >> 16));
                            int absY = Math.abs(carPixelY - (laneOriginY[id] >> 16));

                            if (GameScreen.isqrt(absX * absX + absY * absY) < 36) {
                                // Resetting to 150 makes the retry come 300 units later rather
                                // than 450.
                                laneCounters[id] = 150;
                                break;
                            }

                            if (curSection == 1 && aimMode == 0) {
								
                                bias = (int) ((absX > absY)
                                        ? (absX - absY)
                                        : (absY - absX + 18));
                            }

                            // A slot still in flight is removed with an effect before it is
                            // reused.
                            if (alive[c] == 1) {

                                spawnEffect(xs[c] >> 16, ys[c] >> 16,
                                        directionTo(xs[c], ys[c],
                                                xs[c] + vx[c], ys[c] + vy[c]), 1, (byte)6);
                            }

                            short angle = GameScreen.angleBetween(laneOriginX[id] >> 16, laneOriginY[id] >> 16,
                                    playerX, carPixelY - GameScreen.randomRange(bias >> 2, bias >> 1));

                            vy[c] = GameScreen.sinTable[angle] * 18432 / 360;
                            vx[c] = GameScreen.cosDeg(angle) * 18432 / 360;

                            alive[c] = 1;
							
                            ++laneVariants[id];
							
                            // The burst ends once every slot up to slotCounts has fired. The group
                            // arrays must hold slotCounts[currentLevel] entries.
                            if (laneVariants[id] == GameScreen.slotCounts[currentLevel]) {
                                laneAnimFrames[id] = 0;
                            }
                        }
                    }
					
                    break;
            }
        }

        byte c = 0;

        for (byte i = 0; i < GameScreen.slotCounts[currentLevel]; ++i) {
            if (alive[i] == 0) {
                // With every slot dead, the launcher returns to waiting, which also ends a burst
                // in progress.
                if (++c == GameScreen.slotCounts[currentLevel]) {
                    laneAnimFrames[id] = 0;
                }
            } else {
                int oldX = xs[i];
                int oldY = ys[i];

                int newX = (vx[i] * dt) >> 4;
                int newY = (vy[i] * dt) >> 4;

                xs[i] += newX;
                ys[i] += newY;

                if (isPassable(((xs[i] / 18) >> 16),
				((ys[i] / 18) >> 16), (byte)
                                2)) {
                    if (alive[i] != 0) {
                        spawnEffect(xs[i] >> 16, ys[i] >> 16,
                                directionTo(oldX, oldY, xs[i], ys[i]), 1, (byte)6);
                    }
                    alive[i] = 0;
                } else {
                    for (int j = 0; j < obstacleCount; ++j) {
                        if (altStatus[j] == 1 || altKind[j] != 8) {
                            continue;
                        }
                        // Only kind 8 obstacles within 18 px of the screen bounds are tested,
                        // using a box the size of frames[331].
                        if (isInsideBounds(
                                cameraToScreen(obstacleX[j] >> 16, false),
                                cameraToScreen(obstacleY[j] >> 16, true), 18)) {
                            if (GameScreen.isWithinBox(obstacleX[j] >> 16, obstacleY[j] >> 16,
                                    xs[i] >> 16, ys[i] >> 16, ResourceCache.frames[331][2],
                                    ResourceCache.frames[331][3])) {
                                if (alive[i] != 0) {
                                    spawnEffect(xs[i] >> 16, ys[i] >> 16,
                                            directionTo(oldX, oldY, xs[i], ys[i]), 1, (byte)6);
                                }
                                alive[i] = 0;
                            }
                        }
                    }
                    if (alive[i] != 0) {
                        // A shot reaching the 6x6 box at playerX2/baseY counts as a kill.
                        // blinkMode rises by one, capped at cannonCount+4 below.
                        if (GameScreen.isWithinBox(xs[i] >> 16, ys[i] >> 16, playerX2, baseY,
                                6, 6)) {
                            alive[i] = 0;
                            spawnEffect(xs[i] >> 16, ys[i] >> 16,
                                    directionTo(oldX, oldY, xs[i], ys[i]), 1, (byte)6);

                            ++blinkMode;
                            distance = 750;
                            hitFlag = true;

                            if (GameScreen.difficulty < 99) {
                                ++enemiesKilled;
                            }
                            GameScreen.addWeightedScore((byte) 0, 1);
                            if (enemiesKilled >= targetKills) {
                                // Event 79 fires only when the target is first met at difficulty
                                // 0, since this check comes before the increment. Difficulty stops
                                // at 99 and cannonCount at 4.
                                if (GameScreen.difficulty == 0) {
                                    GameScreen.handleScreenEvent(79, null);
                                }

                                if (GameScreen.difficulty < 99) {
                                    ++GameScreen.difficulty;
                                    updateTargetTime();
                                }

                                cannonCount = (GameScreen.difficulty > 4) ? 4
                                        : GameScreen.difficulty;
                                hitCooldown = 5;
                                needsRedraw = true;
                                bonusAngleTicks = 0;
                            }
                            if (blinkMode > cannonCount + 4) {
                                blinkMode = cannonCount + 4;
                            }
                        } else {
							
                            // With difficulty2 1, shots pass through the playerX/carPixelY box.
                            if (difficulty2 == 1) {
                                continue;
                            }
							
                            if (GameScreen.isWithinBox(xs[i] >> 16, ys[i] >> 16, playerX, carPixelY,
                                    3, 3)) {
                                alive[i] = 0;
                                spawnEffect(xs[i] >> 16, ys[i] >> 16,
                                        directionTo(oldX, oldY, xs[i], ys[i]), 1, (byte)6);
                                damageShield(1);
                                // At 0 or below, the remaining slots are not processed this frame.
                                if (blinkMode <= 0) {
                                    return;
                                }
                                // Keeps the first blinkMode ammoStock entries. For example,
                                // blinkMode 3 clears entries 3 to 15.
                                for (int k = blinkMode; k < 16; ++k) {
                                    ammoStock[k] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        groupAlive[id] = alive;
        groupMapX[id] = xs;
        groupMapY[id] = ys;
        laneSpeedsTable[id] = vx;
        laneTimersTable[id] = vy;
    }
}
