/*
 * Composes frames off screen by drawing into an 800x480 ARGB bitmap, or a supplied one, through
 * this Canvas subclass; rePaint then copies the frame onto a real canvas. Two shared paints hold
 * drawing state: drawPaint for shapes and images, textPaint for text. Most helpers change alpha,
 * style, shader or color filter on a paint and put it back afterwards. The static loaders and
 * getString read assets through mC, so setContext must run first. crt mirrors the current clip so
 * clipped drawing can return to it, and setScale fills scaleW and scaleH for the int drawText
 * overload.
 */
package velnerel.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

// 더블버퍼링 작업용
public class Gcanvas extends Canvas {
	public Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	public  Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);

	/**
	 * Fixed logical size of the buffer; clearScreen, resetClip and captureScreen use these
	 * constants rather than the buffer's real size.
	 */
	public  static final int STATIC_SIZE_WIDTH   = 800;
	public static final int STATIC_SIZE_HEIGHT  = 480;
	public static float W;
	public static float H;
	
	/**
	 * Ratio of screen size to logical size, set only by setScale and read only by the int drawText
	 * overload.
	 */
	public static float scaleW;
	public static float scaleH;
	
	public  static Context mC;
	Rect rt;
	Bitmap _buffer;
	Bitmap _captureBuffer;
	/**
	 * Mirror of the clip last set through setClip, restoreClip or resetClip; the clipped drawImage
	 * variants put the clip back to this rectangle with REPLACE after drawing.
	 */
	Rect crt=new Rect();
	/**
	 * A single saved clip slot, not a stack: a second saveClip overwrites the first.
	 */
	Rect saveRt=new Rect();
	
	
	/**
	 * crt is read from the canvas after setBitmap, so it starts as the whole 800x480 bitmap.
	 */
	public Gcanvas() {
		_buffer = Bitmap.createBitmap(STATIC_SIZE_WIDTH, STATIC_SIZE_HEIGHT,Bitmap.Config.ARGB_8888);
		setBitmap(_buffer);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		drawPaint.setStyle(Paint.Style.FILL);
		textPaint.setSubpixelText(true);
		textPaint.setLinearText(true);
		textPaint.setTextSize(20);
		drawPaint.setStrokeWidth(1);
		crt=getClipBounds();
	}

	public Gcanvas(Bitmap buffer) {
		_buffer = buffer;
		setBitmap(_buffer);
		drawPaint.setStyle(Paint.Style.FILL);
		drawPaint.setStrokeWidth(1);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		crt=getClipBounds();

	}


	public static Drawable loadDrawable(String path) {
		InputStream in = null;
		Drawable d = null;
		try {
			in = mC.getAssets().open(path);
		} catch (IOException ignored) {
			return d;
		}
		d = Drawable.createFromStream(in, null);
		try { in.close(); } catch (IOException ignored) {}
		return d;
	}
	
	/**
	 * Returns null if opening or reading fails; a stream BitmapFactory cannot decode also gives
	 * null.
	 */
	public static Bitmap loadBitmap(String path) {
		InputStream in = null;
		Bitmap bitmap = null;
		try {
			in = mC.getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(in,null,opts);
			in.close();
		} catch (IOException ignored) {
			return null;
		}
		return bitmap;
	}

	/**
	 * Catches every exception, so an unset context also ends in null rather than a throw.
	 */
	public static Bitmap loadImg(String str)	{
		try{
			InputStream is = mC.getAssets().open(str);
			Bitmap mp = BitmapFactory.decodeStream(is,null,opts);
			is.close();
			return mp;
		}
		catch(Exception ignored){}
		return null;
	}

	public static Bitmap loadPng(String str)	{
		// The name is given without extension: "title" opens the asset "title.png".
		str=str+".png";
		try{
			InputStream is = mC.getAssets().open(str);
			Bitmap mp = BitmapFactory.decodeStream(is,null,opts);
			is.close();
			return mp;
		}
		catch(Exception ignored){}
		return null;
	}

	public static void setContext(Context context) {
		mC = context;
	}

	/**
	 * Example: a 1600x960 screen gives scaleW = 1600/800 = 2.0 and scaleH = 960/480 = 2.0.
	 */
	public static void setScale(int screenWidth, int screenHeight) {
		W = screenWidth;
		H = screenHeight;
		
		scaleW=W/STATIC_SIZE_WIDTH;
		scaleH=H/STATIC_SIZE_HEIGHT;
		
	}

	public  void setFontSize(float size)     {
		textPaint.setTextSize(size);
	}

	/**
	 * Splits str into lines no wider than width, measured with textPaint's current size. Each
	 * character is measured against the text gathered before it, so a line can end one character
	 * past width. Spaces are always taken, and a newline ends the line without being kept. When
	 * def.bKr is set, a line may break at any character.
	 */
	public  String[] getMultiString(String str, int width) {
		ArrayList<String> mStr = new ArrayList<String>();
		int s = 0;
		int e = 0;
		int linecnt = 0;
		if(def.bKr)    {
			while (e < str.length()) {
				String temp = new String();
				for (; e < str.length(); e++) {
					float textW = (textPaint.measureText(temp));
					if (textW < width||str.substring(e,e+1).equals(" ")) {
						if(str.charAt(e)=='\n') {
							e++;
							break;
						}
						temp = str.substring(s, e + 1);
					} else {
						break;
					}
				}
				mStr.add(temp);
				s = e;
				linecnt++;
			}
		}
		else {
		while (e < str.length()) {
		String temp = new String();
		for (; e < str.length(); e++) {
		float textW = (textPaint.measureText(temp));
		if (textW < width||str.substring(e,e+1).equals(" ")) {
		if(str.charAt(e)=='\n') {
			e++;
			break;
		}
		temp = str.substring(s, e + 1);
		} else {
		break;
		}
		}
		// step back so a word is not split across lines; a line ended by '\n' is already whole
		while((s+1<e)&&e<str.length()&&str.charAt(e-1)!='\n'&&(str.charAt(e)<='z'&&str.charAt(e)>' '))  {
			e--;
			temp = str.substring(s, e);
		}
		mStr.add(temp);
		s = e;
		linecnt++;
		}
		
		}
		
		return mStr.toArray(new String[0]);

		}
		public int stringLen(String s)  {
			return (int)textPaint.measureText(s);
		}
		
		
		/**
		 * Measures with a new Paint of the given size instead of textPaint. The step-back treats
		 * only characters from 'A' to 'z' as word characters, so a cut inside digits or other
		 * symbols stays where it fell.
		 */
		public static String[] getMultiString(String str, int width, int fontsize) {
			Paint textPaint=new Paint();
			textPaint.setTextSize(fontsize);
			ArrayList<String> mStr = new ArrayList<String>();
			int s = 0;
			int e = 0;
			int linecnt = 0;
			if(def.bKr)    {
				while (e < str.length()) {
					String temp = new String();
					for (; e < str.length(); e++) {
						float textW = (textPaint.measureText(temp));
						if (textW < width||str.substring(e,e+1).equals(" ")) {
							if(str.charAt(e)=='\n') {
								e++;
								break;
							}
							temp = str.substring(s, e + 1);
						} else {
							break;
						}
					}
					mStr.add(temp);
					s = e;
					linecnt++;
				}
			}
			else {
				while (e < str.length()) {
				String temp = new String();
				for (; e < str.length(); e++) {
				float textW = (textPaint.measureText(temp));
				if (textW < width||str.substring(e,e+1).equals(" ")) {
				if(str.charAt(e)=='\n') {
					e++;
					break;
				}
				temp = str.substring(s, e + 1);
				} else {
				break;
				}
				}
				if(e<str.length())
					Log.d(""+e,""+str.charAt(e)+" "+s);
				while((s+1<e)&&(e<str.length()&&str.charAt(e-1)!='\n'&&(str.charAt(e)<='z'&&str.charAt(e)>='A')))  {
					e--;
					temp = str.substring(s, e);
				}
				mStr.add(temp);
				s = e;
				linecnt++;
				}
		}
	
		return mStr.toArray(new String[0]);

		}
		public void setBuffer(Bitmap b){
			_buffer = b;
			_buffer.eraseColor(0x00000000);
			setBitmap(_buffer);
		}
		

		public void drawImage(Bitmap draw, float x,float y) {
			this.drawBitmap(draw, x,y, drawPaint);
		}

		/**
		 * Anchor flags choose which point of the image lands on (x, y). HC takes precedence over R
		 * and VC over B; with no flag set, (x, y) is the top-left corner. Example: a 40x20 image
		 * with HC|B at (100, 50) is drawn from (80, 30).
		 */
		public void drawImage(Bitmap draw, int x, int y, int anchor)
		{
		int aw=0,ah=0;

		if((anchor&def.HC)!=0)
		aw=draw.getWidth()/2;
		else if((anchor&def.R)!=0)
		aw=draw.getWidth();

		if((anchor&def.VC)!=0)
		ah=draw.getHeight()/2;
		else if((anchor&def.B)!=0)
		ah=draw.getHeight();


		this.drawBitmap(draw, x-aw, y-ah, drawPaint);
		}
		
		/**
		 * The skew is applied to the canvas, so it shears about the canvas origin rather than the
		 * image, after the anchor offset has been taken off.
		 */
		public void drawImageSkew(Bitmap draw, int x, int y, float xx, float yy, int anchor)
		{
		int aw=0,ah=0;

		if((anchor&def.HC)!=0)
		aw=draw.getWidth()/2;
		else if((anchor&def.R)!=0)
		aw=draw.getWidth();

		if((anchor&def.VC)!=0)
		ah=draw.getHeight()/2;
		else if((anchor&def.B)!=0)
		ah=draw.getHeight();

		save();
		skew(xx, yy);
		this.drawBitmap(draw, x-aw, y-ah, drawPaint);
		restore();
		}
		
		/**
		 * Translating to (x, y) first makes rotate turn the image, in degrees, about its anchor
		 * point.
		 */
		public void drawImageAngle(Bitmap draw, int x, int y, int angle, int anchor) {
		int aw=0,ah=0;
		if((anchor&def.HC)!=0)
		aw=draw.getWidth()/2;
		else if((anchor&def.R)!=0)
		aw=draw.getWidth();
		if((anchor&def.VC)!=0)
		ah=draw.getHeight()/2;
		else if((anchor&def.B)!=0)
		ah=draw.getHeight();	
		
		save();
		translate(x,y);
		rotate(angle);
		this.drawBitmap(draw, -aw, -ah, drawPaint);
		restore();
		}

		/**
		 * Canvas scaling also scales the draw position, so dividing by the scale keeps the anchor
		 * at (x, y) on the buffer. Example: a 50-wide image at x=100 with scaleX=2 and HC gives
		 * aw=50 and is drawn at 25 in scaled space. That is 50 on the buffer, so the image spans
		 * 50 to 150 around 100.
		 */
		public void drawImageScale(Bitmap draw, int x, int y, float scaleX,float scaleY, int anchor)
		{
		int aw=0,ah=0;

		if((anchor&def.HC)!=0)
		aw=(int)(draw.getWidth()*scaleX/2);
		else if((anchor&def.R)!=0)
		aw=(int)(draw.getWidth()*scaleX);

		if((anchor&def.VC)!=0)
		ah=(int)(draw.getHeight()*(scaleY)/2);
		else if((anchor&def.B)!=0)
		ah=(int)(draw.getHeight()*(scaleY));

		save();
		scale(scaleX, scaleY);
		this.drawBitmap(draw, (x-aw)/scaleX, (y-ah)/scaleY, drawPaint);
		restore();
		}
		/**
		 * Stretches the image to w by h with its top-left at (x, y); a 100x50 image with w=200 and
		 * h=25 scales by 2 and 0.5.
		 */
		public void drawImageSize(Bitmap draw,int x,int y,int w,int h)  {
		float lx,ly;
		lx=(float)w/draw.getWidth();
		ly=(float)h/draw.getHeight();
		save();
		scale(lx,ly);
		this.drawBitmap(draw, x/lx,y/ly, drawPaint);
		restore();
		}
		/**
		 * Draws the bitmap four times, 2 pixels left, right, up and down, using drawPaint's
		 * current alpha, then forces alpha to 255. A setAlpha call beforehand sets how strong the
		 * smear is.
		 */
		public void blurScreen(Bitmap buffer) {
			Bitmap _buffer = buffer;
			drawImage(_buffer, -2, 0);
			drawImage(_buffer, 2, 0);
			drawImage(_buffer, 0, -2);
			drawImage(_buffer, 0, 2);
			drawPaint.setAlpha(255);

		}
		
		/**
		 * The alpha applies to this draw only; drawPaint ends at 255 whatever alpha was set
		 * before.
		 */
		public void drawImageAlpha(Bitmap draw, int x, int y, int alpha)  {
			drawPaint.setAlpha(alpha);
			int xx,yy;
			xx=draw.getWidth();
			yy=draw.getHeight();
			float isx=xx;
			float isy=yy;
			float aw,ah;
			aw=0.0f;ah=0.0f;
			int dx = (int) (x - aw);
			int dy = (int) (y - ah);
			int right = (int) (x + isx - aw);
			int bottom = (int) (y + isy - ah);
			this.drawBitmap(draw, dx, dy, drawPaint);
			drawPaint.setAlpha(255);
		}
		/**
		 * Draws one cell of a sheet. The clip limits output to the d_w by d_h box at (x, y), and
		 * shifting by (sx, sy) puts source pixel (sx, sy) at (x, y). The clip is then replaced by
		 * crt, so a clip not set through setClip is dropped.
		 */
		public void drawImage(int x, int y, int d_w, int d_h, Bitmap draw, int sx, int sy)
		{
			int xx,yy;
			xx=draw.getWidth();
			yy=draw.getHeight();
			float isx=xx;
			float isy=yy;
			float aw,ah;
			aw=0.0f;ah=0.0f;
			int dx = (int) (x - aw);
			int dy = (int) (y - ah);
			int right = (int) (x + isx - aw);
			int bottom = (int) (y + isy - ah);
			clipRect(x, y, x + d_w, y + d_h, Region.Op.INTERSECT);
			this.drawBitmap(draw, dx - sx, dy - sy, drawPaint);
			clipRect(crt, Region.Op.REPLACE);
		}
		
		public void drawImageAlpha(int x, int y, int d_w, int d_h, Bitmap draw, int sx, int sy, int alpha)
		{
			int xx,yy;
			xx=draw.getWidth();
			yy=draw.getHeight();
			float isx=xx;
			float isy=yy;
			float aw,ah;
			aw=0.0f;ah=0.0f;
			int dx = (int) (x - aw);
			int dy = (int) (y - ah);
			int right = (int) (x + isx - aw);
			int bottom = (int) (y + isy - ah);
			clipRect(dx, dy, dx + d_w, dy + d_h, Region.Op.INTERSECT);
			drawPaint.setAlpha(alpha);
			this.drawBitmap(draw, dx - sx, dy - sy, drawPaint);
			drawPaint.setAlpha(255);
			clipRect(crt, Region.Op.REPLACE);
		}
		
		/**
		 * SRC_ATOP paints color over the image's non-transparent pixels and keeps their alpha,
		 * giving a one-color silhouette.
		 */
		public void drawImageColor(Bitmap draw, int x,  int y, int color)  {
			int xx=draw.getWidth();
			int yy=draw.getHeight();
			float fw=xx;
			float fh=yy;
			float aw,ah;
			aw=0.0f;ah=0.0f;
			PorterDuffColorFilter cf=new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_ATOP);
			drawPaint.setColorFilter(cf);
			int dx = (int) (x - aw);
			int dy = (int) (y - ah);	
			this.drawBitmap(draw, dx, dy, drawPaint);
			drawPaint.setColorFilter(null);
		}
		
		public void setColorFilter(int color)  {
			PorterDuffColorFilter cf=new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_ATOP);
			drawPaint.setColorFilter(cf);
		}
		public void resetColorFilter()  {
			drawPaint.setColorFilter(null);
		}
		
		/**
		 * Strokes an animated border by stamping a small path every 8 pixels along the rectangle,
		 * turned to follow the edge. The phase comes from Timer.getFrame, and a changing phase
		 * slides the stamps along. ComposePathEffect rounds the corners by 10 first, then stamps
		 * along the rounded outline.
		 */
		public void drawEffectRect(int x,int y,int w,int h)  {
			float phase = Timer.getFrame(0, 500, 50);
			Path p = new Path();

			p.moveTo(-2, 0);
			p.lineTo(2, -4);
			p.lineTo(-2, -4);
			p.lineTo(-6, 0);

			p.lineTo(-2, 4);
			p.lineTo(2, 4);

			PathEffect pe = new PathDashPathEffect(p, 8, phase,
					PathDashPathEffect.Style.ROTATE);
			
			
			PathEffect pe1=new ComposePathEffect(pe, new CornerPathEffect(10));
			drawPaint.setPathEffect(pe1);
			drawPaint.setStyle(Paint.Style.STROKE);
			this.drawRect(x, y, x+w, y+h, drawPaint);
			drawPaint.setStyle(Paint.Style.FILL);
			drawPaint.setPathEffect(null);
		}
		
		/**
		 * drawText takes a baseline, so without VC or B the text is pushed down by its size and y
		 * is the top. VC pushes it down by half the size, and B makes y the baseline. Example: at
		 * size 20 with y=100, the baseline falls at 120, 110 or 100.
		 */
		public void drawString(String str, float x, float y, int anchor)
		{
			int aw = 0;
			int ah = 0;

			if ((anchor & def.HC) != 0)
				aw = (int) (textPaint.measureText(str) / 2);
			else if ((anchor & def.R) != 0)
				aw = (int) (textPaint.measureText(str));

			ah =(int)( textPaint.getTextSize());
			if ((anchor & def.VC) != 0)
				ah = (int) (textPaint.getTextSize() / 2);
			else if ((anchor & def.B) != 0)
				ah = 0;			
			this.drawText(str, x-aw, ah+y, textPaint);
		}
		
		/**
		 * Outlines text by drawing the whole string in color at size textSize+2w. Each character
		 * is then drawn on top at normal size in the original color, at the larger size's advance
		 * plus w and raised by w. Vertical anchors subtract here, unlike in drawString.
		 */
		public void drawStringStroke(String str, float x, float y, float w, int color,int anchor)   {
			int aw=0;
			int ah=0;
			int len=str.length();
			float textSize=textPaint.getTextSize();
			int tempColor=textPaint.getColor();
			
			
			if ((anchor & def.HC) != 0)
				aw = (int) (textPaint.measureText(str) / 2);
			else if ((anchor & def.R) != 0)
				aw = (int) (textPaint.measureText(str));
			
			if ((anchor & def.VC) != 0)
				ah = (int) (textPaint.getTextSize() / 2);
			else if ((anchor & def.B) != 0)
				ah = (int) (textPaint.getTextSize());
			
			
			
			textPaint.setColor(color);
			
			textPaint.setTextSize(textSize+w*2);
			this.drawText(str, x-aw, y-ah, textPaint);
			
			
			
			textPaint.setColor(tempColor);
			
			for(int i=0;i<len;i++)  {
				textPaint.setTextSize(textSize+w*2);
				int tl=(int)textPaint.measureText(str, 0, i);
				textPaint.setTextSize(textSize);
				this.drawText(str.substring(i,i+1), x-aw+tl+w, y-ah-w, textPaint);
				
			}
			textPaint.setTextSize(textSize);

			
		}
		
		
		/**
		 * Maps logical to screen coordinates. Overload resolution picks this only for int
		 * arguments, so drawString and any float call go straight to Canvas.drawText unscaled.
		 */
		public void drawText(String text, int x,int y, Paint paint)  {
			drawText(text,x*scaleW,y*scaleH,paint);
		}

		
		public void setAlpha(int alpha)	{
			
			drawPaint.setAlpha(alpha);
		}

		/**
		 * A color whose alpha byte is zero takes the paint's current alpha, so 0xFF0000 becomes
		 * red at that alpha. A fully transparent color cannot be set this way.
		 */
		public void setColor(int RGB)
		{
			if((RGB&0xff000000)==0)
			RGB|=(drawPaint.getAlpha()<<24);
			drawPaint.setColor(RGB);
		}

		
		public void setFontColor(int RGB) {
		if((RGB&0xff000000)==0)
			RGB|=(textPaint.getAlpha()<<24);
			textPaint.setColor(RGB);
		}
		
		public void drawRect(int x,int y,int w,int h)   {
			drawPaint.setStyle(Paint.Style.STROKE);
			this.drawRect(x, y, x+w, y+h, drawPaint);
			drawPaint.setStyle(Paint.Style.FILL);
		}


		public void fillRect(float x, float y, float w, float h)
		{
			this.drawRect(x, y, x + w, y + h, drawPaint);
		}
		
		public void gradientFillRect(float x,float y,float w ,float h,int color0,int color1,int horiz)	{
			LinearGradient linear;
			if(horiz==def.V) {
				linear = new LinearGradient(x, y, x,y+h, color0, color1,
						Shader.TileMode.CLAMP);
			}
			else {
					linear = new LinearGradient(x, y, x+w,y, color0, color1,
							Shader.TileMode.CLAMP);	
			}
			drawPaint.setShader(linear);
			this.drawRect(x, y, x + w, y + h, drawPaint);
			drawPaint.setShader(null);
		}
		
		
		/**
		 * Keeps crt in step with the clip so clipped draws can restore it; REPLACE discards any
		 * earlier clip.
		 */
		public void setClip(int x, int y, int width, int height)		{
			crt.left=x;
			crt.top=y;
			crt.right=x+width;
			crt.bottom=y+height;
			clipRect(crt,Region.Op.REPLACE);
		}

		public void setClip(RECT rt)  {
			crt.left=rt.x;
			crt.top=rt.y;
			crt.right=rt.x+rt.w;
			crt.bottom=rt.y+rt.h;
			clipRect(crt,Region.Op.REPLACE);
		}	
		
		
		public void saveClip()  {
			saveRt.left=crt.left;
			saveRt.top=crt.top;
			saveRt.right=crt.right;
			saveRt.bottom=crt.bottom;
		}
		
		public void restoreClip()   {
			crt.left=saveRt.left;
			crt.top=saveRt.top;
			crt.right=saveRt.right;
			crt.bottom=saveRt.bottom;
			clipRect(saveRt,Region.Op.REPLACE);
		}
		
		public void resetClip() 		{
			crt.left=0;
			crt.top=0;
			crt.right=STATIC_SIZE_WIDTH;
			crt.bottom=STATIC_SIZE_HEIGHT;
			this.clipRect(0, 0, STATIC_SIZE_WIDTH, STATIC_SIZE_HEIGHT, Region.Op.REPLACE);
		}
		
		public int getPixelColor(Bitmap bitmap,int x, int y) {
			return bitmap.getPixel(x, y);
		}

		/**
		 * A zero alpha byte is forced to opaque, so 0x000000 clears to black. The fill still uses
		 * drawPaint's shader and filter, and only the color is restored.
		 */
		public void clearScreen(int color)	{
			int oldcolor=drawPaint.getColor();
			if((color&0xff000000)==0)
			drawPaint.setColor(0xff000000|color);
			else
				drawPaint.setColor(color);
			this.drawRect(0, 0, STATIC_SIZE_WIDTH, STATIC_SIZE_HEIGHT, drawPaint);
			drawPaint.setColor(oldcolor);
		}
		
		public void drawLine(float startX,float startY,float stopX,float stopY) {
			drawLine(startX,startY,stopX,stopY, drawPaint);
		}

		public static int getColorGrayScale(int i) {
			if (i > 0xff)
				i = 0;
			return 0xff000000 + ((i << 16) + (i << 8) + i);
		}

		/**
		 * Antialiasing is left on for every later drawPaint draw; v and h2 are the x and y corner
		 * radii.
		 */
		public void drawRoundRect(int x,int y,int w,int h,int v,int h2){
			drawPaint.setAntiAlias(true);
			RectF rect = new RectF(x,y,x+w,y+h);
			this.drawRoundRect(rect,v,h2,drawPaint);
		}
		/**
		 * Walks red, yellow, green, cyan, blue in 250 steps per leg: 100 gives 0xff6400 and 600
		 * gives 0x00ff64. Values below 0 give red, and 1000 or more give blue. The alpha byte is
		 * zero, so setColor keeps the paint's alpha.
		 */
		public int gradientColor(int idx) {
			int result = 0;
			if (idx >= 0) {
				if (idx < 250)
					result = 0xff0000 + (idx << 8);
				else if (idx < 500)
					result = 0xffff00 - ((idx - 250) << 16);
				else if (idx < 750)
					result = 0x00ff00 + (idx - 500);
				else if (idx < 1000)
					result = 0x00ffff - ((idx - 750) << 8);
				else
					result = 0x0000ff;
			} else
				result = 0xff0000;
			return result;
		}
		public Bitmap getBuffer() {
			return _buffer;
		}

		// for capture image
		public void captureScreen() {
			// Copies the buffer into a new bitmap by pointing this canvas at it, drawing _buffer
			// and pointing back. restoreScreen draws that copy until clearCaptureScreen recycles
			// it.
			_captureBuffer = Bitmap.createBitmap(STATIC_SIZE_WIDTH, STATIC_SIZE_HEIGHT,Bitmap.Config.ARGB_8888);
			_captureBuffer.eraseColor(0x00000000);
			setBitmap(_captureBuffer);
			drawBitmap(_buffer, 0, 0, null);
			setBitmap(_buffer);
		}

		public void restoreScreen(Canvas canvas) {
			if (_captureBuffer != null) {
				 canvas.drawBitmap(_captureBuffer, 0, 0, drawPaint);
			}
		}

		public void clearCaptureScreen() {
			if (_captureBuffer !=null) {
				_captureBuffer.recycle();
				_captureBuffer = null;
			}
		}

		/**
		 * drawPaint's current alpha and color filter also apply to this copy.
		 */
		public void rePaint(Canvas canvas) {
			canvas.drawBitmap(_buffer, 0, 0, drawPaint);
		}


		public int getTextSize(String str) {
			return (int)textPaint.measureText(str);
		}
		

		public static String getString(int resId) {
			return mC.getString(resId);
		}
		
		static BitmapFactory.Options opts;
}
