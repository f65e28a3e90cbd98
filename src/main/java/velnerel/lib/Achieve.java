/*
 * Tracks tiered achievements loaded from the "ac" script, where each entry holds a name, a
 * description and ten goal/price pairs. checkAc raises ranks in SaveData when a score reaches the
 * next goal, counts each rank gained into score slot 7 and rechecks that slot, then queues a
 * banner. drawAchieveButton shows one queued banner at a time and picks the next when it expires.
 */
package velnerel.lib;

import android.graphics.Bitmap;

import velnerel.game.Taxi.SaveData;

public class Achieve{
	public final static int MAX_ACHIEVE_LEVEL = 10;
	
	MainViewT mainView;
	LoadScript script;
	/**
	 * Per-achievement banner state: 0 not queued, odd (1) waiting for its banner, 16 taken for
	 * display.
	 */
	byte[] acState;
	public int[][] price;
	public int[][] goal;
	int showButtonIdx;
	
	public Achieve(MainViewT mainView) {
		
		this.mainView = mainView;
		script = new LoadScript( "ac");
		
		acState = new byte[script.length];
		price = new int[acState.length][MAX_ACHIEVE_LEVEL];
		goal = new int[acState.length][MAX_ACHIEVE_LEVEL];
		showButtonIdx = -1;
		for(int j=0; j<acState.length; j++){
			script.goOffset(j);
			script.getVString();
			script.getVString();
			for(int i=0;i<MAX_ACHIEVE_LEVEL;i++){
				goal[j][i] = script.getInt();
				price[j][i] = script.getByte2();
			}
		}
	}
	
	/**
	 * Sums the prices of every rank from the claimed rank acCrank up to the reached rank acRank
	 * and advances acCrank, so each rank pays once; acCrank 1 and acRank 3 return
	 * price[idx][1]+price[idx][2].
	 */
	public int getPrice(int idx){
		int p=0;
		while(SaveData.acCrank[idx]<SaveData.acRank[idx]){
			p +=price[idx][SaveData.acCrank[idx]];
			SaveData.acCrank[idx]++;
		}
		return p;
	}
	
	public String getAcName(int idx){
		script.goOffset(idx);
		return script.getVString();
	}
	
	public String getAcText(int idx){
		script.goOffset(idx);
		script.getVString();
		return script.getVString();
	}
	
	public void checkAc(int idx){
		int x= SaveData.acScore[idx];

			if(idx==0){
				x /=60;
			}
			else if(idx==5){
				x /=10000;
			}
			if((SaveData.acRank[idx]<MAX_ACHIEVE_LEVEL)&&(goal[idx][SaveData.acRank[idx]]<=x)){
				achievement(idx);
			
				// Several ranks can pass at once: with goals 5 and 10 and x of 12, the rank goes
				// from 0 to 2 and slot 7 gains 2.
				while((SaveData.acRank[idx]<MAX_ACHIEVE_LEVEL)&&(goal[idx][SaveData.acRank[idx]]<=x)){
					SaveData.acRank[idx]++;
					SaveData.acScore[7]++;
				}
				checkAc(7);
			}else
				return;
		
	}
	void achievement(int i){
		if(acState[i]==0){
			acState[i] = 1;		
			if(showButtonIdx<0){
				showButtonIdx = i;
				acState[i] = 16;
			}
		}
	}
	
	Bitmap [] img = new Bitmap[3];
	Bitmap imgIcon,imgButton;
	String text;
	Box box;
	Timer timer;
	public void drawAchieveButton(Gcanvas g){
		if(showButtonIdx<0){
			return;
		}
		
		if(timer==null){
			script.goOffset(showButtonIdx);
			timer= new Timer(90);
			imgIcon = Gcanvas.loadPng("img/ac/t"+showButtonIdx);
			imgButton =Gcanvas.loadPng("img/ac/ban");
			text=script.getVString();
		}
		
		if(timer.getFrame()>=18){
			showButtonIdx = -1;
			for(int i=0;i<script.length;i++){
				if(acState[i]%2==1){
					showButtonIdx = i;
					acState[i] =16;
					break;
				}
			}	
			timer=null;
			imgIcon = null;
			return;
		}
		
		g.setColor(0xffffffff);
		g.setFontSize(37);
		
		// For the first ten frames the banner slides in from the left, 35 pixels per remaining
		// frame, clipped to the banner area.
		int t=10-timer.getFrame();
		
		if(t>0){
			g.setClip(MainViewT.hw-190,MainViewT.h-132,500,120);
			g.drawImage(imgButton, MainViewT.hw-190-t*35, MainViewT.h-132);
			g.drawString(text, MainViewT.hw-160-t*35, MainViewT.h-68,0);
			g.resetClip();
		}else
		{
			g.drawImage(imgButton,MainViewT.hw-190,MainViewT.h-132);
			g.drawString(text, MainViewT.hw-160, MainViewT.h-68,0);
		}
		
		if((timer.getFrame()==1)||(timer.getFrame()==3)){
			g.drawImageColor(imgIcon, MainViewT.hw-280,MainViewT.h-132,0xffffffff);
		}else
			g.drawImage(imgIcon, MainViewT.hw-280,MainViewT.h-132);
		
	}
	
}
