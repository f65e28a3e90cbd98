/*
 * Plays looping background music through one MediaPlayer and sound effects through a SoundPool,
 * all held in static state, so init must run before any play, stop or volume call. Each effect
 * slot in id keeps the pool's load ID in column 0 and the stream ID of its playing instance in
 * column 1, with -1 meaning none. stopbg, stop and pause all stop every stream and reset column 1.
 * Nothing starts while SaveData.bSnd is false, and the level 0..MAX_VOLUME is scaled to 0..1 for
 * the players.
 */
package velnerel.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import velnerel.game.Taxi.SaveData;

/**
 *  @brief Sound library
 */
public class Sound {
	
	// main view
	public static MainViewT m;
	
	public static int ridLast;		// last sound ID
	public static int ridBg;		// current bgm ID

	static MediaPlayer mp;	
	// for bgm
	static MediaPlayer bgm;    
	// for sound effect
	static SoundPool sp;
	static int[][] id;
	public static boolean isVib = false;
	
	static int volume;
	public final static int MAX_VOLUME = 5;
	
	// Initialization
	public static void init(MainViewT mv)
	{
		m = mv;
		
		// sound pool	
		sp = new SoundPool(12, AudioManager.STREAM_MUSIC,0); 
		// Twenty effect slots, so RID for play, playRate and stop must be 0 to 19; column 2 is not
		// used in this file.
		id = new int[20][3];
		
		// sound effects are consecutive raw resources
		for(int i=0;i<id.length;i++) {
			id[i][0] = sp.load(m.getContext(), 2130968576+i, 1);
			id[i][1] = -1;
		}		
	}
                                              
	// play bgm
	public static void playbg(int RID) {
		if(SaveData.bSnd == false) return;
		// The same track already playing is left running, so calling playbg repeatedly does not
		// restart it.
		if(bgm != null && bgm.isPlaying() == true && RID == ridBg ) return;	
		stopbg();
		
		try {
			// bgm tracks are consecutive raw resources
			bgm = MediaPlayer.create(Gcanvas.mC, 2130968602 + RID);
			// create gives null, not an exception, when the track cannot be played
			if(bgm == null) return;
		} catch ( Exception e ) {
			return;
		}
		
		// ridBg is only updated once a player exists, and stopbg sets it back to -1.
		ridBg = RID;

		// Applies the stored level so a new track plays at the current volume.
		setVolume(volume);
		bgm.setLooping( true );
		bgm.start();
	}

	public static void stopbg() {
		if(bgm != null) {
			bgm.stop();
			bgm.release();
			bgm = null;
			ridBg = -1;
		}
		for(int i=0;i<id.length;i++) {
			if(id[i][1] != -1) {
				sp.stop(id[i][1]);
				id[i][1] = -1;
			}
		}
	}
	
	public static void stop() 
	{
		for(int i=0;i<id.length;i++) {
			if(id[i][1] != -1) {
				sp.stop(id[i][1]);
				id[i][1] = -1;
			}
		}
	}
	public static void pause() {
		if(bgm != null)
			bgm.pause();
		for(int i=0;i<id.length;i++) {
			if(id[i][1] != -1) {
				sp.stop(id[i][1]);
				id[i][1] = -1;
			}
		}
	}
	
	public static void resume() {
		if(bgm != null)
			bgm.start();
	}
	
	
	public static void play(int RID, boolean bLoop) 
	{		
		int		loop;
		float 	rate = 1.f;

		// if sound is off, not play
		if(SaveData.bSnd == false) return;

		// A looping effect starts only when its slot has no stream, so repeated calls do not stack
		// copies. A one-shot effect always plays and overwrites the stored stream ID.
		if(bLoop == true) {
			if(id[RID][1] == -1) {
				loop = -1;
				id[RID][1] = sp.play(id[RID][0], 1, 1, 0, loop, rate);					
			}		
		}
		else {
			loop = 0;
			id[RID][1] = sp.play(id[RID][0], 1, 1, 0, loop, rate);				
		}
	}		

	public static void playRate(int RID, boolean bLoop, float rate) 
	{			
		int loop;
		
		// if sound is off, not play
		if(SaveData.bSnd == false) return;
		if(bLoop == true) loop = -1;
		else loop = 0;
		
		// For a loop that is already playing, only the rate of the existing stream changes, so
		// callers can vary it on every call without restarting the sound.
		if(bLoop == true) {
			if(id[RID][1] != -1) {
				sp.setRate(id[RID][1], rate);
			}		
			else {
				id[RID][1] = sp.play(id[RID][0], 1, 1, 0, loop, rate);
			}
		}
		else {
			id[RID][1] = sp.play(id[RID][0], 1, 1, 0, loop, rate);				
		}
	}		
	
	public static void stop(int RID) 
	{
		if(id[RID][1] != -1) {
			sp.stop(id[RID][1]);
			id[RID][1] = -1;
		}
	}
		
	public static void setVolume(int vol) 
	{
		float t_vol;
		
		volume = vol;
		// Clamped to 0..5: setVolume(7) stores 5 and sets 1.0, while setVolume(2) sets 2/5 = 0.4.
		if(volume < 0) volume = 0;
		else if(volume > MAX_VOLUME) volume = MAX_VOLUME;

		AudioManager am = (AudioManager)Gcanvas.mC.getSystemService(Context.AUDIO_SERVICE); 
		t_vol = ((float)1)*volume/MAX_VOLUME;
		
		if(mp != null) 
			mp.setVolume(t_vol, t_vol);
		if(bgm != null) 
			bgm.setVolume(t_vol, t_vol);
	}
	
	public static int getVolume() {
		return volume;
	}
	
	public static void vib(int tMili) 
	{
	}
}
