package com.selnotia.crypto;

import java.io.IOException;

import com.selnotia.encryption.ByteIo;
import com.selnotia.io.RandomAccessWriter;
import com.selnotia.storage.StorageOutputStream;

/**
 * Writes the header of a transform's primary stream: its length up to the name, its type, its
 * id and name, and the major numbers of the reader, updater and writer versions (minor 0).
 */
public class TransformInfoWriter
	{
		private int majorVersion;
		private String transformId = "";
		private String name = "";
		private int readerVersion;
		private int updaterVersion;
		private int writerVersion;

		/**
		 * The type of the transform, written first after the length: 1 for a transform that the
		 * data space applies to the bytes of its streams.
		 */
		public void setMajorVersion(int majorVersion)
			{
				this.majorVersion = majorVersion;
			}

		public void setTransformId(String transformId)
			{
				this.transformId = transformId;
			}

		public void setName(String name)
			{
				this.name = name;
			}

		public void setReaderVersion(int readerVersion)
			{
				this.readerVersion = readerVersion;
			}

		public void setUpdaterVersion(int updaterVersion)
			{
				this.updaterVersion = updaterVersion;
			}

		public void setWriterVersion(int writerVersion)
			{
				this.writerVersion = writerVersion;
			}

		public void write(StorageOutputStream stream) throws IOException
			{
				RandomAccessWriter id = new RandomAccessWriter();
				ByteIo.writeString(id, transformId);
				RandomAccessWriter out = new RandomAccessWriter();
				ByteIo.writeInt(out, 8 + (int) id.length());
				ByteIo.writeInt(out, majorVersion);
				out.write(id.toByteArray(), 0, (int) id.length());
				ByteIo.writeString(out, name);
				ByteIo.writeShort(out, readerVersion);
				ByteIo.writeShort(out, 0);
				ByteIo.writeShort(out, updaterVersion);
				ByteIo.writeShort(out, 0);
				ByteIo.writeShort(out, writerVersion);
				ByteIo.writeShort(out, 0);
				stream.write(out.toByteArray(), 0, (int) out.length());
			}
	}
