/*
 * Holds two optional print flags, hiding gridlines and hiding headings. They are stored as one
 * 16-bit flag group: two value bits followed by 14 padding bits.
 */
package com.selnotia.ss.style;

import com.selnotia.ss.records.BitReader;
import com.selnotia.ss.records.BitWriter;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

public class PrintFlags {
	public Boolean hideGridlines;
	public Boolean hideHeadings;

	public PrintFlags() {
	}

	public boolean hasData(){
		return hideGridlines!=null || hideHeadings!=null;
	}
	public PrintFlags(RecordReader reader) throws ReadException, IOException {
		BitReader bitReader = reader.readFlagBits();
		hideGridlines = bitReader.readBit();
		hideHeadings = bitReader.readBit();
		bitReader.skipBits(14);
	}

	public void write(RecordWriter writer) throws Exception{
		BitWriter bitWriter = new BitWriter();
		// A null value is written as a false bit; whether the value was absent travels in the
		// check bits PrintSettings writes.
		bitWriter.writeBit(hideGridlines!=null && hideGridlines);
		bitWriter.writeBit(hideHeadings!=null && hideHeadings);
		bitWriter.writePadding(14);
		writer.writeBitRecord(bitWriter);
	}
	
}
