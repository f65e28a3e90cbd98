/*
 * Abstract base for game screens: subclasses take touches and draw each frame. One static list of
 * Ctrl objects is shared by every scene. It is drawn from first to last and hit-tested from last
 * to first, so the control added last is drawn on top and is asked first. The scene ID constants
 * and the touch bookkeeping fields are kept here for subclasses.
 */
package velnerel.lib;

import java.util.ArrayList;

/**
 *  @brief Scene management
 */
public abstract class Scene {

	public final static int TITLE = 0;
	public final static int TIMEATTACK = 1;
	public final static int PLAY = 2;
	public final static int ITEMSHOP = 3;
	public final static int MAINMENU = 4;
	public final static int VELNEREL = 5;
	public final static int ACHIEVE = 6;
	public final static int LOGO = 7;
	public final static int GARAGE = 8;
	public final static int TUTORIAL = 9;
	
	public final static int FREE = 1000;

	// store touch events
	public int preEventType; 
	public int shotCounter;
	public int nShot;
	int pdx;
	int pdy;

	// main view
	public static MainViewT m;

	 // Events
    public abstract void touch(int type, int x, int y);
    public void key(int key_type, int key_code) {};
    
    // variables updates
    public abstract void draw(G g);

	public static ArrayList <Ctrl> ctrl = new ArrayList <Ctrl>(); 
	/**
	 * Takes the control out of the shared list first and then calls its close; a null argument
	 * does nothing.
	 */
	public void removeCtrl(Ctrl rc) {
		if(rc != null) {
			ctrl.remove(rc);
			rc.close();
		}
	}
	
	public static boolean ctrlTouch(int type, int x,int y) {
		int s = ctrl.size(), i;
		Ctrl ctr;
  
		// Walks backwards so the most recently added control gets the touch first, and stops at
		// the first one whose point returns true. A null entry ends the search instead of being
		// skipped.
		for( i=s-1;i>=0;i--) {
			ctr = ctrl.get(i);
    	
			if(ctr == null) break;
			if(ctr.point(type,x,y) == true) return true;
		}  
		return false;
	}
	
	public void close() {};

	public static void ctrlDraw(G g) {
		int i,s=ctrl.size();
		Ctrl ctr;
    
		for(i=0;i<s;i++) {
			ctr = ctrl.get(i);
			// As in ctrlTouch, a null entry stops drawing, so controls after it are not drawn.
			if(ctr == null) break;
			ctr.draw(g);
		}
	}
	 
	public void changeShot(int cShots) {
		nShot = cShots;
	};
	
	public void pause() { };
	public void resume() { };	

}
