/*
 * Runs the time-attack and drift track selection screen. Two tabs pick the catalogue, and a
 * scrolling strip of tiles, built from a script, lists the tracks, each locked until the player's
 * level reaches its requirement. A panel shows the selected track's description, or its image and
 * limit. A ranking control fetches the top five plus the player's own rank, and tapping a row
 * starts a file transfer of that player's ghost file. After a new record the scene starts a
 * transfer of the player's ghost, requests the rank with the new score and, once the rank arrives,
 * draw adds a rank-based reward through SaveData.addVelnerel.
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

public class SceneTIMEATTACK extends Scene
{
	Bitmap img[];
	Bitmap imgMedal;
	Bitmap imgLv;
	CtrlMenu undermenu;
	Bitmap trackImg;
	LoadScript ls;
	CtrlTextBox ctb;
	int clen = 5;
	/**
	 * 0 while the description box is shown, 1 while draw shows the track image and limit instead;
	 * reset to 0 on every track change.
	 */
	int state = 0;
	CtrlButton ex;
	/**
	 * Non-null while a ghost transfer runs; draw polls its fState each frame and drops it on end
	 * or error, and touch ignores the ghost menu meanwhile.
	 */
	FileTransfer ft;
	CtrlMenu cGhost;
	/**
	 * One entry per script track: 1 if the player's level unlocks it, else 0; tile taps read it to
	 * refuse locked tracks.
	 */
	int[] openMap;
	String trackName;
	/**
	 * 0 means no reward pending, -1 means a new record waits for its rank, and draw briefly stores
	 * the granted amount here before clearing it.
	 */
	int getStone = 0;
	CtrlNetwork cn;
	
	SceneTIMEATTACK()
	{
		img = new Bitmap[5];
		getStone = 0;
		m.cSequence = Scene.TIMEATTACK;
		
		ctrl.add(cn = new CtrlNetwork(CtrlNetwork.RANKING));
		
		imgLv = G.loadPng("img/ui/m11");
		img[0] = G.loadImg("img/title/t0.jpg");
		
		for(int i = 1; i < img.length; ++i)
		{
			if(i == 1)
			{
				if(def.bKr)
					img[i] = G.loadPng("img/ta/e" + (i-1));
				else
					img[i] = G.loadPng("imgen/ta/e" + (i-1));
			}
			else if(i == 4)
			{
				img[i] = G.loadPng("img/grg/e7");
			}
			else
				img[i] = G.loadPng("img/ta/e" + (i-1));
		}
		
		// A new record set in the play scene is only sent when the player has an id, since the
		// remote path ends with SaveData.id.
		if(SaveData.bNewRecord && SaveData.bLogin)
		{
			ft = new FileTransfer();
			ft.create(Map.trackName+"_"+Map.gameType+"_.gcd", Map.trackName+"/"+Map.trackName+"_"+Map.gameType+"_"+SaveData.id+".gcd");
		}
		
		imgMedal = G.loadPng("img/md4");
		
		// Buttons 0 to 4 map to ranking rows 1 to 5, which draw lists from y = 141 down to 273;
		// button 5 means "no ghost" and is the default.
		cGhost = new CtrlMenu(220, 142, 80, 192, 1, 6)
		{

			@Override
			public void init() {
				for(int i = 0; i < 6; ++i)
				{
					getButton(i).setBaseImage("img/ta/ghost.png");
					getButton(i).setFocusImage("img/ta/ghostf.png");
				}
				alignButton();
				getButton(5).setPos(229, 317);
				
				setSelect(5);
			}

			@Override
			public void ctrlEvent(int event, int val) {
				if(event == def.RELEASE)
				{
					if(val < 5)
					{
						// Empty ranking rows have nRank 0, so tapping them selects nothing.
						if(cn.rank[val+1].nRank > 0)
						{
							ft = new FileTransfer();
							ft.link(trackName+"/"+trackName+"_"+SaveData.selCtlg+"_"+(cn.rank[val+1].strName+".gcd"), trackName+"_"+SaveData.selCtlg+"_"+cn.rank[val+1].strName+".gcd");
							SaveData.ghostId = cn.rank[val+1].strName;
						}
					}
					else
						SaveData.ghostId = "";
				}
			}
			
		};
		// Cleared so a ghost chosen on an earlier visit is not raced against.
		SaveData.ghostId = "";
		
		// Tab 0 is time attack and tab 1 is drift; the index becomes SaveData.selCtlg, which picks
		// the script, the hi-score key and the game type.
		CtrlMenu upMenu = new CtrlMenu(172, 0, 456, 76, 2, 1) {

			@Override
			public void init() {
				bLock = true;
				for(int i = 0; i < 2; ++i)
				{
					if(def.bKr)
						getButton(i).setFocusImage("img/ta/ta"+i+".png");
					else
						getButton(i).setFocusImage("imgen/ta/ta"+i+".png");
				}
				setSelect(0);
				alignButton();
			}

			@Override
			public void ctrlEvent(int event, int val) {
				if(event == def.RELEASE)
				{
					// While a reward is pending the tab change is refused and the highlight snaps
					// back to the current catalogue.
					if(getStone != 0)
						setSelect(SaveData.selCtlg);
					else
					{
						setUMenu(val);
						// Switching catalogue always starts from its first track, because indices
						// differ between the two scripts.
						SaveData.selMenu = 0;
						setSelectTrack(0);
					}
				}
			}
		
		};
		
		ctrl.add(upMenu);
		
		ctrl.add(new CtrlButton(MainViewT.w-130, 0, 130, 76) {
			
			@Override
			public void init() {
				
			}
			
			@Override
			public void ctrlEvent(int event, int var) {
				if(event == def.RELEASE)
					MainViewT.nextScene(Scene.TITLE);
			}
		});
		
		ctrl.add(new CtrlButton(409, 270, G.loadPng("img/ta/start"), G.loadPng("img/ta/start1"))
		{

			@Override
			public void init() {
				
			}

			@Override
			public void ctrlEvent(int event, int val) {
				if(event == def.RELEASE)
				{
					Map.trackName = trackName;
					// Catalogue 1 races as drift, any other as time attack.
					if(SaveData.selCtlg == 0)
						Map.gameType = Map.TIMEATTACK;
					else
						Map.gameType = Map.DRIFT;
					SaveData.bNewRecord = false;
					MainViewT.nextScene(Scene.PLAY);
				}
			}
			
		});
		
		// A true result sets bNewRecord, so setSelectTrack requests the rank with the saved score
		// and arms the reward; both branches restore the last catalogue and track.
		if(SaveData.loadGetPrice())
		{
			SaveData.bNewRecord = true;
			setUMenu(SaveData.selCtlg);
			setSelectTrack(SaveData.selMenu);
		}
		else
		{
			setUMenu(SaveData.selCtlg);
			setSelectTrack(SaveData.selMenu);
		}
		
		Sound.playbg(2);
	}

	@Override
	public void close() {
		G.recycle(img);
		
		if(imgMedal != null)
		{
			imgMedal.recycle();
			imgMedal = null;
		}
		
		imgLv.recycle();
		trackImg.recycle();
		
		if(ft != null)
			ft.disconnect();
		
		// undermenu, ex and ctb are created in setUMenu and setSelectTrack, which the constructor
		// always runs, so they are non-null here.
		undermenu.close();
		ex.close();
		ctb.close();
	}

	
	/**
	 * While getStone is non-zero a reward is pending, so track changes are refused and the menu
	 * snaps back to SaveData.selMenu. setUMenu must have run first, because this reads ls and
	 * undermenu.
	 */
	void setSelectTrack(int sel)
	{
		if(getStone != 0)
			undermenu.setSelect(SaveData.selMenu);
		else
		{
			int hiScore;
			state = 0;
			removeCtrl(ctb);
			
			// Each track record is read in order: name, caption, image name, level, limit time,
			// limit score (drift only), then a description appended to the caption.
			ls.goOffset(sel);
			
			SaveData.selMenu = sel;
			trackName = ls.getVString();
			String cinfo = ls.getVString()+"\n";
			if(trackImg != null)
				trackImg.recycle();
			trackImg = G.loadPng("img/cs/" + ls.getVString());
			
			// The level requirement is skipped here; setUMenu already used it to lock the tile.
			ls.getInt();
			
			hiScore = SaveData.getHiScore(trackName+"_"+SaveData.selCtlg);
			
			Lap.hiScore = hiScore;
			cGhost.setSelect(5);
			SaveData.ghostId = "";
			
			SaveData.limitTime = ls.getInt();
			
			if(SaveData.selCtlg == 1)
				SaveData.limitScore = ls.getInt();
			
			cinfo += ls.getVString();
	
			SaveData.getMedal = 0;
			
			// Medal 3 goes to a score inside the limit: time attack needs hiScore <= limitTime
			// (5800 against 6000 earns it), while drift needs hiScore >= limitScore.
			if(hiScore > 0)
			{
				if(SaveData.selCtlg == 0)
				{
					if(hiScore <= SaveData.limitTime)
						SaveData.getMedal = 3;
				}
				else
				{
					if(hiScore >= SaveData.limitScore)
						SaveData.getMedal = 3;
				}
			}
			
			// With a new record the rank request carries the hi score and getStone becomes -1, so
			// draw grants the reward when the rank comes back; otherwise score 0 is sent, and only
			// the ranking is read.
			if(SaveData.bNewRecord && SaveData.bLogin)
			{
				MainView.cq.checkClear(2, SaveData.selCtlg, sel);
				if(SaveData.bLogin)
				{
					if(SaveData.selCtlg == 0)
						cn.getRank(trackName+""+SaveData.selCtlg, 0, hiScore);
					else
						cn.getRank(trackName+""+SaveData.selCtlg, 1, hiScore);
					SaveData.saveGetPrice();
					
					getStone = -1;
				}
			}
			else
			{
				if(SaveData.selCtlg == 0)
					cn.getRank(trackName+""+SaveData.selCtlg, 0, 0);
				else
					cn.getRank(trackName+""+SaveData.selCtlg, 1, 0);
			}
			
			SaveData.bNewRecord = false;
			
			// The text box and map button are rebuilt each time, because their contents and toggle
			// state belong to the newly chosen track.
			removeCtrl(ctb);
			ctrl.add(ctb = new CtrlTextBox(333, 114, 226, 144, cinfo));
			removeCtrl(ex);
			ctrl.add(ex = new CtrlButton(330, 280, G.loadPng("img/ta/map")) {
				public void init() {
				}
				public void ctrlEvent(int command, int n) {
					if(command == def.RELEASE){
						// state 0 shows the description box; state 1 hides it, and draw then shows
						// the track image and its limit.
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
			
			undermenu.setSelect(sel);
		}
	}

	void setUMenu(int sel)
	{
		SaveData.selCtlg = sel;
		
		// Replacing ls here is why this must run before setSelectTrack, which reads the same
		// script through ls.
		ls = new LoadScript("talist"+sel);
		
		removeCtrl(undermenu);

		openMap = new int[ls.length];
		
		ctrl.add(undermenu = new CtrlScrollMenu(0, MainViewT.h-119, MainViewT.w, 119, ls.length, false)
		{
	
			@Override
			public void init() {
				Bitmap[] img = new Bitmap[4];
				img[0] = G.loadPng("img/grg/e1");
				img[1] = G.loadPng("img/grg/e2");
				img[3] = G.loadPng("img/grg/e7");
				
				// Each tile is a fresh 173 by 119 bitmap. Unlocked tracks get an e1 base and e2
				// focus version with thumbnail and caption, and locked ones only a base showing
				// the lock image and required level.
				for(int i = 0; i < ls.length; ++i)
				{
					ls.goOffset(i);
					
					CtrlButton b = getButton(i);
					Bitmap tempbfImg[] = new Bitmap[2];
					tempbfImg[0] =Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_8888);
					Gcanvas tg = new Gcanvas(tempbfImg[0]);
					tg.drawImage(img[0], 0, 0, 0);
					b.bDisable = false;
					
					openMap[i] = 0;
					
					int lv;
					int gt;
					String mapci;
					
					int hs = SaveData.getHiScore(ls.getVString()+"_"+SaveData.selCtlg);
	
					mapci = ls.getVString();
					
					if(img[2] != null)
						img[2].recycle();
					img[2] = G.loadPng("img/cs/" + ls.getVString());
					lv = ls.getInt();
					
					if(lv <= SaveData.level)
					{
						openMap[i] = 1;
						// In drift the first int is the limit time and the second overwrites it
						// with the limit score, so gt ends as the catalogue's own goal.
						if(SaveData.selCtlg == 1)
							gt = ls.getInt();
						
						gt = ls.getInt();
						
						if(hs > 0)
						{
							if(SaveData.selCtlg == 0)
							{
								if(hs <= gt)
								{
								}
							}							
						}
						
						tg.drawImage(img[2], 88, 45, def.CENTER);
						tg.setFontSize(20);
						
						// The caption is drawn black two pixels down-right, then white, giving it
						// a drop shadow.
						tg.setFontColor(0x0);
						tg.drawString(mapci, 86, 92, def.CENTER);
						tg.setFontColor(0xffffffff);
						tg.drawString(mapci, 84, 90, def.CENTER);
						
						b.setBaseImage(tempbfImg[0]);
						
						tempbfImg[1] =Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_8888);
						tg.setBuffer(tempbfImg[1]);
						tg.drawImage(img[1], 0, 0, 0);
						tg.drawImage(img[2], 88, 45, def.CENTER);
						
						tg.setFontColor(0x0);
						tg.drawString(mapci, 86, 92, def.CENTER);
						tg.setFontColor(0xffffffff);
						tg.drawString(mapci, 84, 90, def.CENTER);
						
						b.setFocusImage(tempbfImg[1]);
					}
					else
					{
						tg.drawImage(img[3], 84, 60, def.CENTER);
						SaveData.lvNum.drawNumber(tg, lv, 90, 60, def.R);
						tg.drawImage(imgLv, 91, 59, 0);
						b.setBaseImage(tempbfImg[0]);
					}
				}
				bLock = true;
				
				// The frame and thumbnail images were only sources for the tile bitmaps, so they
				// are released once every tile is drawn.
				G.recycle(img);
				alignButton();
			}

			@Override
			public void ctrlEvent(int event, int val) {
				if(event == def.RELEASE)
				{
					// A locked tile shows a popup and restores the highlight to the current track
					// instead of selecting it.
					if(openMap[val] == 0)
					{
						ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var24)){});
						setSelect(SaveData.selMenu);
					}
					else
						setSelectTrack(val);
				}
			}
			
		});
		
		undermenu.setSelect(0);
	}
	
	@Override
	public void draw(G g) {
		g.drawImage(img[0], 0, 0, 0);
		g.drawImage(img[1], 0, 0, 0);
		g.drawImage(img[2], 8, 100, 0);
		g.drawImage(img[3], 310, 100, 0);
		
		SceneGARAGE.drawCarInfo(g);
		
		g.setFontSize(18);
		
		if(SaveData.bLogin)
		{
			// The ranking is only drawn when no ghost transfer is running.
			if(ft == null)
			{
				if(cn.rank[0].nRank > 0)
				{
					// reward manastones according to the player's rank
					if(getStone != 0)
					{
						// Rank 1 gives 200, rank 2 gives 100, rank 3 gives 50, ranks 4 and 5 give
						// 30, and anything lower gives 10.
						if(cn.rank[0].nRank == 1)
							getStone = 200;
						else if(cn.rank[0].nRank == 2)
							getStone = 100;
						else if(cn.rank[0].nRank == 3)
							getStone = 50;
						else if(cn.rank[0].nRank < 6)
							getStone = 30;
						else
							getStone = 10;
						
						ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var21), ""+getStone){});
						SaveData.loadGetPrice();
						
						SaveData.addVelnerel(getStone);
						SaveData.saveUserData();
						// Cleared at once, so the popup and reward happen on only one frame.
						getStone = 0;
					}
					
					g.drawString("Rank."+cn.rank[0].nRank, 30, 314, 0);
					if(SaveData.selCtlg == 1)
						g.drawString(cn.rank[0].nScore+"", 120, 315, 0);
					else
						SaveData.drawTimeString(g, cn.rank[0].nScore, 120, 315);
				}
				else
				{
					// If no own rank arrived but a hi score exists, the request is repeated with
					// it while cn.nCnt is zero.
					if(Lap.hiScore > 0 && cn.nCnt == 0)
					{
						if(SaveData.selCtlg == 0)
							cn.getRank(trackName+""+SaveData.selCtlg, 0, Lap.hiScore);
						else
							cn.getRank(trackName+""+SaveData.selCtlg, 1, Lap.hiScore);
					}
				}

				for(int i = 1; i < 6; ++i)
				{
					if(cn.rank[i].nRank > 0)
					{
						if(SaveData.selCtlg == 1)
							g.drawString(cn.rank[i].nScore+"", 50, (i*33+108), 0);
						else
							SaveData.drawTimeString(g, cn.rank[i].nScore, 50, (i*33+108));
						SaveData.drawID(g, cn.rank[i].strName, 110, (i*33+108), 120);
					}
				}
				cGhost.draw(g);
			}
			else
			{
				// On error the popup appears and the ghost choice falls back to "no ghost" so the
				// race does not look for a missing file.
				if(ft.fState == FileTransfer.STATE_END_OF_DATA || ft.fState == FileTransfer.STATE_ERROR)
				{
					if(ft.fState == FileTransfer.STATE_ERROR)
					{
						ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var27)){});
						SaveData.ghostId = "";
						cGhost.setSelect(5);
					}
					ft.disconnect();
					ft = null;
				}
				else
					g.drawString("Loading Ghost Car", 70, 210, 0);
			}
		}
		else // if login
		{
			g.setFontColor(0xffffffff);
			if(def.bKr)
				g.drawString("아이디를 만들어주세요.", 70, 315, 0);
			else
				g.drawString("Please Make your ID.", 70, 315, 0);
		}
		
		if(state != 0)
		{
			g.drawImageScale(trackImg, 330, 120, 2, 2, 0);
			g.setFontSize(24);
			
			// The limit is drawn black two pixels offset and then white, the same shadow as the
			// tiles; drift moves the time up 30 pixels to fit the score below it.
			g.setFontColor(0x0);
			if(SaveData.selCtlg == 0)
				SaveData.drawTimeString(g, SaveData.limitTime, 449, 235);
			else
				SaveData.drawTimeString(g, SaveData.limitTime, 449, 205);
			
			g.setFontColor(0xffffffff);
			if(SaveData.selCtlg == 0)
				SaveData.drawTimeString(g, SaveData.limitTime, 447, 233);
			else
				SaveData.drawTimeString(g, SaveData.limitTime, 447, 203);
			
			if(SaveData.selCtlg == 1)
			{
				g.setFontColor(0x0);
				g.drawString(SaveData.limitScore+"", 449, 235, 0);
				g.setFontColor(0xffffffff);
				g.drawString(SaveData.limitScore+"", 447, 233, 0);
			}
		}
	}

	@Override
	public void touch(int type, int x, int y) {
		// Ghost rows cannot be chosen while a transfer is still running.
		if(ft == null)
			cGhost.point(type, x, y);
	}

}
