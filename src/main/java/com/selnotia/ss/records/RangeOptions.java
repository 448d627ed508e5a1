/*
 * Reads and writes a range option group as one 32-bit field: 10 padding bits, a 6-bit row index,
 * two 7-bit cell references, then 2 padding bits.
 */
package com.selnotia.ss.records;

import com.selnotia.border.CellRef;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.RecordException;

import java.io.IOException;

public class RangeOptions {
	public Integer rowIndex;
	public CellRef firstRef, lastRef;

	public RangeOptions() {
	}
	
	public boolean hasAny() {
		return rowIndex != null || firstRef != null || lastRef != null;
	}

	public RangeOptions(RecordReader in) throws RecordException, IOException {
		BitReader bits = in.readBits();
		bits.skipBits(10);
		rowIndex = (Integer) bits.readIntBits(6);
		// The reader resolves each 7-bit value into a CellRef. On writing, writeRef produces the
		// 7-bit value that is packed back in.
		firstRef = in.readCellRef(bits.readIntBits(7));
		lastRef = in.readCellRef(bits.readIntBits(7));
		bits.skipBits(2);
	}

	public void write(RecordWriter out) throws Exception {
		BitWriter bits = new BitWriter();
		bits.writePadding(10);
		bits.writeNullableBits(rowIndex, 6);
		bits.writeBits(out.writeRef(firstRef, new CellRef(64)), 7);
		bits.writeBits(out.writeRef(lastRef, new CellRef(64)), 7);
		bits.writePadding(2);
		out.writeBits(bits);
	}
}
