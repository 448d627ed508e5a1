/*
 * Reads and writes a list of Section records behind a header of header size and count. A header
 * size above 8 makes read skip the extra bytes.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomAccessReader;
import com.selnotia.io.RandomAccessWriter;

import java.io.IOException;
import java.util.ArrayList;

public class EntryList {

	// layout: header size (4 bytes), count (4 bytes), sections
	public EntryList() {
	}

	public EntryList(RandomAccessReader dr) throws IOException {
		byte[] b4 = new byte[4];
		headerSize = ByteIo.readInt(dr, b4);
		int nLength = ByteIo.readInt(dr, b4);
		if (items.size() < nLength) {
		}		
		if (headerSize != defaultSize) {
			// Skips the header bytes past the two ints. For example, a size of 12 skips 4 bytes
			// before the first section.
			dr.seek(dr.getPosition() + headerSize - defaultSize);

		}
		for (int i = 0; i < nLength; i++) {
			Section sec = new Section(dr);
			items.add(sec);
		}

	}

	/**
	 * Starts at 8 for a new list and is written back as read.
	 */
	private int headerSize = defaultSize;
	private ArrayList<Section> items = new ArrayList<Section>();

	public void write(RandomAccessWriter dw) throws IOException {
		ByteIo.writeInt(dw, headerSize);
		int nCount = items.size();
		ByteIo.writeInt(dw, nCount);
		for (int n = 0; n < nCount; n++) {
			items.get(n).write(dw);
		}
	}

	private static int defaultSize = 8;

	public ArrayList<Section> getItems() {
		return items;
	}
}
