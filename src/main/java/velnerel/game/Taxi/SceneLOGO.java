/*
 * Logo scene. draw runs a small state machine on nScene: step 0 paints the intro animation until
 * about 2.2 s after its first frame and then jumps to step 2, which moves on to the title scene. A
 * touch release or changeShot can set the step directly.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Scene;
import velnerel.lib.Wipi_Ranking;

public class SceneLOGO extends Scene {

	long _lt;
	Wipi_Ranking rank;

	int cx,cy;
	Bitmap imgRate;
	int nScene;
	int nAniTicker;

	IntroVelnerel intro;

	public SceneLOGO() {
		m.cSequence=Scene.LOGO;
		imgRate=G.loadPng("img/allgr");
		nScene		= 0;
		nAniTicker	= 0;
		cx=(MainViewT.w/2);
		cy=(MainViewT.h/2)-73;


		intro=new IntroVelnerel();
		intro.reset();
	}

	long tmStart;

	@Override
	public void draw(G g) {
		long t;

		switch (nScene) {

			case -1:
				g.clearScreen(0xffffff);
				break;
			case 0:
				g.clearScreen(0xffffff);
				if(nAniTicker==0) {
					g.clearScreen(0xffffff);
					g.setColor(0);
					tmStart=System.currentTimeMillis()+2200;
				}
				t=System.currentTimeMillis()-tmStart;
				nAniTicker++;

				intro.paint(g);

				if(t>0) { nScene=2; tmStart=System.currentTimeMillis()+2200;
					g.setColor(-1);
				}


				break;
			case 1:
				g.clearScreen(0xffffff);
				g.drawImage(imgRate,MainViewT.hw,MainViewT.hh,def.CENTER);
				// Shows the rating image for 2 s after tmStart, then advances to the next step.
				if(System.currentTimeMillis()-tmStart>2000){
					nScene++;
				}
				break;
			case 2:
				g.setColor(-1);
				MainViewT.nextScene(Scene.TITLE);
				return;
		}
		g.resetClip();

	}

	void next(){

	}

	public void ctrlEvent(int nEvent) {

	}

	@Override
	public void touch(int type, int x, int y) {
		// A release skips the intro.
		if(type == def.RELEASE){
			nScene=2;
		}
	}

	@Override
	public void key(int type, int key) {


	}

	@Override
	public void changeShot(int shotLevel) {
		if(shotLevel>=0){
			nScene=shotLevel;
		}
	}

	final byte[] sin={0,41,63,55,21,-21,-55,-63,-41};

	/**
	 * Draws a jagged ring around (cx, cy), alternating between radius r1 and r2 at random angle
	 * steps of 15–45 degrees. The >>10 treats the MathEx sin and cos values as fixed-point scaled
	 * by 1024, and a final line back to the first point closes the ring.
	 */
	public void drawFuzzyCircle(G g,int r1,int r2){
	    int r=r1,x=0,y=0,x1=0,y1=0,x0=0,y0 = 0;
	    g.setColor(0x846EE4);

	    for(int i=0;i<360;i+=MathEx.rand(15,45)){
	        if(r==r1) r=r2; else r=r1;
	        x1=(MathEx.cos(i)*r) >> 10;
	        y1=(MathEx.sin(i)*r) >> 10;
	        if(i>0) g.drawLine(cx+x,cy+y,cx+x1, cy+y1);
	        else{x0=x1;y0=y1;}
	        x=x1;y=y1;
	    }
	    g.drawLine(cx+x0, cy+y0,cx+x1, cy+y1);

	}

}
