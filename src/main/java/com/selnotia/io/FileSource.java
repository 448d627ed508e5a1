package com.selnotia.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file that a workbook is read from or written to. It can seek both ways, and its length is
 * the length of the file.
 */
public class FileSource implements DataSource, DataSink {

	private final RandomAccessFile file;

	private FileSource(RandomAccessFile file) {
		this.file = file;
	}

	/**
	 * Opens the file with the mode of RandomAccessFile: "r" to read, "rw" to read and write.
	 */
	public static FileSource open(File file, String mode) throws IOException {
		return new FileSource(new RandomAccessFile(file, mode));
	}

	public static FileSource openPath(String path, String mode) throws IOException {
		return open(new File(path), mode);
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		int total = 0;
		while (total < count) {
			int n = file.read(buffer, offset + total, count - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total == 0 && count > 0 ? -1 : total;
	}

	public boolean isSeekable() {
		return true;
	}

	public void seek(long position) throws IOException {
		file.seek(position);
	}

	public long length() throws IOException {
		return file.length();
	}

	public void write(byte[] buffer, int offset, int count) throws IOException {
		file.write(buffer, offset, count);
	}

	/**
	 * Writes through to the file at once, so there is nothing to flush.
	 */
	public void flush() throws IOException {
	}

	public void close() throws IOException {
		file.close();
	}
}
