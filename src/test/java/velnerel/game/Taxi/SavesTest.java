/*
 * Checks that game state written to the saves comes back after a restart. It covers options,
 * money, the car, zone stars and race records, and also checks that clearing all data removes
 * them. The static SaveData fields persist across Host.stop(), so before the relaunch a test
 * resets them to defaults by hand. Only values that toTitle() loads again from disk can then pass.
 * toTitle() is the common entry point and waits until the title has slid in.
 */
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
        // Waits up to 200 steps of 30 ms, about 6 s of game time, for the title scene to become
        // current.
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
        // The expected total is taken before the add, so the check does not depend on the starting
        // balance.
        int gold = SaveData.getGold() + 234;
        SaveData.addGold(234);
        SaveData.addVelnerel(5);
        SaveData.level = 3;
        SaveData.id = "tester";
        SaveData.buyItem[2][4] = 1;
        SaveData.saveUserData();
        SaveData.speed = 170;
        SaveData.eqItem[20] = 2;
        SaveData.saveCar();
        int[] stars = SaveData.eventStar.clone();
        stars[stars.length - 1] = 3;
        // Only the last star is changed, in both the expected copy and the live array, so the
        // comparison covers the whole array.
        SaveData.eventStar[stars.length - 1] = 3;
        SaveData.saveZoneData();
        Host.stop();

        // a new process starts from the defaults
        SaveData.bSnd = true;
        SaveData.bControlType = 0;
        SaveData.bAutoAccel = true;
        SaveData.goldNum = SaveData.velnerel = 0;
        SaveData.level = 1;
        SaveData.id = "";
        SaveData.buyItem[2][4] = 0;
        SaveData.speed = 150;
        SaveData.eqItem[20] = 0;
        // With eventStar null, the star check can only pass if the array is read again from the
        // save.
        SaveData.eventStar = null;
        toTitle();
        assertFalse(SaveData.bSnd);
        assertEquals(1, SaveData.bControlType);
        assertFalse(SaveData.bAutoAccel);
        assertEquals(gold, SaveData.getGold());
        assertEquals(5, SaveData.getVelnerel());
        assertEquals(3, SaveData.level);
        assertEquals("tester", SaveData.id);
        // A saved non-empty id is expected to log in again at the title without registering.
        assertTrue(SaveData.bLogin);
        assertEquals(1, SaveData.buyItem[2][4]);
        assertEquals(170, SaveData.speed);
        assertEquals(2, SaveData.eqItem[20]);
        assertArrayEquals(stars, SaveData.eventStar);
    }

    /** Finishing the first mission writes its record; the tutorial reads it and opens the other modes. */
    @Test
    public void finishedRaceRecordIsReadByTheMenus() {
        toTitle();
        int gold = SaveData.getGold();
        Host.tap(100, 50); // tutorial
        Host.waitMs(300);
        Host.tap(245, 334); // no id: cancel
        Host.tap(480, 300); // START on the first mission
        Host.waitMs(4000); // countdown
        Host.press(740, 390); // GO
        Host.waitMs(4000);
        Host.release(740, 390);
        Lap lap = (Lap) ((ScenePLAY) Host.scene()).map;
        lap.setState(Map.CLEAR); // the finish line, as the last checkpoint reaches it
        Host.waitMs(3000);
        assertTrue(Host.scene() instanceof SceneTUTORIAL);
        int time = SaveData.getHiScore("tu1_3");
        assertTrue(time > 0);
        // The time saved on disk and the in-memory best have to match.
        assertEquals(time, Lap.hiScore);
        assertTrue(SaveData.checkTutor());
        assertEquals(1, SaveData.progress); // set and saved by the tutorial on reading the record
        assertTrue(SaveData.getGold() > gold); // the medal's prize
    }

    /** Clear all data in Options asks first, then removes the saves and the records. */
    @Test
    public void clearAllDataRemovesTheSaves() {
        toTitle();
        int gold = SaveData.getGold() + 500;
        SaveData.addGold(500);
        SaveData.saveUserData();
        SaveData.speed = 170;
        SaveData.saveCar();
        SaveData.eventStar[0] = 3;
        SaveData.saveZoneData();
        // A race record is added, so the clear also has to remove record files as well as the
        // three saves.
        RaceTest.record("tu1_3", 4000);

        Host.tap(198, 440); // options
        Host.tap(515, 371); // clear
        Host.tap(245, 334); // cancel
        // Cancel must leave everything untouched, and the gold is checked as a sample.
        assertEquals(gold, SaveData.getGold());
        Host.tap(515, 371);
        Host.tap(553, 334); // OK
        Host.waitMs(300);
        assertTrue(Host.scene() instanceof SceneTITLE);
        // After the clear, the app's files folder holds only the options file, so any record or
        // save left behind shows up in this list.
        List<String> left = new ArrayList<>(Arrays.asList(G.mC.fileList()));
        left.remove("taxioption"); // the options stay
        assertEquals(new ArrayList<String>(), left);
        // Gold returns to 1000 and speed to 150, the values a fresh save starts from.
        assertEquals(1000, SaveData.getGold());
        assertEquals(150, SaveData.speed);
        assertEquals(0, SaveData.getHiScore("tu1_3"));
    }
}
