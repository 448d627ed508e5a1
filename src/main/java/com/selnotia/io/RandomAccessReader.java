package com.selnotia.io;

import java.io.IOException;

/**
 * Reads the bytes of a stream held in memory, at any position.
 */
public class RandomAccessReader {

	private final byte[] data;
	private final int length;
	private long position;

	public RandomAccessReader(byte[] data) {
		this(data, data.length);
	}

	public RandomAccessReader(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}

	/**
	 * Reads up to count bytes into buffer at offset; returns the number read, or -1 at the end.
	 */
	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (position >= length)
			return -1;
		int n = (int) Math.min(count, length - position);
		System.arraycopy(data, (int) position, buffer, offset, n);
		position += n;
		return n;
	}

	public void seek(long position) throws IOException {
		if (position < 0)
			throw new IOException("Negative seek offset");
		this.position = position;
	}

	public long length() throws IOException {
		return length;
	}

	public long getPosition() {
		return position;
	}

	public long getFilePointer() {
		return position;
	}
}
