/*
 * Reads and writes a list of strings behind a header of header size and count. Each string is in
 * ByteIo's string format.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomAccessReader;
import com.selnotia.io.RandomAccessWriter;

import java.io.IOException;
import java.util.ArrayList;

public class StringList {

	// layout: header size (4 bytes), count (4 bytes), strings
	public StringList() {
	}

	public StringList(RandomAccessReader dr) throws IOException {
		byte[] b4 = new byte[4];
		headerSize = ByteIo.readInt(dr, b4);

		int nLength = ByteIo.readInt(dr, b4);
		if (headerSize != defaultSize) {
			// Skips header bytes past the two ints. For example, a size of 16 skips 8.
			dr.seek(dr.getPosition() + headerSize - defaultSize);

		}
		for (int i = 0; i < nLength; i++) {
			String sz = ByteIo.readString(dr);
			strings.add(sz);
		}
	}

	private int headerSize = defaultSize;
	private ArrayList<String> strings = new ArrayList<String>();

	public void write(RandomAccessWriter dw) throws IOException {
		// Always writes the default size 8, which matches writing no extra header bytes.
		ByteIo.writeInt(dw, defaultSize);
		int nCount = strings.size();
		ByteIo.writeInt(dw, nCount);
		for (int n = 0; n < nCount; n++) {
			ByteIo.writeString(dw, strings.get(n));
		}
	}

	private static int defaultSize = 8;

	public ArrayList<String> getStrings() {
		return strings;
	}
}
