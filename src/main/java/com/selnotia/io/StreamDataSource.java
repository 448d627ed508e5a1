package com.selnotia.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes of an input stream. The stream can't seek; its length is known once it has
 * been read to the end.
 */
public class StreamDataSource implements DataSource {

	private final InputStream stream;

	private long position;

	public StreamDataSource(InputStream stream) {
		this.stream = stream;
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		int total = 0;
		while (total < count) {
			int n = stream.read(buffer, offset + total, count - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		position += total;
		return total == 0 && count > 0 ? -1 : total;
	}

	public boolean isSeekable() {
		return false;
	}

	/**
	 * Skips forward to the position; a stream can't go back.
	 */
	public void seek(long target) throws IOException {
		if (target < position) {
			throw new IOException("The stream can't seek back");
		}
		while (position < target) {
			long n = stream.skip(target - position);
			if (n <= 0) {
				break;
			}
			position += n;
		}
	}

	/**
	 * The bytes read so far and those the stream still has without blocking.
	 */
	public long length() throws IOException {
		return position + stream.available();
	}

	public void close() throws IOException {
		stream.close();
	}
}
