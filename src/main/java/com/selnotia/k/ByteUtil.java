/*
 * Converts a long to and from eight little-endian bytes.
 */
package com.selnotia.k;

/**
 * Little-endian conversions between numbers and bytes.
 */
public final class ByteUtil
{
	private ByteUtil()
	{
	}

	public static long readLong(byte[] buffer, int offset)
	{
		long value = 0;
		// Shifting from byte 7 down leaves byte 0 lowest: bytes 01 02 then zeros give 0x0201.
		for (int i = 7; i >= 0; i--)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value;
	}

	public static byte[] longToBytes(long value)
	{
		byte[] result = new byte[8];
		for (int i = 0; i < 8; i++)
			result[i] = (byte) (value >>> (8 * i));
		return result;
	}
}
