package com.selnotia.k;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Scrambles a block of bytes into a 16-byte MD5 digest.
 */
public class Scrambler
{
	private final MessageDigest digest;

	public Scrambler()
	{
		try
		{
			this.digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The size of the padded block that holds a message of length bytes: a multiple of 64 with
	 * room for the padding byte and the 8-byte length.
	 */
	public static int sizeFor(int length)
	{
		return ((length + 8) / 64 + 1) * 64;
	}

	/**
	 * Digests the first length bytes of input into output, or into a new array when output is
	 * null, and returns it.
	 */
	public byte[] transform(byte[] output, byte[] input, int length)
	{
		this.digest.reset();
		this.digest.update(input, 0, length);
		byte[] result = this.digest.digest();
		if (output == null)
			return result;
		System.arraycopy(result, 0, output, 0, Math.min(result.length, output.length));
		return output;
	}
}
