/*
 * Draws non-negative integers from ten per-digit images loaded in pairs, Bitmaps for Gcanvas
 * drawing and Image objects for G drawing. Each draw method places the units digit first and steps
 * left by a fixed per-digit width w, after shifting by an offset computed from the anchor flags.
 * baseDigit pads with leading zero glyphs. setWidth and setBase change layout for later draws, and
 * close recycles only the Bitmap set.
 */
package velnerel.lib;

import android.graphics.Bitmap;

public class Num {
	Bitmap[]	numFont = new Bitmap[10];
	Image []	imgNum = new Image[10];
	int w;
	/**
	 * Minimum number of glyphs drawn; missing leading digits are drawn with the 0 glyph.
	 */
	int baseDigit;
	public  Num(String name, int wid)
	{
		for (int i = 0; i < 10; i++)
		{
			numFont[i] = Gcanvas.loadImg("num/" + name + i + ".png");
			imgNum[i] = Image.loadPng("num/" + name + i);
		}
		// Glyph 8's width is the default advance unless a positive wid overrides it.
		w=numFont[8].getWidth();
		if (wid > 0) w = wid;
		baseDigit=1;
	}
	public void setBase(int n)
	{
		baseDigit=n;
	}
	public void setWidth(int n)
	{
		w=n;
	}
	public void close()
	{
		for (int i = 0; i < 10; i++)
		{
			numFont[i].recycle();
		}
	}
	
	/**
	 * Counts decimal digits times the advance, ignoring baseDigit: 345 gives 3*width, 0 gives one
	 * width, and a negative n gives 0.
	 */
	public int width(int n, int width)
	{
		int wid = 0;
		if( width == 0 ) width = w ;
		for (; n >= 0; n /= 10)
		{
			wid += width;
			if (n < 10) break;
		}
		return wid;
	}
	
	/**
	 * Glyph i is drawn at x+a-w*i. Left aligned, a is the total width minus w, so 123 with w 10
	 * puts 3 at x+20, 2 at x+10 and 1 at x. Right aligned, a is 0, so the units digit sits at x.
	 * Centred, a is half the total. Returns w times the glyph count; a negative n draws nothing
	 * and returns 0.
	 */
	public int drawNumber(Gcanvas g,int n, int x,int y,int anc)
	{
		if (n<0) return 0;		
		int a=0, i=0, nW = n;
		
		if ((anc&def.HC) != 0) // horizontal center
		{
			i=0;
			// Runs while digits remain or fewer than baseDigit glyphs are counted: 7 with
			// baseDigit 3 gives 007.
			for (; nW>0||i < baseDigit; i++, nW/=10)
				a+=w;
			a/=2;
		}
		else if ((anc&def.R) == 0) // not right aligned
		{
			for (; nW>0||i < baseDigit; i++, nW/=10)
				a+=w;
			a-=w;
		}

		i=0;
		for (; n>0||i < baseDigit; i++, n/=10)
		{
			g.drawImage(numFont[(n%10)],x+a-w*i,y,anc);
		}
		
		return w*i;
	}
	
	/**
	 * Same layout as drawNumber, drawn with G from the Image set.
	 */
	public int drawNumberGL(G g,int n, int x,int y,int anc)
	{
		if (n<0) return 0;		
		int a=0, i=0, nW = n;
		
		if ((anc&def.HC) != 0) // horizontal center
		{
			i=0;
			for (; nW>0||i < baseDigit; i++, nW/=10)
				a+=w;
			a/=2;
		}
		else if ((anc&def.R) == 0) // not right aligned
		{
			for (; nW>0||i < baseDigit; i++, nW/=10)
				a+=w;
			a-=w;
		}

		i=0;
		for (; n>0||i < baseDigit; i++, n/=10)
		{
			g.drawImageGL(imgNum[(n%10)],x+a-w*i,y,anc);
		}
		
		return w*i;
	}
	
	/**
	 * Each step is w*s, and every glyph position is truncated to int separately; the returned
	 * width stays unscaled.
	 */
	public int drawNumberScale(Gcanvas g,int n, int x,int y,float s, int anc)
	{
		if (n<0) return 0;		
		float a=0;
		int i=0, nW = n;
		
		if ((anc&def.HC) != 0) // horizontal center
		{
			i=0;
			for (; nW>0||i < baseDigit; i++, nW/=10)
				a+=(w*s);
			a/=2;
		}
		else if ((anc&def.R) == 0) // not right aligned
		{
			for (; nW>0||i < baseDigit; i++, nW/=10)
				a+=(w*s);
			a-=(w*s);
		}

		int xx;

		i=0;
		for (; n>0||i < baseDigit; i++, n/=10)
		{
			xx = (int)(x+a-i*(w*s));
			g.drawImageScale(numFont[(n%10)],xx, y,s,s,anc);
		}
		
		return w*i;
	}
	
	/**
	 * Scaled layout of drawNumberScale, drawn with G from the Image set.
	 */
	public int drawNumberScaleGL(G g,int n, int x,int y,float s, int anc)
	{
		if (n<0) return 0;		
		float a=0;
		int i=0, nW = n;
		
		if ((anc&def.HC) != 0) // horizontal center
		{
			i=0;
			for (; nW>0||i < baseDigit; i++, nW/=10)
				a+=(w*s);
			a/=2;
		}
		else if ((anc&def.R) == 0) // not right aligned
		{
			for (; nW>0||i < baseDigit; i++, nW/=10)
				a+=(w*s);
			a-=(w*s);
		}

		int xx;

		i=0;
		for (; n>0||i < baseDigit; i++, n/=10)
		{
			xx = (int)(x+a-i*(w*s));
			g.drawImageGLScale(imgNum[(n%10)],xx, y,s,s,anc);
		}
		
		return w*i;
	}

	/**
	 * Left aligned, at least one digit, advance w.
	 */
	public int drawNumberAlpha(int a, Gcanvas g, int n, int right, int top)
	{
		return drawNumberAlpha(a, g,n,right,top,false, 1, 0);
	}
	
	/**
	 * Steps by width+1 and draws one pixel above top. Left aligned, right first moves right one
	 * step per digit, then glyphs are drawn leftwards from there: 42 with width 10 draws 4 at the
	 * original right and 2 eleven pixels further, returning 22-4=18. Right aligned, drawing starts
	 * one step left of right. digits adds zero glyphs once n reaches 0. Negative n draws nothing
	 * and returns 0.
	 */
	public int drawNumberAlpha(int a, Gcanvas g, int n, int right, int top, boolean right_align, int digits, int width)
	{
		int nW=0;
		numFont[8].getHeight();
		nW=n;
		// Makes 0 count as one digit in the advance loop.
		if (nW==0) nW=1; else nW=n;
		if (n >= 0)
		{
			if (width==0) width=w;
			if (!right_align)
			{	
				for (; nW>0; nW/=10)
					right += width + 1;
			}
			else nW=0;
			for (; n>0||(nW<digits&&n==0); nW++, n/=10)
			{
				right -= width + 1;
				g.drawImageAlpha(numFont[(n%10)],right, top-1, a);
			}
			return (width+1)*nW - 4;
		}		
		return 0;
	}
	
}
