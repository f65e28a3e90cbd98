/*
 * Activity that shows a help page in a WebView with no title bar, choosing the page from def.bKr
 * and def.lang. Every link followed stays inside the same view. A touch released outside the page
 * area resumes the sound and closes the activity as a back press would.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import velnerel.game.Taxi.GG.R;

public class WebDialog extends Activity implements DialogInterface.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);
        
	    WebView webView = (WebView) findViewById(R.id.webPopup);
	    webView.setWebViewClient(new myWebViewClient());
	    WebSettings web=webView.getSettings();
	    web.setJavaScriptEnabled(true);
	    web.setBuiltInZoomControls(true);
	    
	    if(def.bKr == true) {
	    	webView.loadUrl("http://www.help.example/smart_phone/taxi_help.mana");	    	
	    }
	    else {
	    	// When def.bKr is false, def.lang is placed into the page name, so it must be set
	    	// before this activity starts.
	    	webView.loadUrl("http://www.help.example/smart_phone/taxi_help_"+def.lang+".mana");
	    }
    }

@Override
public void onClick(DialogInterface dialog, int which) {
}
	
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		float x,y;

		// Dividing by the Gcanvas scale factors puts the touch in the same units as the 0..500
		// range tested below.
		x = event.getX()/Gcanvas.scaleW;
		y = event.getY()/Gcanvas.scaleH;
		
		// a release outside the page closes the dialog
		if(event.getAction() == MotionEvent.ACTION_UP){
			if( x < 0 || x > 500) {
			    Sound.resume();
			    super.onBackPressed();
			}
		}
		// Returning true consumes every touch, even the ones that do not close the activity.
		return true;
	}
	
	
	class myWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps navigation inside this WebView.
			view.loadUrl(url);
			return true;
		}
		
	}
}
