/*
 * RC4 stream cipher over a 256-byte state. setKey runs the key schedule, and encrypt XORs each
 * byte with the next keystream byte while advancing i, j and the state. Decryption is the same
 * operation, so both sides must start from the same state. skip advances the keystream without
 * touching any data. copy lets a second cipher continue from the same position.
 */
package com.selnotia.k;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class Rc4Cipher extends AbstractValue implements Encryptor, Cloneable {
	private byte[] sbox;
	private byte[] key;
	private int keyLen;
	private int i, j;

	public Rc4Cipher() {
		sbox = new byte[256];
	}

	@Override
	public void copy(Const value1, CopyInfo ci) {
		Rc4Cipher v = (Rc4Cipher) value1;
		this.i = v.i;
		this.j = v.j;
		System.arraycopy(v.sbox, 0, this.sbox, 0, sbox.length);
		// The key array is duplicated so the copy does not share it with the source cipher.
		this.key = new byte[v.key.length];
		System.arraycopy(v.key, 0, this.key, 0, key.length);
		this.keyLen = v.keyLen;
	}

	@Override
	public Mutable newInstance(CopyInfo ci) {
		return new Rc4Cipher();
	}

	@Override
	public void setKey(byte[] key, int keyLen) {
		byte t;
		this.key = key;
		this.keyLen = keyLen;
		for (i = 0; i < 256; ++i) {
			sbox[i] = (byte) i;
		}
		for (j = i = 0; i < 256; ++i) {
			// The key byte is taken at i % keyLen, so keys shorter than 256 bytes repeat. The &
			// 0xff keeps j within 0 to 255 even though the bytes added are signed.
			j = (j + sbox[i] + key[i % keyLen]) & 0xff;
			t = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = t;
		}
		// Resetting both counters makes the keystream start at its first byte after every setKey.
		i = j = 0;
	}

	@Override
	public void skip(int length) {
		byte t;
		for (int k = 0; k < length; ++k) {
			i++;
			i &= 0xff;
			j = (j + sbox[i]) & 0xff;
			t = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = t;
		}
	}

	@Override
	public void encrypt(byte[] buffer, int from, int to) {
		byte t;
		for (int k = from; k < to; ++k) {
			i++;
			i &= 0xff;
			j = (j + sbox[i]) & 0xff;
			t = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = t;
			buffer[k] ^= sbox[(sbox[i] + sbox[j]) & 0xff];
		}
	}

	@Override
	public void decrypt(byte[] buffer, int from, int to) {
		encrypt(buffer, from, to);
	}

	@Override
	public void skipDecrypt(int i) {
	}

}
