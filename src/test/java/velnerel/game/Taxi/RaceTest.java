/*
 * Drives the taxi game's tutorial missions and time attack through taps, with Robolectric standing
 * in for the device, and checks what each run leaves in the static game state and the saves. Every
 * test first calls title() to launch at a chosen progress. It then opens a mode with mission() or
 * timeAttack(), and drive() steers the car by reading VeTaxi's cell and heading every 30 ms of
 * game time. Results are read from the static fields of SaveData, Map and Lap, which persist
 * between tests. That is why title() resets the ones that matter before each launch.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlTextBox;
import velnerel.lib.FileIO;
import velnerel.lib.Scene;

/** Tutorial missions and time attack (tulist0-2, talist0-1): the lists, the race and its rules. */
@RunWith(RobolectricTestRunner.class)
public class RaceTest {
    /**
     * Screen points shared by the tests: GO is the accelerator tapped by drive() and the drift
     * test, and START starts the chosen track on both the tutorial and the time attack menus.
     */
    static final int GO_X = 760, GO_Y = 400, START_X = 479, START_Y = 300;

    /** Starts the game with sound off (its music loops under the host) at this progress, on the title. */
    static void title(int progress) {
        Host.start();
        SaveData.bSnd = false;
        SaveData.medalPrice = 0;    // statics outlive the Activity between tests
        SaveData.progress = progress;
        // The reset values go into the save before anything waits, so this launch works from them
        // and not from what the previous test stored.
        SaveData.saveUserData();
        // Game time for the title to finish appearing; every helper below assumes the title is the
        // current scene.
        Host.waitMs(5000);
    }

    static ScenePLAY play() {
        return (ScenePLAY) Host.scene();
    }

    /**
     * Valid only while a ScenePLAY is current and its map is a Lap; on any other scene the casts
     * throw ClassCastException.
     */
    static Lap lap() {
        return (Lap) play().map;
    }

    /** Opens the tutorial on catalogue c, record n, declines the id offer and starts the mission. */
    static void mission(int c, int n) {
        // The selection statics are set before the menu opens, so the tutorial comes up on that
        // catalogue and record without tapping through tabs or cards.
        SaveData.selCtlg = c;
        SaveData.selMenu = n;
        Host.tap(100, 50);
        Host.waitMs(1000);
        Host.tap(245, 334);
        Host.tap(START_X, START_Y);
        // Long enough for the start countdown to finish, so a caller can drive as soon as this
        // returns.
        Host.waitMs(4500);
    }

    /** Opens time attack and starts the first track of the tab; the countdown runs out. */
    static void timeAttack() {
        Host.tap(500, 50);
        Host.waitMs(1000);
        Host.tap(START_X, START_Y);
        Host.waitMs(4500);
    }

    /** The heading each part of the 16x12 ring wants, driven clockwise from the start line. */
    static int ring(int sx, int sy) {
        // The four checks run in order and the first match wins: sx=5, sy=1 gives 2; sx=12, sy=5
        // gives 4; sx=5, sy=10 gives 6; sx=1, sy=5 falls through to 0. Corner cells go to the
        // earlier rule, so sx=12, sy=2 gives 4.
        if (sy <= 2 && sx < 12) return 2;
        if (sx >= 12 && sy < 9) return 4;
        if (sy >= 9 && sx > 2) return 6;
        return 0;
    }

    /** Accelerates, then taps the wheel toward the heading the route wants until done or timeout. */
    static boolean drive(java.util.function.IntBinaryOperator route, java.util.function.BooleanSupplier done, int ms) {
        // Tapped only once, since the cars in these tests keep moving after a single GO tap.
        Host.tap(GO_X, GO_Y);
        // Each pass costs 30 ms of game time, so ms caps the run; done is checked before every
        // step.
        for (int t = 0; t < ms && !done.getAsBoolean(); t += 30) {
            VeTaxi car = play().vTaxi;
            int want = route.applyAsInt(car.sx, car.sy);
            if (car.dir != want)
                Host.tap((want - car.dir + 8) % 8 <= 4 ? 200 : 60, 420);
            Host.waitMs(30);
        }
        // Checked once more, so a finish during the last wait still counts as success.
        return done.getAsBoolean();
    }

    @Test
    public void finishingTheFirstMissionUnlocksTheOtherModes() {
        title(0);
        mission(0, 0);
        assertEquals("tu1", Map.trackName);
        assertEquals(Map.TUTOR, Map.gameType);
        assertTrue(play().bHoldCar); // the script holds the steering until the checkpoint
        // This route heads 2 until the car reaches column 10, then heads 4; it succeeds only if
        // the lap reaches CLEAR within 30 s.
        assertTrue(drive((x, y) -> x >= 10 ? 4 : 2, () -> lap().state == Map.CLEAR, 30000));
        Host.waitMs(2500);
        assertTrue(Host.scene() instanceof SceneTUTORIAL);
        // The tutorial reads the new record on return, which both marks the mission passed and
        // raises progress from 0 to 1.
        assertTrue(SaveData.checkTutor());
        assertEquals(1, SaveData.progress);
        Host.tap(400, 334);     // the medal prize
        Host.tap(245, 334);     // keep the control type
        Host.tap(735, 38);      // back to the title
        Host.waitMs(6000);
        Host.tap(500, 50);
        Host.waitMs(1000);
        // Time attack opens only now that progress is 1; at progress 0 the same tap does not reach
        // SceneTIMEATTACK.
        assertTrue(Host.scene() instanceof SceneTIMEATTACK);
    }

    @Test
    public void aTimeRunKeepsItsBestTimeAndRacesItsGhost() {
        title(1);
        timeAttack();
        assertEquals(Map.TIMEATTACK, Map.gameType);
        // Lap.hiScore becomes positive only once a lap is finished and recorded, which makes it
        // the end condition for one ring lap.
        assertTrue(drive(RaceTest::ring, () -> Lap.hiScore > 0, 40000));
        int best = Lap.hiScore;
        // The in-memory best and the saved record must agree under the track_type key of the first
        // time attack track.
        assertEquals(best, SaveData.getHiScore("ta1_0"));
        Host.tap(30, 30);       // pause, quit, OK
        Host.tap(400, 372);
        Host.tap(554, 334);
        Host.waitMs(1000);
        assertTrue(Host.scene() instanceof SceneTIMEATTACK);
        Host.tap(START_X, START_Y);
        Host.waitMs(1000);
        // After quitting and starting the same track again, the best time was not reset by the new
        // race.
        assertEquals(best, Lap.hiScore);
        // A ghost placed at an x above 0 shows that the new race loaded the saved run.
        assertTrue(lap().ghostCar.x > 0);
    }

    @Test
    public void timeAttacksMapButtonTogglesTheTrackView() {
        title(1);
        Host.tap(500, 50);
        Host.waitMs(1000);
        SceneTIMEATTACK ta = (SceneTIMEATTACK) Host.scene();
        CtrlTextBox box = ta.ctb;
        Host.tap(365, 300);     // MAP: the picture and limit instead of the description
        // State 1 is the map view; the text box has to leave Scene.ctrl, or it would still be
        // drawn and take taps.
        assertEquals(1, ta.state);
        assertFalse(Scene.ctrl.contains(box));
        Host.tap(365, 300);     // TEXT: the description again
        assertEquals(0, ta.state);
        // The same CtrlTextBox instance is put back rather than a new one.
        assertTrue(Scene.ctrl.contains(box));
    }

    @Test
    public void aFailedMissionLeavesCleanly() {
        title(0);
        mission(0, 0);
        Host.waitMs(31000);     // tu1's 30 s run out without a start
        assertEquals(Map.FAIL, lap().state);
        Host.waitMs(2500);
        assertTrue(Host.scene() instanceof SceneTUTORIAL);
        // A failed run must not write a record, so the saved time stays 0 and the mission is not
        // passed.
        assertEquals(0, SaveData.getHiScore("tu1_3"));
        assertFalse(SaveData.checkTutor());
    }

    @Test
    public void thePauseMenuResumesRestartsOpensOptionsAndTheGarage() {
        title(1);
        timeAttack();
        ScenePLAY first = play();
        Host.tap(30, 30);
        // The pause flag lives on the map of the current ScenePLAY, so it is read through the
        // instance kept from before the taps.
        assertTrue(first.map.bPause);
        Host.tap(400, 128);     // resume
        assertFalse(first.map.bPause);
        Host.tap(30, 30);
        Host.tap(400, 250);     // options
        assertTrue(Scene.ctrl.stream().anyMatch(c -> c instanceof CtrlOption));
        Host.tap(100, 240);     // outside the panel closes it
        Host.tap(400, 189);     // restart
        Host.waitMs(500);
        // Restart builds a new ScenePLAY, not a reset of the old one, so identity tells the two
        // apart.
        assertNotSame(first, Host.scene());
        Host.waitMs(4500);
        Host.tap(30, 30);
        Host.tap(400, 311);     // garage
        Host.waitMs(1000);
        assertTrue(Host.scene() instanceof SceneGARAGE);
    }

    @Test
    public void lockedTabsAndCardsRefuseWithAPopup() {
        title(0);
        Host.tap(100, 50);
        Host.waitMs(1000);
        Host.tap(245, 334);
        Host.tap(432, 420);     // tu3: tu2 has no medal yet
        // The selection stays on the first record, because a locked card refuses the move and only
        // adds a popup at the end of Scene.ctrl.
        assertEquals(0, SaveData.selMenu);
        assertTrue(Scene.ctrl.get(Scene.ctrl.size() - 1) instanceof CtrlPopup);
        Host.tap(400, 334);
        Host.tap(400, 38);      // the RACE tab before tu1 is passed
        assertEquals(0, SaveData.selCtlg);
        assertTrue(Scene.ctrl.get(Scene.ctrl.size() - 1) instanceof CtrlPopup);
    }

    /** Saves a record of the track and type as Lap does (its ghost left out). */
    static void record(String trackType, int score) {
        // The file name is the track_type key followed by "_.gcd", as RankingTest.ghost builds it.
        // The file holds a 0 byte and then the int score, which is enough for getHiScore to read
        // the record back.
        FileIO f = new FileIO();
        f.open(trackType + "_.gcd", true);
        f.writeByte((byte) 0);
        f.writeInt(score);
        f.close();
    }

    @Test
    public void theDriftTabOpensOnlyWithABronzeOnTheLastRaceTrack() {
        title(1);
        record("tu1_3", 1500);
        record("tu4_4", 5500);  // within tu4's limit (6000) but not its bronze (5000)
        Host.tap(100, 50);
        Host.waitMs(1000);
        SceneTUTORIAL s = (SceneTUTORIAL) Host.scene();
        Host.tap(552, 38);      // the DRIFT tab
        assertEquals(2, SaveData.selCtlg);
        // With a 5500 time the RACE track's bronze is missing, so the first DRIFT card stays
        // locked.
        assertFalse(s.bOpen[0]);
        record("tu4_4", 4900);
        // Leaving the tab and coming back makes the scene read the records again, which picks up
        // the rewritten 4900 time.
        Host.tap(400, 38);
        Host.tap(552, 38);
        assertTrue(s.bOpen[0]);
    }

    @Test
    public void collectingEveryCoinClearsTheCoinMission() {
        title(1);
        mission(0, 2);
        assertEquals(Map.COIN, Map.gameType);
        assertEquals(4, lap().itemv.size()); // placed by the tu3 script
        assertTrue(drive(RaceTest::ring, () -> lap().state == Map.CLEAR, 30000));
        assertEquals(0, lap().itemv.size());
        // A coin mission records its finishing time, which has to be positive and within the
        // track's limit.
        assertTrue(Lap.hiScore > 0 && Lap.hiScore <= SaveData.limitTime);
    }

    @Test
    public void aDriftLapBelowTheBronzePointsFailsAtTheLine() {
        title(1);
        mission(2, 0);
        assertEquals(Map.T_DRIFT, Map.gameType);
        Lap lap = lap();
        Host.tap(GO_X, GO_Y);
        // The loop ends as soon as the lap leaves RUN, or after 60 s of game time.
        for (int t = 0; t < 60000 && lap.state == Map.RUN; t += 30) {
            VeTaxi car = play().vTaxi;     // brakes before each turn: no drift
            int want = ring(car.sx, car.sy);
            if (car.dir != want) {
                Host.press(600, 400);
                // The brake stays held until speed is 25 or less, and only then does the loop
                // steer and accelerate again.
                if (car.getSpeed() > 25) continue;
                Host.release(600, 400);
                Host.tap((want - car.dir + 8) % 8 <= 4 ? 200 : 60, 420);
                Host.tap(GO_X, GO_Y);
            }
            Host.waitMs(30);
        }
        assertEquals(Map.FAIL, lap.state);
        // Both bounds show that the failure came from drift points below the bronze mark, not from
        // running out of time.
        assertTrue(lap.DftPoint < SaveData.medal[0] && lap.LapTimer.getFrame() < SaveData.limitTime);
        // A failed drift lap saves no record.
        assertEquals(0, SaveData.getHiScore("tu5_5"));
    }
}
