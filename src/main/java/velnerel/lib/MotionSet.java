/*
 * Bare data holder whose arrays and timer are filled and read elsewhere in the package.
 */
package velnerel.lib;

/**
 *  @brief One motion of an MMR animation: per frame, its pieces as image index (1-based) and
 *  offset, and the clock that steps the frames
 */
class MotionSet {
	byte[] nCount;
	int maxFrame;
	byte[][] nIdx;
	short[][] cx, cy;
	Timer timer;

	MotionSet() {
	}
}
