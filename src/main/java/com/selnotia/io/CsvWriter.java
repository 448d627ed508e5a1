package com.selnotia.io;

import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes delimited text to a stream in the platform's default charset. The text comes already
 * cut into fields and lines; flush writes out what is buffered without closing the stream.
 */
public class CsvWriter implements TextOutput
{
	private final Writer writer;

	public CsvWriter(OutputStream output)
	{
		this.writer = new OutputStreamWriter(output, Charset.defaultCharset());
	}

	public void write(TextBuffer text) throws IOException
	{
		writer.write(text.chars, 0, text.length);
	}

	public void flush() throws IOException
	{
		writer.flush();
	}
}
