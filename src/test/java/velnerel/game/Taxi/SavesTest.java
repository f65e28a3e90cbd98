package velnerel.game.Taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;
import velnerel.lib.G;
import velnerel.lib.Scene;

/** The saves: kept when the game is closed and started again, a race's record, clearing all data. */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {

    static void toTitle() {
        Host.start();
        assertTrue(Scene.ctrl.isEmpty()); // nothing of the last launch's menus
        for (int i = 0; i < 200 && !(Host.scene() instanceof SceneTITLE); i++) Host.waitMs(30);
        Host.waitMs(1000); // the slide-in
    }

    /** Options, the player's data, the car and the zone stars are read back after a restart. */
    @Test
    public void savesSurviveARestart() {
        toTitle();
        Host.tap(198, 440); // options
        Host.tap(527, 140); // sound off
        Host.tap(527, 213); // control: pad
        Host.tap(527, 293); // auto-accelerate off
        Host.tap(650, 440);
        int gold = var_.getGold() + 234;
        var_.addGold(234);
        var_.addVelnerel(5);
        var_.level = 3;
        var_.id = "tester";
        var_.buyItem[2][4] = 1;
        var_.saveUserData();
        var_.speed = 170;
        var_.eqItem[20] = 2;
        var_.saveCar();
        int[] stars = var_.eventStar.clone();
        stars[stars.length - 1] = 3;
        var_.eventStar[stars.length - 1] = 3;
        var_.saveZoneData();
        Host.stop();

        // a new process starts from the defaults
        var_.bSnd = true;
        var_.bControlType = 0;
        var_.bAutoAccel = true;
        var_.goldNum = var_.velnerel = 0;
        var_.level = 1;
        var_.id = "";
        var_.buyItem[2][4] = 0;
        var_.speed = 150;
        var_.eqItem[20] = 0;
        var_.eventStar = null;
        toTitle();
        assertFalse(var_.bSnd);
        assertEquals(1, var_.bControlType);
        assertFalse(var_.bAutoAccel);
        assertEquals(gold, var_.getGold());
        assertEquals(5, var_.getVelnerel());
        assertEquals(3, var_.level);
        assertEquals("tester", var_.id);
        assertTrue(var_.bLogin);
        assertEquals(1, var_.buyItem[2][4]);
        assertEquals(170, var_.speed);
        assertEquals(2, var_.eqItem[20]);
        assertArrayEquals(stars, var_.eventStar);
    }

    /** Finishing the first mission writes its record; the tutorial reads it and opens the other modes. */
    @Test
    public void finishedRaceRecordIsReadByTheMenus() {
        toTitle();
        int gold = var_.getGold();
        Host.tap(100, 50); // tutorial
        Host.waitMs(300);
        Host.tap(245, 334); // no id: cancel
        Host.tap(480, 300); // START on the first mission
        Host.waitMs(4000); // countdown
        Host.press(740, 390); // GO
        Host.waitMs(4000);
        Host.release(740, 390);
        Lap lap = (Lap) ((ScenePLAY) Host.scene()).map;
        lap.setState(3); // the finish line, as the last checkpoint reaches it
        Host.waitMs(3000);
        assertTrue(Host.scene() instanceof SceneTUTORIAL);
        int time = var_.getHiScore("tu1_3");
        assertTrue(time > 0);
        assertEquals(time, Lap.hiScore);
        assertTrue(var_.checkTutor());
        assertEquals(1, var_.progress); // set and saved by the tutorial on reading the record
        assertTrue(var_.getGold() > gold); // the medal's prize
    }

    /** Clear all data in Options asks first, then removes the saves and the records. */
    @Test
    public void clearAllDataRemovesTheSaves() {
        toTitle();
        int gold = var_.getGold() + 500;
        var_.addGold(500);
        var_.saveUserData();
        var_.speed = 170;
        var_.saveCar();
        var_.eventStar[0] = 3;
        var_.saveZoneData();
        RaceTest.record("tu1_3", 4000);

        Host.tap(198, 440); // options
        Host.tap(515, 371); // clear
        Host.tap(245, 334); // cancel
        assertEquals(gold, var_.getGold());
        Host.tap(515, 371);
        Host.tap(553, 334); // OK
        Host.waitMs(300);
        assertTrue(Host.scene() instanceof SceneTITLE);
        List<String> left = new ArrayList<>(Arrays.asList(G.mC.fileList()));
        left.remove("taxioption"); // the options stay
        assertEquals(new ArrayList<String>(), left);
        assertEquals(1000, var_.getGold());
        assertEquals(150, var_.speed);
        assertEquals(0, var_.getHiScore("tu1_3"));
    }
}
