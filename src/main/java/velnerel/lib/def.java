/*
 * Shared constants and a few global flags: alignment bits for drawing, dialog IDs, touch event and
 * action codes, key codes, and the language settings that WebDialog reads.
 */
package velnerel.lib;

/**
 * @class def
 * @brief needed Constants for Game
 *
 */
public class def {
	public final static boolean TEST_DAT = false;
	
	public static int H = 0;
	public static int V = 1;

    /**
     * The alignment values combine as bit flags: CENTER is HC|VC = 3, BC is 32|1 = 33 and LC is
     * 4|2 = 6.
     */
    public final static int CENTER = 3;
    public final static int VC = 2;
    public final static int B=32;
    public final static int HC=1;
    public final static int BC=(B|HC);
    public final static int L=4;
    public final static int T=16;
    public final static int R=8;
    public final static int LC=(L|VC);

    public final static int ID_POPUP = 1;
    public final static int ID_AD = 2;
    public final static int ID_OPTION = 3;
    public final static int ID_HELP = 4;

    public final static int NONE = 0;
    /**
     * Several codes share values, so only context tells them apart: PRESS and NONE are 0, RELEASE
     * and SELECT are 1, DRAG and MOVECURSOR are 2, CHANGE and CLOSE are 4.
     */
    public final static int PRESS = 0;
    public final static int RELEASE = 1;

    public final static int DRAG = 2;
    public final static int CLICK = 3;
    public final static int SELECT = 1;
    public final static int CHANGE = 4;
    public final static int MOVECURSOR = 2;
    public final static int CLOSE = 4;

    public final static int MC_KEY_SELECT = 1;
    public final static int MC_KEY_LEFT = 2;
    public final static int MC_KEY_RIGHT = 3;
    public final static int MC_KEY_UP = 4;
    public final static int MC_KEY_DOWN = 5;
    public final static int MC_KEY_CLEAR = 6;
    
    /**
     * bKr and lang get no value here; they must be set before WebDialog opens, since it builds its
     * page address from them.
     */
    public static boolean bKr;
    public static String lang;
    public final static int TITLE=1;
    public final static int GAME=2;
    
	public static boolean bDoArmAuthentication = false;
	public static boolean bNateAir = false;
	public static boolean bHahaShop = false;

}
