package com.selnotia.f;

import java.io.IOException;

/**
 * A stream of bytes that can be written at any position.
 */
public interface DataSink
{
	void write(byte[] buffer, int offset, int count) throws IOException;

	void seek(long position) throws IOException;

	long position() throws IOException;

	long length() throws IOException;
}
