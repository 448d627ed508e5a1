package com.selnotia.formula;

/**
 * Numeric helpers of the formula functions.
 */
public class MathUtil {

	/**
	 * The standard normal cumulative distribution at x.
	 */
	public static double normalCdf(double x) {
		return StatMath.normDist(x, 0.0, 1.0, true);
	}

	/**
	 * x rounded to the nearest whole number, halves away from zero.
	 */
	public static double round(double x) {
		return x < 0 ? -Math.floor(-x + 0.5) : Math.floor(x + 0.5);
	}
}
