package com.selnotia.math;

/**
 * Angles between points, in degrees.
 */
public final class Angles {

	private Angles() {
	}

	/**
	 * The direction from (x2, y2) to (x1, y1), from -180 to 180 degrees, measured from the x axis
	 * towards the y axis.
	 */
	public static double angle(int x1, int y1, int x2, int y2) {
		return Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
	}
}
