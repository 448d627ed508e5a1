package com.selnotia.io;

import java.io.IOException;

/**
 * A target of bytes that a workbook is written to.
 */
public interface DataSink {

	void write(byte[] buffer, int offset, int count) throws IOException;

	void flush() throws IOException;

	void close() throws IOException;
}
