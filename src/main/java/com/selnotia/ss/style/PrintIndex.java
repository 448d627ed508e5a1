/*
 * Reads a name index as one skipped byte followed by an unsigned byte, and writes a zero byte then
 * the index cast to a byte, so only its low eight bits are kept.
 */
package com.selnotia.ss.style;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

public class PrintIndex {
	public int index;

	public PrintIndex() {
	}

	public PrintIndex(RecordReader reader) throws ReadException, IOException {
		reader.skip(1);
		index = reader.readUByte();
	}
	
	public void write(RecordWriter writer) throws Exception {
		writer.writeByte((byte) 0x00);
		writer.writeByte((byte) index);
	}
	
}
