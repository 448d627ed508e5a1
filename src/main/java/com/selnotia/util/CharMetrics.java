package com.selnotia.util;

/**
 * Represents data about one character to be layouted.
 */
public class CharMetrics
{
	/**
	 * Plain public fields with no checks; callers fill and read them directly.
	 */
	public char character;
	public int advance;
	public int leftBearing;
	public int rightBearing;
}
