/*
 * Keeps the scroll position and inertia for one axis and draws a thin thumb that fades after
 * activity. scPos is the content offset, which owners read through getFocus. It changes when the
 * bar itself is dragged, when content inside touchRect is dragged, and through leftover accel,
 * which draw applies each frame before clamping. Content drags move it the opposite way and start
 * only after a 15 px threshold. draw has to be called every frame even when bHide is set, because
 * motion and clamping happen before the hide check.
 */
package velnerel.lib;

public class CtrlScrollBar extends Ctrl {
	/**
	 * Set during a content drag when scPos leaves [0, maxLength - length]; only draw's horizontal
	 * branch reads it.
	 */
	boolean bOverS;
	public boolean bV;
	RECT touchRect;
	/**
	 * accel is the last content-drag step, reused as per-frame speed. prevPointer is the last
	 * pointer coordinate or -1. scrollShow counts the frames the thumb stays visible.
	 */
	int accel = 0, maxLength, viewLength, prevAnchor, prevPointer, scrollShow,
			scPos, scBarLen, focus;
	boolean isDrag = false;

	public CtrlScrollBar(int x, int y, int len, int maxlen, boolean vertical) {
		prevPointer = -1;
		prevAnchor = 0;
		accel = 0;
		isDrag = false;
		bV = vertical;
		this.x = x;
		this.y = y;
		if (bV) {
			// The 55 px box is moved back 21 px, so the 13 px thumb, drawn 21 px in, lies on the
			// given line.
			this.x -= 21;
			w = 55;
			h = len;
		} else {
			this.y -= 21;
			w = len;
			h = 55;
		}

		touchRect = new RECT(this);
		maxLength = maxlen;
		viewLength = len;
		// maxLength is kept at least the view length, so the thumb never exceeds the bar. Example:
		// len 200 and maxlen 800 give a 50 px thumb.
		if (maxLength < viewLength)
			maxLength = viewLength;
		scBarLen = viewLength * len / maxLength;
		scrollShow = 30;
		scPos = 0;
		accel = 0;
	}

	public void setRect(int x, int y, int l) {
		if (bV) {
			this.x = x - 21;
			this.y = y;
			w = 55;
			h = l;
		} else {
			this.x = x;
			this.y = y - 21;
			w = l;
			h = 55;
		}
		scBarLen = viewLength * l / maxLength;
		scPos = 0;
	}

	public void setMaxLength(int maxlen) {
		this.maxLength = maxlen;
		if (maxLength < viewLength)
			maxLength = viewLength;
		scPos = 0;
		accel = 0;
		if (bV)
			scBarLen = h * viewLength / maxLength;
		else
			scBarLen = w * viewLength / maxLength;
	}

	public void setFocus(int i) {
		accel = 0;
		// Scales i by (viewLength - scBarLen) / maxLength: view 200, thumb 50, max 800 and i = 400
		// give scPos 75.
		scPos = (viewLength - scBarLen) * i / maxLength;
	}

	public int getFocus() {
		// Both branches give -scPos; callers add it to coordinates, so content shifts back as
		// scPos grows.
		return -(bV ? scPos : scPos);
	}

	public void setTouchArea(int x, int y, int w, int h) {
		touchRect.x = x;
		touchRect.y = y;
		if (bV) {
			touchRect.w = w;
			// viewLength follows the touch area's size along the bar's axis.
			this.viewLength = touchRect.h = h;
		} else {
			this.viewLength = touchRect.w = w;
			touchRect.h = h;
		}
	}

	@Override
	public void draw(G g) {
		// After a drag, accel loses one per frame and stops once it is within ±2: a fling of 6
		// moves 5, 4, 3, 2 and then halts, 14 px in all.
		if (!isDrag) {
			if (accel > 2) {
				accel--;
				scrollShow = 30;
			} else if (accel < -2) {
				accel++;
				scrollShow = 30;
			} else
				accel = 0;
			scPos += accel;
			if (bV) {
				if (scPos < 0)
					scPos = 0;
				else if (scPos >= maxLength - h)
					scPos = maxLength - h;
			} else {
				// While overscrolled, a horizontal bar springs back halfway each frame: -40, -20,
				// -10, and so on, down to 0.
				if (scPos < 0) {
					if (bOverS)
						scPos /= 2;
					else
						scPos = 0;
				} else if (scPos >= maxLength - w) {
					// Past the end the overshoot is halved, rounding up, each frame: 20 over
					// becomes 10, 5, 2, 1, 0.
					if (bOverS)
						scPos -= (scPos - (maxLength - w) + 1) >> 1;
					else
						scPos = maxLength - w;
				}
			}
		}
		// Hiding only skips painting; scPos has already been updated above.
		if (bHide)
			return;
		if (scrollShow < 1)
			return;
		// scrollShow << 26 puts the fade into the top byte: 30 gives 0x79A1A1A1 and 1 gives
		// 0x05A1A1A1.
		g.setColor(0x01A1A1A1 + (scrollShow << 26));
		scrollShow--;
		// The thumb is placed at scPos scaled by viewLength / maxLength.
		if (bV)
			g.drawRoundRect(x + 21, y + scPos * viewLength / maxLength,
					13, scBarLen, 5, 5);
		else
			g.drawRoundRect(x + scPos * viewLength / maxLength, y + 21, scBarLen,13, 5, 5);
		g.setColor(0xFFFFFFFF);
	}

	@Override
	public int key(int type, int kc) {
		return -1;
	}

	@Override
	public boolean point(int type, int px, int py) {

		if (type == def.DRAG) {
			// Every drag first stops any fling; only a content drag below sets accel again.
			isDrag = false;
			accel = 0;
			// Dragging the bar itself moves scPos by the raw pointer step, in the pointer's
			// direction.
			if (!bHide && isBound(px, py)) {
				if (bV)// vertical
				{
					if (prevPointer >= 0) {
						scPos += py - prevPointer;
					}
					prevPointer = py;
				} else {
					if (prevPointer >= 0) {
						scPos += px - prevPointer;
					}
					prevPointer = px;
				}
				return true;
			} else if (touchRect.isBound(px, py)) {
				// A content drag starts only after 15px of movement from the anchor along the bar's
				// axis. Setting -1000 lets all later moves through.
				if (Math.abs(prevAnchor - (bV ? py : px)) > 15) {
					prevAnchor = -1000;
					if (bV)// vertical
					{
						if (prevPointer >= 0) {
							// Content moves against the finger, so the step is previous minus
							// current. It stays in accel as the fling speed after release.
							accel = prevPointer - py;
							scPos += accel;

							if (scPos >= 0 && scPos < maxLength - h)
								bOverS = false;
							else
								bOverS = true;
						}

						prevPointer = py;
					} else {
						if (prevPointer >= 0) {
							accel = prevPointer - px;
							scPos += accel;

							if (scPos >= 0 && scPos < maxLength - w)
								bOverS = false;
							else
								bOverS = true;
						}

						prevPointer = px;
					}
					scrollShow = 30;
					isDrag = true;
				}
				return true;
			}
		} else if (type == def.PRESS) {
			// The press point becomes the anchor for the 15 px threshold; prevPointer is not
			// touched here.
			prevAnchor = bV ? py : px;
		} else if (type == def.RELEASE) {
			isDrag = false;
			// A release that ends a tracked drag clears prevPointer and reports the event as
			// handled.
			if (prevPointer > 0) {
				prevPointer = -1;
				return true;
			}
		}

		return false;
	}

	@Override
	public void ctrlEvent(int event, int value) {

	}
}
