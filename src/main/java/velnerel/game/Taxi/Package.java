/*
 * Reads one upgrade package record from the "package" script for a given type. The script is
 * cached statically and reloaded only when the type changes. The constructor reads fields in fixed
 * order: name, icon, prices, level, type, text, four stats, one skipped value and six image names.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.lib.G;
import velnerel.lib.LoadScript;

public class Package extends Part {
	
	public static LoadScript pls;
	static int pType;
	Bitmap [] img=new Bitmap[6];
	int type;
	
	public Package(int ptype,int idx) {
		loadData(ptype, idx);
		name = pls.getVString();
		icon = G.loadPng("img/grg/item/" + pls.getVString());
		price=pls.getInt();
		mPrice=pls.getInt();
		level=pls.getByte1();
		type=pls.getByte1();
		text= pls.getVString();
		speed=pls.getByte2();
		acc=pls.getByte2();
		brake=pls.getByte2();
		grip=pls.getByte2();
		// Read and discarded, so the six image names after it line up.
		pls.getByte2();
		for(int i=0;i<6;i++)img[i] = G.loadPng("img/grg/item/" + pls.getVString());
	}
	
	static int getItemTypeNum(int ptype){
		if(pls==null||pType!=ptype){
			cNum=-1;
			pType=ptype;
			pls=new LoadScript("package" + ptype);
		}
		return pls.length;
	}

	
	static void loadData(int ptype, int idx) {
		if(pls==null||pType!=ptype){
			pType=ptype;
			pls=new LoadScript("package" + ptype);
		}
		Package.cNum=idx;
		pls.goOffset(cNum);
	}

}
