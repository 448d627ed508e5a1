package com.selnotia.io;

import com.selnotia.common.CharSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads delimited text from a stream: the whole text is decoded when the reader is opened and is
 * then read one character at a time, as often as needed.
 */
public class CsvReader implements CharSource
{
	private char[] text = new char[0];
	private int length;
	private int position;

	/**
	 * Decodes the stream with the named charset; when charset is null, UTF-16 where the stream
	 * starts with its byte order mark (FF FE little endian, FE FF big endian), else the platform
	 * default.
	 */
	public void open(InputStream input, String charset) throws IOException
	{
		Charset decoding = charset != null ? Charset.forName(charset) : Charset.defaultCharset();
		if (charset == null)
		{
			input = new BufferedInputStream(input);
			input.mark(2);
			int first = input.read();
			int second = input.read();
			input.reset();
			if (first == 0xFF && second == 0xFE)
				decoding = StandardCharsets.UTF_16LE;
			else if (first == 0xFE && second == 0xFF)
				decoding = StandardCharsets.UTF_16BE;
		}
		Reader reader = new InputStreamReader(input, decoding);
		char[] buffer = new char[8192];
		length = 0;
		int n;
		while ((n = reader.read(buffer)) > 0)
		{
			if (length + n > text.length)
			{
				char[] grown = new char[Math.max(text.length * 2, length + n)];
				System.arraycopy(text, 0, grown, 0, length);
				text = grown;
			}
			System.arraycopy(buffer, 0, text, length, n);
			length += n;
		}
		position = 0;
		// A leading byte order mark is not part of the text.
		if (length > 0 && text[0] == '\uFEFF')
			position = 1;
	}

	public char read()
	{
		return position < length ? text[position++] : 0;
	}

	public void reset()
	{
		position = length > 0 && text[0] == '\uFEFF' ? 1 : 0;
	}

	public void close()
	{
		text = new char[0];
		length = 0;
		position = 0;
	}
}
