package com.selnotia.crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.selnotia.encryption.ByteIo;
import com.selnotia.io.RandomAccessWriter;
import com.selnotia.storage.StorageOutputStream;

/**
 * Writes the encryption part of an encryption transform's primary stream: the cipher name as
 * UTF-8 with its byte count and padding to 4 bytes, the block size and cipher mode (0, given by
 * the EncryptionInfo stream) and the reserved 4.
 */
public class CipherNameWriter
	{
		private String cipherName = "";

		public void setCipherName(String cipherName)
			{
				this.cipherName = cipherName;
			}

		public void write(StorageOutputStream stream) throws IOException
			{
				RandomAccessWriter out = new RandomAccessWriter();
				byte[] name = cipherName.getBytes(StandardCharsets.UTF_8);
				ByteIo.writeInt(out, name.length);
				out.write(name, 0, name.length);
				ByteIo.writePadding(out, name.length);
				ByteIo.writeInt(out, 0);
				ByteIo.writeInt(out, 0);
				ByteIo.writeInt(out, 4);
				stream.write(out.toByteArray(), 0, (int) out.length());
			}
	}
