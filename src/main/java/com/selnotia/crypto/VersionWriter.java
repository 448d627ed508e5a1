package com.selnotia.crypto;

import java.io.IOException;

import com.selnotia.encryption.ByteIo;
import com.selnotia.io.RandomAccessWriter;
import com.selnotia.storage.StorageOutputStream;

/**
 * Writes the Version stream of the data spaces: the feature name and the reader, updater and
 * writer versions, each 1.0.
 */
public class VersionWriter
	{
		private static final String FEATURE = "Microsoft.Container.DataSpaces";

		public void write(StorageOutputStream stream) throws IOException
			{
				RandomAccessWriter out = new RandomAccessWriter();
				ByteIo.writeString(out, FEATURE);
				for (int i = 0; i < 3; i++)
					{
						ByteIo.writeShort(out, 1);
						ByteIo.writeShort(out, 0);
					}
				stream.write(out.toByteArray(), 0, (int) out.length());
			}
	}
