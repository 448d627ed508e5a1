/*
 * Reads and writes integers of a given byte count, little-endian by default or big-endian after
 * useBigEndian, and raw byte runs over one growable byte array. Reads and writes share a single
 * cursor. Reads and skip move the cursor first and then throw ArrayIndexOutOfBoundsException if it
 * has passed limit. Writes grow the array in steps of growth through resizeBuffer, which also
 * moves limit to the new length. checksum and crc32Range compute CRC-32 over stored bytes, and
 * deflateTail compresses bytes already written back into the same place, so it is called right
 * after writing them.
 */
package com.selnotia.util;

import java.util.zip.CRC32;
import java.util.zip.Deflater;

final public class ByteStream
{
	private byte[] buffer;
	private int growth;
	private int position;
	/**
	 * End of readable data: the array length at construction, then the new length after each
	 * resizeBuffer.
	 */
	private int limit;
	/**
	 * Both constructors start little-endian; only useBigEndian changes it, and there is no way
	 * back.
	 */
	private boolean littleEndian;

	public ByteStream(int length, int growth)
	{
		this.littleEndian = true;
		this.buffer = new byte[length];
		this.growth = growth;
		this.position = 0;
		this.limit = length;
	}

	/**
	 * Keeps the given array itself rather than a copy, so writes that do not force a resize land
	 * in the caller's array.
	 */
	public ByteStream(byte[] buffer, int growth)
	{
		this.littleEndian = true;
		this.buffer = buffer;
		this.growth = growth;
		this.position = 0;
		this.limit = buffer.length;
	}

	public void useBigEndian()
	{
		this.littleEndian = false;
	}

	public int remaining()
	{
		return this.limit - this.position;
	}

	public void skip(int pos)
	{
		this.position += pos;
		if (this.position > this.limit)
		{
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	/**
	 * Assembles size bytes at the cursor into an int. Little-endian puts the first byte lowest:
	 * bytes 0x34 0x12 with size 2 give 0x1234, while big-endian gives 0x3412. Masking each byte
	 * with 255 keeps its sign bit from spreading into the higher bits.
	 */
	public int readInt(int size)
	{
		int value = 0;
		int index;
		if (this.littleEndian)
		{
			index = 0;

			while (index < size)
			{
				value |= (this.buffer[this.position++] & 255) << index * 8;
				++index;
			}
		}
		else
		{
			index = size;

			while (index-- > 0)
			{
				value |= (this.buffer[this.position++] & 255) << index * 8;
			}
		}

		// The bound is tested only after the bytes have been consumed.
		if (this.position > this.limit)
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		else
		{
			return value;
		}
	}

	public void readBytes(byte[] target, int length)
	{
		System.arraycopy(this.buffer, this.position, target, 0, length);
		this.position += length;
		if (this.position > this.limit)
		{
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	public void readBytesAt(byte[] target, int offset, int length)
	{
		System.arraycopy(this.buffer, this.position, target, offset, length);
		this.position += length;
		if (this.position > this.limit)
		{
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	/**
	 * Gives out a fresh array holding a copy of the next length bytes, with its cursor at 0 and
	 * this stream's byte order, and advances this stream past them; out keeps its own growth
	 * value.
	 */
	public void splitOff(ByteStream out, int length)
	{
		out.buffer = new byte[length];
		out.position = 0;
		out.limit = length;
		out.littleEndian = this.littleEndian;
		this.readBytes(out.buffer, length);
	}

	/**
	 * Grows the array to the smallest length of the form current + k*growth that holds the write.
	 * For example, length 16, growth 8, position 14 and size 4 give 24. Bytes are then stored
	 * lowest first when little-endian.
	 */
	public void writeInt(int value, int size)
	{
		if (this.position + size > this.buffer.length)
		{
			int newLength;
			for (newLength = this.buffer.length; this.position + size > newLength; newLength += this.growth)
			{
				;
			}

			this.resizeBuffer(newLength);
		}

		int index;
		if (this.littleEndian)
		{
			for (index = 0; index < size; ++index)
			{
				this.buffer[this.position++] = (byte)(value >> index * 8 & 255);
			}
		}
		else
		{
			index = size;

			while (index-- > 0)
			{
				this.buffer[this.position++] = (byte)(value >> index * 8 & 255);
			}
		}

	}

	public void writeBytes(byte[] source)
	{
		this.writeBytesRange(source, 0, source.length);
	}

	public void writeBytesCount(byte[] source, int count)
	{
		this.writeBytesRange(source, 0, count);
	}

	/**
	 * Uses the same stepwise growth as writeInt before copying count bytes from source starting at
	 * offset.
	 */
	public void writeBytesRange(byte[] source, int offset, int count)
	{
		if (this.position + count > this.buffer.length)
		{
			int newLength;
			for (newLength = this.buffer.length; this.position + count > newLength; newLength += this.growth)
			{
				;
			}

			this.resizeBuffer(newLength);
		}

		System.arraycopy(source, offset, this.buffer, this.position, count);
		this.position += count;
	}

	/**
	 * Reads from source's backing array at the absolute offset and ignores source's cursor.
	 */
	public void writeFrom(ByteStream source, int offset, int count)
	{
		this.writeBytesRange(source.buffer, offset, count);
	}

	public int getPosition()
	{
		return this.position;
	}

	/**
	 * value may equal limit, which puts the cursor at the end of the data.
	 */
	public void setPosition(int value)
	{
		if (value > this.limit)
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		else
		{
			this.position = value;
		}
	}

	/**
	 * Copies as many bytes as fit, pulls the cursor back if it lies past the new length, and makes
	 * the new length the limit. Because of this, growing for a write also extends what can be
	 * read.
	 */
	public void resizeBuffer(int newLen)
	{
		byte[] resized = new byte[newLen];
		System.arraycopy(this.buffer, 0, resized, 0, this.buffer.length >= newLen ? newLen : this.buffer.length);
		this.buffer = resized;
		if (this.position > newLen)
		{
			this.position = newLen;
		}

		this.limit = newLen;
	}

	/**
	 * Returns the live array, which can be longer than the data written because growth happens in
	 * steps.
	 */
	public byte[] getBuffer()
	{
		return this.buffer;
	}

	// A negative length sums the bytes just before the current position.
	public long checksum(int length)
	{
		return length >= 0 ? this.crc32Range(this.position, length) : this.crc32Range(this.position + length, -length);
	}

	/**
	 * offset is an absolute index into the array and is not tied to the cursor.
	 */
	public long crc32Range(int offset, int length)
	{
		CRC32 crc = new CRC32();
		crc.update(this.buffer, offset, length);
		return crc.getValue();
	}

	// Replaces the last length bytes written with their deflated form.
	public void deflateTail(int length) throws Exception
	{
		// Level 9 is the highest compression level. end in the finally block frees the deflater's
		// native state even when deflation throws.
		Deflater deflater = new Deflater(9);
		try
		{
		// Rewinding first makes the compressed bytes overwrite the raw ones, starting where they
		// began.
		this.position -= length;
		deflater.setInput(this.buffer, this.position, length);
		deflater.finish();
		byte[] output = new byte[length + 64];

		int written;
		// Each pass adds 64 bytes of room before the next deflate call, so any compressed size
		// fits. written counts the bytes produced so far.
		for (written = 0; !deflater.finished(); written += deflater.deflate(output, written, output.length - written))
		{
			byte[] grown = new byte[output.length + 64];
			System.arraycopy(output, 0, grown, 0, written);
			output = grown;
		}

		// The cursor ends just past the compressed bytes.
		this.writeBytesRange(output, 0, written);
		}
		finally
		{
			deflater.end();
		}
	}
}
