package com.selnotia.f;

import java.io.IOException;

/**
 * A stream of bytes that can be read at any position.
 */
public interface DataSource
{
	/**
	 * Reads up to count bytes into buffer at offset and returns the number read.
	 */
	int read(byte[] buffer, int offset, int count) throws IOException;

	void seek(long position) throws IOException;

	long position() throws IOException;

	long length() throws IOException;
}
