public final class GameState extends Widget {

    public static boolean needsRedraw;

    public static final int viewWidth;
    public static final int viewHeight;

    public static int[] cameraPos;
    public static int directionFlags;
    public static boolean dirty;
    public static boolean isFalling;
    public static byte collectedFlags;
    public static int[] tileIndices;
    public static int scrollX;
    public static int frameCount;
    public static byte mapWidth;
    public static int mapHeight;
    public static byte difficulty2;
    public static int coinCount;
    private static byte[] headerData;
    public static int playerX2;
    public static int baseY;
    private static boolean autoScrollX;
    public static boolean gameOver;
    public static byte controlType;
    public static byte defaultMode;
    public static byte hasPower;
    public static byte[] enemyType;
    public static byte[] ammoStock;
    public static int[] itemX;
    public static int[] itemY;
    public static byte[] bulletType;
    public static int[] bulletTimer;
    public static int[] altX;
    public static int[] altY;
    public static byte gameState;
    public static boolean hasNextLevel;
    public static int elapsedTicks;
    public static byte currentLevel;
    public static int pendingLoad;
    public static byte[][] blockSolids;
    private static final byte[][] animSequences;
    public static byte lastDirection;
    public static short enemyCount;
    public static byte[] enemyKind;
    public static byte[] enemySubtype;
    public static byte[] entityPhases;
    public static byte[] enemyTarget;
    public static boolean[] entityVisible;
    public static int[] enemyHealth;
    public static int[] baseSpeed2;
    public static short[] enemyFlashTimer;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyVelX;
    public static int[] enemyVelY;
    public static int[] entityAccel;
    public static int[] entityStartX;
    public static short[] enemyStartEnergy;
    public static short[] enemyEnergy;
    public static int[] enemyHitTimer;
    public static byte[] enemyFlags;
    public static byte[] enemyAnim;
    public static int[] entityScore;
    public static byte[] entityLayer;
    public static byte[] entityTeam;
    public static byte[] enemyDropMask;
    public static byte[] enemyLockId;
    public static byte[] entityMask;
    public static byte[] enemyOwner;
    public static int[][] entityPaths;
    public static int[][] entityFrames;
    public static byte[] enemyGroup;
    public static byte[][] attrBuffer;
    public static int[][] attrValues;
    public static int[][] attrTemp1;
    public static int[][] attrTemp2;
    public static int[][] attrTemp3;
    public static int[][] attrTemp4;
    public static int activeMask;
    public static int enemiesKilled;
    public static byte curSection;
    private static int pendingCount;
    public static int playerX;
    public static int carPixelY;
    public static byte dashCharge;
    private static short extraRows;
    public static short obstacleCount;
    public static byte[] altKind;
    public static byte[] altStatus;
    public static int[] spriteTimers;
    public static byte[] hitCount;
    public static int[] obstacleX;
    public static int[] obstacleY;
    public static int[] obstacleWidth;
    public static int[] obstacleHeight;
    private static int[] enemyPushDir;
    private static byte[] enemyFacingSide;
    public static byte[] hitLimit;
    private static boolean[] enemyKilled;
    private static int[] enemyScore;
    public static int groupCount2;
    public static byte[] projectileKinds;
    public static boolean[] projectileActive;
    public static boolean[] projectileLive;
    public static boolean[] projectileWaiting;
    private static byte[] projectileLife;
    private static byte[] projectileMasks;
    public static int[] mapDeltaX;
    public static int[] mapDeltaY;
    private static short[] projectileW;
    private static short[] projectileH;
    public static byte[][] groupData;
    public static int[] projectileTimers;
    public static byte[] projectileStep;
    public static byte bossPhase;
    public static byte projectileBase;
    public static byte bombCount;
    public static byte spriteBase;
    private static short spriteFreeSlot;

    // Positions are 16.16 fixed point; ">> 16" yields pixels, tiles are 18 pixels wide.
    private static void advanceSprites(int elapsed) {
        for (int i = 0; i < obstacleCount; i++) {
            if (altStatus[i] != 1) {
                // enemyScore counts up from a negative value; the flag clears once it reaches 0,
                // and while it is set, kind 4 does no damage.
                if (enemyKilled[i]) {
                    enemyScore[i] += elapsed;
                    if (enemyScore[i] >= 0) {
                        enemyKilled[i] = false;
                    }
                }

                switch (altKind[i]) {
                    case 0: {
                        // A negative enemyPushDir freezes this sprite's animation.
                        if (enemyPushDir[i] > -1) {
                            spriteTimers[i] += elapsed;

                            if (spriteTimers[i] > 1000) {
                                spriteTimers[i] = 0;
                                hitCount[i]++;

                                // Setting the timer to -1000 makes the next-to-last step last 2000
                                // ms instead of 1000 before the count wraps to 0.
                                if (hitCount[i] == hitLimit[i] - 1) {
                                    spriteTimers[i] = -1000;
                                } else if (hitCount[i] >= hitLimit[i]) {
                                    hitCount[i] = 0;
                                }
                            }
                        }
                        break;
                    }

                    case 1: {
                        spriteTimers[i] += elapsed;

                        if (spriteTimers[i] > 200) {
                            spriteTimers[i] = 0;
                            hitCount[i]++;

                            if (hitCount[i] >= 4) {
                                hitCount[i] = 0;
                            }
                        }

                        if (enemyFacingSide[i] == 0) {
                            // In 16.16 units a step moves elapsed * 960. For example, 50 ms moves
                            // 48000 units, about 0.73 pixels.
                            obstacleX[i] -= (elapsed << 4) * 60;
                        } else {
                            obstacleX[i] += (elapsed << 4) * 60;
                        }

                        // The right edge is (scrollX + 1) * 18 pixels. Sprites leaving either side
                        // reappear one tile beyond the opposite side.
                        if (obstacleX[i] >> 16 > (scrollX + 1) * 18) {
                            obstacleX[i] = -18 << 16;
                        } else if (obstacleX[i] >> 16 < -18) {
                            obstacleX[i] = ((scrollX + 1) * 18) << 16;
                        }
                        break;
                    }

                    case 2: {
                        if (enemyFacingSide[i] == 0) {
                            obstacleX[i] -= (elapsed << 4) * enemyPushDir[i];

                            // Kind 2 uses its own width plus a 36-pixel margin, so the sprite is
                            // fully off screen before it wraps.
                            if ((obstacleX[i] >> 16) + obstacleWidth[i] < -18 * 2) {
                                obstacleX[i] = ((scrollX + 1) * 18) << 16;
                            }
                        } else {
                            obstacleX[i] += (elapsed << 4) * enemyPushDir[i];

                            if (obstacleX[i] >> 16 > (scrollX + 1) * 18) {
                                obstacleX[i] = -(18 * 2 + obstacleWidth[i]) << 16;
                            }
                        }
                        break;
                    }

                    // hitCount walks by the facing value (+1 or -1) every 50 ms and bounces
                    // between 0 and 20. The negative timer holds it 2000 ms at 0 and 1000 ms at 20
                    // before it moves again.
                    case 4: {
                        spriteTimers[i] += elapsed;

                        if (spriteTimers[i] > 50) {
                            hitLimit[i] = (byte) GameScreen.randomRange(-1, -2);
                            spriteTimers[i] = 0;
                            hitCount[i] += enemyFacingSide[i];

                            if (hitCount[i] < 0 || hitCount[i] >= 20) {
                                enemyFacingSide[i] *= -1;

                                if (hitCount[i] < 0) {
                                    hitCount[i] = 0;
                                    spriteTimers[i] = -2000;
                                } else {
                                    hitCount[i] = 20;
                                    spriteTimers[i] = -1000;
                                }
                            }
                        }

                        // The sprite only moves while hitCount is between 5 and 12 inclusive.
                        if (hitCount[i] < 13 && hitCount[i] > 4) {
                            if (enemyFacingSide[i] == -1) {
                                obstacleX[i] -= (elapsed << 4) * enemyPushDir[i];
                            } else {
                                obstacleX[i] += (elapsed << 4) * enemyPushDir[i];
                            }
                        }

                        // The hit width grows with hitCount: for example, hitCount 3 gives three
                        // times the value at index 2 of frame 311's entry, plus 1.
                        int a2 = (hitCount[i] * ResourceCache.frames[311][2]) + 1;

                        if (GameScreen.isWithinBox(playerX2, baseY, obstacleX[i] >> 16, obstacleY[i] >> 16, a2, obstacleHeight[i]) &&
                                !enemyKilled[i] && hitCount[i] > 1) {
                            damagePlayer(5);
                        }
                        break;
                    }
                }

            }
        }
    }

    private static void advanceProjectiles(int elapsed) {
        for (int i = 0; i < groupCount2; i++) {
            if (projectileActive[i]) {
                // Pickups of kinds 0 and 1 stay waiting as long as the player stands in their box,
                // so touching one fires it only once until the player leaves.
                if ((projectileKinds[i] == 0 || projectileKinds[i] == 1) &&
                        projectileWaiting[i]) {
                    if (GameScreen.
                            isWithinBox(playerX2, baseY, mapDeltaX[i] >> 16, mapDeltaY[i] >> 16, projectileW[i], projectileH[i])) {
                        continue;
                    } else {
                        projectileWaiting[i] = false;
                        projectileTimers[i] = 0;
                        projectileStep[i] = 0;
                    }
                }

                if (projectileWaiting[i]) {
                    projectileTimers[i] += elapsed;

                    // Other waiting kinds count 12 steps of just over 83 ms, about one second,
                    // before they become live again.
                    if (projectileTimers[i] > 83) {
                        projectileTimers[i] = 0;
                        projectileStep[i]++;

                        if (projectileStep[i] >= 12) {
                            projectileStep[i] = 0;
                            projectileWaiting[i] = false;
                        }
                    }
                    return;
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
                            // Hit tests use half the stored width and height.
                            if (GameScreen.
                                    isWithinBox(playerX2, baseY, mapDeltaX[i] >> 16, mapDeltaY[i] >> 16, projectileW[i] >> 1, projectileH[i] >> 1)) {
                                if (projectileKinds[i] == 5) {
                                    damagePlayer(2);
                                    // Kind 5 damages the player and then waits, so it cannot hit
                                    // again on the next frame.
                                    projectileWaiting[i] = true;
                                } else {
                                    applyItemEffect(-1, i);
                                }
                            }
                        }

                        if ((projectileMasks[i] & 0x2) != 0) {
                            if (GameScreen.
                                    isWithinBox(playerX, carPixelY, mapDeltaX[i] >> 16, mapDeltaY[i] >> 16, projectileW[i] >> 1, projectileH[i] >> 1)) {
                                applyItemEffect(-1, i);
                            }
                        }

                        if ((projectileMasks[i] & 0x4) != 0) {
                            // Slot 0 is skipped, and so are enemies without energy or with subtype
                            // 2.
                            for (int j = 1; j < enemyCount; j++) {
                                if (enemyEnergy[j] > 0 &&
                                        enemySubtype[j] != 2 && GameScreen.
                                        isWithinBox(enemyX[j] >> 16, enemyY[j] >> 16, mapDeltaX[i] >> 16, mapDeltaY[i] >> 16, projectileW[i] >> 1, projectileH[i] >> 1)) {
                                    applyItemEffect(j, i);
                                }
                            }

                        }

                        // Item and bullet hits only happen when difficulty2 is 2. Each call clears
                        // at most one of the 16 slots.
                        if (difficulty2 == 2) {
                            if ((projectileMasks[i] & 0x8) != 0) {
                                for (byte b = 0; b < 16; b++) {
                                    if (ammoStock[b] == 1 &&
                                            GameScreen.
                                                    isWithinBox(itemX[b] >> 16, itemY[b] >> 16, mapDeltaX[i] >> 16, mapDeltaY[i] >> 16, projectileW[i] >> 1, projectileH[i] >> 1)) {
                                        ammoStock[b] = 0;
                                        applyItemEffect(b, i);
                                        break;
                                    }
                                }
                            }

                            if ((projectileMasks[i] & 0x10) != 0) {
                                for (byte b = 0; b < 16; b++) {
                                    if (bulletTimer[b] == 1) {
                                        if (GameScreen.
                                                isWithinBox(altX[b] >> 16, altY[b] >> 16, mapDeltaX[i] >> 16, mapDeltaY[i] >> 16, projectileW[i] >> 1, projectileH[i] >> 1)) {
                                            bulletTimer[b] = 0;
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

    public static final void allocateTiles(int count) {
        if (difficulty2 == 2) {
            // Outside difficulty2 2, eight slots are added after the count, and extraRows keeps
            // the count, which is the index of the first added slot.
            enemyCount = (short) count;
        } else {
            enemyCount = (short) (count + 8);
            extraRows = (short) count;
        }

        enemyKind = new byte[enemyCount];
        enemySubtype = new byte[enemyCount];
        entityPhases = new byte[enemyCount];
        enemyFlashTimer = new short[enemyCount];
        enemyTarget = new byte[enemyCount];
        entityVisible = new boolean[enemyCount];
        enemyHealth = new int[enemyCount];
        baseSpeed2 = new int[enemyCount];
        enemyX = new int[enemyCount];
        enemyY = new int[enemyCount];
        enemyVelX = new int[enemyCount];
        enemyVelY = new int[enemyCount];
        entityAccel = new int[enemyCount];
        entityStartX = new int[enemyCount];
        enemyEnergy = new short[enemyCount];
        enemyStartEnergy = new short[enemyCount];
        enemyHitTimer = new int[enemyCount];
        enemyFlags = new byte[enemyCount];
        enemyAnim = new byte[enemyCount];
        entityScore = new int[enemyCount];
        entityLayer = new byte[enemyCount];
        entityTeam = new byte[enemyCount];
        enemyDropMask = new byte[enemyCount];
        enemyOwner = new byte[enemyCount];
        // Inner rows stay null until each slot is filled.
        entityPaths = new int[enemyCount][];
        entityFrames = new int[enemyCount][];
        enemyLockId = new byte[enemyCount];
        enemyGroup = new byte[enemyCount];
        attrBuffer = new byte[enemyCount][];
        attrValues = new int[enemyCount][];
        attrTemp1 = new int[enemyCount][];
        attrTemp2 = new int[enemyCount][];
        attrTemp3 = new int[enemyCount][];
        attrTemp4 = new int[enemyCount][];
        entityMask = new byte[enemyCount];
    }

    public static final void allocateProjectiles(int count) {
        groupCount2 = count;
        projectileKinds = new byte[groupCount2];
        projectileActive = new boolean[groupCount2];
        projectileLive = new boolean[groupCount2];
        projectileWaiting = new boolean[groupCount2];
        projectileLife = new byte[groupCount2];
        projectileMasks = new byte[groupCount2];
        mapDeltaX = new int[groupCount2];
        mapDeltaY = new int[groupCount2];
        projectileW = new short[groupCount2];
        projectileH = new short[groupCount2];
        groupData = new byte[groupCount2][3];
        projectileTimers = new int[groupCount2];
        projectileStep = new byte[groupCount2];
    }

    /**
     * flags become the collision mask read by advanceProjectiles (0x1 player, 0x2 car, 0x4
     * enemies, 0x8 items, 0x10 bullets). mask becomes the number of effects allowed before the
     * slot turns inactive.
     */
    public static final void addProjectile(byte kind, int x, int y, int w, int h, byte[] data, int flags, int mask) {
        mapDeltaX[bossPhase] = x;
        mapDeltaY[bossPhase] = y;
        projectileKinds[bossPhase] = kind;
        projectileW[bossPhase] = (short) w;
        projectileH[bossPhase] = (short) h;
        projectileMasks[bossPhase] = (byte) flags;
        projectileLife[bossPhase] = (byte) mask;

        // The payload is copied into a fresh array of the caller's length, replacing the 3-byte
        // row made by allocateProjectiles, so the caller may reuse its buffer.
        groupData[bossPhase] = new byte[data.length];
        System.arraycopy(data, 0, groupData[bossPhase], 0, data.length);

        projectileActive[bossPhase] = true;
        projectileWaiting[bossPhase] = false;
        projectileLive[bossPhase] = true;
        bossPhase++;

        // The write cursor wraps to projectileBase, not 0, so slots below projectileBase are
        // filled once and then never overwritten. Callers must keep bossPhase and projectileBase
        // below groupCount2.
        if (bossPhase >= groupCount2) {
            bossPhase = projectileBase;
        }
    }

    /**
     * Three extra slots are reserved at the end for kind-8 sprites; spriteFreeSlot starts at the
     * first of them.
     */
    public static final void allocateSprites(int count) {
        obstacleCount = (short) (count + 3);
        spriteFreeSlot = (short) (obstacleCount - 3);
        altKind = new byte[obstacleCount];
        altStatus = new byte[obstacleCount];
        spriteTimers = new int[obstacleCount];
        hitCount = new byte[obstacleCount];
        obstacleX = new int[obstacleCount];
        obstacleY = new int[obstacleCount];
        enemyPushDir = new int[obstacleCount];
        enemyFacingSide = new byte[obstacleCount];
        hitLimit = new byte[obstacleCount];
        enemyKilled = new boolean[obstacleCount];
        enemyScore = new int[obstacleCount];
        obstacleWidth = new int[obstacleCount];
        obstacleHeight = new int[obstacleCount];

        // Status 1 marks a free slot, which advanceSprites skips, so nothing runs until
        // spawnSprite writes another status.
        for (int i = 0; i < obstacleCount; i++) {
            altStatus[i] = 1;
        }
    }

    public static final void spawnSprite(byte kind, int x, int y, byte facing, int width, int height,
                                         byte initFlag, byte flags, int speed, byte hits) {
        short slot = bombCount;

        // Kind 9 becomes kind 8 in one of the last three slots, unless a kind-8 sprite
        // already stands on the same tile; then only an effect is spawned.
        if (kind == 9) {
            for (byte idx = 0; idx < obstacleCount; idx++) {
                if (altKind[idx] == 8) {
                    // Dividing the pixel position by 18 gives the tile, so "same tile" means the
                    // same 18x18 cell, not the same position.
                    if ((obstacleX[idx] >> 16) / 18 == (x >> 16) / 18
                            && (obstacleY[idx] >> 16) / 18 == (y >> 16) / 18) {
                        // "<< 15" adds half of that frame value in 16.16 fixed point, because a
                        // whole pixel is "<< 16".
                        spawnBurst(2, x, y + (ResourceCache.frames[331][3] << 15), 2, 4, 10, 5, 200);
                        spawnEffect(x >> 16, y >> 16, (byte) 0, 2, (byte) 2);
                        return;
                    }
                }
            }

            slot = spriteFreeSlot;
            kind = 8;
        }

        altKind[slot] = kind;
        obstacleX[slot] = x;
        obstacleY[slot] = y;
        enemyFacingSide[slot] = facing;
        obstacleWidth[slot] = width;
        obstacleHeight[slot] = height;
        altStatus[slot] = initFlag;
        hitCount[slot] = flags;
        enemyPushDir[slot] = speed;
        hitLimit[slot] = hits;

        // Two ring cursors share the array. Kind-8 sprites cycle through the last three slots;
        // every other kind cycles from bombCount up to obstacleCount - 4, then wraps back to
        // spriteBase.
        if (kind == 8) {
            spriteFreeSlot++;
            if (spriteFreeSlot >= obstacleCount) {
                spriteFreeSlot = (short) (obstacleCount - 3);
            }
        } else {
            bombCount++;

            if (bombCount >= obstacleCount - 3) {
                bombCount = spriteBase;
            }
        }
    }

    private static void applyItemEffect(int target, int index) {
        switch (projectileKinds[index]) {
            case 0: {
                byte tmp = controlType;
                // Swapping stores the previous control type in the pickup, so touching it again
                // swaps back.
                controlType = groupData[index][0];
                groupData[index][0] = tmp;
                projectileWaiting[index] = true;
                projectileTimers[index] = 0;
                projectileStep[index] = 0;
                needsRedraw = true;
                gameOver = true;
                spawnBurst(2, mapDeltaX[index], mapDeltaY[index], 8, 10, 9, 9, 1000);
                break;
            }

            case 1: {
                byte tmp = defaultMode;
                defaultMode = groupData[index][0];
                // collectedFlags is a byte, so only modes 0–7 keep their bit. The screen event
                // fires once for each mode first collected.
                if ((collectedFlags & 1 << defaultMode) == 0) {
                    collectedFlags |= 1 << defaultMode;
                    GameScreen.handleScreenEvent(49 + defaultMode, null);
                }
                groupData[index][0] = tmp;
                projectileWaiting[index] = true;
                projectileTimers[index] = 0;
                projectileStep[index] = 0;
                needsRedraw = true;
                gameOver = true;
                spawnBurst(2, mapDeltaX[index], mapDeltaY[index], 8, 10, 9, 9, 1500);

                // All 16 bullet slots switch to the new mode at once.
                for (byte b = 0; b < 16; b++) {
                    bulletType[b] = defaultMode;
                    bulletTimer[b] = 3;
                }
                break;
            }

            case 2: {
                dashCharge = groupData[index][0];
                break;
            }

            case 3: {
                hasPower = groupData[index][0];
                break;
            }

            case 5: {
                // The kind of enemy slot 0 selects the rule.
                switch (enemyKind[0]) {
                    case 28: {
                        // Byte 0 is the required enemy kind, byte 1 the energy change (negative
                        // damages), and byte 2 the slot of the enemy that takes it.
                        if (groupData[index][0] == enemyKind[target] && (enemyDropMask[target] & activeMask) != 0) {
                            byte b2 = groupData[index][2];
                            enemyEnergy[b2] += groupData[index][1];
                            spawnBurst(0, enemyX[target], enemyY[target], 8, 10, 9, 9, 1500);
                            releaseSlot(target, true, true);

                            if (enemyEnergy[b2] <= 0) {
                                enemySubtype[b2] = 2;
                                // gameState 6 is the value handleLevelEnd checks to advance the
                                // level.
                                gameState = 6;
                            } else {
                                // This relies on enemyKind[b2] being at least 28 and within the
                                // animSequences table.
                                lastDirection = (byte) GameScreen.randomRange(0, animSequences[enemyKind[b2] - 28].length - 1);
                                entityPhases[b2] = 3;
                                enemyFlashTimer[b2] = 3000;
                            }
                        }
                        break;
                    }

                    case 29:
                    case 30:
                    case 31: {
                        // Here target indexes the item arrays, not the enemy arrays. Byte 1 must
                        // match slot 0's phase and byte 0 the item's type.
                        if (entityPhases[0] == groupData[index][1] &&
                                enemyType[target] == groupData[index][0]) {
                            spawnEffect(itemX[target] >> 16, itemY[target] >> 16, (byte) 0, 2, (byte) 3);
                            enemyEnergy[0]--;
                            projectileWaiting[index] = true;

                            if (enemyKind[0] == 29) {
                                lastDirection = 3;
                                enemyFlashTimer[0] = 0;
                            }
                            spawnBurst(0, itemX[target], itemY[target], 8, 10, 9, 9, 1500);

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
                curSection = 4;
                pendingCount = groupData[index][0];

                // Byte 1 is read unsigned, so the first slot can be 0–255. The slots are placed at
                // the top edge of the view in world pixels.
                for (byte b = 0; b < pendingCount; b++) {
                    int slot = GameScreen.unsignedByte(groupData[index][1]) + b;
                    enemySubtype[slot] = 1;
                    enemyY[slot] = (cameraPos[1] - (viewHeight >> 1)) << 16;
                    initSlot(slot);
                }

                break;
            }
        }

        // Every call counts against the life, even when the case above changed nothing. A life of
        // 0 or below never counts down, so such a slot stays active for good.
        if (projectileLife[index] > 0) {
            projectileLife[index]--;

            if (projectileLife[index] == 0) {
                projectileActive[index] = false;
            }
        }
    }

    private static void goToNextLevel() {
        // The first call shows the result screen (event 78 instead for difficulty2 3). A later
        // call unlocks the next level and hands control on through event 24.
        if (!hasNextLevel) {
            SoundManager.stopAll();
            SoundManager.play(49, 1);
            hasNextLevel = true;
            if (difficulty2 == 3) {
                GameScreen.handleScreenEvent(78, null);
                return;
            }
            GameScreen.coins = enemiesKilled;
            GameScreen.addWeightedScore((byte) 2, 1);
            GameScreen.saveScoreIfBetter(currentLevel);
            // Tile data is dropped and collection requested before the result screen is built.
            GameScreen.tileData = null;
            System.gc();
            GameScreen.handleScreenEvent(55, null);
        } else {
            // The next level is unlocked only when the current level is the highest reached.
            if (currentLevel == GameScreen.instance.rangeStart) {
                GameScreen.instance.rangeStart++;
            }

            GameController.handleEvent(24, null);
        }
    }

    public static final void resetGameFlags() {
        directionFlags = 0;
        needsRedraw = true;
        isFalling = true;
    }

    public final void handleLevelEnd() {
        // gameState is reset to 0 whether or not the level advanced.
        if (gameState == 6) {
            goToNextLevel();
            gameState = 0;
        } else {
            gameState = 0;
        }
    }

    public final void invalidate() {
        directionFlags = 0;
        isFalling = true;
    }

    public static final boolean isPassable(int x, int y, byte kind) {
        boolean flag = true;
        // Rows wrap vertically through the modulo, but columns do not. A negative y stays negative
        // and is treated as out of the map.
        int i = y % mapHeight;

        // Anything outside the map counts as passable for every kind.
        if (x < 0 || i < 0 || x >= mapWidth || i >= mapHeight) {
            return flag;
        }

        // headerData maps a tile index to its class. Kind 0 passes classes 1, 2 and 3, kind 2
        // passes 1 and 3, kind 1 passes only 3, and any other kind passes nothing.
        byte b = headerData[tileIndices[i * mapWidth + x]];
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

    /**
     * The view is 132 pixels wide, and margin widens the box on every side.
     */
    public static final boolean isInsideBounds(int x, int y, int margin) {
        if (x <= 132 + margin && x >= -margin && y <= viewHeight + 0 + margin && y >= -margin) {
            return true;
        }

        return false;
    }

    public static final boolean updateCamera(int tick) {
        // Entries 2 and 3 keep the previous position, so the result reports whether the camera
        // moved.
        cameraPos[2] = cameraPos[0];
        cameraPos[3] = cameraPos[1];

        // The camera centre stays 66 pixels, half the view, from both ends of the map. For
        // example, scrollX 20 gives 360 pixels, so the centre stays between 66 and 294.
        if (playerX2 <= 66) {
            cameraPos[0] = 66;
        } else if (playerX2 >= scrollX * 18 - 66) {
            cameraPos[0] = scrollX * 18 - 66;
        } else {
            cameraPos[0] = playerX2;
        }

        switch (difficulty2) {
            case 0:
            case 1: {
                if (carPixelY <= (viewHeight >> 1) + 18) {
                    cameraPos[1] = viewHeight >> 1;
                } else if (carPixelY >= (frameCount << 1) * 18 - (viewHeight >> 1) + 18) {
                    cameraPos[1] = (frameCount << 1) * 18 - (viewHeight >> 1);
                } else {
                    cameraPos[1] = carPixelY - 18;
                }
                break;
            }
            case 2: {
                // Once the camera reaches the top, following stops for good, except on level 12.
                if (autoScrollX) {
                    if (baseY <= viewHeight >> 1) {
                        cameraPos[1] = viewHeight >> 1;
                        if (currentLevel != 12) {
                            autoScrollX = false;
                        }
                    } else if (baseY >= (frameCount << 1) * 18 - (viewHeight >> 1)) {
                        cameraPos[1] = (frameCount << 1) * 18 - (viewHeight >> 1);
                    } else {
                        cameraPos[1] = baseY;
                    }
                } else {
                    cameraPos[1] = viewHeight >> 1;
                }
                break;
            }

            case 3: {
                // Difficulty2 3 clamps only at the bottom, never at the top.
                if (carPixelY >= (frameCount << 1) * 18 - (viewHeight >> 1)) {
                    cameraPos[1] = (frameCount << 1) * 18 - (viewHeight >> 1);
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
            // Maps a world position to a screen position. For example, a point at the camera's x
            // lands at screen x 66.
            return pos - cameraPos[1] + (viewHeight >> 1) + 0;
        } else {
            return pos - cameraPos[0] + 66 + 0;
        }
    }
}
