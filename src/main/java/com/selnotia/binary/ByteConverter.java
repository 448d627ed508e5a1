package com.selnotia.binary;

/**
 * Reads and writes doubles as the eight little-endian bytes of their IEEE 754 form, as binary
 * records store them.
 */
public final class ByteConverter {

	private ByteConverter() {
	}

	public static double toDouble(byte[] data, int offset) {
		long bits = 0;
		for (int i = 7; i >= 0; i--) {
			bits = (bits << 8) | (data[offset + i] & 0xFFL);
		}
		return Double.longBitsToDouble(bits);
	}

	public static void putDouble(double value, byte[] data, int offset) {
		long bits = Double.doubleToLongBits(value);
		for (int i = 0; i < 8; i++) {
			data[offset + i] = (byte) (bits >>> (8 * i));
		}
	}
}
