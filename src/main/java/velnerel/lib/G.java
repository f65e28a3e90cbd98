/*
 * Keeps image bitmaps in a static handle table. addTexture stores a private ARGB_8888 copy under a
 * new handle, releaseTexture removes and recycles it, and each *GL draw looks up the handle and
 * passes the bitmap to the inherited canvas method. A missing handle draws nothing, so drawing a
 * released Image is harmless.
 */
package velnerel.lib;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 *  @brief The renderer: one 800x480 software buffer. A "texture" is a copy of a bitmap kept in a
 *  table under its handle, and every *GL draw draws it with the Gcanvas method of the same
 *  meaning, so GL and canvas draws mix in call order under the same clip, alpha and colour.
 */
public class G extends Gcanvas {
	/**
	 * Shared by every G instance and touched only through the synchronized static methods here.
	 */
	static HashMap<Integer, Bitmap> tex = new HashMap<Integer, Bitmap>();
	/**
	 * Handles start at 1 and only increase, so a released handle is never handed out again.
	 */
	static int lastHandle;

	/**
	 *  @brief Copies b (the caller recycles it) into the table; the Image has the new handle and
	 *  b's size
	 */
	public static synchronized Image addTexture(Bitmap b) {
		Image i = new Image();
		Bitmap c = b.copy(Bitmap.Config.ARGB_8888, false);
		i.handle = ++lastHandle;
		i.w = c.getWidth();
		i.h = c.getHeight();
		// The table owns the copy until releaseTexture recycles it.
		tex.put(i.handle, c);
		return i;
	}

	public static synchronized void releaseTexture(int handle) {
		Bitmap b = tex.remove(handle);
		if (b != null) b.recycle();
	}

	/**
	 *  @brief The texture's bitmap; null for a null or released image, which draws nothing
	 */
	static synchronized Bitmap bmp(Image i) {
		return i == null ? null : tex.get(i.handle);
	}

	/**
	 *  @brief Recycles every element; a null array or element is skipped
	 */
	public static void recycle(Image[] a) {
		if (a == null) return;
		for (int i = 0; i < a.length; i++)
			if (a[i] != null) a[i].recycle();
	}

	public static void recycle(Bitmap[] a) {
		if (a == null) return;
		for (int i = 0; i < a.length; i++)
			if (a[i] != null) a[i].recycle();
	}

	/**
	 *  @brief drawImage(Bitmap,int,int,int): the same anchors
	 */
	public void drawImageGL(Image i, float x, float y, int anchor) {
		Bitmap b = bmp(i);
		// The float coordinates are truncated toward zero before drawing.
		if (b != null) drawImage(b, (int) x, (int) y, anchor);
	}

	public void drawImageGLScale(Image i, int x, int y, float sx, float sy, int anchor) {
		Bitmap b = bmp(i);
		if (b != null) drawImageScale(b, x, y, sx, sy, anchor);
	}

	/**
	 *  @brief Rotated clockwise by angle degrees about (x,y)
	 */
	public void drawImageGLAngle(Image i, int x, int y, int angle, int anchor) {
		Bitmap b = bmp(i);
		if (b != null) drawImageAngle(b, x, y, angle, anchor);
	}

	/**
	 *  @brief Every visible pixel in argb, the image's own alpha kept
	 */
	public void drawImageGLColor(Image i, int x, int y, int argb) {
		Bitmap b = bmp(i);
		if (b != null) drawImageColor(b, x, y, argb);
	}

	/**
	 *  @brief alpha is clamped to 0..255; afterwards the alpha is 255
	 */
	public void drawImageGLAlpha(Image i, int x, int y, int alpha) {
		Bitmap b = bmp(i);
		if (b != null) drawImageAlpha(b, x, y, Math.max(0, Math.min(255, alpha)));
	}

	/**
	 *  @brief In drawPaint's colour, alpha and stroke width
	 */
	public void drawLineGL(int x0, int y0, int x1, int y1) {
		drawLine(x0, y0, x1, y1);
	}

	public void fillRectGL(int x, int y, int w, int h) {
		fillRect(x, y, w, h);
	}
}
