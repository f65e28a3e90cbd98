/*
 * Text field backed by a native EditText laid over the canvas through Scene.m. While focused the
 * native view is shown with the soft keyboard; on losing focus its text is copied into text, the
 * view and keyboard are hidden, and draw paints that copy, or one asterisk per character in
 * password mode.
 */
package velnerel.lib;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class CtrlEditText extends Ctrl{

	EditText editText;
	boolean bPass;
	/**
	 * Canvas copy of the contents, updated only by setString and setFocus(false), so it lags the
	 * native view during editing.
	 */
	String text;
	public void setPassword(boolean bF){
		
		// bF false restores plain single-line text display.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | (bF ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
		PasswordTransformationMethod pass = new PasswordTransformationMethod();
		 editText.setTransformationMethod(bF ? pass : SingleLineTransformationMethod.getInstance());
		 bPass = bF;
	}
	public String getString(){
		
		return editText.getText().toString();
	}
	public void setString( String str ) {
		if( str == null ) str = "";	
		text = str;
		editText.setText( str );
	}
	public CtrlEditText(int tx,int ty, int tw,int th){
		this.x=tx;
		this.y=ty;
		this.w=tw;
		this.h=th;
		text="";
		bPass = false;
		editText = new EditText( G.mC );
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setSingleLine(true);
		
		bFocus=false;
		// Width and height are scaled by G.scaleH and the margins by G.scaleW, after shifting the
		// position 4 units up and left.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(tw*G.scaleH), (int)(th*G.scaleH));
		lp.leftMargin=(int) ((tx-4)*G.scaleW);
		lp.topMargin=(int)  ((ty-4)*G.scaleW);
		
		editText.setLayoutParams( lp );
		// The field starts shown and focused, with the keyboard requested.
		Scene.m.showView(editText);
		bFocus = true;
		
		InputMethodManager mInputMethodManager =
    			(InputMethodManager) G.mC.getSystemService (Context.INPUT_METHOD_SERVICE);
    
		mInputMethodManager.showSoftInput(editText, 0);
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
	}
	
	@Override
	public void draw(G g) {
		g.setColor(0xffffffff);
		g.drawRoundRect(x, y, w-14, h-12, 3, 3);
		g.setFontColor(0);
		g.setFontSize(18);
		g.setClip(x, y, w-6, h-6);
		if(bPass){
			// Asterisks are spaced 14 pixels apart regardless of font metrics.
			for(int i=0;i<text.length();i++)
				g.drawString("*", x+6+i*14, y+8,0);
		}
		else
			g.drawString(text, x+6, y+8,0);
		g.resetClip();
	}

	@Override
	public void close() {
		// Only a focused field still has its view shown; editText is null afterwards, so no other
		// method may be called.
		if(bFocus)
			Scene.m.hideView(editText);
		
		editText = null;
	}

	public void setFocus(boolean bF) {
		if(bF){
				bFocus = true;
			 				 
				InputMethodManager mInputMethodManager =
		    			(InputMethodManager) G.mC.getSystemService (Context.INPUT_METHOD_SERVICE);
			    mInputMethodManager.showSoftInput(editText, 0);
			    editText.requestFocus();
		        editText.setFocusableInTouchMode(true);
		        editText.setFocusable(true);
				Scene.m.showView(editText);
				return;
		}
		text = editText.getText().toString();
		bFocus = false;
		editText.setFocusableInTouchMode(false);
        editText.setFocusable(false);
        InputMethodManager mInputMethodManager =
    			(InputMethodManager) G.mC.getSystemService (Context.INPUT_METHOD_SERVICE);

        mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		Scene.m.hideView(editText);
	}
	@Override
	public boolean point(int type, int x, int y) {
		// Only ACTION_UP changes focus, and true is returned for every event and position.
		if(type==MotionEvent.ACTION_UP){
			if( isBound( x, y ) == true ) {
				setFocus(true);
			}else{
				setFocus(false);	
			}
		}
		return true;
	}
	@Override
	public void ctrlEvent(int event, int var) {
		
	}

	
}
