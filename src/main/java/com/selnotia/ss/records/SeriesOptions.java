/*
 * Holds optional chart series settings packed into two 32-bit fields. The first field carries four
 * 4-bit numbers, two 7-bit cell references, and the smooth and invert bits. The second carries
 * three 7-bit references, a 4-bit series index and 7 padding bits. The container clears each
 * number together with a paired reference, and the container's write asserts that those pairs are
 * null together.
 */
package com.selnotia.ss.records;

import com.selnotia.border.CellRef;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.RecordException;

import java.io.IOException;

public class SeriesOptions {
	public Integer rowFirst, rowLast, colFirst, colLast;
	public CellRef rowRef, colRef;
	public Boolean smooth, invert;
	public CellRef categoryRef, valueRef, nameRef;
	public Integer seriesIndex;

	public SeriesOptions() {
	}
	
	public boolean hasAny() {
		return rowFirst != null || rowLast != null ||
				colFirst != null || colLast != null ||
				rowRef != null || colRef != null ||
				smooth != null || invert != null ||
				categoryRef != null || valueRef != null || nameRef != null ||
				seriesIndex != null;
	}

	public SeriesOptions(RecordReader in) throws RecordException, IOException {
		BitReader bits = in.readBits();
		rowFirst = (Integer) bits.readIntBits(4);
		rowLast = (Integer) bits.readIntBits(4);
		colFirst = (Integer) bits.readIntBits(4);
		colLast = (Integer) bits.readIntBits(4);
		rowRef = in.readCellRef(bits.readIntBits(7));
		colRef = in.readCellRef(bits.readIntBits(7));
		smooth = Boolean.valueOf(bits.readBit());
		invert = Boolean.valueOf(bits.readBit());
		// The second group is read from its own 32-bit field, in the same order it is written
		// below.
		BitReader bits2 = in.readBits();
		categoryRef = in.readCellRef(bits2.readIntBits(7));
		valueRef = in.readCellRef(bits2.readIntBits(7));
		nameRef = in.readCellRef(bits2.readIntBits(7));
		seriesIndex = (Integer) bits2.readIntBits(4);
		bits2.skipBits(7);
	}

	public void write(RecordWriter out) throws Exception {
		BitWriter bits = new BitWriter();
		// Absent numbers and the series index are written as 0; only the container's absence bits
		// tell a reader that they were null.
		bits.writeBits(rowFirst != null ? rowFirst.intValue() : 0, 4);
		bits.writeBits(rowLast != null ? rowLast.intValue() : 0, 4);
		bits.writeBits(colFirst != null ? colFirst.intValue() : 0, 4);
		bits.writeBits(colLast != null ? colLast.intValue() : 0, 4);
		bits.writeBits(out.writeRef(rowRef, null), 7);
		bits.writeBits(out.writeRef(colRef, null), 7);
		bits.writeNullableBit(smooth);
		bits.writeNullableBit(invert);
		out.writeBits(bits);
		// the same writer is reused for the second group
		bits.writeBits(out.writeRef(categoryRef, null), 7);
		bits.writeBits(out.writeRef(valueRef, null), 7);
		bits.writeBits(out.writeRef(nameRef, null), 7);
		bits.writeBits(seriesIndex != null ? seriesIndex.intValue() : 0, 4);
		bits.writePadding(7);
		out.writeBits(bits);
	}
}
