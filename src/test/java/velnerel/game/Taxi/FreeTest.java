/*
 * Robolectric tests of free mode that drive the game through Host taps and waits, then read or set
 * the game's static state directly. enter opens the mode from the title after writing progress and
 * position into SaveData, put sets the taxi at rest on a tile, and car adds traffic. Positions are
 * in world units of 1000 per pixel with 50 pixels per tile, so tile t starts at t*50000. The tests
 * cover steering, traffic, fuel and repair, bonuses, events, quests, the world map and the pause
 * menu.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import velnerel.lib.CtrlPopup;
import velnerel.lib.Scene;
import velnerel.lib.WebDialog;

/** Free mode (title menu 2): the taxi in the town of map.map, tried as a player past the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class FreeTest {
    static final int OK_X = 514, OK_Y = 343; // the OK of the quest panel and of picture popups

    /** A player at this progress, saved on tile (x,y) (x < 0 keeps the save), opens free mode. */
    static Traffic enter(int progress, int x, int y) {
        Host.start();
        // Five seconds let the title come up; only then is the save written and free mode tapped
        // at (300,53), so the mode opens with these values, as the reload in the pause test shows.
        Host.waitMs(5000);
        SaveData.progress = progress;
        if (x >= 0) {
            SaveData.sx = x;
            SaveData.sy = y;
        }
        SaveData.saveUserData();
        Host.tap(300, 53);
        Host.waitMs(500);
        return (Traffic) play().map;
    }

    static ScenePLAY play() {
        return (ScenePLAY) Host.scene();
    }

    /** Puts the taxi at rest on tile (x,y) and lets a few frames run. */
    static void put(Traffic t, int x, int y) {
        // Tile (416,358) becomes world point (20825000, 17925000), the centre of that tile.
        t.myCar.setPOS((x * 50 + 25) * 1000, (y * 50 + 25) * 1000);
        t.myCar.vp.x = t.myCar.vp.y = 0;
        t.myCar.speed = 0;
        t.myCar.state = Vehicle.CRUISE;
        t.myCar.gripState = Vehicle.GRIP;
        t.myCar.setPosStat();
        // 150 ms is five frames, enough for the game to react to the new position.
        Host.waitMs(150);
    }

    /** Adds a car of traffic at world point (x,y), heading dir. */
    static Vehicle car(Traffic t, int x, int y, int dir) {
        Vehicle v = new Vehicle(null, dir, t.imgVe[2], 2);
        v.setPOS(x, y);
        v.setPosStat();
        t.vehicles.add(v);
        // VSize is kept by hand beside the list, so every change to vehicles must change it too.
        t.VSize++;
        return v;
    }

    /** The first passenger calls at (416,359); stopping beside them starts the fare. */
    static Traffic pickUp() {
        // Progress 1 with x = -1, so the saved position is kept.
        Traffic t = enter(1, -1, 0);
        assertTrue(MainView.cq.bShow);
        Host.tap(OK_X, OK_Y);
        t.vehicles.removeIf(v -> v != t.myCar); // a car of traffic where the taxi is put would hit it
        t.VSize = t.vehicles.size();
        put(t, 416, 358);
        assertEquals(2, t.state);
        return t;
    }

    @Test
    public void drivesWithEachControlType() {
        Traffic t = enter(4, 398, 358);
        VeTaxi car = t.myCar;
        assertEquals(2, car.dir); // a lane going right
        SaveData.bControlType = 0; // wheel: its halves turn left and right
        // A tap on the left half of the wheel turns one step left, from 2 to 1. In these tests dir
        // counts eighths clockwise from up: 0 is up, 2 right, 4 down and 6 left.
        Host.tap(60, 430);
        assertEquals(1, car.dir);
        SaveData.bControlType = 1; // pad: steers toward the pressed sector
        Host.tap(230, 350);
        assertEquals(2, car.dir);
        int x0 = car.x;
        // Holding the bottom-right pad area for a second drives the taxi to the right.
        Host.press(740, 420);
        Host.waitMs(1000);
        Host.release(740, 420);
        assertTrue(car.x > x0);
        SaveData.bControlType = 2; // touch: steers toward the touch from the screen centre and drives
        // A tap up and right of the centre turns the taxi toward it, to 1; holding at the centre's
        // height then turns it back to 2.
        Host.tap(650, 60);
        assertEquals(1, car.dir);
        x0 = car.x;
        Host.press(650, 240);
        Host.waitMs(500);
        Host.release(650, 240);
        assertEquals(2, car.dir);
        assertTrue(car.x > x0);
        Host.press(60, 440); // a bottom corner brakes
        Host.waitMs(1500);
        assertTrue(car.isStop() || car.speed < 0);
        SaveData.bControlType = 0;
    }

    @Test
    public void trafficFollowsTheLanesAndCollides() {
        Traffic t = enter(4, 393, 339);
        Host.waitMs(2000);
        // More than one vehicle means traffic has appeared beside the taxi.
        assertTrue(t.VSize > 1);
        java.util.Map<Vehicle, Long> at = new java.util.HashMap<>();
        // x goes in the high 32 bits and y in the low bits, so one long per car shows whether it
        // moved.
        for (Vehicle w : t.vehicles) if (w != t.myCar) at.put(w, (long) w.x << 32 | w.y);
        Host.waitMs(300);
        boolean moved = false;
        for (Vehicle w : t.vehicles) {
            // Every vehicle, the taxi included, must sit on a tile whose base value is at least
            // 10.
            assertTrue(t.getTileBase(0, w.sx, w.sy) >= 10);
            if (at.containsKey(w) && at.get(w) != ((long) w.x << 32 | w.y)) moved = true;
        }
        assertTrue(moved);
        // the taxi runs into a car standing in front of it
        Vehicle v = car(t, t.myCar.x, t.myCar.y - 30000, 0);
        t.myCar.setDir(0);
        t.myCar.speed = 400;
        t.myCar.vp.y = -8000;
        // Three frames are enough for the hit.
        Host.waitMs(90);
        assertTrue(SaveData.hull < SaveData.maxHull);
        assertEquals(Vehicle.CRASH, v.state);
    }

    @Test
    public void fuelAndHullAreBoughtBackAtGasStationAndRepairShop() {
        Traffic t = enter(4, 398, 358);
        Host.press(740, 420);
        Host.waitMs(1000);
        Host.release(740, 420);
        assertTrue(SaveData.fuel < SaveData.maxFuel);
        put(t, 398, 358); // into the sidewalk below
        t.myCar.setDir(4);
        t.myCar.speed = 300;
        t.myCar.vp.y = 4000;
        Host.waitMs(300);
        assertTrue(SaveData.hull < SaveData.maxHull);
        // Repair cost as the shop charges it: at level 1, a hull 10000 short costs 10000 * 10 /
        // 10000 = 10 gold.
        int gold = SaveData.getGold(), cost = (SaveData.maxHull - SaveData.hull) * (SaveData.level + 9) / 10000;
        // Tile (402,359) is the repair shop and (388,359) the gas station; stopping on either
        // refills at once.
        put(t, 402, 359);
        assertEquals(SaveData.maxHull, SaveData.hull);
        assertEquals(gold - cost, SaveData.getGold());
        SaveData.fuel = SaveData.maxFuel - 300000;
        put(t, 388, 359);
        assertEquals(SaveData.maxFuel, SaveData.fuel);
        // 300000 fuel costs 300 gold, matching the garage's price of 600 gold for 600000.
        assertEquals(gold - cost - 300, SaveData.getGold());
    }

    @Test
    public void boostWorksOnceBought() {
        Traffic t = enter(4, 398, 358);
        Host.press(760, 200);
        assertFalse(t.myCar.bBoost);
        Host.release(760, 200);
        SaveData.maxBoost = SaveData.boost = 1000000; // as a bought part gives
        Host.press(760, 200);
        Host.waitMs(500);
        assertTrue(t.myCar.bBoost);
        assertTrue(SaveData.boost < SaveData.maxBoost);
        assertTrue(t.myCar.speed > 0);
        Host.release(760, 200);
        // SaveData fields are static and outlive the test, so the boost is taken away again.
        SaveData.maxBoost = SaveData.boost = 0;
    }

    @Test
    public void fareWithBonusesPaysAndLevelsUp() {
        Traffic t = pickUp();
        assertTrue(play().worldMap); // the world map shows where to go
        // Here (30,30) closes the world map; in free play the same spot opens the pause menu.
        Host.tap(30, 30);
        assertFalse(play().worldMap);
        assertEquals(3, SaveData.progress);
        // speeding north on the east street with a car alongside: speed and near-miss bonuses
        t.myCar.setDir(0);
        t.myCar.state = Vehicle.ACCEL;
        t.myCar.speed = 520;
        // A car 45 px to the left, heading the same way, gives the near miss.
        car(t, t.myCar.x - 45000, t.myCar.y, 0);
        int price = t.price;
        Host.waitMs(60);
        // bonusPrice 0 is the speed bonus and 2 the near-miss bonus; 1, checked after the drift,
        // is the drift bonus.
        assertTrue(t.bonusPrice[0] > 0);
        assertTrue(t.bonusPrice[2] > 0);
        assertTrue(t.price > price);
        Host.tap(200, 430); // two steps right on the wheel: the taxi slides, a drift
        Host.tap(200, 430);
        assertTrue(t.bonusPrice[1] > 0);
        t.myCar.speed = 0; // the burst ends: its speed bonus starts again from 0
        Host.waitMs(60);
        assertEquals(0, t.bonusPrice[0]);
        int gold = SaveData.getGold();
        // One point short of the next level, so this fare's experience lifts the level from 1 to
        // 2.
        SaveData.exp = SaveData.maxExp - 1;
        // destPos is in world units, and dividing by 50000 gives the tile.
        put(t, t.destPos[0].x / 50000, t.destPos[0].y / 50000);
        assertEquals(3, t.state);
        assertEquals(4, SaveData.progress);
        assertTrue(SaveData.getGold() > gold);
        assertEquals(2, SaveData.level);
        Host.waitMs(60);
        assertNotNull(play().effect); // the level-up animation
        assertTrue(MainView.cq.bClear); // the first quest: one passenger delivered
    }

    @Test
    public void lateFareFails() {
        Traffic t = pickUp();
        Host.tap(30, 30);
        int gold = SaveData.getGold();
        // A destTime of 1 runs the clock out within the next frames. State 4 follows, and state
        // returns to 0 about a second later.
        t.destTime = 1;
        Host.waitMs(60);
        assertEquals(4, t.state);
        assertNull(t.destPos);
        Host.waitMs(1000);
        assertEquals(0, t.state);
        assertEquals(0, t.eventType); // no fare runs on
        assertEquals(gold, SaveData.getGold());
    }

    static int pixel(int x, int y) {
        // Only the main view is drawn, at 800x480, so pixel coordinates are game coordinates.
        Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        Host.view().draw(new Canvas(b));
        // The alpha byte is masked off so that only RGB is compared.
        return b.getPixel(x, y) & 0xffffff;
    }

    @Test
    public void worldMapPansZoomsAndShowsTaxiEventsAndDestination() {
        Traffic t = enter(4, 400, 357);
        Host.tap(100, 30);
        ScenePLAY sp = play();
        assertTrue(sp.worldMap);
        assertTrue(t.bPause);
        float z = Host.view().getZoomVal();
        Host.pinch(100, 200);
        assertTrue(Host.view().getZoomVal() > z);
        int fx = sp.fx;
        Host.press(400, 240);
        Host.move(300, 240);
        Host.release(300, 240);
        // The drag moves fx by the full 100 screen pixels even though the map is zoomed in.
        assertEquals(fx + 100, sp.fx);
        z = Host.view().getZoomVal();
        // The map zooms about the screen centre (400,240). At z = 1 the origin is just (-fx, -fy),
        // and tile t lies t*2*z pixels from it, so tile 400 is 800 px in.
        int tfx = (int) (-sp.fx * z + 400 * (1 - z)), tfy = (int) (-sp.fy * z + 240 * (1 - z));
        // Samples a pixel of the taxi's mark, and below of event 1's mark, a few pixels off their
        // tiles' corners.
        assertEquals(0xffff00, pixel((int) (tfx + 400 * 2 * z) - 9, (int) (tfy + 359 * 2 * z) - 20)); // taxi
        assertEquals(0xe08020, pixel((int) (tfx + 386 * 2 * z), (int) (tfy + 357 * 2 * z) + 11)); // event 1
        assertEquals(1, sp.zonePos.length); // the locked zone's mark
        Host.tap(30, 30);
        assertFalse(sp.worldMap);
        assertFalse(t.bPause);
    }

    @Test
    public void eventsUnlockInOrderPayStarsByTimeAndOfferTheReturn() {
        Traffic t = enter(6, 380, 358);
        put(t, 372, 358); // event 2 waits for a star on event 1
        assertEquals(0, t.state);
        put(t, 386, 357);
        assertEquals(12, t.eventType);
        assertEquals(7, SaveData.progress);
        Host.tap(OK_X, OK_Y);
        int gold = SaveData.getGold();
        // Stopping on the three box tiles in this order finishes the event fast enough for three
        // stars.
        put(t, 393, 351); // the boxes, in order
        put(t, 386, 344);
        put(t, 380, 351);
        assertEquals(3, SaveData.eventStar[0]); // fast: three stars
        assertEquals(gold + 3 * 2 * 50, SaveData.getGold());
        Host.waitMs(1000);
        put(t, 372, 358);
        assertEquals(13, t.eventType);
        Host.tap(OK_X, OK_Y);
        // Tile (365,338) is 9 while the event runs and becomes 11 once it fails.
        assertEquals(9, t.getTileBase(0, 365, 338)); // its road block
        put(t, 375, 358);
        t.destTime = 1; // too late
        Host.waitMs(1000);
        // Running late opens a popup on top of the control list; its button at (500,335) restarts
        // the event.
        assertTrue(Scene.ctrl.get(Scene.ctrl.size() - 1) instanceof CtrlPopup);
        assertEquals(11, t.getTileBase(0, 365, 338));
        Host.tap(500, 335); // back to the start
        // The taxi is set back on the event's start tile, (372,358).
        assertEquals(372, t.myCar.sx);
        assertEquals(358, t.myCar.sy);
        Host.tap(OK_X, OK_Y); // stopped on it: the event runs again
        assertEquals(13, t.eventType);
        t.medalDestTime[0] = t.medalDestTime[1] = 0; // slow: one star
        gold = SaveData.getGold();
        put(t, 358, 331);
        assertEquals(1, SaveData.eventStar[1]);
        assertEquals(gold + 2 * 80, SaveData.getGold());
    }

    @Test
    public void questsClearPayAndANegativeRewardOpensTheNextZone() {
        Traffic t = enter(4, 398, 358);
        MainView.cq.cqIndex = 1; // "Repair shop"
        MainView.cq.setQuest();
        int gold = SaveData.getGold();
        // Stopping at the repair shop clears that quest; the panel pauses play until OK pays the
        // reward.
        put(t, 402, 359);
        assertTrue(MainView.cq.bShow);
        assertTrue(t.bPause);
        Host.tap(OK_X, OK_Y);
        assertEquals(gold + 50, SaveData.getGold());
        assertEquals(2, MainView.cq.cqIndex);
        // A second OK closes the panel, which now shows quest 2.
        Host.tap(OK_X, OK_Y);
        assertFalse(MainView.cq.bShow);
        MainView.cq.cqIndex = 4; // "Detour": a star on event 2 opens Uptown
        MainView.cq.setQuest();
        SaveData.eventStar[1] = 1;
        assertEquals(9, t.getTileBase(0, 351, 329));
        Host.tap(760, 160); // the quest button: the panel takes the touches until OK
        assertTrue(MainView.cq.bShow);
        // A tap outside the panel leaves play paused.
        Host.tap(100, 400);
        assertTrue(t.bPause);
        Host.tap(OK_X, OK_Y); // checks it: cleared
        // One frame lets the panel come back to show the cleared quest.
        Host.waitMs(60);
        assertTrue(MainView.cq.bShow);
        Host.tap(OK_X, OK_Y);
        assertEquals(1, SaveData.zoneOpen);
        assertEquals(13, t.getTileBase(0, 351, 329)); // the blocks lift
        assertEquals(5, MainView.cq.cqIndex);
    }

    @Test
    public void theLastQuestPaysOnceAndPlayGoesOn() {
        Traffic t = enter(4, 398, 358);
        MainView.cq.cqIndex = 5; // "Uptown", the last: two fares, done
        MainView.cq.userVal = 2;
        MainView.cq.setQuest();
        Host.waitMs(60);
        assertTrue(MainView.cq.bShow);
        // The velnerel count before the reward.
        int velnerel = SaveData.getVelnerel();
        Host.tap(OK_X, OK_Y);
        assertEquals(velnerel + 20, SaveData.getVelnerel());
        assertFalse(MainView.cq.bShow);
        assertFalse(t.bPause);
        // Fares counted after the last quest bring no panel and no clear.
        MainView.cq.checkClear(0, 1); // two more fares delivered
        MainView.cq.checkClear(0, 1);
        Host.waitMs(60);
        assertFalse(MainView.cq.bShow);
        assertFalse(MainView.cq.bClear);
    }

    @Test
    public void pauseMenuAndLeavingSavesWhereTheTaxiIs() {
        Traffic t = enter(4, 398, 358);
        // The pause menu buttons sit at x=400: resume at y 128, garage 189, options 250, help 311
        // and quit 372.
        Host.tap(30, 30);
        assertTrue(t.bPause);
        Host.tap(400, 128); // resume
        assertFalse(t.bPause);
        Host.tap(30, 30);
        Host.tap(400, 250); // options
        assertTrue(Scene.ctrl.get(Scene.ctrl.size() - 1) instanceof CtrlOption);
        Host.tap(50, 450); // outside the panel closes it
        assertTrue(Scene.ctrl.isEmpty());
        Host.tap(400, 311); // help
        // Help starts WebDialog as a separate Activity; it is read here straight from the shadow
        // queue.
        assertEquals(WebDialog.class.getName(),
                shadowOf(Host.controller.get()).getNextStartedActivity().getComponent().getClassName());
        put(t, 379, 340);
        // mapView is changed so that the reload below shows it was saved along with the position.
        t.mapView = 1;
        Host.tap(400, 372); // quit, and OK
        // OK on the quit confirmation.
        Host.tap(500, 335);
        Host.waitMs(300);
        assertTrue(Host.scene() instanceof SceneTITLE);
        // The Activity is finished by hand so that enter can start a fresh one that reads the
        // save.
        Host.stop();
        t = enter(4, -1, 0);
        assertEquals(379, t.myCar.sx);
        assertEquals(340, t.myCar.sy);
        assertEquals(1, t.mapView);
        Host.tap(30, 30);
        Host.tap(400, 189); // garage
        Host.waitMs(300);
        assertTrue(Host.scene() instanceof SceneGARAGE);
    }

    /** A car going left meets a turn-up tile (22): the one whose plan is to go up (aiDrive 0) turns. */
    @Test
    public void carsPlanningToGoUpTurnAtTile22() {
        Traffic t = enter(4, 393, 339);
        assertEquals(22, t.getTileBase(0, 394, 344)); // a street going left crosses one going up
        // 394*50000+48000 is 48 px into tile 394, near its right edge, where a car heading left
        // enters the tile.
        Vehicle v = car(t, 394 * 50000 + 48000, 344 * 50000 + 25000, 6);
        v.aiDrive = 0;
        v.control(t);
        assertEquals(7, v.dir);
        v.setDir(6);
        v.aiDrive = 6;
        v.control(t);
        assertEquals(6, v.dir);
    }

    /** A car passes over a car behind it, changes into a free lane and probes the lane it aims at. */
    @Test
    public void carsLookAheadAndChangeLanes() {
        Traffic t = enter(4, 385, 358);
        // Empty streets, so only the cars placed here count.
        t.clearTraffic();
        Vehicle v = car(t, 370 * 50000 + 30000, 358 * 50000 + 25000, 2); // going right
        // 25 px behind the first car, in the same tile.
        car(t, 370 * 50000 + 5000, 358 * 50000 + 25000, 2); // behind it, in the same cell
        v.bSwitchLane = false;
        v.speed = 90;
        v.control(t);
        // cSpeed equal to mSpeed means the car behind did not slow it down.
        assertEquals(v.mSpeed, v.cSpeed, 0f);
        v.bChase = true; // chasing the taxi further right
        v.vCtrlType = 2;
        // run must give the same speed while chasing with vCtrlType 2.
        v.run(t);
        assertEquals(v.mSpeed, v.cSpeed, 0f);
        // going left in the lower lane, a car ahead, the upper lane free: it heads up-left into it
        Vehicle l = car(t, 372 * 50000 + 25000, 344 * 50000 + 25000, 6);
        car(t, 371 * 50000 + 25000, 344 * 50000 + 25000, 6);
        l.control(t);
        // Heading 7 with a target row of 343, the lane above.
        assertEquals(7, l.dir);
        assertEquals(343, l.tPos.y);
        // going down-right into the next lane: a car there slows it
        Vehicle d = car(t, 351 * 50000 + 25000, 348 * 50000 + 25000, 3);
        // The target tile is set by hand so the probe looks at (352,349), where a car is waiting.
        d.tPos.x = 352;
        d.tPos.y = 349;
        car(t, 352 * 50000 + 25000, 349 * 50000 + 25000, 4);
        d.speed = 60;
        d.control(t);
        assertEquals(19, d.cSpeed, 0f); // (50000 + 50000 - 71000) / 1500
    }
}
