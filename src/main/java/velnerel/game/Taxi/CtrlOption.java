/*
 * Modal options panel centred on the screen. Three two-button menus toggle sound, control type and
 * auto-acceleration, and each writes SaveData and saves the options as soon as it is released. A
 * fourth button opens an OK/cancel popup that can wipe all saved data and return to the title
 * scene. A touch outside the panel closes it.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;

public class CtrlOption extends Ctrl {
	Scene s;
	CtrlMenu[] cm;
	Bitmap bg;
	String imgDir = "img/opt/";
	CtrlButton cb;

	/**
	 * The bounds form a 360 by 378 box centred on hw and hh, matching bg drawn centred there; e.g.
	 * hw 400 gives x 220 to 580.
	 */
	CtrlOption( Scene sc ){
		cm = new CtrlMenu[4];
		x = MainView.hw-180;
		y = MainView.hh-189;
		w = 360;
		h = 378;
		s = sc;
		
		bg = G.loadPng("img/opt/bg");
		
		cm[0] = new CtrlMenu( MainView.hw + 40, MainView.hh - 123, 115, 46, 2, 1  ){
			@Override
			public void init(){
				getButton(0).setBaseImage( imgDir + "0_0.png" );
				getButton(0).setFocusImage( imgDir + "0_1.png" );
				getButton(1).setBaseImage( imgDir + "1_0.png" );
				getButton(1).setFocusImage( imgDir + "1_1.png" );
				bLock = true;
				
				// Index 0 stands for sound on and 1 for off.
				if( SaveData.bSnd )
					setSelect(0);
				else
					setSelect(1);
				alignButton(); 
			}
			
			public void ctrlEvent(int event, int val) {
				if( event == def.RELEASE ){
					// Selection 0 turns sound on and 1 off; the option is saved immediately.
					SaveData.bSnd = val==0 ? true:false;
					SaveData.saveOption();
				}
			}
		};
		
		cm[1] = new CtrlMenu( MainView.hw + 40, MainView.hh - 50, 115, 46, 2, 1  ){
			@Override
			public void init(){
				getButton(0).setBaseImage( imgDir + "2_0.png" );
				getButton(0).setFocusImage( imgDir + "2_1.png" );
				getButton(1).setBaseImage( imgDir + "3_0.png" );
				getButton(1).setFocusImage( imgDir + "3_1.png" );
				bLock = true;
				
				setSelect(SaveData.bControlType);
				alignButton(); 
			}
			
			public void ctrlEvent(int event, int val) {
				if( event == def.RELEASE ){
					// The selected index is stored as it is, so bControlType is 0 or 1.
					SaveData.bControlType = val;
					SaveData.saveOption();
				}
			}
		};
		
		cm[2] = new CtrlMenu( MainView.hw + 40, MainView.hh + 30, 115, 46, 2, 1  ){
			@Override
			public void init(){
				// Reuses the two images of the sound menu.
				getButton(0).setBaseImage( imgDir + "0_0.png" );
				getButton(0).setFocusImage( imgDir + "0_1.png" );
				getButton(1).setBaseImage( imgDir + "1_0.png" );
				getButton(1).setFocusImage( imgDir + "1_1.png" );
				bLock = true;
				
				if( SaveData.bAutoAccel )
					setSelect(0);
				else
					setSelect(1);
				alignButton(); 
			}
			
			public void ctrlEvent(int event, int val) {
				if( event == def.RELEASE ){
					// 0 turns auto-acceleration on and 1 off.
					SaveData.bAutoAccel = val==0 ? true:false;
					SaveData.saveOption();
				}
			}
		};
		
		cb = new CtrlButton( MainView.hw + 60, MainView.hh + 109, G.loadPng( imgDir + "5_0" ), G.loadPng( imgDir + "5_1" ) ){
			public void ctrlEvent(int event, int val) {
				if( event == def.RELEASE ){
					Scene.ctrl.add( new CtrlPopup( CtrlPopup.OKCANCEL, G.mC.getString(R.string.var25) ){
						@Override
						public void ctrlEvent(int event, int val) {
							// Only val 1 clears every saved value and restarts at the title scene;
							// any other value does nothing here.
							if( val == 1 ){
								SaveData.clearAllData();
								MainViewT.nextScene(Scene.TITLE);
							}
						}
					});
				}
			}
		};
	}
	
	@Override
	public void draw(G g) {
		// Dims the whole screen before drawing the panel and its controls.
		g.clearScreen( 0xa0000000 );
		g.setAlpha( 255 );
		g.drawImage( bg, MainView.hw, MainView.hh, def.CENTER );
		for( int i=0; i<3; i++ ){
			cm[i].draw(g);
		}
		cb.draw(g);
	}

	@Override
	public boolean point(int type, int px, int py) {
		// Inside the panel, touches of every type go to all three menus and to the reset button.
		if( isBound( px, py ) ){
			for( int i=0; i<3; i++ ){
				cm[i].point(type, px, py);
			}
			cb.point(type, px, py);
		}
		else{	// none bound
			// A touch outside the panel closes it, first stopping background music when sound is
			// off; true is returned in both cases, so every touch counts as handled.
			if( !SaveData.bSnd )
				Sound.stopbg();
			Scene.ctrl.remove(this);
		}
		
		return true;
	}

	@Override
	public void ctrlEvent(int event, int var) {
	}

}
