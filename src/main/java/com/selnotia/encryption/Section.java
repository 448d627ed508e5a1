/*
 * A named list of KeyValue records, laid out as a 4-byte size, a count, the records, then the
 * name.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomAccessReader;
import com.selnotia.io.RandomAccessWriter;

import java.io.IOException;
import java.util.ArrayList;

public class Section {

	private ArrayList<KeyValue> children = new ArrayList<KeyValue>();

	public Section() {
	}

	public Section(RandomAccessReader dr) throws IOException {
		byte[] b4 = new byte[4];
		// The stored size is read but not used; the count and the records decide where the name
		// starts.
		ByteIo.readInt(dr, b4);
		int nCount = ByteIo.readInt(dr, b4);
		for (int n = 0; n < nCount; n++) {
			KeyValue kv = new KeyValue(dr);
			children.add(kv);
		}
		this.name = ByteIo.readString(dr);
	}

	public void write(RandomAccessWriter dw) throws IOException {
		long un = dw.getPosition();
		// placeholder for the section size, filled in below
		ByteIo.writeInt(dw, 0);
		int nCount = children.size();
		ByteIo.writeInt(dw, nCount);
		for (int n = 0; n < nCount; n++) {
			children.get(n).write(dw);
		}
		ByteIo.writeString(dw, this.name);
		long pos = dw.getPosition();
		dw.seek(un);
		// The size covers the whole section, including its own 4 bytes. For example, a count,
		// records and name spanning 30 bytes give 34.
		ByteIo.writeInt(dw, (int) (pos - un));
		dw.seek(pos);
	}

	private String name;

	public ArrayList<KeyValue> getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
