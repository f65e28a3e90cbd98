package velnerel.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;

import host.Host;
import velnerel.game.Taxi.SceneTITLE;
import velnerel.game.Taxi.SceneTUTORIAL;
import velnerel.game.Taxi.GG.Taxi;

/** The engine's jobs: the frame loop and scene switch, touch dispatch, the back key, pinch, maths, GL draws. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** The title's Tutorial menu: the title and its ctrls go, a loading frame, then the tutorial. */
    @Test
    public void nextSceneShowsLoadingThenBuildsTheScene() {
        toTitle();
        assertFalse(Scene.ctrl.isEmpty());
        Host.tap(100, 50);
        assertTrue(Host.scene() instanceof MainViewT.LoadScene);
        assertTrue(Scene.ctrl.isEmpty());
        Host.waitMs(30);
        assertTrue(Host.scene() instanceof SceneTUTORIAL);
        assertSame(Host.scene(), Ctrl.s);
        assertEquals(0, MainViewT.preScene);
    }

    /** Touches reach the ctrls before the scene, and a popup keeps them from what lies under it. */
    @Test
    public void popupTakesTouchesBeforeTheScene() {
        toTitle();
        int n = Scene.ctrl.size();
        Host.tap(300, 50); // Free mode, locked while the tutorial is not passed
        assertEquals(n + 1, Scene.ctrl.size());
        assertTrue(Scene.ctrl.get(n) instanceof CtrlPopup);
        Host.tap(100, 50); // Tutorial, under no part of the popup, is not opened
        Host.waitMs(90);
        assertTrue(Host.scene() instanceof SceneTITLE);
        Host.tap(400, 333); // OK
        assertEquals(n, Scene.ctrl.size());
    }

    /** The back key asks whether to leave: Cancel stays, OK finishes the Activity. */
    @Test
    public void backKeyAsksAndOkLeaves() {
        Taxi a = toTitle();
        int n = Scene.ctrl.size();
        Host.back();
        assertEquals(n + 1, Scene.ctrl.size());
        Host.tap(245, 333); // Cancel
        assertEquals(n, Scene.ctrl.size());
        assertFalse(a.isFinishing());
        Host.back();
        Host.tap(553, 333); // OK
        assertTrue(a.isFinishing());
    }

    /** Two fingers zoom within the range the scene set; one finger's move is dragPos. */
    @Test
    public void pinchZoomsWithinRangeAndDragMoves() {
        toTitle();
        MainViewT v = Host.view();
        v.setZoomVal(0.8f, 2.2f);
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 380, 420);
        pinch(MotionEvent.ACTION_MOVE, 200, 600);
        assertEquals(2.2f, v.getZoomVal(), 0.001f);
        pinch(MotionEvent.ACTION_MOVE, 395, 405);
        assertEquals(0.8f, v.getZoomVal(), 0.001f);
        Host.press(500, 300);
        Host.move(510, 295);
        assertEquals(10, v.dragPos.x);
        assertEquals(-5, v.dragPos.y);
        Host.release(510, 295);
    }

    /** Heading d moves along (sin d, cos d), clockwise from up, as the car and the arrow rely on. */
    @Test
    public void mathAnglesRunClockwiseFromUp() {
        assertEquals(-1024, MathEx.cos(0));
        assertEquals(1024, MathEx.sin(90));
        assertEquals(0, MathEx.getAngle(0, -5));
        assertEquals(90, MathEx.getAngle(5, 0));
        assertEquals(180, MathEx.getAngle(0, 5));
        assertEquals(270, MathEx.getAngle(-5, 0));
        for (int d = 0; d < 360; d += 45) assertEquals(d, MathEx.getAngle(MathEx.sin(d), MathEx.cos(d)));
        assertEquals(0, MathEx.rand(0, -1)); // no zone open yet
        assertEquals(50000, MathEx.getLength(30000, 40000));
    }

    /** A GL draw keeps to the clip and the paint's alpha, like the canvas draw. */
    @Test
    public void glDrawHonoursClipAndAlpha() {
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xffff0000);
        Image i = G.addTexture(b);
        b.recycle();
        G g = new G();
        g.clearScreen(0);
        g.setClip(0, 0, 10, 480);
        g.setAlpha(128);
        g.drawImageGL(i, 0f, 0f, 0);
        assertEquals(0xff800000, g.getBuffer().getPixel(5, 5));
        assertEquals(0xff000000, g.getBuffer().getPixel(15, 5));
        G.recycle((Bitmap[]) null); // ScenePLAY closes with no world map loaded
    }

    /**
     * A chunk archive that is missing stays unopened when asked again; a chunk comes whole from a
     * stream that skips and reads only a few bytes at a time.
     */
    @Test
    public void chunkArchiveOpensOnlyWhatIsThereAndReadsChunksWhole() {
        toTitle();
        MSR m = new MSR();
        assertFalse(m.open("mmr/none"));
        assertFalse(m.open("mmr/none"));
        m.is = new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }

            public long skip(long n) {
                return super.skip(Math.min(n, 3));
            }
        };
        m.offset = new int[] {0, 4, 10};
        m.nSize = 3;
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10}, m.loadData(1));
    }

    /** A music track that the player cannot open leaves the music off, and the game goes on. */
    @Test
    public void musicThatCannotOpenIsSkipped() {
        toTitle();
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        Sound.playbg(2);
        assertNull(Sound.bgm);
        Host.waitMs(60);
    }

    static Taxi toTitle() {
        Taxi a = Host.start();
        for (int i = 0; i < 200 && !(Host.scene() instanceof SceneTITLE); i++) Host.waitMs(30);
        Host.waitMs(1000);
        return a;
    }

    static void pinch(int action, int x0, int x1) {
        MainViewT v = Host.view();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int k = 0; k < 2; k++) {
            pp[k] = new MotionEvent.PointerProperties();
            pp[k].id = k;
            pc[k] = new MotionEvent.PointerCoords();
            pc[k].x = (k == 0 ? x0 : x1) * v.getWidth() / 800f;
            pc[k].y = 240 * v.getHeight() / 480f;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
