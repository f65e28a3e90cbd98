/*
 * Mutable integer rectangle with a copy constructor, a half-open containment test and its right
 * edge.
 */
package velnerel.lib;

/**
 *  @brief A rectangle: x, y of the top-left corner and its size w, h
 */
public class RECT {
	public int x, y, w, h;

	public RECT() {
	}

	/**
	 *  @brief A copy of r, changed independently of it afterwards
	 */
	public RECT(RECT r) {
		x = r.x;
		y = r.y;
		w = r.w;
		h = r.h;
	}

	/**
	 *  @brief True when (px,py) lies inside: x <= px < x+w and y <= py < y+h
	 */
	public boolean isBound(int px, int py) {
		// With x=10 and w=5 the test holds for px 10 to 14 but not for 15; a w or h of 0 contains
		// nothing.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/**
	 *  @brief The right edge, x+w
	 */
	public int r() {
		return x + w;
	}
}
