/*
 * Test-side driver that starts the game Activity under Robolectric and feeds it time, touches,
 * keys and text, all through static state and calls. Time passes only through waitMs, which idles
 * the main looper in 30 ms steps, and every input helper ends by waiting one frame. An Activity
 * that the game launches is held in top and receives input and screenshots until it finishes.
 * follow must be called after each action so that launches and closings take effect.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import stub.GameServer;
import velnerel.game.Taxi.GG.R;
import velnerel.game.Taxi.GG.Taxi;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;

/** The host's part: starts the game under Robolectric and drives it as a user would. */
public class Host {
    /**
     * Created once and kept across start calls, so restart reuses the same server and its port.
     */
    public static GameServer server;
    public static ActivityController<Taxi> controller;
    /** An Activity that the game started, while it is on top of the game */
    static ActivityController<? extends Activity> top;
    /**
     * Milliseconds of game time per step, and also the pause after every input.
     */
    static final int FRAME = 30;
    /** Whether game time passes in real time, as on a phone, so that the server's answers come in time */
    public static boolean realTime;

    /** Starts the server stand-in and the launcher Activity, and runs the first frame. */
    public static Taxi start() {
        if (server == null) {
            server = new GameServer();
            // The port comes from server.start() and is published as the system property
            // velnerel.server before the launcher is built.
            System.setProperty("velnerel.server", "127.0.0.1:" + server.start());
        }
        // Every media source reports an hour-long duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        controller = Robolectric.buildActivity(Taxi.class).setup();
        waitMs(FRAME);
        return controller.get();
    }

    /** Finishes the Activity, as closing the game does. */
    public static void stop() {
        controller.pause().stop().destroy();
    }

    /** The app is closed as a user closes it, if it is still open, and launched again; its files stay. */
    public static void restart() {
        if (top != null) top.pause().stop().destroy();
        top = null;
        // A game that already closed itself is not stopped a second time.
        if (!controller.get().isDestroyed()) stop();
        start();
    }

    /**
     * Does what Android does after the app asked for it: an Activity that finished is ended (the
     * game is back when it was one that the game started), and an Activity that the game started
     * runs on top of it. Prints what happened.
     */
    public static void follow() throws Exception {
        // This follows the lifecycle order for returning to the game: the top pauses, then the
        // game restarts and resumes, and only then is the top stopped and destroyed.
        if (top != null && top.get().isFinishing()) {
            top.pause();
            controller.restart().resume();
            top.stop().destroy();
            System.out.println("[host] " + top.get().getClass().getName() + " closed");
            top = null;
        }
        if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
            stop();
            System.out.println("[host] the app closed");
        }
        // getNextStartedActivity removes the Intent from the queue, so each call of follow starts
        // at most one Activity.
        Intent in = shadowOf(controller.get()).getNextStartedActivity();
        if (in != null) {
            // The game pauses before the new Activity is set up and stops after it, as when one
            // Activity covers another.
            controller.pause();
            top = Robolectric.buildActivity(Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class), in).setup();
            controller.stop();
            // This is null for an Activity without that view, and then no URL is printed.
            WebView w = top.get().findViewById(R.id.webPopup);
            System.out.println("[host] " + in.getComponent().getClassName() + " started"
                    + (w == null ? "" : ", its WebView loaded " + shadowOf(w).getLastLoadedUrl()));
        }
    }

    public static MainViewT view() {
        return Scene.m;
    }

    public static Scene scene() {
        return Scene.m.scene;
    }

    /** What the user sees and touches: the game, or the Activity it started on top of it. */
    static View screen() {
        return (top != null ? top : controller).get().getWindow().getDecorView();
    }

    /** Lets ms of game time pass, a frame at a time. */
    public static void waitMs(int ms) {
        for (int t = 0; t < ms; t += FRAME) {
            // The last step may be short: waitMs(100) idles 30, 30, 30 and then 10 ms.
            ShadowLooper.idleMainLooper(Math.min(FRAME, ms - t), java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(realTime ? FRAME : 1); // lets the network threads and the server stand-in answer
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs whatever is due now, including tasks posted during the last step; when ms is 0 this
        // is the whole wait.
        ShadowLooper.idleMainLooper();
    }

    /** One finger at each of x, all at height y, in the game's 800x480 space. */
    static void touch(int action, int y, float... x) {
        View v = screen();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[x.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[x.length];
        for (int i = 0; i < x.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            // Scales from 800x480 to the real view: on a 1600-wide view, x=400 becomes 800.
            pc[i].x = x[i] * v.getWidth() / 800f;
            pc[i].y = y * v.getHeight() / 480f;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        waitMs(FRAME);
    }

    public static void press(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, y, x);
    }

    public static void move(int x, int y) {
        touch(MotionEvent.ACTION_MOVE, y, x);
    }

    public static void release(int x, int y) {
        touch(MotionEvent.ACTION_UP, y, x);
    }

    public static void tap(int x, int y) {
        press(x, y);
        release(x, y);
    }

    /** Two fingers about the screen's centre move from d0 px apart to d1 px apart, in steps, and are lifted. */
    public static void pinch(float d0, float d1) {
        // Pointer index 1 is shifted into the action bits, so POINTER_DOWN and POINTER_UP name the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // For pinch(100, 200), the first finger lands at x=350 and the second at 450. Ten moves
        // then widen the gap to 200, ending at 300 and 500.
        touch(MotionEvent.ACTION_DOWN, 240, 400 - d0 / 2);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 240, 400 - d0 / 2, 400 + d0 / 2);
        for (int i = 1; i <= 10; i++) {
            float d = d0 + (d1 - d0) * i / 10;
            touch(MotionEvent.ACTION_MOVE, 240, 400 - d / 2, 400 + d / 2);
        }
        touch(MotionEvent.ACTION_POINTER_UP | second, 240, 400 - d1 / 2, 400 + d1 / 2);
        touch(MotionEvent.ACTION_UP, 240, 400 - d1 / 2);
    }

    /** The text field that the game lays over its screen. */
    public static EditText editText() {
        // Searches the game view's siblings in its parent and throws when no EditText is among
        // them.
        ViewGroup p = (ViewGroup) view().getParent();
        for (int i = 0; i < p.getChildCount(); i++)
            if (p.getChildAt(i) instanceof EditText) return (EditText) p.getChildAt(i);
        throw new IllegalStateException("no text field shown");
    }

    /** Puts text into the text field as the soft keyboard does. */
    public static void type(String text) {
        // Commits through the field's own input connection; cursor position 1 leaves the cursor
        // after the text.
        editText().onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        waitMs(FRAME);
    }

    public static void back() {
        Activity a = (top != null ? top : controller).get();
        // A full press, down then up, goes to the front Activity, which is the one started on top
        // when there is one.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitMs(FRAME);
    }

    /** Saves the screen as target/play/NAME.png. */
    public static void shot(String name) throws Exception {
        View v = screen();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // The view draws itself into a bitmap of its own size; PNG ignores the quality of 100.
        v.draw(new Canvas(b));
        File f = new File("target/play/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
