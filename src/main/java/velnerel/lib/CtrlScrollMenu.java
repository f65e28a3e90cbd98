/*
 * Shows a menu whose buttons slide inside a clipped window, driven by a hidden CtrlScrollBar. The
 * bar owns the visible rectangle (touchRect, also held as drawRt) and the offset scPos. Each draw
 * turns that offset into a new menu origin and moves every button by the change. Touches go to the
 * bar first and then to the normal CtrlMenu handling.
 */
package velnerel.lib;

public class CtrlScrollMenu extends CtrlMenu {
	public RECT drawRt;
	CtrlScrollBar scrollBar;
	int scrollDraw;
	POS touchPos = new POS();

	public CtrlScrollMenu(int x, int y, int w, int h, int num, boolean isVertical) {
		super(x, y, w, h, num, isVertical);
		this.x = x;
		this.y = y;
		bFocus = true;
		bLock = false;
		scrollDraw = 0;
		touchPos.x = -1;
		touchPos.y = -1;
		// init runs before button[0][0] is read to size the content.
		init();

		if (isVertical) {
			this.w = w;
			// The menu length becomes num button lengths, the full content, while the bar's view
			// stays at the h passed in. For example, 10 buttons of 60 px in a 200 px window give a
			// 600 px range.
			this.h = button[0][0].h * num;
			scrollBar = new CtrlScrollBar(x, y, h, num*button[0][0].h, isVertical);
		} else {// horizontal
			this.w = button[0][0].w * num;
			this.h = h;

			scrollBar = new CtrlScrollBar(x, y, w, num*button[0][0].w,isVertical);
		}
		scrollBar.bHide = true;
		scrollBar.setTouchArea(x, y, w, h);
		// drawRt is the same object as the bar's touchRect, so later setTouchArea calls show
		// through it.
		drawRt = scrollBar.touchRect;
		alignButton();
	}

	@Override
	public void setSelect(int index) {
		// Index to cell is row select/nW, column select%nW. Focus moves only if the new button
		// is enabled. It then scrolls if the new button ends past the touch rect's right edge.
		if (!button[index / nW][index % nW].bDisable) {
			button[select / nW][select % nW].bFocus = false;
			select = index;
			button[select / nW][select % nW].bFocus = true;
			// This scrolls by exactly the overshoot: a button ending at 520 in a rect ending at
			// 480 adds 40 to scPos.
			if (button[select / nW][select % nW].r() > scrollBar.touchRect.r())
				scrollBar.scPos += button[select / nW][select % nW].r()
						- scrollBar.touchRect.r();
		}
	}

	@Override
	public void draw(G g) {
		g.setClip(scrollBar.touchRect);
		if (scrollBar.bV) {
			int preH = y;
			// The new origin is drawRt.y - scPos, and preH is how far it moved since the last
			// frame. That shift is applied to every button, so their layout relative to the menu
			// holds. With y 100, drawRt.y 100 and scPos 30, every button moves up 30.
			y = drawRt.y + scrollBar.getFocus();
			preH -= y;
			for (int iy = 0; iy < nH; iy++)
				for (int ix = 0; ix < nW; ix++) {
					button[iy][ix].y -= preH;
					button[iy][ix].draw(g);
				}
		} else {
			int preH = x;
			x = drawRt.x + scrollBar.getFocus();
			preH -= x;
			for (int iy = 0; iy < nH; iy++)
				for (int ix = 0; ix < nW; ix++) {
					button[iy][ix].x -= preH;
					button[iy][ix].draw(g);
				}
		}

		if (this.bFocus) // draw cursor
		{
			this.getButton(this.select);
			if (!(cursor == null)) {
				cursor.draw(g, x + (w >> 1), y + (h >> 1));
			}
		}
		// The clip is reset before the bar draws, so the thumb is not limited to touchRect.
		g.resetClip();
		scrollBar.draw(g);
	}

	@Override
	public boolean point(int type, int px, int py) {
		// The bar's result is ignored; the menu's own handling decides whether the event is
		// consumed.
		scrollBar.point(type, px, py);
		return super.point(type, px, py);
	}

	void setSelectAlign() {
		CtrlButton cb = button[select / nW][select % nW];
		// Moves the menu origin so the selected button fits vertically in touchRect: a button top
		// of 80 against a rect top of 100 raises y by 20.
		if (cb.y < scrollBar.touchRect.y)
			y -= cb.y - scrollBar.touchRect.y;
		else if (cb.y + cb.h > scrollBar.touchRect.y + scrollBar.touchRect.h)
			y -= cb.y + cb.h - (scrollBar.touchRect.y + scrollBar.touchRect.h);
		alignButton();
	}

	public void setDrawRect(int x, int y, int w, int h) {
		scrollBar.setTouchArea(x, y, w, h);
		// setRect also resets scPos to 0.
		scrollBar.setRect(x, y, h);
	}

	public void setScrollPos(int x, int y, int l) {
		scrollBar.setRect(x, y, l);
	}

	public RECT getDrawRect() {
		return scrollBar.touchRect;
	}

	@Override
	public void init() {
	}

	@Override
	public void ctrlEvent(int event, int value) {
		
	}
}
