/*
 * Shows a quest panel and tracks progress through an ordered list of quests read from the "quest"
 * script. The constructor loads the saved quest index, counter and cleared flag from the
 * "taxitrack2" store; setQuest then reads the current quest's name, text, picture, three
 * requirement values and two rewards. Game events reach checkClear, which marks the quest cleared.
 * The panel's button either collects the reward and advances to the next quest, or closes the
 * panel and checks the requirement again. show and hide add and remove the panel and its button
 * together, and point sends touches to the button only while shown.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.G;
import velnerel.lib.LoadScript;
import velnerel.lib.MS_RMS;
import velnerel.lib.MainViewT;
import velnerel.lib.Sound;
import velnerel.lib.def;

public class CtrlQuest extends Ctrl{
	/**
	 * Slots 0 to 2 hold the clear stamp, the gold icon and the velnerel icon; slot 3 holds the
	 * current quest's picture and is replaced by setQuest.
	 */
	Bitmap[] image = new Bitmap[4];
	boolean bShow = false, bQuest;
	int cqIndex;	//진행중 퀘스트
	/**
	 * cqVal[0] selects the quest type; what cqVal[1] and cqVal[2] mean depends on that type, as
	 * setQuest and checkClear read them.
	 */
	int[] cqVal = new int[3];	//퀘스트 요구값
	int[] cqPrice = new int[2];	//퀘스트 보상값
	CtrlButton cb;
	
	boolean bSnd = false, bClear;
	/**
	 * Counter for quest types 0 and 10; it is stored with the index so partial progress survives a
	 * restart.
	 */
	int userVal;
	String sName, sText[];
	
	Bitmap box;
	int cqType;
	
	Map map;
	CtrlQuest (){
		// Centres a 467 by 278 panel on the screen.
		x = MainViewT.hw-234;
		y = MainViewT.hh-139;
		w = 467;
		h = 278;
		bClear = false;
		box = G.loadImg("img/p1.png");
		loadData();	
		
		final String strImg = (def.bKr? "img/pb4.png" : "imgen/pb4.png");
		
		cb = new CtrlButton (MainViewT.hw+54, MainViewT.hh+80, G.loadBitmap(strImg)) {
			@Override
			public void ctrlEvent(int id, int iMacroID) {
				if (id != def.RELEASE) return;
				// userVal is zeroed before both saves, so the next counting quest starts from
				// nothing.
				if (bClear) {
					CtrlQuest.this.hide();
					bClear = false;
					userVal = 0;
					cqIndex++;
					// A negative first reward opens the next zone instead of paying gold and
					// velnerel.
					if (cqPrice[0] < 0) {
						SaveData.zoneOpen++;
						map.closeMap(SaveData.zoneOpen);
					} else {
						SaveData.addGold(cqPrice[0]);
						SaveData.addVelnerel(cqPrice[1]);
					}					
					SaveData.saveUserData();
					saveData();
					setQuest();		
					// With no quest left the panel stays hidden and play resumes.
					if (bQuest) CtrlQuest.this.show();
					else s.changeShot(0);
				} else {
					// The panel closes, and the requirement is checked again, so a clear reached
					// in the meantime shows its stamp the next time the panel opens.
					s.changeShot(0);
					CtrlQuest.this.hide();	
					
					if (cqVal[0] == 0) {
						if (cqVal[1] <= userVal)
							bClear = true;
					} 
					else if (cqVal[0] == 10) {
						if (cqVal[1] <= userVal)
							bClear = true;
					} 
					else if (cqVal[0] == 1) {
						if (SaveData.eventStar == null) return;
						if (SaveData.eventStar[cqVal[1]] >= cqVal[2]) bClear = true;
					} else if (cqVal[0] == 2) {
						LoadScript tls;
						// cqVal[1] of 0 or 1 reads talist0 or talist1; larger values read tulist
						// with 3 taken off, so 4 reads tulist1.
						if (cqVal[1] < 2) tls = new LoadScript("talist"+cqVal[1]);
						else tls = new LoadScript("tulist"+(cqVal[1]-3));
						tls.goOffset(cqVal[2]);
						String strMap = tls.getVString();
						tls.getVString();
						tls.getVString();

						int type;
						int limit;
						int hiScore;
						
						if (cqVal[1] < 2) {
							type = cqVal[1];												
							tls.getInt();
							limit = tls.getInt();
							hiScore = SaveData.getHiScore(strMap+"_"+cqVal[1]);
						} else {
							tls.getInt();
							type = tls.getInt();						
							limit = tls.getInt();
							hiScore = SaveData.getHiScore(strMap+"_"+type);
						}	
												
						// Types 1 and 5 clear when the record reaches the limit; other types clear
						// when the record is at or under it; a record of 0 counts as none.
						// Example: type 0, limit 60, record 55 clears, record 65 does not.
						if (hiScore>0 && (type == 1 || type == 5)) {
							if (limit <= hiScore) bClear = true;
						} else if (hiScore>0 && limit >= hiScore) {
							bClear = true;
						}
						tls.close();
					}
					else if (cqVal[0] == 3) {
						// The stored equipment value is one above cqVal[2].
						if (SaveData.eqItem[cqVal[1]] == cqVal[2]+1)
							bClear = true;
					}
				}
			}
		};
			
		for (int i = 0; i < 3; i++) 
			image[i] = G.loadPng("img/q"+i);
	}
	
	void setClear() {		
		bClear = true;
	}
	
	void show() {
		if (bShow) return;
		bShow = true;
		bSnd = false;
		s.ctrl.add(this);
		s.ctrl.add(cb);
	}
	
	void hide() {
		if (!bShow) return;
		bShow = false;
		s.ctrl.remove(cb);
		s.ctrl.remove(this);
	}
	
	void loadData() {
		MS_RMS file = new MS_RMS();
		try {
			// A missing store starts at the first quest with no progress; an exception keeps
			// whatever was read before it.
			if (file.open("taxitrack2", false)) {
				cqIndex = file.readInt();
				userVal = file.readInt();
				bClear = file.readBool();
			} else {
				cqIndex = 0;
				userVal = 0;
				bClear = false;
			}						
		} catch (Exception e) {
		}
		file.close();
		setQuest();
	}
	
	void saveData() {
		MS_RMS file = new MS_RMS();
		file.open("taxitrack2", true);
		file.writeInt(cqIndex);
		file.writeInt(userVal);
		file.writeBool(bClear);
		file.close();
	}
	
	/**
	 * Reads the record at cqIndex into the display and requirement fields, and sets bQuest to show
	 * whether a quest exists.
	 */
	void setQuest() {				
		LoadScript ls = new LoadScript("quest");				
		if (cqIndex < ls.length) {			
			ls.goOffset(cqIndex);
			sName = ls.getVString();
			sText = G.getMultiString(ls.getVString(), 230, 18);
			if (def.bKr) 
				image[3] = G.loadImg("img/q/"+ls.getVString());
			else
				image[3] = G.loadImg("imgen/q/"+ls.getVString());
			cqVal[0] = ls.getInt();
			cqVal[1] = ls.getInt();
			cqVal[2] = ls.getInt();
			
			cqPrice[0] = ls.getInt();
			cqPrice[1] = ls.getInt();
			
			// Only re-checked while hidden, so stars, records or items earned before loading
			// already count.
			if (!bShow) {
				if (cqVal[0] == 0) {
					if (cqVal[1] <= userVal)
						bClear = true;
				} 
				else if (cqVal[0] == 10) {
					if (cqVal[1] <= userVal)
						bClear = true;
				}  
				else if (cqVal[0] == 1) {
					if (SaveData.eventStar != null && SaveData.eventStar[cqVal[1]] >= cqVal[2]) bClear = true;
				} else if (cqVal[0] == 2) {
					LoadScript tls;
					if (cqVal[1] < 2) tls = new LoadScript("talist"+cqVal[1]);
					else tls = new LoadScript("tulist"+(cqVal[1]-3));
					tls.goOffset(cqVal[2]);
					String strMap = tls.getVString();
					tls.getVString();
					tls.getVString();

					int type;
					int limit;
					int hiScore;
					if (cqVal[1] < 2) {
						type = cqVal[1];													
						tls.getInt();
						limit = tls.getInt();
						hiScore = SaveData.getHiScore(strMap+"_"+cqVal[1]);
					} else {							
						tls.getInt();
						type = tls.getInt();						
						limit = tls.getInt();
						hiScore = SaveData.getHiScore(strMap+"_"+type);
					}						
				
					if (hiScore>0 && (type == 1 || type == 5)) {
						if (limit <= hiScore) bClear = true;
					} else if (hiScore>0 && limit >= hiScore) {
						bClear = true;
					}
					tls.close();
				}
				else if (cqVal[0] == 3) {
					if (SaveData.eqItem[cqVal[1]] == cqVal[2]+1)
						bClear = true;
				}			
			}
			bQuest = true;
		} else {
			// Past the last record, checkClear ignores every event and the previous quest's fields
			// remain.
			bQuest = false;
		}
		ls.close();
	}
	
	
	/**
	 * ar[0] is the event type and must match the open quest's type; ar[1] and ar[2] are read only
	 * for the types that use them.
	 */
	boolean checkClear(int... ar) {	
		boolean b = false;
		
		
		// Returns true only when this event meets the requirement. For types 1, 2 and 4, id and
		// threshold must both match: with cqVal {1,3,2}, the events {1,3,2} and {1,3,5} clear, and
		// {1,4,9} does not. Type 3 needs an exact match, and type 5 checks only the id.
		if (bQuest && ar[0] == cqVal[0]) {
			switch (ar[0]) {
			case 1: case 2: case 4:
				if (cqVal[1] == ar[1] && cqVal[2] <= ar[2]) {
					setClear();	
					b = true;
				}
				break;
			case 0:
				// Saved on every counted event, not only on clear.
				userVal++;
				saveData();
				if (cqVal[1] <= userVal) {					
					setClear();
					b = true;
				}
				break;
			case 10:
				userVal++;
				saveData();
				if (cqVal[1] <= userVal) {					
					setClear();
					b = true;
				}
				break;
			case 3:
				if (cqVal[1] == ar[1] && cqVal[2] == ar[2]) {
					setClear();
					b = true;
				}
				break;	
			case 5:
				if (cqVal[1] == ar[1]) {
					setClear();
					b = true;
				}
				break;
			}			
		}
		return b;
	}
	
	@Override
	public void draw(G g) {
		int i, wid = image[3].getWidth();
		// Shadow of ten outlines, each 2 pixels wider and 1 taller, with alpha falling from 50 to
		// 5 as (10-i)*5 is shifted into the alpha byte.
		for (i = 0; i < 10; i++) {
			g.setColor((10-i)*5<<24);
			g.drawRect(x-i, y, w+(i<<1), h+i);
		}
		g.setColor(0xCC000000);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFFFF);
		g.drawImage(box, x,  y -2);
		g.setFontColor(0xFFFF00);
		g.setFontSize(21);
		// Text starts to the right of the quest picture, offset by its width.
		g.drawString(sName, x+28+wid,  y+36, 0);
		g.setFontColor(0xFFFFFFFF);
		g.setFontSize(18);
		g.drawImage(image[3], x+18, y+55, 0);
		for (i = 0; i < sText.length; i++) {
			if (sText[i] == null) continue;
			g.drawString(sText[i], x+28+wid, y+65+i*18+5, 0);
		}
		g.setFontSize(22);
		// A negative first reward marks a zone unlock, shown as localized text instead of amounts.
		if (cqPrice[0] <= -1) {
			g.drawString(G.mC.getString(R.string.reward), x+25+wid, y+h-100, 0);
		} else {
			g.drawString("Reward:", x+75+wid, y+h-100, 0);
			// Gold is shown when positive; otherwise velnerel is shown, and nothing if both are
			// 0.
			if (cqPrice[0]>0) {
				g.drawImage(image[1], x+145+wid, y+h-100, 0);
				g.drawString(""+cqPrice[0], x+185+wid, y+h-100, 0);
			}
			else if (cqPrice[1]> 0) {
				g.drawImage(image[2], x+145+wid, y+h-100, 0);
				g.drawString(""+cqPrice[1], x+185+wid, y+h-100, 0);
			}
			if (bClear) {
				g.drawImage(image[0], x+w/2, y+h/2, def.CENTER);
				// show resets bSnd, so the clear sound plays once per opening.
				if (!bSnd) {
					Sound.play(14, false);
					bSnd = true;
				}
			}
		}
	}

	@Override
	public void ctrlEvent(int id, int iMacroID) {	
		
	}

	@Override
	public boolean point(int type, int px, int py) {				
		if (bShow) cb.point(type, px, py);
			
		// While shown, the panel takes every touch.
		return bShow;
	}
	
}
