/*
 * Decrypts the "EncryptedPackage" stream after checking a password, using state inherited from
 * BaseCrypter (keyEncryptor, keyData, dataIntegrity, storage, secretKey). setPassword must run
 * first: it sets the isAes256Sha512 flag and fills secretKey through deriveKey, which checks the
 * password against the stored verifier before it unwraps the key. decrypt then checks an HMAC over
 * the whole stream with verifyStream and processes the rest in 4096-byte segments, each with a
 * block key built from the salt and the segment index. Each crypt helper hashes or derives a value
 * from a fixed 8-byte constant and calls KeyDerivation.encryptChunks, switching to SHA-512 and
 * 16-byte chunks when the flag is set.
 */
package com.selnotia.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.selnotia.encryption.ByteUtil;
import com.selnotia.encryption.KeyDerivation;
import com.selnotia.encryption.KeyEncryptor;
import com.selnotia.storage.StorageInputStream;

public class AgileDecryptor extends BaseCrypter
	{
		public enum OfficeVersion
			{
				Excel97to2003, Excel2007, Excel2010,
			}

		/**
		 * Set only by setPassword and read by verifyStream, decrypt and every crypt helper, so it
		 * must be set before any of them run.
		 */
		private boolean isAes256Sha512 = false;

		/**
		 * Reads the stream from its current position into memory and computes HMAC-SHA1 over it.
		 * The key is the encrypted HMAC key run through cryptBlock and padded to hashSize. The
		 * result is compared with the encrypted expected value run through cryptSegment.
		 */
		public boolean verifyStream(StorageInputStream fileStream, byte[] secretKey, byte[] salt,
				byte[] blockKey, byte[] expectedVerifierHash) throws IOException
			{
				if (isAes256Sha512)
					return verifyStreamSha512(fileStream, secretKey, salt, blockKey,
							expectedVerifierHash);

				int blockSize = keyEncryptor.hashSize;
				byte[] finalKey = cryptBlock(blockKey, secretKey, salt, blockSize);

				byte[] encryptedData = new byte[(int)fileStream.length()];
				fileStream.read(encryptedData, 0, encryptedData.length);
				byte[] data = hmacSha1(finalKey, encryptedData);

				byte[] input = cryptSegment(expectedVerifierHash, secretKey, salt);
				// Brings the expected value to the HMAC length with zero fill, 20 bytes for SHA-1,
				// so matches compares arrays of equal length.
				input = KeyDerivation.padTo(input, data.length, (byte)0);
				return matches(input, data);
			}

		/**
		 * Same steps as verifyStream, but the MAC is HMAC-SHA512 with a 64-byte result.
		 */
		public boolean verifyStreamSha512(StorageInputStream fileStream, byte[] secretKey, byte[] salt,
				byte[] blockKey, byte[] expectedVerifierHash) throws IOException
			{
				int blockSize = keyEncryptor.hashSize;
				byte[] finalKey = cryptBlock(blockKey, secretKey, salt, blockSize);

				byte[] encryptedData = new byte[(int)fileStream.length()];
				fileStream.read(encryptedData, 0, encryptedData.length);
				byte[] data = hmacSha512(finalKey, encryptedData);

				byte[] input = cryptSegment(expectedVerifierHash, secretKey, salt);
				input = KeyDerivation.padTo(input, data.length, (byte)0);
				return matches(input, data);
			}

		/**
		 * Returns null, after printing the stack trace, if HmacSHA512 is unavailable or the key is
		 * rejected.
		 */
		private static byte[] hmacSha512(byte[] finalKey, byte[] encryptedData)
			{
				try
					{
						Mac hmac;
						SecretKeySpec secretKeySpec = new SecretKeySpec(finalKey, "HmacSHA512");
						hmac = Mac.getInstance("HmacSHA512");
						hmac.init(secretKeySpec);
						byte[] dest = hmac.doFinal(encryptedData);
						return dest;
					} catch (NoSuchAlgorithmException e)
					{
						e.printStackTrace();
					} catch (InvalidKeyException e)
					{
						e.printStackTrace();
					} catch (IllegalStateException e)
					{
						e.printStackTrace();
					}

				return null;
			}

		/**
		 * Returns null, after printing the stack trace, if HmacSHA1 is unavailable or the key is
		 * rejected.
		 */
		public static byte[] hmacSha1(byte[] key, byte[] data)
			{
				try
					{
						Mac hmac;
						SecretKeySpec secretKeySpec = new SecretKeySpec(key, "HmacSHA1");
						hmac = Mac.getInstance("HmacSHA1");
						hmac.init(secretKeySpec);
						byte[] dest = hmac.doFinal(data);
						return dest;
					} catch (NoSuchAlgorithmException e)
					{
						e.printStackTrace();
					} catch (InvalidKeyException e)
					{
						e.printStackTrace();
					} catch (IllegalStateException e)
					{
						e.printStackTrace();
					}

				return null;
			}

		@Override
		public boolean setPassword(String password)
			{
				KeyEncryptor strategy = keyEncryptor;
				// The flag is set before deriveKey because the crypt helpers that deriveKey calls
				// branch on it. For example, keyBits 256 and hashSize 64 give 32 and 64, so the
				// flag is true. keyBits 128 gives 16, so it is false.
				isAes256Sha512 = ((strategy.keyBits / 8) == 32) && (strategy.hashSize == 64);
				secretKey = deriveKey(password, strategy);
				// Returns false when the verifier check in deriveKey fails and leaves secretKey
				// null.
				return secretKey != null;
			}

		@Override
		public ByteArrayOutputStream decrypt() throws IOException
			{
				ByteArrayOutputStream mStream;
				int blockSize = keyData.blockSize;
				StorageInputStream dataStream = storage.openStream("EncryptedPackage", 16);

				if (!verifyStream(dataStream, secretKey, keyData.saltValue,
						dataIntegrity.encryptedHmacKey, dataIntegrity.encryptedHmacValue))
					{
						throw new IOException("Not a valid encrypted file.");
					}

				// verifyStream has already read the whole stream, so this rewinds it before the
				// size header is read.
				dataStream.seek(0);
				int size;
				byte[] sizeArray = new byte[8];
				dataStream.read(sizeArray, 0, sizeArray.length);
				// The plaintext length is an int read from the start of the 8-byte header that
				// precedes the encrypted data.
				size = ByteUtil.getInt(sizeArray, 0);
				int packgeSize = 4096;
				byte[] src = new byte[(int)(dataStream.length() - sizeArray.length)];
				dataStream.read(src, 0, src.length);

				// Get chunks and add the source with the length of multiple
				// chunkSize

				int chunks = src.length / packgeSize;
				// Rounds the data up to whole segments. For example, 10000 bytes gives 2 full
				// chunks with r = 1808, so chunks becomes 3 and temp holds 12288 bytes, with the
				// tail left as zeros.
				int r = src.length % packgeSize;
				if (r > 0)
					{
						chunks++;
						byte[] temp = new byte[src.length + packgeSize - r];
						System.arraycopy(src, 0, temp, 0, src.length);
						src = temp;
						temp = null;
						KeyDerivation.padTo(src, src.length, (byte)0);
					}
				byte[] dest = new byte[src.length];
				byte[] temp = new byte[packgeSize];
				int count = 0;
				byte[] ivBlockKey = null;
				byte[] raw = null;

				// count is the byte offset of segment i, equal to i * 4096. The block key depends
				// on i, so each segment is processed with its own value.
				for (int i = 0; i < chunks; i++, count += packgeSize)
					{
						System.arraycopy(src, count, temp, 0, temp.length);
						if (isAes256Sha512)
							{
								byte[] blockKey = KeyDerivation.deriveBlockKey(keyData.saltValue, i, "SHA512");
								raw = KeyDerivation.encryptChunks(temp, secretKey, blockKey, 16, packgeSize);
							} else
							{
								ivBlockKey = KeyDerivation.deriveBlockKey(keyData.saltValue, i, "SHA1");
								raw = KeyDerivation.encryptChunks(temp, secretKey, ivBlockKey, 16, packgeSize);
							}
						System.arraycopy(raw, 0, dest, count, raw.length);
					}

				mStream = new ByteArrayOutputStream();
				// Brings the processed bytes to the length recorded in the header, so that it, and
				// not the rounded-up segment size, sets the output length.
				mStream.write(KeyDerivation.padTo(dest, size, (byte)0));
				return mStream;
			}

		/**
		 * Processes text with key, using a hash of blockKey joined with the fixed constant, then
		 * pads the result to paddingSize. In SHA-512 mode the SHA-512 hash is used and the chunk
		 * size is 16 instead of key.length.
		 */
		public byte[] cryptBlock(byte[] text, byte[] key, byte[] blockKey, int paddingSize)
			{
				byte[] blockKeyBlock = new byte[] { (byte)0x5F, (byte)0xB2, (byte)0xAD, (byte)0x01,
						(byte)0x0C, (byte)0xB9, (byte)0xE1, (byte)0xF6 };

				byte[] digestValue = KeyDerivation.hashTruncated(blockKey, blockKeyBlock, "SHA1");
				int filteredSize = key.length;
				if (isAes256Sha512)
					{
						byte[] digestValue0_16 = KeyDerivation.hashTruncated(blockKey, blockKeyBlock, "SHA512");
						byte[] dest0_16 = KeyDerivation.encryptChunks(text, key, digestValue0_16, 16, 16);
						byte[] padded16 = KeyDerivation.padTo(dest0_16, paddingSize, (byte)0);
						return padded16;
					}
				byte[] dest = KeyDerivation.encryptChunks(text, key, digestValue, 16, key.length);
				byte[] padded = KeyDerivation.padTo(dest, paddingSize, (byte)0);
				return padded;
			}

		/**
		 * Follows the same pattern as cryptBlock with its own constant, but the result is not
		 * padded.
		 */
		public byte[] cryptSegment(byte[] text, byte[] key, byte[] finalHash)
			{
				byte[] segmentBlockKey = new byte[] { (byte)0xA0, (byte)0x67, (byte)0x7F, (byte)0x02,
						(byte)0xB2, (byte)0x2C, (byte)0x84, (byte)0x33 };

				byte[] digestValue = KeyDerivation.hashTruncated(finalHash, segmentBlockKey, "SHA1");

				int filteredSize = key.length;
				if (isAes256Sha512)
					{
						byte[] digestValue0_16 = KeyDerivation.hashTruncated(finalHash, segmentBlockKey, "SHA512");
						byte[] dest0_16 = KeyDerivation.encryptChunks(text, key, digestValue0_16, 16, 16);
						return dest0_16;
					}
				byte[] dest = KeyDerivation.encryptChunks(text, key, digestValue, 16, key.length);
				return dest;
			}

		/**
		 * Unlike cryptBlock, the derived value is passed as the key and finalKey takes the third
		 * argument position. Here i is the spin count that deriveKey passes in.
		 */
		public byte[] cryptChunk(byte[] text, byte[] key, byte[] finalKey, int i, int adjustBlockSize)
			{
				byte[] chunkBlockKey = new byte[] { (byte)0x14, (byte)0x6E, (byte)0x0B, (byte)0xE7,
						(byte)0xAB, (byte)0xAC, (byte)0xD0, (byte)0xD6 };

				byte[] digestValue = KeyDerivation.deriveAgileKey(key, finalKey, chunkBlockKey, i,
						adjustBlockSize, "SHA1");

				if (isAes256Sha512)
					{
						byte[] digestValue0_16 = KeyDerivation.deriveAgileKey(key, finalKey,
								chunkBlockKey, i, adjustBlockSize, "SHA512");
						byte[] dest0_16 = KeyDerivation.encryptChunks(text, digestValue0_16, finalKey, 16, 16);
						return dest0_16;
					}

				byte[] dest = KeyDerivation.encryptChunks(text, digestValue, finalKey, 16, adjustBlockSize);
				return dest;
			}

		/**
		 * Uses the same derivation as cryptChunk with its own constant. The SHA-512 branch keeps
		 * adjustBlockSize as the chunk size instead of switching to 16.
		 */
		private byte[] cryptRecord(byte[] sInput, byte[] key, byte[] recordKey, int i,
				int adjustBlockSize)
			{
				byte[] recordKeyBlockKey = new byte[] { (byte)0xFE, (byte)0xA7, (byte)0xD2, (byte)0x76,
						(byte)0x3B, (byte)0x4B, (byte)0x9E, (byte)0x79 };
				byte[] digestValue = null;

				digestValue = KeyDerivation.deriveAgileKey(key, recordKey, recordKeyBlockKey, i,
						adjustBlockSize, "SHA1");

				if (isAes256Sha512)
					{
						byte[] digestValue0_16 = KeyDerivation.deriveAgileKey(key, recordKey,
								recordKeyBlockKey, i, adjustBlockSize, "SHA512");
						byte[] dest0_16 = KeyDerivation.encryptChunks(sInput, digestValue0_16, recordKey, 16, adjustBlockSize);
						return dest0_16;
					}
				byte[] dest = KeyDerivation.encryptChunks(sInput, digestValue, recordKey, 16, adjustBlockSize);
				return dest;
			}

		/**
		 * Uses the same derivation and argument order as cryptChunk with a different constant, and
		 * switches to 16-byte chunks in SHA-512 mode.
		 */
		public byte[] cryptSubChunkBlock(byte[] text, byte[] key, byte[] finalKey, int i,
				int adjustBlockSize)
			{
				byte[] chunkBlockKey = new byte[] { (byte)0xD7, (byte)0xAA, (byte)0x0F, (byte)0x6D,
						(byte)0x30, (byte)0x61, (byte)0x34, (byte)0x4E };

				byte[] digestValue = KeyDerivation.deriveAgileKey(key, finalKey, chunkBlockKey, i,
						adjustBlockSize, "SHA1");

				if (isAes256Sha512)
					{
						byte[] digestValue0_16 = KeyDerivation.deriveAgileKey(key, finalKey,
								chunkBlockKey, i, adjustBlockSize, "SHA512");
						byte[] dest0_16 = KeyDerivation.encryptChunks(text, digestValue0_16, finalKey, 16, 16);
						return dest0_16;
					}
				byte[] dest = KeyDerivation.encryptChunks(text, digestValue, finalKey, 16, adjustBlockSize);
				return dest;
			}

		private byte[] deriveKey(String password, KeyEncryptor strategy)
			{
				byte[] secretKey = null;
				byte[] salt = strategy.saltValue;
				int spinCount = strategy.spinCount;

				// Password as UTF-16LE bytes
				byte[] passwordVector = new byte[password.length() * 2];

				for (int i = 0; i < password.length(); i++)
					{
						char c = password.charAt(i);
						// Writes the low byte first and then the high byte. For example, 'A'
						// (0x0041) becomes 0x41, 0x00.
						passwordVector[i * 2] = (byte)c;
						passwordVector[i * 2 + 1] = (byte)(c >> 8);
					}

				// Both verifier fields are processed with the password bytes, the salt, the spin
				// count and the key size in bytes, for example 128 / 8 = 16.
				byte[] rehashedEncryptedVerifier = cryptRecord(strategy.encryptedVerifierHashInput, passwordVector,
						salt, spinCount, strategy.keyBits / 8);
				byte[] decryptedVerifierHash = cryptSubChunkBlock(strategy.encryptedVerifierHashValue, passwordVector, salt,
						spinCount, strategy.keyBits / 8);

				byte[] rehashedDecryptedVerifier = null;

				rehashedDecryptedVerifier = KeyDerivation.sha1(rehashedEncryptedVerifier);
				if (isAes256Sha512)
					{
						// In SHA-512 mode this replaces the SHA-1 digest, so the hash is 64 bytes
						// instead of 20.
						rehashedDecryptedVerifier = KeyDerivation.sha512(rehashedEncryptedVerifier);
					}

				// Compares only the digest's length, so extra bytes after it in
				// decryptedVerifierHash are ignored. On a mismatch secretKey stays null.
				if (matchesAt(rehashedDecryptedVerifier, 0, decryptedVerifierHash, 0,
						rehashedDecryptedVerifier.length))
					{
						secretKey = cryptChunk(strategy.encryptedKeyValue, passwordVector, salt, spinCount,
								strategy.keyBits / 8);
					}

				return secretKey;
			}
	}
