/*
 * Runs one lap session on a track map, from the start signal to a clear or fail result. The
 * session also records and replays a ghost car and scores each finished lap by game type. Each
 * call to draw() is one frame: it measures the frame interval `itv` and moves and draws the
 * player's car. It then moves the ghost through getPos(), records a sample through putPos(),
 * checks the tile codes for lap progress and draws the HUD. Position samples go into `putcc`, the
 * recording buffer. On a new record saveGhostCar() writes the buffer to a file, and setGhost() may
 * copy it into `getcc` for playback. loadGhostCar() fills `getcc` at construction, so its read
 * order must stay in step with saveGhostCar's write order.
 */
package velnerel.game.Taxi;

import android.util.Log;

import java.util.Vector;

import velnerel.lib.FileIO;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.MMR;
import velnerel.lib.POS;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;

public class Lap extends Map {
	Timer				LapTimer, drawTimer;
	Image		imgScore[] = new Image[3], eventMap, imgMedal;
	int 		segLap, maxSeg, DftPoint, ghostScore, GhostScore;
	/**
	 * Best score across all Lap instances. It holds a time in time modes and drift points in drift
	 * modes, and 0 means no score yet.
	 */
	static int 	hiScore = 0;

	/**
	 * `putcc` records this run's samples and `getcc` holds the samples being replayed by the
	 * ghost.
	 */
	Vector<CarControl>	putcc = new Vector<CarControl>(), getcc = new Vector<CarControl>();
	CarControl 			newControl, prevControl;
	
	VeTaxi ghostCar;
	/**
	 * Sized to receive the equipment bytes from a ghost file; entries 20 to 23 pick the ghost's
	 * four car parts.
	 */
	byte[] ghostEq =new byte[25];

	int  driveType;
	
	/**
	 * `cNum` counts the samples recorded into `putcc`, and `gNum` is the next `getcc` index to
	 * replay.
	 */
	int cNum = 0, gNum = 0;
	/**
	 * Lets draw() set up the start signal animation only once, on its first READY frame.
	 */
	boolean bLoadSig = true;
	MMR imgSig;
	
	long lastFrameTime;
	
	public Lap(VeTaxi car) {
		this.bLoadSig=true;
		this.myCar = car;
		segLap = 0;
		state = READY;
		
		SaveData.medalPrice = 0;
		
		// Holds the car in place until the start signal reaches RUN, which releases it.
		myCar.bHold = true;
		ghostCar = new VeTaxi(new POS());
		
		// With a ghost loaded, the ghost starts at the first recorded sample. Each part byte of 0
		// leaves that part empty; any other value v loads animation variant v-1.
		if (loadGhostCar()) {
			CarControl tempC = getcc.elementAt(0);
			ghostCar.setPOS(tempC.x, tempC.y);
			
			for (int i=0;i<4;i++)
				if (ghostEq[i+20]>0){
					ghostCar.part[i] = new MMR("tp_"+i+"_"+(ghostEq[i+20]-1));
					ghostCar.part[i].setLoop(true);
				} else
					ghostCar.part[i] = null;
		} else {
			// A ghost at x = 0 is never drawn or advanced, because draw() only handles it when
			// ghostCar.x > 0.
			ghostCar.setPOS(0, 0);
		}
		
		for (int i=0;i<imgScore.length;i++)
			imgScore[i] = Image.loadPng("img/sc" + i);
		
		eventMap = Image.loadPng("img/" + trackName);
		
		// Modes other than TIMEATTACK and DRIFT start with fuel, hull and boost refilled to their
		// maximums.
		if (gameType != TIMEATTACK && gameType != DRIFT) {
			SaveData.fuel = SaveData.maxFuel;
			SaveData.hull = SaveData.maxHull;
			SaveData.boost = SaveData.maxBoost;
		}
		
		imgSig = new MMR("sig");
	}

	@Override
	public void close() {
		super.close();

		ghostCar.close();
		if (imgSig != null) imgSig.close();
		
		if (eventMap != null)
			eventMap.recycle();
		if (imgMedal != null)
			imgMedal.recycle();
		
		G.recycle(imgScore);
		putcc.removeAllElements();
		getcc.removeAllElements();
		ghostEq = null;
	}
	
	/**
	 * With b true, the ghost is set to replay the run just recorded. In every case the recording
	 * is cleared, both indices restart, and getPos() snaps the ghost to its first sample.
	 */
	void setGhost(boolean b) {
		if (b){
			getcc.removeAllElements();
			getcc = null;
			getcc = (Vector<CarControl>) putcc.clone();
		}
		
		putcc.removeAllElements();
		gNum = cNum = 0;
		getPos();
	}
		
	/**
	 * Records the player's position at most once every 10 timer frames unless bForce is set. For
	 * example, with the last sample at frame 100, a call at frame 110 is skipped and one at 111 is
	 * stored. The first sample is always stored.
	 */
	void putPos(boolean bForce) {
		newControl = new CarControl();
		// cap on the number of recorded ghost samples
		if (cNum < 78000) {
			if (cNum == 0) {
				newControl.time = LapTimer.getFrame();
				newControl.type = CarControl.POSITION;
				newControl.dir = myCar.dir;
				newControl.x = myCar.x;
				newControl.y = myCar.y;
				putcc.add(newControl);
				cNum++;
			} else {
				// Reads the last stored sample to find out how long ago the previous recording was
				// made.
				prevControl = putcc.elementAt(cNum - 1);
				if (bForce || prevControl.time < LapTimer.getFrame() - 10) {
					newControl.time = LapTimer.getFrame();
					newControl.type = CarControl.POSITION;
					newControl.dir = myCar.dir;
					newControl.x = myCar.x;
					newControl.y = myCar.y;
					putcc.add(newControl);
					cNum++;
				}
			}
		}
	}
	
	/**
	 * The first call places the ghost on sample 0. Each later call moves at most one sample
	 * forward, and only once the lap timer has reached that sample's time. Past the last sample,
	 * the ghost's velocity is set to zero so it stops.
	 */
	void getPos() {
		if (getcc != null) {
			if (gNum == 0) {
				if (getcc.size() > 0) {
					CarControl tempC = getcc.elementAt(gNum);
					if (tempC != null) {
						ghostCar.setDir(tempC.dir);
						ghostCar.x = tempC.x;
						ghostCar.y = tempC.y;
						gNum++;
					}
				}
			} else if (gNum < getcc.size()) {
				CarControl tempC = getcc.elementAt(gNum);
				prevControl = getcc.elementAt(gNum - 1);
 				if (tempC != null && tempC.time <= LapTimer.getFrame()) {
					ghostCar.setDir(tempC.dir);
					ghostCar.x = tempC.x;
					ghostCar.y = tempC.y;

					// interpolate ghost movement between recorded samples
					if (tempC.time > prevControl.time){
						// `vp` is the distance per drawn frame. For example, dx = 1000 over 10
						// timer frames with itv = 30 gives 1000*30/(10*10) = 300, which draw()
						// adds to the ghost's position on each frame.
						ghostCar.vp.x=(tempC.x-prevControl.x)*itv/((tempC.time - prevControl.time)*10);
						ghostCar.vp.y=(tempC.y-prevControl.y)*itv/((tempC.time - prevControl.time)*10);
					} else {
						ghostCar.vp.x=0;
						ghostCar.vp.y=0;
					}
					
					gNum++;
				}
			} else {
				ghostCar.vp.x=0;
				ghostCar.vp.y=0;
			}
		}
	}
	
	/**
	 * Layout: a zero byte, the hi score, eleven car stat ints, the equipment bytes, the sample
	 * count, then each sample as time int, dir byte, x int, y int. The file name carries an empty
	 * ghost id slot, so loadGhostCar opens it only when SaveData.ghostId is empty.
	 */
	void saveGhostCar() {
		FileIO file = new FileIO();
		
		file.open(trackName+"_" + gameType + "_"+".gcd", true);
		
		int len = putcc.size();

		file.writeByte((byte) 0);
		file.writeInt(hiScore);
		file.writeInt(SaveData.level);
		file.writeInt(SaveData.speed);
		file.writeInt(SaveData.acc);
		file.writeInt(SaveData.brake);
		file.writeInt(SaveData.grip);
		file.writeInt(SaveData.fuel);
		file.writeInt(SaveData.hull);
		file.writeInt(SaveData.boost);
		file.writeInt(SaveData.maxFuel);
		file.writeInt(SaveData.maxHull);
		file.writeInt(SaveData.maxBoost);
		
		file.writeByteArray(SaveData.eqItem);
		
		file.writeInt(len);
		
		for(int i = 0; i < len; i++) {
			prevControl = putcc.elementAt(i);
			
			file.writeInt(prevControl.time);
			file.writeByte((byte)prevControl.dir);
			file.writeInt(prevControl.x);
			file.writeInt(prevControl.y);
		}
		
		file.close();
	}

	boolean loadGhostCar() {
		FileIO file = new FileIO();
		
		if (file.open(trackName+"_"+gameType+"_"+SaveData.ghostId+".gcd", false)) {
			file.readByte();
			// Only a named ghost shows its stored score. For the player's own file the score is
			// read and discarded so that the reads stay aligned.
			if (!SaveData.ghostId.equals("")) {
				ghostScore=file.readInt();
			} else {
				ghostScore=0;
				file.readInt();
			}
			
			// Skips the eleven car stat ints written after the score; the ghost takes only its
			// parts and samples from the file.
			file.readInt();
			file.readInt();
			file.readInt();
			file.readInt();
			file.readInt();
			file.readInt();
			file.readInt();
			file.readInt();
			file.readInt();
			file.readInt();
			file.readInt();
			
			file.readByteArray(ghostEq);
			
			int len = file.readInt();
			
			// A file with no samples returns false, which leaves the ghost at (0, 0) and so
			// hidden.
			if (len > 0) {
				CarControl control;
				
				for(int i = 0; i < len; i++) {
					control = new CarControl();
	
					control.time = file.readInt();
					control.dir = file.readByte();
					control.x = file.readInt();
					control.y = file.readInt();
					
					getcc.add(control);
				}
				
				file.close();
				
				return true;
			}
			
			file.close();
		} else
			file.close();

		return false;
	}
	
	@Override
	void addItem(POS pos, int type) {
		// Adds an item only on a tile inside the map whose first-layer code, low byte, is 10 or
		// higher. The given type is stored in the item's height field `h`.
		if (pos.x >= 0 && pos.y >= 0 && 
				pos.x < this.x && pos.y < this.y && 
				(maparray[0][pos.y][pos.x] & 255) >= 10){
				tempItem = new Item();
				tempItem.type = 0;
				tempItem.x = pos.x;
				tempItem.y = pos.y;
				tempItem.h = type;
				
				itemv.add(tempItem);
			}
	}
	
	class Item extends Map.Item{
		@Override
		boolean ctrl() {
			// Triggers when the item is drawn within 30 pixels of the screen centre on both axes
			// (vertical raised by h/60) and the car's height is within 3000 of the item's. The hit
			// effect is placed at the tile centre, raised by h*17.
			if ( (drawX > MainView.hw -30 &&
					drawX < MainView.hw +30) &&
					(drawY+h/60 > MainView.hh -30 &&
					drawY+h/60 < MainView.hh +30) &&
					Math.abs(myCar.height - h) < 3000 ){
				Lap.this.setHit(2,x*SIZESEG+(SIZESEG>>1),y*SIZESEG+(SIZESEG>>1)-h*17);
				return true;
			}
			return false;
		}      
	}

	@Override
	void draw(G g) {
		// `itv` is the real time since the previous frame, capped at 300 ms so a long stall cannot
		// make the ghost jump far in one frame.
		itv = (int)(System.currentTimeMillis()-lastFrameTime);
		lastFrameTime = System.currentTimeMillis();
		if (itv>300) itv=300;
		
		if (!bPause) {
			myCar.drive();
			setFocus(myCar);

			drawTile(g);
			myCar.drawSkidmark(g);
		} else
			drawTile(g);

		if (myCar.wallCD()) {
			setCrash(myCar.getSpeed());
			myCar.bCrash = true;
		}
		
		// With mapView 1 the upper tiles are drawn before the car, so the car appears above them.
		// Otherwise the car is drawn first and the upper tiles cover it.
		if (mapView == 1) {
			drawUpTile(g);
			drawDownEffect(g);
			myCar.draw(g, bPause);
		} else {
			drawDownEffect(g);
			myCar.draw(g, bPause);
			drawUpTile(g);
		}

		// Draws object tiles in rows from 6 above to 8 below the car's row.
		for (int i = myCar.sy - 6; i < myCar.sy + 9; i++)
			drawObjTile(g, i);
		
		drawItem(g);
		
		drawUpEffect(g);

		if (!bPause) {
			DftPoint += drawDrift(g);	
		}
		
		if (state == FAIL) {
			g.drawImageGL(imgMedal, MainView.hw, MainView.hh - 10, def.CENTER);
			
			// After a result, the medal or fail image stays up until `drawTimer` passes frame 10,
			// and then the scene changes.
			if (drawTimer.getFrame() > 10)
				MainView.nextScene(Scene.TUTORIAL);
		} else if (state == CLEAR) {
			if (imgSig.getFrame() > 6)
				imgSig.setFrame(6);
			if (imgMedal != null){
				g.drawImageGL(imgMedal, MainView.hw, MainView.hh - 10, def.CENTER);
			}
			
			if (drawTimer.getFrame() > 10)
				MainView.nextScene(Scene.TUTORIAL);
		} else {
			if (state == READY) {
				if (bLoadSig) {
					bLoadSig = false;
					imgSig.setLoop(false);
					imgSig.setDelay(1000);
					imgSig.setFrame(0);
				}
				// The lap timer is recreated on every READY frame, so it reads zero at the moment
				// the race turns to RUN.
				LapTimer = new Timer(10);
				
				// The race starts once the signal animation passes frame 3. A forced sample then
				// gives the ghost recording its starting point; until then each signal frame plays
				// a tick sound.
				if (imgSig.getFrame() > 3) {
					state = RUN;
					myCar.bHold = false;
					Sound.play(7, false);
					Sound.playbg(3);
					putPos(true);
				} else
				if (imgSig.isNextFrame())
					Sound.play(6, false);
			} else {
				if (ghostCar.x > 0){
					getPos();
					if (!bPause) {
						ghostCar.x += ghostCar.vp.x;
						ghostCar.y += ghostCar.vp.y;
					}

					// Manhattan distance from the screen centre, where the player's car is drawn.
					// Within 200 the ghost fades, e.g. a distance of 100 gives alpha 155.
					int al = Math.abs(ghostCar.drawX - MainView.hw)
							+ Math.abs(ghostCar.drawY - MainView.hh);

					
					g.setFontColor(0xffffffff);
					
					if (al > 200) {
						g.setAlpha(255);
					} else {
						g.setAlpha(al + 55);
					}

					ghostCar.draw(g, bPause);
					
					g.setFontSize(10.0f);
					g.drawString(SaveData.ghostId, ghostCar.drawX, ghostCar.drawY-38, def.CENTER);
					g.setAlpha(255);
				}
				
				putPos(false);
	
				g.setColor(0xffffffff);
				g.setFontSize(24.0f);
				
				// Checkpoint tiles 28 to 31 must be crossed in order: with `segLap` at 0 only tile
				// 28 counts, then only 29, and so on.
				if (myCar.cTile == segLap + 28 && myCar.cTile < 32){
					segLap++;
				} else
				if (myCar.cTile == 27) {
					// The start tile 27 ends a lap only when every checkpoint up to `maxSeg` has
					// been crossed. Any drift still pending is added to the lap's points first.
					if (segLap == maxSeg) { 
						putPos(true);
						DftPoint += driftPt + driftCnt;
						
						resetDrift();
						if (gameType != T_RACE && gameType != T_DRIFT) {
							if (gameType != TUTOR) {
								// A lower time is a record in TIMEATTACK, and any time is one
								// while `hiScore` is 0.
								if (gameType == TIMEATTACK && (hiScore == 0 || hiScore > LapTimer.getFrame())) {
									hiScore = LapTimer.getFrame();
									
									imgSig.close();
									imgSig = new MMR("newr");
									imgSig.setLoop(false);
									
									saveGhostCar();
									
									if (SaveData.ghostId.equals(""))
										setGhost(true);
									else
										setGhost(false);
									
									SaveData.bNewRecord = true;
									Sound.play(14, false);
								} else
								if (gameType == DRIFT && SaveData.limitTime - LapTimer.getFrame() > 0 && (hiScore == 0 || hiScore <= DftPoint)) {
									hiScore = DftPoint;
									
									imgSig.close();
									imgSig = new MMR("newr");
									imgSig.setLoop(false);
									
									saveGhostCar();
									
									if (SaveData.ghostId.equals(""))
										setGhost(true);
									else
										setGhost(false);
									
									SaveData.bNewRecord = true;
									Sound.play(14, false);
								} else {
									setGhost(false);
									Sound.play(4, false);
								}
			
								// Looping modes start the next lap from zero points, no
								// checkpoints and a fresh timer, with a forced sample.
								DftPoint = 0;
								segLap = 0;
								LapTimer = new Timer(10);
								putPos(true);
							}
						} else 
						if (gameType == T_DRIFT && DftPoint < SaveData.medal[0]) {
							setState(FAIL);
						} else {
							setState(CLEAR);
						}
					}
				} else if (myCar.cTile == 32) {
					// Tiles 32 and 33 switch the drawing order of the car and the upper tiles; 34
					// and 35 set the car's floor.
					mapView = 0;
				} else if (myCar.cTile == 33) {
					mapView = 1;
				} else if (myCar.cTile == 34) {
					myCar.floor = 1;
				} else if (myCar.cTile == 35) {
					myCar.floor = 0;
				}

				if (eventMap != null){
					g.setClip(10,140,200,200);
	
					g.setAlpha(170);
					// Offsets the map image so that the car's position divided by 10000 lands at
					// (110, 240), the centre of the 200x200 clip. A marker is drawn there whose
					// green channel comes from Timer.getFrameLoop(0, 255, 1).
					g.drawImageGLScale(eventMap, 110-myCar.x/10000 , 240-myCar.y/10000, 5, 5, 0);
					g.setColor(0xffff0000 + (Timer.getFrameLoop(0, 255, 1) << 8));
					g.fillRectGL(108, 238, 6, 6);
					
					g.setColor(0xffffffff);
					g.resetClip();
				}
			}
			
			switch (gameType) {
				case TIMEATTACK :
					SaveData.drawTime(g, LapTimer.getFrame(), 10, 60, true);
					
					g.drawImageGL(imgScore[1], 10, 100, 0);
					SaveData.drawTime(g, hiScore, 10, 115, false);
					
					if (ghostScore>0) {
						g.drawImageGL(imgScore[2], 10, 140, 0);
						SaveData.drawTime(g, ghostScore, 12, 155, false);
					}
					
				break;
				case DRIFT :
					SaveData.drawTime(g, SaveData.limitTime - LapTimer.getFrame(), 10, 60, true);
					
					g.drawImageGL(imgScore[0], 10, 100, 0);
					SaveData.tnum.drawNumberGL(g, DftPoint, 168, 120, def.R);
					
					g.drawImageGL(imgScore[1], 10, 150, 0);
					SaveData.snum.drawNumberGL(g, hiScore, 168, 165, def.R);
					
					if (ghostScore>0) {
						g.drawImageGL(imgScore[2], 10, 190, 0);
						SaveData.snum.drawNumberGL(g, ghostScore , 168, 205, def.R);
					}
				break;
				case TUTOR :
					// TUTOR counts down from the first medal time and fails when it runs out.
					SaveData.drawTime(g, SaveData.medal[0] - LapTimer.getFrame(), 10, 60, true);
					if (SaveData.medal[0] - LapTimer.getFrame() < 0) {
						setState(FAIL);
					}
						

					g.drawImageGL(imgScore[1], 10, 100, 0);
					SaveData.drawTime(g, hiScore, 12, 116, false);
					
					if (ghostScore>0) {
						g.drawImageGL(imgScore[2], 10, 140, 0);
						SaveData.drawTime(g, ghostScore, 12, 155, false);
					}
					
				break;
				case T_RACE :
					SaveData.drawTime(g, SaveData.limitTime - LapTimer.getFrame(), 10, 60, true);
					if (SaveData.limitTime - LapTimer.getFrame() < 0) {
						setState(FAIL);
					}
					
					g.drawImageGL(imgScore[0], 10, 95, 0);
					SaveData.drawTime(g, LapTimer.getFrame(), 10, 116, false);
					
					g.drawImageGL(imgScore[1], 10, 140, 0);
					SaveData.drawTime(g, hiScore, 10, 155, false);
					
					if (ghostScore>0) {
						g.drawImageGL(imgScore[2], 10, 180, 0);
						SaveData.drawTime(g, ghostScore, 12, 195, false);
					}
						
				break;
				case T_DRIFT :
					SaveData.drawTime(g, SaveData.limitTime - LapTimer.getFrame(), 10, 60, true);
					if (SaveData.limitTime - LapTimer.getFrame() < 0) {
						setState(FAIL);
					}
					
					g.drawImageGL(imgScore[0], 10, 100, 0);
					SaveData.tnum.drawNumberGL(g, DftPoint, 168, 120, def.R);
					
					g.drawImageGL(imgScore[1], 10, 150, 0);
					SaveData.snum.drawNumberGL(g, hiScore, 168, 166, def.R);
					
					if (ghostScore>0) {
						g.drawImageGL(imgScore[2], 10, 190, 0);
						SaveData.snum.drawNumberGL(g, ghostScore , 168, 205, def.R);
					}
				break;
				case COIN :
					SaveData.drawTime(g, SaveData.limitTime - LapTimer.getFrame(), 10, 60, true);
					if (SaveData.limitTime - LapTimer.getFrame() < 0) {
						setState(FAIL);
					}
					
					g.drawImageGL(imgScore[0], 10, 95, 0);
					SaveData.drawTime(g, LapTimer.getFrame(), 10, 116, false);
					
					g.drawImageGL(imgScore[1], 10, 140, 0);
					SaveData.drawTime(g, hiScore, 10, 155, false);
					
					if (ghostScore>0) {
						g.drawImageGL(imgScore[2], 10, 180, 0);
						SaveData.drawTime(g, ghostScore, 12, 195, false);
					}
						
					// COIN clears when the item list is empty and otherwise shows how many items
					// are left.
					int itemNum = itemv.size();
						if (itemNum == 0){
							setState(CLEAR);
						} else {
							SaveData.tnum.drawNumberGL(g, itemNum, MainView.hw, 80, def.CENTER);
						}
				break;
			}
		}
		
		if (imgSig != null)
			imgSig.draw(g, MainView.hw, MainView.hh - 100);
	}

	@Override
	void initMap() {
		for (int j=0;j<y;j++) {
			for (int i=0;i<x;i++) {
				int temp = getTileBase(0, i, j);
				
				// `maxSeg` becomes the highest checkpoint number, where tile code c gives c-27.
				// For example, tiles 28, 29 and 30 give 3. It is never less than 1.
				if (temp > 27 && temp < 32 && temp-27 > maxSeg)
					maxSeg = temp-27;
			}
		}
		
		if (maxSeg <= 0)
			maxSeg = 1;

		// place the car in the middle of the start line
		for (int j=0;j<y;j++) {
			for (int i=0;i<x;i++) {
				// Takes the first start tile in row order. If its right neighbour is also a start
				// tile, the line runs horizontally and the car faces dir 0; otherwise it runs
				// vertically and the car faces dir 2. With n start tiles the car is set (n-1)/2
				// tiles along the line, e.g. 2 for n = 5, and centred within that tile.
				if (getTileBase(0, i, j) == 27) {
					if (getTileBase(0, i+1, j) == 27) {
						int n=1;
						while (getTileBase(0, i+n, j) == 27) n++;
						myCar.setPOS(
								i*SEG*Map.SIZE + ((n-1)/2)*SEG*Map.SIZE + (SIZE>>1)*SEG,
								j*SEG*Map.SIZE + (SIZE>>1)*SEG);							
						myCar.setDir(0);
						return;
					} else {
						int n=1;
						while (getTileBase(0, i, j+n) == 27) n++;
						myCar.setPOS(
								i*SEG*Map.SIZE + (SIZE>>1)*SEG,
								j*SEG*Map.SIZE + ((n-1)/2)*SEG*Map.SIZE + (SIZE>>1)*SEG);
						myCar.setDir(2);
						return;
					}
				}
			}
		}
	}
	
	@Override
	void pause() {
		bPause = true;
		// Before the race only the signal animation runs, so it is the one paused; after that it
		// is the lap timer.
		if( state == READY ){
			imgSig.pause();
		} else {
			LapTimer.pause();
		}
	}
	
	@Override
	void resume() {
		bPause = false;
		if( state == READY ){
			imgSig.resume();
		} else {
			LapTimer.resume();
		}
	}

	@Override
	void setState(int s) {
		// A result is applied only once: a session that has already cleared or failed ignores
		// further results.
		if (s == CLEAR && state != FAIL && state != CLEAR) {
			Log.d("Time", "" + LapTimer.getFrame());
			if (imgSig != null) imgSig.close();
			
			// T_DRIFT first adds any pending drift. Medals go by point thresholds, highest first;
			// points below medal[0] fail the run even when they beat `hiScore`.
			if ( gameType == T_DRIFT ) {
				DftPoint += driftPt + driftCnt;
				
				if (hiScore <= DftPoint){
					hiScore = DftPoint;
					
					int medal = -1;
					
					if (hiScore >= SaveData.medal[2]) 
						medal = 2;
					else if (hiScore >= SaveData.medal[1])
						medal = 1;
					else if (hiScore >= SaveData.medal[0])
						medal = 0;
					
					if (medal < 0) {
						imgSig = null;
						imgMedal = Image.loadPng("img/fail");
						drawTimer = new Timer(200);
						
						state = FAIL;
						
						return;
					}
					
					saveGhostCar();
					
					if (SaveData.ghostId.equals(""))
						setGhost(true);
					else
						setGhost(false);

					imgSig = new MMR("newr");
					
					// Pays only when the medal beats the one already held (`getMedal`). Each
					// amount is scaled by selCtlg+1: with selCtlg 0 and getMedal 0, a medal of 2
					// earns 500 + 400 + 100 = 1000.
					if (medal + 1 > SaveData.getMedal){
						imgMedal = Image.loadPng("img/ta/" + medal);
						
						if (medal == 2)
							SaveData.medalPrice += (SaveData.selCtlg+1) * 500;
	
						if (medal >= 1 && SaveData.getMedal < 2)
							SaveData.medalPrice += (SaveData.selCtlg+1) * 400;
						if (SaveData.getMedal < 1)
							SaveData.medalPrice += (SaveData.selCtlg+1) * 100;
					}
					
					SaveData.bNewRecord = true;
					Sound.play(14, false);
				} else {
					int medal = -1;
					
					if (DftPoint >= SaveData.medal[2]) 
						medal = 2;
					else if (DftPoint >= SaveData.medal[1])
						medal = 1;
					else if (DftPoint >= SaveData.medal[0])
						medal = 0;
					
					if (medal < 0) {
						imgSig = null;
						imgMedal = Image.loadPng("img/fail");
						drawTimer = new Timer(200);
						state = FAIL;
						
						return;
					}
					
					imgSig = new MMR("clear");
					Sound.play(13, false);
				}
				
			} else 
			if ( (gameType == TUTOR || gameType == T_RACE || gameType == COIN) && 
					(hiScore == 0 || hiScore > LapTimer.getFrame())) {

					hiScore = LapTimer.getFrame();
					
					saveGhostCar();
					
					if (SaveData.ghostId.equals(""))
						setGhost(true);
					else
						setGhost(false);
					
					imgSig = new MMR("clear");
					imgSig.close();
					imgSig = new MMR("newr");
					
					int medal;
					
					if (hiScore <= SaveData.medal[2]) 
						medal = 2;
					else if (hiScore <= SaveData.medal[1])
						medal = 1;
					else
						medal = 0;

					if (medal + 1 > SaveData.getMedal){
						imgMedal = Image.loadPng("img/ta/" + medal);
						
						if (medal == 2)
							SaveData.medalPrice += (SaveData.selCtlg+1) * 500;
	
						if (medal >= 1 && SaveData.getMedal < 2)
							SaveData.medalPrice += (SaveData.selCtlg+1) * 400;
						if (SaveData.getMedal < 1)
							SaveData.medalPrice += (SaveData.selCtlg+1) * 100;
					}
					
					SaveData.bNewRecord = true;
					Sound.play(14, false);
				} else {
					imgSig = new MMR("clear");
					Sound.play(13, false);
				}

			imgSig.setFrame(0);
			imgSig.setLoop(false);
			
			drawTimer = new Timer(200);
			
			state = CLEAR;
		
			Sound.play(4, false);
		} else
		if (s == FAIL && state != FAIL && state != CLEAR) {
			if (imgSig != null) imgSig.close();
			imgSig = null;
			drawTimer = new Timer(200);
			
			imgMedal = Image.loadPng("img/fail");
			drawTimer = new Timer(200);
			
			state = FAIL;
		}
	}
	
	/**
	 * Hull damage is (15 + speed) * 150, e.g. 5250 at speed 20, floored at 0, and is skipped when
	 * cashItem[1] is nonzero. Hits at speeds over 30 use the stronger effect type 1.
	 */
	private void setCrash(float speed) {
		if (SaveData.cashItem[1] == 0) {
			SaveData.hull -= (15+speed)*150;
			if (SaveData.hull < 0)
				SaveData.hull = 0;
		}
		
		if (speed > 30){
			setHit(1, myCar.x, myCar.y);
		} else
			setHit(0, myCar.x, myCar.y);

		// Forced samples are taken before and after the 300-frame penalty. Both hold the same
		// position, so on replay the ghost stands still until the timer catches up with the second
		// sample.
		putPos(true);
		
		// time penalty for hitting a wall
		LapTimer.setFrame(LapTimer.getFrame() + 300);
		putPos(true);
	}
}
