/*
 * Supplies static, stateless helpers for password-based encryption: random bytes, array joining, a
 * salted and iterated SHA-1 key derivation, and a loop that runs an AesCipher over a buffer one
 * block at a time. hashPasswordKey uses concat to join its two pad hashes.
 */
package com.selnotia.encryption;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class CryptoUtil
{
	private static String dataSpaceInfoName = "DataSpaceInfo";
	private static String dataSpaceMapName = "DataSpaceMap";
	private static String dataSpacesName = "\006DataSpaces";
	private static String encryptedPackageName = "EncryptedPackage";

	private static String encryptionInfoName = "EncryptionInfo";
	private static String strongEncryptionDataSpaceName = "StrongEncryptionDataSpace";
	private static String strongEncryptionTransformName = "StrongEncryptionTransform";
	private static String transformInfoName = "TransformInfo";
	private static String primaryName = "\006Primary";
	private static String versionName = "Version";

	/**
	 * Each byte comes from nextInt(256), so the values 0 to 255 map onto the full signed byte
	 * range. A num of zero gives an empty array.
	 */
	public static byte[] randomBytes(int num)
	{
		byte[] b = new byte[num];
		Random r = new SecureRandom();
		int m = 256;
		for (int i = 0; i < num; i++)
			b[i] = (byte) r.nextInt(m);
		return b;
	}

	/**
	 * Returns a new array with oldkey's bytes first and key's bytes after, so 3 and 2 bytes give
	 * 5. Neither input is changed.
	 */
	public static byte[] concat(byte[] oldkey, byte[] key)
	{
		int oldlen = oldkey.length;
		int len = key.length;
		byte[] count = new byte[oldlen + len];
		System.arraycopy(oldkey, 0, count, 0, oldlen);
		System.arraycopy(key, 0, count, oldlen, len);
		return count;
	}

	/**
	 * Returns null on any exception, including a keysize above the 40 bytes of the two pad hashes,
	 * where the copy throws.
	 */
	public static byte[] hashPasswordKey(String psw, byte[]salt, int keysize)		
	{
		try
		{
			//convert password to bytes
			byte[] pasbytes = new byte[psw.length() * 2];
			int thischar;
			for (int i = 0; i < psw.length(); i++)
			{
				//each character as two little-endian bytes
				thischar = (int)psw.charAt(i);
				pasbytes[i * 2] = (byte)thischar;
				pasbytes[i * 2 + 1] = (byte)(thischar >> 8);
			}
			//concatenate salt
			byte[] pcount = new byte[salt.length + pasbytes.length];
			System.arraycopy(salt, 0, pcount, 0, salt.length);
			System.arraycopy(pasbytes, 0, pcount, salt.length, pasbytes.length);
			//hash 50000 times
			MessageDigest digest = MessageDigest.getInstance("SHA");
			byte[] result = digest.digest(pcount);
			byte[] pcount2 = new byte[result.length + 4];
			for (int n = 0; n < 50000; n++){
				byte[] array2 = ByteUtil.toBytes(n);	
				System.arraycopy(array2, 0, pcount2, 0, array2.length);
				System.arraycopy(result, 0, pcount2, array2.length, result.length);
				result = digest.digest(pcount2);
			}
			//final iteration
			byte[] iterator = ByteUtil.toBytes(0);
			// Unlike the rounds, this step puts the hash before the zero counter.
			System.arraycopy(result, 0, pcount2, 0, result.length);
			System.arraycopy(iterator, 0, pcount2, result.length, iterator.length);
			byte[] final_array = digest.digest(pcount2);
			//XOR the final hash into 64-byte pads of 0x36 and 0x5c and hash them
			byte[] hashifier1 = new byte[64];		
			for (int i = 0; i < 64; i++){hashifier1[i] = (byte)0x36;}
			// Only the first final_array.length bytes of the pad are mixed, and the rest keep the
			// pad value.
			for (int i = 0; i < final_array.length; i++){hashifier1[i] = (byte)(hashifier1[i] ^ final_array[i]);}
			byte[] hash1 = digest.digest(hashifier1);
			byte[] hashifier2 = new byte[64];		
			for (int i = 0; i < 64; i++){hashifier2[i] = (byte)0x5c;}
			for (int i = 0; i < final_array.length; i++){hashifier2[i] = (byte)(hashifier2[i] ^ final_array[i]);}
			byte[] hash2 = digest.digest(hashifier2);
			byte[]finalkey = hash1;
			// For example, keysize 16 takes 16 bytes of hash1 alone. Keysize 32 is more than
			// hash1's length, so the 32 bytes come from hash1 and hash2 joined.
			if (keysize > finalkey.length)
				finalkey = concat(hash1, hash2);
			// Takes the first keysize bytes of the inner-pad hash followed by the outer-pad hash.
			byte[]finalkey_out = new byte[keysize];
			System.arraycopy(finalkey, 0, finalkey_out, 0, keysize);
			return finalkey_out;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Each chunk is processed on its own, with no chaining between blocks, and the output keeps
	 * the input's length. A short final chunk still runs through the cipher as a whole block, and
	 * only its first bytes are kept: 40 bytes with blocksize 16 give chunks at 0, 16 and 32, and
	 * the last keeps 8 bytes.
	 */
	public static byte[] processBlocks(byte[] bytesToProcess, boolean encrypt, int blocksize, AesCipher cipher)
	{
		int numBytes = bytesToProcess.length;
		byte[] bytesProcessed = new byte[numBytes];
		byte[] in = new byte[blocksize];
		byte[] out = new byte[blocksize];
		for (int i=0; i<numBytes; i += blocksize)
		{
			int bytesToProcessLength = Math.min(numBytes - i, blocksize);
			System.arraycopy(bytesToProcess, i, in, 0, bytesToProcessLength);
			if (encrypt)
				cipher.encrypt(in, out);
			else
				cipher.decrypt(in, out);
			System.arraycopy(out, 0, bytesProcessed, i, bytesToProcessLength);
		}
		return bytesProcessed;
	}
}
