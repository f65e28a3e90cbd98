/*
 * Menu holding a grid of nW by nH buttons stored by row, so index = row * nW + column.
 * setButtonList fills the grid with placeholders, the abstract init lets a subclass set up the
 * buttons, and alignButton can spread them over the menu rectangle. point routes a touch to the
 * button under it, moves select and reports through ctrlEvent; draw paints each button plus the
 * cursor on the selected one.
 */
package velnerel.lib;

import android.view.MotionEvent;

public abstract class CtrlMenu extends Ctrl{

	@Override
	public void close() {
		for( int iy = 0; iy < button.length; iy++ ) {
			for( int ix = 0; ix < button[iy].length; ix++ )
				if( button[iy][ix] != null )
					button[iy][ix].close();
		}
    }

	public MMR cursor;
	  
	CtrlButton[][] button;
	boolean isSel;
    int nH;
    int nW;
    public int select;
    
    class ButtonList extends CtrlButton{
    	public ButtonList(int x, int y) {
				super( x, y, null, null, 0,0, 0 );
		}
    	@Override
    	public void ctrlEvent (int event, int var){};
    	@Override
    	public void init(){};
    }
   
    void setButtonList( int nx, int ny ) {
    	nW = nx;
    	nH = ny;
    	select = 0;
    	button = new CtrlButton[ny][];
    	for( int i = 0; i < ny; i++ ) {
    		button[i] = new CtrlButton[nx];
    		for( int k = 0; k < nx; k++ ) {
    			// Placeholders sit at even fractions of the rectangle: w 300 and nx 2 give x+100
    			// and x+200.
    			button[i][k] = new ButtonList( x + w * (k+1) / (nx+1), y + h * (i+1) / (ny+1) );
    		}
    	}
    }
    public int getButtonNumber(){
    	return nW*nH;
    }
    public CtrlMenu(int tx, int ty, int tw, int th, int nx, int ny ) {
    	
    	this.x = x = tx;
    	this.y = y = ty;
    	this.w = tw;
    	this.h = th;
        
        bFocus = false;
        bLock = false;  
        lastEvent=-1;
        setButtonList( nx, ny );
        init();
    }

	/**
	 * Unlike the other constructor this one does not call init; bV true makes one column of nNum
	 * buttons, false one row.
	 */
	public CtrlMenu( int tx, int ty, int tw, int th, int nNum, boolean bV ) {
    	
    	this.x = x = tx;
    	this.y = y = ty;
    	this.w = tw;
    	this.h = th;
        
        bFocus = false;
        bLock = false;  
        lastEvent=-1;
        if( bV ) setButtonList(1, nNum );
        else     setButtonList(nNum, 1 );
    }
	
	
   /**
    * One-shot flag: returns true once, then clears it.
    */
   boolean checkSelect(){
	   if(isSel){
		   isSel =false;
		   return true;
	   }   
	   return false;
   }
    public abstract void init();
	
	public void alignButton(){
		
		for(int i=0;i<nH;i++){
			for(int j=0;j<nW;j++){
				if(button[i][j] == null)
					continue;
				if(nW<=1){
					button[i][j].x = x + w/2 - button[i][j].w/2;
				}else{
					// First button at the left edge, last flush with the right: w 300, button
					// width 60 and nW 3 give x, x+120, x+240.
					button[i][j].x = x + (w - button[i][j].w) * j / (nW-1);
				}
				if(nH<=1){
					button[i][j].y = y + h/2 - button[i][j].h/2;
				}else{
					button[i][j].y = y + (h - button[i][j].h) * i / (nH-1);
				}
			}	
		}
	}
	CtrlButton getButton( int idx, boolean bVH ) {
		if(idx>=nH*nW || idx<0){
			return null;
		}
    	// bVH true counts down columns first: with nW 3 and nH 2, index 3 is row 1 column 1,
    	// against row 1 column 0 when counting by rows.
    	if( bVH ) return button[idx%nH][idx/nH];
		return button[idx/nW][idx%nW];
    }
	
	public CtrlButton getButton( int idx ) {
		if(idx>=nH*nW || idx<0){
			return null;
		}
    	return button[idx/nW][idx%nW];
    }
	
	@Override
	public void draw( G g ) {
		for( int iy = 0; iy < nH; iy++ ) {
			for( int ix = 0; ix < nW; ix++ )
			{
				// Every cell must be non-null here, unlike alignButton which skips nulls.
				button[iy][ix].draw( g );
			}
		}
		RECT rt = getButton( select , false );
		if( bFocus == true ) {
			if(cursor!=null)
				cursor.draw( g, rt.x+(rt.w>>1), rt.y+(rt.h>>1) );
		}	
    }
	
	public void showBox(boolean is,int type){

	}
	
	public Ctrl baseImage (String string) {
		return null;
	}
	public void setBaseImage(String img){
		
	}
	
	/**
	 * Nothing changes while the currently selected button is disabled; index is not range-checked.
	 */
	public void setSelect( int index) {
			
		if(	button[select/nW][select%nW].bDisable) return;  		
		
		button[select/nW][select%nW].bFocus = false;
		select = index;
		button[select/nW][select%nW].bFocus = true;
	}
	
	public void deSelect( ) {
			
		if(	button[select/nW][select%nW].bDisable) return;  	
		
		button[select/nW][select%nW].bFocus = false;
	}
	
	 int lastEvent;
	 
     @Override
	public boolean point( int type, int x, int y ) {
			if( bHide == true ) return false;
			if( this.isBound( x, y ) == true ) {
				 
				for( int iy = 0; iy < nH; iy++ ) {
					for( int ix = 0; ix < nW; ix++ ) {
						if( button[iy][ix].isBound( x, y ) == true ) {
							
							if(button[iy][ix].bDisable) continue;
							if(button[iy][ix].bHide) continue;
							
							notifyEvent = type;
							// A release always fires ACTION_UP with the index; other types fire
							// ACTION_MOVE only when focus or the selection changes, so repeated
							// moves over one button report once.
							if(type==MotionEvent.ACTION_UP){
								
								bFocus  = true;
								setSelect(nW*iy+ix);
								 ctrlEvent (MotionEvent.ACTION_UP, select);
								 
							}else if(!bFocus || select != nW*iy+ix){
								bFocus  = true;
								setSelect(nW*iy+ix);
								 ctrlEvent (MotionEvent.ACTION_MOVE, select);
							}

							return true;
						}	
					}
				}	
				
				return false;
			}
			// Touches outside drop focus unless bLock holds it.
			if(!bLock){
				button[select/nW][select%nW].bFocus = false;
				bFocus = false;
			}
			return false;
	}
}
