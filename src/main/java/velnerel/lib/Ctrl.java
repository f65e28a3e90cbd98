/*
 * Abstract base for on-screen controls: RECT gives the bounds, the flags hold focus, lock, hide
 * and disable state, and subclasses override the no-op hooks and implement ctrlEvent.
 */
package velnerel.lib;

public abstract class Ctrl extends RECT{

	public static Scene s;
    public int ID;
    public boolean bFocus = false;
    public boolean bLock  = false;
    public boolean bHide  = false;
    public boolean bDisable  = false;
    
    
    public int notifyEvent;
    
    
    public void close () {}
    public void draw  ( G g ) {}
    public int key( int type, int key ) { return -1; }    
    public boolean point( int type, int x, int y ){ return false; }

    public abstract void ctrlEvent (int event, int var);

}
