/**
 * All positions here are 16.16 fixed point: ">> 16" gives whole pixels and "<< 16" builds a pixel
 * offset, so 196608 is 3 px, 524288 is 8 px and 655360 is 10 px. Each updateKind method is a
 * per-slot state machine advanced by elapsed, in the same time units as the GameData timing
 * tables.
 */
public final class GameState extends Widget {

    public static final int ENEMY_FLAG;
    public static final int viewHeight;
    public static int[] cameraPos;
    public static int directionFlags;
    public static boolean paused;
    public static int scrollX;
    public static int frameCount;
    public static byte difficulty2;
    public static int coinCount;
    public static int playerX2;
    public static int baseY;
    public static int baseX;
    public static int fixedY;
    public static boolean active;
    public static boolean gameOver;
    public static byte controlType;
    public static byte defaultMode;
    public static byte phase;
    public static byte[] enemyType;
    public static byte[] ammoStock;
    public static int[] moveMode;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] prevSlotX;
    public static int[] prevSlotY;
    private static int[] curVelX;
    private static int[] curVelY;
    private static int[] targetVelX;
    private static int[] targetVelY;
    private static int[] stepTimer;
    public static byte[] slotFrame;
    private static int[] targetSlot;
    private static boolean[] targetFromAlt;
    private static int[] enemyTimer;
    public static byte[] bulletType;
    public static int[] bulletTimer;
    public static int[] altX;
    public static int[] altY;
    public static int[] prevPosX;
    public static int[] prevPosY;
    private static int[] curAngle;
    private static int[] curPitch;
    private static int[] enemyTargetAngle;
    private static int[] enemyTargetVel;
    public static int[] enemyFrameTimer;
    public static byte[] currentRow;
    private static int[] pursuitTarget;
    public static int[] bulletAmmo;
    public static short enemyCount;
    public static byte[] enemySubtype;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int blinkMode;
    public static int cannonCount;
    public static short obstacleCount;
    public static byte[] altKind;
    public static byte[] altStatus;
    public static int[] obstacleX;
    public static int[] obstacleY;
    public static ParticleSystem timings;

    private static void updateKindA(int elapsed, byte slot) {
        switch (bulletTimer[slot]) {
            case 0:
                bulletAmmo[slot] += elapsed;
                if (bulletAmmo[slot] > GameData.cooldownTime[bulletType[slot]]) {
                    bulletAmmo[slot] = 0;
                    // With phase 0 the slot stays in state 0 and keeps counting cooldowns; it only
                    // moves to state 2, ready to fire, when phase is above 0.
                    if (phase == 0) {
                        bulletTimer[slot] = 0;
                    } else {
                        bulletTimer[slot] = 2;
                    }
                    bulletType[slot] = defaultMode;
                    return;
                }
                break;
            case 1:
                bulletAmmo[slot] += elapsed;
                if (bulletAmmo[slot] > GameData.activeTime[bulletType[slot]]) {
                    bulletAmmo[slot] = 0;
                    bulletTimer[slot] = 0;
                    bulletType[slot] = defaultMode;
                    // Ending any one slot clears timers and states for all 16 slots, so these
                    // arrays must hold at least 16 entries.
                    for (byte other = 0; other < 16; other++) {
                        bulletAmmo[other] = 0;
                        bulletTimer[other] = 0;
                    }
                    return;
                }
                int rowY;
                if (Widget.screenHeight < 128) {
                    rowY = viewHeight - ResourceCache.frames[323][3];
                } else {
                    // Precedence gives ((viewHeight + 18) >> 1) plus the camera offset, which is
                    // the space above the base on a taller screen.
                    rowY = (viewHeight + 18 >> 1) + (baseY - cameraPos[1]) - ResourceCache.frames[323][3];
                }
                // Only as many slots as whole frame heights fit in rowY stay active. For example,
                // with rowY 50 and height 10, slots 0 to 4 are kept and slot 5 goes back to state
                // 0.
                if (slot + 1 > rowY / ResourceCache.frames[323][3]) {
                    bulletTimer[slot] = 0;
                    return;
                }
                altX[slot] = baseX;
                // "*" binds before "<<", so each slot sits slot*height pixels above fixedY. Slot 2
                // with a height of 10 sits 20 px up.
                altY[slot] = fixedY - (slot * ResourceCache.frames[323][3] << 16);
                enemyFrameTimer[slot] += elapsed;
                if (enemyFrameTimer[slot] > GameData.frameDelay[bulletType[slot]]) {
                    enemyFrameTimer[slot] = 0;
                    currentRow[slot]++;
                    if (currentRow[slot] >= GameData.frameCounts[bulletType[slot]]) {
                        currentRow[slot] = 0;
                    }
                }
                break;
            case 2:
                if (!paused) {
                    if (phase > 0) {
                        altX[slot] = baseX;
                        altY[slot] = fixedY;
                        bulletType[slot] = 3;
                        bulletTimer[slot] = 1;
                        currentRow[slot] = 0;
                        // Starting below zero lengthens the active time by phase*500. Phase 2
                        // starts at -1000, so the slot ends after activeTime + 1000.
                        bulletAmmo[slot] = -phase * 500;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void updateKindB(int elapsed, byte slot) {
        switch (bulletTimer[slot]) {
            case 0:
                bulletAmmo[slot] += elapsed;
                if (bulletAmmo[slot] > GameData.cooldownTime[bulletType[slot]]) {
                    bulletAmmo[slot] = 0;
                    bulletTimer[slot] = 2;
                    bulletType[slot] = defaultMode;
                    return;
                }
                break;
            case 1:
                // This counts down from the 500 set on launch and stops once it is no longer
                // positive; the last step can leave it below zero.
                if (enemyFrameTimer[slot] > 0) {
                    enemyFrameTimer[slot] -= elapsed;
                }
                bulletAmmo[slot] += elapsed;
                if (bulletAmmo[slot] > 0) {
                    bulletAmmo[slot] = 0;
                    bulletTimer[slot] = 0;
                }
                break;
            case 2:
                if (!paused) {
                    if (phase <= 0) {
                        return;
                    }
                    altX[slot] = baseX;
                    altY[slot] = fixedY - 45;
                    bulletType[slot] = 2;
                    bulletTimer[slot] = 1;
                    currentRow[slot] = 0;
                    // State 1 ends when this climbs above 0, so the burst lasts 1000 + phase*1000.
                    // Phase 2 gives 3000.
                    bulletAmmo[slot] = -1000 - phase * 1000;
                    enemyFrameTimer[slot] = 500;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void updateKindC(int elapsed, byte slot) {
        switch (bulletTimer[slot]) {
            case 0:
                bulletAmmo[slot] += elapsed;
                if (bulletAmmo[slot] > GameData.cooldownTime[bulletType[slot]]) {
                    bulletAmmo[slot] = 0;
                    bulletTimer[slot] = 2;
                    bulletType[slot] = defaultMode;
                    return;
                }
                break;
            case 1:
                bulletAmmo[slot] += elapsed;
                if (bulletAmmo[slot] > GameData.activeTime[bulletType[slot]]) {
                    bulletAmmo[slot] = 0;
                    bulletTimer[slot] = 0;
                    return;
                }
                // While active, only slots up to phase >> 1 keep flying. Phase 4 keeps slots 0 to
                // 2; the others go to state 3, which no case here handles.
                if (slot > phase >> 1 || pursuitTarget[slot] == -1) {
                    bulletTimer[slot] = 3;
                    return;
                }
                enemyFrameTimer[slot] += elapsed;
                if (enemyFrameTimer[slot] > 200) {
                    // While the timer is above 200, the previous position follows the position
                    // from before this frame's move; below that it stays frozen.
                    prevPosX[slot] = altX[slot];
                    prevPosY[slot] = altY[slot];
                }
                if (enemyFrameTimer[slot] > GameData.frameDelay[bulletType[slot]]) {
                    short angle = GameData.angleBetween(altX[slot] >> 16, altY[slot] >> 16, enemyX[pursuitTarget[slot]] >> 16, enemyY[pursuitTarget[slot]] >> 16);
                    enemyTargetAngle[slot] = GameData.cosDeg(angle) * 2 * 15360 / 360;
                    enemyTargetVel[slot] = GameData.sinTable[angle] * 2 * 15360 / 360;
                    // The velocity snaps to the new aim only when the x component is exactly zero.
                    // Otherwise the old velocity is kept and eased toward the target.
                    if (curAngle[slot] == 0) {
                        curAngle[slot] = enemyTargetAngle[slot];
                        curPitch[slot] = enemyTargetVel[slot];
                    }
                    // The re-aim timer restarts from a random value, not zero, so re-aims come at
                    // uneven intervals.
                    enemyFrameTimer[slot] = GameData.randomRange(100, -500);
                }
                // Each component steps by elapsed*128 with no clamp, so it can overshoot and then
                // swing around the target by up to one step.
                if (enemyTargetAngle[slot] > curAngle[slot]) {
                    curAngle[slot] += elapsed << 7;
                } else if (enemyTargetAngle[slot] < curAngle[slot]) {
                    curAngle[slot] -= elapsed << 7;
                }
                if (enemyTargetVel[slot] > curPitch[slot]) {
                    curPitch[slot] += elapsed << 7;
                } else if (enemyTargetVel[slot] < curPitch[slot]) {
                    curPitch[slot] -= elapsed << 7;
                }
                // "*" binds before the shifts, so the move is (velocity * elapsed) * 2 / 16, that
                // is velocity*elapsed/8. The arithmetic shift rounds negative moves toward minus
                // infinity.
                altX[slot] += curAngle[slot] * elapsed << 1 >> 4;
                altY[slot] += curPitch[slot] * elapsed << 1 >> 4;
                break;
            case 2:
                if (!paused) {
                    if (phase <= 0) {
                        return;
                    }
                    for (byte other = 0; other < GameData.projectileCount[bulletType[slot]]; other++) {
                        // At launch, slots above phase + 1 are parked in state 3. Phase 4 launches
                        // slots 0 to 5, as far as projectileCount allows.
                        if (other > phase + 1) {
                            bulletTimer[other] = 3;
                        } else {
                            short angle;
                            altX[other] = baseX + (GameData.randomRange(-10, 10) << 16);
                            altY[other] = fixedY;
                            prevPosX[other] = altX[other];
                            prevPosY[other] = altY[other];
                            pursuitTarget[other] = findTarget();
                            bulletAmmo[other] = 0;
                            if (pursuitTarget[other] == -1) {
                                bulletTimer[other] = 3;
                            } else {
                                angle = GameData.angleBetween(altX[other] >> 16, altY[other] >> 16, enemyX[pursuitTarget[other]] >> 16, enemyY[pursuitTarget[other]] >> 16);
                                enemyTargetAngle[other] = GameData.cosDeg(angle) * 18432 / 360;
                                enemyTargetVel[other] = GameData.sinTable[angle] * 18432 / 360;
                                if (curAngle[other] == 0) {
                                    curAngle[other] = enemyTargetAngle[other];
                                    curPitch[other] = enemyTargetVel[other];
                                }
                                bulletTimer[other] = 1;
                                enemyFrameTimer[other] = GameData.randomRange(100, -500);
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
            // Subtypes 0 and 2 are skipped, and only enemies within the on-screen bounds check
            // with margin 9 count. The result is -1 when none qualify.
            if (enemySubtype[i] != 2 && enemySubtype[i] != 0 && isInsideBounds(cameraToScreen(enemyX[i] >> 16, false), cameraToScreen(enemyY[i] >> 16, true), 9)) {
                candidates[count] = i;
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        return candidates[GameData.randomRange(0, count - 1)];
    }

    private static void updateKindD(int elapsed, byte slot) {
        if (slot == 0) {
            stepTimer[0] += elapsed;
            if (stepTimer[0] > GameData.stepDelay[enemyType[slot]]) {
                stepTimer[0] = 0;
                slotFrame[0]++;
                // The test is ">", so stepLimit itself is a shown frame; frames run from 0 to
                // stepLimit inclusive.
                if (slotFrame[0] > GameData.stepLimit[enemyType[slot]]) {
                    slotFrame[0] = 0;
                }
            }
        }
        switch (ammoStock[slot]) {
            case 2:
                if (!active) {
                    return;
                }
                ammoStock[slot] = 1;
                itemY[slot] = fixedY;
                // fall through: start moving right away
            case 1:
                // The number of live slots grows with cannonCount: cannonCount 0 keeps slots 0 to
                // 3, and cannonCount 1 keeps slots 0 to 6.
                if (slot > 3 * (cannonCount + 1) || !active || gameOver) {
                    ammoStock[slot] = 0;
                    enemyType[slot] = controlType;
                    return;
                }
                enemyTimer[slot] += elapsed;
                if (enemyTimer[slot] > GameData.lifetime[enemyType[slot]]) {
                    enemyTimer[slot] = 0;
                    // Slot 0 never expires on lifetime. Only its timer restarts, and it is dropped
                    // only by the cap, by game state or by leaving the top of the view.
                    if (slot != 0) {
                        enemyType[slot] = controlType;
                        ammoStock[slot] = 0;
                    }
                }
                if (slot < 3) {
                    itemX[slot] = baseX;
                } else if (slot < 6) {
                    // Slots 3 to 5 sit 9, 12 and 15 px left, and slots 6 to 8 sit 0, 3 and 6 px
                    // right. From slot 9 on the spacing is 8 px per slot%6, so slot 9 sits 24 px
                    // left.
                    itemX[slot] = baseX - slot % 6 * 196608;
                } else if (slot < 9) {
                    itemX[slot] = baseX + slot % 6 * 196608;
                } else if (slot < 12) {
                    itemX[slot] = baseX - slot % 6 * 524288;
                } else if (slot > 11) {
                    itemX[slot] = baseX + slot % 6 * 524288;
                }
                // "+" binds before "<<", so the rise is (300*elapsed + slot%6*600) * 32. The slot
                // term does not scale with elapsed: at elapsed 20, slot 4 rises 268800, about 4.1
                // px.
                itemY[slot] -= 300 * elapsed + slot % 6 * 600 << 5;
                if (itemY[slot] >> 16 < cameraPos[1] - (viewHeight >> 1)) {
                    enemyType[slot] = controlType;
                    ammoStock[slot] = 0;
                    break;
                }
                break;
            default:
                break;
        }
    }

    private static void updateKindE(int elapsed, byte slot) {
        switch (ammoStock[slot]) {
            case 0:
                if (slot == 0) {
                    enemyTimer[0] -= elapsed;
                    if (enemyTimer[0] <= 0) {
                        // blinkMode below 4 arms directions 0, 1 and 7; blinkMode 4 also arms 2
                        // and 6; 5 and above arms all eight.
                        for (byte other = 0; other < 8; other++) {
                            if (blinkMode < 4) {
                                if (other == 0 || other == 7 || other == 1) {
                                    ammoStock[other] = 2;
                                }
                            } else if (blinkMode < 5) {
                                if (other == 0 || other == 7 || other == 1 || other == 2 || other == 6) {
                                    ammoStock[other] = 2;
                                }
                            } else {
                                ammoStock[other] = 2;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (slot % 8 == 0) {
                    stepTimer[slot] += elapsed;
                    if (stepTimer[slot] > GameData.lifetime[enemyType[slot]] >> 1) {
                        enemyType[slot] = controlType;
                        if (active && slot < 0 && !gameOver) {
                            for (int i = slot + 8; i < slot + 16; i++) {
                                if (blinkMode < 4) {
                                    if (i % 8 == 0 || i % 8 == 1 || i % 8 == 7) {
                                        ammoStock[i] = 2;
                                    }
                                } else if (blinkMode < 5) {
                                    if (i % 8 == 0 || i % 8 == 1 || i % 8 == 7 || i % 8 == 2 || i % 8 == 6) {
                                        ammoStock[i] = 2;
                                    }
                                } else {
                                    ammoStock[i] = 2;
                                }
                            }
                            stepTimer[slot] = -5000;
                        } else if (gameOver) {
                            ammoStock[slot] = 3;
                        }
                    }
                }
                enemyTimer[slot] -= elapsed;
                if (enemyTimer[slot] <= 0) {
                    enemyType[slot] = controlType;
                    ammoStock[slot] = 0;
                    // enemyType is reset first, so the restarted countdown uses controlType's
                    // stepLimit. For slot 0 this is the wait before the next burst in state 0.
                    // Movement still runs this frame.
                    enemyTimer[slot] = GameData.stepLimit[enemyType[slot]];
                }
                // Direction 0 is up (y falling) and then goes clockwise to 7, up-left. The
                // diagonal factor 118 is about 168/sqrt(2), so diagonal shots keep the straight
                // speed. At elapsed 20 a straight step is 53760, about 0.82 px.
                switch (moveMode[slot]) {
                    case 0:
                        itemY[slot] -= (elapsed << 4) * 168;
                        return;
                    case 1:
                        itemX[slot] += (elapsed << 4) * 118;
                        itemY[slot] -= (elapsed << 4) * 118;
                        return;
                    case 2:
                        itemX[slot] += (elapsed << 4) * 168;
                        return;
                    case 3:
                        itemX[slot] += (elapsed << 4) * 118;
                        itemY[slot] += (elapsed << 4) * 118;
                        return;
                    case 4:
                        itemY[slot] += (elapsed << 4) * 168;
                        return;
                    case 5:
                        itemX[slot] -= (elapsed << 4) * 118;
                        itemY[slot] += (elapsed << 4) * 118;
                        return;
                    case 6:
                        itemX[slot] -= (elapsed << 4) * 168;
                        return;
                    case 7:
                        itemX[slot] -= (elapsed << 4) * 118;
                        itemY[slot] -= (elapsed << 4) * 118;
                        return;
                    default:
                        return;
                }
            case 2:
                if (active && !gameOver) {
                    itemX[slot] = baseX;
                    itemY[slot] = fixedY;
                    moveMode[slot] = slot % 8;
                    // The lifetime comes from the type held before the next line replaces it with
                    // controlType.
                    enemyTimer[slot] = GameData.lifetime[enemyType[slot]];
                    stepTimer[slot] = 0;
                    ammoStock[slot] = 1;
                    enemyType[slot] = controlType;
                    return;
                }
                if (gameOver) {
                    ammoStock[slot] = 3;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void updateKindF(int elapsed, byte slot) {
        switch (ammoStock[slot]) {
            case 0:
                enemyTimer[slot] += elapsed;
                if (enemyTimer[slot] > GameData.stepLimit[enemyType[slot]]) {
                    enemyTimer[slot] = 0;
                    if (active && !gameOver) {
                        ammoStock[slot] = 2;
                        enemyType[slot] = controlType;
                        itemX[slot] = baseX + (GameData.randomRange(-10, 10) << 16);
                        itemY[slot] = fixedY;
                        prevSlotX[slot] = itemX[slot];
                        prevSlotY[slot] = itemY[slot];
                        targetSlot[slot] = findTarget();
                        targetFromAlt[slot] = true;
                        if (targetSlot[slot] == -1) {
                            // The loop has no break, so the highest-index matching obstacle wins.
                            // targetFromAlt false means targetSlot indexes obstacleX/obstacleY,
                            // not the enemy arrays.
                            for (int i = 0; i < obstacleCount; i++) {
                                if (altStatus[i] == 0 && altKind[i] == 7 && isInsideBounds(cameraToScreen(obstacleX[i] >> 16, false), cameraToScreen(obstacleY[i] >> 16, true), 18)) {
                                    targetSlot[slot] = i;
                                    targetFromAlt[slot] = false;
                                }
                            }
                            // With neither an enemy nor an obstacle found, the slot goes back to
                            // state 0. So state 2 is only left set with targetSlot at 0 or above.
                            if (targetSlot[slot] == -1) {
                                ammoStock[slot] = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (gameOver) {
                        ammoStock[slot] = 3;
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 1:
                enemyTimer[slot] += elapsed;
                // Lifetime and re-aim delay always use entry 0 here, whatever enemyType the slot
                // holds.
                if (enemyTimer[slot] > GameData.lifetime[0]) {
                    enemyTimer[slot] = 0;
                    ammoStock[slot] = 0;
                    return;
                }
                // Only slots 0 to cannonCount keep homing; the rest drop back to state 0.
                if (slot > cannonCount || targetSlot[slot] == -1) {
                    ammoStock[slot] = 0;
                    return;
                }
                stepTimer[slot] += elapsed;
                if (stepTimer[slot] > 200) {
                    prevSlotX[slot] = itemX[slot];
                    prevSlotY[slot] = itemY[slot];
                }
                if (stepTimer[slot] > GameData.stepDelay[0]) {
                    int TargetY;
                    int TargetX;
                    short angle;
                    int spare1 = 0;
                    int spare2 = 0;
                    if (targetFromAlt[slot]) {
                        TargetX = enemyX[targetSlot[slot]] >> 16;
                        TargetY = enemyY[targetSlot[slot]] >> 16;
                    } else {
                        TargetX = obstacleX[targetSlot[slot]] >> 16;
                        TargetY = obstacleY[targetSlot[slot]] >> 16;
                    }
                    angle = GameData.angleBetween(itemX[slot] >> 16, itemY[slot] >> 16, TargetX, TargetY);
                    targetVelX[slot] = GameData.cosDeg(angle) * 30720 / 360;
                    targetVelY[slot] = GameData.sinTable[angle] * 30720 / 360;
                    if (curVelX[slot] == 0) {
                        curVelX[slot] = targetVelX[slot];
                        curVelY[slot] = targetVelY[slot];
                    }
                    stepTimer[slot] = GameData.randomRange(100, -500);
                }
                if (targetVelX[slot] > curVelX[slot]) {
                    curVelX[slot] += elapsed << 7;
                } else if (targetVelX[slot] < curVelX[slot]) {
                    curVelX[slot] -= elapsed << 7;
                }
                if (targetVelY[slot] > curVelY[slot]) {
                    curVelY[slot] += elapsed << 7;
                } else if (targetVelY[slot] < curVelY[slot]) {
                    curVelY[slot] -= elapsed << 7;
                }
                itemX[slot] += curVelX[slot] * elapsed << 1 >> 4;
                itemY[slot] += curVelY[slot] * elapsed << 1 >> 4;
                return;
            case 2:
                if (active) {
                    int TargetY;
                    int TargetX;
                    short angle;
                    int spare1 = 0;
                    int spare2 = 0;
                    if (targetFromAlt[slot]) {
                        TargetX = enemyX[targetSlot[slot]] >> 16;
                        TargetY = enemyY[targetSlot[slot]] >> 16;
                    } else {
                        TargetX = obstacleX[targetSlot[slot]] >> 16;
                        TargetY = obstacleY[targetSlot[slot]] >> 16;
                    }
                    angle = GameData.angleBetween(itemX[slot] >> 16, itemY[slot] >> 16, TargetX, TargetY);
                    targetVelX[slot] = GameData.cosDeg(angle) * 30720 / 360;
                    targetVelY[slot] = GameData.sinTable[angle] * 30720 / 360;
                    if (curVelX[slot] == 0) {
                        curVelX[slot] = targetVelX[slot];
                        curVelY[slot] = targetVelY[slot];
                    }
                    ammoStock[slot] = 1;
                    stepTimer[slot] = GameData.randomRange(100, -500);
                    return;
                }
                if (gameOver) {
                    ammoStock[slot] = 3;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void updateKindG(int elapsed, byte slot) {
        switch (ammoStock[slot]) {
            case 2:
                if (!active) {
                    return;
                }
                ammoStock[slot] = 1;
                itemY[slot] = fixedY;
                // fall through: start moving right away
            case 1:
                if (slot > 6 * (cannonCount + 1) || !active || gameOver) {
                    ammoStock[slot] = 0;
                    enemyType[slot] = controlType;
                    return;
                }
                enemyTimer[slot] += elapsed;
                stepTimer[slot] += elapsed;
                if (stepTimer[slot] > 200) {
                    stepTimer[slot] = 0;
                    slotFrame[slot] = (byte) GameData.randomRange(0, 10);
                }
                if (enemyTimer[slot] > GameData.lifetime[enemyType[slot]]) {
                    enemyTimer[slot] = 0;
                    if (slot != 0) {
                        enemyType[slot] = controlType;
                        ammoStock[slot] = 0;
                    }
                }
                if (slot < 6) {
                    itemX[slot] = baseX;
                } else if (slot < 12) {
                    itemX[slot] = baseX - slot % 6 * 196608 - (slotFrame[slot] << 16);
                } else if (slot < 18) {
                    itemX[slot] = baseX + slot % 6 * 196608 + (slotFrame[slot] << 16);
                } else if (slot < 24) {
                    itemX[slot] = baseX - slot % 6 * 524288 - (slotFrame[slot] << 16);
                } else if (slot > 23) {
                    itemX[slot] = baseX + slot % 6 * 524288 + (slotFrame[slot] << 16);
                }
                itemY[slot] -= 300 * elapsed + slot % 6 * 600 << 5;
                if (itemY[slot] >> 16 < cameraPos[1] - (viewHeight >> 1)) {
                    enemyType[slot] = controlType;
                    ammoStock[slot] = 0;
                    break;
                }
                break;
            default:
                break;
        }
    }

    private static void updateKindH(int elapsed, byte slot) {
        switch (ammoStock[slot]) {
            case 1:
                enemyTimer[slot] += elapsed;
                // Expiry only sets state 0; the rest of this frame's update still runs.
                if (enemyTimer[slot] > GameData.lifetime[enemyType[slot]]) {
                    enemyTimer[slot] = 0;
                    ammoStock[slot] = 0;
                }
                if (slot < GameData.slotCount[4]) {
                    // Precedence gives (cannonCount + 1) * 4, so cannonCount 0 animates slots 0 to
                    // 4 and leaves higher slots frozen.
                    if (slot > cannonCount + 1 << 2) {
                        return;
                    }
                    stepTimer[slot] += elapsed;
                    // The frame delay grows by 20 per cannon level: cannonCount 2 adds 60 on top
                    // of stepDelay.
                    if (stepTimer[slot] > 10 * (cannonCount + 1 << 1) + GameData.stepDelay[controlType]) {
                        stepTimer[slot] = 0;
                        slotFrame[slot]++;
                        // Only at cannonCount 4 does the last frame stepLimit play; below that the
                        // slot ends one frame earlier.
                        if (slotFrame[slot] >= (cannonCount == 4 ? (int) GameData.stepLimit[controlType] : GameData.stepLimit[controlType] - 1)) {
                            slotFrame[slot] = 0;
                            ammoStock[slot] = 0;
                            // When the last slot of the chain finishes with controlType 4, slot 0
                            // restarts 10 px above fixedY, so the chain repeats.
                            if (active && !gameOver && controlType == 4 && slot + 1 == GameData.slotCount[4]) {
                                itemX[0] = baseX;
                                itemY[0] = fixedY - 655360;
                                ammoStock[0] = 1;
                                enemyType[0] = controlType;
                                slotFrame[0] = 0;
                            }
                        }
                    }
                    // This runs on every frame while this slot shows frame 1, so the next slot is
                    // placed again, with a new random x offset, and held on frame 0 until this
                    // slot moves on to frame 2.
                    if (active && slotFrame[slot] == 1 && slot < GameData.slotCount[4] - 1) {
                        byte next = (byte) (slot + 1);
                        ammoStock[next] = 1;
                        enemyType[next] = controlType;
                        itemX[next] = baseX + (GameData.randomRange(-2, 2) << 16);
                        itemY[next] = fixedY - 655360;
                        slotFrame[next] = 0;
                    }
                    // The last term is a fixed rise of 64 per cannon level each frame. At elapsed
                    // 20, difficulty2 1 and cannonCount 0, the rise is 320*198 + 64 = 63424, about
                    // 0.97 px.
                    itemY[slot] -= (elapsed << 4) * (168 + (difficulty2 == 1 ? 30 : 0)) + (cannonCount + 1 << 6);
                    return;
                }
                return;
            case 2:
                // Whatever slot is passed in, only slot 0 is started, and only when slot 0 itself
                // waits in state 2. Other slots in state 2 stay there.
                if (ammoStock[0] == 2) {
                    itemX[0] = baseX;
                    itemY[0] = fixedY - 655360;
                    enemyType[0] = controlType;
                    ammoStock[0] = 1;
                    slotFrame[0] = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

}
