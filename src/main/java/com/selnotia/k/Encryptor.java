package com.selnotia.k;

/**
 * A stream cipher: each call goes on from where the last one stopped.
 */
public interface Encryptor
{
	void setKey(byte[] key, int keyLength);

	/** Advances the key stream by length bytes. */
	void skip(int length);

	void encrypt(byte[] buffer, int from, int to);

	void decrypt(byte[] buffer, int from, int to);

	/** Called for length bytes of data that are read but not decrypted. */
	void skipDecrypt(int length);
}
