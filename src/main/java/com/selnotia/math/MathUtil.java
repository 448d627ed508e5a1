package com.selnotia.math;

/**
 * Number helpers for drawing and layout: bounds, rounding to whole numbers and trigonometry in
 * degrees.
 */
public final class MathUtil
{
	private MathUtil()
	{
	}

	public static int min(int a, int b)
	{
		return a < b ? a : b;
	}

	public static double min(double a, double b)
	{
		return a < b ? a : b;
	}

	public static int max(int a, int b)
	{
		return a > b ? a : b;
	}

	public static double max(double a, double b)
	{
		return a > b ? a : b;
	}

	/**
	 * Returns value, raised to floor when it lies below it.
	 */
	public static int limit(int value, int floor)
	{
		return value < floor ? floor : value;
	}

	/**
	 * Returns value held between low and high.
	 */
	public static int clamp(int low, int value, int high)
	{
		return value < low ? low : (value > high ? high : value);
	}

	public static double clamp(double low, double value, double high)
	{
		return value < low ? low : (value > high ? high : value);
	}

	/**
	 * Rounds half away from zero to a whole number.
	 */
	public static int round(double value)
	{
		return (int) (value < 0 ? -Math.floor(-value + 0.5) : Math.floor(value + 0.5));
	}

	public static int compare(double a, double b)
	{
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public static double log2(double value)
	{
		return Math.log(value) / Math.log(2.0);
	}

	/**
	 * Sine of an angle in degrees.
	 */
	public static double sinDegrees(double degrees)
	{
		return Math.sin(Math.toRadians(degrees));
	}

	public static double sin(double degrees)
	{
		return sinDegrees(degrees);
	}

	public static double cos(double degrees)
	{
		return Math.cos(Math.toRadians(degrees));
	}
}
