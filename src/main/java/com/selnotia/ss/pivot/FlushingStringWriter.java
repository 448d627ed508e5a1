/*
 * StringWriter that, on every 1001st write(String) call, writes its buffered text to the stream as
 * UTF-8 and clears the buffer. An IOException from the stream is rethrown unchecked.
 */
package com.selnotia.ss.pivot;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;

public class FlushingStringWriter extends StringWriter
{
	OutputStream stream;
	int writeCount;

	public void write(String srcStr)
	{
		super.write(srcStr);
		writeCount++;
		if (writeCount > 1000)
		{
			try
			{
				writeCount = 0;
				int length = this.getBuffer().length();
				//flush stream
				stream.write(toString().getBytes("UTF-8"));
				this.getBuffer().delete(0,length);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
	}

	public FlushingStringWriter(OutputStream stream)
	{
		super();
		this.stream = stream;
	}
}
