package com.selnotia.io;

import com.selnotia.util.TextBuffer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes text to a file in the platform's default charset. The file is opened with the first
 * write, or by close when nothing was written, so an export of no cells still leaves a file.
 */
public class TextFileWriter implements TextOutput
{
	private final String fileName;

	private Writer writer;

	public TextFileWriter(String fileName)
	{
		this.fileName = fileName;
	}

	private Writer open() throws IOException
	{
		if (writer == null)
			writer = new OutputStreamWriter(new FileOutputStream(fileName), Charset.defaultCharset());
		return writer;
	}

	public void write(TextBuffer text) throws IOException
	{
		open().write(text.chars, 0, text.length);
	}

	public void close() throws IOException
	{
		open().close();
	}
}
