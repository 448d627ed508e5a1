package com.selnotia.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Buffers over the bytes of binary records, which store their numbers little-endian.
 */
public final class BufferUtil {

	private BufferUtil() {
	}

	/**
	 * A little-endian buffer over data.
	 */
	public static ByteBuffer wrap(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}
}
