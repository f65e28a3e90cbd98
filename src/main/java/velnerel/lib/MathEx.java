/*
 * Degree-based trig scaled by 1024, plus random helpers. Every draw here goes through the one
 * static Random, which Play reseeds by reflection so that replays repeat.
 */
package velnerel.lib;

import java.util.Random;

/**
 *  @brief Integer maths in degrees. Angles run clockwise from up on the screen, so heading d
 *  moves along (sin d, cos d): sin(90) = 1024 (right) and cos(0) = -1024 (up, y falls).
 */
public class MathEx {
	static Random rnd = new Random();

	/**
	 *  @brief 1024*sin(deg)
	 */
	public static int sin(int deg) {
		return (int) Math.round(Math.sin(Math.toRadians(deg)) * 1024);
	}

	/**
	 *  @brief -1024*cos(deg): screen y of heading deg, so cos(0) = -1024
	 */
	public static int cos(int deg) {
		return (int) -Math.round(Math.cos(Math.toRadians(deg)) * 1024);
	}

	/**
	 *  @brief The heading of (dx,dy) in degrees 0..359, clockwise from up: (0,-1) 0, (1,0) 90,
	 *  (0,1) 180, (-1,0) 270
	 */
	public static int getAngle(int dx, int dy) {
		// Passing dx and -dy to atan2 puts 0 at up and turns clockwise. For example, (-1,0) gives
		// atan2(-1,0) = -90, which the next line lifts to 270.
		int a = (int) Math.round(Math.toDegrees(Math.atan2(dx, -dy)));
		if (a < 0) a += 360;
		return a % 360;
	}

	/**
	 *  @brief The length of (dx,dy), computed in double so large values do not overflow
	 */
	public static int getLength(int dx, int dy) {
		// The cast truncates, so (3,4) gives 5 but (1,1) gives 1.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/**
	 *  @brief A number from min to max, both included; min when max < min
	 */
	public static int rand(int min, int max) {
		if (max <= min) return min;
		// rand(2,4) draws nextInt(3), which is 0 to 2, giving 2 to 4.
		return min + rnd.nextInt(max - min + 1);
	}

	/**
	 *  @brief True with a chance of percent in 100
	 */
	public static boolean rate(int percent) {
		return rnd.nextInt(100) < percent;
	}
}
