package com.selnotia.encryption;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on single blocks, with the key given at construction.
 */
public class AesCipher {

	private final Cipher encryptor;
	private final Cipher decryptor;

	/**
	 * A cipher of keyBits (128, 192 or 256) that uses the first keyBits / 8 bytes of key.
	 */
	public AesCipher(int keyBits, byte[] key) {
		byte[] k = new byte[keyBits / 8];
		System.arraycopy(key, 0, k, 0, Math.min(k.length, key.length));
		try {
			SecretKeySpec spec = new SecretKeySpec(k, "AES");
			encryptor = Cipher.getInstance("AES/ECB/NoPadding");
			encryptor.init(Cipher.ENCRYPT_MODE, spec);
			decryptor = Cipher.getInstance("AES/ECB/NoPadding");
			decryptor.init(Cipher.DECRYPT_MODE, spec);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the block in into out, both of the cipher's block size.
	 */
	public void encrypt(byte[] in, byte[] out) {
		try {
			encryptor.doFinal(in, 0, 16, out, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void decrypt(byte[] in, byte[] out) {
		try {
			decryptor.doFinal(in, 0, 16, out, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
