/*
 * Robolectric tests of the garage, reached from the title through Host taps. Each test buys,
 * repairs and equips by tapping tab and row positions, then checks SaveData. Money is written
 * straight into SaveData's static fields and wiped after each test. Refusals are read from the top
 * popup's text by reflection and compared with game strings, and a paid cash purchase is checked
 * against the purchases GameServer records.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;

import host.Host;
import velnerel.game.Taxi.GG.MarketBilling;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlPopup;
import velnerel.lib.Gcanvas;
import velnerel.lib.Scene;

/** The garage (scene 8) driven as a user: taps in the game's 800x480 space. */
@RunWith(RobolectricTestRunner.class)
public class GarageTest {
    static final int BUY_X = 480, BUY_Y = 306;

    /** A player past the tutorial with 1000 gold opens the garage from the title. */
    static SceneGARAGE openGarage(int velnerel) throws Exception {
        // Progress and money are written before the title's five seconds, then (700,53) opens the
        // garage; velnerel is stored on the same scale as gold.
        Host.start();
        SaveData.progress = 1;
        SaveData.goldNum = 1000 * 324L;
        SaveData.velnerel = velnerel * 324L;
        Host.waitMs(5000);
        Host.tap(700, 53);
        Host.waitMs(300);
        return (SceneGARAGE) Host.scene();
    }

    /** Row k of a list along the bottom. */
    static void tapRow(int k) {
        // Rows are 173 px apart starting at x=86, so row 2 is at 432.
        Host.tap(86 + 173 * k, 415);
    }

    static void buy() {
        Host.tap(BUY_X, BUY_Y);
        // Allows 100 ms for the purchase and any popup to appear.
        Host.waitMs(100);
    }

    /** The open popup's text, and closes it with OK. */
    static String popup() throws Exception {
        // The last control in the list is the one on top.
        Ctrl c = Scene.ctrl.get(Scene.ctrl.size() - 1);
        assertTrue(c instanceof CtrlPopup);
        Field f = CtrlPopup.class.getDeclaredField("textStr");
        f.setAccessible(true);
        // The popup's lines are private, so they are read by reflection and joined with spaces,
        // with double spaces made single.
        String text = String.join(" ", (String[]) f.get(c)).replace("  ", " ");
        // OK at (400,335) closes the popup before its text is returned.
        Host.tap(400, 335);
        return text;
    }

    /** The money lives in statics that a new game only tops up: leave none for the next test. */
    @After
    public void spend() {
        SaveData.goldNum = 0;
        SaveData.velnerel = 0;
    }

    static String string(int id) {
        return Gcanvas.getString(id);
    }

    @Test
    public void repairRefillsForGoldAndRefusesWithout() throws Exception {
        Host.start();
        SaveData.progress = 1;
        Host.waitMs(5000);
        // Money and damage are set after the title is up and before the garage opens.
        SaveData.goldNum = 1000 * 324L;
        SaveData.fuel = SaveData.maxFuel - 600000;   // 600 gold
        SaveData.hull = 0;                       // 1000 gold at level 1
        Host.tap(700, 53);
        Host.waitMs(300);
        Host.tap(248, 35);                   // repair tab
        Host.tap(106, 415);                  // fuel
        assertEquals(SaveData.maxFuel, SaveData.fuel);
        assertEquals(400, SaveData.getGold());
        Host.tap(305, 415);                  // hull: 1000 gold, 400 left
        // var10 is the same refusal as buying the sport kit with no velnerel, so it is the message
        // for too little money.
        assertEquals(string(R.string.var10), popup());
        assertEquals(0, SaveData.hull);
        assertEquals(400, SaveData.getGold());
    }

    @Test
    public void tuneBuysPackagesWithGoldOrVelnerelAndRefusesLockedOnes() throws Exception {
        openGarage(0);
        Host.tap(400, 35);                   // tune tab
        Host.tap(106, 415);                  // engine packages
        tapRow(2);                           // racing kit: level 5
        buy();
        // var5 refuses a package above the player's level.
        assertEquals(string(R.string.var5), popup());
        tapRow(1);                           // sport kit: 30 velnerel, none owned
        buy();
        assertEquals(string(R.string.var10), popup());
        tapRow(0);                           // custom kit: 200 gold, speed and acc +5
        buy();
        assertEquals(800, SaveData.getGold());
        assertEquals(155, SaveData.speed);
        assertEquals(35, SaveData.acc);
        Host.tap(64, 142);                   // its first part slot: Turbo I for 100 gold
        buy();
        assertEquals(700, SaveData.getGold());
        assertEquals(159, SaveData.speed);
        assertEquals(41, SaveData.acc);
        SaveData.addVelnerel(30);
        Host.tap(735, 38);                   // back to the package list
        // The sport kit sets 170 and 50 outright, not on top of the custom kit and Turbo I.
        tapRow(1);                           // the sport kit replaces the custom kit and its part
        buy();
        assertEquals(0, SaveData.getVelnerel());
        assertEquals(170, SaveData.speed);
        assertEquals(50, SaveData.acc);
        // eqItem[0] now records the sport kit.
        assertEquals(2, SaveData.eqItem[0]);
    }

    @Test
    public void dressPartShowsInGarageAndRace() throws Exception {
        SceneGARAGE g = openGarage(0);
        Host.tap(400, 35);                   // tune tab
        Host.tap(703, 415);                  // custom parts: the slot grid
        Host.tap(170, 142);                  // slot 1: roof sign
        buy();                               // Roof sign I: 440 gold, acc and grip +2
        assertEquals(1, SaveData.eqItem[20]);
        assertEquals(560, SaveData.getGold());
        // Grip reaches 82 with the roof sign's +2.
        assertEquals(82, SaveData.grip);
        assertNotNull(g.imgDress[0]);
        // Three backs lead out to the title.
        Host.tap(735, 38);
        Host.tap(735, 38);
        Host.tap(735, 38);                   // leaves to the title
        Host.waitMs(1000);
        Host.tap(300, 53);                   // free mode
        Host.waitMs(500);
        ScenePLAY p = (ScenePLAY) Host.scene();
        // The race's taxi carries the dress part and its grip.
        assertNotNull(p.vTaxi.part[0]);
        assertEquals(82, p.vTaxi.grip);
    }

    @Test
    public void cashShopGrantsVelnerelItemsAndMoneyItemsOnlyWhenPaid() throws Exception {
        openGarage(30);
        Host.tap(552, 35);                   // cash tab: 5000 gold for 10 velnerel
        buy();
        // Gold is 1000 + 5000 and velnerel is 30 - 10.
        assertEquals(6000, SaveData.getGold());
        assertEquals(20, SaveData.getVelnerel());
        tapRow(1);                           // crash guard, 7 days for 20 velnerel
        buy();
        assertEquals(0, SaveData.getVelnerel());
        // cashItem[1] holds the expiry in minutes of the shadow clock, and 7 days are 10080
        // minutes.
        assertEquals(7 * 1440, SaveData.cashItem[1] - ShadowSystem.currentTimeMillis() / 60000);
        // The count before buying, so that only new reports are compared.
        int reported = Host.server.purchases().size();
        tapRow(2);                           // 100 velnerel for money: billing answers unpaid
        buy();
        // An unpaid answer grants nothing and reports nothing.
        Host.waitMs(300);
        assertEquals(0, SaveData.getVelnerel());
        assertEquals(reported, Host.server.purchases().size());
        MarketBilling.payNext();
        buy();                               // paid this time: reported to the server
        // The report reaches the server on another thread, so this polls up to 100 times at 100 ms
        // each.
        for (int t = 0; t < 100 && Host.server.purchases().size() == reported; t++) Host.waitMs(100);
        assertEquals(100, SaveData.getVelnerel());
        assertEquals(reported + 1, Host.server.purchases().size());
        assertTrue(Host.server.purchases().get(reported).endsWith("velnerel100 199"));
    }

    @Test
    public void aPackageIsReadFromItsOwnListWhateverPartWasReadLast() {
        Host.start();
        // Order matters: the package list is read first, then a type 3 part, and the package must
        // still read its own name.
        Package.getItemTypeNum(0);           // the engine packages are listed
        new Part(3, 0);                      // then a part of type 3 is read
        assertEquals("Custom", new Package(3, 0).name);
    }

    @Test
    public void leavingReturnsToTheTitle() throws Exception {
        openGarage(0);
        Host.tap(735, 38);
        Host.waitMs(300);
        assertTrue(Host.scene() instanceof SceneTITLE);
    }
}
