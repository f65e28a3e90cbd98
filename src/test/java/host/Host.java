package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import stub.GameServer;
import velnerel.game.Taxi.GG.Taxi;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;

/** The host's part: starts the game under Robolectric and drives it as a user would. */
public class Host {
    public static GameServer server;
    public static ActivityController<Taxi> controller;
    static final int FRAME = 30;

    /** Starts the server stand-in and the launcher Activity, and runs the first frame. */
    public static Taxi start() {
        if (server == null) {
            server = new GameServer();
            System.setProperty("velnerel.server", "127.0.0.1:" + server.start());
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        controller = Robolectric.buildActivity(Taxi.class).setup();
        waitMs(FRAME);
        return controller.get();
    }

    /** Finishes the Activity, as closing the game does. */
    public static void stop() {
        controller.pause().stop().destroy();
    }

    public static MainViewT view() {
        return Scene.m;
    }

    public static Scene scene() {
        return Scene.m.scene;
    }

    /** Lets ms of game time pass, a frame at a time. */
    public static void waitMs(int ms) {
        for (int t = 0; t < ms; t += FRAME) {
            ShadowLooper.idleMainLooper(Math.min(FRAME, ms - t), java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(1); // lets the network threads and the server stand-in answer in real time
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void touch(int action, int x, int y) {
        MainViewT v = view();
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action,
                x * v.getWidth() / 800f, y * v.getHeight() / 480f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        waitMs(FRAME);
    }

    public static void press(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
    }

    public static void move(int x, int y) {
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    public static void release(int x, int y) {
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public static void tap(int x, int y) {
        press(x, y);
        release(x, y);
    }

    public static void back() {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitMs(FRAME);
    }

    /** Saves the screen as target/play/NAME.png. */
    public static void shot(String name) throws Exception {
        MainViewT v = view();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/play/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
