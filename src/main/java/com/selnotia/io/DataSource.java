package com.selnotia.io;

import java.io.IOException;

/**
 * A source of bytes that a workbook is read from.
 */
public interface DataSource {

	/**
	 * Reads count bytes into buffer at offset, fewer only at the end of the data. Returns the
	 * number read, or -1 where the end was reached before any byte.
	 */
	int read(byte[] buffer, int offset, int count) throws IOException;

	/**
	 * Whether {@link #seek(long)} can move back over bytes already read.
	 */
	boolean isSeekable();

	void seek(long position) throws IOException;

	/**
	 * The number of bytes of the whole source.
	 */
	long length() throws IOException;

	void close() throws IOException;
}
