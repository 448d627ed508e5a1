/*
 * Passes each write, flush and close straight to the wrapped output stream, adding no buffering or
 * state of its own.
 */
package com.selnotia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes to an output stream.
 */
public class StreamDataSink implements DataSink {

	private final OutputStream stream;

	public StreamDataSink(OutputStream stream) {
		this.stream = stream;
	}

	public void write(byte[] buffer, int offset, int count) throws IOException {
		stream.write(buffer, offset, count);
	}

	public void flush() throws IOException {
		stream.flush();
	}

	/**
	 * Closing the sink also closes the stream it was given.
	 */
	public void close() throws IOException {
		stream.close();
	}
}
