package com.selnotia.io;

import java.io.IOException;

/**
 * Gives the bytes already read from a source that can't seek back, followed by the rest of that
 * source. It can go back within those first bytes as long as none of the rest was read.
 */
public class PrefixedDataSource implements DataSource {

	private final byte[] prefix;

	private final int prefixLength;

	private final DataSource rest;

	private long position;

	/**
	 * @param prefix the bytes read from rest so far
	 * @param prefixLength how many of them count
	 * @param rest the source they were read from
	 */
	public PrefixedDataSource(byte[] prefix, int prefixLength, DataSource rest) {
		this.prefix = prefix;
		this.prefixLength = Math.max(prefixLength, 0);
		this.rest = rest;
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		int total = 0;
		if (position < prefixLength) {
			total = (int) Math.min(count, prefixLength - position);
			System.arraycopy(prefix, (int) position, buffer, offset, total);
			position += total;
		}
		if (total < count) {
			int n = rest.read(buffer, offset + total, count - total);
			if (n > 0) {
				total += n;
				position += n;
			}
		}
		return total == 0 && count > 0 ? -1 : total;
	}

	public boolean isSeekable() {
		return false;
	}

	/**
	 * Moves within the first bytes while none of the rest was read; past them, only forward.
	 */
	public void seek(long target) throws IOException {
		if (target <= prefixLength && position <= prefixLength) {
			position = target;
			return;
		}
		if (target < position) {
			throw new IOException("The source can't seek back");
		}
		if (position < prefixLength) {
			position = prefixLength;
		}
		rest.seek(target);
		position = target;
	}

	public long length() throws IOException {
		return rest.length();
	}

	public void close() throws IOException {
		rest.close();
	}
}
