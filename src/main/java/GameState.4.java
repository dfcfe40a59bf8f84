import javax.microedition.lcdui.Graphics;

public final class GameState extends Widget {
	public static final int ENEMY_FLAG;
	public static final int viewHeight;
	private static TiledBackground hud2;
	public static int[] cameraPos;
	public static int scrollX;
	public static int frameCount;
	public static int mapHeight;
	public static byte difficulty2;
	public static int coinCount;
	public static int fixedY;
	public static int speedLevel;
	public static byte comboCount;
	public static int distance;
	public static boolean bossAlive;
	public static int animTimer3;
	public static int score;
	public static byte nearestIndex;
	public static byte[] enemyType;
	public static byte[] ammoStock;
	public static int[] itemX;
	public static int[] itemY;
	private static int[] curVelX;
	private static int[] curVelY;
	private static int[] enemyTimer;
	public static byte[] bulletType;
	public static int[] bulletTimer;
	public static int[] altX;
	public static int[] altY;
	public static int[] bulletAmmo;
	public static byte gameState;
	public static int elapsedTicks;
	public static byte currentLevel;
	public static short enemyCount;
	public static byte[] enemyKind;
	public static byte[] enemySubtype;
	public static short[] enemyFlashTimer;
	public static int[] enemyX;
	public static int[] enemyY;
	public static int[] enemyVelX;
	public static int[] enemyVelY;
	public static short[] enemyEnergy;
	public static int[] enemyHitTimer;
	public static byte[] enemyDropMask;
	public static int blockType;
	public static int blockVariant;
	public static int activeMask;
	public static int flagStun;
	public static int bitOffset;
	public static int bonusAngleTicks;
	private static int animTimer;
	public static int carScrollY;
	public static byte animFrame2;
	public static byte curSection;
	private static byte moveDir;
	private static int targetIndex;
	public static int stepTimer;
	public static int frameIndex;
	private static int pendingCount;
	private static short pauseTimer;
	public static byte aimMode;
	private static byte jumpPhase;
	public static int playerX;
	public static int carPixelY;
	private static int carX;
	public static int carY;
	private static int lastTileX;
	private static int lastTileY;
	private static int goalTileX;
	private static int goalTileY;
	private static int comboTimer;
	private static int comboLevel;
	public static int blinkMode;
	public static byte dashCharge;
	private static int flashTimer;
	public static byte flashFrame;
	public static int lapCount;
	public static int bulletsFired;
	public static int scoreMultiplier;
	public static short obstacleCount;
	public static byte[] altKind;
	public static byte[] altStatus;
	public static byte[] hitCount;
	public static int[] obstacleX;
	public static int[] obstacleY;
	public static int[] obstacleWidth;
	public static int[] obstacleHeight;
	public static byte[] hitLimit;

	private static void drawIndicators(int baseX,int baseY,Graphics graphics) {
		int spare1=0;
		int spare2=0;

		// Up to three rings, each one starting 220 ticks after the previous one.
		for(int idx=0;idx<3;idx++) {
			int remaining=bonusAngleTicks-idx*220;
			// Later rings start even later, so once one is negative all the rest are too.
			if(remaining<0)	return;
			// angle1 is three quarters of the ring age in degrees; remaining=480 gives 0, and
			// angle2 then becomes 90.
			int angle1=((remaining/4)*3)%360;
			int angle2=angle1+90;
			if(angle1>359) angle1-=360;
			if(angle2>359) angle2-=360;
			// Elliptic orbit that drifts upward as the ticks grow.
			int drawX=baseX+Engine.sinTable[angle2]*18/360-cameraPos[0]+66+spare1;
			// The ring rises 1 px for every 36 ticks of age.
			int drawY=baseY+Engine.sinTable[angle1]*9/360-cameraPos[1]+-remaining/36+(viewHeight>>1)+spare2;
			// Sprite frame chosen by the ring's age.
			int state=0;
			if(remaining<933) state=0;
			else if(remaining<1866) state=1;
			else state=2;
			ResourceCache.drawFrame(drawX,drawY,355+state,graphics);
		}
	}

	private static void updateScroll(int dt) {
		if(carScrollY>0) {
			animTimer+=dt;
			if(animTimer>250) {
				// The whole sum before << is shifted, so the y argument is in 16.16 like the x
				// one.
				spawnBurst(3,Engine.randomRange(0,scrollX*18)<<16,cameraPos[1]+((viewHeight>>1)-Engine.randomRange(0,carScrollY>>16))<<16,4,8,10,10,250);
				animTimer=0;
				if(animFrame2<2) animFrame2++;
				else animFrame2=0;
			}
		}
		if(curSection!=1 && curSection!=6) {
			// The integer ratio 8*viewHeight/200 gives 8 at a height of 200 and 0 below 25. The
			// shield is hit once the top reaches half the view minus one tile.
			carScrollY+=(dt<<4)*(8*viewHeight/200);
			if((carScrollY>>16)>(viewHeight>>1)-18) {
				damageShield(100);
				return;
			}
		} else {
			// Inside sections 1 and 6 the level drains at 35/8 of the rise rate.
			if(carScrollY>0) carScrollY-=(dt<<4)*(35*viewHeight/200);
		}
	}

	private static void updateCar(int dt) {
		if(elapsedTicks<=0 && comboCount!=2) {
			// Outside these sections an idle period of more than 5000 ticks forces a new goal,
			// except when difficulty2 is 3.
			if(difficulty2!=3 && curSection!=4 && curSection!=5 && curSection!=1 && curSection!=0 && curSection!=7) {
				pendingCount+=dt;
				if(pendingCount>5000) {
					curSection=2;
					moveDir=0;
					pendingCount=0;
				}
			}
			switch(curSection) {
				case 0:
					pendingCount-=dt;
					if(pendingCount<=0) curSection=2;
				break;
				case 1: {
					// Holds still while the target is one hit short of its limit, until something
					// else changes that count.
					if(moveDir==4 && hitCount[targetIndex]==hitLimit[targetIndex]-1) return;
					stepTimer+=dt;
					if(stepTimer>200) {
						stepTimer=0;
						frameIndex++;
						if(frameIndex>=4) frameIndex=0;
					}
					int nextY=carY;
					int nextX=carX;
					// Step is dt*960 in 16.16 fixed point, about 0.73 px for dt=50, capped at
					// 17<<16 so one update never skips a whole 18-px tile.
					int stepSize=(dt<<4)*60;
					if(stepSize>1114112) stepSize=1114112;
					switch(aimMode) {
						case 2:nextX+=stepSize;break;
						case 6:nextX-=stepSize;break;
						case 0:nextY-=stepSize;
						default:
					}
					// Tile index from a 16.16 position: 40<<16 divides to about 2.22<<16, and the
					// shift leaves tile 2.
					int tileX=nextX/18>>16;
					int tileY=nextY/18>>16;
					// comboLevel is spent first as travel before the turn; after that aimMode
					// takes jumpPhase (2 right, 6 left) and comboTimer counts the sideways
					// distance left.
					if(comboLevel>0) {
						comboLevel-=stepSize;
						if(comboLevel<=0) {
							if(moveDir==4) moveDir=0;
							else aimMode=jumpPhase;
						}
					} else if(aimMode!=0) {
						comboTimer-=stepSize;
						if(comboTimer<=0) {
							aimMode=0;
							if(moveDir==2) {
								pendingCount=2000;
								curSection=5;
								moveDir=0;
							} else if(moveDir==5) {
								if(altStatus[targetIndex]==0) {
									curSection=7;
								} else {
									targetIndex=-1;
									goalTileY=lastTileY-Engine.randomRange(1,3);
									curSection=1;
									moveDir=0;
									if(comboLevel>0) comboLevel=0;
								}
							} else if(moveDir==3) {
								moveDir=4;
								// 1179648 is 18<<16, so this allows one more tile of travel before
								// moveDir 4 ends.
								comboLevel=1179648;
							}
							else moveDir=0;
						}
					}
					if(isPassable(tileX,tileY,(byte)0)) {
						curSection=3;
						moveDir=0;
						comboLevel=0;
						comboTimer=0;
						targetIndex=-1;
						return;
					}
					// Obstacles are scanned only when the car enters a new tile row, not on every
					// update.
					if(lastTileY!=tileY) {
						lastTileX=tileX;
						lastTileY=tileY;
						if(moveDir==0) {
							for(int idx=0;idx<obstacleCount;idx++) {
								// Once any branch has chosen a move, the remaining obstacles are
								// skipped.
								if(altStatus[idx]==1 || moveDir!=0) {
									continue;
								}
								switch(altKind[idx]) {
									case 7:
										if(altStatus[idx]==0 && lastTileY-(obstacleY[idx]>>16)/18==0 && Engine.hasLineOfSight(lastTileX,lastTileY,(obstacleX[idx]+589824)/18>>16,(obstacleY[idx]>>16)/18,(byte)0)) {
											int goalX=obstacleX[idx]+589824;
											jumpPhase=carX<goalX?(byte)2:(byte)6;
											comboTimer=Math.abs(carX-goalX);
											comboLevel=1;
											moveDir=5;
											targetIndex=idx;
											// Setting idx to the last index ends the scan after
											// this pass, but the retire check below still runs for
											// this obstacle.
											idx=obstacleCount-1;
										}
									break;
									case 0:
										if(altStatus[idx]==0 && lastTileY-(obstacleY[idx]>>16)/18==1 && Engine.hasLineOfSight(lastTileX,lastTileY,(obstacleX[idx]+(obstacleWidth[idx]<<16))/18>>16,(obstacleY[idx]>>16)/18,(byte)0)) {
											int tempPos=obstacleX[idx]+(obstacleWidth[idx]<<16);
											jumpPhase=carX<tempPos?(byte)2:(byte)6;
											comboTimer=Math.abs(carX-tempPos);
											comboLevel=589824;
											altStatus[idx]=2;
											moveDir=3;
											targetIndex=idx;
											idx=obstacleCount-1;
										}
									break;
									case 8:
										if(altStatus[idx]==0) {
											int blockX=((obstacleX[idx]-9)>>16)/18;
											int blockY=((obstacleY[idx]-9)>>16)/18;
											if((lastTileY-blockY)<0 || isPassable(blockX,(blockY+1),(byte)0)) {
												altStatus[idx]=2;
											} else if(isPassable(blockX,blockY-1,(byte)0)) {
												if(Math.abs(obstacleX[idx]-carX)<589824) {
													jumpPhase=(carX>obstacleX[idx]?(byte)2:(byte)6);
													comboTimer=ResourceCache.frames[390][2]<<15-Math.abs(obstacleX[idx]-carX);
													comboTimer-=Math.abs(obstacleX[idx]-carX);
													comboLevel=(carY-obstacleY[idx]-(ResourceCache.frames[390][3]<<16));
													moveDir=1;
												}
												altStatus[idx]=2;
											} else if((lastTileY-blockY)<2 && Math.abs(lastTileX-blockX)<2) {
												if(!Engine.hasLineOfSight(lastTileX,lastTileY,blockX,blockY,(byte)0)) {
													altStatus[idx]=2;
												} else {
													jumpPhase=(carX<obstacleX[idx]?(byte)2:(byte)6);
													comboTimer=Math.abs(carX-obstacleX[idx]);
													comboLevel=(carY-obstacleY[idx]-(ResourceCache.frames[390][3]<<16));
													moveDir=2;
													idx=obstacleCount-1;
												}
											}
										}
									break;
									default:
								}
								if(altStatus[idx]==2) {
									// An obstacle already passed (status 2) is retired once it
									// lies more than half the map height below the car's row.
									if((lastTileY-(obstacleY[idx]>>16)/18)<(-mapHeight>>1)) {
										altStatus[idx]=1;
									}
								}
							}
						}
						// lapCount counts rows crossed; handleCrash resets it, so it runs once
						// every second row.
						lapCount++;
						if(lapCount==2) handleCrash();
					}
					carX=nextX;
					carY=nextY;
					playerX=carX>>16;
					carPixelY=carY>>16;
					if(lastTileX==goalTileX && lastTileY==goalTileY) {
						curSection=0;
						pendingCount=2000;
					}
				}
				break;
				case 2:
					goalTileY=lastTileY-Engine.randomRange(1,-15);
					animTimer=-1000;
					curSection=1;
				break;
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
								if(isPassable(checkX,lastTileY,(byte)0)) {
									if(sign==1) right=true;
									else left=true;
								} else if(!isPassable(checkX,lastTileY-1,(byte)0)) {
									jumpPhase=(sign==1?(byte)2:(byte)6);
									comboTimer=i*1114112;
									comboLevel=1;
									animTimer=-1000;
									curSection=1;
									moveDir=1;
									return;
								}
							}
						}
					}
				}
				break;
				case 4:
					if(pendingCount<=0) curSection=2;
				break;
				case 5:
					pendingCount-=dt;
					if(pendingCount<=0) {
						frameIndex=0;
						animTimer=-1000;
						curSection=6;
					}
				break;
				case 6: {
					stepTimer+=dt;
					if(stepTimer>150) {
						stepTimer=0;
						frameIndex++;
						if(frameIndex>=6) {
							frameIndex=0;
							curSection=2;
							// After six 150-tick frames (900 ticks) the car is set back 2 px,
							// since 131072 is 2<<16.
							carY+=131072;
						}
					}
					carY-=(dt<<4)*60;
					int curTileY=carY/18>>16;
					if(curTileY!=lastTileY) {
						lastTileY=curTileY;
						lapCount++;
						if(lapCount==2) handleCrash();
					}
					carPixelY=carY>>16;
				}
				break;
				case 7:
					if(altStatus[targetIndex]!=0) {
						aimMode=0;
						goalTileY=lastTileY-Engine.randomRange(1,3);
						curSection=1;
						moveDir=0;
						if(comboLevel>0) comboLevel=0;
					}
				break;
				default:
			}
			if(bulletsFired>0) {
				scoreMultiplier+=dt;
				// While active, scoreMultiplier cycles from -100 to 300; blinkMode 1 restarts the
				// timer at 750 ticks instead of ending it.
				if(scoreMultiplier>300) scoreMultiplier=-100;
				bulletsFired-=dt;
				if(bulletsFired<=0) {
					if(blinkMode==1) bulletsFired=1000*3/4;
					else scoreMultiplier=0;
				}
			}
			
			if(dashCharge>0) {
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
				lapCount++;
				if(lapCount==2) handleCrash();
			}
		}
	}

	private static void updateTimeout(int dt) {
		pauseTimer-=dt;
		// pauseTimer is a short, so it counts down from at most 32767 ticks before the state moves
		// to 4.
		if(pauseTimer<=0) {
			gameState=4;
		}
	}

	/**
	 * Steps rowsWritten back two rows, wrapping to mapHeight-2.
	 */
	private static void handleCrash() {
		lapCount=0;
		Engine.rowsWritten-=2;
		if(Engine.rowsWritten<0) Engine.rowsWritten=mapHeight-2;
		if(lastTileY<2 || (difficulty2==1 && speedLevel<6)) {
			if(comboCount!=1) {
				// comboCount 2 sends updateCar to its plain rising branch, and all 16 shot slots
				// are cleared.
				comboCount=2;
				byte idx=0;
				for(;idx<16;idx++) {
					ammoStock[idx]=0;
					bulletTimer[idx]=0;
				}
				bossAlive=false;
			}
			return;
		}
		if(Engine.writePos>2) {
			Engine.writeRowText(2);
			Engine.rowCountdown-=1;
			if(Engine.rowCountdown==0) {
				Engine.currentRow--;
				Engine.rowCountdown=Engine.rowHeights[Engine.currentRow];
			}
			return;
		}
	}

	private static void updateTargets(int ticks,byte slot) {
		for(int enemyIdx=0;enemyIdx<enemyCount;enemyIdx++) {
			// Each shot type owns the bit enemyType+bitOffset; enemies that already carry it are
			// passed over.
			if(canTarget(enemyIdx) && (enemyDropMask[enemyIdx]&(1<<(enemyType[slot]+bitOffset)))==0) {
				if(isPassable(itemX[slot]/18>>16,itemY[slot]/18>>16,(byte)2)) {
					spawnEffect(itemX[slot]>>16,itemY[slot]>>16,(byte)0,1,(byte)2);
					ammoStock[slot]=0;
				} else if(Engine.isWithinBox(enemyX[enemyIdx]>>16,enemyY[enemyIdx]>>16,itemX[slot]>>16,itemY[slot]>>16,9,9)) {
					int dmg=1;
					switch(enemyType[slot]) {
						case 0:
							// Type 0 deals 4 damage and then continues into the type 3 knockback
							// check.
							spawnBurst(0,enemyX[enemyIdx],enemyY[enemyIdx],2,3,10,10,1000);
							dmg=4;
						case 3:
							if(isInsideBounds(cameraToScreen(enemyX[enemyIdx]>>16,false),cameraToScreen(enemyY[enemyIdx]>>16,true),18)) {
								if(enemyType[slot]==3) {
									enemyVelX[enemyIdx] = -enemyVelX[enemyIdx];
									enemyVelY[enemyIdx] = -(Engine.sinTable[90]*1920/360);
								} else {
									enemyVelX[enemyIdx] = (curVelX[slot]<<1);
									enemyVelY[enemyIdx] = (curVelY[slot]<<1);
								}
								ammoStock[slot]=0;
							}
						break;
						case 1:
							if((enemyDropMask[enemyIdx]&flagStun)==0) {
								enemyFlashTimer[enemyIdx]=2000;
								enemyDropMask[enemyIdx]|=flagStun;
								ammoStock[slot]=0;
								enemyTimer[slot]=Engine.scratchBytesA[enemyType[slot]];
							}
						break;
						case 2:
							if((enemyDropMask[enemyIdx]&blockVariant)==0) {
								enemyFlashTimer[enemyIdx]=2000;
								enemyDropMask[enemyIdx]|=blockVariant;
								ammoStock[slot]=0;
								enemyTimer[slot]=Engine.scratchBytesA[enemyType[slot]];
							}
							dmg=2;
						break;
						case 4:
							if((enemyDropMask[enemyIdx]&blockType)==0) {
								enemyFlashTimer[enemyIdx]=2000;
								enemyDropMask[enemyIdx]|=blockType;
								ammoStock[slot]=0;
								enemyTimer[slot]=Engine.scratchBytesA[enemyType[slot]];
							}
						break;
						default:
							ammoStock[slot]=0;
					}
					enemyEnergy[enemyIdx]-=dmg;
					spawnEffect(enemyX[enemyIdx]>>16,enemyY[enemyIdx]>>16,(byte)0,1,(byte)3);
					if(enemyEnergy[enemyIdx]<=0) releaseSlot(enemyIdx,false,true);
				}
			}
		}
		if(ammoStock[slot]!=0) {
			for(int obsIdx=0;obsIdx<obstacleCount;obsIdx++) {
				if(altStatus[obsIdx]!=1 && (altKind[obsIdx]==1 || altKind[obsIdx]==2 || altKind[obsIdx]==7)) {
					// Obstacles more than half a view plus one tile from the camera row are not
					// tested.
					if(Math.abs((obstacleY[obsIdx]>>16)-cameraPos[1])>(viewHeight>>1)+18) {
						continue;
					}
					int tempX=obstacleX[obsIdx]>>16;
					int tempY=obstacleY[obsIdx]>>16;
					int obsWidth=obstacleWidth[obsIdx];
					int obsHeight=obstacleHeight[obsIdx];
					int sparkType=0;
					switch(altKind[obsIdx]) {
						case 7:
							tempX+=obstacleWidth[obsIdx];
							sparkType=1;
						break;
						case 2:
							// Kind 2 uses a half-size box shifted toward its middle.
							tempX+=(obstacleWidth[obsIdx]>>1)-10;
							obsWidth>>=1;
							obsHeight>>=1;
							sparkType=2;
						default:
					}
					if(Engine.isWithinBox(itemX[slot]>>16,itemY[slot]>>16,tempX,tempY,obsWidth,obsHeight)) {
						spawnEffect(itemX[slot]>>16,itemY[slot]>>16,(byte)0,1,(byte)sparkType);
						if(altKind[obsIdx]==7) {
							if(enemyType[slot]==0) spawnBurst(0,obstacleX[obsIdx]+589824,obstacleY[obsIdx]+294912,1,2,10,10,500);
							hitLimit[obsIdx]-=1;
							if(hitLimit[obsIdx]<=0) {
								spawnBurst(4,obstacleX[obsIdx]+589824,obstacleY[obsIdx]+294912,8,10,10,10,500);
								
								altStatus[obsIdx]=1;
							}
						}
						ammoStock[slot]=0;
					}
				}
			}
		}
		if(ammoStock[slot]==0) {
			// A spent shot also clears every shot in the same column at or above it, itself
			// included.
			nearestIndex=slot;
			for(int idx=0;idx<16;idx++) {
				if(itemY[idx]<=itemY[slot] && itemX[idx]==itemX[slot]) {
					ammoStock[idx]=0;
				}
			}
		} else if(itemY[nearestIndex]>itemY[slot]) {
			// nearestIndex follows the live shot with the smallest y.
			nearestIndex=slot;
		}
	}

	private static void updateEnemies(int dt,byte slot) {
		for(int idx=0;idx<enemyCount;idx++) {
			if((enemySubtype[idx]==3 || enemySubtype[idx]==6 || enemySubtype[idx]==4 || enemySubtype[idx]==7 || enemySubtype[idx]==8) && Engine.isWithinBox(enemyX[idx]>>16,enemyY[idx]>>16,altX[slot]>>16,altY[slot]>>16,9,9)) {
				int dmg=1;
				switch(bulletType[slot]) {
					case 1:
						// On level 9, type 1 has no effect on kind 7 enemies.
						if(currentLevel==9 && enemyKind[idx]==7) {
							dmg=0;
							break;
						}
						// otherwise pushes the enemy away like types 3 and 4
					case 3:
					case 4: {
						dmg=0;
						short baseAngle=Engine.angleBetween(enemyX[idx]>>16,enemyY[idx]>>16,altX[slot]>>16,altY[slot]>>16);
						enemyVelX[idx]=-(Engine.cosDeg(baseAngle)*61440/360);
						enemyVelY[idx]=-(Engine.sinTable[baseAngle]*61440/360);
						int vX=(enemyVelX[idx]*dt)>>4;
						int vY=(enemyVelY[idx]*dt)>>4;
						// A push only moves the enemy when each step is at most 18 px, and type 4
						// never pushes downward.
						if((vX>>16)<=18 && (vY>>16)<=18 && (vY<=0 || bulletType[slot]!=4)) {
							int nX=(enemyX[idx]+vX)/18>>16;
							int nY=(enemyY[idx]+vY)/18>>16;
							boolean skipCheck=false;
							// In section 4 enemies are not pushed to a tile whose point lies off
							// screen.
							if(curSection==4) skipCheck=!isInsideBounds(cameraToScreen(nX*18,false),cameraToScreen(nY*18+9,true),0);
							if(!isPassable(nX,nY,(byte)1) && !skipCheck) {
								enemyX[idx]+=vX;
								enemyY[idx]+=vY;
							}
							// Types 1 and 3 mark the enemy and start its 2000-tick flash; type 4
							// only moves it.
							if(bulletType[slot]!=4) {
								enemyDropMask[idx]|=activeMask;
								enemyFlashTimer[idx]=2000;
							}
						}
					}
					break;
					case 0:
						if((enemyDropMask[idx]&blockVariant)==0) {
							enemyHitTimer[idx]=2000;
							enemyDropMask[idx]|=blockVariant;
							bulletTimer[slot]=0;
							bulletAmmo[slot]=Engine.scratchIntsC[bulletType[slot]];
						}
						dmg=4;
					break;
					default:
						bulletTimer[slot]=0;
				}
				if(dmg>0) {
					spawnEffect(enemyX[idx]>>16,enemyY[idx]>>16,(byte)0,1,(byte)3);
					enemyEnergy[idx]-=dmg;
					if(enemyEnergy[idx]<=0) releaseSlot(idx,false,true);
				}
			}
		}
	}
}
