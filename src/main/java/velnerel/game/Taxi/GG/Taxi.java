/*
 * Hosts the game view in an Activity. On pause it pauses the current scene and the sound, but on
 * resume it restarts only the sound.
 */
package velnerel.game.Taxi.GG;

import android.app.Activity;
import android.os.Bundle;

import velnerel.lib.Scene;
import velnerel.lib.Sound;

/**
 *  @brief The launcher Activity: it shows the layout whose MainView starts the game.
 */
public class Taxi extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Scene.m != null && Scene.m.scene != null) Scene.m.scene.pause();
		Sound.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sound.resume();
	}
}
