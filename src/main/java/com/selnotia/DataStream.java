/*
 * Serves reads, skips and available counts straight from the buffer's remaining bytes, and carries
 * the context along so whoever reads the stream can reach it.
 */
package com.selnotia;

import com.selnotia.ss.ReadContext;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An input stream over the remaining bytes of a buffer, read for a ReadContext. Reading moves
 * the buffer's position.
 */
public class DataStream extends InputStream {

	private final ByteBuffer buffer;

	private final ReadContext context;

	public DataStream(ByteBuffer buffer, ReadContext context) {
		this.buffer = buffer;
		this.context = context;
	}

	public ReadContext getContext() {
		return context;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	@Override
	public int read() {
		// The mask turns a signed byte such as -1 into 255, so -1 comes back only when the buffer
		// is empty.
		return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		// A zero-length read returns 0 even at the end of the buffer, as InputStream requires.
		if (len == 0) {
			return 0;
		}
		if (!buffer.hasRemaining()) {
			return -1;
		}
		int n = Math.min(len, buffer.remaining());
		buffer.get(b, off, n);
		return n;
	}

	@Override
	public long skip(long n) {
		// Clamps n to 0..remaining: a negative n skips nothing, and an n past the end stops at the
		// limit.
		int k = (int) Math.max(0, Math.min(n, buffer.remaining()));
		buffer.position(buffer.position() + k);
		return k;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
