/*
 * Image button that sizes its rectangle from a base image, a focus image, or given dimensions.
 * draw centres the focus image when focused, otherwise the base image, and point sets focus when a
 * touch lands inside and forwards the touch type to ctrlEvent with 0.
 */
package velnerel.lib;

import android.graphics.Bitmap;

public abstract class CtrlButton extends Ctrl{

	/**
	 * Only calls the subclass init hook; no bounds are set.
	 */
	public CtrlButton() {
		init();
	}
	/**
	 * Recycles both bitmaps, including ones passed to a constructor or setter, so callers must not
	 * draw them after close.
	 */
	@Override
	public void close () {
		if(baseImg!=null) {
			baseImg.recycle();
			baseImg=null;
		}
		if(focusImg!=null) {
			focusImg.recycle();
			focusImg=null;
		}
	}

	public Bitmap baseImg;
	Bitmap focusImg;
    
	/**
	 * Size comes from the base image if given, else the focus image, else tw and th; a positive tw
	 * or th then overrides that axis.
	 */
	public CtrlButton( int tx, int ty, String baseImgN, String focusImgN, int tw, int th, int id ) {
    	ID = id;
		this.x = x = tx;
    	this.y = y = ty;
        if( baseImgN != null && focusImgN != null ) {
        	baseImg  = G.loadImg( baseImgN  );
        	focusImg = G.loadImg( focusImgN );	
        	w = baseImg.getWidth();
        	h = baseImg.getHeight();
		}
		else if( baseImgN != null ) {
			baseImg = G.loadImg( baseImgN );
			w = baseImg.getWidth();
        	h = baseImg.getHeight();
		}
        else if( focusImgN != null ) {
        	focusImg = G.loadImg( focusImgN );
			w = focusImg.getWidth();
			h = focusImg.getHeight();
        }
		else {
			w = tw;
			h = th;
		}
        
        bLock  = false;
        bFocus = false;
        
        if( tw > 0 ) w = tw;
        if( th > 0 ) h = th;

	}
	
    /**
     * base must be non-null, since its size is read at once.
     */
    public CtrlButton( int tx, int ty, Bitmap base ) {
    	ID = 0;
    	this.x = x = tx;
    	this.y = y = ty;
    	
		baseImg = base;
		w = baseImg.getWidth();
		h = baseImg.getHeight();
        
        bLock  = false;
        bFocus = false;
    }

    public CtrlButton( int tx, int ty, Bitmap base, Bitmap focus ) {
    	ID = 0;
    	this.x = x = tx;
    	this.y = y = ty;
    	if( base != null ) {
            baseImg  = base;
            w = baseImg.getWidth();
            h = baseImg.getHeight();
        }

    	if( focus != null ) {
    		focusImg = focus;
    		if( base == null ) {
    			w = focusImg.getWidth();
    			h = focusImg.getHeight();
    		}
		}
        
        bLock  = false;
        bFocus = false;
    }

    public CtrlButton( int tx, int ty, int tw, int th ) {
    	ID = 0;
    	this.x = x = tx;
    	this.y = y = ty;
    	this.w = tw;
    	this.h = th;
        
        bLock  = false;
        bFocus = false;
    }
   
    /**
     * A new image keeps the button centred: with w 100 and a 60-wide image, x moves right by 20.
     */
    public void setBaseImage(Bitmap image){
		if(image ==null){
			baseImg =null;
		}else{
			baseImg = image;
			x += (w -baseImg.getWidth()) >> 1;
			w = baseImg.getWidth();
			y += (h -baseImg.getHeight()) >> 1;
			h = baseImg.getHeight();
		}
    }
    
    public void setFocusImage(Bitmap image){
    	if(image ==null){
			focusImg =null;
		}else{
			focusImg = image;
			x += (w -focusImg.getWidth()) >> 1;
			w = focusImg.getWidth();
			y += (h -focusImg.getHeight()) >> 1;
			h = focusImg.getHeight();
		}
    }
    
    public void setBaseImage(String image){
    	if (image == null) {
			if (baseImg != null) {
				baseImg = null;
			}
		} else {
			baseImg = null;
			baseImg = G.loadImg(image);
			x += (w - baseImg.getWidth()) >> 1;
			w = baseImg.getWidth();
			y += (h - baseImg.getHeight()) >> 1;
			h = baseImg.getHeight();
		}
    }
    
    public void setFocusImage(String image){
    	if (image == null) {
			if (focusImg != null) {
				focusImg = null;
			}
		} else {
			focusImg = G.loadImg(image);
			x += (w - focusImg.getWidth()) >> 1;
			w = focusImg.getWidth();
			y += (h - focusImg.getHeight()) >> 1;
			h = focusImg.getHeight();
		}
    }
    
    public void setSize(int px,int py){
    	w = px;
    	h = py;
    }
    public void setPos(int px,int py){
    	x= px;
    	y= py;
    }
    /**
     * Images smaller than the rectangle are centred by offsetting half the size difference.
     */
    @Override
    public void draw( G g ) {
		if( bHide == true ) return;
		
		if( bFocus == true && focusImg != null ) {
			g.drawImage( focusImg, x+((w-focusImg.getWidth() ) >>1), y+((h-focusImg.getHeight())>>1) );
		}
		else if(  baseImg != null )
		{
			g.drawImage( baseImg , x+((w-baseImg.getWidth() )>>1) , y+((h-baseImg.getHeight())>>1) );
		}
    }
    
    @Override
    public int key ( int type, int key ) { return -1; }
    
    public void init() {}
	@Override
	public boolean point( int type, int x, int y ) {
		if( bHide == true ) return false;
		
		if( isBound( x, y ) == true ) {
			bFocus = true;
			ctrlEvent (type, 0 );
			return true;
		}
		
		bFocus =  false;
		return false;
	}



    
}
