/*
 * Simulates one traffic car on a tile grid. Position is kept in x and y as fixed-point units:
 * x/Map.SEG is the screen-scale coordinate, and a cell spans 50 of those. sx, sy and cTile cache
 * the grid cell and its base tile. run, or control, which run calls until a chase starts, picks a
 * target speed cSpeed and a heading dir. drive then eases speed and velocity toward them, moves
 * the car and refreshes the cell; wallCD resolves wall tiles from that refreshed cTile. draw
 * places the sprite relative to the map camera and reports when the car is far outside the view.
 * The static map must be set before any per-tick method runs.
 */
package velnerel.game.Taxi;

import velnerel.lib.G;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.POS;
import velnerel.lib.Timer;

/*
		Aspect Ratio : 3/5
*/

public class Vehicle extends POS{
	/**
	 * Shared by every vehicle; it supplies tile lookups, the tick interval itv, camera offsets and
	 * the scratch tempPos.
	 */
	public static Map map;
	/**
	 * Scratch slot for the car last returned by tf.isInCar; being static, every vehicle overwrites
	 * it.
	 */
	static Vehicle tv;
	
	/**
	 * Heading 0..7, kept in range by setDir. 0 steps to smaller y, 2 to larger x, 4 to larger y
	 * and 6 to smaller x; odd values are the diagonals between them.
	 */
	public int dir; 
	/**
	 * 2 makes a chasing car turn one step per call; 3 ignores signals and looks fewer cells ahead;
	 * 1 makes tile 9 solid in wallCD.
	 */
	public int vCtrlType; 
	POS ap = new POS();
	/**
	 * Target cell of a lane change or chase detour; a zero coordinate means no target.
	 */
	POS tPos = new POS();
	/**
	 * Half extents of the car in world units, recomputed from the sprite by setDir.
	 */
	POS size = new POS();
	/**
	 * Velocity added to x and y each drive call; getMV also writes into it.
	 */
	POS vp = new POS();
	/**
	 * Velocity that drive aims for from speed and dir before grip limits the change.
	 */
	POS dp = new POS();
	int carType; 
	int acc;
	float speed;
	/**
	 * Speed wanted for this tick, reset to mSpeed and then lowered by control or run.
	 */
	float cSpeed;
	/**
	 * Cruising speed chosen in setDrive.
	 */
	float mSpeed;
	
	int grip, height; 
	/**
	 * Most a velocity axis may change per drive call; it is 0 until the first drive, so that first
	 * move changes vp only if dp lies exactly on it.
	 */
	int gr; 
	/**
	 * Layer index passed to every map tile query; tiles 34 and 35 switch it in drive.
	 */
	int floor; 
	MMR img;
	int cTile;
	int drawX, drawY; 
	int sx,sy;
	boolean bSwitchLane;
	boolean bChase;
	int state;
	Timer timer;
	/**
	 * Planned turn heading, always even, consumed at junction tiles and U-turn tiles in control.
	 */
	int aiDrive;
	int realSpeed; 
	//CAR STATES
	static final int DRIFT=0;
	/**
	 * GRIP and ACCEL share the value 1, so a state of 1 matches both names.
	 */
	static final int GRIP=1;
	static final int ACCEL=1;
	static final int CRUISE=2;
	static final int BRAKE=4;
	static final int REVERSE=5;
	static final int CRASH=6;
	static final int BOOST=7;
	
	
	/**
	 * Leaves every field at its default; pos is not read and img stays null, so setDir and draw
	 * cannot run until img is set.
	 */
	public Vehicle(POS pos) {
	}
	
	/**
	 * i indexes Traffic.mmrName and becomes carType. bSwitchLane is chosen before setDrive because
	 * mSpeed depends on it, and setDir comes after img is built because it sizes the car from the
	 * sprite.
	 */
	public Vehicle(POS pos, int baseDir, MMR imgVe, int i) {
		carType = i;
		acc = 10;
		speed = 0.0f;
		floor = 0;
		img = new MMR(Traffic.mmrName[i],imgVe);
		img.setLoop(true);
		
		if (pos!=null){
			// Grid cells are 50 units times Map.SEG, and the +25 puts the car in the cell's
			// center. Example: pos (2,3) gives x = 125*SEG and y = 175*SEG.
			x = (pos.x*50+25)*Map.SEG;
			y = (pos.y*50+25)*Map.SEG;
		}
		
		// Decides whether this car may change lanes; setDrive also gives such cars 50 more
		// cruising speed.
		bSwitchLane = MathEx.rate(100);

		// POLICE COP
		if (carType==9){
			vCtrlType = 2;
			bChase = false;
		}
		
		setDrive();
		setDir(baseDir);
		// 2 times the random pick, so the first planned turn is an even heading.
		aiDrive = 2 * MathEx.rand(0,3);
	}
	
	int getXSize() {
		return size.x;
	}
	int getYSize() {
		return size.y;
	}
	
	/**
	 * Centers the car in grid cell pos, as the constructor does.
	 */
	void setPOS(POS pos) {
		x = (pos.x*50+25)*Map.SEG;
		y = (pos.y*50+25)*Map.SEG;
	}
	
	
	/**
	 * Takes raw world units, not a cell.
	 */
	public void setPOS(int tx,int ty){
		x = tx;
		y = ty;
	}
	/**
	 * Returns the shared map.tempPos holding this car's cell; the next getPOS call on any vehicle
	 * overwrites it, so callers must copy it to keep it.
	 */
	public POS getPOS(){
		map.tempPos.x = sx;
		map.tempPos.y = sy;
		return map.tempPos;
	}
	
	/**
	 * Restarts the car from rest. Example: a random base of 100 with bSwitchLane gives cSpeed =
	 * mSpeed = 150. Type 9 gets acc 30 against 120 for the rest, so it eases toward its target
	 * speed more slowly in drive.
	 */
	void setDrive() {
		state = ACCEL;
		speed = 0;
		
		int s = MathEx.rand(80,160);
		cSpeed = mSpeed = s+(bSwitchLane?50:0);
		
		
		if (carType == 9){ 
			acc = 30; //COP ACCEL
		}
		else acc = 120; //ACCEL
		grip = 70;
	}
	
	POS getMV(int tDir) {
		// speed*map.itv is cast to int before scaling by the sine and dividing by 500; the result
		// replaces vp.
		vp.x = (int) (speed * map.itv) * MathEx.sin(tDir) / 500;
		vp.y = (int) (speed * map.itv) * MathEx.cos(tDir) / 500;
		return vp;
	}
	
	/**
	 * Compares the direction of vp with the facing, or with the opposite facing in REVERSE. It
	 * returns 0 when vp is zero or lies along it, 1 when vp is off-axis but within 45 degrees, and
	 * 2 when further off. For dir 2, vp (10,0) gives 0, (10,3) gives 1 and (-5,0) gives 2; case 0
	 * alone returns -2 when vp.x is negative.
	 */
	int getAngleDif() {
		int result=0;
		if (vp.y != 0 || vp.x != 0) {
			int tDir=dir;
			if (state==REVERSE)	tDir = (dir+4)%8;

			switch (tDir) {
			case 0:
				if (vp.y < 0) {
					if (vp.x == 0) {
						break;
					} else if (-vp.y >= Math.abs(vp.x)){
						result = 1;
						break;
					}	
				}
				// Example: dir 0 with vp (5,2) is not heading toward smaller y, so it gets 2.
				result = ( vp.x < 0 ? -2 : 2);
				break;
			case 1:
				if (vp.x < 0 || vp.y > 0)	result = 2;
				else if ((-vp.x) != vp.y)	result = 1;
				break;
			case 2:
				if (vp.x < 0 || vp.y != 0) {
					result = (vp.x >= Math.abs(vp.y) ? 1 : 2);
				}
				break;
			case 3:
				if (vp.x < 0 || vp.y < 0)	result = 2;
				else if (vp.x != vp.y)	result = 1;
				break;
			case 4:
				if (vp.y < 0) {
					result =  2;
				} else if (vp.x != 0){
					result = (vp.y >= Math.abs(vp.x) ? 1 : 2);
				}
				break;
			case 5:
				if (vp.x > 0 || vp.y < 0)	result = 2;
				else if (-vp.x != vp.y)	result = 1;
				break;
			case 6:
				if (vp.x > 0) {
					result = 2;
				} else if (vp.y != 0){
					result = (-vp.x >= Math.abs(vp.y) ? 1 : 2);
				}
				break;
			case 7:
				if (vp.x > 0 || vp.y > 0)	result = 2;
				else if (vp.x != vp.y)	result = 1;
				break;
			default:
				result = 2;
			}
		}
		return result;
	}
	
	/**
	 * A car that is not chasing drives as traffic. It starts a chase only when the player's cell
	 * is under 8 columns and 6 rows away and tf.myCar.bIligal is set. Once bChase is true, control
	 * no longer runs for this car.
	 */
	void run(Traffic tf){
		if (bChase==false){
			control(tf);
			if (Math.abs(tf.myCar.sx-sx) < 8 && Math.abs(tf.myCar.sy-sy) < 6){
				if (tf.myCar.bIligal){
					bChase=true;
					tf.setChase();
				}
			}
		}else{
			if (state==CRASH) cSpeed=0; //CRASH
			else{
				int ox=x/Map.SEG % 50;
				int oy=y/Map.SEG % 50;
					
				// The chase lookahead is speed/40 cells, capped at 4.
				cSpeed=mSpeed;
				
				//MAX COLLISION CHECK
				int s=(int)(speed/40);
				if (s>4) s=4;
				
				//Setting Angle
				
				if (vCtrlType == 2){
					int dd;
					// Adding 27 before dividing by 45 rounds the angle to the nearest of 8
					// headings. Example: angle 80 gives 107/45 = 2, and 340 gives 367/45 = 8,
					// which %8 makes 0.
					if (tPos.x==0)	dd = (MathEx.getAngle(tf.myCar.sx-sx, tf.myCar.sy-sy)+27)/45%8;
					else if (tPos.x==sx || tPos.y==sy){
						tPos.x = tPos.y = 0;
						dd = (MathEx.getAngle(tf.myCar.sx-sx, tf.myCar.sy-sy)+27)/45%8;
					}else dd = (MathEx.getAngle(tf.myCar.sx-tPos.x, tf.myCar.sy-tPos.y)+27)/45%8;	
					
					// Turns one step the short way round. Example: dir 7 and dd 1 differ by 6,
					// which is over 4, so setDir(8) wraps to 0.
					if (dd < dir){
						if (dir-dd > 4) setDir(dir+1);
						else setDir(dir-1);
					}
					else if (dd > dir){
						if(dd-dir > 4) setDir(dir-1);
						else setDir(dir+1);
					}
					
				}else{	
					// Uses the vector from the player to this car, the reverse of the type 2 aim;
					// setDir wraps the result into 0..7.
					setDir((MathEx.getAngle(sx-tf.myCar.sx, sy-tf.myCar.sy)+27)/45);				
				}
		
				int tDir = dir;
				int tx=0, ty=0;
				// Probes s+2 cells along dir from the car's own cell; the first car that is not
				// the player caps cSpeed.
				for (int i=0;i<=s+1;i++){
					tv = tf.isInCar(sx+tx, sy+ty, this);
					ahead: if (tv!=null && tv != tf.myCar){
						// For the two nearest probe cells, only a car lying ahead along dir counts
						// as a blocker; another is passed over and the probe moves on.
						if (i<2){
							switch (dir){
							case 0:
								if (tv.y < y) break;
								break ahead;
							case 1:
								if (tv.y >= y || tv.x <= x) break ahead;
								break;
							case 2:
								if (tv.x > x) break;
								break ahead;
							case 3:
								if (tv.y <= y || tv.x <= x) break ahead;
								break;
							case 4:
								if (tv.y > y) break;
								break ahead;
							case 5:
								if (tv.y <= y || tv.x >= x) break ahead;
								break;
							case 6:
								if (tv.x < x) break;
								break ahead;
							case 7:
								if (tv.y >= y || tv.x >= x) break ahead;
								break;
							}
						}
						
						// Manhattan distance in world units, less a 61000 margin, per 1500.
						// Example: a gap of 91000 allows at most 20; gaps under 61000 stop the
						// car.
						int ds=(Math.abs(tv.x-x)+Math.abs(tv.y-y)-61000)/1500;
						if (ds < 0) ds=0;
						if (cSpeed > ds) cSpeed = ds;
						break;
					}

					switch (dir){
					case 0:
						ty--;
						break;
					case 1:
						ty--;
						tx++;
						break;
					case 2:
						tx++;
						break;
					case 3:
						ty++;
						tx++;
						break;
					case 4:
						ty++;
						break;
					case 5:
						ty++;
						tx--;
						break;
					case 6:
						tx--;
						break;
					case 7:
						tx--;
						ty--;
						break;
					}
				}
			}
		}
	}
	/**
	 * Traffic driving for one tick. It looks ahead to cap cSpeed at signals and turns, steers by
	 * the current tile's code, then probes for cars ahead to brake or change lanes. The tile codes
	 * 11 to 14 pair with headings 0, 2, 4 and 6, as the lane-change branches show.
	 */
	void control(Traffic tf) {
		if (state==CRASH) cSpeed=0; //CRASH
		else{
			int ox=x/Map.SEG % 50;
			int oy=y/Map.SEG % 50;
			int s;
			
			//MAX COLLISION CHECK
			if (vCtrlType == 3){
				// Type 3 looks ahead at most 2 cells, others up to 6.
				s=(int)(speed/60);
				if (s>2) s=2;
			}else{
				s=(int)(speed/30);
				if (s>6) s=6;
			}
			
			cSpeed=mSpeed;
			
			// Heading 0 scans cells from i=1 to s+1, while headings 2, 4 and 6 below scan from 1
			// to s-1.
			if (dir==0){
				for (int i=1;i<=s+1;i++){
					if (cSpeed>50){
						int tile=map.getTileBase(floor, sx, sy-i);
						if (tile == 11 || tile == 10);
						else {
							// Signal tiles cap speed to 50 unless tf.signal equals this heading;
							// type 3 ignores signals.
							if (tile == 15 && tf.signal!=0 && vCtrlType!= 3){
								if (cSpeed>50) cSpeed=50;
							}
							else if (tile == 19 && aiDrive==2 || tile == 23){
								if (cSpeed>80) cSpeed=80;
							}
							else if (cSpeed>80) cSpeed=80;
						}
					}
				}		
				
				//Decide Block Tile
				int tile=map.getTileBase(floor,sx,sy);
				// Tiles 23 to 26 set aiDrive and a diagonal heading, which the diagonal branches
				// below follow until the road heading returns.
				if (tile == 23){ //CATCH U
					aiDrive = 7;
					setDir(7);
				}
				else if ( tile == 12 || tile == 16 || (tile == 19 && aiDrive==2) ) setDir(1);
				else if ( tile == 14 || tile == 18 ){
					setDir(7);
				}
				else if (tile == 15){
					// At a red signal the car stops. Otherwise the cell offset keeps it in the
					// 20..30 band: below 20 it veers to one diagonal, above 30 to the other.
					if (tf.signal!=0 && vCtrlType!= 3) cSpeed=0;
					if (ox < 20) setDir(1);
					else if (ox > 30) setDir(7);
				}
				else{
					if (ox < 20) setDir(1);
					else if (ox > 30) setDir(7);
				}
			}
			else if (dir==2){
				for (int i=1;i<s;i++){
					if (cSpeed>50){
						int tile=map.getTileBase(floor, sx+i, sy);
						if (tile == 12 || tile == 10);
						else {
							if (tile == 16 && tf.signal!=2 && vCtrlType!= 3){//SING BLOCK
								if (cSpeed>50) cSpeed=50;
							}
							else if (tile == 20 && aiDrive==4 || tile == 24){
								if (cSpeed>80) cSpeed=80;
							}
							else if (cSpeed>80) cSpeed=80;
						}
					}
				}
				
				int tile=map.getTileBase(floor,sx,sy);
				if (tile == 24){ //CATCH U
					aiDrive = 1;
					setDir(1);
				}
				else if ( tile == 13 || tile == 17 || (tile == 20 && aiDrive==4) ) setDir(3);
				else if ( tile == 11 || tile == 15 )
					setDir(1);
				else if (tile == 16){
					if (tf.signal!=2 && vCtrlType!= 3) cSpeed=0;
					if (oy < 20) setDir(3);
					else if (oy > 30) setDir(1);
				}
				else{
					if (oy < 20) setDir(3);
					else if (oy > 30) setDir(1);
				}
			}
			else if (dir==4){
				for (int i=1;i<s;i++){
					if (cSpeed>50){
						int tile=map.getTileBase(floor, sx, sy+i);
						if (tile == 13 || tile == 10);
						else {
							if (tile == 17 && tf.signal!=4 && vCtrlType!= 3){//SING BLOCK
								if (cSpeed>50) cSpeed=50;
							}
							else if (tile == 21 && aiDrive==6 || tile == 25){
								if (cSpeed>80) cSpeed=80;
							}
							else if (cSpeed>80) cSpeed=80;
						}
					}
				}			
				
				int tile=map.getTileBase(floor,sx,sy);
				if (tile == 25){ //CATCH U
					aiDrive = 3;
					setDir(3);
				}
				else if ( tile == 14 || tile == 18 || (tile == 21 && aiDrive==6) ) setDir(5);
				else if ( tile == 12 || tile == 16 )
					setDir(3);
				else if (tile == 17){
					if (tf.signal!=4 && vCtrlType!= 3) cSpeed=0;
					if (ox < 20) setDir(3);
					else if (ox > 30) setDir(5);
				}
				else{
					if (ox < 20) setDir(3);
					else if (ox > 30) setDir(5);
				}
			}
			else if (dir==6){
				for (int i=1;i<s;i++){
					if (cSpeed>50){
						int tile=map.getTileBase(floor, sx-i, sy);
						if (tile == 14 || tile == 10);
						else {
							if (tile == 18 && tf.signal!=6 && vCtrlType!= 3){//SING BLOCK
								if (cSpeed>50) cSpeed=50;
							}
							else if (tile == 22 && aiDrive==0 || tile == 26){
								if (cSpeed>80) cSpeed=80;
							}
							else if (cSpeed>80) cSpeed=80;
						}
					}
				}				

				int tile=map.getTileBase(floor,sx,sy);
				if (tile == 26){ //CATCH U
					aiDrive = 5;
					setDir(5);
				}
				else if ( tile == 11 || tile == 15 || (tile == 22 && aiDrive==0) ) setDir(7);
				else if ( tile == 13 || tile == 17 )
					setDir(5);
				else if (tile == 18){
					// Unlike the other headings, the stop applies only while ox is under 40.
					if (tf.signal!=6 && vCtrlType!= 3 && ox < 40){
						cSpeed=0;
					}
					if (oy < 20) setDir(5);
					else if (oy > 30) setDir(7);
				}
				else{
					if (oy < 20) setDir(5);
					else if (oy > 30) setDir(7);
				}
			}
			else if (dir==1)
			{
				// Diagonal moves are capped at 50 until the car straightens.
				if (cSpeed>50) cSpeed=50;
				
				// Without a detour target, the tile's direction code decides when to straighten. A
				// cardinal code is taken once the offset passes 20 or 30, and cruising speed
				// returns with it. Negative codes complete a planned turn only when aiDrive
				// matches.
				if (tPos.x==0||tPos.y==0){
					int tile=map.getTileDir(floor,sx,sy);
					if (tile==-19 && aiDrive==2){
						if (oy< 30){
							cSpeed=mSpeed;
							setDir(2);
						}
					}else if (tile==0){
						if (ox > 20){
							cSpeed=mSpeed;
							setDir(tile);
						}
					} 
					else if (tile == 2){
						if (oy < 30){
							cSpeed=mSpeed;
							setDir(tile);
						}
					}
					else if (aiDrive == 1 && ox > 20){ 
						// U-turn sweep: it reads up to 10 cells along the target heading, skips
						// negative codes and stops at the first non-negative one. Only when that
						// one matches does the car straighten and draw a new plan, where a result
						// of 0 is replaced by 2.
						for (int i=0;i<10;i++){
							tile=map.getTileDir(floor, sx, sy-i);
							if (tile<0) continue;

							if (tile==0){ 
								setDir(tile);
								aiDrive = 2 * MathEx.rand(0,3);
								if (aiDrive==0) aiDrive=2;
							}
							break;
						}
					} 
				}else if (tPos.x==sx || tPos.y==sy){
					tPos.x=tPos.y=0;
				}
			}
			else if (dir==3)
			{
				if (cSpeed>50) cSpeed=50;
				
				if (tPos.x==0||tPos.y==0){
					int tile=map.getTileDir(floor,sx,sy);
					if (tile==-20 && aiDrive==4){
						if (ox> 20){
							cSpeed=mSpeed;
							setDir(4);
						}
					}else if (tile==2){
						if (oy> 20){
							cSpeed=mSpeed;
							setDir(tile);
						}
					} 
					else if (tile == 4){
						if (ox> 20){
							cSpeed=mSpeed;
							setDir(tile);
						}
					}
					else if (aiDrive == 3 && oy > 20){ 
						for (int i=0;i<10;i++){
							tile=map.getTileDir(floor, sx+i, sy);
							if (tile<0) continue;

							if (tile==2){ 
								setDir(tile);
								aiDrive = 2 * MathEx.rand(0,3);
								if (aiDrive==2) aiDrive=4;
							}
							break;
						}
					}
				}else if (tPos.x==sx || tPos.y==sy){
					tPos.x=tPos.y=0;
				}
			}
			else if (dir==5)
			{
				if (cSpeed>50) cSpeed=50;
				
				if (tPos.x==0||tPos.y==0){
					int tile=map.getTileDir(floor,sx,sy);
					if (tile==-21 && aiDrive == 6){
						if (oy > 20){
							cSpeed=mSpeed;
							setDir(aiDrive);
						}
					}else if (tile==4){ 
						if (ox < 30){
							cSpeed=mSpeed;
							setDir(tile);
						}
					}
					else if (tile==6){ 
						if (oy > 20){
							cSpeed=mSpeed;
							setDir(tile);
						}
					}
					else if (aiDrive == 5 && ox < 30){ 
						for (int i=0;i<10;i++){
							tile=map.getTileDir(floor, sx, sy+i);
							if (tile<0) continue;

							if (tile==4){ 
								setDir(tile);
								aiDrive = 2 * MathEx.rand(0,3);
								if (aiDrive==4) aiDrive=6;
							}
							break;
						}
					}
				}else if (tPos.x==sx || tPos.y==sy){
					tPos.x=tPos.y=0;
				}
			}
			else if (dir==7)
			{
				if (cSpeed>50) cSpeed=50;
				
				if (tPos.x==0||tPos.y==0){
					int tile=map.getTileDir(floor,sx,sy);
					if (tile==-22 && aiDrive==0){
						if (ox < 30){
							cSpeed=mSpeed;
							setDir(0);
						}
					}else if (tile==0){ 
						if (ox < 30){
							setDir(tile);
						}
					} 
					else if (tile == 6){ 
						if (oy < 30){
							setDir(tile);
							cSpeed=mSpeed;
						}
					}
					else if (aiDrive == 7 && oy < 30){
						for (int i=0;i<10;i++){
							tile=map.getTileDir(floor, sx-i, sy);
							if (tile<0) continue;

							if (tile==6){ 
								setDir(tile);
								aiDrive = 2 * MathEx.rand(0,3);
								if (aiDrive==6) aiDrive=0;
							}
							break;
						}
					}
				}else if (tPos.x==sx || tPos.y==sy){
					tPos.x=tPos.y=0;
				}
			}
			
			
			
			//COLLISION CHECK
			int temp;
			int tDir = dir;
			int tx=0, ty=0;
			// Probes s+2 cells from the car's own cell. The first occupied cell either triggers a
			// lane change, which breaks without slowing, or caps cSpeed.
			for (int i=0;i<=s+1;i++){
				tv = tf.isInCar(sx+tx, sy+ty, this);
				ahead: if (tv!=null){
					//CHANGE LANE
					if (bSwitchLane && tPos.x==0 && tPos.y == 0){
						// A lane change needs a blocker within 3 cells, a matching road tile
						// diagonally ahead and no car reported by the isInCar area check; it then
						// records the target cell in tPos and turns diagonal.
						if (i < 3){
							if (cTile==11){ 
								if (map.getTileBase(floor, sx-1, sy-1) == 11 &&
										tf.isInCar(sx-1,sy-i-3,1, i+5, this) == null
									)
								{ 
									tPos.x=sx-1; tPos.y=sy-1;
									setDir(7);break;
								}
								else if (map.getTileBase(floor, sx+1, sy-1) == 11 &&
										tf.isInCar(sx+1,sy-i-3,1, i+5, this) == null
									)
								{
									tPos.x=sx+1; tPos.y=sy-1;
									setDir(1);break;
								}
							} 
							else if (cTile==12){
								if (map.getTileBase(floor, sx+1, sy-1) == 12 &&
										tf.isInCar(sx-2,sy-1,i+5, 1, this) == null
									)
								{ 
									tPos.x=sx+1; tPos.y=sy-1;
									setDir(1);break;
								}
								else if (map.getTileBase(floor, sx+1, sy+1) == 12 &&
										tf.isInCar(sx-2,sy+1,i+5, 1, this) == null
									)
								{
									tPos.x=sx+1; tPos.y=sy+1;
									setDir(3);break;
								}
							} 
							else if (cTile==13){
								if (map.getTileBase(floor, sx-1, sy+1) == 13 &&
										tf.isInCar(sx-1,sy-2,1, i+5, this) == null
									)
								{ 
									tPos.x=sx-1; tPos.y=sy+1;
									setDir(5);break;
								}
								else if (map.getTileBase(floor, sx+1, sy+1) == 13 &&
										tf.isInCar(sx+1,sy-2,1, i+5, this) == null
									)
								{
									tPos.x=sx+1; tPos.y=sy+1;
									setDir(3);break;
								}
							} 
							else if (cTile==14){
								if (map.getTileBase(floor, sx-1, sy-1) == 14 &&
										tf.isInCar(sx-i-3,sy-1,i+5, 1, this) == null
									)
								{ 
									tPos.x=sx-1; tPos.y=sy-1;
									setDir(7);break;
								}
								else if (map.getTileBase(floor, sx-1, sy+1) == 14 &&
										tf.isInCar(sx-i-3,sy+1,i+5, 1, this) == null
									)
								{
									tPos.x=sx-1; tPos.y=sy+1;
									setDir(5);break;
								}
							} 
						}
					}	
					
					// As in run, a car that is not ahead in the two nearest cells is passed over.
					if (i<2){
						switch (dir){
						case 0:
							if (tv.y < y) break;
							break ahead;
						case 1:
							if (tv.y >= y || tv.x <= x) break ahead;
							break;
						case 2:
							if (tv.x > x) break;
							break ahead;
						case 3:
							if (tv.y <= y || tv.x <= x) break ahead;
							break;
						case 4:
							if (tv.y > y) break;
							break ahead;
						case 5:
							if (tv.y <= y || tv.x >= x) break ahead;
							break;
						case 6:
							if (tv.x < x) break;
							break ahead;
						case 7:
							if (tv.y >= y || tv.x >= x) break ahead;
							break;
						}
					}
					
					// As in run, but with a 71000 margin, so traffic keeps a wider gap. Example: a
					// gap of 101000 allows at most 20.
					int ds=(Math.abs(tv.x-x)+Math.abs(tv.y-y)-71000)/1500;
					if (ds < 0) ds=0;
					
					if (cSpeed > ds) cSpeed = ds;
					break;
				}

				
				// A non-negative tile code makes the probe follow the road's own direction instead
				// of dir.
				temp=map.getTileDir(floor,sx+tx, sy+ty);
				if (temp>=0) tDir=temp;
				
				//Next Block Check Offset
				if (i==0 && tPos.x!=0 && tPos.y!=0){
					switch (tDir){
					case 0:
						if (tPos.x < sx) tx--;
						else if (tPos.x > sx) tx++;
						else  ty-- ;
						break;
					case 2:
						if (tPos.y < sy) ty--;
						else if (tPos.y > sy) ty++;
						else tx++;
						break;
					case 4:
						if (tPos.x < sx) tx--;
						else if (tPos.x > sx) tx++;
						else ty++;
						break;
					case 6:
						if (tPos.y < sy) ty--;
						else if (tPos.y > sy) ty++;
						else tx--;
						break;
				}
				}else{
					switch (tDir){
					case 0:
						ty--;
						break;
					case 2:
						tx++;
						break;
					case 4:
						ty++;
						break;
					case 6:
						tx--;
						break;
				}
				}
			}
		}
	}
	
	/**
	 * Moves the car one tick. Speed above the target drops by gr/40 and is clamped at cSpeed.
	 * Below it, speed gains a share of the gap: cSpeed 100, speed 0, acc 120 and itv 50 give
	 * 100*120*50/90000, about 6.7. Each axis of vp then moves toward dp by at most gr, which lets
	 * the car slide when it turns.
	 */
	void drive(){
		int tDir = dir*45; 
		if (speed >= cSpeed) {
			speed-=gr/40;
			if (speed < cSpeed) speed = cSpeed;
		}else {
			speed += (cSpeed - speed) * acc * map.itv / (900 * cSpeed);
		}

		// Only speed is cast to int, and the division by 700 comes before multiplying by itv.
		dp.x = (int) speed * MathEx.sin(tDir) / 700 * map.itv;
		dp.y = (int) speed * MathEx.cos(tDir) / 700 * map.itv;

		int ox = dp.x - vp.x;
		int oy = dp.y - vp.y;
		if (ox > gr)		vp.x += gr;
		else if (ox < -gr)vp.x -= gr;
		else						vp.x = dp.x;

		if (oy > gr)		vp.y += gr;
		else if (oy < -gr)vp.y -= gr;
		else						vp.y = dp.y;
		x += vp.x;
		y += vp.y;
		
		// Done before the floor check below, which reads the refreshed cTile.
		setPosStat();
		
		if (state == CRASH) {
			// Grip for the next call: grip 70 and itv 50 give 70*2500/200 = 875, or 350 while
			// crashed, when speed is also zeroed.
			gr = grip * map.itv * map.itv / 500;
			speed=0;
		}
		else gr = grip * map.itv * map.itv / 200;
		
		if (cTile == 35) floor = 0;
		else if (cTile == 34) floor = 1;
		
		realSpeed=MathEx.getLength(vp.x, vp.y) / (map.itv*2);
	}
	
	int getSpeed(){
		return realSpeed; 
	}
	
	/**
	 * Must follow any change of x or y so that sx, sy and cTile match the new position.
	 */
	void setPosStat(){
		sx = x/Map.SIZESEG;
		sy = y/Map.SIZESEG;
		cTile = map.getTileBase(floor, sx, sy);
	}
	
	/**
	 * Hard hits, with a Manhattan velocity over 6000, pass 0 to setHit and softer ones pass 1. The
	 * car steps back along vp until its tile is 10 or more; that loop is skipped when vp is zero.
	 */
	void cdSolidWall(){ //Collision Same as Wall
		boolean bNBack = true;
		map.setHit((Math.abs(vp.x)+Math.abs(vp.y)>6000?0:1), x,y);
		
		if (vp.x!=0 || vp.y!=0){
			while (cTile<10){ //Position Adj.
				x-=vp.x;
				y-=vp.y;
				setPosStat();
			}
		}
		
		// A wall above or below reverses and halves vp.y, and one left or right does the same to
		// vp.x. With neither, both reverse. Example: vp (400,-300) with a wall above becomes
		// (400,150).
		if (map.getTileBase(floor, sx, sy-1) < 10 || map.getTileBase(floor, sx, sy+1) < 10){
			vp.y=-vp.y/2;
			bNBack=false;
		}
		if (map.getTileBase(floor, sx-1, sy) < 10 || map.getTileBase(floor, sx+1, sy) < 10){
			vp.x=-vp.x/2;
			bNBack=false;
		}
		if (bNBack){
			vp.x=-vp.x/2;			
			vp.y=-vp.y/2;
		}

		// Takes realSpeed from the last drive call, since getSpeed does not recompute it.
		speed = getSpeed();
	}
	
	/**
	 * Base tiles below 10 are solid or partly solid; the method returns true after resolving a hit
	 * and false otherwise. It rewrites cTile: tile 9 is solid only for vCtrlType 1, tile 8 only
	 * when height is 0, and tiles 5 to 7 are folded onto 0 to 2.
	 */
	boolean wallCD(){ //Collision Same as Wall
		int hardHit=0;
		boolean result=true;
		
		if (cTile<10){
			if (cTile==9){
				if (vCtrlType!=1) return false;
				cTile = 0;
			}else if (cTile==8){
				if (height > 0) return false;
				else cTile=0;
			}
				
			//easy judge
			if (cTile > 4)  cTile-=5;
			if (cTile==0){
				cdSolidWall();
				return true;
			}
			
			int ox=x/Map.SEG % 50;
			int oy=y/Map.SEG % 50;
			
			// Tiles 1 to 4 are diagonal half-cells. Tile 1 is solid where ox+oy > 50: offsets
			// (30,25) give 55 and hit. The move is undone and vp is reversed and halved, unless vp
			// points back into the open half, in which case cdSolidWall resolves it instead.
			if (cTile == 1) {
				if (ox + oy > 50) {
					if (vp.x + vp.y < 0){
						cdSolidWall();
						return true;
					}
					
					// hardHit is 0, so hard hits pass the same value as in cdSolidWall.
					map.setHit((Math.abs(vp.x)+Math.abs(vp.y)>6000?hardHit:1), x,y);
					x -= vp.x;
					y -= vp.y;
					vp.x = -vp.x / 2;
					vp.y = -vp.y / 2;
					setPosStat();
					speed = getSpeed();
					return result;
				}
			}
			else if (cTile == 2)
			{
				if (50 - ox + oy > 50) {
					if (-vp.x + vp.y < 0){
						cdSolidWall();
						return true;
					}
					
					map.setHit((Math.abs(vp.x)+Math.abs(vp.y)>6000?hardHit:1), x,y);
					x -= vp.x;
					y -= vp.y;
					vp.x = -vp.x / 2;
					vp.y = -vp.y / 2;
					setPosStat();
					speed = getSpeed();
					return result;
				}
			}
			else if (cTile == 3) {
				if (ox + oy < 50) {
					if (-vp.x + -vp.y < 0){
						cdSolidWall();
						return true;
					}
					
					
					map.setHit((Math.abs(vp.x)+Math.abs(vp.y)>6000?hardHit:1), x,y);
					x -= vp.x;
					y -= vp.y;
					vp.x = -vp.x / 2;
					vp.y = -vp.y / 2;
					setPosStat();
					speed = getSpeed();
					return result;
				}
			}
			else if (cTile == 4) {
				if ( 50 - ox + oy < 50) {
					if (vp.x + -vp.y < 0){
						cdSolidWall();
						return true;
					}
					
					map.setHit((Math.abs(vp.x)+Math.abs(vp.y)>6000?hardHit:1), x,y);
					x -= vp.x;
					y -= vp.y;
					vp.x = -vp.x / 2;
					vp.y = -vp.y / 2;
					setPosStat();
					speed = getSpeed();
					return result;
				}
			}
		}
		return false;
	}
	
	/**
	 * Draws at the given screen point. The frame delay is 15000/(speed+20), so speed 130 gives
	 * 100. A car whose mSpeed is exactly 50 is drawn as a filled rectangle instead of its sprite.
	 */
	void draw(G g, int drawX,int drawY) {
		if (speed == 0) {
			img.pause();
		} else {
			int delay = (int) (15000f / (speed + 20));
			img.resume();
			img.setDelay(delay);
		}
		if (mSpeed == 50) {
			g.fillRect(drawX-30, drawY-30, drawX+30, drawY+30);
		}
		else img.draw(g, drawX, drawY);
	}
	
	/**
	 * Wraps d into 0..7, so -1 becomes 7 and 8 becomes 0. Sizes come from sprite frame dir*2: half
	 * the height scaled by 3/5, and half the width less 15. A width of 75 gives 30*Map.SEG, and
	 * diagonals halve it to 15 for both axes.
	 */
	public void setDir(int d) {
		dir = d;
		dir %= 8;
		if (dir < 0) dir += 8;
		
		size.y = ((img.img[dir<<1].getHeight()*3/5)>>1)*Map.SEG;
		size.x = (((img.img[dir<<1].getWidth()-15)>>1))*Map.SEG;
		if (dir % 2 == 1) size.x = size.y = size.x >> 1;
		img.setMotion(dir);
	}
	
	public boolean isStop(){
		return vp.x==0 && vp.y==0 && speed==0;
	}
	
	/**
	 * Screen position is the world position in screen scale, less the map camera offset plus half
	 * the view size. bP pauses the animation. The sprite is drawn before the visibility test, so
	 * the return value decides only what the caller does next: true when the car is far outside
	 * the view.
	 */
	public boolean draw(G g,boolean bP){
		boolean result=true;
		int delay;
		drawX=x/Map.SEG-map.fx+MainView.hw;
		drawY=y/Map.SEG-map.fy+MainView.hh;

		if (speed == 0||bP) {
			img.pause();
		} else {
			delay = (int) (15000f / (speed + 20));
			img.resume();
			img.setDelay(delay);
		}
		
		// While crashed, each timer frame with a delay under 3000 spins the car one step. Faster
		// cars get shorter delays: velocity sum 4000 gives 1600, which is over 1400, so type 9
		// returns to ACCEL. Other cars get 5000 instead, and from then on a timer frame returns
		// true without drawing.
		if (state == CRASH) {
			if (timer.isNextFrame()) {
				if (timer.getDelay()<3000){
					delay = 2000-(Math.abs(vp.x)+Math.abs(vp.y))/10;
					if (delay < 30) delay=30;
					
					if (vp.x+vp.y<0)
						setDir(dir+1);
					else setDir(dir-1);
					
					if (delay > 1400) {
						if (carType==9){ //If Its Chser: Crash End
							state = ACCEL;
						}else{
							delay = 5000;
						}
					}
					
					timer.setDelay(delay);
					timer.reset();
				}
				else return result;
			}
		}
		img.draw(g, drawX, drawY);
		
		
		
		// Chasing cars count as gone only beyond a 250 margin. Others need to be beyond 500, or
		// beyond 50 when map.vfx or map.vfy minus their own velocity has the sign that matches
		// that side.
		if (bChase) {
			if (drawX<=-250 || drawX>=MainView.w+250
					||drawY<=-250 || drawY>=MainView.h+250)
				return result;
		}
		else{
			if (drawX < -50 || drawX >MainView.w+50 
						|| drawY < -50 || drawY >MainView.h+50){
				if ( 
						drawX < -500 || (drawX < -50 && map.vfx-vp.x/Map.SEG>0) ||
						drawY < -500 || (drawY < -50 && map.vfy-vp.y/Map.SEG>0)  ||
						drawX > MainView.w+500 || (drawX > MainView.w+50 && map.vfx-vp.x/Map.SEG <0) ||
						drawY > MainView.h+500 || (drawY > MainView.h +50 && map.vfy-vp.y/Map.SEG < 0)
				)
					return result;
			}
		}
		
		return false;
	}
	
	/**
	 * Releases the sprite; draw and setDir need img, so the car must not be used after this.
	 */
	public void close() {
		if (img != null) img.close();
		img = null;
	}
}
