/*
 * Overlay panel for the online ranking service, with three screens: login, ID registration and a
 * ranking fetch. setStat builds each screen's edit fields and buttons after close() releases the
 * previous ones. draw renders the current screen and also drives its request through the nCnt
 * counter: a button or getRank sets 1, draw issues the Wipi_Ranking call at 2, and at 3 it waits
 * until fState reaches STATE_END_OF_DATA before reading getResult. On success the saved user data
 * is updated and the panel removes itself from Scene.ctrl.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlEditText;
import velnerel.lib.G;
import velnerel.lib.Scene;
import velnerel.lib.Wipi_Ranking;
import velnerel.lib._ranker;

public class CtrlNetwork extends Ctrl {
	/**
	 * Sized per screen by setStat: two for LOGIN, one for REG, null for RANKING; the loops in draw
	 * assume these counts.
	 */
	CtrlEditText[] cet;
	/**
	 * Three buttons on LOGIN, two on REG, null on RANKING.
	 */
	CtrlButton[] cb;
	/**
	 * Set by remove(); the next draw does the actual close and removal.
	 */
	boolean bClose = false;
	/**
	 * Request step: 0 idle, 1 requested, 2 send the call, 3 wait for the reply. Buttons and
	 * getRank act only at 0, so a second request cannot start while one is pending.
	 */
	int nCnt = 0;
	/**
	 * Current screen, one of LOGIN, REG or RANKING; stays 0 until the constructor's setStat
	 * finishes.
	 */
	int stat;
	
	
	/**
	 * Wrapped lines of the registration text drawn below the field on REG.
	 */
	String[] text;
	Bitmap upImg;
	static final int LOGIN = 1;
	static final int REG = 2;
	static final int RANKING = 3;
	
	/**
	 * Arguments kept by getRank for the wr.getRank call made later in draw.
	 */
	int type;
	int record;
	String strTrack;
	
	// wipi
	Wipi_Ranking wr = new Wipi_Ranking();
	_ranker [] rank = wr.RankList;
	
	/**
	 * The panel spans the screen width minus 10 pixels on each side and sits at the top edge, 219
	 * high; e.g. with MainView.w 800 it is 780 wide starting at x 10.
	 */
	public CtrlNetwork(int st) {
		stat = 0;
		x = 10;
		y = 0;
		w = MainView.w - 20;
		h = 219;
		setStat(st);
	} 
	
	/**
	 * Drops any connection and frees the title image and every child control, which lets setStat
	 * clear the old screen before building a new one.
	 */
	@Override
	public void close(){
		wr.disconnect();
		if( upImg != null ){
			upImg.recycle(); upImg = null;
		}
		int i;
		if( cet != null ){
			for( i=0; i<cet.length; i++ ){
				cet[i].close();
			} cet = null;
		}
		if( cb != null ){
			for( i=0; i<cb.length; i++ ){
				cb[i].close();
			} cb = null;
		}
	}
	
	/**
	 * Rebuilds the panel for screen st: it resets the request step and the close flag, releases
	 * the old controls, then creates the new ones. RANKING matches neither branch and so has no
	 * controls. Image paths use img/ when def.bKr is set and imgen/ otherwise.
	 */
	void setStat( int st ){
		nCnt = 0;
		close();
		bClose = false;
		String strImg;
		
		if( st == LOGIN ){
			if( velnerel.lib.def.bKr )
				upImg = G.loadPng("img/title/l0");
			else
				upImg = G.loadPng("imgen/title/l0");
			
			cet = new CtrlEditText[2];
			// Both fields start with the saved ID and password.
			cet[0] = new CtrlEditText( 110, 60, 200, 55 );
			cet[0].setString(SaveData.id);
			
			cet[1] = new CtrlEditText( 404, 60, 120, 55 );
			cet[1].setString(SaveData.pass);
			cet[1].setPassword(true);
			
			cb = new CtrlButton[3];
			// Login only marks a request here; draw sends it.
			cb[0] = new CtrlButton( 530, 50, G.loadPng( "img/title/b0" ), G.loadPng( "img/title/b0f" ) ){
				public void ctrlEvent(int event, int val) {
					if( event == def.RELEASE && nCnt == 0 )
						nCnt = 1;
				}
			};
			
			if( velnerel.lib.def.bKr )
				strImg = "img/";
			else
				strImg = "imgen/";
			
			// Switches this panel to the registration screen.
			cb[1] = new CtrlButton( 650, 55, G.loadPng( strImg + "title/b1" ), G.loadPng( strImg + "title/b1f" ) ){
				public void ctrlEvent(int event, int val) {
					if( event == def.RELEASE && nCnt == 0 )
							setStat( REG );
				}
			};
			
			// Closes the panel on the next draw.
			cb[2] = new CtrlButton( 650, 110, G.loadPng( strImg + "title/b2" ), G.loadPng( strImg + "title/b2f" ) ){
				public void ctrlEvent(int event, int val) {
					if( event == def.RELEASE && nCnt == 0 )
							remove();
				}
			};
		}
		
		else if( st == REG ){
			text = G.getMultiString( G.getString(R.string.reg), 400, 15 );
			if( velnerel.lib.def.bKr )
				upImg = G.loadPng("img/title/l1");
			else
				upImg = G.loadPng("imgen/title/l1");
			
			cet = new CtrlEditText[1];
			cet[0] = new CtrlEditText( 130, 60, 300, 55 );
			cet[0].setString("");
			
			cb = new CtrlButton[2];
			
			if( velnerel.lib.def.bKr )
				strImg = "img/";
			else
				strImg = "imgen/";
			
			// Starts the ID check; draw validates the text before anything is sent.
			cb[0] = new CtrlButton( 650, 55, G.loadPng( strImg + "title/b1" ), G.loadPng( strImg + "title/b1f" ) ){
				public void ctrlEvent(int event, int val) {
					if( event == def.RELEASE && nCnt == 0 )
							nCnt++;
				}
			};
			
			cb[1] = new CtrlButton( 650, 110, G.loadPng( strImg + "title/b2" ), G.loadPng(strImg + "title/b2f" ) ){
				public void ctrlEvent(int event, int val) {
					if( event == def.RELEASE && nCnt == 0 )
							remove();
				}
			};
			
			text = G.getMultiString( G.getString(R.string.reg), 500, 15 );
		}
		stat = st;
	}
	
	public void remove(){
		bClose = true;
	}
	
	/**
	 * Returns true when str contains any of 11 characters: comma, asterisk, double and single
	 * quote, backslash, slash, bar, question mark, colon or an angle bracket; e.g. "ab/c" is
	 * rejected and "abc" passes. A null str throws NullPointerException.
	 */
	public boolean checkString( String str ){
		String[] s = {",","*","\"","'","\\","/","|","?",":","<",">"};
		
		for( String temp : s ){
			if( str.indexOf(temp) >= 0 )
				return true;
		}
		return false;
	}
	
	@Override
	public void draw(G g) {
		// Deferred removal requested by remove().
		if( bClose ){
			close();
			Scene.ctrl.remove( this );
		}
		else
			switch( stat ){
			case LOGIN:
				g.setColor( 0xb0000000 );
				g.fillRect( x, y, w, h );
				g.setAlpha( 255 );
				g.drawImage( upImg, x, y, 0 );
				g.setFontColor(0xffffffff);
				g.setFontSize( 18 );
				
				g.drawString( "Username", 14, 75, 0 );
				g.drawString( "Password", 314, 75, 0 );
				
				int i;
				for( i=0; i<3; i++ ){
					cb[i].draw(g);
				}
				
				for( i=0; i<2; i++ ){
					cet[i].draw(g);
				}
				
				// Step 1 moves to 2 and step 2 runs in the same pass, so the login is sent on the
				// first draw after the button release.
				if( nCnt == 1 ){ // 로그인 
					nCnt++;
				}
				if( nCnt == 2 ){
					wr.login(cet[0].getString(), cet[1].getString());
					nCnt++;
				}
				// A result of -1 saves the ID and password, marks the user logged in and closes
				// the panel; -2 shows popup 11 and any other value popup 15.
				if( nCnt == 3 && wr.fState == Wipi_Ranking.STATE_END_OF_DATA ){
					nCnt = 0;
					closeWipi();
					if( wr.getResult() == -2 ){
						Scene.m.simplePopup( 11 );
					}
					else if( wr.getResult() == -1 ){
						// 성공
						SaveData.id = cet[0].getString();
						SaveData.pass = cet[1].getString();
						SaveData.bLogin = true;
						SaveData.saveUserData();
						
						close();
						Scene.ctrl.remove( this );
					}
					else
						Scene.m.simplePopup( 15 );
				}
				break;
			case REG:	// 회원가입
				g.setColor( 0xb0000000 );
				g.fillRect( x, y, w, h );
				g.setAlpha( 255 );
				g.drawImage( upImg, x, y, 0 );
				g.setFontColor(0xffffffff);
				g.setFontSize( 20 );
				g.drawString( "Username", 20, 71, 0 );
				g.setFontSize( 16 );
				
				// This i is the variable declared under LOGIN, since switch cases share one scope;
				// every loop assigns it before reading.
				for( i=0; i<text.length; i++ )
					g.drawString( text[i], 25, 132+18*i, 0 );
				
				for( i=0; i<2; i++ ){
					cb[i].draw(g);
				}
				
				for( i=0; i<1; i++ ){
					cet[i].draw(g);
				}
				
				if( nCnt == 1 ){ // id check
					String temp = cet[0].getString();
					
					// Forbidden characters are checked first, then a length outside 2 to 25
					// inclusive; a 1-character name gets popup 16, while a 25-character one moves
					// on to step 2.
					if( checkString(temp) ){
						Scene.m.simplePopup( 17 );
						nCnt = 0;
					}
					else if( temp.length() > 25 || temp.length() < 2 ){
						Scene.m.simplePopup( 16 );
						nCnt = 0;
					}
					else
						nCnt++;
				}
				if( nCnt == 2 ){
					// The ID is registered with an empty password, and the empty password is also
					// what gets saved on success.
					wr.idreg(cet[0].getString(), "");	// no pass
					nCnt++;
				}
				// Result -2 shows popup 12 and other failures popup 15.
				if( nCnt == 3 && wr.fState == Wipi_Ranking.STATE_END_OF_DATA ){
					nCnt = 0;
					closeWipi();
					if( wr.getResult() == -2 ){
						Scene.m.simplePopup( 12 );
					}
					else if( wr.getResult() == -1 ){
						// create success
						SaveData.bLogin = true;
						SaveData.id = cet[0].getString();
						SaveData.pass = "";
						SaveData.saveUserData();
						close();
						Scene.ctrl.remove( this );
					}
					else
						Scene.m.simplePopup( 15 );
				}
				break;
			case RANKING:
				// The ranking fetch runs the same steps but only resets the counter once the reply
				// is in; nothing is drawn on this screen.
				if( nCnt == 1 ){
					nCnt++;
				}
				if( nCnt == 2 ){
					wr.getRank(strTrack, SaveData.id, type, record );
					nCnt++;
				}
				if( nCnt == 3 && wr.fState == Wipi_Ranking.STATE_END_OF_DATA ){
					nCnt = 0;
					closeWipi();
				}
				break;
			}
	}
	

	/**
	 * Resetting fState makes step 3 of the next request wait for its own reply instead of matching
	 * the finished one.
	 */
	public void closeWipi(){
		wr.disconnect();
		wr.fState = Wipi_Ranking.STATE_CONNECTING;
	}
	
	@Override
	public boolean point(int type, int px, int py) {
		// Only a release is passed on to children. Every touch is reported handled except a release on
		// the ranking screen, even outside the panel.
		if( !bClose )
		if( type == def.RELEASE ){
			if( stat == RANKING )
				return false;
			// Children receive the release only when it falls inside the panel.
			if( stat == LOGIN ){
				if( isBound( px, py ) ){
					if( cet != null ){
						if( cet[0] != null )
							cet[0].point(type, px, py);
						if( cet[1] != null )
							cet[1].point(type, px, py);
					}
					if( cb != null ){
						int len = cb.length;
						for( int i=0; i<len; i++ ){
							cb[i].point(type, px, py);
						}
					}
				}
			}
			else if( stat == REG ){
				if( isBound( px, py ) ){
					if( cet != null && cet[0] != null )
						cet[0].point(type, px, py);
					if( cb != null ){
						for( int i=0; i<cb.length; i++ ){
							cb[i].point(type, px, py);
						}
					}
				}
			}
		}
		
		return true;
	}

	@Override
	public void ctrlEvent(int event, int var) {
		
	}
	
	/**
	 * Queues a ranking request; it is ignored unless the panel is on the ranking screen, idle and
	 * logged in.
	 */
	public void getRank( String sT, int t, int r ){
		if( stat == RANKING && nCnt == 0 ){
			if( SaveData.bLogin ){
				nCnt = 1;
				type = t;
				record = r;
				strTrack = sT;
			}
		}
	}
}
