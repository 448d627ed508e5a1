package com.selnotia.math;

/**
 * Plane geometry of drawing code; angles are in degrees and coordinates in a y-down space.
 */
public final class Geometry {

	private Geometry() {
	}

	/**
	 * The direction, in degrees, of the vector from the second point to the first one: 0 along
	 * +x, 90 along +y. Example: angle(0, 0, 10, 0) is 180.
	 */
	public static double angle(double x1, double y1, double x2, double y2) {
		return Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
	}
}
