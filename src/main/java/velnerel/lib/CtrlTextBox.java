/*
 * Shows read-only text. The string is passed to G.getMultiString, and each entry is drawn
 * TEXT_HEIGHT + 3 = 21 px apart, clipped to the box. The rows are offset by a vertical
 * CtrlScrollBar on the right edge, which receives all touches.
 */
package velnerel.lib;

public class CtrlTextBox extends Ctrl {
	final static int TEXT_HEIGHT = 18;

	CtrlScrollBar scrollBar;
	POS prePos = new POS();
	String[] text;
	int scrollPos, len;

	public CtrlTextBox(int x, int y, int w, int h, String str) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		scrollPos = 0;
		notifyEvent = -1;
		// With a null string, text stays null and len stays 0, so nothing is drawn and the bar's
		// range is a single row.
		if (str != null) {
			text = G.getMultiString(str, w - 15, TEXT_HEIGHT);
			len = text.length;
		}

		// One spare row is added: 10 rows give a 231 px range.
		scrollBar = new CtrlScrollBar(x + w - 13, y, h, (len + 1)
				* (TEXT_HEIGHT + 3), true);
		scrollBar.setTouchArea(x, y, w, h);
	}

	void setString(String str) {
		text = G.getMultiString(str, w - 15, TEXT_HEIGHT);
		len = text.length;
		scrollPos = 0;
		// setMaxLength also returns the bar to the top.
		scrollBar.setMaxLength((len + 1) * (TEXT_HEIGHT + 3));
	}

	@Override
	public void draw(G g) {
		g.setFontColor(0xFFFFFFFF);
		g.setFontSize(TEXT_HEIGHT);
		g.setClip(this);
		for (int i = 0; i < len; i++)
			g.drawString(text[i], x, y + i * (TEXT_HEIGHT + 3)
					+ scrollBar.getFocus(), 0);
		g.resetClip();
		scrollBar.draw(g);
	}

	@Override
	public int key(int type, int kc) {
		return 0;
	}

	@Override
	public boolean point(int type, int px, int py) {
		return scrollBar.point(type, px, py);

	}

	@Override
	public void ctrlEvent(int event, int value) {
		
	}
}
