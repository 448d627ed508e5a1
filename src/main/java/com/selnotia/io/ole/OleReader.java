package com.selnotia.io.ole;

import com.selnotia.io.BufferSource;
import com.selnotia.io.DataSink;
import com.selnotia.io.DataSource;
import com.selnotia.storage.BufferedSeekableStream;
import com.selnotia.storage.SeekableOutputStream;
import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageInputStream;
import com.selnotia.storage.StorageOutputStream;
import com.selnotia.storage.impl.StorageFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens and creates compound files (OLE2 structured storage) over the sources and sinks a
 * workbook is read from and written to. An encrypted OOXML workbook is such a file, holding the
 * EncryptionInfo and EncryptedPackage streams.
 */
public final class OleReader {

	private static final byte[] SIGNATURE = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1,
			0x1A, (byte) 0xE1 };

	private OleReader() {
	}

	/**
	 * Whether the source is an encrypted workbook: a compound file with an EncryptionInfo and an
	 * EncryptedPackage stream. A source that can seek is read from its start and left there; one
	 * that can't is only checked for the compound file signature, which a plain OOXML package (a
	 * zip file) never has.
	 */
	public static boolean isEncrypted(DataSource source) throws IOException {
		if (!source.isSeekable()) {
			byte[] head = new byte[SIGNATURE.length];
			return readFully(source, head) && isCompound(head);
		}
		source.seek(0);
		byte[] head = new byte[SIGNATURE.length];
		boolean compound = readFully(source, head) && isCompound(head);
		source.seek(0);
		if (!compound) {
			return false;
		}
		Storage storage = openCompound(source, Storage.READ);
		try {
			return storage.isStream("EncryptionInfo") && storage.isStream("EncryptedPackage");
		} finally {
			storage.close();
			source.seek(0);
		}
	}

	/**
	 * Reads the compound file of the source, from its start where it can seek; mode 16 opens it
	 * for reading, 18 lets its storages be changed.
	 */
	public static Storage openCompound(DataSource source, int mode) throws IOException {
		byte[] bytes;
		if (source instanceof BufferSource) {
			bytes = ((BufferSource) source).toByteArray();
		} else {
			if (source.isSeekable()) {
				source.seek(0);
			}
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = source.read(buffer, 0, buffer.length)) > 0) {
				copy.write(buffer, 0, n);
			}
			bytes = copy.toByteArray();
		}
		return StorageFactory.open(new StorageInputStream(bytes), mode);
	}

	/**
	 * A new, empty compound file, written to the sink when it is closed. The storage writes the
	 * whole file at once and flushes, so the buffer that makes the sink seekable passes it on at
	 * that flush.
	 */
	public static Storage createCompound(final DataSink sink, int mode) {
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				sink.write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				sink.write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				sink.flush();
			}
		};
		final BufferedSeekableStream buffer = new BufferedSeekableStream(new StorageOutputStream(out));
		return StorageFactory.create(new SeekableOutputStream() {
			@Override
			public void write(int b) throws IOException {
				buffer.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				buffer.write(b, off, len);
			}

			@Override
			public void seek(long pos) throws IOException {
				buffer.seek(pos);
			}

			@Override
			public long getPosition() {
				return buffer.getPosition();
			}

			@Override
			public long length() {
				return buffer.length();
			}

			@Override
			public void flush() throws IOException {
				buffer.close();
			}

			@Override
			public void close() throws IOException {
				buffer.close();
			}
		}, mode);
	}

	private static boolean isCompound(byte[] head) {
		for (int i = 0; i < SIGNATURE.length; i++) {
			if (head[i] != SIGNATURE[i]) {
				return false;
			}
		}
		return true;
	}

	private static boolean readFully(DataSource source, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = source.read(buffer, total, buffer.length - total);
			if (n <= 0) {
				return false;
			}
			total += n;
		}
		return true;
	}
}
