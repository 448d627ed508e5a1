/*
 * Static helpers that fill a byte array with one value and copy a char array that may be null.
 */
package com.selnotia.util;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtil
{
	private ArrayUtil()
	{
	}

	public static void fill(byte[] array, byte value)
	{
		// A null array makes Arrays.fill throw NullPointerException.
		Arrays.fill(array, value);
	}

	public static char[] copyOf(char[] array)
	{
		return array == null ? null : array.clone();
	}
}
