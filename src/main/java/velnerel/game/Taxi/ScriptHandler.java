/*
 * Steps through a loaded script of entries and applies them to the running play scene. Each entry
 * holds a type string, a text argument and three numbers. Entries can hold or release the car,
 * place items, register position or drift checks, jump on saved progress, clear the map or load
 * overlay images. read() first polls the registered checks and redirects loadIdx if one fires,
 * then runs entries from loadIdx until one returns 0. draw() paints the screen image and the
 * map-anchored image loaded by entries, and close() clears the checks and recycles both images.
 */
package velnerel.game.Taxi;

import java.util.ArrayList;

import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.POS;

public class ScriptHandler extends LoadScript {
    /**
     * Pending conditions added by 'c' entries; read() polls them in insertion order and removes
     * only the first one that fires.
     */
    ArrayList<Check> chkList = new ArrayList<Check>();
    ScenePLAY s;
    /**
     * Index of the next script entry to read; it is moved by fired checks and by 'if' jumps.
     */
    int loadIdx;

    byte[] sType;
    String str;
    int x, y, z;

    Img img;
    Img imgMap;

    public ScriptHandler(String script, ScenePLAY m) {
        super(script);
        s = m;
        loadIdx = 0;
    }

    @Override
    public void close() {
        chkList.clear();
        if(img != null)
            img.img.recycle();
        if(imgMap != null)
            imgMap.img.recycle();
    }

    /**
     * Always returns 0, since readScript returns only 0 or -1. A stopping entry leaves loadIdx
     * unchanged, so every later call re-reads that entry and waits there until a check moves the
     * index.
     */
    public int read() {
        int temp;
        temp = chkList.size();
        for (int i = 0; i < temp; ++i) {
            int t0 = chkList.get(i).chk();
            if (t0 >= 0) {
                loadIdx = t0;
                // Removing while iterating works only because the loop breaks right after.
                chkList.remove(i);
                break;
            }
        }
        while (true) {
            temp = readScript(loadIdx);
            if (temp >= 0)
                return temp;
            else
                ++loadIdx;
        }
    }

    // -1 means the entry was handled and reading goes on with the next one
    int readScript(int t) {
        // Past the end, reading stops with 0 and loadIdx stays out of range until a fired check
        // moves it back.
        if (length > t) {
            goOffset(t);
        } else
            return 0;

        sType = getVString().getBytes();
        str = getVString();

        int x   = getByte2();
        int y   = getByte2();
        int z   = getInt();

        // 'c' and 'i' entries also read the second byte, so their type string needs at least two
        // characters; any other first byte stops reading.
        switch (sType[0]) {
            case 's':
                if (str.equals("dr")) {
                    // With "dr", x of 1 holds the car and 0 releases it; x of 2 or more also sets
                    // the control type to x-2, so x=3 selects type 1.
                    if (x == 1)
                        s.bHoldCar = true;
                    else {
                        if (x > 1)
                            SaveData.bControlType = x - 2;
                        s.bHoldCar = false;
                    }
                } else {
                    s.map.popPos.x = x;
                    s.map.popPos.y = y;
                    // z is scaled by 60 before it is passed, so z=5 passes 300.
                    s.map.addItem(s.map.popPos, z * 60);
                }
                break;
            case 'c':
                switch (sType[1]) {
                    case 'l':
                        s.map.setState(Map.CLEAR);
                        return 0;

                    default:
                        if(str.equals("rp")) {
                            // Fires when the car is on tile (x, y); the type 1 form used for other
                            // names also needs the car stopped, and z is the entry to jump to.
                            chkList.add(new PosCheck(z, x, y, 0));
                        } else if(str.equals("dr")) {
                            // Fires once drift points exceed x, or when they are exactly 0 if x is
                            // 0.
                            chkList.add(new DriftCheck(z, x));
                        } else {
                            chkList.add(new PosCheck(z, x, y, 1));
                        }
                        break;
                }
                break;

            default:
                return 0;

            case 'i':
                switch(sType[1]) {
                    case 'f':
                        // Jumps only when saved progress is at least x; otherwise reading
                        // continues with the next entry.
                        if(str.equals("pgr") && SaveData.progress >= x) {
                            loadIdx = z;
                            return 0;
                        }
                        break;

                    default:
                        // z selects the slot: 0 is the screen image, anything else the map image.
                        // The old bitmap is recycled first, and a negative x just empties the
                        // slot.
                        if(z == 0) {
                            if(img != null)
                                img.img.recycle();
                            if(x >= 0)
                                img = new Img(Image.load(str), x, y);
                            else
                                img = null;
                        } else {
                            if(imgMap != null)
                                imgMap.img.recycle();
                            if(x >= 0)
                                imgMap = new Img(Image.load(str), x * Map.SIZE + 25, (y + 1) * Map.SIZE);
                            else
                                imgMap = null;
                        }
                        break;
                }
                break;
        }
        return -1;
    }

    public void draw(G g) {
        if(img != null)
            g.drawImageGL(img.img, img.x, img.y, 0);

        if(imgMap != null)
            g.drawImageGL(imgMap.img, imgMap.x - s.map.fx + MainView.hw + 25, imgMap.y - s.map.fy + MainView.hh, def.BC);
    }

    class Img {
        Image img;
        int x, y;
        Img(Image i, int px, int py) {
            img = i; x = px; y = py;
        }
    }

    abstract class Check {
        /**
         * Script entry index returned by chk() when its condition holds, otherwise -1.
         */
        int desPos;
        abstract int chk();
    }

    class PosCheck extends Check {
        POS pos = new POS();
        int type;
        PosCheck(int d, int x, int y, int t) {
            desPos = d;
            pos.x = x;
            pos.y = y;
            type = t;
        }

        @Override
        int chk() {
            // Compares tile coordinates of the car, not its pixel position.
            if(s.map.myCar.sx == pos.x && s.map.myCar.sy == pos.y) {
                if(type == 0)
                    return desPos;
                else {
                    if(s.map.myCar.isStop()) {
                        return desPos;
                    }
                }
            }
            return -1;
        }
    }

    class DriftCheck extends Check {
        int type;
        int tScore;
        DriftCheck(int d, int x) {
            desPos = d;
            tScore = x;
        }

        @Override
        int chk() {
            if(tScore == 0) {
                if(s.map.driftPt == 0) {
                    return desPos;
                }
            } else {
                if(s.map.driftPt > tScore) {
                    return desPos;
                }
            }
            return -1;
        }
    }
}
