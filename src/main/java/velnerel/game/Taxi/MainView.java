/*
 * Android game view that loads saved game data and switches between scenes. init fills the shared
 * bitmap, options, user, car and zone data and the static quest controller, then starts on the
 * logo scene. loadState then builds the scene that nSequence names. While a load is shown, a
 * random tip is wrapped and drawn, and it is replaced when its timer fires.
 */
package velnerel.game.Taxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;

import velnerel.game.Taxi.GG.R;

import velnerel.lib.Gcanvas;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.Scene;
import velnerel.lib.Timer;

public class MainView extends MainViewT {
    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(){
        Map.bmpWM = Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565);

        number = new Num[8];
        number[0] = new Num("s", 0);
        number[1] = new Num("g", 0);

        SaveData.init();
        Part.init();
        SaveData.loadOption();
        SaveData.loadUserData();
        SaveData.loadCar();
        SaveData.loadZoneData();
        cq = new CtrlQuest();

        scene = new SceneLOGO();
    }
    @Override
    public void loadState(){
        // If nSequence matches no case, the current scene is kept.
        switch(nSequence){
            case Scene.TITLE:{
                scene = new SceneTITLE();
                break;
            }
            case Scene.GARAGE:{
                scene = new SceneGARAGE();
                break;
            }
            case Scene.TIMEATTACK:{
                scene = new SceneTIMEATTACK();
                break;
            }
            case Scene.PLAY:{
                scene = new ScenePLAY();
                break;
            }
            case Scene.TUTORIAL:{
                scene = new SceneTUTORIAL();
                break;
            }
            case Scene.LOGO:{
                scene = new SceneLOGO();
                break;
            }
            default:{
                break;
            }
        }
    }

    /**
     * Only ID 1 with type 1 or 2 and param 0 moves on to PLAY. Other input is ignored, and the
     * result is always 0.
     */
    public int ctrlKeyHandler(int ID, int type, int param) {
        switch(ID){
            case 1:{
                switch(type){
                    case 1:{
                        if(param ==0){
                            nextScene(Scene.PLAY);
                        }
                        break;
                    }
                    case 2:{
                        if(param ==0){
                            nextScene(Scene.PLAY);
                        }
                        break;
                    }
                }

                break;
            }
            default:{
                break;
            }
        }
        return 0;
    }

    MainViewT.LoadScene ls;
    String[] tipStr;
    Timer tipTimer;
    public static CtrlQuest cq;

    @Override
    public void initTip(){
        // The random offset is added to the first tip's resource id, so tips are read from
        // consecutive string ids starting at text_Tip_p0.
        int rand =MathEx.rand(0, 16);
        // Wraps to the view width less 100 at size 18, the same font size drawTip uses for the
        // body.
        tipStr = Gcanvas.getMultiString(Gcanvas.getString(R.string.text_Tip_p0+rand), w-100 , 18);
        tipTimer = new Timer(5500);
    }

    @Override
    public void drawTip(Gcanvas g){
        g.setFontColor(0xffff00);
        g.setFontSize(20);
        g.drawString("Tip!", 50, 320, 0);

        g.setFontColor(0xffffffff);
        g.setFontSize(18);
        for(int i=0; i<tipStr.length; i++){
            // Lines start at y 350 and step 29 pixels, so the third line sits at 408.
            g.drawString(tipStr[i], 50, 350+ i*29, 0);
        }

        // When the timer fires, a fresh random tip replaces the text, and it may be the same tip.
        if(tipTimer.isNextFrame()){
            initTip();
        }
    }

    @Override
    public void drawLoadImage(){

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bDec = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            {
                if(scene!=null)  scene.pause();
                // The back key is always consumed; message code 5 is acted on by mHandler.
                mHandler.sendMessage(Message.obtain(mHandler, 5 , null));
                bDec = true;
                break;
            }
            default:{
                // All other keys go to the superclass handler.
                bDec = super.onKeyDown(keyCode, event);
            }
        }
        return bDec;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        // Returning true consumes repeated key events without passing them on.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Key-up events are consumed here as well and never reach the superclass.
        return true;
    }
}
