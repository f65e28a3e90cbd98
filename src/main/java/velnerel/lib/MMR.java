/*
 * Plays frame animations built from image pieces. getMMR parses the motion data: a list of
 * motions, each with its own Timer and a list of frames, where each frame is a list of parts
 * holding a 1-based image index and x/y offsets. The image array is filled by getImageRes, taken
 * from a source object, or sized by getMSR from a chunk pack. draw asks the current motion's timer
 * for the frame, loops or stops past the end, and draws each part relative to the given or stored
 * position. ownImages decides whether close and release recycle the images, so objects sharing
 * another's images leave them alone.
 */
package velnerel.lib;

import java.util.Arrays;

public class MMR {
	public Image[] img = null;
	int imgNum;
	MotionSet mSet[];
	Timer timer;
	int msetNum;
	int nCurMotion;
	int nCurFrame; 
	public int posX;
	public int posY;
	/**
	 * True only when this object loaded its images itself; objects built from a source set it
	 * false.
	 */
	public boolean ownImages = false;
	/**
	 * 0 means plain drawing; any other value is applied through g.setAlpha around the parts.
	 */
	int alpha;
	String name;
	boolean isLoop;
	
	public void close() {
		// Walks the whole array, unlike release, which stops at imgNum.
		if(ownImages) {
			for(int a=0;a<img.length;a++) {
				if(img[a] != null) {
					img[a].recycle();
					img[a] = null;
				}
			}
		}
		mSet = null;
		timer = null;
	}
	
	
	public void getMSR(String file){
		MSR msr = new MSR();
		name = file;
		msr.open("mmr/"+file);
		// Chunk 0 of the pack holds the motion data in the same layout getMMR reads, and the
		// chunks after it are counted as images.
		Buffer buf = new Buffer(msr.loadData(0));
		msetNum = buf.get();
		if(msetNum <= 0){return;}
		mSet = new MotionSet[msetNum];
		for(int i=0;i<msetNum;i++)
		{
			byte mnum = buf.get();
			mSet[i] = new MotionSet();
			mSet[i].nCount = new byte[mnum];
			mSet[i].maxFrame = mnum;
			mSet[i].nIdx = new byte[mnum][];
			mSet[i].cx = new short[mnum][];
			mSet[i].cy = new short[mnum][];
			mSet[i].timer = new Timer(buf.getShort());
			for(int j=0;j<mnum;j++)
			{
				byte fnum = buf.get();
				mSet[i].nCount[j] = fnum;
				mSet[i].nIdx[j] = new byte[fnum];
				mSet[i].cx[j] = new short[fnum];
				mSet[i].cy[j] = new short[fnum];
				for(int k=0;k<fnum;k++)
				{
					mSet[i].nIdx[j][k] = buf.get();
					int a = buf.getInt();
					mSet[i].cx[j][k] = (short)((a >> 16) & 0xffff);
					mSet[i].cy[j][k] = (short)(a & 0xffff);
				}
			}
		}
		alpha = 0;
		imgNum = msr.getSize()-1;
		img = new Image[imgNum];
		ownImages = true;
		for(int i=0;i<imgNum;i++)
		{
		}
	}
	
	public int height(){
		return img[0].h;
	}
	void getImageRes(String file) {	
		// Loads 0.png, 1.png and so on until the first index that fails to load; imgNum ends as
		// the number loaded. The array grows when a folder holds more frames than it has room for.
		img = new Image[50];
		imgNum = 0;
		ownImages = true;
		while(true) {
			if(imgNum == img.length) img = Arrays.copyOf(img, imgNum * 2);
			img[imgNum] = Image.load("mmr/"+file+"/"+imgNum+".png");
			if(img[imgNum] == null) break;
			imgNum++;
		}
	}
	void getMMR(String file) {
		// Layout: a motion count byte; per motion, a frame count byte and a 16-bit value for its
		// Timer; per frame, a part count byte; per part, an image index byte and an int whose high
		// 16 bits are x and low 16 bits are y. A count of zero or less leaves mSet null.
		Buffer buf = new Buffer("mmr/"+file+".MMR");
		msetNum = buf.get();
		if(msetNum <= 0) return;
		mSet = new MotionSet[msetNum];
		for(int i=0;i<msetNum;i++) {
			byte mnum = buf.get();
			mSet[i] = new MotionSet();
			mSet[i].nCount = new byte[mnum];
			mSet[i].maxFrame = mnum;
			mSet[i].nIdx = new byte[mnum][];
			mSet[i].cx = new short[mnum][];
			mSet[i].cy = new short[mnum][];
			mSet[i].timer = new Timer(buf.getShort());
			for(int j=0;j<mnum;j++) {
				byte fnum = buf.get();
				mSet[i].nCount[j] = fnum;
				mSet[i].nIdx[j] = new byte[fnum];
				mSet[i].cx[j] = new short[fnum];
				mSet[i].cy[j] = new short[fnum];
				for(int k=0;k<fnum;k++) {
					mSet[i].nIdx[j][k] = buf.get();
					int a = buf.getInt();
					// Example: 0x0010FFF8 gives cx 16 and cy -8 once each half is cast to short.
					mSet[i].cx[j][k] = (short)((a >> 16) & 0xffff);
					mSet[i].cy[j][k] = (short)(a & 0xffff);
				}
			}
		}
		alpha = 0;
		isLoop = true;
	}
	/**
	 * Always returns true.
	 */
	boolean loadMMR(String file) {
		name = file;
		getMMR(file);
		getImageRes(file);
		return true;
	}
	
	public void setAlpha(int al) {
		// 255 is full opacity, so it maps to 0 and draw skips the alpha calls.
		if(al == 255) alpha = 0;
		else alpha = al;
	}
	
	/**
	 * With a source object, the images are shared and ownImages stays false, so close() here
	 * never recycles the source's images.
	 */
	public MMR(String file, MMR copy){
		name = file;
		if(copy != null){
			ownImages = false;
			img = copy.img;
			imgNum = copy.imgNum;
			getMMR(file);
		}else{
			getMMR(file);
			getImageRes(file);
		}
	}
	
	public MMR(MMR copy){
		// Reloads the source's motion file by name, so this object gets its own timers and frame
		// position while sharing the images.
		name = copy.name;
		
		if(copy != null){
			ownImages = false;
			img = copy.img;
			imgNum = copy.imgNum;
			getMMR(name);
		}
		else{
			getMMR(name);
			getImageRes(name);
		}
	}
	
	public MMR(String file, int x, int y){
		posX = x;
		posY = y;
		name = file;
		getMMR(file);
		getImageRes(file);
	}
	
	public MMR(String file) {
		posX = 0;
		posY = 0;
		name = file;
		getMMR(file);
		getImageRes(file);
	}


	public MMR() {	}
	
	public int getFrame(){
		return mSet[nCurMotion].timer.getFrame();
	}
	
	public boolean isNextFrame() {
		return mSet[nCurMotion].timer.isNextFrame();
	}
	
	/**
	 * Returns true only when the frame is out of range and looping is off, and in that case
	 * nothing is drawn. With looping on, the timer is reset and frame 0 is drawn instead.
	 */
	public boolean draw(G g, int _x, int _y){
		boolean result = false;
		nCurFrame = mSet[nCurMotion].timer.getFrame();
		if(nCurFrame < 0 || nCurFrame > mSet[nCurMotion].maxFrame-1) {
			if(isLoop){
				resetFrame();
				nCurFrame = 0;
			}else	return true;
		}
		if(alpha != 0) {
			g.setAlpha(alpha);
			for(int i=0;i<mSet[nCurMotion].nCount[nCurFrame];i++){
				// Indices are 1-based: 1 gives image 0, while 0 wraps to 255 through the mask and
				// is then skipped by the imgNum check unless that many images are loaded.
				int p = ((mSet[nCurMotion].nIdx[nCurFrame][i]-1)& 0xff);
				if(p < imgNum) g.drawImageGL(img[p],mSet[nCurMotion].cx[nCurFrame][i] + _x, mSet[nCurMotion].cy[nCurFrame][i] + _y, 0);
			}
			g.setAlpha(255);
		}else {
			for(int i=0;i<mSet[nCurMotion].nCount[nCurFrame];i++){
				int p = ((mSet[nCurMotion].nIdx[nCurFrame][i]-1)& 0xff);
				if(p < imgNum) g.drawImageGL(img[p],mSet[nCurMotion].cx[nCurFrame][i] + _x, mSet[nCurMotion].cy[nCurFrame][i] + _y, 0);
			}
		}
		return result;
	}
	
	/**
	 * Same as draw(G,int,int), but it places parts at posX/posY and checks only the upper frame
	 * bound.
	 */
	public boolean draw(G g){
		boolean result = false;
		nCurFrame = mSet[nCurMotion].timer.getFrame();
		if(nCurFrame > mSet[nCurMotion].maxFrame-1) {
			if(isLoop){
				resetFrame();
				nCurFrame = 0;
			}else	return true;
		}
		if(alpha != 0){
			g.setAlpha(alpha);
			for(int i=0;i<mSet[nCurMotion].nCount[nCurFrame];i++) {
				int p = ((mSet[nCurMotion].nIdx[nCurFrame][i]-1)& 0xff);
				if(p < imgNum) g.drawImageGL(img[p],(posX + mSet[nCurMotion].cx[nCurFrame][i]), (posY + mSet[nCurMotion].cy[nCurFrame][i]), 0);
			}
			g.setAlpha(255);
		}else{
			for(int i=0;i<mSet[nCurMotion].nCount[nCurFrame];i++){
				int p = ((mSet[nCurMotion].nIdx[nCurFrame][i]-1)& 0xff);
				if(p < imgNum) g.drawImageGL(img[p],(posX + mSet[nCurMotion].cx[nCurFrame][i]), (posY + mSet[nCurMotion].cy[nCurFrame][i]), 0);
			}
		}
		return result;
	}
	
	void resetFrame(){
		mSet[nCurMotion].timer.reset();
	}
	
	public void setDelay(int t) {
		mSet[nCurMotion].timer.setDelay(t);
	}
	
	public void pause() {
		mSet[nCurMotion].timer.pause();
	}
	
	public void resume() {
		mSet[nCurMotion].timer.resume();
	}
	
	public void setFrame(int f){
		mSet[nCurMotion].timer.setFrame(f);
	}
	
	public void setLoop(boolean arg) {
		isLoop = arg;
	}
	
	/**
	 * Clamps to existing motions: with 3 motions, 5 becomes 2 and -1 becomes 0.
	 */
	public void setMotion(int motion){
		nCurMotion = motion;
		
		if(nCurMotion < 0)
			nCurMotion = 0;
		else if(nCurMotion > mSet.length-1) 
			nCurMotion = mSet.length-1;
	}
	
	public int getMotion(){ 
		return nCurMotion; 
	}
	
	/**
	 * Clears only the first imgNum slots, then sets imgNum to 0 so that draw skips every part.
	 */
	void release(){
		if(ownImages){
			for(int i=0;i < imgNum;i++){
				if(img[i] != null) img[i].recycle();
				img[i] = null;
			}
			imgNum = 0;
		}
		timer = null;
		mSet = null;
	}
	
	public void setPos(int ex, int ey){
		posX = ex;
		posY = ey;
	}
}
