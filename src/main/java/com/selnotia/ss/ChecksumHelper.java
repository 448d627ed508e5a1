/*
 * Static byte-hashing helpers built on rotateBits and three fixed tables. checksum folds bytes
 * into a short. checksumPrefix mixes up to 15 bytes through intTable bit masks. mixPadding builds
 * a 16-byte block from a key and input bytes.
 */
package com.selnotia.ss;

import com.selnotia.util.MutableBase;

public class ChecksumHelper extends MutableBase
{
	/**
	 * length must not exceed data.length. With limit set, at most 15 bytes count, and null data or
	 * a non-positive length gives 0. Each byte is rotated left by its 1-based position within 15
	 * bits, then XORed in with position ^ index. For example, a single byte 1 contributes 2 ^ 1 =
	 * 3.
	 */
	public static short checksum(byte data[], int length, boolean limit)
	{
		if(limit && length > 15)
			length = 15;
		short hash = -12725;
		if(data == null || length <= 0)
			return 0;
		for(int index = 0; index < length; index++)
			hash ^= rotateBits(data[index] & 255, index + 1, 15) ^ (index + 1) ^ index;
		return hash;
	}

	/**
	 * count must be at least 1, because shortTable is read at count - 1. Bytes are taken from the
	 * last one backwards, and only their low 7 bits are used.
	 */
	public static short checksumPrefix(byte prefix[], int count)
	{
		if(count > 15)
			count = 15;
		short hash = shortTable[count - 1];
		for(int index = 0; index < count; index++)
		{
			int table = intTable[index];
			int temp = 0;

			for(int bit = 0; bit < 31; bit++)
			{
				if((table & (1 << bit)) != 0)
				{
					byte b = prefix[(count - index) -1];
					temp ^= (b & 0x7F) << bit;
				}
			}
			// Moves bits 24-30 of temp to 5-11, bits 11-15 to 0-4 and bits 7-10 to 12-15, giving a
			// 16-bit value.
			hash ^= (temp & 0x7F000000) >>> 19 | (temp & 0xF800) >>> 11 | (temp & 0x780) << 5;
		}

		return hash;
	}

	/**
	 * Copies the first min(length, 15) bytes and pads the rest from byteTable. Each byte is XORed
	 * with the key's low byte at even positions and its high byte at odd ones, then rotated right
	 * one bit, so 0x01 becomes 0x80.
	 */
	public static byte[] mixPadding(short key, byte password[], int length)
	{
		int counter = length > 15 ? 15 : length;
		byte keyBytes[] = {
			(byte)(key & 255), (byte)(key >>> 8)
		};
		byte result[] = new byte[16];
		for(int l = 0; l < counter; l++)
		{
			result[l] = password[l];
		}

		for(int index = counter; index < 16; index++)
		{
			result[index] = byteTable[index - counter];
		}

		for(int index = 0; index < 16; index++)
		{
			result[index] = (byte)(rotateBits(
				(byte)(result[index] ^ keyBytes[index & 1])
					& 255, 7, 8));
		}

		return result;
	}

	/**
	 * Rotates value left by step within its low mark bits, and value must fit in mark bits. For
	 * example, (1, 1, 15) gives 2, and (v, 7, 8) rotates a byte right by one.
	 */
	private static int rotateBits(int value, int step, int mark)
	{
		return ((value << step) & (-1 >>> 32 - mark))
			| (value >>> (mark - step));
	}

	// fields
	private static short shortTable[];
	private static int intTable[];
	private static byte byteTable[];

	static
	{
		shortTable = (new short[] 
			{-7696, 7439, -13156, -31552, 4364, 3600, -3634, 12606, 6258, -7879, -11249, 
			-31495, 10252, -22166, 20163});
		intTable = (new int[] 
			{18352264, 431524224, 968130978, 902865804, 1378651394, 759169548, 1136397722, 
			1054382622, 1509433130, 2051025742, 1117277864, 464037914, 727194122, 1534331876, 
			2000741668});
		byteTable = (new byte[] 
			{-69, -1, -1, -70, -1, -1, -71, -128, 0, -66, 15, 0, 
			-65, 15, 0});
	}
}
