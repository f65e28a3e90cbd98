/*
 * Runs the game on the main thread. A Handler repost calls frame() repeatedly, and frame handles a
 * pending scene change in two steps, then draws the scene and the shared ctrl list into G's buffer
 * and invalidates. Subclasses supply init, which must leave scene non-null because the first frame
 * draws it, and loadState, which builds the scene for nSequence. Scene.m and Ctrl.s are shared
 * statics that point at this view and its current scene.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import velnerel.game.Taxi.GG.R;

/**
 *  @brief The game's view. Its frame loop runs on the main thread: every ~30 ms a pending scene
 *  switch is carried out, the scene and then the ctrls are drawn into the 800x480 buffer of G,
 *  and onDraw scales the buffer to the view. Touches are scaled to 800x480 and go to the ctrls
 *  first, then to the scene; draws and touches never overlap.
 */
public abstract class MainViewT extends View {
	/**
	 * The fixed logical size. hw and hh are its centre, computed once.
	 */
	public static int w = 800, h = 480, hw = w / 2, hh = h / 2;
	public static Handler mHandler;
	/**
	 *  @brief False only while a race runs, set by the scenes
	 */
	public static boolean bCanvasEnable = true;
	/**
	 *  @brief The scene that was current when the last nextScene was called
	 */
	public static int preScene;
	/**
	 * Volatile because setLoading may run on any thread while frame reads the flag on the main
	 * thread.
	 */
	static volatile boolean bLoading;

	public int cSequence, nSequence;
	public Scene scene;
	public Num[] number;
	/**
	 *  @brief The last move's delta in 800x480 space
	 */
	public POS dragPos = new POS();

	/**
	 * bNext is set by nextScene, and bLoad marks that the loading screen is up and the new scene
	 * is still to be built.
	 */
	boolean bNext, bLoad;
	G g;
	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	Rect dst = new Rect();
	int lastX, lastY;
	/**
	 * zoom is kept within [zoomMin, zoomMax]. Both bounds are 1 until setZoomVal runs, so a pinch
	 * changes nothing by default.
	 */
	float zoom = 1, zoomMin = 1, zoomMax = 1, pinchDist, pinchZoom;

	Runnable frame = new Runnable() {
		public void run() {
			frame();
			// The delay counts from the end of frame(), so a slow frame lengthens the period.
			mHandler.postDelayed(this, 30);
		}
	};

	public MainViewT(Context context, AttributeSet attrs) {
		super(context, attrs);
		closeCtrls(); // Scene.ctrl is static: a launch begins with none of the last launch's
		setFocusable(true);
		setFocusableInTouchMode(true);
		Gcanvas.setContext(context);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The initial scale comes from the display size. onSizeChanged replaces it with the view's
		// real size.
		Gcanvas.setScale(dm.widthPixels, dm.heightPixels);
		def.bKr = getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ko");
		def.lang = def.bKr ? "ko" : "en";
		Scene.m = this;
		// Built on the main looper, so its messages and posted runnables run between frames, never
		// during one.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 5 is the back key, 7 the title's leave button
				if (msg.what == 5 || msg.what == 7) {
					Scene.ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL, G.getString(R.string.var_exit)) {
						@Override
						public void ctrlEvent(int event, int value) {
							if (value == 1) ((Activity) MainViewT.this.getContext()).finish();
						}
					});
				}
			}
		};
		Sound.init(this);
		g = new G();
		// init runs before Ctrl.s is read, so ctrls see the scene that init created.
		init();
		Ctrl.s = scene;
	}

	public abstract void init();
	/**
	 *  @brief Sets scene to the scene nSequence names
	 */
	public abstract void loadState();
	public abstract void initTip();
	public abstract void drawTip(Gcanvas g);
	public abstract void drawLoadImage();

	/**
	 *  @brief The loading screen, shown for one frame before loadState builds the next scene
	 */
	public class LoadScene extends Scene {
		@Override
		public void touch(int type, int x, int y) {
		}

		@Override
		public void draw(G g) {
			g.resetClip();
			g.clearScreen(0);
			drawTip(g);
			drawLoadImage();
		}
	}

	/**
	 *  @brief Asks for scene n; the next frame closes the current one and shows the loading
	 *  screen, the one after builds scene n
	 */
	public static void nextScene(int n) {
		// Example: calling nextScene(3) from scene 1 sets preScene to 1. The next frame then shows
		// the loading screen, and the frame after that builds scene 3.
		preScene = Scene.m.cSequence;
		Scene.m.nSequence = n;
		Scene.m.bNext = true;
	}

	static void closeCtrls() {
		for (int i = 0; i < Scene.ctrl.size(); i++)
			Scene.ctrl.get(i).close();
		Scene.ctrl.clear();
	}

	void frame() {
		// First step of a switch: the old scene and every ctrl are closed, and LoadScene is
		// installed and drawn in this same frame.
		if (bNext) {
			bNext = false;
			scene.close();
			closeCtrls();
			initTip();
			scene = new LoadScene();
			bLoad = true;
		} else if (bLoad) {
			// the loading screen stays while the scene is built; it draws from the next frame
			bLoad = false;
			loadState();
			// Ctrl.s must follow the new scene, because ctrls read it.
			Ctrl.s = scene;
			return;
		}
		scene.draw(g);
		Scene.ctrlDraw(g);
		if (bLoading) {
			// busy mark: eight dots, one lit in turn
			g.resetClip();
			g.setColor(0xc0000000);
			g.fillRect(w - 70, 10, 60, 60);
			int f = Timer.getFrame(0, 7, 100);
			for (int i = 0; i < 8; i++) {
				g.setColor(i == f ? 0xffffa000 : 0xff606060);
				// i*45 places the eight dots 45 degrees apart around one centre.
				g.fillRect(w - 43 + MathEx.sin(i * 45) * 18 / 1024, 37 + MathEx.cos(i * 45) * 18 / 1024, 6, 6);
			}
			g.setColor(0xffffffff);
		}
		// onDraw then copies the finished buffer to the screen.
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestFocus();
		// The loop runs only while the view is attached. Detaching removes the pending frame, so
		// no frame runs afterwards.
		mHandler.post(frame);
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(frame);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int nw, int nh, int ow, int oh) {
		// The same scale converts touch coordinates into 800x480.
		Gcanvas.setScale(nw, nh);
	}

	@Override
	protected void onDraw(Canvas c) {
		dst.set(0, 0, getWidth(), getHeight());
		// A null source rectangle stretches the whole buffer, and the filter flag smooths the
		// scaling.
		c.drawBitmap(g.getBuffer(), null, dst, paint);
	}

	/**
	 *  @brief Actions 0 press, 1 release, 2 move at 800x480; two fingers pinch the zoom instead
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int act = e.getActionMasked();
		// Any event with two or more pointers returns here, so multi-touch never reaches ctrls or
		// scenes.
		if (e.getPointerCount() >= 2) {
			float d = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
			if (act == MotionEvent.ACTION_POINTER_DOWN) {
				pinchDist = d;
				pinchZoom = zoom;
			} else if (act == MotionEvent.ACTION_MOVE && pinchDist > 0) {
				// Example: a pinch that starts 200 px apart and reaches 300 px from zoom 1 gives
				// 1.5, clamped to zoomMax.
				zoom = Math.max(zoomMin, Math.min(zoomMax, pinchZoom * d / pinchDist));
			} else if (act == MotionEvent.ACTION_POINTER_UP) {
				// the finger that stays goes on dragging from where it is
				int k = e.getActionIndex() == 0 ? 1 : 0;
				lastX = (int) (e.getX(k) / Gcanvas.scaleW);
				lastY = (int) (e.getY(k) / Gcanvas.scaleH);
			}
			return true;
		}
		int x = (int) (e.getX() / Gcanvas.scaleW);
		int y = (int) (e.getY() / Gcanvas.scaleH);
		if (act == MotionEvent.ACTION_DOWN) {
			// A press zeroes the delta, so the first move measures from the press point.
			dragPos.x = 0;
			dragPos.y = 0;
		} else if (act == MotionEvent.ACTION_MOVE) {
			dragPos.x = x - lastX;
			dragPos.y = y - lastY;
		} else if (act != MotionEvent.ACTION_UP)
			return true;
		lastX = x;
		lastY = y;
		// When ctrlTouch returns true, the scene does not get the touch.
		if (!Scene.ctrlTouch(act, x, y)) scene.touch(act, x, y);
		return true;
	}

	public float getZoomVal() {
		return zoom;
	}

	/**
	 *  @brief The pinch range; the zoom is brought inside it
	 */
	public void setZoomVal(float min, float max) {
		zoomMin = min;
		zoomMax = max;
		zoom = Math.max(min, Math.min(max, zoom));
	}

	/**
	 *  @brief An OK popup with the text R.string.var<n>
	 */
	public void simplePopup(int n) {
		int id;
		switch (n) {
			case 3: id = R.string.var3; break;
			case 11: id = R.string.var11; break;
			case 12: id = R.string.var12; break;
			case 15: id = R.string.var15; break;
			case 16: id = R.string.var16; break;
			case 17: id = R.string.var17; break;
			// Any other n shows nothing.
			default: return;
		}
		Scene.ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(id)));
	}

	/**
	 *  @brief Adds v to the parent layout unless it is there already
	 */
	public void showView(final View v) {
		// Posted to the main thread, so this can be called from any thread. The parent must be a
		// ViewGroup.
		mHandler.post(new Runnable() {
			public void run() {
				if (v.getParent() == null) ((ViewGroup) getParent()).addView(v);
			}
		});
	}

	public void hideView(final View v) {
		mHandler.post(new Runnable() {
			public void run() {
				if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			}
		});
	}

	/**
	 *  @brief Shows or hides the busy mark; any thread
	 */
	public static void setLoading(boolean b) {
		bLoading = b;
	}

	/**
	 *  @brief The app's version name
	 */
	public static String getVersionName() {
		try {
			return Gcanvas.mC.getPackageManager().getPackageInfo(Gcanvas.mC.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
