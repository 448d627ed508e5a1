/*
 * Encodes a name index as two bytes: a zero byte, then the index. Writing keeps only the low 8
 * bits, so 300 becomes 44.
 */
package com.selnotia.ss.records;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.RecordException;

import java.io.IOException;

public class RefIndex {
	public int index;

	public RefIndex() {
	}

	public RefIndex(RecordReader in) throws RecordException, IOException {
		in.skip(1);
		index = in.readByte();
	}

	public void write(RecordWriter out) throws Exception {
		out.writeByte((byte) 0);
		out.writeByte((byte) index);
	}
}
