/*
 * Packs a print range into one bit word: the reading constructor takes the flags and two cell
 * references, each read with the length held in its own 7-bit field, and write lays the same
 * fields out in the same order.
 */
package com.selnotia.ss.style;

import com.selnotia.border.CellRef;
import com.selnotia.ss.records.BitReader;
import com.selnotia.ss.records.BitWriter;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

/**
 * One 32-bit word: 10 spare bits, 6-bit flags, two 7-bit formula lengths and 2 spare bits, 10 + 6
 * + 7 + 7 + 2 = 32.
 */
public class PrintRange {
	public Integer flags;
	public CellRef firstRef;
	public CellRef lastRef;
	public PrintRange() {

	}
	
	public boolean hasData(){
		return flags!=null || firstRef!=null || lastRef!=null;
	}
	public PrintRange(RecordReader reader) throws ReadException, IOException {
		BitReader bitReader = reader.readBits();
		// The leading spare bits are not kept; write refills them with padding.
		bitReader.skipBits(10);
		flags = bitReader.readIntBits(6);
		// Each formula's length comes from its 7-bit field.
		firstRef = reader.readCellRef(bitReader.readIntBits(7));
		lastRef = reader.readCellRef(bitReader.readIntBits(7));
		bitReader.skipBits(2);
	}
	
	public void write(RecordWriter writer) throws Exception {
		BitWriter bitWriter = new BitWriter();
		bitWriter.writePadding(10);
		bitWriter.writeNullableBits(flags, 6);
		// References go firstRef then lastRef, matching the order the constructor reads them.
		bitWriter.writeBits(writer.writeRef(firstRef, new CellRef(64)), 7);
		bitWriter.writeBits(writer.writeRef(lastRef, new CellRef(64)), 7);
		bitWriter.writePadding(2);
		writer.writeBits(bitWriter);
	}
}
