package com.selnotia.io;

import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes delimited text to a stream: Unicode text is UTF-16LE after the byte order mark FF FE, as
 * the text import reads it, other text is in the platform's default charset. The text comes
 * already cut into fields and lines; flush writes out what is buffered without closing the stream.
 */
public class CsvWriter implements TextOutput
{
	private final Writer writer;

	public CsvWriter(OutputStream output, boolean unicode) throws IOException
	{
		this.writer = new OutputStreamWriter(output, unicode ? StandardCharsets.UTF_16LE : Charset.defaultCharset());
		if (unicode)
			writer.write('\uFEFF');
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
