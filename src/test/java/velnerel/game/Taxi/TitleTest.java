/*
 * Drives the Taxi app as a user would, through Host under Robolectric. Host.start launches the
 * activity, waitMs lets frames run, and tap sends touches at screen points on an 800 by 480
 * layout. Results are read from shared static state: Scene.ctrl is the stack of on-screen
 * controls, with popups pushed last. SaveData holds the options and login flag, and Sound's
 * private static player is reached by reflection. Every test but the first calls toTitle before
 * tapping, because the title's menus exist only once its bars have finished sliding in.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import host.Host;
import velnerel.game.Taxi.GG.R;
import velnerel.game.Taxi.GG.Taxi;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.WebDialog;

/** The start, the title's menus, options and the login panel, tried as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {

    /** Logo, then the title: its bars slide in before the menus answer, and the title music plays. */
    @Test
    public void startRunsLogoThenTitleWithMusic() throws Exception {
        // Sound's player is static and outlives a test, so without this stop the assertNull after
        // Host.start would fail whenever another test ran first.
        if (bgm() != null) Sound.stopbg(); // an earlier test's title music
        Host.start();
        assertTrue(Host.scene() instanceof SceneLOGO);
        assertNull(bgm());
        // Two seconds in, the logo is still up. The loop below then polls in 30 ms steps for at
        // most 3 s, so a logo that never ends fails the next assert rather than hanging.
        Host.waitMs(2000);
        assertTrue(Host.scene() instanceof SceneLOGO);
        for (int i = 0; i < 100 && !(Host.scene() instanceof SceneTITLE); i++) Host.waitMs(30);
        assertTrue(Host.scene() instanceof SceneTITLE);
        assertTrue(Scene.ctrl.isEmpty()); // still sliding in
        Host.waitMs(1000);
        // One second after the title appears, its two controls are in place, with the menu at the
        // bottom of the stack.
        assertEquals(2, Scene.ctrl.size());
        assertTrue(Scene.ctrl.get(0) instanceof CtrlMenu);
        assertTrue(bgm().isPlaying());
        assertEquals(0, Sound.ridBg);
    }

    /** Time attack and Garage are locked at progress 0; Tutorial opens scene 9. */
    @Test
    public void topMenuLocksAllButTutorial() throws Exception {
        toTitle();
        // Row y=50 holds the top menu, where x=500 and x=700 are the two locked entries. Each tap
        // pushes a var3 popup, and (400,333) is its OK. The size going back to 2 shows that OK
        // removed the popup.
        for (int x : new int[] {500, 700}) {
            Host.tap(x, 50);
            assertPopup(R.string.var3);
            Host.tap(400, 333);
            assertEquals(2, Scene.ctrl.size());
        }
        Host.tap(100, 50);
        // The 300 ms covers the loading frame that comes before the tutorial scene is built.
        Host.waitMs(300);
        assertTrue(Host.scene() instanceof SceneTUTORIAL);
    }

    /** Help opens the help page, Options its panel, and the third button asks before leaving. */
    @Test
    public void bottomBarHelpOptionsExit() throws Exception {
        Taxi a = toTitle();
        // Help is not a control but a separate Activity started by Intent. The shadow records that
        // Intent, and building WebDialog from it with setup() runs its lifecycle, so its WebView
        // has loaded a page that can be read back.
        Host.tap(83, 440);
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(WebDialog.class.getName(), in.getComponent().getClassName());
        WebDialog d = Robolectric.buildActivity(WebDialog.class, in).setup().get();
        WebView w = d.findViewById(R.id.webPopup);
        assertEquals("http://www.help.example/smart_phone/taxi_help_en.mana", shadowOf(w).getLastLoadedUrl());

        // The options panel is pushed above the two title controls, at index 2.
        Host.tap(198, 440);
        assertTrue(Scene.ctrl.get(2) instanceof CtrlOption);
        Host.tap(650, 440); // outside the panel closes it
        assertEquals(2, Scene.ctrl.size());

        Host.tap(313, 440);
        assertPopup(R.string.var_exit);
        // On the exit popup, x=553 is OK (x=245 is Cancel, as EngineTest shows). isFinishing turns
        // true once the Activity has called finish.
        Host.tap(553, 333);
        assertTrue(a.isFinishing());
    }

    /** Each option's buttons set its value; sound off stops the music when the panel closes. */
    @Test
    public void optionsSetValuesAndSoundOffStopsMusic() throws Exception {
        toTitle();
        Host.tap(198, 440);
        // In each option row, x=467 is the first choice and x=527 the second. The rows at y=140,
        // 213 and 293 are sound, control and auto-accelerate.
        Host.tap(527, 140); // sound OFF
        Host.tap(527, 213); // control: pad
        Host.tap(527, 293); // auto-accelerate OFF
        assertFalse(SaveData.bSnd);
        assertEquals(1, SaveData.bControlType);
        assertFalse(SaveData.bAutoAccel);
        // The values change at once, but the music keeps playing until the panel closes.
        assertTrue(bgm().isPlaying());
        Host.tap(650, 440);
        // Closing with sound off leaves no player at all, not just a paused one.
        assertNull(bgm());
        Host.tap(198, 440);
        Host.tap(467, 140); // sound ON again
        // The first column restores each row, and control type 0 is that row's first choice.
        Host.tap(467, 213);
        Host.tap(467, 293);
        assertTrue(SaveData.bSnd);
        assertEquals(0, SaveData.bControlType);
        assertTrue(SaveData.bAutoAccel);
    }

    /** The login line opens registration; a too short id and a forbidden character are refused. */
    @Test
    public void loginLineOpensRegistrationThatChecksTheId() throws Exception {
        toTitle();
        // Tapping at (650,150) opens the registration panel, pushed at index 2.
        Host.tap(650, 150);
        assertTrue(Scene.ctrl.get(2) instanceof CtrlNetwork);
        Host.tap(710, 80); // OK with no id
        // The refusal popup appears only after a frame has run, so each check waits 30 ms before
        // reading the stack.
        Host.waitMs(30);
        assertPopup(R.string.var16);
        Host.tap(400, 333);
        Host.tap(280, 85); // the id box
        // This id draws var17 rather than var16, so the tap at (280,85) must have given focus to
        // the id box that Host.editText returns.
        Host.editText().setText("ab/c");
        Host.tap(710, 80);
        Host.waitMs(30);
        assertPopup(R.string.var17);
        Host.tap(400, 333);
        Host.tap(710, 135); // Close
        Host.waitMs(30);
        assertEquals(2, Scene.ctrl.size());
        // Neither attempt got through, so Close leaves the login flag unset.
        assertFalse(SaveData.bLogin);
    }

    /**
     * Waits up to 200 by 30 ms = 6 s for the logo to end, then 1 s more so the bars finish sliding
     * and both title controls answer taps. Right after the title appears, Scene.ctrl is still
     * empty.
     */
    static Taxi toTitle() {
        Taxi a = Host.start();
        for (int i = 0; i < 200 && !(Host.scene() instanceof SceneTITLE); i++) Host.waitMs(30);
        Host.waitMs(1000);
        return a;
    }

    /** Asserts that the top ctrl is a popup showing the string id (its wrapped lines joined). */
    static void assertPopup(int id) throws Exception {
        // A popup is always pushed last, so it is the top of the stack.
        Object p = Scene.ctrl.get(Scene.ctrl.size() - 1);
        assertTrue(p instanceof CtrlPopup);
        Field f = CtrlPopup.class.getDeclaredField("textStr");
        f.setAccessible(true);
        StringBuilder s = new StringBuilder();
        // Slots of textStr past the last wrapped line are null and are skipped.
        for (String l : (String[]) f.get(p)) if (l != null) s.append(l);
        // Whitespace is stripped on both sides because wrapping drops the spaces at its breaks.
        // For example, "Not yet open" wrapped into "Not yet" and "open" joins to "Not yetopen";
        // both sides then compare as "Notyetopen".
        assertEquals(G.getString(id).replaceAll("\\s", ""), s.toString().replaceAll("\\s", ""));
    }

    /**
     * The field is private and static, hence reflection and get(null). Null means no music player
     * exists.
     */
    static MediaPlayer bgm() throws Exception {
        Field f = Sound.class.getDeclaredField("bgm");
        f.setAccessible(true);
        return (MediaPlayer) f.get(null);
    }
}
