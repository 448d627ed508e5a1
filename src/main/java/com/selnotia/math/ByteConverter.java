package com.selnotia.math;

/**
 * Number helpers for layout and formatting: bounds, rounding, decimal scaling and trigonometry in
 * degrees.
 */
public final class ByteConverter
{
	private ByteConverter()
	{
	}

	public static int min(int a, int b)
	{
		return a < b ? a : b;
	}

	public static long min(long a, long b)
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

	public static long max(long a, long b)
	{
		return a > b ? a : b;
	}

	public static double max(double a, double b)
	{
		return a > b ? a : b;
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
	 * Returns value held between 0 and limit.
	 */
	public static int clamp(int value, int limit)
	{
		return value < 0 ? 0 : (value > limit ? limit : value);
	}

	/**
	 * The value without its fraction, as an int; values beyond the range give its limits.
	 */
	public static int toInt(double value)
	{
		return (int) value;
	}

	public static long toLong(double value)
	{
		return (long) value;
	}

	public static double floor(double value)
	{
		return Math.floor(value);
	}

	public static int floorInt(double value)
	{
		return (int) Math.floor(value);
	}

	public static double ceil(double value)
	{
		return Math.ceil(value);
	}

	/**
	 * Rounds half away from zero.
	 */
	public static long round(double value)
	{
		return value < 0 ? -Math.round(-value) : Math.round(value);
	}

	/**
	 * Rounds half away from zero to the given number of decimal places; a negative count rounds to
	 * tens, hundreds and so on.
	 */
	public static double round(double value, int digits)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		java.math.BigDecimal d = new java.math.BigDecimal(Double.toString(value));
		return d.setScale(digits, java.math.RoundingMode.HALF_UP).doubleValue();
	}

	public static double roundTo(double value, int digits)
	{
		return round(value, digits);
	}

	public static int roundDown(double value)
	{
		return (int) Math.floor(value);
	}

	/**
	 * Multiplies value by ten to the power of exponent.
	 */
	public static double scale(double value, int exponent)
	{
		if (exponent == 0)
			return value;
		return new java.math.BigDecimal(Double.toString(value)).scaleByPowerOfTen(exponent).doubleValue();
	}

	public static double log10(double value)
	{
		return Math.log10(value);
	}

	public static int compare(double a, double b)
	{
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	/**
	 * Cosine of an angle in degrees.
	 */
	public static double cos(double degrees)
	{
		return Math.cos(Math.toRadians(degrees));
	}

	/**
	 * Sine of an angle in degrees.
	 */
	public static double sin(double degrees)
	{
		return Math.sin(Math.toRadians(degrees));
	}

	public static double sinDegrees(double degrees)
	{
		return sin(degrees);
	}
}
