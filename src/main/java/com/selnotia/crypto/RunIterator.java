package com.selnotia.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 digest over a byte block. Callers size their input with paddedLength, which leaves room
 * for the padding of the last 64-byte block.
 */
public class RunIterator {
	private final MessageDigest md5;

	public RunIterator() {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The length of a block of length bytes once padded: the data, a 0x80 byte and the 8-byte bit
	 * count, rounded up to 64 bytes.
	 */
	public static int paddedLength(int length) {
		return (length + 8) / 64 * 64 + 64;
	}

	/**
	 * The 16-byte digest of input[0, length), stored in out (made when null) and returned.
	 */
	public byte[] hash(byte[] out, byte[] input, int length) {
		md5.reset();
		md5.update(input, 0, length);
		byte[] digest = md5.digest();
		if (out == null)
			out = new byte[16];
		System.arraycopy(digest, 0, out, 0, 16);
		return out;
	}
}
