/*
 * Runs the in-game driving scene. The constructor restores the taxi from SaveData and builds a
 * Traffic map for street play or a Lap map otherwise. After that, draw is called each frame and
 * touch once per input event. draw renders the map and HUD, repeats held steering through
 * buttonTimer, and carries out deferred requests: it pauses when bPause is set and leaves through
 * backMenu when bClose is set. Both the pause menu and the world map rely on map.bPause. cm and
 * imgPause are created in gamePause and released in gameResume.
 */
package velnerel.game.Taxi;

import android.content.Intent;
import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.POS;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.WebDialog;

public class ScenePLAY extends Scene
{
   /**
    * Optional script for the track; stays null when its construction throws. draw closes the scene
    * once read() returns 1.
    */
   ScriptHandler sh;
   Map map;
   MMR effect;
   /**
    * Rolling window of the last five speed samples. draw shifts each entry down one slot per
    * frame, writes the newest at index 4 and shows SaveData.avg of the window.
    */
   int[] avgSpeed = new int[5];
   /**
    * Deferred exit flag set by menu and popup handlers; the next draw calls backMenu instead of
    * drawing anything.
    */
   boolean bClose = false;
   /**
    * One row per bonus speed streak: [0] and [1] are the offset from screen centre, [2] a length
    * multiplier and [3] the frames left. A row is reseeded when [3] reaches 0.
    */
   int[][] vec = new int[5][4];
   boolean worldMap;
   /**
    * Loaded once from the zone script, three values per record. drawWorldMap marks entries from
    * SaveData.zoneOpen onward and uses [0] and [1] as the position.
    */
   int[][] zonePos;
   /**
    * Two marker lists read from scripts wm0 and wm1, each entry an x,y pair in map units.
    */
   int[][][] wmpos;
   /**
    * World-map pan offset in doubled map units on an image 1000 units across; drags subtract from
    * it and drawWorldMap clamps it.
    */
   int fx, fy;
   /**
    * Last touch position, recorded after DRAG and PRESS handling.
    */
   int px, py;
   Image[] button, mainUI;
   CtrlMenu cm;
   Image imgPause;
   /**
    * World-map icons, loaded on the first world-map draw into slots 10 to 20; the lower slots stay
    * null.
    */
   Bitmap[] imgWM;

   Num wnum = new Num("w", 10);
   VeTaxi vTaxi;
   float zoom;
   /**
    * Repeat timer for held steering, non-null from a steering press until its release. It is built
    * as Timer(300) for control type 0 and Timer(200) for the dial types.
    */
   Timer buttonTimer;

   /**
    * bHoldCar blocks all steering while true. goGarage sends backMenu to the garage. bPause is a
    * pause request that draw turns into gamePause. prsAccl and prsBrake select the pressed pedal
    * images.
    */
   boolean bHoldCar, goGarage, bPause, prsAccl, prsBrake;

   int dx, dy;
   /**
    * For control type 0, agl is -1, 0 or 1 for left, none or right. For the dial types it is a
    * sector 0 to 7, with -1 meaning none. prsDir copies the last chosen value, and drawSpeed is
    * the needle angle smoothed toward the real speed.
    */
   int prsDir = -1, agl, drawSpeed;

   /**
    * Loads the HUD images, restores the taxi and builds the map for Map.gameType. map.initMap runs
    * last, after the map is linked to this scene, the taxi, the quest and Vehicle.map.
    */
   ScenePLAY()
   {
      zoom = 100;
      m.bCanvasEnable = false;
      m.cSequence = Scene.PLAY;
      SaveData.loadUserData();
      button = new Image[10];
      mainUI = new Image[18];
      int i;
      for (i = 0; i < button.length; i++)
      {
         button[i] = Image.load("img/ui/b"+i+".png");
      }
      for (i = 0; i < mainUI.length; i++)
      {
         mainUI[i] = Image.load("img/ui/m"+i+".png");
      }
      bHoldCar = false;
      POS pos = new POS();
      pos.x = SaveData.sx;
      // SaveData.sy packs the y cell in its low 16 bits, the floor in bits 16 to 19 and the map
      // view in bits 20 to 23, the same layout backMenu writes. Example: 1179948 decodes to y 300,
      // floor 2 and view 1.
      pos.y = SaveData.sy & 0xffff;
      vTaxi = new VeTaxi(pos);
      if (Map.gameType == Map.STREET)
      {
         map = new Traffic(vTaxi);
         vTaxi.floor = (SaveData.sy >> 16) & 0xf;
         map.mapView = (SaveData.sy >> 20) & 0xf;
      }
      else
      {
         map = new Lap(vTaxi);
      }
      map.sp = this;
      map.setFocus(vTaxi);
      MainView.cq.map = map;
      try{sh=new ScriptHandler(Map.trackName, this);}catch(Exception e){sh=null;}
      vTaxi.vCtrlType = 1;
      Vehicle.map = map;
      if (Map.gameType == Map.STREET)
      {
         Sound.playbg(1);
         map.closeMap(SaveData.zoneOpen);
      }
      else
      {
         Sound.stopbg();
      }
      // The dial starts with no segment highlighted, because -1 matches none of the eight clip
      // cases in draw.
      if (SaveData.bControlType == 1)
      {
         agl = -1;
      }

      map.initMap();
   }

   /**
    * Releases images, numbers, the effect, the script and the menu; the null checks cover the
    * items created only on demand.
    */
   public void close()
   {
      m.bCanvasEnable = true;
      map.close();
      G.recycle(button);
      G.recycle(mainUI);
      G.recycle(imgWM);
      if (imgPause!= null)
      {
         imgPause.recycle();
         imgPause=null;
      }
      wnum.close();
      if (effect != null) effect.close();
      Sound.stop(0);
      if(sh != null) sh.close();
      if (cm != null) cm.close();
   }

   void addOption()
   {
      ctrl.add(new CtrlOption(this));
   }

   /**
    * Saves progress for the game type, then picks the next scene. That is the garage when goGarage
    * is set, otherwise title for street, the time-attack scene for time attack and drift, and
    * tutorial for any other type.
    */
   void backMenu()
   {
      m.bCanvasEnable = true;
      if ((Map.gameType == Map.TIMEATTACK)||(Map.gameType == Map.DRIFT))
         SaveData.saveCar();
      if (Map.gameType == Map.STREET)
      {
         SaveData.sx = vTaxi.sx;
         // Floor and view sit above the 16-bit y, so the packing decodes correctly only while sy
         // fits in 16 bits and floor and view are each below 16.
         SaveData.sy = vTaxi.sy + (vTaxi.floor<<16);
         SaveData.sy+=(map.mapView<<20); 
         SaveData.saveCar();
         SaveData.saveUserData();         
      }
      if (goGarage)
      {
         m.nextScene(Scene.GARAGE);
      }
      else
      {
         if (Map.gameType == Map.STREET)
         {
            m.nextScene(Scene.TITLE);
         }
         else if ((Map.gameType == Map.TIMEATTACK)||(Map.gameType == Map.DRIFT))
         {
            m.nextScene(Scene.TIMEATTACK);
         }
         else
         {
            m.nextScene(Scene.TUTORIAL);
         }
      }
   }

   public void pause()
   {
      bPause = true;
   }

   /**
    * Sound.pause runs on every call, but the menu and pause image are built only when the map is
    * not already paused, so a repeated call creates no second menu.
    */
   public void gamePause()
   {
      Sound.pause();
      if (!map.bPause)
      {
         m.bCanvasEnable = true;
         map.pause();
         // Stops the two looping sound channels and clears the taxi's boost and drift sound flags.
         Sound.stop(0);
         Sound.stop(5);
         vTaxi.bSndBoost = false;
         vTaxi.bSndDrift = false;
         cm = new CtrlMenu(m.hw - 160, 
                           m.hh - 140, 320, 300, 1, 5)
         {
            public void init()
            {
               int i;
               for (i = 0; i < 5; i++)
               {
                  // Outside street play, slot 1 shows image 5 and restarts the race. In time
                  // attack and drift, slot 3 shows image 1, the image street play uses for its
                  // garage slot, since there slot 3 leads to the garage.
                  if ((i == 1)&&(Map.gameType != Map.STREET))
                  {
                     getButton(i).setBaseImage("img/ps/5.png");
                     getButton(i).setFocusImage("img/ps/5f.png");
                  }
                  else if ((i == 3)&&((Map.gameType == Map.TIMEATTACK)||
                                      (Map.gameType == Map.DRIFT)))
                  {
                     getButton(i).setBaseImage("img/ps/1.png");
                     getButton(i).setFocusImage("img/ps/1f.png");
                  }
                  else
                  {
                     getButton(i).setBaseImage("img/ps/"+i+".png");
                     getButton(i).setFocusImage("img/ps/"+i+"f.png");
                  }
               }
               alignButton();
            }
            public void ctrlEvent(int cmd, int val)
            {
               // Button index: 0 resumes, 1 goes to the garage or restarts, 2 opens options, 3
               // goes to the garage or opens a web page, 4 quits after confirmation.
               if (cmd == def.RELEASE)
               {
                  if (val == 0)
                  {
                     ScenePLAY.this.gameResume();
                  }
                  else if (val == 1)
                  {
                     if (Map.gameType == Map.STREET)
                     {
                        // Below progress 3 the garage is refused with an OK popup. During
                        // Map.TRANS the player must confirm first; otherwise the scene leaves
                        // straight away through bClose.
                        if (SaveData.progress < 3)
                        {
                           ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OK, 
                                                  G.mC.getString(R.string.var9))
                           {
                              public void ctrlEvent(int cmd, int item)
                              {
                              }
                           });
                        }
                        else if (ScenePLAY.this.map.state == Map.TRANS)
                        {
                           ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL, 
                                                  G.mC.getString(R.string.var6))
                           {
                              public void ctrlEvent(int cmd, int item)
                              {
                                 if (item == 1)
                                 {
                                    ScenePLAY.this.goGarage = true;
                                    // Setting bClose defers the scene change to the next draw,
                                    // which calls backMenu.
                                    ScenePLAY.this.bClose = true;
                                 }
                              }
                           });
                        }
                        else
                        {
                           ScenePLAY.this.goGarage = true;
                           ScenePLAY.this.bClose = true;
                        }
                     }
                     else
                     {
                        // Restarts by loading a fresh PLAY scene.
                        m.nextScene(Scene.PLAY);
                     }
                  }
                  else if (val == 2)
                  {
                     ScenePLAY.this.addOption();
                  }
                  else if (val == 3)
                  {
                     if ((Map.gameType == Map.TIMEATTACK)||
                         (Map.gameType == Map.DRIFT))
                     {
                        ScenePLAY.this.goGarage = true;
                        ScenePLAY.this.bClose = true;
                     }
                     else
                     {
                        // Outside time attack and drift, slot 3 opens WebDialog as a separate
                        // activity.
                        Intent intent = new Intent(G.mC, WebDialog.class);
                        G.mC.startActivity(intent);
                     }
                  }
                  else if (val == 4)
                  {
                     ScenePLAY.ctrl.add(new CtrlPopup(CtrlPopup.OKCANCEL, 
                                            G.mC.getString(R.string.var1))
                        {
                           public void ctrlEvent(int cmd, int item)
                           {
                              if (item == 1)
                              {
                                 ScenePLAY.this.bClose = true;
                              }
                           }
                        });
                  }
               }
            }
         };

         imgPause = Image.loadPng("img/ps/bg");
     }
   }

   /**
    * Undoes gamePause only when the map is paused: it drops the pause image and menu, resumes the
    * map and disables the canvas again. Sound.resume runs in every case.
    */
   public void gameResume()
   {
      if (map.bPause)
      {
         if (imgPause != null)
         {
            imgPause.recycle();
            imgPause = null;
         }
         map.resume();
         if (cm != null) cm.close();
         cm = null;
         m.bCanvasEnable = false;
      }
      Sound.resume();
   }

   /**
    * A value of 0 resumes play; any other value does nothing.
    */
   public void changeShot(int value)
   {
      if (value == 0)
      {
         gameResume();
      }
   }

   /**
    * Draws the world map panned by fx, fy and scaled by the current zoom, then overlays markers,
    * the taxi and either the destination or the event list.
    */
   public void drawWorldMap(G g)
   {
      int tfx, tfy, i;
      // Slots 10 to 20 are loaded once and kept until close; slot 17 loads img/grg/e7 instead of a
      // wm image and serves as the zone marker.
      if (imgWM == null)
      {
         imgWM = new Bitmap[21];
         for (i = 10; i < imgWM.length; i++)
         {
            if (i == 17)
               imgWM[i] = G.loadPng("img/grg/e7");
            else
               imgWM[i] = G.loadPng("img/wm"+i);
         }
      }
      zoom = m.getZoomVal();
      // Zoom is applied about the screen centre: tfx = -fx*zoom + hw*(1-zoom). Example: fx 200, hw
      // 400 and zoom 2 give -400 - 400 = -800.
      tfx = (int)((-fx)*zoom + m.hw*(1f-zoom));
      tfy = (int)((-fy)*zoom + m.hh*(1f-zoom));
      if (tfx > 0)
      {
         tfx = 0;
         fx = 0;
      }
      else if (tfx < -(1000*zoom - m.w))
      {
         // At the right edge, fx is reset to -hw + 1000 - hw/zoom, the pan that yields exactly
         // this tfx. With w 800 and zoom 2 the limit is -1200 and fx becomes 400, and -400*2 +
         // 400*(1-2) = -1200.
         tfx = (int)-(1000*zoom - m.w);
         fx = (int)(-m.hw + 1000 - m.hw/zoom);
      }

      if (tfy > 0)
      {
         tfy = 0;
         fy = 0;
      }
      else if (tfy < -(1000*zoom - m.h))
      {
         tfy = (int)-(1000*zoom - m.h);
         fy = (int)(-m.hh + 1000 - m.hh/zoom);
      }

      // Map coordinates are doubled to image units and then scaled by zoom, as for every marker
      // below.
      g.drawImageScale(Map.bmpWM, tfx, tfy, zoom, zoom, 0);
      for (i = 0; i < wmpos[0].length; i++)
      {
         g.drawImage(imgWM[13], (int)(tfx+wmpos[0][i][0]*2*zoom), (int)(tfy+wmpos[0][i][1]*2*zoom), 
                     def.BC);
      }
      for (i = 0; i < wmpos[1].length; i++)
      {
         g.drawImage(imgWM[14], (int)(tfx+wmpos[1][i][0]*2*zoom), (int)(tfy+wmpos[1][i][1]*2*zoom), 
                     def.BC);
      }
      // draw mission zone
      for (i = SaveData.zoneOpen; i < zonePos.length; i++)
      {
         // Zones before SaveData.zoneOpen get no marker.
         int dx = (int)(tfx+zonePos[i][0]*2*zoom);
         int dy = (int)(tfy+zonePos[i][1]*2*zoom);
         g.drawImage(imgWM[17], dx, dy, def.CENTER);
      }

      // The taxi icon bobs by Timer.getFrameLoop(0, 3, 80) pixels, and its y is shifted two map
      // units down before scaling.
      g.drawImage(imgWM[10], (int)(tfx+vTaxi.sx*2*zoom), (int)(tfy+(vTaxi.sy+2)*2*zoom)-
                  Timer.getFrameLoop(0, 3, 80), def.BC);
      // With an active destination, its pixel position is divided by Map.SIZESEG to get map units;
      // without one, the event destinations are listed instead.
      if (map.destPos != null)
      {
         g.drawImage(imgWM[11], (int)(tfx+map.destPos[map.cDest].x/Map.SIZESEG*2*zoom), 
                     (int)(tfy+(map.destPos[map.cDest].y/Map.SIZESEG+2)*2*zoom)-
                     Timer.getFrameLoop(0, 3, 80)+30, 
                     def.BC);
      }
      else
      {
         for (i = 0; i < map.eventDest.length; i++)
         {
            // Events unlock in order: the list stops at the first event whose predecessor has no
            // star. Example: stars 2, 0, 1 draw events 1 and 2 and stop before event 3.
            if (i > 0)
            {
               if(SaveData.eventStar[i-1]==0) break;
            }
            g.drawImage(imgWM[13+map.eventDest[i][3]], (int)(tfx+map.eventDest[i][0]*2*zoom),
                        (int)(tfy+map.eventDest[i][1]*2*zoom), def.CENTER);
            // A starred event shows icon 17 plus its star count, so counts above 3 would fall past
            // the 21-slot array. An unstarred event shows its 1-based number.
            if(SaveData.eventStar[i] > 0)
            {
               g.drawImage(imgWM[17+SaveData.eventStar[i]], (int)(tfx+map.eventDest[i][0]*2*zoom),
                           (int)(tfy+map.eventDest[i][1]*2*zoom), def.CENTER);
            }
            else
            {
               wnum.drawNumber(g, i+1, (int)(tfx+map.eventDest[i][0]*2*zoom)-5, 
                               (int)(tfy+map.eventDest[i][1]*2*zoom)-1, 
                               def.CENTER);
            }
         }
      }
      // Close button, placed over the top-left 70 by 70 release area that touch treats as leaving
      // the world map.
      g.drawImage(imgWM[12], 5, 5, 0);
   }

   /**
    * Pauses the map, loads marker data on first use, sets the zoom range and centres the view on
    * the taxi.
    */
   public void initWorldMap()
   {
      map.pause();
      int i, j;
      if (zonePos == null)
      {
         LoadScript loadScript = new LoadScript("zone");
         zonePos = new int[loadScript.length][3];
         for (i = 0; i < loadScript.length; i++)
         {
            // Each record is read from its own offset, two bytes per value.
            loadScript.goOffset(i);
            zonePos[i][0] = loadScript.getByte2();//ZONEX
            zonePos[i][1] = loadScript.getByte2();//ZONEY
            zonePos[i][2] = loadScript.getByte2();
         }
         loadScript.close();
      }
      if (wmpos == null)
      {
         wmpos = new int[2][][];
         for (j = 0; j < wmpos.length; j++)
         {
            LoadScript loadScript = new LoadScript("wm"+j);
            wmpos[j] = new int[loadScript.length][2];
            for (i = 0; i < loadScript.length; i++)
            {
               loadScript.goOffset(i);
               wmpos[j][i][0] = loadScript.getByte2();
               wmpos[j][i][1] = loadScript.getByte2();
            }
            loadScript.close();
         }
      }
      m.setZoomVal(0.8f, 2.2f);
      zoom = m.getZoomVal();
      // The view starts centred on the taxi in doubled units and is clamped to 0..1000-w and
      // 0..1000-h. Example: a taxi at x 100 with hw 400 gives -200, which is clamped to 0.
      fx = vTaxi.sx*2 - m.hw;
      fy = vTaxi.sy*2 - m.hh;
      if (fx < 0) fx = 0;
      else if (fx > 1000-m.w)
         fx = 1000-m.w;
      if (fy < 0) fy = 0;
      else if (fy > 1000-m.h)
         fy = 1000-m.h;
      // touch routes input to the world map only while map.bPause is also true, which the
      // map.pause call above provides.
      worldMap = true;
      Sound.stop(0);
      Sound.stop(5);
      vTaxi.bSndBoost = false;
      vTaxi.bSndDrift = false;
   }

   /**
    * Handles deferred pause and exit first, then draws either the world map or the driving view
    * and HUD, and advances held steering.
    */
   public void draw(G g)
   {
      if (bPause)
      {
         gamePause();
         bPause = false;
      }
      g.setAlpha(255);
      // A close request ends the frame after backMenu, so nothing else is drawn.
      if (bClose)
      {
         backMenu();
         return;
      }
      // A script result of 1 only sets bClose; the scene leaves on the next frame.
      if ((sh != null)&&(sh.read() == 1))
      {
         bClose = true;
         return;
      }
      if (!worldMap)
      {
         if (SaveData.maxBoost > 0)
         {
            if (vTaxi.bBoost)
               map.draw(g);
            else
               map.draw(g);
            g.drawImageGL(button[3], m.w-60, m.h-218, 
                          def.CENTER);
            if (vTaxi.bBoost)
            {
               g.drawImageGL(button[8], m.w-60, m.h-218, 
                             def.CENTER);
            }
            // draw boost gauge
            g.drawImageGL(mainUI[4], m.w-118, 3, def.R);
            // The clip reveals the gauge from the bottom: top = 111 - boost*106/maxBoost. Example:
            // boost 100 of 200 starts at 58, and an empty gauge starts at 111.
            g.setClip(m.w-186, 111-SaveData.boost*106/SaveData.maxBoost, 100, 106);
            g.drawImageGL(mainUI[5], m.w-186, 5, 0);
            g.resetClip();
         }
         else
         {
            map.draw(g);
         }
         // The fuel warning takes precedence over the hull warning; each alternates between two
         // images through Timer.getFrame.
         if (SaveData.fuel <= 0)
         {
            g.drawImageGL(mainUI[12+Timer.getFrame(0, 1, 120)], m.hw, 
                          m.hh-45+Timer.getFrameLoop(0, 5, 60), 
                          def.CENTER);
         }
         else if (SaveData.hull <= 0)
         {
            g.drawImageGL(mainUI[14+Timer.getFrame(0, 1, 120)], m.hw, 
                          m.hh-45+Timer.getFrameLoop(0, 5, 60), 
                          def.CENTER);
            
         }
         if (map.bonusState[0] != 0)
         {
            // Streak direction is the taxi velocity divided by map.itv and 35 and then negated, so
            // streaks trail away from the direction of travel.
            int vx = -(vTaxi.vp.x/map.itv)/35;
            int vy = -(vTaxi.vp.y/map.itv)/35;
            for (int i = 0; i < 5; i++)
            {
               if (vec[i][3] == 0)
               {
                  vec[i][0] = MathEx.rand(-25, 25)+vx;
                  vec[i][1] = MathEx.rand(-25, 25)+vy;
                  vec[i][2] = MathEx.rand(3, 6);
                  vec[i][3] = MathEx.rand(4, 7);
               }
               // Each streak is drawn twice, a wide translucent orange stroke with a thin stroke
               // over it. It is then moved along its own length and its lifetime counted down.
               g.drawPaint.setStrokeWidth(2);
               g.setColor(0x80ffb751);
               g.drawLineGL(m.hw+vec[i][0], m.hh+vec[i][1],
                            m.hw+vec[i][0]+vec[i][2]*vx, 
                            m.hh+vec[i][1]+vec[i][2]*vy);
               g.drawPaint.setStrokeWidth((float)0.7);
               g.setColor(0xa0ff00);
               g.drawLineGL(m.hw+vec[i][0], m.hh+vec[i][1],
                            m.hw+vec[i][0]+vec[i][2]*vx, 
                            m.hh+vec[i][1]+vec[i][2]*vy);
               g.setColor(0xffffffff);
               vec[i][3]--;
               vec[i][0] += vec[i][2]*vx;
               vec[i][1] += vec[i][2]*vy;
            }
            g.setAlpha(255);
         }
         if (!bHoldCar)
         {
            // Two-button wheel: button[9] is clipped to the left part for agl -1 or the right part
            // for agl 1; agl 0 shows no highlight.
            if (SaveData.bControlType == 0)
            {
               g.drawImageGL(button[4], 130, m.h-70, def.CENTER);
               if (agl == -1)
               {
                  g.setClip(23, m.h-170, 100, 170);
                  g.drawImageGL(button[9], 130, m.h-70, def.CENTER);
                  g.resetClip();
               }
               else if (agl == 1)
               {
                  g.setClip(130, m.h-170, 212, 170);
                  g.drawImageGL(button[9], 130, m.h-70, def.CENTER);
                  g.resetClip();
               }
            }
            else if (SaveData.bControlType == 1)
            {
               g.drawImageGL(button[0], 130, m.h-130, def.CENTER);
               if (agl != -1)
               {
                  // The clip rectangles run clockwise from the top segment, in the same order as
                  // the sectors setAngle produces, so only the pressed segment of button[5] shows.
                  switch (agl)
                  {
                     case 0:
                        g.setClip(95, m.h-255, 70, 90);
                        break;
                     case 1:
                        g.setClip(165, m.h-255, 92, 88);
                        break;
                     case 2:
                        g.setClip(165, m.h-165, 70, 66);
                        break;
                     case 3:
                        g.setClip(165, m.h-100, 70, 90);
                        break;
                     case 4:
                        g.setClip(95, m.h-100, 70, 90);
                        break;
                     case 5:
                        g.setClip(5, m.h-100, 93, 90);
                        break;
                     case 6:
                        g.setClip(5, m.h-165, 93, 66);
                        break;
                     case 7:
                        g.setClip(5, m.h-255, 93, 90);
                        break;
                  }
                  g.drawImageGL(button[5], 130, m.h-130, 
                                def.CENTER);
                  g.resetClip();
               }
            }
         }
         // Control type 2 has no wheel or pedals, only two brake images in the bottom corners,
         // matching the 130-pixel brake zones in touch.
         if (SaveData.bControlType == 2)
         {
            g.drawImageGL(button[1], 0, m.h, def.B);
            g.drawImageGL(button[1], m.w, m.h, 
                          40);
         }
         else
         {
            g.drawImageGL(button[1], m.w-200, m.h-80, 
                          def.CENTER);
            g.drawImageGL(button[2], m.w-60, m.h-88, 
               def.CENTER);
            if (prsBrake)
            {
               g.drawImageGL(button[6], 
                             m.w-200, m.h-80, 
                             def.CENTER);
            }
            if (prsAccl)
            {
               g.drawImageGL(button[7], m.w-60, m.h-88, 
                  def.CENTER);
            }
         }
         g.drawImageGL(mainUI[7], 6, 6, def.L);
         if (Map.gameType == Map.STREET)
         {
            g.drawImageGL(mainUI[8], 72, 6, def.L);
            if (MainView.cq.bQuest)
            {
               g.drawImageGL(mainUI[16], m.w-3, 130, def.R);
               if ((MainView.cq.cqVal[0] == 0)||
                   (MainView.cq.cqVal[0] == 10))
               {
                  g.drawImageGL(mainUI[17], m.w-28, 180, def.R);
                  map.number.drawNumberGL(g, MainView.cq.userVal, 
                                          m.w-40, 180, def.R);
                  map.number.drawNumberGL(g, MainView.cq.cqVal[1], 
                                          m.w-34, 180, def.L);
               }
            }
         }
         g.drawImageGL(mainUI[0], m.w-3, 3, def.R);
         int i;
         for (i = 0; i < 4; i++)
         {
            avgSpeed[i] = avgSpeed[i+1];
         }
         avgSpeed[4] = vTaxi.getSpeed();
         m.number[0].drawNumberGL(g, SaveData.avg(avgSpeed), 
                                         m.w-53, 40, def.R);
         // The needle target is speed scaled to 0..252 of mSpeed. drawSpeed moves at most 10 per
         // frame toward it and then snaps: from 0 toward 126 it reads 10, 20, ... 120, then 126.
         int cpeed = (int)vTaxi.speed*252/(int)vTaxi.mSpeed;
         if (cpeed > drawSpeed+10)
            drawSpeed += 10;
         else if (cpeed < drawSpeed-10)
            drawSpeed -= 10;
         else
            drawSpeed = cpeed;
         g.drawImageGL(mainUI[9], 420, 3, 0);
         // Math.abs keeps the needle on the same side when speed is negative.
         g.drawImageGLAngle(mainUI[1], m.w-82, 54, 
                       Math.abs(drawSpeed), 
                       def.CENTER);
         //draw hull
         g.setClip(m.w-151, 106-SaveData.hull*100/SaveData.maxHull, 
                   59, 100);
         // The clip set just above shows the hull bar from the bottom, with top = 106 -
         // hull*100/maxHull and height 100; the fuel bar below uses the same rule.
         g.drawImageGL(mainUI[2], m.w-151, 6, def.L);
         //draw fuel
         g.setClip(m.w-67, 106-SaveData.fuel*100/SaveData.maxFuel, 
                   59, 100);
         g.drawImageGL(mainUI[3], m.w-67, 6, def.L);
         //draw exp
         g.setClip(425, 6, SaveData.exp*187/SaveData.maxExp, 27);
         // If any of the three bonus states is active, the exp bar is tinted from red toward
         // yellow by cycling its green channel, and sound 17 loops while unpaused. Otherwise the
         // plain bar is drawn and sound 17 is stopped.
         if ((map.bonusState[0] == 0)&&(map.bonusState[1] == 0)&&(map.bonusState[2] == 0))
         {
            g.drawImageGL(mainUI[10], 425, 6, 0);
            Sound.stop(17);
         }
         else
         {
            g.drawImageGLColor(mainUI[10], 425, 6, 
                               0xffff0000+(Timer.getFrameLoop(0, 0xff, 1)<<8));
            if (!map.bPause) Sound.play(17, true);
         }
         g.resetClip();
         g.drawImageGL(mainUI[11], 400, 4, 0);
         // A level-up is handled once: it draws the scaled level number, starts a non-looping
         // effect and plays sound 13, then clears the flag. The effect keeps drawing on later
         // frames until its draw returns true.
         if (SaveData.bLvup)
         {
            SaveData.lvNum.drawNumberScaleGL(g, SaveData.level, 400, 5, 2, def.R);
            effect = new MMR("eff");
            effect.setLoop(false);
            Sound.play(13, false);
            SaveData.bLvup = false;
         }
         else
         {
            SaveData.lvNum.drawNumberGL(g, SaveData.level, 400, 5, def.R);
         }
         if ((effect != null)&&(effect.draw(g, 400, 25)))
         {
            effect.close();
            effect = null;
         }
         SaveData.drawGoldGL(g, 144, 6);
         if(sh != null)
         {
            sh.draw(g);
         }
         // The world map also pauses the map but never creates imgPause, so the menu is drawn only
         // for a real pause.
         if (map.bPause)
         {
            if (imgPause != null)
            {
               g.drawImageGL(imgPause, m.hw, m.hh, 
                             def.CENTER);
               cm.draw(g);
            }
         }
         // While steering is held, each timer tick turns the taxi one step: for type 0 by agl
         // itself, for the dial types toward the target sector.
         if (buttonTimer != null)
         {
            if (buttonTimer.isNextFrame())
            {
               if (SaveData.bControlType == 0)
               {
                  if ((!bHoldCar)&&(!vTaxi.bHold)&&(agl != 0))
                     vTaxi.setDir(vTaxi.dir+agl);
               }
               else if (agl != vTaxi.dir)
               {
                  // Turns clockwise when the target is less than four steps ahead or more than
                  // four behind, and counterclockwise otherwise. Example: dir 2 and agl 5 give +1;
                  // dir 7 and agl 1 give +1, passing 8 to setDir; dir 0 and agl 4 give -1.
                  if (((agl > vTaxi.dir)&&((agl-vTaxi.dir) < 4))||
                      ((agl < vTaxi.dir)&&((vTaxi.dir-agl) > 4)))
                  {
                     if ((!bHoldCar)&&(!vTaxi.bHold))
                        vTaxi.setDir(vTaxi.dir+1);
                  }
                  else
                  {
                     if ((!bHoldCar)&&(!vTaxi.bHold))
                        vTaxi.setDir(vTaxi.dir-1);
                  }
               }
            }
         }
         // mission quest
         if ((!map.bPause)&&(MainView.cq.bClear)&&(Map.gameType == Map.STREET))
         {
            // A cleared quest in street play shows its result and pauses the map; the unpaused
            // check keeps this from repeating while the result is shown.
            MainView.cq.show();
            map.pause();
         }
      }
      else
      {
         drawWorldMap(g);
      }
   }

   /**
    * Turns a touch point into a steering sector stored in agl and prsDir; ignored while bHoldCar
    * is set.
    */
   void setAngle(int x, int y)
   {
      if (!bHoldCar)
      {
         if (SaveData.bControlType == 2)
         {
            int tx = x-m.hw;
            int ty = y-m.hh;
            // A touch within 14 pixels of the centre sets BRAKE and returns, leaving agl and
            // prsDir unchanged.
            if (MathEx.getLength(tx, ty) < 14)
            {
               vTaxi.state = Vehicle.BRAKE;
               return;
            }
            else
            {
               vTaxi.state = Vehicle.ACCEL;
            }
            agl = MathEx.getAngle(tx, ty);
         }
         else
         {
            // Dial control measures the angle from the wheel centre at (130, h-130).
            agl = MathEx.getAngle(x-130, y-(m.h-130));
         }
         // Straight sectors are 60 degrees wide and diagonals 30: 0 covers above 330 or below 30,
         // 1 covers 30 to 60, 2 covers 61 to 119, and so on. Example: 45 gives 1, 90 gives 2 and
         // 315 gives 7.
         if ((agl > 330 || agl < 30))
            agl = 0;
         else if (agl <= 60)
            agl = 1;
         else if (agl < 120)
            agl = 2;
         else if (agl <= 150)
            agl = 3;
         else if (agl < 210)
            agl = 4;
         else if (agl <= 240)
            agl = 5;
         else if (agl < 300)
            agl = 6;
         else
            agl = 7;
         prsDir = agl;
      }
   }

   /**
    * Routes one touch event; while the map is paused, input goes only to the world map or the
    * pause menu.
    */
   public void touch(int event, int x, int y)
   {
      if (map.bPause)
      {
         if (worldMap)
         {
            if (event == def.RELEASE)
            {
               if ((x < 70)&&(y < 70))
               {
                  gameResume();
                  worldMap = false;
                  return;
               }
            }
            else if (event == def.DRAG)
            {
               // m.dragPos is subtracted from the pan, and drawWorldMap clamps the result on the
               // next frame.
               fx -= m.dragPos.x;
               fy -= m.dragPos.y;
            }
         }
         else
         {
            cm.point(event, x, y);
         }
         return;
      }
      if (event == def.DRAG)
      {
         // Dragging into the right side above the pedals turns boost on when any boost is left.
         if (x > m.w-140 && y < m.h-200)
         {
            if (SaveData.boost > 0)
               vTaxi.bBoost = true;
         }
         else if (SaveData.bControlType == 2)
         {
            // The bottom corners brake, or reverse when the taxi is already moving backwards.
            if ((y > m.h-100)&&
                ((x < 130)||(x > m.w-130)))
            {
               if (vTaxi.speed < 0)
                  vTaxi.state = Vehicle.REVERSE;
               else
                  vTaxi.state = Vehicle.BRAKE;
               prsBrake = true;
            }
            else
            {
               // Drag steering starts a Timer(200) on first entry; later drags step toward the
               // sector when it ticks.
               setAngle(x, y);
               if (buttonTimer != null)
               {
                  if (buttonTimer.isNextFrame())
                  {
                     if (agl != vTaxi.dir)
                     {
                        if (((agl > vTaxi.dir)&&((agl-vTaxi.dir) < 4))||
                            ((agl < vTaxi.dir)&&((vTaxi.dir-agl) > 4)))
                        {
                           if ((!bHoldCar)&&(!vTaxi.bHold))
                              vTaxi.setDir(vTaxi.dir+1);
                        }
                        else
                        {
                           if ((!bHoldCar)&&(!vTaxi.bHold))
                              vTaxi.setDir(vTaxi.dir-1);
                        }
                     }
                  }
               }
               else
               {
                  buttonTimer = new Timer(200);
               }
            }
         }
         else
         {
            // The drag steering area is 260 pixels square from the bottom-left, smaller than the
            // 300 used for presses and releases.
            if ((x > 0 && x < 260)&&(y > m.h-260))
            {
               if (SaveData.bControlType == 0)
               {
                  if (buttonTimer != null)
                  {
                     if (buttonTimer.isNextFrame())
                     {
                        // Left of x 130 turns left and right of it turns right, one step per tick
                        // of the Timer(300).
                        if (x < 130)
                        {
                           if ((!bHoldCar)&&(!vTaxi.bHold))
                           {
                              agl = -1;
                              vTaxi.setDir(vTaxi.dir-1);
                              prsDir = 0;
                           }
                        }
                        else
                        {
                           if ((!bHoldCar)&&(!vTaxi.bHold))
                           {
                              agl = 1;
                              prsDir = 1;
                              vTaxi.setDir(vTaxi.dir+1);
                           }
                        }
                     }
                  }
                  else
                  {
                     buttonTimer = new Timer(300);
                  }
               }
               else
               {
                  setAngle(x, y);
                  if (buttonTimer != null)
                  {
                     if (buttonTimer.isNextFrame())
                     {
                        if (agl != vTaxi.dir)
                        {
                           if (((agl > vTaxi.dir)&&((agl-vTaxi.dir) < 4))||
                               ((agl < vTaxi.dir)&&((vTaxi.dir-agl) > 4)))
                           {
                              if ((!bHoldCar)&&(!vTaxi.bHold))
                                 vTaxi.setDir(vTaxi.dir+1);
                           }
                           else
                           {
                              if ((!bHoldCar)&&(!vTaxi.bHold))
                                 vTaxi.setDir(vTaxi.dir-1);
                           }
                        }
                     }
                  }
                  else
                  {
                     buttonTimer = new Timer(200);
                  }
               }
            }
            else if (x > m.w-300 && y > m.h-200)
            {
               // The right 120 pixels are the accelerator. The rest of the pedal strip brakes, or
               // reverses when moving backwards, so at speed 0 a drag here brakes.
               vTaxi.bBoost = false;
               if (x > m.w-120)
               {
                  vTaxi.state = Vehicle.ACCEL;
                  prsAccl = true;
                  prsBrake = false;
               }
               else
               {
                  if (vTaxi.speed < 0)
                  {
                     vTaxi.state = Vehicle.REVERSE;
                  }
                  else
                  {
                     vTaxi.state = Vehicle.BRAKE;
                  }
                  prsBrake = true;
                  prsAccl = false;
               }
            }
            else
            {
               // Dragging off every control releases the pedals. With auto accelerate the taxi
               // keeps driving; otherwise it brakes while moving forward and cruises in all other
               // cases.
               if (SaveData.bAutoAccel)
               {
                  vTaxi.state = Vehicle.ACCEL;
               }
               else
               {
                  if (vTaxi.speed > 0)
                     vTaxi.state = Vehicle.BRAKE;
                  else
                     vTaxi.state = Vehicle.CRUISE;
               }
               prsAccl = false;
               prsBrake = false;
            }
         }
         px = x;
         py = y;
         return;
      }
      if (event == def.PRESS)
      {
         // The quest icon is tested before the boost area, which also covers it.
         if (x > m.w-80 && y > 125 && y < 200 && MainView.cq.bQuest)
         {
            MainView.cq.show();
            map.pause();
         }
         else if (x > m.w-80 && y < m.h-200)
         {
            if (SaveData.boost > 0)
            {
               vTaxi.bBoost = true;
               vTaxi.state = Vehicle.ACCEL;
            }
         }
         else if (x < 140 && y < 70)
         {
            // The left half of the top-left corner toggles pause; the right half opens the world
            // map, in street play only.
            if (x < 70)///pause
            {
               if (map.bPause)
               {
                  gameResume();
               }
               else
               {
                  bPause = true;
               }
            }
            else if (Map.gameType == Map.STREET)
            {
               initWorldMap();
            }
            // Either corner button also cancels boost.
            vTaxi.bBoost = false;
         }
         else if (SaveData.bControlType == 2)
         {
            if ((y > m.h-100)&&
                ((x < 130)||(x > m.w-130)))
            {
               if (vTaxi.speed < 0)
               {
                  vTaxi.state = Vehicle.REVERSE;
               }
               else
               {
                  vTaxi.state = Vehicle.BRAKE;
               }
            }
            else
            {
               // A press turns one step at once and starts a new Timer(200), replacing any earlier
               // timer.
               setAngle(x, y);
               if (agl != vTaxi.dir)
               {
                  if (((agl > vTaxi.dir)&&((agl-vTaxi.dir) < 4))||
                      ((agl < vTaxi.dir)&&((vTaxi.dir-agl) > 4)))
                  {
                     if ((!bHoldCar)&&(!vTaxi.bHold))
                        vTaxi.setDir(vTaxi.dir+1);
                  }
                  else
                  {
                     if ((!bHoldCar)&&(!vTaxi.bHold))
                        vTaxi.setDir(vTaxi.dir-1);
                  }
               }
               buttonTimer = new Timer(200);
            }
         }
         else
         {
            if ((x > 0 && x < 300)&&(y > m.h-300))
            {
               if (SaveData.bControlType == 0)
               {
                  // Type 0 turns one step on press and starts a Timer(300), so that holding
                  // repeats the turn in draw.
                  if (x < 130)
                  {
                     if ((!bHoldCar)&&(!vTaxi.bHold))
                     {
                        agl = -1;
                        vTaxi.setDir(vTaxi.dir-1);
                     }
                  }
                  else
                  {
                     if ((!bHoldCar)&&(!vTaxi.bHold))
                     {
                        agl = 1;
                        vTaxi.setDir(vTaxi.dir+1);
                     }
                  }
                  buttonTimer = new Timer(300);
               }
               else
               {
                  setAngle(x, y);
                  if (agl != vTaxi.dir)
                  {
                     if (((agl > vTaxi.dir)&&((agl-vTaxi.dir) < 4))||
                         ((agl < vTaxi.dir)&&((vTaxi.dir-agl) > 4)))
                     {
                        if ((!bHoldCar)&&(!vTaxi.bHold))
                           vTaxi.setDir(vTaxi.dir+1);
                     }
                     else
                     {
                        if ((!bHoldCar)&&(!vTaxi.bHold))
                           vTaxi.setDir(vTaxi.dir-1);
                     }
                  }
                  buttonTimer = new Timer(200);
               }
            }
            else if (x > m.w-300 && y > m.h-200)
            {
               if (x > m.w-120)
               {
                  vTaxi.state = Vehicle.ACCEL;
                  prsAccl = true;
               }
               else
               {
                  // At speed 0 a press here selects REVERSE, while a drag at the same spot selects
                  // BRAKE.
                  if (vTaxi.speed > 0)
                     vTaxi.state = Vehicle.BRAKE;
                  else
                     vTaxi.state = Vehicle.REVERSE;
                  prsBrake = true;
               }
               vTaxi.bBoost = false;
            }
         }
         px = x;
         py = y;
      }
      else
      {
         // Every event other than DRAG and PRESS is handled here as a release.
         if (SaveData.bControlType == 2)
         {
            buttonTimer = null;
            vTaxi.bBoost = false;
            // On release, ACCEL is set only when moving forward with auto accelerate on. Every
            // other case sets CRUISE.
            if ((vTaxi.vp.x == 0)&&
                (vTaxi.vp.y == 0)&&
                (vTaxi.speed == 0))
            {
               vTaxi.state = Vehicle.CRUISE;
            }
            else if (vTaxi.speed <= 0)
            {
               vTaxi.state = Vehicle.CRUISE;
            }
            else if (SaveData.bAutoAccel)
            {
               vTaxi.state = Vehicle.ACCEL;
            }
            else
            {
               vTaxi.state = Vehicle.CRUISE;
            }
         }
         else
         {
            // Releasing over the wheel stops repeat steering and clears the highlight, using 0 for
            // the two-button wheel and -1 for the dial. It returns before the boost reset at the
            // end.
            if ((x > 0 && x < 300)&&(y > m.h-300))
            {
               buttonTimer = null;
               if (SaveData.bControlType == 0)
                  agl = 0;
               else
                  agl = -1;
               return;
            }
            else if (x > m.w-300 && y > m.h-200)
            {
               vTaxi.bBoost = false;
               prsBrake = false;
               prsAccl = false;
               if ((vTaxi.vp.x == 0)&&
                   (vTaxi.vp.y == 0)&&
                   (vTaxi.speed == 0))
               {
                  vTaxi.state = Vehicle.CRUISE;
               }
               else if (vTaxi.speed <= 0)
               {
                  vTaxi.state = Vehicle.CRUISE;
               }
               else if (SaveData.bAutoAccel)
               {
                  vTaxi.state = Vehicle.ACCEL;
               }
               else
               {
                  vTaxi.state = Vehicle.CRUISE;
               }
            }
            // A release elsewhere only clears boost, leaving buttonTimer and the pedal flags as
            // they were.
            vTaxi.bBoost = false;
         }
      }
   }
}
