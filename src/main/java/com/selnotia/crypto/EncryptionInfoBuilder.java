package com.selnotia.crypto;

import java.io.IOException;

import com.selnotia.encryption.ByteIo;
import com.selnotia.encryption.EncryptionHeader;
import com.selnotia.io.RandomAccessWriter;
import com.selnotia.storage.StorageOutputStream;

/**
 * Writes the EncryptionInfo stream of standard encryption: the version, the flags, then the
 * header and the verifier.
 */
public class EncryptionInfoBuilder
	{
		/** fCryptoAPI and fAES: the key is an AES key made through the CryptoAPI derivation. */
		private static final int AES_FLAGS = 0x24;

		/** The major version in the low and the minor version in the high two bytes. */
		public int versionFlags;

		public final EncryptionHeader header = new EncryptionHeader();

		public final EncryptionVerifier verifier = new EncryptionVerifier();

		public void write(StorageOutputStream stream) throws IOException
			{
				RandomAccessWriter out = new RandomAccessWriter();
				ByteIo.writeInt(out, versionFlags);
				ByteIo.writeInt(out, AES_FLAGS);
				header.setFlags(AES_FLAGS);
				header.write(out);
				verifier.write(out);
				stream.write(out.toByteArray(), 0, (int) out.length());
			}
	}
