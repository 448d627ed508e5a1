package com.selnotia.encryption;

import com.selnotia.io.RandomAccessReader;
import com.selnotia.io.RandomAccessWriter;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the little-endian values and strings of property set and encryption streams.
 * The write methods return the number of bytes written.
 */
public final class ByteIo {

	private static final Charset ANSI = Charset.forName("windows-1252");

	private ByteIo() {
	}

	private static void readFully(RandomAccessReader reader, byte[] buffer, int count) throws IOException {
		int done = 0;
		while (done < count) {
			int n = reader.read(buffer, done, count - done);
			if (n < 0)
				throw new EOFException();
			done += n;
		}
	}

	public static int readInt(RandomAccessReader reader, byte[] buffer) throws IOException {
		readFully(reader, buffer, 4);
		return ByteUtil.getInt(buffer, 0);
	}

	/**
	 * Reads a 2-byte signed value.
	 */
	public static int readInt16(RandomAccessReader reader, byte[] buffer) throws IOException {
		readFully(reader, buffer, 2);
		return (short) ((buffer[0] & 0xff) | (buffer[1] & 0xff) << 8);
	}

	public static double readDouble(RandomAccessReader reader, byte[] buffer) throws IOException {
		readFully(reader, buffer, 8);
		return Double.longBitsToDouble(ByteUtil.toLong(buffer, 0));
	}

	/**
	 * The charset of a property set code page: UTF-8 for 65001, else the Windows code page of that
	 * number, or windows-1252 where there is no such charset.
	 */
	private static Charset charset(int codePage) {
		if (codePage == 65001)
			return StandardCharsets.UTF_8;
		try {
			return Charset.forName("windows-" + codePage);
		} catch (IllegalArgumentException e) {
			return ANSI;
		}
	}

	/**
	 * Reads a count of bytes and that many bytes of 8-bit text in the code page, dropping the
	 * trailing zeros. A maxLength of 0 or more bounds the count.
	 */
	public static String readAnsiString(RandomAccessReader reader, int maxLength, int codePage) throws IOException {
		byte[] b4 = new byte[4];
		int count = readInt(reader, b4);
		if (count < 0 || (maxLength >= 0 && count > maxLength))
			throw new IOException("Invalid length: " + count);
		byte[] text = new byte[count];
		readFully(reader, text, count);
		while (count > 0 && text[count - 1] == 0)
			count--;
		return new String(text, 0, count, charset(codePage));
	}

	/**
	 * Reads a count of characters and that many UTF-16 characters, dropping the trailing zeros. A
	 * maxLength of 0 or more bounds the byte count.
	 */
	public static String readUnicodeString(RandomAccessReader reader, int maxLength) throws IOException {
		byte[] b4 = new byte[4];
		int count = readInt(reader, b4);
		if (count < 0 || (maxLength >= 0 && count * 2L > maxLength))
			throw new IOException("Invalid length: " + count);
		byte[] text = new byte[count * 2];
		readFully(reader, text, text.length);
		int chars = count;
		while (chars > 0 && text[chars * 2 - 1] == 0 && text[chars * 2 - 2] == 0)
			chars--;
		return new String(text, 0, chars * 2, StandardCharsets.UTF_16LE);
	}

	/**
	 * Reads a byte count, the UTF-16 characters and the padding to a multiple of 4 bytes.
	 */
	public static String readString(RandomAccessReader reader) throws IOException {
		byte[] b4 = new byte[4];
		int count = readInt(reader, b4);
		if (count < 0 || count > reader.length() - reader.getPosition())
			throw new IOException("Invalid length: " + count);
		byte[] text = new byte[count];
		readFully(reader, text, count);
		int pad = (4 - count % 4) % 4;
		if (pad > 0)
			reader.seek(reader.getPosition() + pad);
		return new String(text, StandardCharsets.UTF_16LE);
	}

	/**
	 * Reads UTF-16 characters up to a zero character.
	 */
	public static String readHeaderString(RandomAccessReader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		byte[] b2 = new byte[2];
		while (reader.read(b2, 0, 2) == 2) {
			char ch = (char) ((b2[0] & 0xff) | (b2[1] & 0xff) << 8);
			if (ch == 0)
				break;
			sb.append(ch);
		}
		return sb.toString();
	}

	public static int writeInt(RandomAccessWriter writer, int value) throws IOException {
		byte[] b = ByteUtil.toBytes(value);
		writer.write(b, 0, 4);
		return 4;
	}

	public static int writeShort(RandomAccessWriter writer, int value) throws IOException {
		byte[] b = { (byte) value, (byte) (value >> 8) };
		writer.write(b, 0, 2);
		return 2;
	}

	public static int writeInt16(RandomAccessWriter writer, int value) throws IOException {
		return writeShort(writer, value);
	}

	public static int writeDouble(RandomAccessWriter writer, double value) throws IOException {
		byte[] b = ByteUtil.toBytes(Double.doubleToLongBits(value));
		writer.write(b, 0, 8);
		return 8;
	}

	/**
	 * Writes a byte count and the 8-bit text in the code page with a closing zero.
	 */
	public static int writeAnsiString(RandomAccessWriter writer, String value, int codePage) throws IOException {
		byte[] text = (value == null ? "" : value).getBytes(charset(codePage));
		int total = writeInt(writer, text.length + 1);
		writer.write(text, 0, text.length);
		writer.write(new byte[1], 0, 1);
		return total + text.length + 1;
	}

	/**
	 * Writes a character count and the UTF-16 text with a closing zero.
	 */
	public static int writeUnicodeString(RandomAccessWriter writer, String value) throws IOException {
		byte[] text = (value == null ? "" : value).getBytes(StandardCharsets.UTF_16LE);
		int total = writeInt(writer, text.length / 2 + 1);
		writer.write(text, 0, text.length);
		writer.write(new byte[2], 0, 2);
		return total + text.length + 2;
	}

	/**
	 * Writes a byte count, the UTF-16 characters and the padding to a multiple of 4 bytes.
	 */
	public static int writeString(RandomAccessWriter writer, String value) throws IOException {
		byte[] text = (value == null ? "" : value).getBytes(StandardCharsets.UTF_16LE);
		int total = writeInt(writer, text.length);
		writer.write(text, 0, text.length);
		int pad = (4 - text.length % 4) % 4;
		writer.write(new byte[4], 0, pad);
		return total + text.length + pad;
	}

	/**
	 * Writes the UTF-16 characters and a closing zero character.
	 */
	public static int writeHeaderString(RandomAccessWriter writer, String value) throws IOException {
		byte[] text = (value == null ? "" : value).getBytes(StandardCharsets.UTF_16LE);
		writer.write(text, 0, text.length);
		writer.write(new byte[2], 0, 2);
		return text.length + 2;
	}

	/**
	 * Writes the zero bytes that bring written up to a multiple of 4.
	 */
	public static int writePadding(RandomAccessWriter writer, int written) throws IOException {
		int pad = (4 - written % 4) % 4;
		writer.write(new byte[4], 0, pad);
		return pad;
	}
}
