package com.selnotia.util;

import java.io.ByteArrayOutputStream;

/**
 * Writes typed values one after the other: a type byte (0 blank, 1 boolean, 2 number, 3 integer)
 * and the value, numbers in little-endian order.
 */
public class ValueWriter
{
	public static final byte BLANK = 0;
	public static final byte BOOLEAN = 1;
	public static final byte NUMBER = 2;
	public static final byte INTEGER = 3;

	private static final String[] ERROR_TEXTS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

	protected final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/**
	 * The text of an error code as CellValue.toFormatCode gives it (1 #NULL! to 7 #N/A), "#DIV/0!"
	 * for 2; the number itself for a code that is none.
	 */
	public static CharChunk formatCode(short code, CacheOwner owner)
	{
		if (code >= 1 && code <= ERROR_TEXTS.length)
			return new CharChunk(ERROR_TEXTS[code - 1]);
		return new CharChunk(Short.toString(code));
	}

	public void writeBlank()
	{
		bytes.write(BLANK);
	}

	public void writeBoolean(boolean value)
	{
		bytes.write(BOOLEAN);
		bytes.write(value ? 1 : 0);
	}

	public void writeDouble(double value)
	{
		bytes.write(NUMBER);
		writeLong(Double.doubleToLongBits(value), 8);
	}

	public void writeInt(int value)
	{
		bytes.write(INTEGER);
		writeLong(value, 4);
	}

	protected final void writeLong(long value, int size)
	{
		for (int i = 0; i < size; i++)
			bytes.write((int) (value >>> (8 * i)) & 0xff);
	}

	/**
	 * The bytes written so far.
	 */
	public byte[] toByteArray()
	{
		return bytes.toByteArray();
	}

	public int size()
	{
		return bytes.size();
	}
}
