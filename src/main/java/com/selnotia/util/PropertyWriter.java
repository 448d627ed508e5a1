package com.selnotia.util;

/**
 * A ValueWriter that also writes labels: type byte 4, the char count as two bytes, then the
 * chars as two bytes each.
 */
public class PropertyWriter extends ValueWriter
{
	public static final byte LABEL = 4;

	public void writeLabel(MutableCharBuffer label)
	{
		bytes.write(LABEL);
		writeLong(label.count, 2);
		for (int i = 0; i < label.count; i++)
			writeLong(label.buffer[i], 2);
	}
}
