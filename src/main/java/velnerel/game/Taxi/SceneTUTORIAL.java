/*
 * Runs the track-selection screen: a tab menu picks a catalog, a scrolling menu built from that
 * catalog's "tulist" script picks a track, and a side panel shows rankings, ghost choices and
 * track details before starting play. setUMenu replaces the shared LoadScript ls and rebuilds the
 * track menu from it, and setSelectTrack then re-reads one record of the same ls into SaveData and
 * Map statics. Because of this, setUMenu must run before setSelectTrack. draw polls the ranking
 * held by cn and any in-flight FileTransfer each frame. touch routes input to the ghost menu only
 * while no transfer is pending.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlScrollMenu;
import velnerel.lib.CtrlTextBox;
import velnerel.lib.FileTransfer;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.LoadScript;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;

public class SceneTUTORIAL extends Scene {
	/**
	 * img[0] is the background and img[1] a localized overlay; img[2] is drawn at (8,100) and
	 * img[3] at (310,100) by draw.
	 */
	Bitmap[] img = new Bitmap[5];
	Bitmap[] imgMedal = new Bitmap[4];
	Bitmap imgLv;
	
	CtrlMenu undermenu;
	CtrlButton ex;
	CtrlTextBox ctb;
	
	LoadScript ls;
	
	int clen = 5;
	/**
	 * Copied into SaveData by setCarData.
	 */
	int[] carData = new int[5];
	/**
	 * 0 shows the description text box and 1 shows the enlarged track image with medal thresholds;
	 * the ex button flips it and setSelectTrack resets it to 0.
	 */
	int state = 0;
	
	/**
	 * One flag per track of the current catalog, filled while the track menu is built and checked
	 * when a track is tapped.
	 */
	boolean[] bOpen;
	CtrlNetwork cn;
	
	String trackName;
	Bitmap trackImg;
	Bitmap tempImage;
	
	//gcd
	int ftIdx = 0;
	/**
	 * Non-null while a ghost file transfer is running; draw clears it once the transfer ends or
	 * fails.
	 */
	FileTransfer ft; //gcd
	CtrlMenu cGhost; //gcd
	
	SceneTUTORIAL()
	{
		m.cSequence = Scene.TUTORIAL;
		img[0] = G.loadImg("img/title/t0.jpg");
		imgLv = G.loadPng("img/ui/m11");
		
		ctrl.add(cn = new CtrlNetwork(CtrlNetwork.RANKING));
		
		// After a new record by a logged-in player, a transfer is set up between a local ghost
		// file and a server path suffixed with the player's id.
		if(SaveData.bNewRecord && SaveData.bLogin){
			ft = new FileTransfer();
			ft.create(Map.trackName+"_"+Map.gameType+"_.gcd",Map.trackName+"/"+Map.trackName+"_"+Map.gameType+"_"+SaveData.id+".gcd");
		}
		
		// Slots 0-4 map to ranking entries rank[1]..rank[5], because rank[0] is the player's own
		// rank. Slot 5 means no ghost and is the default selection.
		cGhost = new CtrlMenu(220,142,80,192,1,6)
		{
			public void init()
			{
				bLock = true;
				for(int i=0;i<6;i++)
				{
					getButton(i).setBaseImage("img/ta/ghost.png");
					getButton(i).setFocusImage("img/ta/ghostf.png");
				}
				alignButton();
				getButton(5).setPos(229,317);
				
				setSelect(5);
			}
			public void ctrlEvent(int command, int n) {
				if(command == def.RELEASE){
					if(n<5)
					{
						// Only ranked entries (nRank>0) start a download; tapping an empty slot
						// changes nothing.
						if(cn.rank[n+1].nRank>0)
						{
							ft = new FileTransfer();
							ft.link(trackName+"/"+trackName+"_"+Map.gameType+"_"+cn.rank[n+1].strName+".gcd",trackName+"_"+Map.gameType+"_"+cn.rank[n+1].strName+".gcd");
		            	 	SaveData.ghostId = cn.rank[n+1].strName;
						}
					}
					else
						SaveData.ghostId = "";
				}
		    }
		};
		SaveData.ghostId = "";

		// Starts at 1 because img[0] is already loaded; only index 1 has a language-dependent
		// path.
		for(int i = 1;i < img.length;i++)
		{
			if(i == 1){
				if(def.bKr)
					img[i] = G.loadPng("img/ta/t0");
				else
					img[i] = G.loadPng("imgen/ta/t0");
			}
			else if(i == 4)
				img[i] = G.loadPng("img/grg/e7");
			else
				img[i] = G.loadPng("img/ta/e" + (i-1));
		}
		for(int i = 0;i < imgMedal.length;i++)
		{
			// The fourth medal image comes from md4, not md3.
			if(i==3)
				imgMedal[i] = G.loadPng("img/md4");
			else
				imgMedal[i] = G.loadPng("img/md" + i);
		}
		// When checkTutor passes, all three tabs work and the last catalog is restored; otherwise
		// only tab 0 works and other tabs show a popup and snap back to 0.
		if(SaveData.checkTutor())
		{
			ctrl.add(new CtrlMenu(172,0,456,76,3,1)
			{
				public void init()
				{
					bLock = true;
					for(int i=0;i<3;i++)
					{
						if(def.bKr)
							getButton(i).setFocusImage("img/ta/tb"+i+".png");
						else
							getButton(i).setFocusImage("imgen/ta/tb"+i+".png");
					}
					setSelect(SaveData.selCtlg);
					alignButton();
				}
				public void ctrlEvent(int command, int n) {
					if(command==def.RELEASE)
					{
						setUMenu(n);
						SaveData.selMenu=0;
						setSelectTrack(0);
					}
				}
			});
		}
		else
		{
			ctrl.add(new CtrlMenu(172,0,456,76,3,1)
			{
				public void init()
				{
					bLock = true;
					for(int i=0;i<3;i++)
					{
						if(def.bKr)
							getButton(i).setFocusImage("img/ta/tb"+i+".png");
						else
							getButton(i).setFocusImage("imgen/ta/tb"+i+".png");
						
					}
					setSelect(0);
					alignButton();
				}
				public void ctrlEvent(int command, int n) {
					if(command==def.RELEASE)
					{
						if(n>0)
						{
							m.simplePopup(3);
							setSelect(0);
						}
						else
						{
							setUMenu(n);
							SaveData.selMenu=0;
							setSelectTrack(0);
						}
					}
				}
			});
		}
		// Invisible 130x76 area at the top-right corner that returns to the title scene.
		ctrl.add(new CtrlButton(MainViewT.w - 130, 0, 130, 76) {
			public void init() {
			}
			public void ctrlEvent(int command, int n) {
				if(command==def.RELEASE){
					MainViewT.nextScene(Scene.TITLE);
				}
			}
		});

		ctrl.add(new CtrlButton(409, 270, G.loadPng("img/ta/start"), G.loadPng("img/ta/start1")) {
			public void init() {	
			}
			public void ctrlEvent(int command, int n) {
				if(command == def.RELEASE){
					// Hands the selected track to the play scene through the static Map field.
					Map.trackName = trackName;
					MainViewT.nextScene(Scene.PLAY);
				}
			}
		});
		// Order matters: setUMenu creates ls and undermenu, and setSelectTrack reads from both.
		setUMenu(SaveData.selCtlg);
		setSelectTrack(SaveData.selMenu);
		Sound.playbg(2);
		
		if(SaveData.checkTutor())
		{
			if(SaveData.progress == 0){
				// Progress is saved as 1 before the popup so the control-option prompt appears
				// only once.
				SaveData.progress = 1;
				SaveData.saveUserData();
				ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL,new String[]{G.getString(R.string.var18)}) {
					public void ctrlEvent(int command, int selNum) {
						if(selNum == 1){
							SaveData.bControlType = 0;
							ctrl.add(new CtrlOption(m.scene));
						}
					}
				});
			}
		}	
		else if(SaveData.id.equals(""))
		{
			ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL,new String[]{G.getString(R.string.var19)}) {
				public void ctrlEvent(int command, int selNum) {
					if(selNum == 1)
						ctrl.add(new CtrlNetwork(CtrlNetwork.REG) {
							
						});
				}
			});
		}
		
		//메달 팝업
		if(SaveData.medalPrice>0)
		{
			ctrl.add(new CtrlPopup(CtrlPopup.OK,new String[]{G.getString(R.string.var20),""+SaveData.medalPrice}) {
			});
			SaveData.addGold(SaveData.medalPrice);
			SaveData.saveUserData();
			SaveData.medalPrice=0;
		}
	}
	/**
	 * undermenu, ex, ctb and ls exist here because the constructor always runs setUMenu and
	 * setSelectTrack.
	 */
	public void close()
	{
		G.recycle(img);
		G.recycle(imgMedal);
		trackImg.recycle();
		imgLv.recycle();
		if(ft!=null)
			ft.disconnect();
		cGhost.close();
		undermenu.close();
		ex.close();
		ctb.close();
		cn.close();
		ls.close();
	}
	
	void setCarData()
	{
		SaveData.speed = carData[0];
		SaveData.acc = carData[1];
		SaveData.brake = carData[2];
		SaveData.grip = carData[3];
		SaveData.boost = carData[4];
		// Fuel and hull are refilled to their maxima along with the stats.
		SaveData.fuel = SaveData.maxFuel;
		SaveData.hull = SaveData.maxHull;
	}
	/**
	 * A record's fields are read in a fixed order: name, title, image, level (skipped), gameType,
	 * limitTime, three medal thresholds, description, five stat bytes and four item bytes. Any
	 * reordering shifts every later read.
	 */
	void setSelectTrack(int n)
	{
		state=0;
		SaveData.selMenu = n;
		removeCtrl(ctb);
		ls.goOffset(n);
		String str;
		trackName = ls.getVString();
		cGhost.setSelect(5);
		SaveData.ghostId = "";
		// The title becomes the first line of the text box; the description is appended after the
		// medal values are read.
		str = ls.getVString()+"\n";
		if(trackImg != null)
			trackImg.recycle();
		trackImg = G.loadPng("img/cs/"+ls.getVString());
		ls.getInt();
		Map.gameType = ls.getInt();
		SaveData.limitTime = ls.getInt();//saveData에 타임어택 제한시간 저장
		
		Lap.hiScore = SaveData.getHiScore(trackName+"_"+Map.gameType);
		SaveData.medal[0] = ls.getInt();
		SaveData.medal[1] = ls.getInt();
		SaveData.medal[2] = ls.getInt();
		
		// Catalogs 2 and up rank higher scores as better, and the others rank lower times as
		// better. Example: with thresholds {60000,50000,40000} and a best of 45000 in catalog 0,
		// the best is not ≤40000 but is ≤50000, so getMedal=2. No recorded score gives 0.
		if(Lap.hiScore > 0)
		{
			if(SaveData.selCtlg>=2){
				if(Lap.hiScore >= SaveData.medal[2]){
					SaveData.getMedal = 3;
				}else if(Lap.hiScore >= SaveData.medal[1]){
					SaveData.getMedal = 2;
				}else{
					SaveData.getMedal = 1;
				}	
			}else{
				if(Lap.hiScore <= SaveData.medal[2]){
					SaveData.getMedal = 3;
				}else if(Lap.hiScore <= SaveData.medal[1]){
					SaveData.getMedal = 2;
				}else{
					SaveData.getMedal = 1;
				}	
			}
			
		}else{
			SaveData.getMedal = 0;
		}
		
		str += ls.getVString();
		

		SaveData.speed = ls.getByte2();
		SaveData.acc = ls.getByte2();
		SaveData.brake = ls.getByte2();
		SaveData.grip = ls.getByte2();
		// The boost percentage scales a base of 1000000, for example 50 gives 500000.
		SaveData.maxBoost = 1000000 * ls.getByte2() / 100;
		SaveData.boost = SaveData.maxBoost;
		SaveData.fuel = SaveData.maxFuel;
		SaveData.hull = SaveData.maxHull;
		// The four item bytes go into eqItem slots 20-23.
		for(int i=0;i<4;i++)
			SaveData.eqItem[i+20] = ls.getByte1();
		
		if(SaveData.bNewRecord && SaveData.bLogin){
			MainView.cq.checkClear(2,SaveData.selCtlg+3, SaveData.selMenu);
			// Drift tracks request ranking mode 1 and the other types mode 0; the new best is
			// submitted only after a new record.
			if(Map.gameType!=Map.T_DRIFT)
				cn.getRank(trackName+Map.gameType, 0, Lap.hiScore);
			else
				cn.getRank(trackName+Map.gameType, 1, Lap.hiScore);
		}else{
			if(Map.gameType!=Map.T_DRIFT)
				cn.getRank(trackName+Map.gameType, 0, 0);
			else
				cn.getRank(trackName+Map.gameType, 1, 0);
		}
		// Cleared so that selecting the track again does not resubmit the same record.
		SaveData.bNewRecord = false;
		
		removeCtrl(ctb);
		ctrl.add(ctb = new CtrlTextBox(333, 114, 226, 144, str));
		removeCtrl(ex);
		// Recreated for each track so the toggle starts in map mode, matching state=0.
		ctrl.add(ex = new CtrlButton(330, 280, G.loadPng("img/ta/map")) {
			public void init() {	
			}
			public void ctrlEvent(int command, int n) {
				if(command == def.RELEASE){
					if(state==0){
						setBaseImage("img/ta/ex.png");
						ctrl.remove(ctb);
					}else{
						setBaseImage("img/ta/map.png");
						ctrl.add(ctb);
					}
					state = 1 - state;
				}
			}
		});
		undermenu.setSelect(n);
	}
	/**
	 * Catalog 0 is always open. Catalog i opens only if the last track of catalog i-1 has a best
	 * that reaches its lowest medal threshold t0: at least t0 for type 5, at most t0 for other
	 * types. Example: type 1 with t0=90000 and a best of 85000 opens it.
	 */
	boolean chkOpen(int i)
	{
		boolean bOK = false;
		
		if(i==0)
			bOK = true;
		else
		{
			// A LoadScript local to this method, so the shared ls keeps its position.
			LoadScript ls = new LoadScript("tulist"+(i-1));
			ls.goOffset(ls.length-1);
			String tempStr = ls.getVString();
			ls.getVString();
			ls.getVString();
			ls.getInt();

			int type = ls.getInt();
			int temp = SaveData.getHiScore(tempStr+"_"+type); 
			ls.getInt();
			int t0 = ls.getInt();
			if(temp > 0){
				if(type==5){
					if(temp>=t0)
						bOK = true;
				}else
				{
					if(temp<=t0)
						bOK = true;
				}
			}					
			ls.close();
		}

		return bOK;
	}

	void setUMenu(int n)
	{
		SaveData.selCtlg = n;
		if(ls!=null)
			ls.close();
		ls = new LoadScript("tulist"+n);
		removeCtrl(undermenu);
		bOpen = new boolean[ls.length];
		
		// The menu is one 119-pixel-high row across the screen bottom, with one button per script
		// record.
		ctrl.add(undermenu = new CtrlScrollMenu(0, MainViewT.h - 119, MainViewT.w, 119, ls.length, false) {
			public void init() {
				Bitmap[] img = new Bitmap[4];
				img[0] = G.loadPng("img/grg/e1");
				img[1] = G.loadPng("img/grg/e2");
				img[3] = G.loadPng("img/grg/e7");
				String str = null;
				String tempStr;
				
				// a medal on the previous track unlocks the next one
				int nMedal=0,type,temp,t0,t1,t2,level;
				
				for(int i=0;i<ls.length;i++)
				{
					ls.goOffset(i);
					CtrlButton cb = getButton(i);
					
					Bitmap[] tempbfImg = new Bitmap[2];
					// Each tile gets its own 173x119 base bitmap (frame img[0]) and focus bitmap
					// (frame img[1]), so the shared source images can be recycled afterwards.
					tempbfImg[0] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_8888);
					Gcanvas tg = new Gcanvas(tempbfImg[0]);
					//	-> 프레임 (위엔 전체이미지)
					tg.drawImage(img[0], 0, 0, 0);					
					cb.bDisable = false;
					bOpen[i] = false;
					// Tiles unlock in a chain: track 0 needs its catalog open, and each later
					// track needs a medal on the previous one. nMedal is reset before each check,
					// so a locked or medal-less track locks every track after it.
					if(nMedal > 0 || (i==0&&chkOpen(SaveData.selCtlg)) )
					{
						nMedal=0;
						tempStr = ls.getVString();
						str = ls.getVString();
						if(img[2] != null)
							img[2].recycle();
						img[2] = G.loadPng("img/cs/"+ls.getVString());
						
						level = ls.getInt();
						// Tracks above the player's level stay locked and their fields are not
						// read further; nMedal stays 0, which also stops the chain.
						if(level <= SaveData.level){
							bOpen[i] = true;
						
						type = ls.getInt();
						temp = SaveData.getHiScore(tempStr+"_"+type); 
						
						int limitTime = ls.getInt();
						t0 = ls.getInt();
						t1 = ls.getInt();
						t2 = ls.getInt();
						// Type 5 counts higher as better. Example: thresholds t0=1000, t1=2000,
						// t2=3000 and a best of 2500 give nMedal=2.
						if(type==5){ //time attack
							if(temp >0)
								if(temp>=t2)
									nMedal = 3;
								else if(temp>=t1)
									nMedal = 2;
								else if(temp>=t0)
									nMedal = 1;
						}else
						{
							if(temp > 0)
								if(temp<=t2)
									nMedal = 3;
								else if(temp<=t1)
									nMedal = 2;
								else if(temp<=t0)
									nMedal = 1;
						}
						tg.drawImage(img[2], 88, 45, def.CENTER);
						if(nMedal > 0)
							tg.drawImage(imgMedal[nMedal-1], 88, 55, def.CENTER);
						// The title is drawn twice, black offset by 2 pixels and then white, to
						// make a shadow.
						tg.setFontSize(20);
						tg.setFontColor(0);
						tg.drawString(str, 86, 92, def.CENTER);
						tg.setFontColor(0xffffffff);
						tg.drawString(str, 84, 90, def.CENTER);
						
						cb.setBaseImage(tempbfImg[0]);
						
						tempbfImg[1] = Bitmap.createBitmap(tempbfImg[0].getWidth(), tempbfImg[0].getHeight(), Bitmap.Config.ARGB_8888);
						tg.setBuffer(tempbfImg[1]);
						
						tg.drawImage(img[1], 0, 0, 0);
						tg.drawImage(img[2], 88, 45, def.CENTER);
						if(nMedal > 0)
							tg.drawImage(imgMedal[nMedal-1], 88, 55, def.CENTER);
						
						tg.setFontColor(0);
						tg.drawString(str, 86, 92, def.CENTER);
						tg.setFontColor(0xffffffff);
						tg.drawString(str, 84, 90, def.CENTER);
						
						cb.setFocusImage(tempbfImg[1]);
						}
						else{
							bOpen[i] = false;
							tg.drawImage(img[3], 84, 60, def.CENTER);	
							// A level-locked tile shows the lock image with the required level
							// beside it.
							SaveData.lvNum.drawNumber(tg,level, 90, 60, def.R);
							tg.drawImage(imgLv, 91, 59, 0);	
							cb.setBaseImage(tempbfImg[0]);
						}
					}
					else{
						tg.drawImage(img[3], 84, 60, def.CENTER);
						cb.setBaseImage(tempbfImg[0]);
					}
				}
				bLock = true;
				// Only this method's local images are recycled; img[2] is also recycled before
				// each reload inside the loop.
				G.recycle(img);
				alignButton();
			}
			public void ctrlEvent(int command, int n) {
				if(command==def.RELEASE){
					if(bOpen[n]){
						setSelectTrack(n);
					}else
					{
						// Tapping a locked tile shows a popup and restores the previous selection.
						ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var26)) {
						});
						setSelect(SaveData.selMenu);
					}
				}
			}
		});
		undermenu.setSelect(0);
	}
	public void draw(G g) {	
		g.drawImage(img[0], 0, 0, 0);
		g.drawImage(img[1], 0, 0, 0);
		
		g.setFontSize(18);
		g.drawImage(img[2], 8, 100, 0);
		if(SaveData.bLogin){
			if(ft == null)
			{
				//gcd
				if(cn.rank[0].nRank > 0){
					g.drawString("Rank." + cn.rank[0].nRank,30,314,0);
					if(Map.gameType ==Map.T_DRIFT)
						g.drawString(""+cn.rank[0].nScore, 150, 315, 0);
					else
						SaveData.drawTimeString(g, cn.rank[0].nScore, 150, 315);
				}else if(Lap.hiScore>0 && cn.nCnt==0){
					if(Map.gameType!=Map.T_DRIFT)
						cn.getRank(trackName+Map.gameType, 0, Lap.hiScore);
					else
						cn.getRank(trackName+Map.gameType, 1, Lap.hiScore);
				}
				// Rows for rank[1]..rank[5] are spaced 33 pixels apart, so row 1 is at y=141.
				for(int i=1;i<6;i++)
				{
					if(cn.rank[i].nRank>0)
					{
						if(Map.gameType ==Map.T_DRIFT)
							g.drawString(""+cn.rank[i].nScore, 50, 108+i*33, 0);
						else
							SaveData.drawTimeString(g, cn.rank[i].nScore, 50, 108+i*33);
						SaveData.drawID(g, cn.rank[i].strName, 110, 108+i*33, 120);
					}
				}
				cGhost.draw(g);
			}
			else
			{
				// While the transfer runs, only a loading message is shown. At its end or on error
				// it is disconnected and nulled, which re-enables the ghost menu. An error also
				// resets the choice to no ghost.
				if(ft.fState != FileTransfer.STATE_END_OF_DATA && ft.fState != FileTransfer.STATE_ERROR)
					g.drawString("Loading Ghost Car",70,210,0);
				else{
					if(ft.fState == FileTransfer.STATE_ERROR) {
						ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var27)) {
						});
						SaveData.ghostId = "";
						cGhost.setSelect(5);
					}
					ft.disconnect();
					ft = null;
				}	
			}
		}
		else{
			g.setFontColor(0xffffffff);
			if(def.bKr)
				g.drawString("아이디를 만들어주세요.",70,315,0);
			else
				g.drawString("Please Make your ID.",70,315,0);
		}
		
		g.drawImage(img[3], 310, 100, 0);
		SceneGARAGE.drawCarInfo(g);
		
		// Medal thresholds are listed hardest first, medal[2] down to medal[0], next to the
		// matching medal image.
		if(state!=0){
			g.drawImageScale(trackImg, 330, 120, 2.f, 2.f, 0);
			g.setFontSize(24);
			for(int i=0;i<3;i++)
			{
				g.drawImage(imgMedal[2-i], 350, 130+i*30, 0);
				g.setFontColor(0);
				if(Map.gameType != Map.T_DRIFT){
					SaveData.drawTimeString(g, SaveData.medal[2-i], 439, 135+i*30);
					g.setFontColor(0xffffffff);
					SaveData.drawTimeString(g, SaveData.medal[2-i], 437, 133+i*30);
				}else{
					
					g.drawString(""+SaveData.medal[2-i], 439, 135+i*30, 0);
					g.setFontColor(0xffffffff);
					g.drawString(""+SaveData.medal[2-i], 437, 133+i*30, 0);
				}
			}
		
			// The time limit is shown only for drift tracks.
			if(Map.gameType==Map.T_DRIFT)
			{
				g.setFontColor(0);
				g.drawString(G.getString(R.string.limitTime)+":",449, 235, def.R);
				SaveData.drawTimeString(g, SaveData.limitTime, 459, 235);
			
				g.setFontColor(0xffffffff);
				g.drawString(G.getString(R.string.limitTime)+":",447, 233, def.R);
				SaveData.drawTimeString(g, SaveData.limitTime, 457, 233);
			}
		}
	}
	public void touch(int event, int x, int y) {
		// Ghost choices are blocked while a transfer is pending.
		if(ft == null)
			cGhost.point(event, x, y);
	}
}
