package com.selnotia.io;

import java.io.IOException;
import java.util.Arrays;

/**
 * Writes the bytes of a stream into memory, at any position; writing past the end extends it.
 */
public class RandomAccessWriter {

	private byte[] data = new byte[256];
	private int length;
	private long position;

	public void write(byte[] buffer, int offset, int count) throws IOException {
		long end = position + count;
		if (end > data.length)
			data = Arrays.copyOf(data, (int) Math.max(end, data.length * 2L));
		System.arraycopy(buffer, offset, data, (int) position, count);
		position = end;
		if (end > length)
			length = (int) end;
	}

	public void seek(long position) throws IOException {
		if (position < 0)
			throw new IOException("Negative seek offset");
		this.position = position;
	}

	public long getPosition() {
		return position;
	}

	public long getFilePointer() {
		return position;
	}

	public long length() {
		return length;
	}

	/**
	 * The bytes written so far.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(data, length);
	}
}
