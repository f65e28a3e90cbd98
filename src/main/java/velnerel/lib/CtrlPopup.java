/*
 * Shows a modal message box: a fixed 468x278 panel centred on (MainViewT.hw, MainViewT.hh), with
 * one or two buttons and an optional picture, chosen by the bit flags in type. The constructor
 * sets up the buttons and loads the images, then calls setString. setString fills in the %n
 * placeholders and passes the message to G.getMultiString; draw paints each entry of the resulting
 * textStr on its own row. draw paints the panel, then the buttons through CtrlMenu, then that
 * text. A release on a button reports the button's index through ctrlEvent and removes the popup
 * from Scene.ctrl.
 */
package velnerel.lib;

import android.graphics.Bitmap;

public class CtrlPopup extends CtrlMenu {
	/**
	 * Bit flags combined into type. The constructor tests OK before OKCANCEL, so a type with both
	 * bits gets the single button. IMAGE can be added to either, e.g. OK | IMAGE = 10.
	 */
	public static int OKCANCEL = 1, OK = 2, IMAGE = 8;

	Bitmap box, image; // image is drawn when type is IMAGE TRUE
	String[] textStr; // the string drawed in popup
	int textSize, select; // select index
	int index, type; // type: option

	@Override
	public void close() {
		// Both bitmaps are recycled and dropped before the base class closes.
		if (box != null) {
			box.recycle();
			box = null;
		}
		if (image != null) {
			image.recycle();
			image = null;
		}
		textStr = null;
		super.close();
	}

	void setText(int idx) {

	}

	void setString(String... str) {
		int temp;
		// With IMAGE, str[0] is the image path, str[1] the message and str[2..] its arguments: %1
		// takes str[2], %2 takes str[3], and so on. Every occurrence is replaced, and str[1] is
		// rewritten in the caller's array.
		if ((type & IMAGE) != 0) {
			for (int i = 0; i < str.length - 2; i++) {
				while (true) {
					temp = str[1].indexOf("%" + (i + 1));
					if (temp < 0)
						break;
					str[1] = str[1].substring(0, temp) + str[i + 2]
							+ str[1].substring(temp + 2, str[1].length());
				}
			}
			// Text starts at size 20 and is redone at 24 if that gives fewer than three rows. The
			// width is 400 less the picture's width, so image must already be loaded when this
			// runs.
			textSize = 20;
			textStr = G.getMultiString(str[1],
					400 - image.getWidth(), textSize);
			if (textStr.length < 3) {
				textSize = 24;
				textStr = G.getMultiString(str[1],
						400 - image.getWidth(), textSize);
			}
		} else {
			// Without IMAGE, str[0] is the message and %1 takes str[1]: ("Got %1 coins", "5")
			// becomes "Got 5 coins".
			for (int i = 0; i < str.length - 1; i++) {
				while (true) {
					temp = str[0].indexOf("%" + (i + 1));
					if (temp < 0)
						break;
					str[0] = str[0].substring(0, temp) + str[i + 1]
							+ str[0].substring(temp + 2, str[0].length());
				}
			}
			textSize = 20;
			textStr = G.getMultiString(str[0], 400,
					textSize);
			if (textStr.length < 3) {
				textSize = 24;
				textStr = G.getMultiString(str[0],
						400, textSize);
			}
		}
	}
	public CtrlPopup(int t, String... str) {
		super(MainViewT.hw - 214,
				MainViewT.hh + 70, 428,
				50, 1, false);
		type = t;
		// When def.bKr is set, button art comes from img/, otherwise from imgen/.
		if ((type & OK) != 0) {
			setButtonList(1, 1);
			CtrlButton cb = getButton(0);
			if (def.bKr) {
				cb.setBaseImage("img/pb0.png");
				cb.setFocusImage("img/pb1.png");
			} else {
				cb.setBaseImage("imgen/pb0.png");
				cb.setFocusImage("imgen/pb1.png");
			}
		} else if ((type & OKCANCEL) != 0) {
			setButtonList(2, 1);
			CtrlButton cb = getButton(0);
			if (def.bKr) {
				cb.setBaseImage("img/pb2.png");
				cb.setFocusImage("img/pb3.png");
				cb = getButton(1);
				cb.setBaseImage("img/pb0.png");
				cb.setFocusImage("img/pb1.png");
			} else {
				cb.setBaseImage("imgen/pb2.png");
				cb.setFocusImage("imgen/pb3.png");
				cb = getButton(1);
				cb.setBaseImage("imgen/pb0.png");
				cb.setFocusImage("imgen/pb1.png");
			}
		}
		// The picture is loaded here, before setString, which reads its width. The buttons are
		// then put at fixed positions to the right instead of being placed by alignButton.
		if ((type & IMAGE) != 0) {
			image = G.loadImg(str[0]);
			if ((type & OK) != 0)
				getButton(0).setPos(
						MainViewT.hw + 50,
						MainViewT.hh + 80);
			else if ((type & OKCANCEL) != 0) {
				getButton(0).setPos(
						MainViewT.hw - 10,
						MainViewT.hh + 80);
				getButton(1).setPos(
						MainViewT.hw + 110,
						MainViewT.hh + 80);
			}
		} else
			alignButton();
		if(def.bKr){
			this.box = G.loadImg("img/p0.png");
		}else{
			this.box = G.loadImg("imgen/p0.png");
		}


		x = MainViewT.hw - 234;
		y = MainViewT.hh - 139;
		w = 468;
		h = 278;
		ID = 1;
		setString(str);
		select = -1;
	}

	@Override
	public void draw(G g) {
		for (int i = 0; i < 10; i++) {
			// Ten rectangles, each one pixel wider on the sides and bottom, while the colour's top
			// byte falls 50, 45, ... 5.
			g.setColor((10 - i) * 5 << 24);
			g.drawRect(x - i, y, w + (i << 1), h + i);
		}
		g.setColor(0xCC000000);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFFFF);
		g.drawImage(box, x, y);
		// Buttons are drawn over the box image and under the text.
		super.draw(g);
		g.setFontColor(0xFFFFFFFF);
		g.setFontSize(textSize);
		if ((type & IMAGE) != 0) {
			g.drawImage(image, x + 18, y + 55, 0);
			for (int i = 0; i < textStr.length; i++)
				if (textStr[i] != null)
					g.drawString(textStr[i], x + 28 + image.getWidth(), y + (textSize + 9) * i + 50, 0);
		} else {
			for (int i = 0; i < textStr.length; i++)
				if (textStr[i] != null)
					g.drawString(textStr[i], x + 24, y + (textSize + 9) * i + 50, 0);
		}
	}

	@Override
	public boolean point(int event, int px, int py) {
		// Every event is consumed, so nothing beneath the popup sees touches while it is shown.
		if (event == def.RELEASE) {
			if (isBound(px, py)) {
				// The index of the hit button is passed to ctrlEvent before the popup removes
				// itself from Scene.ctrl.
				for (int ix = 0; ix < nW; ix++) {
					if (button[0][ix].isBound(px, py)) {
						ctrlEvent(event, ix);
						Scene.ctrl.remove(this);
						return true;
					}
				}
				return true;
			}
		}
		return true;
	}

	public void addMenu(int type) {
	}

	@Override
	public void init() {
	}

	@Override
	public int key(int etype, int kc) {
		return -1;
	}

	@Override
	public void ctrlEvent(int event, int value) {
	}
}
