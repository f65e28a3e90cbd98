/*
 * Reads one shop item record from a per-type script and keeps its name, icon, prices and stat
 * values. The static script ls is reused while the requested type equals cType. The constructor
 * seeks to record num and then reads the fields in a fixed order, which must match the record
 * layout.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.lib.G;
import velnerel.lib.LoadScript;

public class Part{

	static G gItemIcon,gItemMenu;

	static final int CHAGER =0;
	static final int PISTON =1;
	static final int PLUG =2;
	static final int INTERCOOLER =3;
	static final int CAM =4;
	static final int ECU =5;

	static int cType=-1,cNum,cIdx;
	static boolean cbPack;

	static void init(){
	}

	static int getItemTypeNum(int type){
		if( ls==null || cType!=type) {
			cNum=-1;
			cType=type;
			ls = new LoadScript("item" + type);
		}
		return ls.length;
	}

	static public LoadScript ls;
	static void loadData(int type,int num){
		if( ls==null || cType!=type) {
			cType=type;
			ls = new LoadScript("item" + type);
		}
		cNum=num;
		ls.goOffset(cNum);
	}

	Bitmap icon;
	String name,text;
	int price,mPrice,level,speed,acc,brake,grip,hull,fuel,nos;

	public Part(){

	}

	public Part(int type,int num){
		loadData(type,num);

		name=ls.getVString();
		icon=G.loadPng("img/grg/item/"+ls.getVString());
		price=ls.getInt();
		mPrice=ls.getInt();
		level=ls.getByte1();

		// A one-byte field is read and dropped so that the reads after it stay aligned.
		ls.getByte1();

		text=ls.getVString();
		speed=ls.getByte2();
		acc=ls.getByte2();
		brake=ls.getByte2();
		grip=ls.getByte2();
		hull=ls.getByte2();
		fuel=ls.getByte2();
		nos=ls.getByte2();

	}
}
