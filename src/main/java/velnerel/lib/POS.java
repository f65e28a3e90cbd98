/*
 * Mutable point whose public coordinates start at zero and are set directly.
 */
package velnerel.lib;

/**
 *  @brief A position
 */
public class POS {
	public int x, y;

	public POS() {
	}
}
