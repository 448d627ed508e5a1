package com.selnotia.crypto;

/**
 * A cipher that transforms bytes in place, going on in its key stream from where the last call
 * stopped.
 */
public interface ByteCipher
{
	/** Encrypts the bytes from start up to, not including, end. */
	void encrypt(byte[] data, int start, int end);

	/** Decrypts the bytes from start up to, not including, end. */
	void decrypt(byte[] data, int start, int end);
}
