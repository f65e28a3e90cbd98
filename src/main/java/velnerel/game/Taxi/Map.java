/*
 * Holds a track's tile grid in memory and draws it around a camera focus, along with items, hit
 * effects, the minimap and the drift score. The constructor reads one or two map layers from
 * assets, then loads tile, item, signal, shadow and hit images. Each tile cell is one int: bits
 * 0–7 are the base type (above 9 counts as road), 8–15 the background image, 16–23 the foreground
 * image and 24–31 the object. Per frame, setFocus sets fx/fy, and drawTile must run before
 * drawUpTile and drawObjTile because it fills the visible range sx..ey. closeMap and openMap mark
 * cells as blocked for a level and restore them from the asset file.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.POS;
import velnerel.lib.Sound;
import velnerel.lib.Timer;

public abstract class Map extends POS{
	/** 트랙 이름 - 맵 파일 이름에 쓰임*/
	static String trackName;
	static int gameType;
	/**
	 * Several codes share a value (STREET and TRANS are 2, TUTOR and CLEAR are 3, FAIL and T_RACE
	 * are 4), so the number alone cannot tell them apart.
	 */
	static final int TIMEATTACK=0,
			DRIFT=1;
	/** READY상태*/
	static final int READY=1,
	/** STREET상태*/
			STREET=2,
	/** TRANS상태*/
			TRANS=2,
	/** RUN상태*/
			RUN=0,
	/** TUTOR상태*/
			TUTOR=3,
	/** CLEAR상태*/
			CLEAR=3,
	/** FAIL상태*/
			FAIL=4,
			COIN=6,
			T_RACE=4,
			T_DRIFT=5;
	
	/**게임 상태 설정 - 레디,스트리트,트랜스,런*/
	abstract void setState(int s);
	/*게임 내 하나로 사용될 갯수,크기 설정*/
	/**타일의 크기*/
	static int SIZE=50,SEG=1000,SIZESEG=SIZE*SEG;;
	/**총 장애물 갯수*/
	static int OBJNUM=40;
	/** 게임 상태*/
	int state;
	/**드라프트 타이머*/
	Timer tDftCnt;
	/**드라프트 위치*/
	POS posDft=new POS();
	/**드라프트 콤보*/
	int DftCombo,driftCnt,driftPt;
	/**드라프트 좌측 방향 여부*/
	boolean cDrft;
	/**
	 * fx/fy is the camera focus in pixels and vfx/vfy its move since the last setFocus. sx..ex and
	 * sy..ey are the tile range that drawTile computes. roadSize counts road cells seen while
	 * drawing.
	 */
	int fx,fy,sx,sy,ex,ey,vfx,vfy,roadSize;
	int temp;
	public int itv;
	Image[] imgSig=new Image[3],itemImg=new Image[5];
	Image shadow;
	int [] objIdx=new int[OBJNUM];
	
	Image tempBitmap;
	/**
	 * Positions are in world units (SEG per pixel). drawDownEffect draws pev and drawUpEffect
	 * draws rev.
	 */
	ArrayList<Effect> pev=new ArrayList<Map.Effect>(20),rev=new ArrayList<Map.Effect>(20);
	EffMMR tempMmr;
	
	/**차 선언*/
	VeTaxi myCar;
	
	/**맵 층 선언*/
	int[][][] maparray;
	int mapView=0;
	/**이벤트 타입과 도착위치*/
	int eventDest[][]=new int[1][2];
	/**타일 이미지<br>0-BACKGROUND 1-FOREGROUND 2-OBJECT*/
	Image tileImg[][];
	int objOft=0;
	/**팝업 위치*/
	POS popPos=new POS();
	public POS tempPos=new POS();
	/**pause/resume flag*/
	boolean bPause=false;
	/** 몇번째 목적지 까지 왔는지*/
	int cDest;
	/** destinations of the current job or event, indexed by cDest */
	POS[] destPos;
	ScenePLAY sp;
	Num number;
	
	/**
	 * Background and foreground names are zero-padded to three digits (7 becomes "map/bg/007"),
	 * but object names are not padded.
	 */
	public void loadMapImg(){
		tileImg=new Image[3][];
		tileImg[0]=new Image[137];
		tileImg[1]=new Image[180];
		tileImg[2]=new Image[133];
		for(int i=0;i<tileImg[0].length;i++){
			if(i<10){
				tileImg[0][i]=Image.loadPng("map/bg/00" + i);
			}else if(i<100){
				tileImg[0][i]=Image.loadPng("map/bg/0" + i);
			}else{
				tileImg[0][i]=Image.loadPng("map/bg/" + i);
			}
		}
		for(int i=0;i<tileImg[1].length;i++){
			if(i<10){
				tileImg[1][i]=Image.loadPng("map/bf/00" + i);
			}else if(i<100){
				tileImg[1][i]=Image.loadPng("map/bf/0" + i);
			}else{
				tileImg[1][i]=Image.loadPng("map/bf/" + i);
			}
		}
		for(int i=0;i<tileImg[2].length;i++){
			tileImg[2][i]=Image.loadPng("map/obj/" + i);
		}
	}
	
	MMR[] hit=new MMR[7];
	static Bitmap bmpWM;
	
	/**
	 * kind picks the sound and the animation: 0–2 use hit frames, 3 adds the landing animation to
	 * the lower list, 4 plays no sound and chooses a random motion.
	 */
	void setHit(int kind,int px,int py){
		switch (kind) {
		case 0:
			Sound.play(1, false);
			rev.add(new EffMMR(hit[MathEx.rand(0,2)], px, py));
			break;
		case 1:
			Sound.play(2, false);
			rev.add(new EffMMR(hit[MathEx.rand(3,4)], px, py));
			break;
		case 2:
			Sound.play(10, false);
			rev.add(new EffMMR(hit[MathEx.rand(0,2)], px, py));
			break;
		case 3:
			Sound.play(2, false);
			pev.add(new EffMMR(hit[5], px - 10, py + 25));
			break;
		case 4:
			tempMmr=new EffMMR(hit[6], px - 10, py + 25);
			tempMmr.mmr.setMotion(MathEx.rand(0,1));
			rev.add(tempMmr);
			break;
		}
	}
	
	/**
	 * Builds its own MMR from the shared one in hit and sets it not to loop. A true result from
	 * draw makes the drawing loop drop it.
	 */
	class EffMMR extends Effect{
		MMR mmr;
		public EffMMR(MMR ani,int sx,int sy) {
			mmr=new MMR(ani);
			x=sx;
			y=sy;
			mmr.setLoop(false);
		}

		@Override
		boolean draw(G g, int p1x, int p1y) {
			return mmr.draw(g, p1x, p1y);
		}
		
	}
	
	class EffNum extends Effect{
		
		@Override
		boolean draw(G g, int p1x, int p1y) {
			return false;
		}
		
	}
	
	abstract class Effect extends POS{
		abstract boolean draw(G g,int p1x,int p1y);
	}
	
	/**
	 * The size is cached, so each removal also decrements s and steps i back to avoid skipping the
	 * next entry.
	 */
	void drawDownEffect(G g){
		int s=pev.size();
		for(int i=0;i<s;i++){
			Effect ef=pev.get(i);
			// Converts world units to screen pixels: x=120000, fx=100 and hw=240 give
			// 120-100+240=260.
			int px=ef.x / SEG - fx + MainView.hw,py=ef.y / SEG - fy + MainView.hh;
			if(ef.draw(g, px,py)  ){
				pev.remove(i);
				i--;
				s--;
			}
		}
	}
	
	void drawUpEffect(G g){
		int s=rev.size();
		for(int i=0;i<s;i++){
			Effect ef=rev.get(i);
			int px=ef.x / SEG - fx + MainView.hw,py=ef.y / SEG - fy + MainView.hh;
			if(ef.draw(g, px,py)  ){
				rev.remove(i);
				i--;
				s--;
			}
		}
	}
	
	/**드래프트 카운트 리셋*/
	void resetDrift(){
		// posDft.x set to 0 is the "no drift tracked" mark that drawDrift tests.
		driftPt=0;
		posDft.x=0;
		DftCombo=1;
		posDft.x=0;
		driftCnt=0;
	}
	/**드래프트 카운트 - 연속성 끊어질시 리셋*/
	int drawDrift(G g){
		// Returns the finished drift score only on the frame its fade timer passes 50, and 0
		// otherwise. With g null it only updates state.
		int dC=0;
		
		if(tDftCnt!=null){
			if(tDftCnt.getFrame()>50){
				tDftCnt=null;
				dC=driftPt+driftCnt;
				resetDrift();
			}else{
				if(g!=null){
					// Fades as the timer runs: frame 50 gives alpha 250-200=50.
					g.setAlpha(250-(tDftCnt.getFrame()*4));
					number.drawNumberGL(g,driftPt+driftCnt ,MainView.hw+30,MainView.hh-60, def.R);
					g.setAlpha(255);
				}
				// Drifting again during the fade cancels the timer without reset, so the earlier
				// points carry into the new run.
				if(myCar.gripState==Vehicle.DRIFT){
					posDft.x=myCar.x;
					posDft.y=myCar.y;
					cDrft=myCar.bLDrf;
					tDftCnt=null;
				}
			}
		}else{
			// A drift is being tracked.
			if(posDft.x>0){
				
				// A crash zeroes the points before the fade, so the score later returned is 0.
				if(myCar.bCrash){
					tDftCnt=new Timer(10);
					myCar.bCrash=false;
					resetDrift();
				}else if(myCar.gripState==Vehicle.DRIFT){
					// Distance from where this drift leg started, with each axis shifted down by 9
					// bits first.
					temp=(MathEx.getLength(myCar.x-posDft.x >> 9,myCar.y-posDft.y >> 9) );
					// A change of drift side banks the leg's distance into driftPt, raises the
					// combo and starts a new leg here.
					if(cDrft!=myCar.bLDrf){
						cDrft=myCar.bLDrf;
						DftCombo++;
						posDft.x=myCar.x;
						posDft.y=myCar.y;
						driftPt+=driftCnt;
						driftCnt=0;
					}else if(temp<driftCnt){
						if(temp<(driftCnt*8)/10)tDftCnt=new Timer(10);
					}else{
						driftCnt=temp;
					}
					// Points and boost grow with speed times itv. Boost is capped at maxBoost.
					driftPt+=(myCar.getSpeed()*itv)/100;
					SaveData.boost+=myCar.getSpeed()*itv/2;
					if(SaveData.boost>SaveData.maxBoost)SaveData.boost=SaveData.maxBoost;
				}else{
					tDftCnt=new Timer(10);
					//리셋은 위에서...
				}
				if(g!=null){
					number.drawNumberGL(g,driftPt+driftCnt ,MainView.hw+30,MainView.hh-60, def.R);
				}
			}else{
				// Starts tracking from the car's current position.
				if(myCar.gripState==Vehicle.DRIFT){
					posDft.x=myCar.x;
					posDft.y=myCar.y;
					cDrft=myCar.bLDrf;
				}
			}
		}
		return dC;
	}
	
	abstract class Item extends POS{
		int drawX, drawY, h, type = -1;
		boolean draw(G g) {
			// x and y are tile coordinates, so the item sits at the tile centre. A height h lifts
			// the sprite by h/60 pixels.
			drawX = x * SIZE + (SIZE >> 1) - fx + MainView.hw;
			drawY = y * SIZE + (SIZE >> 1) - fy
					+ MainView.hh - (h / 60);
			if (h > 0) {
				// Scale is 4000/(h+800): h=3200 gives 1.0, and higher items get a smaller shadow
				// at ground level.
				float size = 1/((h+800)/4000f);
				g.drawImageGLScale(shadow, drawX, drawY + (h / 60) + 9,size ,size ,
						def.CENTER);
			}
			g.drawImageGL( itemImg[type], drawX,
					drawY , def.CENTER);
			// A true result from ctrl removes the item in drawItem.
			return ctrl();
		}
		
		abstract boolean ctrl();
	}
	
	Vector<Item> itemv = new Vector<Item>();
	Item tempItem;
	/**
	 * Any read error leaves that layer null, because the exception is swallowed.
	 */
	public Map() {
		String fname = trackName + ".map";
		maparray=new int[2][][];
		try{
			int idx = 8;
			byte[] data;
			InputStream is=G.mC.getAssets().open(fname);
				data = new byte[is.available()];
				is.read(data);
				// The header holds a little-endian width in bytes 0–1 and a height in bytes 4–5,
				// and cells start at byte 8. This sets POS x/y to the map size in tiles, which
				// every bounds check uses.
				x = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
				y = (data[4] & 0xFF)
						| ((data[5] & 0xFF) << 8);
				maparray[0] = new int[y][x];
				for (int j = 0; j < y; j++) {
					for (int i = 0; i < x; i++) {
						// Each cell is 4 little-endian bytes. The masks strip the sign that Java
						// bytes carry.
						maparray[0][j][i] = data[idx] & 0x000000FF
								| (data[idx + 1] << 8 & 0x0000FF00)
								| (data[idx + 2] << 16 & 0x00FF0000)
								| (data[idx + 3] << 24 & 0xFF000000);
						idx += 4;
					}
				}
			is.close();
		}catch (Exception e) {}
		// The upper layer is optional; if it loads, x and y end up holding its size.
		fname = trackName + "h.map";
		try{
			int idx = 8;
			byte[] data;
			InputStream is=G.mC.getAssets().open(fname);
				data = new byte[is.available()];
				is.read(data);
				x = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
				y = (data[4] & 0xFF)
						| ((data[5] & 0xFF) << 8);
				maparray[1] = new int[y][x];
				for (int j = 0; j < y; j++) {
					for (int i = 0; i < x; i++) {
						maparray[1][j][i] = data[idx] & 0x000000FF
								| (data[idx + 1] << 8 & 0x0000FF00)
								| (data[idx + 2] << 16 & 0x00FF0000)
								| (data[idx + 3] << 24 & 0xFF000000);
						idx += 4;
					}
				}
			is.close();
		}catch (Exception e) {}
		loadMapImg();
		for(int i=0;i<hit.length;i++){
			// Slot 5 is the landing animation used by setHit kind 3. The other slots load hit/h
			// plus the index.
			if(i==5){
				hit[i]=new MMR("land");
			}else{
				hit[i]=new MMR("hit/h"+i);
			}
		}
		
		resetDrift();
		number=new Num("d",13);
		
		// Draws wm0..wm9 side by side, 100 px apart, onto the shared bmpWM.
		Gcanvas cvs=new Gcanvas(bmpWM);
		for(int i=0;i<10;i++){
			Bitmap bmp=G.loadPng("img/wm" + i);
			cvs.drawImage(bmp, i*100, 0, 0);
			bmp.recycle();
		}
		
		for(int i=0;i<itemImg.length;i++){
			itemImg[i]=Image.loadPng("img/item" + i);
		}
		
		for(int i=0;i<imgSig.length;i++){
			imgSig[i]=Image.loadPng("img/sig" + i);
		}
		shadow = Image.loadPng("img/shadow");
	}
	
	abstract void draw(G g);
	
	void close(){
		for(int i=0;i<tileImg.length;i++)G.recycle(tileImg[i]);
		G.recycle(imgSig);
		G.recycle(itemImg);
		for(int i=0;i<hit.length;i++){
			if(hit[i]!=null){
				hit[i].close();
				hit[i]=null;
			}
		}
		number.close();
		eventDest=null;
		maparray=null;
		objIdx=null;
		pev.clear();
		rev.clear();
		shadow.recycle();
		Sound.stop();
		itemv.clear();
		myCar.close();
	}
	
	abstract void pause();
	abstract void resume();
	
	void closeMap(int level) {
		// First restores the previous level's blocked cells from the asset file.
		if (level > 0)
			openMap(level - 1);

		LoadScript ls = new LoadScript("block" + (level));
		int i, px, py;
		for (int k = 0; k < ls.length; k++) {
			ls.goOffset(k);
			px = ls.getByte2();
			py = ls.getByte2();
			i  = ls.getByte2();
			// Keeps the background and foreground, sets base 9 and object 132+i. With i=1,
			// 0x07060514 becomes 0x85060509.
			maparray[0][py][px] = (maparray[0][py][px] & 0x00ffff00) + 9
					+ ((132 + i) << 24);
		}
		
		Gcanvas cvs=new Gcanvas(bmpWM);
		for(int i1=0;i1<10;i1++){
			Bitmap bmp=G.loadPng("img/wm" + i1);
			cvs.drawImage(bmp, i1*100, 0, 0);
			bmp.recycle();
		}
		// Levels 0–4 also overlay the wmm image stretched to SEG×SEG.
		if(level<5){
			Bitmap bmp=G.loadPng("img/wmm" + level);
			cvs.drawImageSize(bmp, 0, 0, SEG, SEG);
			bmp.recycle();
		}
	}

	/**
	 * Same cell marking as closeMap(level), using rows of {x, y, object offset}.
	 */
	void closeMap(int tar[][]) {
		int i=tar.length;
		for (int j = 0; j < i; j++) {
			maparray[0][tar[j][1]][tar[j][0]] = (maparray[0][tar[j][1]][tar[j][0]] & 0x00ffff00) + 9
					+ ((132 + tar[j][2]) << 24);
		}

	}

	/**
	 * Reloads the original cells at the level's block positions from the .map file.
	 */
	void openMap(int level) {
		String fname = trackName + ".map";
		int i, j, temp;
		byte[] data = new byte[4];
		int fcus = 0;
		try {
			LoadScript ls = new LoadScript("block" + (level));
			int[][] bp = new int[ls.length][2];
			InputStream is = G.mC.getAssets().open(fname);
			is.skip(8);
			for (i = 0; i < bp.length; i++) {
				ls.goOffset(i);
				bp[i][0] = ls.getByte2();
				bp[i][1] = ls.getByte2();
			}
			// An InputStream only skips forward, so positions are sorted by row-major index (x +
			// y*width) first.
			for (i = 0; i < bp.length; i++)
				for (j = i + 1; j < bp.length; j++) {
					if (bp[i][0] + (bp[i][1] * x) > bp[j][0] + (bp[j][1] * x)) {
						temp = bp[i][0];
						bp[i][0] = bp[j][0];
						bp[j][0] = temp;
						temp = bp[i][1];
						bp[i][1] = bp[j][1];
						bp[j][1] = temp;
					}
				}
			for (i = 0; i < bp.length; i++) {
				// With width 40, cell (3,2) is index 83, which is byte 332 after the header: skip
				// 332 and read 4, so fcus is 336. Next, (5,2) needs a skip of only 4.
				temp = ((bp[i][0] + (bp[i][1] * x)) * 4) - fcus;
				fcus += is.skip(temp);
				fcus += is.read(data);
				maparray[0][bp[i][1]][bp[i][0]] = (data[0] & 0xFF)
						| ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16)
						| ((data[3] & 0xFF) << 24);
			}
			is.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Sorts the caller's tar array in place, swapping only the first two columns.
	 */
	void openMap(int tar[][]) {
		int i=tar.length,temp;
		String fname = trackName + ".map";
		int j;
		int fcus = 0;

		byte[] data = new byte[4];
		try {
			InputStream is = G.mC.getAssets().open(fname);
			is.skip(8);
			for (i = 0; i < tar.length; i++)
				for (j = i + 1; j < tar.length; j++) {
					if (tar[i][0] + (tar[i][1] * x) > tar[j][0] + (tar[j][1] * x)) {
						temp = tar[i][0];
						tar[i][0] = tar[j][0];
						tar[j][0] = temp;
						temp = tar[i][1];
						tar[i][1] = tar[j][1];
						tar[j][1] = temp;
					}
				}
			for (i = 0; i < tar.length; i++) {
				temp = ((tar[i][0] + (tar[i][1] * x)) * 4) - fcus;
				fcus += is.skip(temp);
				fcus += is.read(data);
				maparray[0][tar[i][1]][tar[i][0]] = (data[0] & 0xFF)
						| ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16)
						| ((data[3] & 0xFF) << 24);
			}
			is.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Draws row j's object layer from sx-2 to ex, anchored at the row's bottom edge ((j+1)*SIZE).
	 * An object of 0 means empty.
	 */
	void drawObjTile(G g,int j) {
		int dx=(-fx + MainView.hw + ((sx - 2) * SIZE)),dy=(-fy
				+ MainView.hh + ((j + 1) * SIZE)),cObj;
		for (int i = sx - 2; i <= ex; i++){
			cObj=getTileObj(i,j);
			if (cObj > 0 && cObj<=134) {
				g.drawImageGL(tileImg[2][cObj - 1],dx , dy, 36);
			}
			dx+=SIZE;
		}
	}

	int getDrawXPos(int px){
		return px / SEG - fx + MainView.hw;
	}
	int getDrawYPos(int py){
		return py / SEG - fy + MainView.hh;
	}
	
	
	void drawTile(G g) {
		int dx,dy;
		int idx, i;
		// The visible tile range plus a margin, from the focus and half-screen size. Drawing goes
		// from the bottom-right to the top-left.
		sx = ((fx - MainView.hw - SIZE) / SIZE)-1;
		sy = ((fy - MainView.hh - SIZE) / SIZE)-1;
		ex = ((fx + MainView.hw + SIZE) / SIZE)-1;
		ey = ((fy + MainView.hh + SIZE) / SIZE)-1;
			//Background Tile
				g.setFontSize(10);
				roadSize=0;
				dx=-fx + MainView.hw + ((ex ) * SIZE);
				int tempdx=dx;
				dy=-fy + MainView.hh + ((ey ) * SIZE);
				for (int j = ey; j >= sy; j--) {
					for (i = ex; i >=sx ; i--) {
						// roadSize counts visible cells whose base is above 9. It is reset here,
						// and drawUpTile adds to it again.
						if(getTileBase(0, i, j)>9)roadSize++;
						idx = getTileBgImg(i, j);
						if (idx > 0 && idx  <= tileImg[0].length)
							g.drawImageGL(tileImg[0][idx  - 1],
									dx , dy, 0);
						else{
							// Cells off the map or with a bad background index use background
							// image 100 (index 99).
							g.drawImageGL(tileImg[0][99],
									dx , dy, 0);
						}
						dx-=SIZE;
					}
					dx=tempdx;
					dy-=SIZE;
				}
			//Foreground Tile
				dx=-fx + MainView.hw + ((ex ) * SIZE);
				tempdx=dx;
				dy=-fy + MainView.hh + ((ey ) * SIZE);
				g.setFontSize(13);
				for (int j =ey; j >=sy; j--) {
					for (i = ex; i >=sx ; i--) {
						idx = getTileFgImg(i, j);
						if (idx > 0 && idx  <= tileImg[1].length)
							g.drawImageGL(tileImg[1][idx  - 1],
									dx , dy, 0);
						dx-=SIZE;
					}
					dx=tempdx;
					dy-=SIZE;
				}
			g.setFontSize(20);
	}
	
	
	/**
	 * Uses sx..ey from the last drawTile call. It is skipped when the upper layer failed to load.
	 */
	void drawUpTile(G g) {
			if (maparray[1]!=null) {
				int dx=-fx + MainView.hw + ((ex ) * SIZE);
				int tempdx=dx;
				int dy=-fy + MainView.hh + ((ey ) * SIZE);
				int idx;
				for (int j = ey; j >= sy; j--) {
					for (int i = ex; i >=sx ; i--) {
						if(getTileBase(0, i, j)>9)roadSize++;
						idx = getUpTileBgImg(i, j);
						if (idx > 0 && idx  <= tileImg[0].length) {
							g.drawImageGL(tileImg[0][idx  - 1],
									dx , dy, 0);
						}
						idx=getUpTileFgImg(i, j);
						if (idx > 0 && idx  <= tileImg[1].length)
							g.drawImageGL(tileImg[1][idx - 1], dx , dy, 0);
						dx-=SIZE;
					}
					dx=tempdx;
					dy-=SIZE;
				}
			}
	}
	
	
	
	/**
	 * Row-major search for the first cell with base i. Each call returns the same tempPos object,
	 * overwritten, or null if none.
	 */
	public POS getPOSBaseTile(int i){
		tempPos.y=0;
		for(;tempPos.y<y;tempPos.y++){
			tempPos.x=0;
			for(;tempPos.x<x;tempPos.x++)
				if(getTileBase(0, tempPos.x, tempPos.y)==i)return tempPos;
		}
		return null;
	}
	/**
	 * 위층 타일 bg 이미지 번호
	 * @return 위층 타일 bg
	 */
	private int getUpTileBgImg(int x, int y) {
		return (x <0 || y < 0 || x >= this.x || y >= this.y) ? 0
				: (maparray[1][y][x] & 0x0000FF00) >> 8;
	}

	/**
	 * 위층 타일 fg 이미지 번호
	 * @return 위층 타일 fg
	 */
	private int getUpTileFgImg(int x, int y) {
		return (x <0 || y < 0 || x >= this.x || y >= this.y) ? 0
				: (maparray[1][y][x] & 0x00FF0000) >> 16;
	}
	
	/**
	 * 타일 base from 배열
	 * @return TILE BASE
	 */
	public int getTileBase(int i,int x, int y) {
		return (x <0 || y < 0 || x >= this.x || y >= this.y) ? 0
				: maparray[i][y][x] & 0x000000FF;
	}
	
	/**
	 * Bases 11–14 and 15–18 map to directions 0, 2, 4 and 6. Bases of 19 and up return their
	 * negated value. Off-map or other bases give -1.
	 */
	public int getTileDir(int i ,int x,int y){
		int base=-1;
		if(x <0 || y < 0 || x >= this.x || y >= this.y)return base;
		base=maparray[i][y][x] & 0x000000FF;
		if(base==11||base==15)return 0;
		else if(base==12||base==16)return 2;
		else if(base==13||base==17)return 4;
		else if(base==14||base==18)return 6;
		else if(base!=10&&base>=19)return -base;	
		else return -1;
	}

	/**
	 * 타일 bg에서 배열
	 * @return 타일 bg
	 */
	public int getTileBgImg(int x, int y) {
		return (x <0  || y < 0 || x >= this.x || y >= this.y) ? 0
				: (maparray[0][y][x] & 0x0000FF00) >> 8;
	}

	/**
	 * 타일 fg에서 배열
	 * @return 타일 fg
	 */
	public int getTileFgImg(int x, int y) {
		return (x <0 || y < 0 || x >= this.x || y >= this.y) ? 0
				: (maparray[0][y][x] & 0x00FF0000) >> 16;
	}

	/**
	 * 타일 오브젝트에서 배열
	 * @return 타일 Obj
	 */
	public int getTileObj(int x, int y) {
		// Masking after the shift undoes sign extension, so objects 128 and above stay positive.
		return (x <0 || y < 0 || x >= this.x || y >= this.y) ? 0
				: maparray[0][y][x] >> 24 & 0xFF;
	}
	
	/**
	 * Centres the camera on the vehicle in pixels (world units / SEG).
	 */
	void setFocus(Vehicle v){
		vfx=fx;
		vfy=fy;
		fx=v.x/SEG;
		fy=v.y/SEG;
		vfx = fx-vfx;
		vfy = fy-vfy;
	}
	int[] bonusPrice=new int[3],bonusState=new int[3];
	
	
	
	/**
	 * Shows a 50×36 tile window around the vehicle's tile, 4 px per tile, with road cells in white
	 * over a translucent 200×150 box.
	 */
	void drawMinimap(G g,Vehicle v){
		g.setAlpha(100);
		g.setColor(0);
		g.fillRect(0, 0, 200, 150);
		int j,i;
		int px=0,py=0;
		g.setColor(0xffffff);
		for (j=v.sy-(0x12);j<(v.sy+(0x12));j++){
			py+=4;
			px=0;
			for (i=v.sx-(0x19);i<(v.sx+(0x19));i++){
				if(getTileBase(0, i, j)>9){		
					g.fillRect(px,py,4,4);	
				}
				px+=4;
			}
		}
	}

	/**
	 * Same in-loop removal as the effect lists.
	 */
	public void drawItem(G g) {
		int s=itemv.size();
		for (int i=0;i<s;i++){
			tempItem=itemv.get(i);
				if(tempItem.draw(g)){
					itemv.remove(i);
					i--;s--;
				}
		}
	}
	
	abstract void initMap();
	abstract void addItem(POS pos,int type);

}
