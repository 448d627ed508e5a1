package com.selnotia.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Bytes held in memory. Made from a stream or an array, it is a source that can seek; made over
 * a sink, it keeps what is written and hands it all to the sink when it is closed.
 */
public class BufferSource implements DataSource, DataSink, com.selnotia.f.DataSource, com.selnotia.f.DataSink {

	private byte[] data;

	private int length;

	private int position;

	private final DataSink target;

	/**
	 * The bytes of the stream, read to its end; the stream is not closed.
	 */
	public BufferSource(InputStream stream) throws IOException {
		this(readAll(stream));
	}

	public BufferSource(byte[] data) {
		this.data = data;
		this.length = data.length;
		this.target = null;
	}

	/**
	 * An empty buffer whose bytes go to target when it is closed.
	 */
	public BufferSource(DataSink target) {
		this.data = new byte[8192];
		this.target = target;
	}

	private static byte[] readAll(InputStream stream) throws IOException {
		byte[] buffer = new byte[8192];
		int count = 0;
		int n;
		while ((n = stream.read(buffer, count, buffer.length - count)) != -1) {
			count += n;
			if (count == buffer.length) {
				buffer = Arrays.copyOf(buffer, buffer.length * 2);
			}
		}
		return Arrays.copyOf(buffer, count);
	}

	/**
	 * A copy of the bytes held.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(data, length);
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (count == 0) {
			return 0;
		}
		if (position >= length) {
			return -1;
		}
		int n = Math.min(count, length - position);
		System.arraycopy(data, position, buffer, offset, n);
		position += n;
		return n;
	}

	public boolean isSeekable() {
		return true;
	}

	public void seek(long position) throws IOException {
		if (position < 0 || position > length) {
			throw new IOException("Seek outside the buffer: " + position);
		}
		this.position = (int) position;
	}

	public long length() {
		return length;
	}

	public long position() {
		return position;
	}

	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (position + count > data.length) {
			data = Arrays.copyOf(data, Math.max(position + count, data.length * 2));
		}
		System.arraycopy(buffer, offset, data, position, count);
		position += count;
		if (position > length) {
			length = position;
		}
	}

	public void flush() throws IOException {
	}

	/**
	 * A buffer made over a sink writes its bytes to the sink and flushes it; the sink stays open.
	 */
	public void close() throws IOException {
		if (target != null) {
			target.write(data, 0, length);
			target.flush();
		}
	}
}
