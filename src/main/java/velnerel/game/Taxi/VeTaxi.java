/*
 * Models the taxi configured by SaveData. It builds the body sprite, optional part overlays and
 * boost animations, then updates speed, drift, velocity, jump height and legality each frame in
 * drive(). Motion works in map units scaled by map.SEG, with per-tick interval map.itv. The
 * velocity vp chases the desired displacement dp by at most gr per axis, which is how grip and
 * drifting work. drawSkidmark() keeps tyre marks in a ring of MARK_NUM screen-offset points, where
 * l.x of 0 marks a gap. draw() renders shadow, boost, body and parts in layer order, and close()
 * releases the extra animations.
 */
package velnerel.game.Taxi;

import velnerel.lib.G;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.POS;
import velnerel.lib.Sound;
import velnerel.lib.Timer;

public class VeTaxi extends Vehicle {
    /**
     * Ring size for skidmarks; the draw loop renders MARK_NUM-2 segments of it.
     */
    static final int MARK_NUM = 60;

    /**
     * One overlay per part slot, taken from SaveData.eqItem[20..23]; a slot stays null when its
     * item value is 0 or less.
     */
    MMR[] part = new MMR[4];
    /**
     * Set by drive() when speed exceeds 428 or the car faces a forbidden direction on tiles 11 to
     * 18.
     */
    boolean bIligal = false;
    int len;
    /**
     * Largest change of vp per axis per tick; recomputed from grip each drive() and cut while
     * drifting or boosting.
     */
    int gr;
    /**
     * Vertical velocity in a jump, reduced by itv every airborne tick.
     */
    int dz;

    Skidmark[] skidmark = new Skidmark[MARK_NUM];
    boolean bSndDrift = false;
    boolean bSndBoost = false;
    int idx = 0;            // skidmark idx
    boolean bBoost;
    boolean bHold;
    boolean bLDrf;
    Timer backTimer;
    Timer boostTimer;
    int dTime;
    boolean bCrash;
    MMR boost;
    MMR landing;
    /**
     * GRIP or DRIFT; a drift ends once vp has fully caught up with dp.
     */
    int gripState;
    int brake;
    public VeTaxi(POS pos) {
        super(pos);
        speed = 0;

        bCrash = false;
        img = new MMR("taxi");
        img.setLoop(true);
        landing = new MMR("bst1");
        landing.setLoop(true);
        boost = new MMR("bst");
        boost.setLoop(true);
        for(int i = 0; i < 4; i++) {
            if(SaveData.eqItem[i + 20] > 0) {
                part[i] = new MMR("tp_" + i + "_" + (SaveData.eqItem[i + 20] - 1));
                part[i].setLoop(true);
            }
        }

        // Initial half-extents from frame 4; setDir replaces them with SEG-scaled values from the
        // frame for the current direction.
        size.x = (img.img[4].getWidth() - 7) >> 1;
        size.y = (img.img[4].getHeight() * 3 / 5) >> 1;
        if(pos != null) {
            sx = pos.x; sy = pos.y;
            // Tile centre in map units: tile 3 gives (150+25)*SEG.
            x = (pos.x * 50 + 25) * map.SEG;
            y = (pos.y * 50 + 25) * map.SEG;
        }
        setDrive();

        aiDrive = -1;
        state   = CRUISE;
        gripState = GRIP;
        mSpeed = SaveData.speed * 4;
        // Acceleration normalised by max speed; each speed update divides by mSpeed again.
        acc = (int)(map.SEG * SaveData.acc / mSpeed);
        brake = SaveData.brake;
        grip = SaveData.grip;
        floor = 0;
        for(int i = 0; i < MARK_NUM; i++) {
            skidmark[i] = new Skidmark();
        }
    }

    @Override
    void drive() {
        if(!bHold) {
            if(height <= 0) {
                // In BRAKE the car brakes to 0. Once it is fully still, a 500 timer starts, and
                // after it ticks, REVERSE pushes speed toward -mSpeed/2.
                if(state == BRAKE) {
                    // Braking scales with itv: brake 300 at itv 30 removes 30 speed per tick.
                    speed -= brake * map.itv / 300;
                    if(speed <= 0) {
                        speed = 0;
                        // Reverse is armed only when velocity is also zero, so a sliding car stays
                        // in BRAKE.
                        if(vp.x == 0 && vp.y == 0) {
                            if(backTimer != null) {
                                if(backTimer.getFrame() > 0)
                                    state = REVERSE;
                            } else
                                backTimer = new Timer(500);
                        }
                    }
                } else {
                    backTimer = null;
                    // Leftover negative speed in CRUISE and ACCEL is braked back up to 0, not past
                    // it.
                    if(speed < 0 && (state == CRUISE || state == ACCEL)) {
                        speed += brake * map.itv / 300;
                        if(speed > 0)
                            speed = 0;
                    }
                }

                if(boostTimer != null) {
                    // Each update closes the fraction acc*itv/(k*mSpeed) of the gap to mSpeed. The
                    // pad boost uses k=90, manual boost 500 and normal acceleration 650, so the
                    // pad pulls hardest.
                    speed += (mSpeed - speed) * acc * map.itv / (90.0f * mSpeed);
                } else if(bBoost) {
                    // Halving grip while boosting makes the car slide more.
                    gr /= 2;
                    speed += (mSpeed - speed) * acc * map.itv / (500.0f * mSpeed);
                    // The meter drains 100 per itv unit, except on STREET maps with cash item 3
                    // held; at 0 the boost switches off.
                    if(map.gameType != Map.STREET || SaveData.cashItem[3] == 0)
                        SaveData.boost -= 100 * map.itv;
                    if(SaveData.boost < 0) {
                        SaveData.boost = 0;
                        bBoost = false;
                    }
                    if(!bSndBoost)
                        bSndBoost = true;
                } else {
                    if(bSndBoost)
                        bSndBoost = false;
                }

                // 0:flat  1:turn  2:drift
                switch(getAngleDif()) {
                    case 0:
                        // On a straight during a drift, braking restores grip, cruising sets speed
                        // to twice getSpeed(), and other states ease speed toward that value.
                        if(gripState == DRIFT) {
                            if(state == BRAKE)
                                gripState = GRIP;
                            else if(state == CRUISE)
                                speed = getSpeed() * 2;
                            else
                                speed -= (speed - getSpeed() * 2) * acc * map.itv / (650.0f * mSpeed);
                        } else {
                            if(state == ACCEL) {
                                // Fuel burns in proportion to speed unless cash item 2 is held; an
                                // empty tank or a hull at 0 halves the target speed.
                                if(SaveData.cashItem[2] == 0)
                                    SaveData.fuel -= speed * map.itv / 100.0f;
                                if(SaveData.fuel <= 0) {
                                    SaveData.fuel = 0;
                                    speed += (mSpeed / 2 - speed) * acc * map.itv / (650.0f * mSpeed);
                                } else if(SaveData.hull <= 0){
                                    speed += (mSpeed / 2 - speed) * acc * map.itv / (650.0f * mSpeed);
                                } else {
                                    speed += (mSpeed - speed) * acc * map.itv / (650.0f * mSpeed);
                                }
                            } else if(state == REVERSE) {
                                // This converges on -mSpeed/2, so REVERSE drives backwards.
                                speed -= (mSpeed / 2 + speed) * acc * map.itv / (500.0f * mSpeed / 2);
                            }
                        }
                        break;

                    case 1:
                        if(gripState == DRIFT) {
                            // Grip drops to three fifths, e.g. 50 becomes 30.
                            gr = gr * 3 / 5;
                            if(state == CRUISE)
                                speed = getSpeed() * 2;
                        }
                        break;

                    case 2:
                        // A new drift cuts grip, zeroes speed while braking, and stores the drift
                        // side from the sign of the cross product of dp and vp.
                        gr = gr * 3 / 5;
                        gripState = DRIFT;
                        if(state == CRUISE)
                            speed = getSpeed() * 2;
                        else if(state == BRAKE)
                            speed = 0;
                        bLDrf = (dp.x * vp.y - dp.y * vp.x) > 0;
                        break;
                }

                // Desired displacement this tick, along dir*45 degrees and proportional to speed
                // and itv.
                dp.x = (int)speed * MathEx.sin(dir * 45) * map.itv / 2000;
                dp.y = (int)speed * MathEx.cos(dir * 45) * map.itv / 2000;

                // vp steps toward dp by at most gr on each axis; only when both axes match does
                // gripState return to GRIP.
                int ox = dp.x - vp.x;
                int oy = dp.y - vp.y;
                if(ox > gr)
                    vp.x += gr;
                else if(ox < -gr)
                    vp.x -= gr;
                else
                    vp.x = dp.x;


                if(oy > gr)
                    vp.y += gr;
                else if(oy < -gr)
                    vp.y -= gr;
                else {
                    vp.y = dp.y;
                    if(vp.x == dp.x) {
                        gripState = GRIP;
                    }
                }

                // Each velocity axis is kept strictly below SIZESEG in magnitude.
                if(vp.x >= map.SIZESEG)
                    vp.x = map.SIZESEG - 1;
                else if(vp.x <= -map.SIZESEG)
                    vp.x = -(map.SIZESEG - 1);

                if(vp.y >= map.SIZESEG)
                    vp.y= map.SIZESEG - 1;
                else if(vp.y <= -map.SIZESEG)
                    vp.y = -(map.SIZESEG - 1);

                // Tile 38 launches the car: upward dz is 1.5 times speed, and height becomes
                // positive so the airborne branch runs next tick.
                if(cTile == 38) {
                    dz = (int)(1.5f * speed);
                    height = 1;
                }
            } else {
                // In the air, dz falls by itv each tick and height integrates it; touching 0 lands
                // the car and triggers hit effect 3.
                dz -= map.itv;
                height += dz * map.itv / 100;
                if(height <= 0) {
                    height = 0;
                    map.setHit(3, x, y);
                }
            }

            x += vp.x;
            y += vp.y;

            // gr grows with the square of itv: grip 340 at itv 10 gives 100.
            gr = grip * map.itv * map.itv / 340;

            // Speed derived from the actual velocity length rather than from the speed field.
            realSpeed = MathEx.getLength(vp.x, vp.y) / (map.itv * 2);

            if(cTile == 39 && height <= 0) {
                // Tile 39 starts a 1500 boost timer on the ground; draw() clears it when it ticks.
                boostTimer = new Timer(1500);
            }
        } else
            Sound.stop(18);

        setPosStat();
        bIligal = false;
        // Above 428 the car is always illegal. Otherwise each pair of tiles from 11 to 18 forbids
        // three neighbouring directions; tiles 11 and 15, for example, forbid 3, 4 and 5.
        if(speed > 428) {
            bIligal = true;
        } else {

            if(cTile >= 11 && cTile <= 18) {
                if(cTile == 11 || cTile == 15) {
                    if(dir == 4 || dir == 3 || dir == 5)
                        bIligal = true;
                } else if(cTile == 12 || cTile == 16) {
                    if(dir == 7 || dir == 6 || dir == 5)
                        bIligal = true;
                } else if(cTile == 13 || cTile == 17) {
                    if(dir == 7 || dir == 0 || dir == 1)
                        bIligal = true;
                } else if(dir == 1 || dir == 2 || dir == 3)
                    bIligal = true;
            }
        }

    }

    @Override
    public void setDir(int i) {
        // Wraps any integer into 0 to 7, so -1 becomes 7.
        dir = i % 8;
        if(dir < 0)
            dir += 8;

        // Frames are taken at index dir*2+8; odd, diagonal directions use half the width for both
        // axes.
        size.y = (img.img[(dir << 1) + 8].getHeight() * 3 / 5) >> 1;
        size.y *= map.SEG;
        size.x = (img.img[(dir << 1) + 8].getWidth() - 15) >> 1;
        size.x *= map.SEG;

        if(dir % 2 == 1) {
            size.y = size.x = size.x >> 1;
        }

        img.setMotion(dir);
    }

    public void drawSkidmark(G g) {
        int i;
        // Previous ring slot, wrapping from 0 to MARK_NUM-1.
        int pId = idx - 1;
        if(pId < 0)
            pId = skidmark.length - 1;
        // Marks are laid only on the ground, above speed 30, while drifting, braking or boosting.
        if(height <= 0 && speed > 30 && (gripState == DRIFT || state == BRAKE || bBoost || boostTimer != null)) {
            // A new pair of wheel points is stored only when one of them has moved more than 4
            // from the last pair, which spaces the marks out.
            if( Math.abs(skidmark[pId].l.x - ((x + MathEx.cos(dir * 45) * 15) / map.SEG + MainView.hw)) > 4 ||
                Math.abs(skidmark[pId].l.y - ((y - MathEx.sin(dir * 45) * 10) / map.SEG + MainView.hh)) > 4 ||
                Math.abs(skidmark[pId].r.x - ((x - MathEx.cos(dir * 45) * 15) / map.SEG + MainView.hw)) > 4 ||
                Math.abs(skidmark[pId].r.y - ((y + MathEx.sin(dir * 45) * 10) / map.SEG + MainView.hh)) > 4)
            {

                skidmark[idx].l.x = x / map.SEG + MathEx.cos(dir * 45) * 15 / map.SEG + MainView.hw;
                skidmark[idx].l.y = y / map.SEG - MathEx.sin(dir * 45) * 10 / map.SEG + MainView.hh;
                skidmark[idx].r.x = x / map.SEG - MathEx.cos(dir * 45) * 15 / map.SEG + MainView.hw;
                skidmark[idx].r.y = y / map.SEG + MathEx.sin(dir * 45) * 10 / map.SEG + MainView.hh;
                idx = ++idx % MARK_NUM;
            }
            // About every 200 itv units of sliding, effect 4 spawns at a random spot near the last
            // position; the random restart of dTime varies the spacing.
            dTime += map.itv;

            if(dTime > 200) {
                map.setHit(4, x - dp.x + MathEx.rand(-12 * map.SEG, 12 * map.SEG), y - dp.y + MathEx.rand(-12 * map.SEG, 12 * map.SEG));
                dTime = MathEx.rand(-50, 50);
            }
            if(!bBoost && !map.bPause)
                Sound.play(0, true);
        } else if(skidmark[pId].l.x != 0) {
            skidmark[idx].l.x = 0;
            idx = ++idx % MARK_NUM;
            Sound.stop(0);
        }

        g.drawPaint.setStrokeWidth(5);
        g.setColor(0x0);
        // Walks from the oldest slot after idx toward the newest, with alpha rising from 1 to 106
        // so older marks fade.
        int s = idx;
        for(i = 1; i < MARK_NUM - 1; i++) {
            g.setAlpha(110 * i / MARK_NUM);
            s = ++s % MARK_NUM;
            int e = (s + 1) % MARK_NUM;
            // Segments touching a gap are skipped; any point with l.x at or below 0 counts as a
            // gap.
            if(skidmark[s].l.x > 0 && skidmark[e].l.x > 0) {
                g.drawLineGL(skidmark[s].l.x - map.fx, skidmark[s].l.y - map.fy, skidmark[e].l.x - map.fx, skidmark[e].l.y - map.fy);
                g.drawLineGL(skidmark[s].r.x - map.fx, skidmark[s].r.y - map.fy, skidmark[e].r.x - map.fx, skidmark[e].r.y - map.fy);
            }
        }

        g.setColor(0xffffffff);
    }
    @Override
    public boolean draw(G g, boolean bP) {
        int i;
        drawX = (x / map.SEG - map.fx) + MainView.hw;
        // Height lifts the sprite by height/60 pixels.
        drawY = (y / map.SEG - map.fy) + MainView.hh - height / 60;

        if(speed > 0 && !bP) {
            // Frame delay shrinks as speed grows: speed 130 gives 100, with a floor of 80.
            i = (int)(15000 / (speed + 20));
            if(i < 80)
                i = 80;
            img.resume();
            img.setDelay(i);
        } else
            img.pause();

        for(i = 0; i < 4; i++) {
            if(part[i] != null) {
                // Parts copy the body's frame and motion so they stay in step.
                part[i].setFrame(img.getFrame());
                part[i].setMotion(img.getMotion());
            }
        }

        if(height > 200) {
            // The shadow appears only above height 200 and shrinks as height grows: height 1200
            // gives 0.5. Adding height/60 back puts it at ground level.
            float size = 1.0f / ((height + 800) / 1000.0f);

            g.drawImageGLScale(map.shadow, drawX, drawY + height / 60 + 9, size, size, def.CENTER);
        }

        // The boost layer is drawn under the body and the landing layer over it.
        if(!bHold && (bBoost || boostTimer != null)) {
            boost.setMotion(img.getMotion());
            boost.setDelay(50);
            landing.setMotion(img.getMotion());
            landing.setDelay(50);
            boost.draw(g, drawX, drawY);
        }

        img.draw(g, drawX, drawY);

        for(i = 0; i < 4; i++) {
            if(part[i] != null)
                part[i].draw(g, drawX, drawY);
        }

        if(!bHold && (bBoost || boostTimer != null)) {
            landing.draw(g, drawX, drawY);
            Sound.play(5, true);
            // Once the pad timer's frame elapses it is dropped, which ends the pad boost.
            if(boostTimer != null && boostTimer.isNextFrame())
                boostTimer = null;
        }
        else
            Sound.stop(5);

        if(timer != null && timer.getFrame() > 15) {
            timer = null;
        }

        return false;
    }

    @Override
    public void close() {
        super.close();
        for(int i = 0; i < 4; i++) {
            if(part[i] != null) {
                part[i].close();
                part[i] = null;
            }
        }
        if(boost != null) {
            boost.close();
            boost = null;
        }
        if(landing != null) {
            landing.close();
            landing = null;
        }
        // With the ring dropped, drawSkidmark must not run after close().
        skidmark = null;
    }

    class Skidmark {
        POS l = new POS();
        POS r = new POS();
    }
}
