package com.selnotia.units;

/**
 * Converts lengths between the units of a VML drawing, on a 96 dpi screen. The units by code: 0
 * display units (1/75 inch), 1 document units (1/300 inch), 2 inches, 3 millimeters, 4
 * centimeters, 5 pixels, 6 points and 7 EMUs.
 */
public final class UnitConverter
{
	private static final double DPI = 96.0;

	/** Pixels per unit, by unit code. */
	private static final double[] PIXELS = { DPI / 75.0, DPI / 300.0, DPI, DPI / 25.4, DPI / 2.54, 1.0, DPI / 72, DPI / 72 / 12700.0 };

	private UnitConverter()
	{
	}

	/**
	 * The length in the unit to, of the value in the unit from.
	 */
	public static double convert(float value, int from, int to)
	{
		return value * PIXELS[from] / PIXELS[to];
	}
}
