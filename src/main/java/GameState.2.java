public final class GameState extends Widget {

	/*!
	====================================================================
	CONSTANTS
	====================================================================
	*/
	public static final int     OFFSET_X;

	/** Vertical offset (added together with one tile) for entities on type 0 blocks. */
	public static final int     OFFSET_Y;

	/*!
	====================================================================
	GLOBALS
	====================================================================
	*/
	public static int           scrollX;

	public static byte          mapWidth;

	public static byte          difficulty2;

	public static int coinCount;

	/** Aim target X, in pixels. */
	public static int 	originX;

	/** Aim target Y, in pixels. */
	public static int 	originY;

	/** Fixed-point (16.16) X that entity kind 30 moves relative to. */
	public static int 	targetX;

	/*!
	====================================================================
	BLOCK GLOBALS
	====================================================================
	*/
	/** The block flags. */
	public static boolean[]	blockFlags;

	/** The block types. */
	public static byte[]	blockTypes;

	public static byte[][] 	blockSolids;

	public static byte[][] 	blockOverlaps;

	/*!
	====================================================================
	ANIMATION GLOBALS
	====================================================================
	*/

	/** Attribute buffer sizes per layer. */
	public static byte[] 	layerSizes;
	public static int[][]   layerTimings;

	private static final byte[][] animSequences;

	/** Attack cooldown timer. */
	public static short 		animTimer2;
	
	/** Flag indicating if the animation timer has expired. */
	public static boolean   	timerExpired;
	
	/** Position in the current animation phase sequence. */
	public static byte			lastDirection;
	
	/** Duration of each animation phase. */
	public static short[]      	frameDurations;
	
	/** Tuning values: attack delays and movement direction. */
	public static short[]    	blockedTiles;

	/** Upper bound for the spawn index. */
	public static short 		enemyCount;
	public static byte[]    	   	enemyKind;
	public static byte[]	    enemySubtype;
	public static byte[] 	    entityPhases;
	public static byte[]    		   	enemyTarget;
	public static int[]       	enemyHealth;
    public static int[]    	    baseSpeed2;
	public static short[]     	   	enemyFlashTimer;
	
	public static int[] 	   	enemyX;
	public static int[] 	   	enemyY;

	public static int[] 		enemyVelX;
	public static int[] 		enemyVelY;

	public static short[]     	enemyStartEnergy;
	public static short[]     	enemyEnergy;
	
	/** Frame timer; advances enemyFlags once it exceeds the kind's speed. */
	public static int[] 	   	enemyHitTimer;

	public static byte[]  		enemyFlags;
	
	//animation id
	public static byte[]    	enemyAnim;

	public static int[]		entityScore;

	public static byte[]		entityTeam;
	
	/** Index into the block tables (-1 if not linked). */
	public static byte[]		enemyLockId;
	
	/** Number of respawns queued when the entity is initialized. */
	public static byte[]    			   	entityMask;

	/** Owner index (-1 if none). */
	public static byte[]			enemyOwner;

	public static int[][]     	entityPaths;
	public static int[][]     	entityFrames;
	
	/** Attribute layer index (-1 if none). */
	public static byte[]			enemyGroup;

	public static byte[][]  	attrBuffer;
	public static int[][] 	   	attrValues;
	public static int[][] 	   	attrTemp1;
	public static int[][] 	   	attrTemp2;
	public static int[][] 	   	attrTemp3;
	public static int[][] 	   	attrTemp4;

	private static byte queueHead;
	private static int[] 	projectileX;
	private static byte[]  projectileType;
	private static short[]                projectileSource;
	private static int[] 	projectileVx;
	private static int[] 	projectileVy;

	/** Linked target X. */
	private static int[]    laneOriginX;
	
	/** Linked target Y. */
	private static int[]    laneOriginY;
	
	public static byte[]    laneTypes;
	
	private static int[]    laneCounters;

	/** Current section of current act. */
	public static byte        curSection;

	/** Amount of content in the pending spawn queue (number of entries). */
	private static int       pendingCount;

    private static short          extraRows;

	/** Number of entries in groupData. */
	public static int groupCount2;

	public static int[] mapDeltaX;

	public static int[] mapDeltaY;

	/** Index into mapDeltaX and mapDeltaY. */
	public static int mapIndex;

	/** General purpose group data. */
	public static byte[][]        groupData;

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
	public static final void    updateSlot(int elapsed, int idx)
	{
		    int temp1 = 0;
		    int temp2 = 0;
		    int temp3 = 0;

		enemyHitTimer[idx] += (elapsed);

		// Without a speed table a frame lasts 100; without a range table the range is 1.
		if (enemyHitTimer[idx] > (GameScreen.speedTable != null ? GameScreen.speedTable[enemyKind[idx]] : 100))
		{
			enemyHitTimer[idx] = 0;
			enemyFlags[idx] += enemyAnim[idx];
			if (enemyFlags[idx] >= (GameScreen.rangeTable != null ? GameScreen.rangeTable[enemyKind[idx]] : 1) || enemyFlags[idx] < 0)
			{
				if (enemyKind[idx] == 28)
				{
					// Kind 28 plays its frames back and forth. With a range of 5 they go
					// 0,1,2,3,4,3,2,1,0,1. Other kinds wrap to 0.
					enemyAnim[idx] *= -1;
					if (enemyFlags[idx] < 0)
					{
						enemyFlags[idx] = 1;
					}
					else
					{
						enemyFlags[idx] = (byte) (GameScreen.rangeTable != null ? GameScreen.rangeTable[enemyKind[idx]] - 2 : 1);
					}

				}
				else
				{
					enemyFlags[idx] = 0;
				}
			}
		}

		if (enemyKind[idx] == 31)
		{
			// Kind 31 sweeps entityScore between 0 and 1000 and restarts at 999 or 1 when it
			// crosses an end. A team of 0 leaves it still.
			entityScore[idx] += entityTeam[idx] * elapsed;
			if (entityScore[idx] > 1000 || entityScore[idx] < 0)
			{
				if (entityTeam[idx] > 0)
				{
					entityTeam[idx] = -1;
					entityScore[idx] = 999;
				}
				else
				{
					entityTeam[idx] = 1;
					entityScore[idx] = 1;
				}
			}
		}

		enemyFlashTimer[idx] -= elapsed;
		if (enemyFlashTimer[idx] < 0)
		{
			{
					// lastDirection is static, so all entities of kinds 28 to 31 advance one
					// shared index. It must stay below the length of every sequence it is used
					// with.
					entityPhases[idx] = (animSequences[enemyKind[idx] - 28])[lastDirection];
					lastDirection++;
					if (lastDirection >= (animSequences[enemyKind[idx] - 28]).length)
					{
						lastDirection = 0;
					}
					else if (enemyKind[idx] == 29 && lastDirection == 2)
					{
						lastDirection = 0;
					}
					// The phase value indexes frameDurations, so every value in animSequences must
					// be a valid index there.
					enemyFlashTimer[idx] = frameDurations[entityPhases[idx]];
			}
			// The frame that changes phase skips the phase behaviour below.
			return;
		}
		switch (enemyKind[idx])
		{
			case 28:
				switch (entityPhases[idx])
				{
					case 0:
					case 1:
						// animTimer2 and timerExpired are shared by all entities. The shot fires
						// once, on the call after the countdown goes negative, and the timer is
						// then reloaded from blockedTiles.
						if (animTimer2 >= 0)
						{
							animTimer2 -= elapsed;
							if (animTimer2 < 0)
							{
								timerExpired = true;
							}
						}
						else if (timerExpired)
						{
							timerExpired = false;

							int x = 0;
							int y = 0;
							int width = 0;
							int height = 0;
							int type = 0;
							int frame = 7;
							int health = 7;
							byte energy = (byte) GameScreen.randomRange(70, 90);
							int offsetX;
							int offsetY;

							if (entityPhases[idx] == 0)
							{
								// Target the player.
								type = GameScreen.angleBetween(enemyX[idx] >> 16, enemyY[idx] >> 16, originX + GameScreen.randomRange(-2, 2) * 18, originY);
								animTimer2 = blockedTiles[0];

								offsetX = enemyX[idx];
								offsetY = enemyY[idx];
							}
							else
							{
								frame = 0;
								energy = (byte) GameScreen.randomRange(50, 70);
								// This is one tile above the top in 16.16 (18 << 16).
								offsetY = -18 * 64 * 1024;

								// Spawn at a random side.
								if (GameScreen.randomRange(0, 1) == 0)
								{
									// Spawn at the left.
									offsetX = 18 * 64 * 1024;
									type = GameScreen.randomRange( (int) GameScreen.extraBytes[0],  (int) GameScreen.extraBytes[1]);
								}
								else
								{
									// Spawn at the right.
									offsetX = (scrollX - 1) * 18 << 16;
									type = GameScreen.randomRange( (int) GameScreen.extraBytes[2],  (int) GameScreen.extraBytes[3]);
								}

								animTimer2 = blockedTiles[1];
							}

							spawnProjectile(
                                    (byte) frame,
                                    (byte) health,
                                    (byte) 10,
									(byte) energy,
									offsetX,
									offsetY,
									GameScreen.cosDeg(type) * 30 * 1024 / 360,
									GameScreen.sinTable[type] * 30 * 1024 / 360);
							enemyAnim[idx] = -1;
						}
						break;
					case 2:
						enemyAnim[idx] = 0;
						break;
					case 3:
						break;
				}
				break;

			case 29:
				switch (entityPhases[idx])
				{
					case 0:
						// Sway horizontally along a sine of the phase progress.
						temp1 = ((((frameDurations[entityPhases[idx]] + enemyFlashTimer[idx]) << 16) / (frameDurations[entityPhases[idx]] >> 1)) * 360 >> 16) % 360;

						temp1 = GameScreen.sinDeg(temp1) * 60 * 2 * 1024 / 360;

						enemyX[idx] += temp1;
						mapDeltaX[mapIndex] += temp1;
						break;
					case 1:
					case 5:
                        if (animTimer2 >= 0)
                        {
                            animTimer2 -= elapsed;
                            if (animTimer2 < 0)
                            {
                                timerExpired = true;
                            }
						}
						else if (timerExpired)
						{
							timerExpired = false;
							byte move = (byte) GameScreen.randomRange(70, 90);
							int cosX = GameScreen.cosDeg(90) * 30 * 1024 / 360;
							int vY = GameScreen.sinTable[90] * 30 * 1024 / 360;
							if(entityPhases[idx] == 1)
							{
								spawnProjectile((byte) 7, (byte) 7, (byte) 10,
										move,
										GameScreen.randomRange(3, 5) * 18 << 16,
										enemyY[idx] - 18 * 64 * 1024,
										cosX,
										vY);
								animTimer2 = blockedTiles[0];
							}
							else{
								byte random = (byte) GameScreen.randomRange(1, 7);
								int offsetX = 5;
								// Seven columns sit at 5 + 17·i pixels, with one left open as a
								// gap. A random of 3 gives 22, 39, 73, 90, 107 and 124.
								for(byte i = 1; i < 8; i++)
								{

									int x = i;
									// x is compared with the column number before it becomes a
									// pixel position.
									if(x != random) {
										x = offsetX + (i * 17);
										spawnProjectile(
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
								animTimer2 = blockedTiles[1];
 							}
						}
						break;
					case 2:
						if (enemyVelY[idx] >= 0){
                            enemyVelY[idx] = GameScreen.sinTable[270] * 30 * 1024 / 360;
						}

						temp1 = enemyVelY[idx] * elapsed;
					// enemyHealth scales the speed in 1/1024 steps, so 1024 leaves the velocity
					// unchanged.
					temp1 = temp1 * enemyHealth[idx] >> 10;

						enemyY[idx] += temp1;
						mapDeltaY[mapIndex] += temp1;
						break;
					case 3:
						// The shift binds last. This picks a random column from 2 to mapWidth-2,
						// centred (+9 px) in its 18-pixel tile. mapDeltaX is set here, not added
						// to.
						enemyX[idx] = GameScreen.randomRange(2, mapWidth - 2) * 18 + 9 << 16;
						mapDeltaX[mapIndex] = enemyX[idx];

						break;
					case 4:
						if (enemyVelY[idx] <= 0)
						{
                            enemyVelY[idx] = GameScreen.sinTable[90] * 30 * 1024 / 360;
						}

						temp1 = enemyVelY[idx] * elapsed;
					temp1 = temp1 * enemyHealth[idx] >> 10;
						enemyY[idx] += temp1;
						mapDeltaY[mapIndex] += temp1;
						if (enemyY[idx] > 18 * 64 * 1024)
						{
							enemyY[idx] = 18 * 64 * 1024;
							// Landing one tile down ends the phase on the next call.
							enemyFlashTimer[idx] = -1;
						}
						break;
				}
				break;
			case 30:
            temp1 = 0;

            temp2 = (SpriteData.frames[411][4]);

            if (blockedTiles[2] == 0)
            {
                // blockedTiles[2] holds the direction: 0 left, 1 right, 2 stopped at an edge.
                // blockedTiles[1] is the speed.
                enemyX[idx] -= (elapsed << 4) * blockedTiles[1];
                mapDeltaX[mapIndex] -= (elapsed << 4) * blockedTiles[1];
            }
            else if (blockedTiles[2] == 1)
            {
                enemyX[idx] += (elapsed << 4) * blockedTiles[1];
                mapDeltaX[mapIndex] += (elapsed << 4) * blockedTiles[1];
            }

            // Phases 1 and 2 move toward targetX and the others move away from it. Either way the
            // entity stops when within the SpriteData margin of a screen edge.
            if (entityPhases[idx] == 2 || entityPhases[idx] == 1)
            {
                if (targetX < enemyX[idx])
                {
                    blockedTiles[2] = 0;
                    if ((enemyX[idx] >> 16) - temp2 <= 0)
                    {
                        blockedTiles[2] = 2;
                    }
                }
                else
                {
                    blockedTiles[2] = 1;
                    if ((enemyX[idx] >> 16) + temp2 > scrollX * 18)
                    {
                        blockedTiles[2] = 2;
                    }
                }
            }
            else
            {
                if (targetX < enemyX[idx])
                {
                    blockedTiles[2] = 1;
                    if ((enemyX[idx] >> 16) + temp2 > scrollX * 18)
                    {
                        blockedTiles[2] = 2;
                    }
                }
                else
                {
                    blockedTiles[2] = 0;
                    if ((enemyX[idx] >> 16) - temp2 <= 0)
                    {
                        blockedTiles[2] = 2;
                    }
                }
            }
            break;
			case 31:
				switch (entityPhases[idx])
				{
					case 3:
						timerExpired = false;
						animTimer2 = 250;
						break;
					case 4:
						if (animTimer2 >= 0)
						{
							animTimer2 -= elapsed;
							if (animTimer2 < 0)
							{
								timerExpired = true;
							}
						}

						if (timerExpired)
						{
							enemyHealth[idx] += blockedTiles[1];
							// Speed grows on each turn, capped at 120.
							if (enemyHealth[idx] > 12 * 10)
							{
								enemyHealth[idx] = 12 * 10;
							}

							temp1 = GameScreen.randomRange(1, 359);
                            enemyVelX[idx] = GameScreen.cosDeg(temp1) * 30 * 1024 / 360;
                            enemyVelY[idx] = GameScreen.sinTable[temp1] * 30 * 1024 / 360;

							timerExpired = false;
							animTimer2 = 500;
						}

						break;
					case 5:
						if (animTimer2 >= 0)
						{
							animTimer2 -= elapsed;
							if (animTimer2 < 0)
							{
								timerExpired = true;
							}
						}

						temp1 = -1;
						if (timerExpired)
						{
							// This finds the tile column and row. Near an edge a new heading
							// pointing back inward is picked, and a row choice replaces a column
							// choice.
							temp2 = ((enemyX[idx] >> 16) + SpriteData.frames[436][4]) / 18;
							temp3 = ((enemyY[idx] >> 16) + SpriteData.frames[436][5]) / 18;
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

						// -1 means no turn this call. Movement only happens on calls without a
						// turn.
						if (temp1 != -1)
						{
                            enemyVelX[idx] = GameScreen.cosDeg(temp1) * 30 * 1024 / 360;
                            enemyVelY[idx] = GameScreen.sinTable[temp1] * 30 * 1024 / 360;

							timerExpired = false;
							animTimer2 = 400;
						}
						else
						{
							temp1 = enemyVelX[idx] * elapsed;
							temp1 = temp1 * enemyHealth[idx] >> 10;
							temp2 = enemyVelY[idx] * elapsed;
							temp2 = temp2 * enemyHealth[idx] >> 10;
							enemyX[idx] += temp1;
							enemyY[idx] += temp2;
							mapDeltaX[mapIndex] += temp1;
							mapDeltaY[mapIndex] += temp2;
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
		int temp1 = 0;

		// enemyLockId[idx] must be a valid block index here. A lock of -1 throws before any field
		// is set.
		temp1 = blockSolids[enemyLockId[idx]].length;

		entityPaths[idx]  = new int[temp1];
		entityFrames[idx] = new int[temp1];

		for (int j = 0; j < temp1; j++)
		{
				// Block values are percentages of the map width, divided in 16.16 to keep the
				// fraction. Example: 50 on a 10-tile map gives (50 << 16) / 100 * 180 >> 16 = 90
				// pixels.
				entityPaths[idx][j] = (((blockSolids[enemyLockId[idx]][j] << 16) / 100)  * 18 * mapWidth)  >> 16;

			// The same scheme as a percentage of 108 pixels, so 50 gives 54.
			entityFrames[idx][j] = (((blockOverlaps[enemyLockId[idx]][j] << 16) / 100) * (9 * 12)) >> 16;            //значение dy в таблице блоков

			if (difficulty2 == 0)
			{
				entityFrames[idx][j] += 18;
			}
		}

		int shift = 0;
		// A one-point path has nothing to follow. The lock is cleared, so the Y adjustments and
		// the subtype below treat the entity as unlinked.
		if (temp1 == 1)
		{
			enemyLockId[idx] = -1;
			enemyX[idx] = entityPaths[idx][0] << 16;
		}
		else
		{
			switch (blockTypes[enemyLockId[idx]])
			{
				case 0:
					shift = 54;

					enemyX[idx] = entityPaths[idx][0] << 16;
					break;
				case 2:
					shift = 27;

					enemyX[idx] = 0;
					break;
				case 4:
					enemyX[idx] = entityPaths[idx][0] << 16;
					break;
				case 6:
					shift = 27;

                    enemyX[idx] = (mapWidth * 18) << 16;
					break;
			}
		}

		// Adjust Y based on block positioning and shift.
		if (enemyLockId[idx] > -1 && !blockFlags[enemyLockId[idx]])
		{
			for (byte j = 0; j < entityFrames[idx].length; j++)
			{
				// Makes the frame values absolute by adding the entity's pixel Y, less the
				// block-type shift. It uses Y before the block-type offset below is applied.
				entityFrames[idx][j] += (enemyY[idx] >> 16) - shift;
			}
		}

		if (entityMask[idx] > 0)
		{
			// This is a two-entry ring. The type holds how many respawns remain, and the queued
			// Vx/Vy hold the spawn position. A third queued entity overwrites an older entry.
			projectileType[queueHead] = entityMask[idx];
			projectileSource[queueHead] = (short) idx;
			projectileVx[queueHead] = enemyX[idx];
			projectileVy[queueHead] = enemyY[idx];

			queueHead++;
			if (queueHead >= 2)
			{
				queueHead = 0;
			}
		}

		if (enemyLockId[idx] > -1)
		{
			switch (blockTypes[enemyLockId[idx]])
			{
				case 0:
					// The addition binds before the shift, so Y moves down by (OFFSET_Y + 18)
					// pixels in 16.16. This must run after the frames loop above, which reads the
					// unshifted Y.
					enemyY[idx] += OFFSET_Y + 18 << 16;
					break;
				case 2:
				case 6:
					enemyY[idx] += 27 * 64 * 1024;
					break;
			}
		}

		enemyOwner[idx] = -1;

		if (enemyLockId[idx] > -1)
		{
			enemySubtype[idx] = 4;
		}
		else
		{
			enemySubtype[idx] = 6;
		}

		if (enemyGroup[idx] != -1)
		{
			// attrValues is seeded from layerTimings, so that row must be at least layerSizes long
			// or arraycopy throws.
			temp1 = layerSizes[enemyGroup[idx]];

			attrBuffer[idx]  = new byte[temp1];

			attrValues[idx] = new int[temp1];

			attrTemp1[idx] = new int[temp1];

			attrTemp2[idx] = new int[temp1];

			attrTemp3[idx] = new int[temp1];

			attrTemp4[idx] = new int[temp1];

			System.arraycopy(layerTimings[enemyGroup[idx]], 0, attrValues[idx], 0, temp1);
		}
	}

	/** Processes the respawn queue. */
	private static void processQueue(int elapsed)
	{

		for (byte i = 0; i < 2; i++)
		{
			if (projectileType[i] > 0)
			{
				// Advance the respawn timer.
				projectileX[i] += elapsed;

				// Respawn a copy of the source entity.
				if (projectileX[i] >= 500)
				{
					projectileX[i] = 0;

					short tempSrc = projectileSource[i];
					int subIndex = 0;

					// Copy kind, target, health, owner, lock ID, subtype, anim, and group.
					enemyKind[extraRows] = enemyKind[tempSrc];

					enemyTarget[extraRows] = -1;
					// The respawn's enemyHealth starts from the source's baseSpeed2, not from the
					// source's current enemyHealth.
					enemyHealth[extraRows] = baseSpeed2[tempSrc];

					baseSpeed2[extraRows] = baseSpeed2[tempSrc];

					enemyX[extraRows] = projectileVx[i];
					enemyY[extraRows] = projectileVy[i];

					enemyEnergy[extraRows] = enemyStartEnergy[tempSrc];
					enemyStartEnergy[extraRows] = enemyStartEnergy[tempSrc];

					enemyOwner[extraRows] = -1;
					enemyLockId[extraRows] = enemyLockId[tempSrc];
					if (enemyLockId[extraRows] > -1)
					{
						enemySubtype[extraRows] = 4;
					}
					else
					{
						enemySubtype[extraRows] = 6;
					}

					if (enemyLockId[extraRows] > -1)
					{
						subIndex = blockSolids[enemyLockId[extraRows]].length;

						entityPaths[extraRows] = new int[subIndex];
						entityFrames[extraRows] = new int[subIndex];

						// The paths are scaled and the frames are set per keyframe.
						for (int j = 0; j < subIndex; j++)
						{
							entityPaths[extraRows][j] = (((blockSolids[enemyLockId[extraRows]][j] << 16) / 100) * 18 * mapWidth) >> 16;
							entityFrames[extraRows][j] = (((blockOverlaps[enemyLockId[extraRows]][j] << 16) / 100) * 9 * 12) >> 16;

							if (difficulty2 == 0)
							{
								entityFrames[extraRows][j] += 18;
							}
						}

						byte shift = 0;
						if (subIndex == 1)
						{
							enemyLockId[extraRows] = -1;
						}
						else
						{
							switch (blockTypes[enemyLockId[extraRows]])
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
						if (enemyLockId[extraRows] > -1 && !blockFlags[enemyLockId[extraRows]])
						{
							for (byte j = 0; j < entityFrames[extraRows].length; j++)
							{
								entityFrames[extraRows][j] += (enemyY[extraRows] >> 16) - shift;
							}
						}

						if (enemyLockId[extraRows] > -1)
						{
							switch (blockTypes[enemyLockId[extraRows]])
							{
								case 0:
									enemyY[extraRows] += OFFSET_Y + 18 << 16;
									break;
								case 2:
								case 6:
									// shift is 27 for types 2 and 6, which matches the fixed
									// 27-pixel offset in initSlot.
									enemyY[extraRows] += shift << 16;
									break;
							}
						}
					}

					enemyGroup[extraRows] = enemyGroup[tempSrc];
					if (enemyGroup[extraRows] != -1)
					{
						subIndex = layerSizes[enemyGroup[extraRows]];

						attrBuffer[extraRows] = new byte[subIndex];

						attrValues[extraRows] = new int[subIndex];

						attrTemp1[extraRows] = new int[subIndex];

						attrTemp2[extraRows] = new int[subIndex];

						attrTemp3[extraRows] = new int[subIndex];

						attrTemp4[extraRows] = new int[subIndex];

						System.arraycopy(layerTimings[enemyGroup[extraRows]], 0, attrValues[extraRows], 0, subIndex);
					}

					enemyAnim[extraRows] = 1;

					entityTeam[extraRows] = 0;

					// Create a visual effect to show the entity is spawning onscreen.
					int tempX = cameraToScreen((enemyY[extraRows] >> 16), true);
					if (isInsideBounds(0, tempX, 18) || isInsideBounds(scrollX * 18, tempX, 18))
					{
						spawnBurst(1,
								enemyX[extraRows],
								enemyY[extraRows],
								2,
								3,
								5,
								5,
								500);
					}

					// Advance the spawn index and wrap it back before the end of the entity arrays.
					extraRows++;
					if (extraRows >= enemyCount)
					{
						// Respawns reuse only the last eight entity slots and overwrite whatever
						// occupied them, so enemyCount must be at least 8.
						extraRows = (short) (enemyCount - 8);
					}

					// One respawn is consumed here, and the entry goes idle at zero.
					projectileType[i]--;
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
		// In section 4, count down the pending group members that this entity belongs to.
		if(curSection  == 4)
			for (int j = 0; j < groupCount2; j++)
			{
				// Entries of length 2 hold a member count and the first member's index. An index
				// inside that range lowers pendingCount once per matching entry.
				if (groupData[j].length == 2)
				{
					for (int k = 0; k < groupData[j][0]; k++)
					{
					if (idx == groupData[j][1] + k)
						{
							pendingCount--;
						}
					}
				}
			}


		if (enemyTarget[idx] != -1)
		{
			byte temp1 = enemyTarget[idx];

			// Create a visual effect at the linked target.
			spawnBurst(1,
					laneOriginX[temp1],
					laneOriginY[temp1],
					2,
					5,
					10,
					10,
					1000);

			laneTypes[temp1] = 0;
			laneCounters[temp1] = 0;
		}

		spawnBurst(0,
				enemyX[idx],
				enemyY[idx],
				2,
				5,
				10,
				10,
				1000);

		if (modScore)
		{
			GameScreen.addWeightedScore((byte) 1, enemyStartEnergy[idx]);
		}

		// The paths are dropped, so initSlot must run again before the slot is reused.
		entityPaths[idx] = null;
		entityFrames[idx] = null;

		// If this entity shouldn't be removed from the spawn list immediately, set it to
		// sleep and reset its energy.
		if (!force && difficulty2 != 3 )
		{
			// A start energy of 2 or less gives 1, 3 to 4 gives 2, and above that gives 3.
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
			else if (tempX >= 132)
			{
				// This evaluates as ((scrollX * 18) - 4) << 16, which is 4 pixels inside the right
				// edge.
				enemyX[idx] = (scrollX * 18) - 4 << 16;
			}
			return;
		}
		// Energy -1 with subtype 2 marks an entity removed outright; sleeping ones get subtype 5.
		enemyEnergy[idx] = -1;
		enemySubtype[idx] = 2;
	}

}
