/*
 * Holds the game's persistent state and moves each group to and from its own named record: user
 * data (currencies, items, level, position, login, item expiries) in taxitrack, car stats and
 * equipment in taxicar0, options in taxioption, event stars in taxievent, and a one-shot menu
 * selection in taxidatacar. Each save and its load must keep the same field order and widths,
 * because the records carry no field markers. It also draws the money panel and race times with
 * images that init loads, so init must run before any draw method. clearAllData deletes the
 * records and reruns the loaders to fall back to defaults.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.lib.FileIO;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MS_RMS;
import velnerel.lib.Num;
import velnerel.lib.Timer;

public class SaveData {
	public static int[] acCrank;
	public static int[] acRank;
	public static int[] acScore;
	static boolean bNewRecord;
	static String ghostId;
	static Num lvNum;
	static Bitmap[] bmpM;
	static Num[] num;
	/**
	 * Stored gold total, scaled by 324. getGold reads it correctly only while it stays a multiple
	 * of 324, which addGold keeps.
	 */
	static long goldNum;
	static int[] medal = new int[3];
	/**
	 * Expiry of each of the four timed items in minutes since the epoch, with 0 meaning inactive.
	 * The values are saved as longs at the end of the taxitrack record.
	 */
	static long cashItem[] = new long[4];
	/**
	 * Saved in taxitrack after the password, and reset to 0 when no user record exists.
	 */
	static int zoneOpen = 0;
	static int limitTime, limitScore;
	
	static Image[] imgM;
	public static int medalPrice;
	static int getMedal;
	static int sx, sy; //세이브 된 곳의 좌표
	static int progress; //본지역 게임 진행상태
	/**
	 * Stored total of the second currency, scaled by 324 in the same way as goldNum and saved
	 * right after it.
	 */
	public static long velnerel;
	public static Bitmap imgBg;
	
	static void checkItemTime(int i) {
		// Times are in minutes since the epoch. An expired item is reset to 0, so the next
		// setItemTime counts from now.
		long current_time = System.currentTimeMillis()/1000/60;
		// The test is <=, so an item whose expiry is the current minute already counts as expired.
		if(cashItem[i]<=current_time) cashItem[i] = 0;
	}
	
	/**
	 * An inactive item (0) starts counting from now, and an active one is extended from its
	 * current expiry. Example: day=7 adds 10080 minutes.
	 */
	static void setItemTime(int i, int day) {
		if(cashItem[i]==0) cashItem[i] = System.currentTimeMillis()/1000/60 + (day*24*60);
		else cashItem[i] += day*24*60;
	}
	
	//login
	static String id="";
	/**
	 * The id is stored in a fixed 50-byte field and pass in a 20-byte field, so longer UTF-8 text
	 * is cut when saved.
	 */
	static String pass="";
	
	static boolean bLogin = false; //게임에 로그인 상태면
	/**
	 * Starts at 1 for a new user. loadUserData restores it before calling setExp.
	 */
	static int level=1;
	
	static int exp=0;
	static int maxExp = 0;
	static boolean bLvup = false; //랭크업 표시용
	
	/**
	 * maxExp depends only on level: level 1 needs 6000 and level 2 needs 9000. Call it after any
	 * change to level.
	 */
	public static void setExp() { maxExp = (level+1) * 3000; }
	/**
	 * Level-up needs exp strictly above maxExp, and any excess is dropped. Example: at level 1,
	 * maxExp is 6000, so exp 6001 gives level 2, maxExp 9000 and exp 0.
	 */
	public static void addExp(int e) { exp += e; if(exp>maxExp){ level++; setExp(); exp=0; bLvup = true;} }
	
	/**
	 * (tx, ty) is the top-left of a box lx wide, and the clip height is fixed at 60. Text that
	 * fits is anchored with def.R at the box's right edge.
	 */
	public static void drawID(G g, String _id, int tx, int ty, int lx) {
		// Text that fits is drawn at tx+lx. Wider text is clipped to the lx-wide box and shifted
		// left by a Timer-driven amount, where offset is the overflow plus 5 pixels.
		if(g.getTextSize(_id)<lx) g.drawString(_id, tx+lx, ty, def.R);
		else {
			int offset = g.getTextSize(_id)-lx+5;
			g.setClip(tx, ty, lx, 60);
			g.drawString(_id, tx-Timer.getFrameLoop(-5, offset, 40 ), ty, 0);
			// The clip is reset outright, so any clip the caller had set before this call is lost.
			g.resetClip();
		}
	}
	
	public static void init() {
		// Each group is created only while still null, so repeated init calls do not reload
		// images.
		if(num==null)  {
			// num[0] draws the gold row and num[1] the second-currency row in drawGold and
			// drawGoldGL.
			num = new Num[2];
			num[0] = new Num("g", 9);
			num[0].setBase(3);
			num[1] = new Num("m", 9);
			num[1].setBase(3);
			
			bmpM = new Bitmap[3];
			imgM = new Image[3];
			for(int i=0; i<3; ++i) {
				// Each icon is loaded twice: as a Bitmap for the canvas drawGold and as an Image
				// texture for drawGoldGL.
				bmpM[i] = G.loadBitmap("img/m"+i+".png");
				imgM[i] = Image.load("img/m"+i+".png");
			}
		}
		
		// tnum with imgN serves the large drawTime layout, and snum with imgsN serves the small
		// one.
		if(tnum==null) {
			//n0, n1
			tnum = new Num("t", 0);
			tnum.setBase(2);
			imgN = new Image[2];
			for(int i=0; i<2; ++i) {
				imgN[i] = Image.load("img/n"+i+".png");
			}
		}

		if(snum==null) {
			//s0, s1
			snum = new Num("s", 0);
			snum.setBase(2);
			imgsN = new Image[2];
			for(int i=0; i<2; ++i) {
				imgsN[i] = Image.load("img/s"+i+".png");
			}
		}
		
		// lvNum is only created here. It loads no separator images.
		if(lvNum==null)  lvNum = new Num("l", 0);
	}
	
	/**
	 * Saves the current catalogue and menu selection behind a fixed header, so that loadGetPrice
	 * can restore it once.
	 */
	static void saveGetPrice() {
		MS_RMS file = new MS_RMS();
		file.open("taxidatacar", true);
		file.writeInt(0x69ccc);
		file.writeInt(selCtlg);
		file.writeInt(selMenu);
		file.close();	
	}
	static boolean loadGetPrice() {
		MS_RMS file = new MS_RMS();
		boolean bFile = false;
		if(file.open("taxidatacar", false)){
			if(0x69ccc==file.readInt()) {
			selCtlg = file.readInt();
			selMenu = file.readInt();
			bFile = true;
			}
		}
		// close runs even when open failed, because MS_RMS.close does nothing when no stream is
		// open.
		file.close();
		// The file is deleted after every load, so the saved selection is restored at most once.
		// It is applied only when the header matches the value saveGetPrice writes.
		MS_RMS.delete("taxidatacar");
		return bFile;
	}
	
	/**
	 * taxioption is not deleted, so the control and sound options survive a reset.
	 */
	static void clearAllData() {
		//튜토리얼 카운터, 게임 이어하기정보 클리어
		MS_RMS.delete("taxievent");
		MS_RMS.delete("taxitrack");
		MS_RMS.delete("taxitrack2");
		MS_RMS.delete("taxicar0");
		MS_RMS.delete("taxidatacar");
		MainView.cq.loadData();		
		
		for(int a=0; a<3; a++) {
			// Each tulist row names its score file from its first string and its second int, as
			// name_n_.gcd. The two strings and the int in between are read only to skip them.
			LoadScript ls = new LoadScript("tulist"+a);
			for(int i=0; i<ls.length; i++) {
				ls.goOffset(i);
				String temp = ls.getVString();
				ls.getVString();
				ls.getVString();
				ls.getInt();
				temp += "_" + ls.getInt();
				MS_RMS.delete(temp+"_.gcd"); //파일들삭제
			}
			ls.close();
		}
		
		for(int j=0;j<2; j++) {
			// Each talist row's score file is its first string plus the list index j, as
			// name_j_.gcd.
			LoadScript ls = new LoadScript("talist"+j);
			for(int i=0; i<ls.length; i++) {
				ls.goOffset(i);
				String temp = ls.getVString();
				temp += "_" + j;
				MS_RMS.delete(temp+"_.gcd"); //파일들삭제
			}
			ls.close();
		}
		
		//골드정보 클리어
		SaveData.addGold(-SaveData.getGold());
		// Unlike gold, this total is not clamped. A stored value that is not a multiple of 324 is
		// left as it is, because getVelnerel then returns 0 and nothing is subtracted.
		SaveData.addVelnerel(-SaveData.getVelnerel());
		// With taxitrack gone, this takes the default branch, which also grants 1000 gold because
		// gold now reads 0.
		SaveData.loadUserData();
		// "taxicar0" was deleted above, so this restores the base car stats and clears eqItem.
		SaveData.loadCar();
	}
	
	/**
	 * These are the current car stats, saved in taxicar0. loadCar resets them to these starting
	 * values when no record exists.
	 */
	static int speed = 150;	static int acc = 30;	
	static final int baseSpeed = 150;	static final int baseAcc = 30;	
	static int brake = 50;
	static final int baseBrake = 50;
	static int grip = 80;
	static final int baseGrip = 80;
	
	static final int baseFuel = 2000000;
	static int maxFuel = 1000000;
	static final int baseHull = 2000000;
	static int maxHull = 1000000;
	static final int baseBoost = 1000000;
	static int maxBoost = 0;
	
	/**
	 * Current fuel, hull and boost are saved next to their maxima. The starter car begins full,
	 * with boost 0.
	 */
	static int fuel = 1000000;
	static int hull = 1000000;
	static int boost = 0;
	
	static boolean saveCar() {
		boolean bFile = true;
		try {
		MS_RMS file = new MS_RMS();
		file.open("taxicar0", true);
		// The field order here must match loadCar exactly.
		file.writeInt(speed);	file.writeInt(acc);	file.writeInt(brake);	file.writeInt(grip); 
		file.writeInt(fuel);	file.writeInt(hull);	file.writeInt(boost);
		file.writeInt(maxFuel);	file.writeInt(maxHull);	file.writeInt(maxBoost);
		file.writeByteArray(eqItem);
		file.close();
		} 
		catch(Exception e) { bFile = false;	}
		
		return bFile;
	}
	/**
	 * Returns true after either branch. It is false only when an exception escapes the block.
	 */
	static boolean loadCar() {
		boolean bFile = false;
		
		try {
		MS_RMS file = new MS_RMS();
		
		// A record shorter than expected leaves the later fields 0, because MS_RMS reads return 0
		// when they fail.
		if(file.open("taxicar0", false)) {
			speed = file.readInt();	acc = file.readInt();	brake = file.readInt();	grip = file.readInt(); 
			fuel = file.readInt();	hull = file.readInt();	boost = file.readInt();
			maxFuel = file.readInt(); maxHull = file.readInt(); maxBoost = file.readInt();	
			// Fills the existing eqItem array, which has 25 entries.
			file.readByteArray(eqItem);
		} else {
			//기본자동차가 됨.
			speed = 150;	acc = 30;	brake = 50;	grip = 80; 
			// The starter car gets maxBoost 0, and every equipment slot is cleared.
			maxFuel = 1000000; fuel = 1000000;	
			maxHull = 1000000; hull = 1000000;	
			maxBoost = 0; boost = 0;
			for(int i=0; i<eqItem.length; i++) eqItem[i] = 0;
		}
		file.close();
		bFile = true;
		} 
		catch(Exception e) { bFile = false;	}
		
		return bFile;
	}
	
	/**
	 * Velnerel uses the same ×324 storage as gold, and getVelnerel reads a non-multiple as 0.
	 * Unlike addGold, this does not clamp at 0.
	 */
	public static void addVelnerel(int n) { velnerel += n*324; }
	static int getVelnerel() { return velnerel%324==0 ? (int)(velnerel/324) : 0; }
	
	/**
	 * f is the base name built in clearAllData's pattern, such as name_n, and the score is read
	 * from f_.gcd.
	 */
	public static int getHiScore(String f) {
		int hiscore = 0;
		FileIO file = new FileIO();
		if(file.open( f+"_.gcd", false)) {
			// The file holds a byte before the score. A missing file gives 0.
			byte scene = file.readByte();
			hiscore = file.readInt();
		} 
		file.close();
		return hiscore;
	}
	
	public static int avg(int[] a) {
		int av = 0;
		for(int i=0; i<a.length; i++) av += a[i];
		// Integer division truncates, and an empty array throws ArithmeticException.
		return (av/a.length);
	}
	
	//tutorial
	public static boolean checkTutor() {
	    // True only when tu1_3_.gcd exists and its first four bytes read as a positive int. A
	    // missing file gives false.
	    FileIO file = new FileIO();
		boolean bScript0 = false;
		if(file.open("tu1_3_.gcd", false)) {
			if(file.readInt()>0) bScript0 = true;
		}			
		file.close();
		return bScript0;
	}
	
	/**
	 * Separator images for drawTime: index 0 is placed between minutes and seconds, and index 1
	 * between seconds and hundredths.
	 */
	static Image[] imgsN;
	static Image[] imgN;
	static Num tnum, snum;
	/**
	 * The catalogue and menu selection that saveGetPrice stores and loadGetPrice restores.
	 */
	static public int selCtlg=0, selMenu=0;
	public static boolean bReward = false;
	static void drawTimeString(G g, int time, int x, int y) {
		int min, sec, hund;
		// time is in hundredths of a second. Example: 12345 gives min 2, sec 3, hund 45, drawn as
		// "2:03.45".
		min=time/6000; sec = time/100%60; hund = time%100;	
		if(sec<10) {
			if(hund<10) g.drawString(min+":0"+sec+".0"+hund, x, y, 0); 
			else g.drawString(min+":0"+sec+"."+hund, x, y, 0); 
		}
		else {
			if(hund<10) g.drawString(min+":"+sec+".0"+hund, x, y, 0); 
			else g.drawString(min+":"+sec+"."+hund, x, y, 0);
		}
		
	}
	static void drawTime(G g, int time, int x, int y, boolean bBig) {
		// Negative times draw as 0. Minutes wrap at 60.
		if(time<0) time = 0;
		// The large layout puts minutes at x, separators at x+43 and x+100, seconds at x+60 and
		// hundredths at x+114. The small layout uses x, x+26, x+60, x+36 and x+68.
		if(bBig) {
			g.drawImageGL(imgN[0], x+43, y, def.L);
			g.drawImageGL(imgN[1], x+100, y+4, def.L);
			tnum.drawNumberGL(g, time/6000 % 60, x, y, def.L);
			tnum.drawNumberGL(g, time/100 % 60, x+43+17, y, def.L);
			tnum.drawNumberGL(g, time % 100, x+43+17+54, y, def.L);
		}
		else {
			g.drawImageGL(imgsN[0], x+26, y, def.L);
			g.drawImageGL(imgsN[1], x+60, y+4, def.L);
			snum.drawNumberGL(g, time/6000 % 60, x, y, def.L);
			snum.drawNumberGL(g, time/100 % 60, x+26+10, y, def.L);
			snum.drawNumberGL(g, time % 100, x+26+10+32, y, def.L);
		}
	}
	
	/**
	 * Both values are stored in taxioption together with bSnd.
	 */
	public static boolean bAutoAccel = true;
	public static int bControlType = 0;
	/**
	 * Record layout: bool auto-accel, int control type, bool sound. loadOption reads them in the
	 * same order.
	 */
	static void saveOption() {
		MS_RMS file = new MS_RMS();		
		file.open("taxioption", true);
		file.writeBool(bAutoAccel);
		file.writeInt(bControlType);
		file.writeBool(bSnd);
		file.close();
	}
	static void loadOption() {
		MS_RMS file = new MS_RMS();
		
		try {
		// With no record, bControlType keeps its current value, and only the two flags are reset
		// to true.
		if(file.open("taxioption", false)) {
			bAutoAccel = file.readBool(); 
			bControlType = file.readInt();
			bSnd = file.readBool();			
		} else {
			bAutoAccel = true;
			bSnd = true;
		}
		} catch(Exception e) { }
		file.close();
	}
	/**
	 * 25 rows of 20 bytes each, written row by row in taxitrack right after the two currency
	 * longs.
	 */
	static byte[][] buyItem = new byte[20+5][20];
	/**
	 * One byte per equipment slot, written at the end of taxicar0 and filled in place by loadCar.
	 */
	static byte[] eqItem = new byte[25];
	
	public static boolean bSnd = true;
	public static int selLevel, selPak;
	
	/**
	 * Writes the whole taxitrack record: gold, second currency, 500 item bytes, progress, level,
	 * exp, sx, sy, a 50-byte id, a 20-byte pass, zoneOpen, then four item expiries.
	 */
	static void saveUserData() {
		MS_RMS file = new MS_RMS();
		file.open("taxitrack", true);
		
		file.writeLong(goldNum);
		file.writeLong(velnerel);
		// The write order must match loadUserData. Strings use fixed widths of 50 and 20.
		for(byte[] temp:buyItem) file.writeByteArray(temp);

		file.writeInt(progress);
		file.writeInt(level);
		file.writeInt(exp);
		file.writeInt(sx);
		file.writeInt(sy);
		file.writeString(id, 50);
		file.writeString(pass, 20);
		file.writeInt(zoneOpen);
		
		for(int i=0; i<cashItem.length; i++) file.writeLong(cashItem[i]);
		
		file.close();	
		MainView.cq.saveData();
	}
	
	/**
	 * One star count per row of the event0 script, filled by loadZoneData.
	 */
	static int[] eventStar;
	
	/**
	 * eventStar must already be built by loadZoneData, because its length is written first.
	 */
	static void saveZoneData() {
		MS_RMS file = new MS_RMS();
		file.open("taxievent", true);
		//개수 다음에 값들
		file.writeInt(eventStar.length);
		for(int temp : eventStar) file.writeInt(temp);
		file.close();
	}
	
	static void loadZoneData() {
		MS_RMS file = new MS_RMS();
		LoadScript ls = new LoadScript("event0");
		// The array is rebuilt at every load and sized to the script, so earlier values are
		// discarded.
		eventStar = new int[ls.length];
		if(file.open("taxievent", false)) {
			int temp = file.readInt();
			// The stored count may differ from the script length, so only the smaller count is
			// read. The remaining entries stay 0.
			for(int i=0; i<temp && i<ls.length; i++) eventStar[i] = file.readInt();
		} else  for(int i=0; i<ls.length; i++) eventStar[i] = 0; 
		file.close();
		ls.close();
	}
	
	static void loadUserData() {
		MS_RMS file = new MS_RMS();
		try {
		// The read order mirrors saveUserData. In a short record the missing fields read as 0 or
		// "", since the MS_RMS reads return defaults.
		if(file.open("taxitrack", false)) {
			
			goldNum = file.readLong();
			
			velnerel = file.readLong();
			
			for(byte[] temp:buyItem) file.readByteArray(temp);
			
			progress = file.readInt();
			level = file.readInt();
			// maxExp is set from the loaded level before exp is read.
			setExp(); exp = file.readInt();
			
			sx = file.readInt();
			sy = file.readInt();
			id = file.readString(50);
			
			pass = file.readString(20);
			// Progress below 4 always resumes at the start position, and any progress from 1 to 3
			// drops to 1.
			if(progress<4) { sx = 412; sy = 358; if(progress>0) progress=1; }
			zoneOpen = file.readInt();	
			
			for(int i=0; i<cashItem.length; i++) cashItem[i] = file.readLong();
		} else {
			// A new user starts at position (412, 358), the same point the progress check below
			// uses.
			sx = 412; sy = 358;
			// The 1000 starting gold is granted only when gold reads 0, so a reset never stacks a
			// second grant on top of existing gold.
			if(getGold()==0) { SaveData.addGold(1000);  SaveData.setExp(); }
			
			id = ""; zoneOpen = 0;
			level = 1;
			exp = 0; setExp();
			
			progress = 0;
			for(int i=0; i<cashItem.length; i++) cashItem[i] = 0;
			for(int i=0; i<buyItem.length; i++) {
				for(int j=0; j<buyItem[i].length; j++) { buyItem[i][j] = 0; }
			}
		}
		} catch(Exception e) { }
		file.close();
		
		// Login state follows whether a saved id exists.
		bLogin = (id.equals("")) ? false : true;
	}
	
	//골드입출금
	public static void addGold(int n) { goldNum += n*324; if(goldNum<0) goldNum = 0; }
	/**
	 * Gold is stored scaled by 324, and addGold clamps the stored total at 0. A stored value that
	 * is not a multiple of 324 reads back as 0. Example: addGold(1000) stores 324000, and getGold
	 * returns 1000.
	 */
	static int getGold() { return goldNum%324==0 ? (int)(goldNum/324) : 0; }
	
	/**
	 * Eased display values for the two currencies. Both drawGold and drawGoldGL advance them, so
	 * calling both in one frame moves them twice.
	 */
	static int drawGold=0;
	static int drawStone=0;
	//gold money 표기
	static void drawGold(G g, int x, int y) {
		// The shown value eases toward the real one. It closes half the gap while the gap exceeds
		// 10, then steps by 1 per call. Example: 0 toward 1000 shows 500, 750, 875, and so on.
		if(Math.abs(drawGold-SaveData.getGold())>10) {
			drawGold += (SaveData.getGold()-drawGold)>>1;
		} else if(drawGold < SaveData.getGold()) drawGold++;
		else if(drawGold > SaveData.getGold()) drawGold--;
		
		g.drawImage(bmpM[0], x, y, def.L);
		num[0].setBase(3);
		// The number is drawn in three-digit groups right to left. Example: 1234567 is drawn as 1,
		// 234, 567.
		num[0].drawNumber(g, drawGold%1000, x+169, y+4, def.R);
		if(drawGold>=1000) {
			if(drawGold>=1000000) num[0].setBase(3);
			else num[0].setBase(1);
			num[0].drawNumber(g, drawGold/1000%1000, x+136, y+4, def.R);
			// bmpM[1] is drawn at each group boundary in the gold row and bmpM[2] in the second
			// row, while bmpM[0] is the panel at (x, y).
			g.drawImage(bmpM[1], x+136, y+14, def.L);
		}
		if(drawGold>=1000000) {
			num[0].setBase(1);
			num[0].drawNumber(g, drawGold/1000000%1000, x+103, y+4, def.R);
			g.drawImage(bmpM[1], x+103, y+14, def.L);
		}
		
		// The second-currency row repeats the gold steps 22 pixels lower.
		if(Math.abs(drawStone-SaveData.getVelnerel())>10) {
			drawStone += (SaveData.getVelnerel()-drawStone)>>1;
		} else if(drawStone < SaveData.getVelnerel()) drawStone++;
		else if(drawStone > SaveData.getVelnerel()) drawStone--;
		
		num[1].setBase(3);
		num[1].drawNumber(g, drawStone%1000, x+169, y+4+22, def.R);
		if(drawStone>=1000) {
			if(drawStone>=1000000) num[1].setBase(3);
			else num[1].setBase(1);
			num[1].drawNumber(g, drawStone/1000%1000, x+136, y+4+22, def.R);
			g.drawImage(bmpM[2], x+136, y+14+22, def.L);
		}
		if(drawStone>=1000000) {
			num[1].setBase(1);
			num[1].drawNumber(g, drawStone/1000000%1000, x+103, y+4+22, def.R);
			g.drawImage(bmpM[2], x+103, y+14+22, def.L);
		}
	}
	
	/**
	 * Same steps and offsets as the canvas drawGold, drawn with the Image textures loaded in init.
	 */
	static void drawGoldGL(G g, int x, int y) {
		if(Math.abs(drawGold-SaveData.getGold())>10) {
			drawGold += (SaveData.getGold()-drawGold)>>1;
		} else if(drawGold < SaveData.getGold()) drawGold++;
		else if(drawGold > SaveData.getGold()) drawGold--;
		
		g.drawImageGL(imgM[0], x, y, def.L);
		num[0].setBase(3);
		num[0].drawNumberGL(g, drawGold%1000, x+169, y+4, def.R);
		if(drawGold>=1000) {
			if(drawGold>=1000000) num[0].setBase(3);
			else num[0].setBase(1);
			num[0].drawNumberGL(g, drawGold/1000%1000, x+136, y+4, def.R);
			g.drawImageGL(imgM[1], x+136, y+14, def.L);
		}
		if(drawGold>=1000000) {
			num[0].setBase(1);
			num[0].drawNumberGL(g, drawGold/1000000%1000, x+103, y+4, def.R);
			g.drawImageGL(imgM[1], x+103, y+14, def.L);
		}
		
		if(Math.abs(drawStone-SaveData.getVelnerel())>10) {
			drawStone += (SaveData.getVelnerel()-drawStone)>>1;
		} else if(drawStone < SaveData.getVelnerel()) drawStone++;
		else if(drawStone > SaveData.getVelnerel()) drawStone--;
		
		num[1].setBase(3);
		num[1].drawNumberGL(g, drawStone%1000, x+169, y+4+22, def.R);
		if(drawStone>=1000) {
			if(drawStone>=1000000) num[1].setBase(3);
			else num[1].setBase(1);
			num[1].drawNumberGL(g, drawStone/1000%1000, x+136, y+4+22, def.R);
			g.drawImageGL(imgM[2], x+136, y+14+22, def.L);
		}
		if(drawStone>=1000000) {
			num[1].setBase(1);
			num[1].drawNumberGL(g, drawStone/1000000%1000, x+103, y+4+22, def.R);
			g.drawImageGL(imgM[2], x+103, y+14+22, def.L);
		}
	}
	
	//금액 n 표시
	static void drawGold(Gcanvas g , int n, int x, int y) { 
		// Draws n in the same three-digit groups as drawGold, with the lowest group at x and each
		// higher group 33 pixels further left.
		num[0].setBase(3);
		num[0].drawNumber(g, n%1000, x, y+7, def.R);
		if(n>=1000) {
			if(n>=1000000) num[0].setBase(3);
			else num[0].setBase(1);
			num[0].drawNumber(g, (n/1000%1000), x-33, y+7, def.R);
			// This variant draws n as given, with no easing and no panel image.
			g.drawImage(bmpM[1], x-33, y+7+10, def.L);
		}
		if(n>=1000000) {
			num[0].setBase(1);
			num[0].drawNumber(g, (n/1000000%1000), x-66, y+7, def.R);
			g.drawImage(bmpM[1], x-66, y+7+10, def.L);
		}
	}

}
