/*
 * Tests the engine in velnerel.lib from inside its package, so package-private fields such as
 * MainViewT.preScene, Sound.bgm, MSR's table and CtrlTextBox's lines can be set or read directly.
 * Some tests run the whole app through Host to the title screen and then tap, press or pinch.
 * Others build a G, a control or an archive reader alone, with no Activity, and check the result
 * by pixel in G's buffer or by field values. Touch points are given on the 800 by 480 layout, and
 * pinch scales them to the view's real size.
 */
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;

import host.Host;
import velnerel.game.Taxi.SceneTITLE;
import velnerel.game.Taxi.SceneTUTORIAL;
import velnerel.game.Taxi.GG.Taxi;

/** The engine's jobs: the frame loop and scene switch, touch dispatch, the back key, pinch, maths, draws, controls. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** The title's Tutorial menu: the title and its ctrls go, a loading frame, then the tutorial. */
    @Test
    public void nextSceneShowsLoadingThenBuildsTheScene() {
        toTitle();
        assertFalse(Scene.ctrl.isEmpty());
        Host.tap(100, 50);
        // The switch starts within the tap itself: the old scene's controls are already cleared
        // and a loading scene is showing.
        assertTrue(Host.scene() instanceof MainViewT.LoadScene);
        assertTrue(Scene.ctrl.isEmpty());
        // One 30 ms frame is enough for the loading scene to build the tutorial.
        Host.waitMs(30);
        assertTrue(Host.scene() instanceof SceneTUTORIAL);
        // Ctrl.s, the scene that controls refer to, is moved to the new scene.
        assertSame(Host.scene(), Ctrl.s);
        assertEquals(0, MainViewT.preScene);
    }

    /** Touches reach the ctrls before the scene, and a popup keeps them from what lies under it. */
    @Test
    public void popupTakesTouchesBeforeTheScene() {
        toTitle();
        int n = Scene.ctrl.size();
        Host.tap(300, 50); // Free mode, locked while the tutorial is not passed
        // The locked entry answers with a popup pushed on top of the title's controls.
        assertEquals(n + 1, Scene.ctrl.size());
        assertTrue(Scene.ctrl.get(n) instanceof CtrlPopup);
        // The tap at (100,50) lies outside the popup's box but is still swallowed, so a popup
        // takes every touch, not only those inside it.
        Host.tap(100, 50); // Tutorial, under no part of the popup, is not opened
        // 90 ms is three frames, more than the one frame a scene switch needs, so a leaked tap
        // would show up as a changed scene.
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
        // The back key pushes the same kind of question popup that taps close: x=245 is Cancel and
        // x=553 is OK on row 333.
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
        // The zoom is kept between 0.8 and 2.2 from here on.
        v.setZoomVal(0.8f, 2.2f);
        // ACTION_POINTER_DOWN with index 1 shifted into the action bits: the second finger goes
        // down while the first is held, the two 40 px apart.
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 380, 420);
        // Spreading the fingers to 400 px apart asks far beyond 2.2, so the zoom ends clamped at
        // the upper bound.
        pinch(MotionEvent.ACTION_MOVE, 200, 600);
        assertEquals(2.2f, v.getZoomVal(), 0.001f);
        // Closing them to 10 px apart clamps the zoom at the lower bound, 0.8.
        pinch(MotionEvent.ACTION_MOVE, 395, 405);
        assertEquals(0.8f, v.getZoomVal(), 0.001f);
        Host.press(500, 300);
        Host.move(510, 295);
        // dragPos is the offset from the press point: 510 - 500 = 10 and 295 - 300 = -5.
        assertEquals(10, v.dragPos.x);
        assertEquals(-5, v.dragPos.y);
        // The release leaves no finger down for anything run after this test.
        Host.release(510, 295);
    }

    /** Heading d moves along (sin d, cos d), clockwise from up, as the car and the arrow rely on. */
    @Test
    public void mathAnglesRunClockwiseFromUp() {
        // The tables are fixed point with 1024 as one, and y grows downward. So up, heading 0, has
        // cos = -1024, and heading 90 points right with sin = 1024.
        assertEquals(-1024, MathEx.cos(0));
        assertEquals(1024, MathEx.sin(90));
        assertEquals(0, MathEx.getAngle(0, -5));
        assertEquals(90, MathEx.getAngle(5, 0));
        assertEquals(180, MathEx.getAngle(0, 5));
        assertEquals(270, MathEx.getAngle(-5, 0));
        // Feeding sin and cos back into getAngle every 45 degrees proves the two conventions
        // agree.
        for (int d = 0; d < 360; d += 45) assertEquals(d, MathEx.getAngle(MathEx.sin(d), MathEx.cos(d)));
        // An empty range (max below min) gives 0 rather than throwing.
        assertEquals(0, MathEx.rand(0, -1)); // no zone open yet
        // This is a 3-4-5 triangle. The squares sum to 2.5e9, past int's maximum of about 2.147e9,
        // so the 50000 comes out only if getLength avoids that overflow.
        assertEquals(50000, MathEx.getLength(30000, 40000));
    }

    /** A GL draw keeps to the clip and the paint's alpha, like the canvas draw. */
    @Test
    public void glDrawHonoursClipAndAlpha() {
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xffff0000);
        Image i = G.addTexture(b);
        // The bitmap is recycled before the draw, so the texture must hold pixels of its own.
        b.recycle();
        G g = new G();
        g.clearScreen(0);
        // The clip is 10 px wide, so of the 20 px image only x 0 to 9 may be drawn. Pixel x=15
        // must stay black.
        g.setClip(0, 0, 10, 480);
        g.setAlpha(128);
        g.drawImageGL(i, 0f, 0f, 0);
        // Red 255 at alpha 128 over black gives 255 * 128 / 255 = 128, so the pixel is 0xff800000.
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
        // This stream hands over at most 3 bytes per read and skips at most 3 per skip, so
        // loadData must loop on both to return a whole chunk.
        m.is = new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }

            public long skip(long n) {
                return super.skip(Math.min(n, 3));
            }
        };
        // Chunk i runs from offset[i] to offset[i+1]. Chunk 1 is bytes 4 to 10, six bytes (5 to
        // 10): the reader must skip 4 (3 + 1) and read 6 (3 + 3).
        m.offset = new int[] {0, 4, 10};
        m.nSize = 3;
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10}, m.loadData(1));
    }

    /** A music track that the player cannot open leaves the music off, and the game goes on. */
    @Test
    public void musicThatCannotOpenIsSkipped() {
        toTitle();
        // With no media info for any source, the shadow player treats every data source as
        // unknown, so opening fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        Sound.playbg(2);
        assertNull(Sound.bgm);
        // Two frames then run with no player, showing the frame loop survives it.
        Host.waitMs(60);
    }

    /** A straight swipe up scrolls a text box to its last line, as far with setString as when built with the text. */
    @Test
    public void textBoxSwipesUpToItsLastLine() {
        String str = "";
        // About 400 characters of words, far more lines than a 100 px high box shows.
        for (int i = 0; i < 60; i++) str += "word" + i + " ";
        CtrlTextBox a = new CtrlTextBox(0, 0, 200, 100, str);
        CtrlTextBox b = new CtrlTextBox(0, 0, 200, 100, null);
        // A box built empty and filled afterwards must wrap to the same lines as one built with
        // the text.
        b.setString(str);
        assertArrayEquals(a.text, b.text);
        G g = new G();
        for (CtrlTextBox t : new CtrlTextBox[] {a, b}) {
            for (int k = 0; k < 10; k++) {
                // Point codes as used here are 0 press, 2 move and 1 release. Each swipe drags
                // from y=90 up to 10 in 10 px steps, and ten swipes push as far as the box allows.
                t.point(0, 50, 90);
                for (int y = 80; y >= 10; y -= 10) t.point(2, 50, y);
                t.point(1, 50, 10);
            }
            // Sixty frames let the scroll settle before its position is read.
            for (int f = 0; f < 60; f++) t.draw(g);
            // Lines are 21 px apart and about 18 px tall, and the scroll bar's focus is the
            // offset, so the last line's bottom must fall inside the 100 px box. With 20 lines
            // that means 399 + focus + 18 <= 100, so focus <= -317.
            assertTrue((t.len - 1) * 21 + t.scrollBar.getFocus() + 18 <= 100);
        }
    }

    /** A bar dragged to its end is drawn at the end of its track; setRect moves a bar to its new place. */
    @Test
    public void scrollBarDrawsOnItsTrack() {
        G g = new G();
        g.clearScreen(0);
        CtrlScrollBar h = new CtrlScrollBar(0, 100, 200, 800, false);
        // Four full drags from x=10 to x=190 (press, move, move, release) carry the bar to the end
        // of its track, whatever one drag's travel is.
        for (int k = 0; k < 4; k++) {
            h.point(0, 10, 100);
            h.point(2, 10, 100);
            h.point(2, 190, 100);
            h.point(1, 190, 100);
        }
        h.draw(g);
        // A lit pixel near the right end of the track, at x=190, shows the bar was drawn there.
        assertTrue((g.getBuffer().getPixel(190, 106) & 0xffffff) != 0);
        CtrlScrollBar v = new CtrlScrollBar(300, 0, 100, 400, true);
        v.setRect(300, 200, 100);
        // After setRect, pixel (306,210) lies just inside the bar's new start at y=200, so it can
        // be lit only if the bar moved.
        v.draw(g);
        assertTrue((g.getBuffer().getPixel(306, 210) & 0xffffff) != 0);
    }

    /** A window shows the part of the bitmap at its source offset; the blur's copies lie 2 px about the image. */
    @Test
    public void windowAndBlurDrawWhereAsked() {
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xffff0000);
        // The top half stays red and the bottom half turns green.
        for (int y = 10; y < 20; y++) for (int x = 0; x < 20; x++) b.setPixel(x, y, 0xff00ff00);
        G g = new G();
        g.clearScreen(0);
        g.drawImageAlpha(100, 100, 20, 10, b, 0, 10, 255);
        // Source offset (0,10) with size 20 by 10 takes only the green half, so the point 5 px
        // into the window is green.
        assertEquals(0xff00ff00, g.getBuffer().getPixel(105, 105));
        Bitmap dot = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        // A single white dot in an otherwise black frame.
        dot.setPixel(400, 240, 0xffffffff);
        g.clearScreen(0);
        g.blurScreen(dot);
        // One of the blur's copies lies 2 px below the dot, so (400,242) is white. Point (490,242)
        // is far from every copy and stays black.
        assertEquals(0xffffffff, g.getBuffer().getPixel(400, 242));
        assertEquals(0xff000000, g.getBuffer().getPixel(490, 242));
    }

    /** Wrapped text breaks at a newline with no blank line after it, in both wrappers. */
    @Test
    public void wrapHasNoBlankLineAfterNewline() {
        // "First Drive" fits within width 400, so the newline is the only break. No empty line may
        // appear between the two parts.
        assertArrayEquals(new String[] {"First Drive", "Lesson"}, G.getMultiString("First Drive\nLesson", 400, 18));
        assertArrayEquals(new String[] {"First Drive", "Lesson"}, new G().getMultiString("First Drive\nLesson", 400));
    }

    /** The digits of a number drawn with alpha stand side by side. */
    @Test
    public void alphaNumberDigitsStandApart() {
        // This test starts no Activity, so Gcanvas is given the application context before Num is
        // built.
        Gcanvas.setContext(RuntimeEnvironment.getApplication());
        Num n = new Num("s", 0);
        G g = new G();
        int[] lit = new int[2];
        for (int k = 0; k < 2; k++) {
            g.clearScreen(0);
            n.drawNumberAlpha(255, g, k == 0 ? 1 : 11, 100, 100);
            for (int x = 0; x < 800; x++)
                for (int y = 90; y < 130; y++)
                    if ((g.getBuffer().getPixel(x, y) & 0xffffff) != 0) { lit[k]++; break; }
        }
        // 1 has one digit and 11 has two. Digits drawn side by side light twice the columns, while
        // digits drawn over each other would light the same number.
        assertEquals(2 * lit[0], lit[1]);
    }

    /** A scroll menu's selection leaves a disabled button, and lands on none. */
    @Test
    public void scrollMenuSelectionLeavesDisabledButton() {
        CtrlScrollMenu m = new CtrlScrollMenu(0, 0, 800, 100, 3, false);
        m.getButton(0).bDisable = true;
        // With both neighbours disabled, setSelect(2) must leave the selection on button 1.
        m.getButton(2).bDisable = true;
        m.setSelect(1);
        assertEquals(1, m.select);
        m.setSelect(2);
        assertEquals(1, m.select);
    }

    /**
     * Same start as TitleTest.toTitle: up to 6 s for the logo, then 1 s for the title's controls.
     */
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
            // Converts the 800 by 480 layout to the view's pixels, with both fingers on the middle
            // row, y=240.
            pc[k].x = (k == 0 ? x0 : x1) * v.getWidth() / 800f;
            pc[k].y = 240 * v.getHeight() / 480f;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers, with zero meta and button state, precision 1 on both axes, and device,
        // edge flags, source and flags all 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to MotionEvent's pool once the view has handled it.
        e.recycle();
    }
}
