/*
 * Runs the traffic layer of the taxi map. It owns the player's taxi, the spawned cars and the
 * pedestrians. draw is the per-frame step: it measures elapsed time, sorts both lists by row, then
 * moves, collides and draws everything interleaved with object tiles, and settles fares, bonuses,
 * refuelling and repairs. A job starts when bPassenger is set (takePasseanger) or when the stopped
 * taxi sits on an event tile (startEvent); drawDesArrow ends it through goalPassenger on arrival
 * or the FAIL state on timeout. VSize and PSize mirror the list sizes and must change with every
 * add and remove.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.POS;
import velnerel.lib.RECT;
import velnerel.lib.Sound;
import velnerel.lib.Timer;

public class Traffic extends Map {
	/**
	 * Row of the running event in the "event0" script; also indexes SaveData.eventStar.
	 */
	int eventNum;
	Image eventMap;
	/**
	 * World position that centres the event minimap image; only set for type 13 events.
	 */
	POS eventMapPos = new POS();

	//traffic
	static int trafficLevel = 10;
	/**
	 * Upper bound on PSize checked by every non-tutorial passenger spawn in popPsg.
	 */
	static int passengerNum = 10;
	/**
	 * Index here is the carType handed to Vehicle; random traffic uses indices 0 to 8, and police
	 * is spawned by asking popCar for 9.
	 */
	static String[] mmrName = {
		"bus0",	"bus1",	"car0",	"car1",	"gt0",	
		"gt1",	"truck0",	"suv0",	"suv1",	"police",
		"truck1",
	};
	/**
	 * Three pedestrian sprite sets; each new passenger takes one at random.
	 */
	MMR[] imgPs = new MMR[3];
	/**
	 * Entries 0 to 2 are drawn for a stored star count of 1 to 3; entry 3 is drawn under every
	 * event marker.
	 */
	Image[] imgMedal = new Image[4];
	Image[] navImage = new Image[3];
	/**
	 * Entry 0 speed bonus, 1 drift bonus, 2 near-pass bonus, 3 combo label, as chosen in draw.
	 */
	Image[] imgBonus = new Image[4];
	/**
	 * Always holds myCar (clearTraffic keeps it); re-sorted every frame, so its index changes.
	 */
	ArrayList<Vehicle> vehicles  = new ArrayList<Vehicle>(40);
	ArrayList<Passenger> passengers  = new ArrayList<Passenger>(30);
	/**
	 * Event marker sprites, picked by eventDest column 3 minus 2.
	 */
	MMR[] eventImg = new MMR[2];

	//quest
	int[] medalDestTime = new int[2];
	/**
	 * While true, takePasseanger and startEvent return at once and red bands flash; cleared when a
	 * removed police car brings policeNum to zero.
	 */
	public boolean bChase;
	/**
	 * Fare in hundredths: it is shown and credited as price/100.
	 */
	int price;
	/**
	 * Taxi tile when the event began; the retry choice after a failed event puts the car back
	 * here.
	 */
	POS prePos = new POS();
	boolean bResume = false;
	/**
	 * Marker animation at the current destination; for box events mmrBox is built from it.
	 */
	MMR destAni;
	MMR mmrBox;
	MMR showMMR;
	/**
	 * Candidate destination tiles for the chosen zone, one {x, y} row each, filled by setZone.
	 */
	int[][] destList;
	/**
	 * Checkpoints reached in a row during an event; set to zero on a crash, a fail and the final
	 * goal.
	 */
	int comboNum = 0;
	int refuelGold = 0;

	//popOperator
	int iPopIndex;
	/**
	 * Taxi tile column and row at which setItem last spawned items.
	 */
	int iPosx,iPosy;
	/**
	 * 0 when free roaming, 1 or 2 for a passenger job, and eventDest column 3 plus 10 for events;
	 * code tests below 10 versus 10 and above.
	 */
	int eventType;
	/**
	 * Live police cars; incremented in the spawn step of draw and decremented when one is removed.
	 */
	int policeNum = 0;
	/**
	 * Time limit in destTimer frames; remaining time is destTime minus destTimer.getFrame().
	 */
	int destTime;
	Timer destTimer;
	Image showImage;
	Timer showTimer;
	int showPrice;
	/**
	 * Cursor over the 56 positions on the border of the view, advanced by popCar so spawns rotate
	 * around the taxi.
	 */
	int carPopIndex = MathEx.rand(0,55);
	Vehicle tempV;
	Passenger tempP;
	RECT tempRt = new RECT();

	//posCtrl
	int VSize=0,PSize=0,UpVNum=0;
	
	int px,py;
	/**
	 * Set from outside to request a fare; 1 keeps the fare in the taxi's zone, other positive
	 * values send it to another zone.
	 */
	public int bPassenger = 0;
	VposComparator vc;
	PposComparator pc;
	Timer VATimer;
	Timer PATimer;
	MMR[] imgVe;
	/**
	 * Clock reading of the previous frame, used to compute itv.
	 */
	long lastTime;
	Timer signalTimer;
	/**
	 * Cycles through 0, 2, 4 and 6 as signalTimer advances.
	 */
	int signal;
	/**
	 * Zone under the taxi, refreshed at the end of each draw from zoneImg.
	 */
	int cZoneNum;
	Bitmap zoneImg;
	/**
	 * The taxi is added first and counted in VSize; Passenger.map is a static link that lets
	 * passengers query this map.
	 */
	public Traffic(VeTaxi car) {
		myCar = car;
		Passenger.map = this;
		vc= new VposComparator();
		pc= new PposComparator();

		// Spawn cadence timers for cars and passengers; draw changes the car delay as traffic
		// fills.
		VATimer = new Timer(5);
		PATimer = new Timer(150);
		
		imgVe = new MMR[mmrName.length];
		for(int i=0;i<mmrName.length;i++){
			imgVe[i] = new MMR(mmrName[i]);
		}
		for(int i=0;i<imgMedal.length;i++){
			imgMedal[i] = Image.loadPng("img/md"+i);
		}
		for(int i=0;i<3;i++){
			imgPs[i] = new MMR("p"+i);
		}

		vehicles.add(car);
		VSize++;
		lastTime = System.currentTimeMillis();
		signalTimer = new Timer(3000);
		imgArr = Image.load("img/ui/arrow.png");
		PoliceTimer = new Timer(10000);
		priceNum = new Num("p",21);
		bonusNum = new Num("b",20);
		for(int i=0;i<imgBonus.length;i++){
			imgBonus[i] = Image.loadPng("img/ui/bi"+i);
		}
		zoneImg = G.loadPng("img/zone");
		for(int i=0;i<2;i++){
			eventImg[i] = new MMR("flag"+i);
		}
		for(int i=0;i<3;i++){
			navImage[i] = Image.loadPng("img/map"+i);
		}
		// Caches each event row's first four fields: x tile and y tile as 2-byte values, then two
		// 1-byte values, of which column 3 gives the event type offset.
		LoadScript ls = new LoadScript("event0");
		SaveData.eventStar = new int[ls.length];
		SaveData.loadZoneData();

		eventDest = new int[ls.length][4];
		for(int i=0;i<ls.length;i++){
			ls.goOffset(i);
			eventDest[i][0] = ls.getByte2();
			eventDest[i][1] = ls.getByte2();
			eventDest[i][2] = ls.getByte1();
			eventDest[i][3] = ls.getByte1();
		}
		ls.close();
	}
	@Override
	void close() {
		super.close();

		G.recycle(imgBonus);
		G.recycle(imgMedal);
		if(showImage!=null){
			showImage.recycle();
		}
		G.recycle(navImage);
		if(eventMap!=null){
			eventMap.recycle();
		}
		if(imgArr!=null){
			imgArr.recycle();
		}
		if(destAni!=null){
			destAni.close();
		}
		vehicles.clear();
		passengers.clear();
		for(int i=0;i<imgVe.length;i++){
			if(imgVe[i]!=null){
				imgVe[i].close();
				imgVe[i]=null;
			}
		}
		for(int i=0;i<imgPs.length;i++){
			if(imgPs[i]!=null){
				imgPs[i].close();
				imgPs[i]=null;
			}
		}
		for(int i=0;i<eventImg.length;i++){
			if(eventImg[i]!=null){
				eventImg[i].close();
				eventImg[i]=null;
			}
		}
		zoneImg.recycle();
		priceNum.close();
		bonusNum.close();
		if(mmrBox!=null){
			mmrBox.close();
		}
		if(showMMR!=null){
			showMMR.close();
		}
	}
	/**
	 * Passengers are set walking first so none can be picked up during the chase.
	 */
	void setChase() {
		allPsgWalk();
		bChase = true;
		
	}
	/**
	 * Event rows are read in a fixed order after the four fields cached in eventDest; times and
	 * price are stored multiplied by 100.
	 */
	void startEvent(int index){
		if(bChase)return;
		// Events open only once progress reaches 6; at exactly 6 the first event moves progress to
		// 7.
		if(SaveData.progress<=6){
			if(SaveData.progress!=6)return;
			SaveData.progress=7;
		}
		eventNum = index;
		allPsgWalk();

		state = TRANS;
		clearTraffic();
		LoadScript ls = new LoadScript("event0");
		
		ls.goOffset(eventNum);
		ls.getByte2();	//bx
		ls.getByte2();	//by
		ls.getByte1();
		ls.getByte1();	//type
		destTime = ls.getByte2() * 100;
		medalDestTime[0] = ls.getByte2() * 100;
		medalDestTime[1] = ls.getByte2() * 100;
		price = ls.getByte2() * 100;	
		
		// Type 13 has one destination and rewrites map tiles; other types carry a list of
		// checkpoints collected in order.
		eventType = eventDest[index][3]+10;
		eventMap = Image.loadPng("img/event"+eventNum);
		
		if(destAni!=null) destAni.close();
		if(eventType==13){
			destAni = new MMR("mark");
			destPos = new POS[1];
			destPos[0] = new POS();
			// Tile to world: tile times SIZESEG plus half a segment gives the tile centre, so tile
			// 3 lands at 3.5 segments.
			destPos[0].x = ls.getByte2() * SIZESEG + (SIZESEG>>1);	//x
			destPos[0].y = ls.getByte2() * SIZESEG + (SIZESEG>>1);	//y
			
			eventMapPos.x = ls.getByte2() * SIZESEG + (SIZESEG>>1);
			eventMapPos.y = ls.getByte2() * SIZESEG + (SIZESEG>>1);

			// Each "e" row holds three 2-byte values passed to closeMap; goalPassenger and the
			// timeout path re-read the same rows for openMap.
			LoadScript ls0 = new LoadScript("e"+index);
			int[][] tar = new int[ls0.length][3];
			for(int i=0;i<ls0.length;i++){
				ls0.goOffset(i);
				tar[i][0] = ls0.getByte2();
				tar[i][1] = ls0.getByte2();
				tar[i][2] = ls0.getByte2();
			}
			ls0.close();
			closeMap(tar);
		}else{	
			destAni = new MMR("box");
			// Shares destAni's data; motion 1 without looping plays once at the checkpoint just
			// left, restarted by setFrame(0) in drawDesArrow.
			mmrBox = new MMR("box",destAni);
			mmrBox.setMotion(1);
			mmrBox.setLoop(false);
			
			LoadScript ls0 = new LoadScript("e"+index);
			destPos = new POS[ls0.length];
			for(int i=0;i<ls0.length;i++){
				destPos[i] = new POS();
				ls0.goOffset(i);
				destPos[i].x = ls0.getByte2() * SIZESEG + (SIZESEG>>1);	//x
				destPos[i].y = ls0.getByte2() * SIZESEG + (SIZESEG>>1);	//y
			}
			ls0.close();
		}
		ls.close();
		cDest = 0;
		destTimer = new Timer(10);
		for(int i=0;i<3;i++){
			bonusPrice[i] = 0;
		}
		resetDrift();
		Sound.playbg(3);
		// pause runs for every event type; only the popups for types 12 and 13 call resume when
		// dismissed with ARG 0.
		pause();
		prePos.x = myCar.sx;
		prePos.y = myCar.sy;

		if(eventType==12){ 
			ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OK|CtrlPopup.IMAGE,"img/info0.png", G.mC.getString( R.string.var7)){
				@Override
				public void ctrlEvent(int ETYPE, int ARG) {
					if(ARG==0){
						Traffic.this.resume();
					}
				}
			});
		}else if(eventType==13){ 
			ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OK|CtrlPopup.IMAGE,"img/info1.png", G.mC.getString( R.string.var8)){
				@Override
				public void ctrlEvent(int ETYPE, int ARG) {
					if(ARG==0){
						Traffic.this.resume();
					}
				}
			});
		}
	}
	/**
	 * Builds a one-entry destPos, picks the zone and destination, and sets time limit and fare
	 * from the tile distance.
	 */
	void takePasseanger(){
		if(bChase)return;
		allPsgWalk();
		state=TRANS;
		destPos = new POS[1];
		destPos[0] = new POS();

		// A zone beyond the opened ones falls back to the last open zone.
		if(bPassenger==1){
			if(cZoneNum<=SaveData.zoneOpen){
				setZone(cZoneNum);
			}else{
				setZone(SaveData.zoneOpen-1);
			}
			eventType = 1;
		}else{
			// If the random zone equals the taxi's own zone it is moved to the next index.
			int zone = MathEx.rand(0, SaveData.zoneOpen-1);
			if(zone==cZoneNum){
				zone = zone+1;
			}
			setZone(zone);
			eventType = 2;
		}
		cDest = 0;
		int dest;

		// Before progress 3 the first destination is forced and progress moves to 3.
		if(SaveData.progress<3){
			dest = 0;
			SaveData.progress=3;
		}else{
			if(SaveData.progress==4){
				SaveData.progress=5;
			}
			// Rerolls until the destination is at least 35 tiles away in Manhattan distance.
			dest = MathEx.rand(0, destList.length-1);
			while((Math.abs(myCar.sx-destList[dest][0])+Math.abs(myCar.sy-destList[dest][1]))<35){
				dest = MathEx.rand(0, destList.length-1);
			}
		}
		destTimer = new Timer(10);
		if(destAni!=null) destAni.close();
		destAni = new MMR("mark");
		// Example: 50 tiles away gives 50*140+500 = 7500 frames for type 1 and 50*160+1500 = 9500
		// for type 2.
		if(eventType==1) destTime = (Math.abs(myCar.sx-destList[dest][0])+Math.abs(myCar.sy-destList[dest][1])) * 140 + 500;
		else destTime = (Math.abs(myCar.sx-destList[dest][0])+Math.abs(myCar.sy-destList[dest][1])) * 160 + 1500;
		destPos[cDest].x = destList[dest][0] * SIZESEG + (SIZESEG>>1);
		destPos[cDest].y = destList[dest][1] * SIZESEG + (SIZESEG>>1);
		// Starting fare is five times the limit plus current drift points; 7500 frames gives
		// 37500, shown as 375.
		price = destTime*5+(driftPt+driftCnt);
		for(int i=0;i<3;i++){
			bonusPrice[i] = 0;
		}
		resetDrift();

		sp.initWorldMap();
	}
	/**
	 * Removes every car but the taxi; i is stepped back so the element that slides into slot i is
	 * checked too.
	 */
	void clearTraffic(){
		for(int i=0;i<VSize;i++){
			if(myCar != vehicles.get(i)){
				vehicles.remove(i);
				VSize--;
				i--;
			}
		}
	}
	/**
	 * Called from drawDesArrow on arrival; settles reward, saves, and enters CLEAR.
	 */
	void goalPassenger(){
		state=RUN;
		destPos=null;
		// Logged as remaining frames split by 100; afterwards time holds the frames used, which
		// decide medals.
		int time = destTime - destTimer.getFrame();
		Log.d("Record", time/100+":"+time%100);

		time = destTimer.getFrame();
		if(SaveData.progress<4){
			SaveData.progress = 4;
		}
		if(eventType>10){
			if(eventType==13){
				LoadScript ls = new LoadScript("e"+eventNum);
				int[][] tar = new int[ls.length][3];
				for(int i=0;i<ls.length;i++){
					ls.goOffset(i);
					tar[i][0] = ls.getByte2();
					tar[i][1] = ls.getByte2();
					tar[i][2] = ls.getByte2();
				}
				ls.close();
				openMap(tar);
			}

			// Medal from frames used: below medalDestTime[1] gives 3, below medalDestTime[0] gives
			// 2, else 1.
			int getMedal = 1;
			if(medalDestTime[1]>time){
				getMedal = 3;
			}else if(medalDestTime[0]>time){
				getMedal = 2;
			}
			// Only an improvement pays extra: going from 1 to 3 stars on a 5000 price gives
			// 2*5000*2 = 20000, credited as 200 gold.
			if(SaveData.eventStar[eventNum]<getMedal){
				price = (getMedal - SaveData.eventStar[eventNum]) * price * 2;
				SaveData.eventStar[eventNum] = getMedal;
			}else{
				price = price;
			}
			showPrice = price/100;
			SaveData.saveZoneData();
			MainView.cq.checkClear(1, eventNum, getMedal);
		}else{
			price += driftPt+driftCnt;
			showPrice = price/100;
			if(eventType==1) MainView.cq.checkClear(0,1);
			else{
				MainView.cq.checkClear(0,1);
				MainView.cq.checkClear(10,1);
			}
		}
		resetDrift(); 
		if(eventMap!=null){
			eventMap.recycle();
			eventMap=null;
		}
		Sound.playbg(1);
		eventType=0;
		SaveData.addGold(price/100);
		SaveData.addExp(price/40);
		SaveData.sx = myCar.sx;
		// Packs floor at bit 16 and mapView at bit 20 above the tile row.
		SaveData.sy = myCar.sy+(myCar.floor<<16)+(mapView<<20);
		SaveData.saveUserData();
		showTimer = new Timer(30);
		state = CLEAR;
		Sound.play(13, false);

		if(showMMR!=null){
			showMMR.close();
		}
		showMMR = new MMR("clear");
	}
	Image imgArr;
	/**
	 * Draws the arrow and timer and checks arrival; drawing here can call goalPassenger or switch
	 * to FAIL, so it runs before the state checks in draw.
	 */
	public void drawDesArrow(G g){
		int px = destPos[cDest].x - myCar.x; 
		int py = destPos[cDest].y - myCar.y;
		int ang = MathEx.getAngle(px, py);
		// The arrow sits at screen centre, pushed out along the angle by the sine and cosine
		// divided by 10.
		g.drawImageGLAngle(imgArr, MainView.hw+MathEx.sin(ang)/10, MainView.hh+MathEx.cos(ang)/10, ang, def.CENTER);
		if(destTime - destTimer.getFrame()>0){
			SaveData.drawTime(g, destTime - destTimer.getFrame(), 10, 80,true);
			// The fare pulses while any bonus is active, but never during events.
			if(bonusState[0]+bonusState[1]+bonusState[2]==0 || eventType>10){
				priceNum.drawNumberGL(g, price/100, 61, 141,def.CENTER);
			}else{
				priceNum.drawNumberScaleGL(g, price/100, 61, 141, 1f + Timer.getFrameLoop(0, 40, 4) * 0.01f,def.CENTER);
			}

			// Markers are drawn and arrival tested only within 7 segments horizontally and 48
			// vertically.
			if(Math.abs(destPos[cDest].x - myCar.x)<SIZESEG*7 && Math.abs(destPos[cDest].y - myCar.y)<SIZESEG*48){
				if(eventType>=1 && eventType<10){
					if(!bChase) {
						destAni.draw(g, getDrawXPos(destPos[cDest].x), getDrawYPos(destPos[cDest].y));
						// A fare is delivered only when the taxi is fully stopped within one
						// segment of the target.
						if(myCar.vp.x==0 && myCar.vp.y==0 && Math.abs(destPos[cDest].x - myCar.x)<SIZESEG && Math.abs(destPos[cDest].y - myCar.y)<SIZESEG){
							goalPassenger();
						}
					}
				}else if(eventType==12 || eventType==13){
					if(cDest>0){
						mmrBox.draw(g, getDrawXPos(destPos[cDest-1].x), getDrawYPos(destPos[cDest-1].y));
					}
					destAni.draw(g, getDrawXPos(destPos[cDest].x), getDrawYPos(destPos[cDest].y));
					// Event checkpoints need no stop: entering one segment advances cDest and the
					// combo, and the last one finishes the event.
					if(Math.abs(destPos[cDest].x - myCar.x)<SIZESEG && Math.abs(destPos[cDest].y - myCar.y)<SIZESEG){
						if(cDest<destPos.length-1){
							cDest++;
							comboNum++;
							mmrBox.setFrame(0);
							Sound.play(1, false);
						}else{
							comboNum=0;
							goalPassenger();
						}
					}
				}
			}
		}else{
			// Timeout: the job is dropped, the fail image is shown for 25 frames, and a type 13
			// event restores its map tiles.
			destPos=null;
			state=FAIL;
			showTimer = new Timer(25);
			if(showImage!=null) showImage.recycle();
			showImage = Image.loadPng("img/fail");
			if(eventType==13){
				LoadScript ls = new LoadScript("e"+eventNum);
				int[][] tar = new int[ls.length][3];
				for(int i=0;i<ls.length;i++){
					ls.goOffset(i);
					tar[i][0] = ls.getByte2();
					tar[i][1] = ls.getByte2();
					tar[i][2] = ls.getByte2();
				}
				ls.close();
				openMap(tar);
				if(eventMap!=null) eventMap.recycle();
				eventMap=null;
			}   
		}
	}
	/**
	 * Reads one {x, y} tile pair per row of "dest" plus the zone index.
	 */
	void setZone(int i){
		LoadScript ls = new LoadScript("dest"+i);
		destList = new int[ls.length][2];

		for(int o=0;o<ls.length;o++){
			ls.goOffset(o);
			destList[o][0] = (ls.getByte2());
			destList[o][1] = (ls.getByte2());
		}
		ls.close();
	}
	@Override
	public void initMap(){
		int sx = fx/50 - 11;
		int sy = fy/50 - 6;
		int px = fx/50 + 11;
		int py = fy/50 + 6;
		roadSize = 0;
		for(int y=sy;y<py;y++){
			for(int x=sx;x<px;x++){
				if(getTileBase(0,x,y)>9) 
					roadSize++;
			}
		}
		// draw recomputes trafficLevel every frame with other divisors, so this value only sizes
		// the initial seeding.
		if(SaveData.cashItem[0]==0){
			trafficLevel = roadSize/20+1;
		}else{
			trafficLevel = roadSize/46+1;
		}
		if(SaveData.cashItem[3]==0){
			SaveData.boost = SaveData.maxBoost;
		}
		// Seeds half the level, giving each car ten random tiles within 9 columns and 5 rows of
		// the taxi before giving up.
		for(int i=0;i<trafficLevel>>1;i++){
			for(int j=0;j<10;j++){
				popPos.y = myCar.y / SIZESEG + MathEx.rand(-5,5);
				popPos.x = myCar.x / SIZESEG + MathEx.rand(-9,9);	
				if(popCar(popPos, 0)) break;
			}
		}
		// Turns the taxi to the road direction of its tile when one exists.
		int temp = getTileDir(0, myCar.sx,myCar.sy);
		if(temp>=0){
			myCar.setDir(temp);
		}
		
	}
	@Override
	void pause(){
		MainView.bCanvasEnable = true;
		bPause=true;
		signalTimer.pause();
		if(destTimer!=null) destTimer.pause();
		myCar.backTimer = null;
		if(myCar.state==Vehicle.BRAKE || myCar.state==Vehicle.REVERSE){
			myCar.state=Vehicle.CRUISE;
		}
		sp.prsAccl=false;
		sp.prsBrake=false;
		if(SaveData.bControlType==1){
			sp.agl=-1;
		}else{
			sp.agl=0;	
		}
		VATimer.pause();
		PATimer.pause();
		Sound.stop(0);
		Sound.stop(6);
		Sound.stop(17);
		Sound.stop(9);
		Sound.stop(8);
	}
	/**
	 * Runs inside draw when bResume is set, so popups resume the game through the flag.
	 */
	void setResume(){
		bPause=false;
		bResume = false;
		MainView.bCanvasEnable=false;
		signalTimer.resume();
		if(destTimer!=null){ 
			destTimer.resume();
		}
		VATimer.resume();
		PATimer.resume();
	}
	@Override 
	void resume(){
		bResume = true;
		
	}
	/**
	 * Matches when both tile coordinates equal a corner of the car's extent, on the same floor; v
	 * is dereferenced and must not be null.
	 */
	Vehicle isInCar(int px,int py,Vehicle v){
		for(int i=0;i<VSize;i++){
			tempV = vehicles.get(i);
			if((px == ((tempV.x+tempV.size.x)/SIZESEG) ||px == ((tempV.x-tempV.size.x)/SIZESEG))
					&& (py == ((tempV.y+tempV.size.y)/SIZESEG) || py == ((tempV.y-tempV.size.y)/SIZESEG)) 
					&& tempV != v 
					&& v.floor == tempV.floor) return tempV;
		}
		return null;
	}
	/**
	 * w and h are sizes, not end coordinates. With v null, vehicles on every floor match.
	 */
	Vehicle isInCar(int sx,int sy,int w,int h,Vehicle v){
		// Overlap in tiles: a car matches when its extent reaches the span from sx to sx+w-1 on
		// both axes.
		int ex1 = w+sx;
		int ey1 = h+sy;
		for(int i=0;i<VSize;i++){
			tempV = vehicles.get(i);
			if(sx<=((tempV.x+tempV.size.x)/SIZESEG) && ex1>((tempV.x-tempV.size.x)/SIZESEG)
					&& (sy<=((tempV.y+tempV.size.y)/SIZESEG) && ey1>(((tempV.y-tempV.size.y)/SIZESEG))))
				if(v==null){
					return tempV;
				}else{
					if(tempV != v
							&& v.floor == tempV.floor) return tempV;
				}
		}
		return null;
	}
	/**
	 * Exact tile match; with bCall only passengers in state 1 count.
	 */
	public boolean isInPerson(POS pos,Passenger p,boolean bCall){
		for(int i=0;i<PSize;i++){
			tempP = passengers.get(i);
			if(pos.x == tempP.sx && pos.y == tempP.sy 
					&& p != tempP){
				if(bCall){
					if(tempP.state==1)return true;
				}else return true;
			}
		}
		return false;
	}
	/**
	 * Bounds are inclusive on both sides, so w of 7 covers 8 tiles.
	 */
	public boolean isInPerson(RECT rt,Passenger p,boolean bCall){
		for(int i=0;i<PSize;i++){
			tempP = passengers.get(i);
			if(rt.x<=tempP.sx && rt.x+rt.w>=tempP.sx && rt.y<=tempP.sy && rt.y+rt.h>=tempP.sy 
					&& p != tempP){
				if(bCall){
					if(tempP.state==1)return true;
				}else return true;
			}
		}
		return false;
	}
	/**
	 * Walks the 56-slot ring around the view: 0-16 the top row from 8 left to 8 right, 17-27 the
	 * right column, 28-44 the bottom row back, 45-55 the left column back up.
	 */
	public boolean popCar(int type){
		iPopIndex = MathEx.rand(0, 55);
		for(int i=0;i<20;i++){
			carPopIndex++;
			carPopIndex%=56;
			if(carPopIndex<17){
				popPos.x = carPopIndex-8 + myCar.sx;
				popPos.y = myCar.sy-5;
			}else if(carPopIndex<28){
				popPos.y = carPopIndex-22 + myCar.sy;
				popPos.x = myCar.sx+8;
			}else if(carPopIndex<45){
				popPos.y = myCar.sy+5;
				popPos.x = 36-carPopIndex + myCar.sx;
			}else{
				popPos.x = myCar.sx-8;
				popPos.y = 50-carPopIndex + myCar.sy;
			}
			// Steps outward from the ring by 2 or 3 until o reaches 10, so each slot gets four or
			// five tries.
			for(int o=0;o<10;o+=MathEx.rand(2,3)){
				if(carPopIndex<17){
					popPos.y--;
				}else if(carPopIndex<28){
					popPos.x++;
				}else if(carPopIndex<45){
					popPos.y++;
				}else{
					popPos.x--;
				}
				if(popCar(popPos, type))return true;
			}
		}
		return false;
	}
	/**
	 * Spawns only on a tile with a road direction, below the traffic cap, with no car of any floor
	 * inside the 5 by 5 block centred on the tile.
	 */
	public boolean popCar(POS pos,int type){
		int temp = getTileDir(0,pos.x,pos.y);
		if(temp>=0){
			if(VSize<trafficLevel && isInCar(pos.x-2, pos.y-2, 5, 5, null) == null){
				int idx;
				// Type 0 picks a random ordinary car; any other type asks for that sprite, such as
				// 9 for police.
				if(type==0){
					idx = MathEx.rand(0,8);
				}else{
					idx = type;
				}
				vehicles.add(new Vehicle(pos,temp,imgVe[idx],idx));
				VSize++;
				return true;
			}
		}
		return false;
	}
	/**
	 * Sets each passenger to walking, so none is waiting for the taxi.
	 */
	void allPsgWalk(){
		for(int i=0;i<PSize;i++){
			tempP = passengers.get(i);
			tempP.setState(false);
		}
	}
	/**
	 * At progress 1 a tutorial passenger is placed at a fixed tile, progress moves to 2 and the
	 * game pauses behind the quest view.
	 */
	public boolean popPsg(){
		if(SaveData.progress==1){
			popPos.x = 416;
			popPos.y = 359;
			passengers.add(new Passenger(popPos,1,imgPs[MathEx.rand(0, 2)],true));
			PSize++;
			SaveData.progress=2;
			MainView.cq.show();
			pause();
			return true;	
		}
		tempRt.w = 7;
		tempRt.h = 7;
		// Up to 20 random ring slots, each stepped outward up to 5 tiles, looking for tiles of
		// base 5.
		for(int i=0;i<20;i++){
			iPopIndex = MathEx.rand(0, 55);
			if(iPopIndex<17){
				popPos.x = iPopIndex-8 + myCar.sx;
				popPos.y = myCar.sy-5;
			}else if(iPopIndex<28){
				popPos.y = iPopIndex-22 + myCar.sy;
				popPos.x = myCar.sx+8;
			}else if(iPopIndex<45){
				popPos.y = myCar.sy+5;
				popPos.x = 36-iPopIndex + myCar.sx;
			}else{
				popPos.x = myCar.sx-8;
				popPos.y = 50-iPopIndex + myCar.sy;
			}
			int temp;
			for(int o,o0=0;o0<5;o0++)
			{
				if(iPopIndex<17){
					popPos.y--;
				}else if(iPopIndex<28){
					popPos.x++;
				}else if(iPopIndex<45){
					popPos.y++;
				}else{
					popPos.x--;
				}
				temp= getTileBase(0,popPos.x,popPos.y);
				if(temp==5) 
				{
					// Tries the four neighbours from a random start: 0 up, 1 right, 2 down, 3
					// left; the neighbour must also be base 5, and its direction goes to the new
					// passenger.
					temp = MathEx.rand(0, 3);
					for(o=0;o<4;o++)
					{
						switch(temp)
						{
						case 0:	
							if(getTileBase(0,popPos.x,popPos.y-1)==5 && passengerNum>PSize) {
								tempRt.x = popPos.x-3;
								tempRt.y = popPos.y-3;
								passengers.add(new Passenger(popPos,0,imgPs[MathEx.rand(0, 2)],false));
								PSize++;
								return true;
							}
							break;
						case 1:
							if(getTileBase(0,popPos.x+1,popPos.y)==5 && passengerNum>PSize) {
								tempRt.x = popPos.x-3;
								tempRt.y = popPos.y-3;
								passengers.add(new Passenger(popPos,1,imgPs[MathEx.rand(0, 2)],false));
								PSize++;
								return true;
							}
							break;
						case 2:
							if(getTileBase(0,popPos.x,popPos.y+1)==5 && passengerNum>PSize) {
								tempRt.x = popPos.x-3;
								tempRt.y = popPos.y-3;
								passengers.add(new Passenger(popPos,2,imgPs[MathEx.rand(0, 2)],false));
								PSize++;
								return true;
							}
							break;
						case 3:
							if(getTileBase(0,popPos.x-1,popPos.y)==5 && passengerNum>PSize) {
								tempRt.x = popPos.x-3;
								tempRt.y = popPos.y-3;

								passengers.add(new Passenger(popPos,3,imgPs[MathEx.rand(0, 2)],false));
								PSize++;
								return true;
							}
							break;
						}
						++temp;
						temp%=4;
					}
				}
			}
		}
		return false;
	}
	int cPsgY,idxPsgY;
	/**
	 * Draws passengers whose row is at or above yPos, moving cPsgY through the y-sorted list; draw
	 * resets the cursor to 0 each frame.
	 */
	void drawPassenger(G g,int yPos){
		while(cPsgY < PSize){
			tempP = passengers.get(cPsgY);
			if(tempP.sy > yPos)break;
			if(tempP.draw(g,bPause)) { 
				// draw returning true removes the passenger, except the first one while progress
				// is 3 or less, which is kept.
				if(SaveData.progress<=3 && cPsgY<=0){
					cPsgY++;
				}else{
					passengers.remove(cPsgY);
					PSize--;
				}
			}
			else cPsgY++;
		}
	}
	
	/**
	 * Pushes the pair apart along the axis of larger gap, half the gap each way; `a - b >> 1`
	 * shifts the whole difference because shift binds looser than minus.
	 */
	void setCrashCar(Vehicle car0,Vehicle car1){
		int px = 0,py = 0;
		if(Math.abs(car0.x - car1.x) > Math.abs(car0.y - car1.y)){
			if(car0.x > car1.x){
				px = car1.x + px - car0.x >>1;
				car0.x -= px;
				car1.x += px;
			}else{
				px = car1.x - car0.x + px >>1;
				car0.x -= px;
				car1.x += px;
			}
		}else{
			if(car0.y > car1.y){
				py = car1.y + py - car0.y >>1;
				car0.y -= py;
				car1.y += py;
			}else{
				py = car1.y - car0.y + py >>1;
				car0.y -= py;
				car1.y += py;
			}
		}

		// Swaps velocities, giving each car the other's motion.
		int swap = car0.vp.x;
		car0.vp.x = car1.vp.x;
		car1.vp.x = swap;

		swap = car0.vp.y;
		car0.vp.y = car1.vp.y;
		car1.vp.y = swap;

		// A car pushed onto a tile below 10 has its move undone.
		car0.setPosStat();
		if(car0.cTile<10){
			car0.x += px;
			car0.y += py;
		}
		car1.setPosStat();
		if(car1.cTile<10){
			car1.x -= px;
			car1.y -= py;
		}

		// Hard crash if the velocity difference exceeds 5*itv; at itv 20 that is 100. Traffic cars
		// crash on a timer, and the taxi takes damage through setCrash.
		if((Math.abs(car0.vp.x - car1.vp.x) + Math.abs(car0.vp.y - car1.vp.y)) > 5 * itv){
			if(car0.vCtrlType!=1){
				car0.state = Vehicle.CRASH;
				car0.timer = new Timer(50);
			}else{
				setCrash(car0.getSpeed());
			}
			if(car1.vCtrlType!=1){
				car1.state = Vehicle.CRASH;
				car1.timer = new Timer(50);
			}else{
				setCrash(car1.getSpeed());
			}
			setHit(0,car0.x + car1.x >>1,car0.y + car1.y >>1);
		}else{
			setHit(1,car0.x + car1.x >>1,car0.y + car1.y >>1);
		}
		car0.speed= car0.getSpeed();
		car1.speed= car1.getSpeed();
	}

	void initItem() {

	}
	class Item extends Map.Item{
		@Override
		boolean ctrl(){
			// items far off screen are reported as done
			if(drawX<-300 || drawX>MainView.w+300 || drawY<-300 || drawY>MainView.h+300)return true;
			// Picked up when drawn within 30 pixels of screen centre, where setFocus keeps the
			// taxi.
			if(drawX>=MainView.hw-30 && drawX<=MainView.hw+30 && drawY>=MainView.hh-30 && drawY<=MainView.hh+30){
				if(type==0){
					SaveData.addGold(50);
				}else if(type==1){
					SaveData.addVelnerel(10);
				}else if(type==2){
					// Fuel and boost gains are capped at their maximums.
					SaveData.fuel+=80000;
					if(SaveData.fuel>SaveData.maxFuel)SaveData.fuel = SaveData.maxFuel;
				}else if(type==3){
					SaveData.boost+=80000;
					if(SaveData.boost>SaveData.maxBoost)SaveData.boost = SaveData.maxBoost;
				}
				Traffic.this.setHit(2, x*SIZESEG+(SIZESEG>>1),y*SIZESEG+(SIZESEG>>1));
				return true;
			}else{
				return false;
			}
		}
	}

	@Override
	void addItem(POS pos,int type) {
		// Off-map tiles are ignored; items go only on tiles whose base value is 10 or more.
		if(pos.x<0 || pos.y<0) return;
		if(pos.x>=x || pos.y>=y)return;
		if((maparray[0][pos.y][pos.x] & 0x000000FF)>=10){
			tempItem = new Item();
			if(type<0){
				// Draws 0-49 give gold, 50-69 fuel, 70-89 boost, and 90-99 type 1.
				int rand = MathEx.rand(0,99);
				if(rand<50){
					tempItem.type = 0;
				}else if(rand<70){
					tempItem.type = 2;
				}else if(rand<90){
					tempItem.type = 3;
				}else if(rand<96){
					tempItem.type = 1;
				}else{
					tempItem.type = 1;
				}
			}else{
				tempItem.type = type;
			}
			tempItem.x=pos.x;
			tempItem.y=pos.y;
			itemv.add(tempItem);
		}
	}
	
	/**
	 * Moving more than 6 tiles across spawns one item each at the left and right edges on mirrored
	 * rows; more than 4 tiles down or up spawns one each at the top and bottom.
	 */
	void setItem(){
		if(Math.abs(iPosx - myCar.sx)>6){
			iPosx = myCar.sx;
			for(int j=0;j<1;j++)
			{
				iPopIndex = MathEx.rand(0, 8);
				popPos.x = myCar.sx+8;
				popPos.y = iPopIndex-4 + myCar.sy;
				addItem(popPos, -1);
				popPos.x = myCar.sx-8;
				popPos.y = 4-iPopIndex + myCar.sy;
				addItem(popPos, -1);
			}
		}
		if(Math.abs(iPosy - myCar.sy)>4){
			iPosy = myCar.sy;
			for(int j=0;j<1;j++)
			{
				iPopIndex = MathEx.rand(0, 14);
				popPos.x = iPopIndex-7 + myCar.sx;
				popPos.y = myCar.sy-5;
				addItem(popPos, -1);
				popPos.x = 7-iPopIndex + myCar.sx;
				popPos.y = myCar.sy+5;
				addItem(popPos, -1);
			}
		}
	}

	@Override
	void setState(int s) {

	}

	Timer PoliceTimer;

	Num priceNum;
	Num bonusNum;
	
	@Override
	void draw(G g) {
		// After resume no step is taken; itv keeps its old value for this frame.
		if(bResume){
			setResume();
			lastTime = System.currentTimeMillis();
		}else{
			// Elapsed milliseconds, capped at 300 so a stall cannot produce a huge step.
			itv = (int) (System.currentTimeMillis() - lastTime);
			lastTime = System.currentTimeMillis();
			if(itv>300) itv = 300;
		}
		signal = signalTimer.getFrame()%4 *2;
		// Sorting gives back-to-front drawing; vehicles on floor 1 sort after all of floor 0.
		Collections.sort(vehicles, vc);
		Collections.sort(passengers,pc);
		// Live traffic cap: roadSize/24+1, or roadSize/50+1 with cashItem[0].
		if(SaveData.cashItem[0]==0){
			trafficLevel = roadSize/24+1;
		}else{
			trafficLevel = roadSize/50+1;
		}
		// Paused frame: nothing drives or collides, but the scene is drawn and passengers may
		// still spawn.
		if(bPause) 
		{
			setFocus(myCar);
			int drawY = myCar.sy-5;
			idxPsgY = drawY;
			drawTile(g);
			if(PATimer.getFrame()>0){
				if(popPsg()){
					PATimer.reset();
				}
			}
			cPsgY = 0;
			// UpVNum marks the first floor 1 car in sorted order; that car ends the lower loop and
			// begins the upper one.
			UpVNum = VSize;
			Vehicle v;
			for(int i=0;i<VSize;i++)
			{
				v = vehicles.get(i);
				if(v.floor==1) {
					UpVNum = i;
					break;
				}
				// Rows of tiles and passengers above this car are drawn first, so the car overlaps
				// what lies behind it.
				while(drawY < v.sy)
				{
					drawObjTile(g,drawY);
					drawPassenger(g,drawY);
					++drawY;
				}
				switch(v.vCtrlType)
				{
				case 1:	
					v.draw(g,bPause);
					continue;
				case 2:
					if(v.draw(g,bPause)){
						if(v.carType==9){
							policeNum--;
							if(policeNum<=0) bChase = false;
						}
						// i is stepped back after removal so the next car is not skipped.
						vehicles.remove(i--);
						VSize--;
						UpVNum--;
					}
					continue;
				default:
					if(v.draw(g,bPause)){
						if(v.carType==9){
							policeNum--;
							if(policeNum<=0) bChase = false;
						}
						vehicles.remove(i--);
						VSize--;
						UpVNum--;
					}
				}
			}
			if(mapView!=0){
				drawUpTile(g);
				for(int i=UpVNum;i<VSize;i++)
				{
					v = vehicles.get(i);
					switch(v.vCtrlType)
					{
					case 1:	
						myCar.draw(g,bPause);
						continue;
					case 2:
						if(v.draw(g,bPause)){
							if(v.carType==9){
								policeNum--;
								if(policeNum<=0) bChase = false;
							}
							vehicles.remove(i--);
							VSize--;
						}
						continue;
					default:
						if(v.draw(g,bPause)){
							if(v.carType==9){
								policeNum--;
								if(policeNum<=0) bChase = false;
							}
							vehicles.remove(i--);
							VSize--;
						}
					}
				}
			}
			// Draws the remaining rows down to 13 below the taxi.
			while(drawY<myCar.sy +13)
			{
				drawObjTile(g,drawY);
				drawPassenger(g,drawY+1);
				++drawY;
			}
			drawUpEffect(g);
		}else{
			// Bonus flags are cleared every frame and set again only while their condition holds.
			for(int i=0;i<3;i++){
				bonusState[i]=0;
			}

			//-----Move---------------==>
			myCar.drive();
			setFocus(myCar);
			int drawY = myCar.sy-5;
			idxPsgY = drawY;
			drawTile(g);
			//-----PopOperate---------------==>
			if(eventType<10){
				if(VSize<trafficLevel)
				{
					if(VATimer.getFrame()>0)
					{
						if(popCar(0)){
							if(VSize<trafficLevel>>1){
								VATimer.setDelay(30);
							}else if(VSize < trafficLevel*2/3){
								VATimer.setDelay(80);
							}
							VATimer.reset();
						}
					}
				}
			}
			if(PATimer.getFrame()>0){
				if(popPsg()){
					PATimer.reset();
				}
			}
			if(PoliceTimer.getFrame()>0){
				// One police car at a time, from level 10 upward and outside events.
				if(policeNum<=0 && SaveData.level>9 && eventType<10){
					if(popCar(9)){
						policeNum++;
						PoliceTimer.reset();
					}
				}
			}
			myCar.drawSkidmark(g);
			cPsgY = 0;
			UpVNum = VSize;
			Vehicle v;
			for(int i=0;i<VSize;i++)
			{
				v = vehicles.get(i);
				if(v.floor==1) {
					UpVNum = i;
					break;
				}
				while(drawY < v.sy)
				{
					drawObjTile(g,drawY);
					drawPassenger(g,drawY);
					++drawY;
				}
				// Each car is tested against every earlier car in the sorted list, so each pair is
				// checked once; the 47000 box skips distant pairs.
				for(int o=0;o<i;o++)
				{
					tempV= vehicles.get(o);

					if(v.x > tempV.x-47000 &&
							v.x < tempV.x+47000 &&
							v.y > tempV.y-47000 &&
							v.y < tempV.y+47000)
					{
						int px = v.getXSize() + tempV.getXSize();
						int py = v.getYSize() + tempV.getYSize();

						// Near-pass bonus: with the taxi in the pair at speed over 410, speed 510
						// and itv 20 earn (100*20)/10 = 200, shown as 2.
						if( 	
								(tempV.vCtrlType==1 || v.vCtrlType==1) 
								&& myCar.speed>410
								&& myCar.timer==null){
							bonusState[2]=1;
							int t = (int) ((myCar.speed-410) * itv / 10f);
							bonusPrice[2] +=t;
							if(eventType>=1 && eventType<10){
								price+=t;
							}
							SaveData.addExp(t/10);
						}

						if(Math.abs(tempV.x - v.x) < px && Math.abs(tempV.y - v.y) < py)
						{
							// While ghostTimer runs the taxi passes through others; pairs of
							// traffic cars still collide, and height of 100 or more skips the
							// crash.
							if(ghostTimer==null || (tempV.vCtrlType!=1 && v.vCtrlType!=1)){
								if(tempV.height<100 && v.height<100){
									setCrashCar(v, tempV);
								}
							}


						}
					}
				}

				switch(v.vCtrlType)
				{
				case 1:	
					// Taxi wall hits cost hull and fare through setCrash; traffic cars hitting a
					// wall instead get a CRASH state with a 1000 timer.
					if(myCar.wallCD()) setCrash(myCar.getSpeed());
					drawDownEffect(g);
					if(ghostTimer==null){
						v.draw(g,bPause);
					}else{
						g.setAlpha(100);
						v.draw(g,bPause);
						if(ghostTimer.isNextFrame()) ghostTimer=null;
						g.setAlpha(255);
					}
					continue;
				case 2:
					// Control type 2 is steered by run, every other type by control.
					v.run(this);
					v.drive();
					if(v.wallCD()){
						v.state = Vehicle.CRASH;
						v.timer = new Timer(1000);
					}

					// draw returning true means the car is done and is removed; a police removal
					// may end the chase.
					if(v.draw(g,bPause)){	
						if(v.carType==9){
							policeNum--;
							if(policeNum<=0) bChase = false;
						}
						vehicles.remove(i--);
						VSize--;
						UpVNum--;
					}
					continue;
				default:
					v.control(this);
					v.drive();
					if(v.wallCD()){
						v.state = Vehicle.CRASH;
						v.timer = new Timer(1000);
					}
					if(v.draw(g,bPause)){
						if(v.carType==9){
							policeNum--;
							if(policeNum<=0) bChase = false;
						}
						vehicles.remove(i--);
						VSize--;
						UpVNum--;
					}
					continue;
				}
			}
			if(mapView!=0){
				drawUpTile(g);
				for(int i=UpVNum;i<VSize;i++)
				{
					v = vehicles.get(i);
					// Floor 1 cars are tested only against earlier floor 1 cars.
					for(int o=UpVNum;o<i;o++)
					{
						tempV= vehicles.get(o);
						if(v.x > tempV.x-47000 &&
								v.x < tempV.x+47000 &&
								v.y > tempV.y-47000 &&
								v.y < tempV.y+47000)
						{
							if(	(tempV.vCtrlType==1 || v.vCtrlType==1)
									&& myCar.speed>410
									&& myCar.timer==null)
							{
								bonusState[2]=1;
								int t = (int) ((myCar.speed-410) * itv / 10f);
								bonusPrice[2] +=t;
								if(eventType>=1 && eventType<10){
									price+=t;
								}
								SaveData.addExp(t/10);
							}
							int px = v.getXSize() + tempV.getXSize();
							int py = v.getYSize() + tempV.getYSize();
							if(Math.abs(tempV.x - v.x) < px && Math.abs(tempV.y - v.y) < py)
							{
								if(ghostTimer==null || (tempV.vCtrlType!=1 && v.vCtrlType!=1)){
									if(tempV.height<100 && v.height<100){
										setCrashCar(v, tempV);
									}	
								}
							}
						}
					}
					switch(v.vCtrlType)
					{
					case 1:	
						if(myCar.wallCD()) setCrash(myCar.getSpeed());
						drawDownEffect(g);
						myCar.draw(g,bPause);
						continue;
					case 2:
						v.run(this);
						v.drive();
						if(v.wallCD()){
							v.state = Vehicle.CRASH;
							v.timer = new Timer(1000);
						}

						if(v.draw(g,bPause)){
							if(v.carType==9){
								policeNum--;
								if(policeNum<=0) bChase = false;
							}
							vehicles.remove(i--);
							VSize--;
						}
						continue;
					default:
						v.control(this);
						v.drive();
						if(v.wallCD()){
							v.state = Vehicle.CRASH;
							v.timer = new Timer(1000);
						}
						if(v.draw(g,bPause)){
							if(v.carType==9){
								policeNum--;
								if(policeNum<=0) bChase = false;
							}
							vehicles.remove(i--);
							VSize--;
						}
						continue;
					}
				}
			}
			while(drawY<myCar.sy +13)
			{
				drawObjTile(g,drawY);
				drawPassenger(g,drawY+1);
				drawY++;
			}
			setItem();
			drawItem(g);
			drawUpEffect(g);

			// Minimap in a 200 by 200 clip: the event map at 10000 world units per pixel,
			// otherwise the city map at 12500 with the target clamped to the clip edges.
			if(eventMap!=null){
				g.setClip(10, 100, 200, 200);
				g.setAlpha(170);
				g.drawImageGLScale(eventMap, (eventMapPos.x - myCar.x)/10000+110, (eventMapPos.y - myCar.y)/10000+200,5f,5f,0);
				g.drawImageGL(navImage[1], 108f, 198f, def.CENTER);
				g.setColor(-1);
				g.resetClip();
			}else{
				g.setClip(10, 100, 200, 200);
				g.setAlpha(170);
				g.drawImageGLScale(navImage[0], -myCar.x/12500+110, -myCar.y/12500+200,4f,4f,0);
				g.drawImageGL(navImage[1], 108f, 198f, def.CENTER);
				g.resetClip();
				if(destPos!=null){
					int x;
					x = destPos[cDest].x/12500+110 - myCar.x/12500;
					if(x<10) x = 10;
					else if(x>204) x = 204;
					int y;
					y = destPos[cDest].y/12500+200 - myCar.y/12500;
					if(y<100) y = 100;
					else if(y>294) y = 294;

					g.drawImageGL(navImage[2], x, y, def.CENTER);
				}
				g.setColor(-1);
			}

			// During a job the fare falls by a quarter of itv each frame; drawDrift gets null and
			// its return is added to the fare, otherwise it draws with g.
			if(eventType>=1 && eventType<10){
				price -= itv>>2;
				price += drawDrift(null);
			}else drawDrift(g);  
			// bonusPrice[1] holds the drift total already paid, so only the increase since last
			// frame goes into fare and experience.
			if(driftPt+driftCnt>0 && myCar.timer==null)
			{
				bonusState[1]=1;	
				if(driftPt+driftCnt-bonusPrice[1]<0){
					bonusPrice[1] = driftPt+driftCnt;
				}
				if(MainView.cq.cqVal[0]==4){
					if(MainView.cq.cqVal[1]==1){
						MainView.cq.checkClear(4,1,driftPt+driftCnt);
					}
				}
				if(eventType>=1 && eventType<10){
					price += driftPt+driftCnt-bonusPrice[1];
				}
				SaveData.addExp((driftPt+driftCnt-bonusPrice[1])/18);
				bonusPrice[1] = driftPt+driftCnt;
			}
			// Speed over 424 pays speed*itv/230 each frame; at 460 and itv 23 that is 46.
			if(myCar.speed > 424 && myCar.timer==null){
				if(MainView.cq.cqVal[0]==4){
					if(MainView.cq.cqVal[1]==0){
						MainView.cq.checkClear(4,0,myCar.getSpeed());
					}
				}
				bonusState[0]=1;
				bonusPrice[0] += myCar.speed * itv / 230f;

				if(eventType>=1 && eventType<10){
					price += myCar.speed * itv / 230f;
				}
				SaveData.addExp((int) (myCar.speed * itv / 4000f));
			}
			// Alpha of the red bands cycles with the frame loop, giving a flashing border.
			if(bChase){
				int c = 0xff0000;
				c+=(Timer.getFrameLoop(0, 255, 1) << 24);
				g.gradientFillRect(0f, 0f, MainView.w, 30f, c, 0,def.V);
				g.gradientFillRect(0f, MainView.h-30, MainView.w, 30f, 0, c,def.V);
			}
			// Only one bonus label is shown, in the order near-pass, drift, speed, and only during
			// jobs.
			if(bonusState[2]>0){
				if(eventType>=1 && eventType<10){
					g.drawImageGL(imgBonus[2], MainView.hw+30, MainView.hh-80, def.R);
					bonusNum.drawNumberGL(g, bonusPrice[2]/100, MainView.hw+35, MainView.hh-86, 0);
				}
			}else if(bonusState[1]>0){
				if(eventType>=1 && eventType<10){
					g.drawImageGL(imgBonus[1], MainView.hw+30, MainView.hh-80, def.R);
					bonusNum.drawNumberGL(g, bonusPrice[1]/100, MainView.hw+35, MainView.hh-86, 0);
				}
			}else if(bonusState[0]>0){
				if(eventType>=1 && eventType<10){
					g.drawImageGL(imgBonus[0], MainView.hw+30, MainView.hh-80, def.R);
					bonusNum.drawNumberGL(g, bonusPrice[0]/100, MainView.hw+35, MainView.hh-86, 0);
				}
			}
			if(bonusState[2]==0){
				bonusPrice[2] =0;
			}
			if(bonusState[1]==0){
				bonusPrice[1] =0;
			}
			if(bonusState[0]==0){
				bonusPrice[0] =0;
			}
			// Tile 36 refuels at one gold per 1000 fuel: missing 25000 costs 25. With too little
			// gold, all of it buys a part tank.
			if(myCar.cTile==36){
				if(SaveData.fuel<SaveData.maxFuel-1000){
					int temp = (SaveData.maxFuel-SaveData.fuel)/1000;
					if(SaveData.getGold()>temp){
						SaveData.addGold(-temp);
						SaveData.fuel = SaveData.maxFuel;
					}else{
						temp = SaveData.getGold();
						SaveData.fuel+= temp*1000;
						SaveData.addGold(-temp);
					}
					showTimer = new Timer(40);
					showPrice = -temp;
				}
				MainView.cq.checkClear(5, 1, 0);
				if(SaveData.progress==5){
					SaveData.progress=6;
				}
			}else if(myCar.cTile==37){
				if(SaveData.hull<SaveData.maxHull){
					// Repair cost is missing hull times (level+9)/10000: 20000 missing at level 1
					// costs 20.
					int temp = (SaveData.maxHull-SaveData.hull)*(SaveData.level+9)/10000;				
					if(SaveData.getGold()>temp){
						SaveData.addGold(-temp);
						SaveData.hull = SaveData.maxHull;
					}else{
						temp = SaveData.getGold();
						SaveData.hull+= temp*10000/(SaveData.level+9);
						SaveData.addGold(-temp);
					}
					showTimer = new Timer(40);
					showPrice = -temp;
				}
				MainView.cq.checkClear(5, 0, 0);
				if(SaveData.progress==4){
					SaveData.progress=5;
				}
			}else{
				// Tiles 35 and 34 set the taxi's floor; 32 and 33 switch mapView.
				if(myCar.cTile==35){
					myCar.floor=0;
				}else if(myCar.cTile==34){
					myCar.floor=1;
				}else if(myCar.cTile==32){
					mapView=0;
				}else if(myCar.cTile==33){
					mapView=1;
				}
				Sound.stop(9);
				Sound.stop(8);
				if(refuelGold>0){
					refuelGold/=1000;
					SaveData.addGold(-refuelGold);
					refuelGold=0;
				}
			}
		}
		
		// May call goalPassenger or set FAIL for this frame.
		if(destPos!=null){
			drawDesArrow(g);
		}
		// Event markers show only when no job is running and progress is above 3, within 12
		// columns and rows 8 above to 10 below the taxi.
		if(state != TRANS){
			if(SaveData.progress>3){
				int dx,dy;
				for(int i=0;i<eventDest.length;i++){
					if(eventDest[i][0]>myCar.sx-12 && eventDest[i][0]<myCar.sx+12){
						if(eventDest[i][1]>myCar.sy-8 && eventDest[i][1]<myCar.sy+10){
							// Stops at the first event in range whose predecessor has no medal,
							// hiding it and every later one.
							if(i>0)if(SaveData.eventStar[i-1]==0){	
								break;	
							}
							dx = getDrawXPos(eventDest[i][0]*SIZESEG)+25;
							dy = getDrawYPos(eventDest[i][1]*SIZESEG)+30;
							eventImg[eventDest[i][3]-2].draw(g, dx, dy);
							if(SaveData.eventStar[i]>0){
								g.drawImageGL(imgMedal[SaveData.eventStar[i]-1], dx, dy-30, def.CENTER);
							}
							g.drawImageGL(imgMedal[3], dx-3, dy+13, def.CENTER);
							number.drawNumberGL(g, i+1, dx+6, dy-4, 0);
							// Stopping on the event tile starts it, clears any fare request, and
							// ends the frame.
							if(myCar.sx == eventDest[i][0] && myCar.sy == eventDest[i][1] && myCar.isStop()){
								startEvent(i);
								bPassenger = 0;
								return;
							}
						}
					}
				}
			}
		}
		// A request is handled after the event check, so an event started this frame drops it.
		if(bPassenger>0){
			takePasseanger();
			bPassenger=0;
		}
		// Fail image rises and fades over 25 frames; a failed event then offers a retry that puts
		// the taxi back at prePos with all motion zeroed.
		if(state == FAIL){
			comboNum = 0;
			g.drawImageGLAlpha(showImage, MainView.hw-100, MainView.hh-100-showTimer.getFrame(), 255-showTimer.getFrame()*9);
			if(showTimer.getFrame()>25){
				state = RUN;
				showTimer = null;
				Sound.playbg(1);
				if(eventType>=10){
					pause();
					eventType=0;

					ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL,G.mC.getString(R.string.var23)){
						@Override
						public void ctrlEvent(int ETYPE, int ARG) {
							if(ARG==1){
								Traffic.this.resume();
								Traffic.this.myCar.setPOS(prePos);

								Traffic.this.myCar.speed = 0;
								Traffic.this.myCar.vp.x =0;
								Traffic.this.myCar.vp.y =0;
								Traffic.this.myCar.dp.x = 0;
								Traffic.this.myCar.dp.y = 0;
							}else if(ARG==0){
								Traffic.this.resume();
							}
						}
					});
				}else eventType=0;
			}
		}else if(state == CLEAR){
			showMMR.draw(g, MainView.hw-30, MainView.hh-120);
			if(showTimer.getFrame()>25){
				state = RUN;
				showTimer = null;
				Sound.playbg(1);
				showMMR.close();
				showMMR = null;
			}

		}else if(showTimer!=null){
			int sig;
			if(showPrice>0){
				sig = 2;
			}else{
				sig = 1;
			}
			
			if(showTimer.getFrame()<2){
				bonusNum.drawNumberScaleGL(g, Math.abs(showPrice), MainView.hw-15, MainView.hh-60, 2f,def.VC);
				g.drawImageGL(imgSig[sig], MainView.hw-35, MainView.hh-54,def.VC);
			}else{
				bonusNum.drawNumberGL(g, Math.abs(showPrice), MainView.hw-15, MainView.hh-60-showTimer.getFrame(),def.VC);
				g.drawImageGL(imgSig[sig], MainView.hw-35, MainView.hh-54-showTimer.getFrame(),def.VC);
			}
			if(showTimer.getFrame()>13) showTimer=null;
		}
		if(comboNum>0){
			g.drawImageGL(imgBonus[3], MainView.hw+0, MainView.hh-120, 0);
			SaveData.lvNum.drawNumberGL(g, comboNum, MainView.hw-9, MainView.hh-122, def.R);
		}
		// Zone number is the high nibble of the pixel's blue byte, sampled at one pixel per 10
		// tiles.
		cZoneNum = (zoneImg.getPixel(myCar.sx/10, myCar.sy/10)&0x000000FF)>>4;
	}
	Timer ghostTimer;
	/**
	 * Acts only when the taxi has no crash timer; hull loss is (15+speed)*150, waived with
	 * cashItem[1].
	 */
	private void setCrash(float i) {
		comboNum=0;
		if(myCar.timer==null){

			if(SaveData.cashItem[1]==0){
				SaveData.hull -= (15+i)*150;
				if(SaveData.hull<0) SaveData.hull =0;
			}
			// During a job the fare loses speed/3*itv/10 plus half the bonuses: speed 300, itv 20
			// and bonuses 1000 cost 700, shown as 7. Any active trip also loses 300 frames.
			if(state == TRANS){
				if(eventType>=1 && eventType<10){
					showPrice =(int) -(i/3*itv/10f + (bonusPrice[0]+bonusPrice[1]+bonusPrice[2])/2);
					price+= showPrice;
					showPrice/=100;
					if(state!=FAIL || state!=CLEAR) showTimer = new Timer(40);
				}
				myCar.timer = new Timer(100);
				destTime-=300;
			}
			for(int d=0;d<3;d++){
				bonusPrice[d] = 0;
			}
			myCar.bCrash =true;
		}
	}
	/**
	 * Orders by world y for back-to-front drawing.
	 */
	class PposComparator implements Comparator<Passenger>{
		@Override
		public int compare(Passenger v1, Passenger v2) {
			return v1.y-v2.y;
		}
	}
	/**
	 * floor<<10 adds 1024, placing floor 1 after floor 0 while tile rows stay below that.
	 */
	class VposComparator implements Comparator<Vehicle>{
		@Override
		public int compare(Vehicle v1, Vehicle v2) {
			return (v1.sy + (v1.floor<<10)) - (v2.sy + (v2.floor<<10));
		}
	}
}
