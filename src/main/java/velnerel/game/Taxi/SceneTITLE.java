/*
 * Runs the title screen: the constructor loads the artwork, starts background music, calls
 * SaveData's car and item-time routines and, when a user id is stored, requests a reward once.
 * draw slides two banners into place over 137 frames, then adds the menus and slides a third image
 * in. On every frame it also polls the reward request and draws the login panel. Until
 * SaveData.progress is non-zero, only the first top button changes scene.
 */
package velnerel.game.Taxi;

import android.content.Intent;
import android.os.Message;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.Image;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.WebDialog;
import velnerel.lib.Wipi_Ranking;

public class SceneTITLE extends Scene
{
/**
 * Index 0 is the background JPEG; 1 to 3 switch between Korean and English folders by def.bKr; 4
 * to 6 always load from img.
 */
Image[] title=new Image[7];
Timer[] timer=new Timer[2];
/**
 * Set only while a reward request is pending; draw nulls it once the result is handled.
 */
Wipi_Ranking wr;
SceneTITLE()
{
	
	SaveData.selMenu=0;
	SaveData.selCtlg=0;
	m.cSequence = Scene.TITLE;
	title[0]=Image.load("img/title/t0.jpg");
	for(int i=1;i<title.length;i++){
		if(i<4) {
			if(def.bKr) title[i]=Image.loadPng("img/title/t" + i);
			else title[i]=Image.loadPng("imgen/title/t" + i);
		}
		else
			title[i]=Image.loadPng("img/title/t" + i);
	}
	timer[0]=new Timer(5);
	Sound.playbg(0);

	SaveData.loadCar();
	for(int i=0;i<4;i++) SaveData.checkItemTime(i);
	
	if(!SaveData.id.equals("")) {
		SaveData.bLogin=true;
		// bReward keeps the request from being sent again when the title scene is rebuilt.
		if(!SaveData.bReward){
			wr=new Wipi_Ranking();
			wr.getReward(SaveData.id);
			SaveData.bReward=true;
		}
	}
}

public void close()
{
	G.recycle(title);
}
void addMenu(){
	//상단
		ctrl.add(new CtrlMenu(0,0,MainViewT.w,106,4,1){
			public void init(){
				if(SaveData.progress!=0) {
					for(int i=0;i<4;i++) {
						if(def.bKr) getButton(i).setFocusImage("img/title/u" + (i+1) +".png");
						else getButton(i).setFocusImage("imgen/title/u" + (i+1) +".png");
						getButton(i).setSize(200,106);
					}
				} else {
					// With no progress, buttons 1 to 3 get the e7 base image and button 0 keeps
					// its focus image.
					for(int i=1;i<4;i++){
						getButton(i).setBaseImage("img/grg/e7.png");
						getButton(i).setSize(200,106);
					}
					if(def.bKr) getButton(0).setFocusImage("img/title/u1.png");
					else getButton(0).setFocusImage("imgen/title/u1.png");
					getButton(0).setSize(200,106);
				}
				alignButton();
			}
			public void ctrlEvent(int id,int menu){
				if(id==def.RELEASE){
					if(menu==0){
						MainViewT.nextScene(Scene.TUTORIAL);
					} else if(menu==1){
						// Without progress the scene stays put: a popup opens and deSelect clears
						// the pressed button.
						if(SaveData.progress!=0) {
							Map.gameType=Map.STREET;
							Map.trackName="map";
							MainViewT.nextScene(Scene.PLAY);
						} else {
								ctrl.add(new CtrlPopup(CtrlPopup.OK,Gcanvas.getString(R.string.var3)){});
								deSelect();
						}
					} else if(menu==2){
						if(SaveData.progress!=0) {
							MainViewT.nextScene(Scene.TIMEATTACK);	
						} else {
								ctrl.add(new CtrlPopup(CtrlPopup.OK,Gcanvas.getString(R.string.var3)){});
								deSelect();
						}
					} else if(menu==3){
						if(SaveData.progress!=0) {
						MainViewT.nextScene(Scene.GARAGE);
						} else {
								ctrl.add(new CtrlPopup(CtrlPopup.OK,Gcanvas.getString(R.string.var3)){});
								deSelect();
						}
					}
				}
			}
		});
	
		ctrl.add(new CtrlMenu(43,MainViewT.h-84,310,84,3,1){
			public void init(){
				for(int i=0;i<3;i++) getButton(i).setSize(80,84);
				alignButton();
			}
			public void ctrlEvent(int id,int menu){
				if(id==def.RELEASE){
					if(menu==0){
						Intent intent=new Intent(Gcanvas.mC,WebDialog.class);
						Gcanvas.mC.startActivity(intent);
					} else if(menu==1){
						addOption();
					} else if(menu==2)
						MainViewT.mHandler.sendMessage(Message.obtain(MainViewT.mHandler, 7, null));
				}
			}
		});
	}
	void addOption(){
	ctrl.add(new CtrlOption(this));
}
public void draw(G g){
	g.drawImageGL(title[0],0,0,0);
	if(nShot==0) {
		// Banners move one pixel per frame: at frame 0 the top one is at y -138, at frame 136 at
		// -2, and from 137 they snap to 0 and h.
		if(timer[0].getFrame()>=137) {
			nShot++;
			timer[1]=new Timer(1);
			addMenu();
		}
		else {
			g.drawImageGL(title[2],0,timer[0].getFrame()-138,0);
			g.drawImageGL(title[3],0,MainViewT.h-timer[0].getFrame()+138,def.B);
		}
	}
		// Not an else, so on the switching frame this block also draws and the banners show no
		// gap.
		if(nShot==1) {
			g.drawImageGL(title[2],0,0,0);
			g.drawImageGL(title[3],0,MainViewT.h,def.B);
			// Moves two pixels per frame from x w+780; at frame 200 it is at w+380, and from frame
			// 400 it rests at w-20.
			if(timer[1].getFrame()<400)
				g.drawImageGL(title[1],MainViewT.w-20+800-timer[1].getFrame()*2,MainViewT.h-30,40);
			else g.drawImageGL(title[1],MainViewT.w-20,MainViewT.h-30,40);
		}
	
	g.drawImageGL(title[4],MainViewT.w-10,130,def.R);
	g.setFontColor(0xffffffff);
	g.setFontSize(18);
	if(SaveData.bLogin){
		SaveData.drawID(g,SaveData.id,MainViewT.w-220,137,130);
		if(def.bKr) g.drawString("님로그인",MainViewT.w-20,137,def.R);
		else g.drawString(" Log On",MainViewT.w-20,137,def.R);
		g.drawImageGL(title[6],MainViewT.w-235,150,def.CENTER);
	}
	else {
		
		if(def.bKr) g.drawString("여기를 눌러 로그인",MainViewT.w-220,137,def.L);
		else g.drawString("Please Login.",MainViewT.w-220,137,def.L);
		g.drawImageGL(title[5],MainViewT.w-235,150,def.CENTER);
	}
	// once the reward request has finished, grant the reward if one is pending
	if(wr!=null&&wr.fState==Wipi_Ranking.STATE_END_OF_DATA) {
		// Only when the first entry's nRank is 0 is its nScore shown, added and saved; the
		// connection is closed either way.
		if(wr.RankList[0].nRank==0) {
			ctrl.add(new CtrlPopup(CtrlPopup.OK,G.getString(R.string.var21),""+wr.RankList[0].nScore){});
			SaveData.addVelnerel(wr.RankList[0].nScore);
			SaveData.saveUserData();
		}
		wr.disconnect();
		wr=null;
	}
		g.setFontSize(14);
		g.drawString(MainView.getVersionName(), MainViewT.w-230, MainViewT.h-30, def.CENTER);
		g.drawString("Copyright(c) 2012 Sample Studio,Inc.", MainViewT.w-230, MainViewT.h-15, def.CENTER);
	}
	
/**
 * Acts only on release while logged out, so after login the panel ignores taps.
 */
public void touch(int type,int x,int y){
	// This hit area covers the login panel, with its icon and text drawn at y 137 to 150.
	if(x>MainViewT.w-260&&y>100&&y<180)
		if(type==def.RELEASE&&!SaveData.bLogin)
			ctrl.add(new CtrlNetwork(CtrlNetwork.REG){});
	}
}
