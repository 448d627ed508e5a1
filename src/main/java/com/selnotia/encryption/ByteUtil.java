/*
 * Converts ints and longs to and from little-endian bytes, lowest byte first; toLong reads two
 * ints with getInt, the low word at offset and the high word four bytes on.
 */
package com.selnotia.encryption;

/**
 * Little-endian conversions between numbers and bytes.
 */
public final class ByteUtil {

	private ByteUtil() {
	}

	public static int getInt(byte[] buffer, int offset) {
		// Masking each byte with 0xff stops sign extension, so bytes 01 00 00 80 give 0x80000001.
		return (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8 | (buffer[offset + 2] & 0xff) << 16
				| (buffer[offset + 3] & 0xff) << 24;
	}

	public static long toLong(byte[] buffer, int offset) {
		// The low word is masked to unsigned so that a set sign bit does not fill the high 32
		// bits.
		return (getInt(buffer, offset) & 0xffffffffL) | (long) getInt(buffer, offset + 4) << 32;
	}

	public static byte[] toBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static byte[] toBytes(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (value >> (8 * i));
		return b;
	}
}
