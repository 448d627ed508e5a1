package com.selnotia.util;

/**
 * Helpers for byte buffers.
 */
public final class ByteUtils
{
	private ByteUtils()
	{
	}

	/**
	 * Sets count bytes from offset on to value.
	 */
	public static void memset(byte[] buffer, int offset, int count, byte value)
	{
		java.util.Arrays.fill(buffer, offset, offset + count, value);
	}
}
