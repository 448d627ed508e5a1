package com.selnotia.crypto;

import java.io.IOException;

import com.selnotia.encryption.ByteIo;
import com.selnotia.io.RandomAccessWriter;

/**
 * The password verifier of standard encryption: the salt the key is derived with, a random
 * verifier encrypted with the key, and the encrypted hash of that verifier.
 */
public class EncryptionVerifier
	{
		private byte[] salt = new byte[0];
		private byte[] encryptedVerifier = new byte[0];
		private int verifierHashSize;
		private byte[] encryptedVerifierHash = new byte[0];

		public void setSalt(byte[] salt)
			{
				this.salt = salt;
			}

		public void setEncryptedVerifier(byte[] encryptedVerifier)
			{
				this.encryptedVerifier = encryptedVerifier;
			}

		public void setVerifierHashSize(int verifierHashSize)
			{
				this.verifierHashSize = verifierHashSize;
			}

		public void setEncryptedVerifierHash(byte[] encryptedVerifierHash)
			{
				this.encryptedVerifierHash = encryptedVerifierHash;
			}

		/**
		 * Salt size, salt, encrypted verifier, verifier hash size and encrypted verifier hash.
		 */
		public void write(RandomAccessWriter out) throws IOException
			{
				ByteIo.writeInt(out, salt.length);
				out.write(salt, 0, salt.length);
				out.write(encryptedVerifier, 0, encryptedVerifier.length);
				ByteIo.writeInt(out, verifierHashSize);
				out.write(encryptedVerifierHash, 0, encryptedVerifierHash.length);
			}
	}
