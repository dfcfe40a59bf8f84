public final class GameState extends Widget {
	public static final int ENEMY_FLAG;
	public static final int viewHeight;
	public static int[] cameraPos;
	public static boolean paused;
	public static boolean dirty;
	public static byte collectedFlags;
	public static int[] tileIndices;
	public static int scrollX;
	public static int frameCount;
	public static byte mapWidth;
	public static int mapHeight;
	public static byte difficulty;
	public static byte difficulty2;
	public static int coinCount;
	private static byte[] headerData;
	public static int dataIndex;
	private static boolean autoScrollX;
	public static int blinkTimer;
	public static int timeLeft;
	public static byte[] bulletType;
	public static int[] bulletTimer;
	public static byte[] currentRow;
	public static boolean exitQueued;
	public static byte difficultyDivisor;
	public static int elapsedTicks;
	public static byte currentLevel;
	public static int pendingLoad;
	public static int lastTick;
	public static byte blockCount;
	public static boolean[] blockFlags;
	public static byte[] blockTypes;
	public static byte[][] blockSolids;
	public static byte[][] blockOverlaps;
	public static byte layerCount;
	public static byte[] layerSizes;
	public static byte[][] layerData;
	public static int[][] layerTimings;
	public static short animTimer2;
	public static short enemyCount;
	public static byte[] enemyKind;
	public static byte[] enemySubtype;
	public static byte[] enemyTarget;
	public static int[] enemyHealth;
	public static int[] baseSpeed2;
	public static int[] enemyY;
	public static short[] enemyStartEnergy;
	public static short[] enemyEnergy;
	public static byte[] enemyAnim;
	public static byte[] entityTeam;
	public static byte[] enemyDropMask;
	public static byte[] enemyLockId;
	public static byte[] entityMask;
	public static byte[] enemyGroup;
	public static int HIT_MASK;
	public static int blockType;
	public static int blockVariant;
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
	private static byte[] laneFlags;
	private static byte[] laneStops;
	private static byte[] laneLocks;
	private static int[] laneTimers;
	private static int[] laneDelays;
	public static byte[] laneSkips;
	public static byte[] laneKinds;
	public static byte[][] groupAlive;
	public static int[][] groupMapX;
	public static int[][] groupMapY;
	private static int[][] laneSpeedsTable;
	private static int[][] laneTimersTable;
	private static byte laneIndex;

	public static final void loadLevel(int level) {
		difficulty = GameScreen.levelTier[level];

		// Shared definitions: header table, layers, blocks and enemy types
		ResourceCache.loadOne(50);
		byte[] levelData = (byte[]) ResourceCache.getObject(50);
		ResourceCache.unload(50);
		System.gc();

		// The cursor is a short, so stream offsets past 32767 wrap negative and the next read
		// throws.
		short sp = 0;

		headerData = new byte[GameScreen.unsignedByte(levelData[sp++]) + 1];
		int headerCount = GameScreen.unsignedByte(levelData[sp++]);

		for (int i = 0; i < headerCount; ++i) {
			// Java evaluates the array index before the right-hand side, so each header entry is
			// read as an index byte followed by its value byte.
			headerData[GameScreen.unsignedByte(levelData[sp++])] = levelData[sp++];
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
				// Timings are stored as the signed byte times 100, so 5 becomes 500.
				layerTimings[layer][entry] = levelData[sp++] * 100;
			}
		}

		blockCount = levelData[sp++];
		blockFlags = new boolean[blockCount];
		blockTypes = new byte[blockCount];
		blockSolids = new byte[blockCount][];
		blockOverlaps = new byte[blockCount][];

		for (byte block = 0; block < blockCount; ++block) {
			blockFlags[block] = levelData[sp++] == 1;
			byte partCount = levelData[sp++];
			blockSolids[block] = new byte[partCount];
			blockOverlaps[block] = new byte[partCount];

			for (byte part = 0; part < partCount; ++part) {
				blockSolids[block][part] = levelData[sp++];
				blockOverlaps[block][part] = levelData[sp++];
				// The first part decides which side the block faces
				if (part == 0) {
					// Picks the edge that part 0 lies closest to, treating both values as 0..100:
					// solid nearest gives 2, overlap nearest 4, 100-solid 6, 100-overlap 0. Ties
					// go to 4 or 0. With solid 70 and overlap 20, 30 is compared with 20, so the
					// type is 4.
					if (blockOverlaps[block][part] <= 50) {
						if (blockSolids[block][part] <= 50) {
							if (blockSolids[block][part] < blockOverlaps[block][part]) {
								blockTypes[block] = 2;
							} else {
								blockTypes[block] = 4;
							}
						} else if (100 - blockSolids[block][part] < blockOverlaps[block][part]) {
							blockTypes[block] = 6;
						} else {
							blockTypes[block] = 4;
						}
					} else if (blockSolids[block][part] <= 50) {
						if (blockSolids[block][part] < 100 - blockOverlaps[block][part]) {
							blockTypes[block] = 2;
						} else {
							blockTypes[block] = 0;
						}
					} else if (100 - blockSolids[block][part] < 100 - blockOverlaps[block][part]) {
						blockTypes[block] = 6;
					} else {
						blockTypes[block] = 0;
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
			// Holds the type's own index or -1. Only the comparison with -1 is used.
			targets[type] = levelData[sp++] == 1 ? type : -1;
			lockIds[type] = levelData[sp++];
			groups[type] = levelData[sp++];
			energies[type] = GameScreen.unsignedByte(levelData[sp++]);
			// Health is the byte times 10, capped at 120. A byte of 15 gives 150, which is stored
			// as 120.
			healths[type] = levelData[sp++] * 10;
			if (healths[type] > 120) {
				healths[type] = 120;
			}
		}

		System.gc();

		// Any exception while parsing the level resource is swallowed. The message reset and the
		// mode-dependent setup below still run.
		try {
			ResourceCache.loadOne(GameScreen.levelResourceIds[level]);
			levelData = (byte[]) ResourceCache.getObject(GameScreen.levelResourceIds[level]);
			ResourceCache.unload(GameScreen.levelResourceIds[level]);
			System.gc();

			// The first level byte is the mode. 1 enables auto-scroll, 2 has no per-row enemy
			// lists and loads a layout, 3 keeps energies undivided and calls setupLevel, 0 lifts
			// enemies one tile.
			difficulty2 = levelData[0];
			if (difficulty2 == 1) {
				autoScrollX = true;
			}

			scrollX = 8;
			frameCount = 0;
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

			GameScreen.rowsTotal = levelData[sp++];
			frameCount = ((levelData[sp++] & 255) << 8) + (levelData[sp++] & 255);
			// Visible rows plus a margin, rounded up so that it divides the map height evenly
			mapHeight = (byte) ((viewHeight + 1) / 18 + 4);
			mapHeight += mapHeight % 2 != 0 ? 1 : 0;

			// mapHeight grows in steps of 2 until it divides 2*frameCount. With viewHeight 179 it
			// starts at 14, and with frameCount 20 it becomes 20, since 40 % 20 == 0.
			while ((frameCount << 1) % mapHeight != 0) {
				mapHeight += 2;
			}

			tileIndices = new int[mapWidth * mapHeight];

			GameScreen.nextRowCode = levelData[sp++];
			GameScreen.rangeEnds = new short[GameScreen.nextRowCode];

			for (byte i = 0; i < GameScreen.nextRowCode; ++i) {
				GameScreen.rangeEnds[i] = (short) (((levelData[sp++] & 255) << 8) + (levelData[sp++] & 255));
			}

			GameScreen.lastRowCode = levelData[sp++];
			GameScreen.patternTable = new short[GameScreen.lastRowCode][];

			for (byte i = 0; i < GameScreen.lastRowCode; ++i) {
				// Each pattern holds count*2 big-endian shorts.
				GameScreen.patternTable[i] = new short[levelData[sp++] << 1];

				for (byte j = 0; j < GameScreen.patternTable[i].length; ++j) {
					GameScreen.patternTable[i][j] = (short) (((levelData[sp++] & 255) << 8) + (levelData[sp++] & 255));
				}
			}

			GameScreen.tileData = new byte[2 * frameCount];
			GameScreen.rowHeights = new byte[GameScreen.rowsTotal];
			GameScreen.rowIndex = new byte[GameScreen.rowsTotal];
			GameScreen.rowType = new byte[GameScreen.rowsTotal];
			GameScreen.rowChances = new byte[GameScreen.rowsTotal];

			// Mode 2 reads no tile count here and reserves one extra projectile slot. Tiles are
			// allocated after the layout is loaded.
			if (difficulty2 != 2) {
				allocateTiles(((levelData[sp++] & 255) << 8) + (levelData[sp++] & 255));
				allocateProjectiles(levelData[sp++]);
			} else {
				allocateProjectiles(levelData[sp++] + 1);
			}

			allocateSprites(levelData[sp++]);
			int enemyIndex = 0;
			int rowStart = 0;
			int rowEnd = 0;
			boolean[] usedBlocks = new boolean[blockCount];
			boolean[] usedLayers = new boolean[layerCount];

			for (byte row = 0; row < GameScreen.rowsTotal; ++row) {
				GameScreen.rowHeights[row] = levelData[sp++];
				GameScreen.rowType[row] = levelData[sp++];
				GameScreen.rowIndex[row] = levelData[sp++];
				// The chance byte is present only for rows whose type is not -1.
				if (GameScreen.rowType[row] != -1) {
					GameScreen.rowChances[row] = levelData[sp++];
				}

				GameScreen.currentRow = row;
				// Row positions count two units per unit of height, so a height of 3 advances
				// rowEnd by 6, and the map ends at frameCount << 1.
				rowEnd += GameScreen.rowHeights[row] << 1;
				byte firstEnemy = 0;
				if (difficulty2 != 2) {
					byte enemyTotal = levelData[sp++];

					for (int n = 0; n < enemyTotal; ++n) {
						int type = GameScreen.unsignedByte(levelData[sp++]);
						if (n == 0) {
							// The index is stored as a byte, so indices above 127 wrap. The
							// linking case restores them with unsignedByte.
							firstEnemy = (byte) enemyIndex;
						}

						enemyKind[enemyIndex] = kinds[type];
						entityMask[enemyIndex] = levelData[sp++];
						if (targets[type] != -1) {
							enemyTarget[enemyIndex] = 0;
						} else {
							enemyTarget[enemyIndex] = -1;
						}

						usedBlocks[lockIds[type]] = true;
						usedLayers[groups[type]] = true;
						enemyLockId[enemyIndex] = lockIds[type];
						enemyGroup[enemyIndex] = groups[type];
						if (difficulty2 == 3) {
							enemyEnergy[enemyIndex] = (short) energies[type];
						} else {
							// Energies above 1 are divided by difficultyDivisor, for example 9 / 2
							// = 4, so the divisor must not be zero. Energies 0 and 1 are kept as
							// they are.
							enemyEnergy[enemyIndex] = (short) (energies[type] > 1 ? energies[type] / difficultyDivisor : energies[type]);
						}

						enemyStartEnergy[enemyIndex] = enemyEnergy[enemyIndex];
						if (enemyEnergy[enemyIndex] == 0) {
							enemyDropMask[enemyIndex] |= HIT_MASK;
						}

						enemyHealth[enemyIndex] = healths[type];
						baseSpeed2[enemyIndex] = enemyHealth[enemyIndex];
						enemySubtype[enemyIndex] = 1;
						enemyAnim[enemyIndex] = 1;
						entityTeam[enemyIndex] = 1;
						if (rowEnd - rowStart == 1) {
							// Positions are 16.16 fixed point in 18-pixel tiles. The * binds
							// before <<, so row 4 gives 72 << 16.
							enemyY[enemyIndex] = rowStart * 18 << 16;
						} else if (enemyLockId[enemyIndex] > -1) {
							enemyY[enemyIndex] = GameScreen.randomRange(rowStart, rowEnd) * 18 << 16;
						}

						if (difficulty2 == 0) {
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
					// Kind 2 falls through into case 3. The kind check keeps variant 3 for kind 2.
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
					// params becomes {linked count, first enemy index of this row}. That many
					// consecutive enemies from firstEnemy get subtype 0. The object spans twice
					// the map width and spawns just past the row range.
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
					// 2*frameCount.
					if (spawnRow == 0) {
						spawnRow = 2;
					} else if (spawnRow == frameCount << 1) {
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
							// The shift applies to the whole difference. Amount 3 gives width 31,
							// so a right-side x is 144 - 62 = 82 pixels.
							x = dir == 0 ? 0 : scrollX * 18 - (width << 1) << 16;
							// On rows of type 2, both edge positions move one tile inward.
							if (GameScreen.rowType[row] == 2) {
								x = dir == 0 ? 18 << 16 : x - (18 << 16);
							}

							frame = (byte) GameScreen.randomRange(0, size);
							y = GameScreen.randomRange(rowStart, rowEnd) * 18 << 16;
						}
						break;
					case 1:
						for (byte i = 0; i < amount; ++i) {
							// Items are staggered 16 pixels apart, starting one tile past the left
							// edge or at the right edge.
							x = dir == 1 ? -18 + 16 * i << 16 : (scrollX + 1) * 18 - 16 * i << 16;
							y = (GameScreen.randomRange(rowStart, rowEnd) - GameScreen.randomRange(1, 2)) * 18 << 16;
							width = 16;
							height = 10;
							frame = (byte) GameScreen.randomRange(0, 3);
							addObstacle(type, x, y, dir, 16, 10, (byte) 0, frame, 0, (byte) 0);
						}
						break;
					case 2: {
						byte length = (byte) (amount + 2);
						x = dir == 1 ? 0 : (scrollX + 1) * 18 << 16;
						y = GameScreen.randomRange(rowStart, rowEnd) * 18 << 16;
						// Amount 1 gives length 3 and width 68.
						width = 48 + (length - 2) * 20;
						height = 33;
						timer = 60;
						size = length;
						break;
					}
					case 4:
						width = 18;
						height = 15;
						x = dir == 0 ? 0 : scrollX * 18 << 16;
						if (GameScreen.rowType[row] == 2) {
							x = dir == 0 ? 18 << 16 : x - (18 << 16);
						}

						y = GameScreen.randomRange(rowStart, rowEnd) * 18 << 16;
						// dir is overwritten only after x has been computed from the value read.
						dir = 1;
						timer = 60;
						break;
					case 7:
						x = dir == 0 ? 36 << 16 : (scrollX - 3) * 18 << 16;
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

					addObstacle(type, x, y, dir, width, height, (byte) 0, frame, timer, size);
				}

				// Row ranges do not overlap. Each one starts one past the previous end.
				rowStart = rowEnd + 1;
			}

			// Drop the definitions that no enemy of this level refers to
			for (byte block = 0; block < blockCount; ++block) {
				if (!usedBlocks[block]) {
					blockSolids[block] = null;
					blockOverlaps[block] = null;
				}
			}

			for (byte layer = 0; layer < layerCount; ++layer) {
				if (!usedLayers[layer]) {
					layerData[layer] = null;
					layerTimings[layer] = null;
				}
			}

			if (difficulty2 == 2) {
				byte layout = levelData[sp++];
				loadLevelLayout(layout);
				// Layouts 30 and 31 skip tile allocation.
				if (layout != 30 && layout != 31) {
					allocateTiles(enemyCount);
				}

				GameScreen.applySpawnData(layout, sp, levelData);
			} else {
				groupCount = 5;
				laneIndex = 0;
				laneKinds = new byte[groupCount];
				laneSpeeds = new int[groupCount];
				laneDirections = new int[groupCount];
				laneCenters = new int[groupCount];
				laneBounds = new int[groupCount];
				laneOriginX = new int[groupCount];
				laneOriginY = new int[groupCount];
				laneStates = new byte[groupCount];
				laneTypes = new byte[groupCount];
				laneAnimFrames = new byte[groupCount];
				laneFlags = new byte[groupCount];
				laneStops = new byte[groupCount];
				laneTimers = new int[groupCount];
				laneDelays = new int[groupCount];
				laneSkips = new byte[groupCount];
				laneLocks = new byte[groupCount];
				// Slot counts are indexed by currentLevel, not by the level argument, so
				// currentLevel must already be set.
				byte slots = GameScreen.slotCounts[currentLevel];
				groupAlive = new byte[groupCount][slots];
				groupMapX = new int[groupCount][slots];
				groupMapY = new int[groupCount][slots];
				laneSpeedsTable = new int[groupCount][slots];
				laneTimersTable = new int[groupCount][slots];
				laneCounters = new int[groupCount];
				laneVariants = new byte[groupCount];

				for (int lane = 0; lane < groupCount; ++lane) {
					laneKinds[lane] = (byte) GameScreen.randomRange(0, 2);
					laneStates[lane] = 4;
					laneTypes[lane] = 0;
					// Lanes start in the middle column. With mapWidth 8 this is column 4, centred
					// at 81 pixels.
					laneSpeeds[lane] = (byte) (mapWidth >> 1);
					laneCenters[lane] = laneSpeeds[lane] * 18 + 9;
					laneOriginX[lane] = laneCenters[lane] << 16;

					for (byte slot = 0; slot < GameScreen.slotCounts[currentLevel]; ++slot) {
						groupAlive[lane][slot] = 0;
					}

					// Only slot 0 of each lane starts alive.
					groupAlive[lane][0] = 1;
				}
			}

			System.gc();
		} catch (Exception ex) {
		}

		GameScreen.messageShowing = false;
		GameScreen.messageCount = 0;
		if (difficulty2 == 3) {
			coinCount = 0;
			setupLevel(false);
			elapsedTicks = -1;
		} else {
			elapsedTicks = 3000;
		}
	}
}
