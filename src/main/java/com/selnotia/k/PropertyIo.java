package com.selnotia.k;

import com.selnotia.f.DataSink;
import com.selnotia.f.DataSource;

import java.io.IOException;

/**
 * Reads and writes the little-endian fields of a property section. The readers take a scratch
 * buffer of at least 8 bytes; the writers return the number of bytes written.
 */
public final class PropertyIo
{
	private PropertyIo()
	{
	}

	private static void readFully(DataSource stream, byte[] buffer, int count) throws IOException
	{
		int done = 0;
		while (done < count)
		{
			int n = stream.read(buffer, done, count - done);
			if (n <= 0)
				throw new IOException("Unexpected end of stream");
			done += n;
		}
	}

	private static long readBytes(DataSource stream, byte[] buffer, int count) throws IOException
	{
		readFully(stream, buffer, count);
		long value = 0;
		for (int i = count - 1; i >= 0; i--)
			value = (value << 8) | (buffer[i] & 0xff);
		return value;
	}

	public static int readInt32(DataSource stream, byte[] buffer) throws IOException
	{
		return (int) readBytes(stream, buffer, 4);
	}

	/**
	 * Reads a 2-byte signed integer.
	 */
	public static int readInteger(DataSource stream, byte[] buffer) throws IOException
	{
		return (short) readBytes(stream, buffer, 2);
	}

	public static double readDouble(DataSource stream, byte[] buffer) throws IOException
	{
		return Double.longBitsToDouble(readBytes(stream, buffer, 8));
	}

	/**
	 * Reads a byte count and that many bytes of text in the code page, dropping the terminating
	 * null. A limit of -1 means no limit; otherwise a count beyond limit is an error.
	 */
	public static String readAsciiString(DataSource stream, int limit) throws IOException
	{
		int count = readInt32(stream, new byte[4]);
		if (count < 0 || (limit >= 0 && count > limit) || count > stream.length() - stream.position())
			throw new IOException("Invalid string length: " + count);
		byte[] bytes = new byte[count];
		readFully(stream, bytes, count);
		int end = 0;
		while (end < count && bytes[end] != 0)
			end++;
		return new String(bytes, 0, end, "ISO-8859-1");
	}

	/**
	 * Reads a character count and that many UTF-16LE characters, dropping the terminating null.
	 */
	public static String readString(DataSource stream, int limit) throws IOException
	{
		int count = readInt32(stream, new byte[4]);
		if (count < 0 || (limit >= 0 && count * 2 > limit) || count * 2L > stream.length() - stream.position())
			throw new IOException("Invalid string length: " + count);
		byte[] bytes = new byte[count * 2];
		readFully(stream, bytes, bytes.length);
		StringBuilder text = new StringBuilder(count);
		for (int i = 0; i < count; i++)
		{
			char c = (char) ((bytes[2 * i] & 0xff) | ((bytes[2 * i + 1] & 0xff) << 8));
			if (c == 0)
				break;
			text.append(c);
		}
		return text.toString();
	}

	private static int writeBytes(DataSink stream, long value, int count) throws IOException
	{
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++)
			bytes[i] = (byte) (value >>> (8 * i));
		stream.write(bytes, 0, count);
		return count;
	}

	public static int writeInt32(DataSink stream, int value) throws IOException
	{
		return writeBytes(stream, value, 4);
	}

	public static int writeInt16(DataSink stream, int value) throws IOException
	{
		return writeBytes(stream, value, 2);
	}

	public static int writeDouble(DataSink stream, double value) throws IOException
	{
		return writeBytes(stream, Double.doubleToLongBits(value), 8);
	}

	/**
	 * Writes the byte count, the text in the code page and a terminating null.
	 */
	public static int writeAsciiString(DataSink stream, String value) throws IOException
	{
		byte[] text = value.getBytes("ISO-8859-1");
		byte[] bytes = new byte[text.length + 1];
		System.arraycopy(text, 0, bytes, 0, text.length);
		int size = writeInt32(stream, bytes.length);
		stream.write(bytes, 0, bytes.length);
		return size + bytes.length;
	}

	/**
	 * Writes the character count, the UTF-16LE characters and a terminating null.
	 */
	public static int writeString(DataSink stream, String value) throws IOException
	{
		int count = value.length() + 1;
		byte[] bytes = new byte[count * 2];
		for (int i = 0; i < value.length(); i++)
		{
			bytes[2 * i] = (byte) value.charAt(i);
			bytes[2 * i + 1] = (byte) (value.charAt(i) >>> 8);
		}
		int size = writeInt32(stream, count);
		stream.write(bytes, 0, bytes.length);
		return size + bytes.length;
	}

	/**
	 * Writes zero bytes up to the next multiple of 4 after size and returns their number.
	 */
	public static int writePadding(DataSink stream, int size) throws IOException
	{
		int padding = (4 - (size & 3)) & 3;
		if (padding != 0)
			stream.write(new byte[padding], 0, padding);
		return padding;
	}
}
