/*
 * Derives keys from passwords and hashes, and runs AES over data. SHA-512 is used when the
 * algorithm name equals SHA512 ignoring case, and SHA-1 otherwise. deriveAgileKey, deriveBlockKey
 * and hashTruncated hash arrays joined with concat, then either fit the result with padTo or cut
 * it to 16 bytes. encryptChunks runs an AesCipher block by block and chains the blocks with
 * xorWithKey.
 */
package com.selnotia.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyDerivation {

	public KeyDerivation()
	{
	}
	
	/**
	 * The salt-then-password bytes are hashed once, then hashed spinCount more times with the loop
	 * index bytes placed before the last hash, and finally hashed with blockKeys appended. keyBits
	 * goes to padTo as a byte count, so a 20-byte SHA-1 result with keyBits 32 gets twelve 0x36
	 * bytes added, while keyBits 16 cuts it short.
	 */
	public static byte[] deriveAgileKey(byte[] passwordBytes, 
			byte[] saltBytes, 
			byte[] blockKeys, 
			int spinCount, 
			int keyBits, 
			String hashAlgorithm)
	{	
		byte[] intermediateBytes = CryptoUtil.concat(saltBytes, passwordBytes);
		if(hashAlgorithm.equalsIgnoreCase("SHA512"))
		{
			intermediateBytes = sha512(intermediateBytes);
			for (int i = 0; i < spinCount; i++)
			{
				byte[] iteratorBytes = ByteUtil.toBytes(i);
				byte[] tempKey = CryptoUtil.concat(iteratorBytes, intermediateBytes);
				intermediateBytes = sha512(tempKey);
			}
			intermediateBytes = sha512(CryptoUtil.concat(intermediateBytes, blockKeys));
		}
		else
		{
			intermediateBytes = sha1(intermediateBytes);
			for (int i = 0; i < spinCount; i++)
			{
				byte[] iteratorBytes = ByteUtil.toBytes(i);
				byte[] tempKey = CryptoUtil.concat(iteratorBytes, intermediateBytes);
				intermediateBytes = sha1(tempKey);
			}
			intermediateBytes = sha1(CryptoUtil.concat(intermediateBytes, blockKeys));
		} 
		return KeyDerivation.padTo(intermediateBytes, keyBits, (byte)0x36);
	}
	
	// block-chained: each decrypted block is XORed with the previous input block (the first with emptyBytes)
	public static byte[] encryptChunks(byte[] plainBytes, byte[] passwordHashBytes, 
			byte[] emptyBytes, int blocksize, int keysize)
	{
		int len = plainBytes.length;
		byte[] cipherBytes = new byte[len];
		// A 32-byte key selects 256-bit AES, and any other length is passed as 128.
		int keySizeInBit = 128;
		if(passwordHashBytes.length == 32)
			keySizeInBit = 256;
		byte[] iv2 = new byte[blocksize];
		// plainBytes must hold at least blocksize bytes, or this copy throws.
		System.arraycopy(plainBytes, 0, iv2, 0, iv2.length);
		AesCipher crypt2 = new AesCipher(keySizeInBit, passwordHashBytes);
		byte[] emptyBytes2 = new byte[blocksize];
		crypt2.decrypt(iv2, emptyBytes2);
		byte[] cipherBytes2 = xorWithKey(emptyBytes2, emptyBytes);
		System.arraycopy(cipherBytes2, 0, cipherBytes, 0, cipherBytes2.length);
		len = cipherBytes2.length;
		byte[] prevBlock = iv2;
		// Only whole blocks are processed. With 40 bytes and blocksize 16, limit is 24, so the
		// block at 16 runs and the loop stops at 32, which leaves bytes 32 to 39 as zeros.
		int limit = plainBytes.length - len;
		while (len <= limit)
		{ 
			iv2 = new byte[blocksize];
			System.arraycopy(plainBytes, len, iv2, 0, iv2.length);
			int len1 = iv2.length;
			emptyBytes2 = new byte[blocksize];
			crypt2.decrypt(iv2, emptyBytes2);
			emptyBytes2 = xorWithKey(emptyBytes2, prevBlock);
			System.arraycopy(emptyBytes2, 0, cipherBytes, len, emptyBytes2.length);
			len += len1;
			prevBlock = iv2;
		}
		// The result is then cut down or zero-filled to keysize bytes.
		cipherBytes = padTo(cipherBytes, keysize, (byte)0);
		return cipherBytes;
	}
	
	/**
	 * Hashes request followed by the bytes of blockIndex and keeps the first 16 bytes of the
	 * digest.
	 */
	public static byte[] deriveBlockKey(byte[] request, int blockIndex, String hashAlgorithm)
	{
		byte[] key = CryptoUtil.concat(request, ByteUtil.toBytes(blockIndex));
		if(hashAlgorithm.equalsIgnoreCase("SHA512"))
		{
			byte[] out = sha512(key);
			byte[] outkey = new byte[16];
			System.arraycopy(out, 0, outkey, 0, outkey.length);
			return outkey;
		}
		else
		{
			byte[] out = sha1(key);
			byte[] outkey = new byte[16];
			System.arraycopy(out, 0, outkey, 0, outkey.length);
			return outkey;
		}	
	}
	
	/**
	 * Works like deriveBlockKey, but appends the given array instead of an index.
	 */
	public static byte[] hashTruncated(byte[] saltDigest, byte[] blocksize, String hashAlgorithm)
	{
		byte[] key = CryptoUtil.concat(saltDigest, blocksize);
		if(hashAlgorithm.equalsIgnoreCase("SHA512"))
		{
			byte[] out = sha512(key);
			byte[] outkey = new byte[16]; //128 / 8
			System.arraycopy(out, 0, outkey, 0, outkey.length);
			return outkey;
		}
		else
		{
			byte[] out = sha1(key);
			byte[] outkey = new byte[16];
			System.arraycopy(out, 0, outkey, 0, outkey.length);
			return outkey;
		}
	}
	
	/**
	 * Returns null when no provider offers a digest of that name.
	 */
	public static byte[] digest2(String algorithm, byte[] key)
	{
		try{
			return MessageDigest.getInstance(algorithm).digest(key);
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
			return null;
		}
	}
	
	
	public static byte[] sha1(byte[] key)
	{
		try {
			return MessageDigest.getInstance("SHA-1").digest(key);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static byte[] sha512(byte[] key)
	{
		try {
			return MessageDigest.getInstance("SHA-512").digest(key);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Also catches any other exception from sha1, such as one from null input, and returns null
	 * for it too.
	 */
	public static byte[] sha1Quiet(byte[] key)
	{
		try {
			return sha1(key);
		} catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns src itself, not a copy, when it already has length to. A longer src is cut to its
	 * first to bytes, and a shorter one is filled with the byte with, so 20 bytes padded to 32
	 * gains 12 copies.
	 */
	public static byte[] padTo(byte[] src, int to, byte with)
	{
		byte[] dest = new byte[to];
		int thisLen = to - src.length;
		if(thisLen == 0)
			return src;
		if(thisLen < 0){
			System.arraycopy(src, 0, dest, 0, dest.length);
		}
		else{
			byte[] areaToPad = new byte[1];
			areaToPad[0] = with;
			System.arraycopy(src, 0, dest, 0, src.length);
			for(int i=src.length; i<to;i+=areaToPad.length){
				System.arraycopy(areaToPad, 0, dest, i, areaToPad.length);
			}
		}
		return dest;
	}
	
	/**
	 * The output has x's length. Only the first min(x.length, y.length) bytes are XORed, and any
	 * bytes past that stay zero.
	 */
	public static byte[] xorWithKey(byte[] x, byte[] y)
	{
        byte[] z = new byte[x.length];
        int k = 0;
        int min = Math.min(x.length, y.length);
        for (int i = 0; i < min; i++)
        {
            int j = i;
            if (j > y.length - 1)
                j -= y.length;
            z[i] = (byte)(x[i] ^ y[j]);
        }
        return z;
	}

}
