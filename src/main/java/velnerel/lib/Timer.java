/*
 * Measures elapsed milliseconds since initTime and turns them into frame numbers of interval ms
 * each. Pausing freezes the elapsed value in haltTime, and resuming moves initTime so the paused
 * span is not counted. isNextFrame keeps lastCheckFrame so each new frame is reported once. The
 * static getFrame and getFrameLoop helpers map a timer or the wall clock onto a range of animation
 * indices.
 */
package velnerel.lib;

public class Timer {
	
	boolean halt = false;  ///< Flag for halt state time-stop, true: stopped state, false: running-state
	int lastCheckFrame = 0;///< latest checked frame
	public int haltTime;
	long initTime;
	public int interval;///< how much millisecond between timer's time step
	
	public Timer(int delay){
		initTime = System.currentTimeMillis();
		interval = (delay <= 0 ? 1 : delay);
	}
	
	public void resetTimer(int newDelay) {
		initTime = System.currentTimeMillis();
		interval = newDelay;
		lastCheckFrame = 0;
	}
	public void pause() {
		  if(halt == false){
			  haltTime = (int)(System.currentTimeMillis() - initTime);
			  halt = true;
		  }
	}
	  
	public void resume() {
		if(halt) {
			halt = false;
			// Moves the start so elapsed time continues from haltTime: paused at 1500 ms and
			// resumed later, getElapsed returns 1500 again.
			initTime = System.currentTimeMillis() - haltTime;	    	
		}
	}
	public void reset() {
		initTime = System.currentTimeMillis();
		halt = false;
		lastCheckFrame = 0;	    	
	}

	public int getFrame(){
		return getElapsed()/interval;
	}
	  
	public void setFrame(int now){
		if(now < 0)now=0;
		// Sets the start back so getFrame returns now: with interval 100 and now 3, initTime
		// becomes 300 ms ago.
		initTime = System.currentTimeMillis() - (interval*now);
	}
	  
	public void setDelay(int delay){
		// Rescales the elapsed time so the current frame number survives the new interval. Elapsed
		// 1000 at interval 100 is frame 10; with delay 50, initTime moves to 500 ms ago, which is
		// still frame 10.
		initTime = System.currentTimeMillis() - (getElapsed()*delay/interval);
		interval = (delay <= 0 ? 1 : delay);
	}
	  
	int getLeft() {
		return interval - getElapsed()%interval;
	}
	
	public boolean isNextFrame(){
		int newFrame = this.getFrame(); 
		
	    // If several frames pass between calls, this returns true once and lastCheckFrame jumps
	    // straight to the latest one.
	    if(newFrame > lastCheckFrame){
	      lastCheckFrame = newFrame;
	      
	      return true;
	    }
	    return false;
	  }
	  
	  
	public int getElapsed(){
		return halt ? haltTime : (int)(System.currentTimeMillis() - initTime);
	}
	

	public static int getFrame(int min, int max, int delay){
		return getFrame(min,max,delay,null);
	}
	public static int getFrame(int min, int max, int delay, Timer t){
		// Without a timer, the wall clock is used, so all such callers share one phase. For
		// example, min 2, max 4 and delay 100 step through 2, 3, 4 every 100 ms.
		if(t == null) return (int)(min + (System.currentTimeMillis()/delay) % (max-min+1));
		return (min + (t.getElapsed()/delay) % (max - min + 1));
	}
	public static int getFrameLoop(int min, int max, int delay){
		return getFrameLoop(min,max,delay,null);
	}
	
	public static int getFrameLoop(int min, int max, int delay, Timer t){
		int frame;
		if(t == null)
			frame = min + (int)((System.currentTimeMillis()/delay) % ((max-min)*2));
		else frame = min  + ((t.getElapsed()/delay) % ((max-min)*2));
		// Values past max are reflected back down into a ping-pong: min 0 and max 3 cycle
		// 0,1,2,3,2,1.
		return frame > max ? max - frame + max : frame;
	}
	public int getDelay(){
		return interval;
	}

	/**
	 * Builds an independent copy with the same start, pause state, haltTime and last checked
	 * frame.
	 */
	public Timer getTimer()
	{
		Timer ret = new Timer(interval);
		ret.initTime = this.initTime;
		ret.haltTime = this.haltTime;
		ret.halt = this.halt;
		ret.lastCheckFrame = this.lastCheckFrame;
		
		return ret;
	}
	
	public boolean isPause() {
		return halt;
	}
}
