/*
 * Loads an asset image, passes the decoded bitmap to G.addTexture and returns that result; the
 * decoded bitmap is then recycled. recycle passes a non-zero handle to G.releaseTexture.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class Image {
	int handle;
	int w,h;
	float pw,ph;
	public int getWidth(){
		return w;
	}
	public int getHeight(){
		return h;
	}
	/**
	 * Any exception returns null; a failed decode leaves bitmap null, so bitmap.recycle() throws
	 * and the method returns null.
	 */
	public static Image load(String path) {
		Bitmap bitmap = null;
		Image image = new Image();
		InputStream in = null;
		try {
			in = Gcanvas.mC.getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(in, null,Gcanvas.opts);
		in.close();
		Image loaded =G.addTexture(bitmap);
		bitmap.recycle();
		image = loaded;
		} catch (Exception ignored) {
			return null;
		}
		return image;
	}

	public static Image loadPng(String str)	{
		str=str+".png";
		return Image.load(str);
	}
	
	public void recycle(){
		if(handle!=0){
			G.releaseTexture(handle);
			handle=0;
		}
	}
}
