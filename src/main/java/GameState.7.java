import javax.microedition.lcdui.Graphics;

public final class GameState extends Widget
{

    public static final int ENEMY_FLAG;
    public static final int viewHeight;
    private static TiledBackground hud;
    public static int[] cameraPos;
    public static int directionFlags;
    public static boolean paused;
    public static boolean dirty;
    public static boolean needsRedraw;
    public static boolean isFalling;
    public static int[] tileIndices;
    public static int scrollX;
    public static int frameCount;
    public static byte mapWidth;
    public static int mapHeight;
    public static byte difficulty2;
    public static int coinCount;
    public static int playerX2;
    public static int baseY;
    public static int baseX;
    public static int fixedY;
    public static int dataIndex;
    public static int speedLevel;
    public static byte explosionType;
    public static byte hitCooldown;
    public static byte ammo;
    private static boolean autoScrollX;
    public static byte comboCount;
    private static int deathTimer;
    public static boolean bossAlive;
    public static boolean active;
    public static boolean gameOver;
    public static byte controlType;
    public static byte defaultMode;
    public static byte energy;
    public static byte phase;
    private static int phaseTimer;
    public static byte hasPower;
    public static int score;
    private static int shieldTimer;
    public static int timeLeft;
    public static byte[] enemyType;
    public static byte[] ammoStock;
    private static int[] enemyTimer;
    public static byte[] bulletType;
    public static int[] bulletTimer;
    public static int[] bulletAmmo;
    public static byte gameState;
    public static boolean exitQueued;
    public static byte difficultyDivisor;
    public static int elapsedTicks;
    public static byte currentLevel;
    public static int lastTick;
    public static byte layerCount;
    public static byte[] layerSizes;
    public static byte[][] layerData;
    public static int[][] layerTimings;
    public static byte lastDirection;
    public static short[] frameDurations;
    public static short[] blockedTiles;
    public static short enemyCount;
    public static byte[] enemyKind;
    public static byte[] enemySubtype;
    public static byte[] enemyTarget;
    public static int[] enemyHealth;
    public static int[] baseSpeed2;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyVelX;
    public static int[] enemyVelY;
    public static short[] enemyStartEnergy;
    public static short[] enemyEnergy;
    public static byte[] enemyFlags;
    public static byte[] enemyAnim;
    public static byte[] entityTeam;
    public static byte[] enemyDropMask;
    public static byte[] enemyLockId;
    public static byte[] enemyOwner;
    public static byte[] enemyGroup;
    public static byte[][] attrBuffer;
    public static int[][] attrValues;
    public static int[][] attrTemp1;
    public static int[][] attrTemp2;
    public static int[][] attrTemp3;
    public static int[][] attrTemp4;
    public static int HIT_MASK;
    private static int projectileX[];
    private static byte projectileType[];
    private static short projectileEnergy[];
    private static int projectileVx[];
    private static int projectileVy[];
    public static int groupCount;
    public static byte groupAlive[][];
    public static int groupMapX[][];
    public static int groupMapY[][];
    public static int bonusAngleTicks;
    private static int animTimer;
    public static int carScrollY;
    private static boolean isBossLevel;
    private static final short difficultyTable[];
    public static int targetKills;
    public static int enemiesKilled;
    public static byte curSection;
    private static byte moveDir;
    public static byte aimMode;
    private static byte jumpPhase;
    public static int playerX;
    public static int carPixelY;
    private static int carX;
    public static int carY;
    private static int lastTileX;
    private static int lastTileY;
    private static int comboTimer;
    private static int comboLevel;
    public static int blinkMode;
    public static int cannonCount;
    public static byte dashCharge;
    public static int bulletsFired;
    public static int scoreMultiplier;
    public static int bombCount2;
    public static short scoreDigits[];
    private static short extraRows;
    public static byte bossPhase;
    public static byte bombCount;

// Applies the expanding blast radius (bombCount2 >> 8) to objects near the player.
private static void updateProximity(boolean flag)
{
    for (int i = 0; i < enemyCount; i++)
    {
        if (enemyGroup[i] > -1 && attrBuffer[i] != null)
        {
            for (byte byte1 = 0; byte1 < attrBuffer[i].length; byte1++)
            {
                // Only entries marked 1 are cleared by the blast. attrTemp1 and attrTemp2 hold
                // their 16.16 positions.
                if (attrBuffer[i][byte1] != 1)
                {
                    continue;
                }
                int k = distanceToPlayer(attrTemp1[i][byte1], attrTemp2[i][byte1]);
                // Objects still inside the radius are hit again on every tick while the blast
                // grows.
                if (k <= bombCount2 >> 8)
                {
                    attrBuffer[i][byte1] = 0;
                }
            }

        }
        int j;
        // Only kinds 7, 3, 6, 4 and 8 are affected by the blast. Other kinds are skipped even when
        // in range.
        if (enemyKind[i] == 7 || enemyKind[i] == 3 || enemyKind[i] == 6 || enemyKind[i] == 4 || enemyKind[i] == 8)
        {
            j = distanceToPlayer(enemyX[i], enemyY[i]);
            if (j <= bombCount2 >> 8)
            {
                // While the blast grows (flag true), only objects with 5 or less energy are
                // released. On the final pass, objects above 5 lose 5 energy instead.
                if (flag)
                {
                    if (enemyEnergy[i] <= 5)
                    {
                        releaseSlot(i, true, true);
                        spawnEffect(0, enemyX[i], enemyY[i], 8, 10, 10, 10, 2000);
                    }
                } else
                if (enemyEnergy[i] > 5)
                {
                    enemyEnergy[i] -= 5;
                    spawnEffect(1, enemyX[i], enemyY[i], 2, 5, 5, 5, 1000);
                }
            }
        }
    }

    for (int i = 0; i < groupCount; i++)
    {
        for (byte byte2 = 0; byte2 < GameWorld.slotCounts[currentLevel]; byte2++)
        {
            if (groupAlive[i][byte2] != 0)
            {
                int l = distanceToPlayer(groupMapX[i][byte2], groupMapY[i][byte2]);
                if (l <= bombCount2 >> 8)
                {
                    groupAlive[i][byte2] = 0;
                }
            }
        }

    }

}

    // Pixel distance from the player to a 16.16 fixed-point position.
    private static int distanceToPlayer(int x, int y)
{
    int dx = Math.abs((baseX >> 16) - (x >> 16));
    int dy = Math.abs((fixedY >> 16) - (y >> 16));
    return GameWorld.isqrt(dx * dx + dy * dy);
}

    private static void updateGame(int deltaTime)
{
    if (paused)
    {
        // The timer is cleared while phase is 0, so the first step happens on the first paused
        // tick. After that, phase rises and energy falls every 200 ms until energy reaches 1.
        if (phase == 0)
        {
            phaseTimer = 0;
        }
        active = false;
        phaseTimer -= deltaTime;
        if (phaseTimer <= 0)
        {
            if (energy > 1)
            {
                phase++;
                energy--;
            } else
            if (energy == 1 && phase == 0)
            {
                phase++;
            }
            needsRedraw = true;
            phaseTimer = 200;
        }
    } else
    if (phase > 0)
    {
        phaseTimer -= deltaTime;
        if (phaseTimer <= 0)
        {
            phaseTimer = 400;
            phase--;
        }
    }
    if (dirty)
    {
        bombCount2 += (deltaTime << 4) * 3;
        // bombCount2 is the blast radius in pixels scaled by 256, and it grows by 48 per
        // millisecond. The blast stops at lastTick * energy / 20 pixels. With a diagonal of 220
        // and energy 10 the limit is 2816 * 10 = 28160, a radius of 110 pixels (half the
        // diagonal).
        if (bombCount2 >= (lastTick << 8) / 20 * energy)
        {
            dirty = false;
            bombCount2 = 0;
            energy = 1;
            needsRedraw = true;
            // The last pass runs with flag false, and the return skips the slot and bullet updates
            // for this tick.
            updateProximity(false);
            return;
        }
        updateProximity(true);
    }
    if (gameOver)
    {
        // gameOver clears itself after 2000 ms of accumulated time.
        shieldTimer += deltaTime;
        if (shieldTimer > 2000)
        {
            shieldTimer = 0;
            gameOver = false;
        }
    }
    byte slot = 0;
    do
    {
        if (slot >= 16)
        {
            break;
        }
        // ammoStock is a per-slot state. State 3 waits 1000 ms, then the slot restarts in state 0
        // with the current controlType.
        if (ammoStock[slot] == 3)
        {
            enemyTimer[slot] += deltaTime;
            if (enemyTimer[slot] > 1000)
            {
                enemyTimer[slot] = 0;
                enemyType[slot] = controlType;
                ammoStock[slot] = 0;
            }
        } else
        if (ammoStock[slot] == 1 && (enemyType[slot] != 3 || enemyType[slot] == 3 && slot % 2 == 0))
        {
            updateTargets(deltaTime, slot);
        }
        // Slots above the limit for their type are parked in state 3. The limit itself still runs,
        // because the comparison is > here but >= in the bullet loop.
        if (slot > GameWorld.scratchBytesB[enemyType[slot]])
        {
            ammoStock[slot] = 3;
        } else
        {
            switch (enemyType[slot])
            {
            case 0:
                updateKindF(deltaTime, slot);
                break;

            case 3:
            case 4:
            case 1:
                if (ammoStock[slot] == 0)
                {
                    enemyTimer[slot] += deltaTime;
                    // In state 0 the slot waits for the per-type delay. It then becomes 2 only
                    // while active and not gameOver, or 3 if gameOver. Otherwise it stays in 0
                    // with its timer restarted.
                    if (enemyTimer[slot] > GameWorld.scratchBytesA[enemyType[slot]])
                    {
                        enemyTimer[slot] = 0;
                        if (active && !gameOver)
                        {
                            ammoStock[slot] = 2;
                            enemyType[slot] = controlType;
                        } else
                        if (gameOver)
                        {
                            ammoStock[slot] = 3;
                        }
                    }
                }
                if (enemyType[slot] == 4)
                {
                    updateKindH(deltaTime, slot);
                } else
                if (enemyType[slot] == 3)
                {
                    updateKindD(deltaTime, slot);
                } else
                {
                    updateKindG(deltaTime, slot);
                }
                break;

            case 2:
                updateKindE(deltaTime, slot);
                break;
            }
        }
        slot++;
    } while (true);
    byte byte1 = 0;
    do
    {
        if (byte1 >= 16)
        {
            break;
        }
        // bulletTimer is used as the slot state here, with the same 1000 ms recovery as the slot
        // loop above.
        if (bulletTimer[byte1] == 3)
        {
            bulletAmmo[byte1] += deltaTime;
            if (bulletAmmo[byte1] > 1000)
            {
                bulletAmmo[byte1] = 0;
                bulletType[byte1] = defaultMode;
                bulletTimer[byte1] = 0;
            }
        } else
        if (bulletTimer[byte1] == 1 && bulletType[byte1] != 2)
        {
            updateEnemies(deltaTime, byte1);
        }
        if (byte1 >= GameWorld.scratchBytesD[bulletType[byte1]])
        {
            bulletTimer[byte1] = 3;
        } else
        {
            switch (bulletType[byte1])
            {
            case 0:
                updateKindC(deltaTime, byte1);
                break;

            case 3:
                updateKindA(deltaTime, byte1);
                break;

            case 4:
                updateEnemyMotion(deltaTime, byte1);
                break;

            case 1:
                // Types 1 and 2 are updated from slot 0 only, so they behave as single shared
                // entities.
                if (byte1 == 0)
                {
                    updateEnemy(deltaTime, byte1);
                }
                break;

            case 2:
                if (byte1 == 0)
                {
                    updateKindB(deltaTime, byte1);
                }
                break;
            }
        }
        byte1++;
    } while (true);
}

    public final void paint(Graphics graphics)
{
    if (gameState == 0 || gameState == 1 || gameState == 6)
    {
        if (isFalling)
        {
            // isFalling is cleared once either a menu or a game screen is current.
            if (ScreenManager.getCurrent() instanceof MenuScreen)
            {
                isFalling = false;
                needsRedraw = true;
            } else
            {
                if (ScreenManager.getCurrent() instanceof GameState)
                {
                    isFalling = false;
                    needsRedraw = true;
                }
            }
        }
        graphics.setClip(0, 0, 132, viewHeight);
        hud.draw(graphics, cameraPos[0], cameraPos[1], 0, 0);
        GameWorld.drawPlayer(graphics, true);
        GameWorld.drawEnemies(graphics, true);
        GameWorld.drawObjects(graphics, true);
        GameWorld.drawSpecials(graphics, true);
        drawEntries(graphics, (byte)1);
        GameWorld.drawPickups(graphics);
        render(false, graphics);
        if (difficulty2 == 2)
        {
            if (enemyKind[0] == 31)
            {
                ResourceCache.drawFrame(cameraToScreen((scrollX >> 1) * 18, false), cameraToScreen(9, true), 155, graphics);
            }
        } else
        {
            if (difficulty2 == 0 || difficulty2 == 3)
            {
                GameWorld.drawTowers(graphics);
            }
            GameWorld.drawBullets(graphics);
        }
        GameWorld.drawFog(graphics);
        GameWorld.drawSpecials(graphics, false);
        // On level 3 the top object layer is drawn above the boss and enemies instead of below
        // them.
        if (currentLevel != 3)
        {
            GameWorld.drawObjects(graphics, false);
        }
        GameWorld.drawBoss(graphics);
        GameWorld.drawEnemies(graphics, false);
        if (currentLevel == 3)
        {
            GameWorld.drawObjects(graphics, false);
        }
        if (bonusAngleTicks < 0)
        {
            GameWorld.drawEntities(graphics);
            GameWorld.drawTurrets(graphics);
        }
        GameWorld.drawPlayer(graphics, false);
        GameWorld.drawScore(graphics);
        drawEntries(graphics, (byte)0);
        render(true, graphics);
        if (bonusAngleTicks > -1)
        {
            drawIndicators(playerX2, baseY + 9, graphics);
            // This gives one full turn every 1400 ticks, computed in 16.16. For example, 700 ticks
            // gives (700 << 16) / 1400 = 32768, and 32768 * 360 >> 16 = 180 degrees.
            int i = ((bonusAngleTicks << 16) / 1400 * 360 >> 16) % 360;
            ResourceCache.drawFrame(130 - (ResourceCache.frames[279][2] >> 1) + (GameWorld.sinDeg(i) >> 5), 5 + (GameWorld.cosDeg(i) >> 6), 357, graphics);
        }
        // With an odd view height, the top and bottom rows are painted black.
        if (viewHeight % 2 != 0)
        {
            graphics.setColor(0);
            graphics.drawLine(0, 0, 131, 0);
            graphics.drawLine(0, 0 + viewHeight - 1, 131, 0 + viewHeight - 1);
        }
        GameWorld.drawHud(graphics);
        if (difficulty2 == 3)
        {
            GameWorld.drawCursor(graphics);
        }
        if (GameWorld.messageShowing)
        {
            GameWorld.drawMessagePanel(graphics);
        } else
        {
            graphics.setClip(0, 0, Widget.screenWidth, Widget.screenHeight);
            if (ScreenManager.getCurrent() == this)
            {
                ResourceCache.drawFrame(2, Widget.screenHeight - 2 - ResourceCache.frames[103][3], 103, graphics);
            }
            if (elapsedTicks != -1)
            {
                GameWorld.drawLives(graphics);
                return;
            }
        }
    } else
    {
        GameWorld.drawBackground(graphics);
    }
}

    private static void updateTargetTime()
{
    if (GameWorld.difficulty < difficultyTable.length)
    {
        targetKills = difficultyTable[GameWorld.difficulty];
    } else
    {
        targetKills = difficultyTable[difficultyTable.length - 1];
        // Beyond the end of the table, each extra difficulty step adds 1000 to the last entry. For
        // example, with a table of length 5 and difficulty 6, the target is the last entry plus
        // 2000.
        targetKills += (GameWorld.difficulty - difficultyTable.length + 1) * 1000;
    }
}

    private static void updateScoreDigits()
{
    int remaining = GameWorld.score;
    for (int index = 0; index < scoreDigits.length; index++)
    {
        // Higher positions stop updating once the remaining score reaches 0. A score of 0 changes
        // nothing.
        if (remaining <= 0)
        {
            return;
        }
        // Digits are stored times 1000, and each call moves a digit one step toward the score's
        // digit, wrapping from 9 to 0 like an odometer. For example, 3000 becomes 4000 when the
        // target is 5.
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
    hud = new TiledBackground(132, viewHeight, 18, 18, tileIndices, mapWidth, mapHeight);
    // The camera is positioned before the map scrolls to it.
    updateCamera(0);
    hud.scrollTo(cameraPos[0], cameraPos[1]);
}

    public static final void releaseTileMap()
{
    hud = null;
}

    public final void startLevel(byte level)
{
    // The old map is dropped and the heap collected before the per-level arrays are allocated.
    hud = null;
    System.gc();
    projectileX = new int[2];
    projectileType = new byte[2];
    projectileEnergy = new short[2];
    projectileVx = new int[2];
    projectileVy = new int[2];
    initArrays();
    initObjects();
    createEmitters();
    if (difficulty2 == 2)
    {
        lastTileX = mapWidth >> 1;
        lastDirection = 0;
    } else
    if (difficulty2 == 1)
    {
        lastTileX = scrollX >> 1;
    } else
    {
        lastTileX = 3;
    }
    lastTileY = frameCount << 1;
    // Tile coordinates become pixel centres of 18-pixel tiles, for example tile 3 gives 63. They
    // are then shifted into 16.16 fixed point.
    playerX = lastTileX * 18 + 9;
    carPixelY = lastTileY * 18 + 9;
    carX = playerX << 16;
    carY = carPixelY << 16;
    aimMode = 0;
    jumpPhase = 0;
    dashCharge = 0;
    moveDir = 0;
    curSection = 1;
    comboTimer = 0;
    comboLevel = 0;
    bulletsFired = 0;
    scoreMultiplier = 0;
    bossPhase = 0;
    exitQueued = false;
    scoreDigits = new short[6];
    for (int scIndex = 0; scIndex < scoreDigits.length; scIndex++)
    {
        scoreDigits[scIndex] = 1000 * 0;
    }
    enemiesKilled = GameWorld.coins;
    // cannonCount is capped at 4, so blinkMode ranges from 4 to 8.
    cannonCount = GameWorld.difficulty > 4 ? 4 : GameWorld.difficulty;
    blinkMode = 3 + (cannonCount + 1);
    updateTargetTime();
    comboCount = 0;
    deathTimer = 0;
    dataIndex = scrollX >> 1;
    speedLevel = lastTileY;
    playerX2 = dataIndex * 18 + 9;
    baseY = speedLevel * 18 + 9;
    baseX = playerX2 << 16;
    fixedY = baseY << 16;
    explosionType = 4;
    hitCooldown = 5;
    ammo = 3;
    hasPower = 0;
    bossAlive = false;
    score = 0;
    phase = 0;
    carScrollY = 0;
    animTimer = -1000;
    bombCount = 0;
    paused = false;
    controlType = 3;
    defaultMode = 1;
    bombCount2 = 0;
    // 17424 is 132 squared, so lastTick is the screen diagonal in pixels for the 132-pixel-wide
    // view. For example, a height of 176 gives isqrt(30976 + 17424) = 220.
    lastTick = GameWorld.isqrt(Widget.screenHeight * Widget.screenHeight + 17424);
    for (byte slot = 0; slot < 16; slot++)
    {
        enemyType[slot] = controlType;
    }

    for (byte slot = 0; slot < 16; slot++)
    {
        bulletType[slot] = defaultMode;
    }

    energy = 10;
    phaseTimer = 0;
    needsRedraw = true;
    // pathIndices is sized to the longest run between consecutive rangeEnds, with the first value
    // counted as a run from 0, plus one.
    if (GameWorld.rangeEnds.length > 0)
    {
        int index = GameWorld.rangeEnds[0];
        for (byte slot = 1; slot < GameWorld.rangeEnds.length; slot++)
        {
            if (GameWorld.rangeEnds[slot] - GameWorld.rangeEnds[slot - 1] > index)
            {
                index = GameWorld.rangeEnds[slot] - GameWorld.rangeEnds[slot - 1];
            }
        }
        GameWorld.pathIndices = new short[index + 1];
    }
    GameWorld.generateLevel();
    // The generation tables are released once the level is built, to free memory.
    GameWorld.pathIndices = null;
    GameWorld.tileClass = null;
    GameWorld.rangeEnds = null;
    GameWorld.tileKind = null;
    GameWorld.tileFlag = null;
    GameWorld.rowType = null;
    GameWorld.rowChances = null;
    if (level == 5 || level == 11)
    {
        isBossLevel = true;
    } else
    {
        isBossLevel = false;
    }
    gameState = 0;
    // currentLevel is assigned only after generateLevel has run.
    currentLevel = level;
    System.gc();
}

    private static void spawnEnemy(byte kind, byte subtype, byte energyValue, byte health, int x, int y, int velX, 
            int velY)
    {
        enemyX[extraRows] = x;
        enemyY[extraRows] = y;
        enemyVelX[extraRows] = velX;
        enemyVelY[extraRows] = velY;
        enemyKind[extraRows] = kind;
        enemySubtype[extraRows] = subtype;
        switch (kind)
        {
        case 7:
            // Kind 7 ORs HIT_MASK into whatever mask the slot already held. Every other kind
            // clears the mask.
            enemyDropMask[extraRows] |= HIT_MASK;
            break;

        default:
            enemyDropMask[extraRows] = 0;
            break;
        }
        // Values of 0 and 1 are kept as they are. Larger ones are divided, for example 12 with a
        // divisor of 2 gives 6. Integer division can still reach 0 when the divisor exceeds the
        // value.
        enemyEnergy[extraRows] = (short)(energyValue > 1 ? energyValue / difficultyDivisor : energyValue);
        enemyStartEnergy[extraRows] = enemyEnergy[extraRows];
        enemyHealth[extraRows] = health;
        baseSpeed2[extraRows] = health;
        enemyTarget[extraRows] = -1;
        enemyGroup[extraRows] = -1;
        enemyLockId[extraRows] = -1;
        enemyAnim[extraRows] = 1;
        enemyFlags[extraRows] = 0;
        enemyOwner[extraRows] = -2;
        // Slots are used as a ring from 1 to enemyCount - 1, overwriting the oldest entry. Slot 0
        // is reserved for the layout set up in loadLevelLayout.
        extraRows++;
        if (extraRows >= enemyCount)
        {
            extraRows = 1;
        }
    }

    private static void loadLevelLayout(byte layout)
{
    // The count starts at 1 so that slot 0 stays reserved for the scripted layer.
    enemyCount = 1;
    autoScrollX = true;
    extraRows = 1;
    switch (layout)
    {
    case 28:
        blockedTiles = new short[2];
        frameDurations = new short[4];
        enemyCount += 20;
        break;

    case 29:
        blockedTiles = new short[2];
        frameDurations = new short[6];
        enemyCount += 16;
        break;

    case 30:
        allocateTiles(enemyCount);
        blockedTiles = new short[3];
        frameDurations = new short[4];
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
            // The timing rises by 750 every 6 entries. Entries 0 to 5 release at 750 and entries
            // 24 to 29 at 3750.
            if (index % 6 == 0)
            {
                timing += 750;
            }
            layerTimings[0][index] = timing;
        }
        enemyGroup[0] = 0;
        attrBuffer[0] = new byte[layerSizes[0]];
        attrValues[0] = new int[layerSizes[0]];
        attrTemp1[0] = new int[layerSizes[0]];
        attrTemp2[0] = new int[layerSizes[0]];
        attrTemp3[0] = new int[layerSizes[0]];
        attrTemp4[0] = new int[layerSizes[0]];
        // attrValues gets a copy, so consuming it leaves layerTimings intact for reuse.
        System.arraycopy(layerTimings[enemyGroup[0]], 0, attrValues[0], 0, attrValues[0].length);
        break;

    case 31:
        allocateTiles(enemyCount);
        blockedTiles = new short[2];
        frameDurations = new short[6];
        layerCount = 1;
        layerSizes = new byte[layerCount];
        layerData = new byte[layerCount][];
        layerTimings = new int[layerCount][];
        layerSizes[0] = 80;
        layerData[0] = new byte[layerSizes[0]];
        layerTimings[0] = new int[layerSizes[0]];
        enemyAnim[0] = 1;
        entityTeam[0] = 1;
        int timing2 = 0;
        for (byte index = 0; index < layerSizes[0]; index++)
        {
            layerData[0][index] = 8;
            // The timing rises by 200 every 3 entries. Entries 0 to 2 release at 200 and entries
            // 78 and 79 at 5400.
            if (index % 3 == 0)
            {
                timing2 += 200;
            }
            layerTimings[0][index] = timing2;
        }
        enemyGroup[0] = 0;
        attrBuffer[0] = new byte[layerSizes[0]];
        attrValues[0] = new int[layerSizes[0]];
        attrTemp1[0] = new int[layerSizes[0]];
        attrTemp2[0] = new int[layerSizes[0]];
        attrTemp3[0] = new int[layerSizes[0]];
        attrTemp4[0] = new int[layerSizes[0]];
        System.arraycopy(layerTimings[enemyGroup[0]], 0, attrValues[0], 0, attrValues[0].length);
        break;
    }
}
}
