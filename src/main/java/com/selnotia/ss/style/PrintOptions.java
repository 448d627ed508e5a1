/*
 * Holds optional row and column bounds, five cell references, two break flags and a page count,
 * packed into two 32-bit bit groups. The first group has four 4-bit bounds, the header and footer
 * references as 7-bit values, and the two break bits. The second has the top, left and right
 * references, a 4-bit page count and 7 padding bits. References pass through the reader's
 * readCellRef and the writer's writeRef.
 */
package com.selnotia.ss.style;

import com.selnotia.border.CellRef;
import com.selnotia.ss.records.BitReader;
import com.selnotia.ss.records.BitWriter;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

public class PrintOptions {
	public Integer pageCount;	
	public Boolean horizontalBreaks;
	public Boolean verticalBreaks;
	public CellRef rightRef,leftRef,topRef,footerRef,headerRef;
	
	public Integer fromCol,toCol,fromRow,toRow;

	public PrintOptions() {
	}
	
	public boolean hasData() {
		return fromRow!=null || toRow!=null || fromCol!=null || toCol!=null || 
				headerRef!=null || footerRef!=null || horizontalBreaks!=null || verticalBreaks!=null ||
				topRef!=null || leftRef!=null || rightRef!=null || pageCount!=null;
	}

	public PrintOptions(RecordReader reader) throws ReadException, IOException {
		BitReader bitReader = reader.readBits();
		fromRow = bitReader.readIntBits(4);
		toRow = bitReader.readIntBits(4);
		fromCol = bitReader.readIntBits(4);
		toCol = bitReader.readIntBits(4);
		headerRef = reader.readCellRef(bitReader.readIntBits(7));
		footerRef = reader.readCellRef(bitReader.readIntBits(7));
		horizontalBreaks = bitReader.readBit();
		verticalBreaks = bitReader.readBit();
		bitReader = reader.readBits();
		topRef = reader.readCellRef(bitReader.readIntBits(7));
		leftRef = reader.readCellRef(bitReader.readIntBits(7));
		rightRef = reader.readCellRef(bitReader.readIntBits(7));
		pageCount = bitReader.readIntBits(4);
		bitReader.skipBits(7);
	}

	public void write(RecordWriter writer) throws Exception{
		BitWriter bitWriter = new BitWriter();
		// A null bound is written as 0 and reads back as 0 unless PrintSettings sets the matching
		// check bit, which is how absence survives the round trip.
		bitWriter.writeBits(fromRow!=null?fromRow:0,4);
		bitWriter.writeBits(toRow!=null?toRow:0,4);
		bitWriter.writeBits(fromCol!=null?fromCol:0,4);
		bitWriter.writeBits(toCol!=null?toCol:0,4);
		bitWriter.writeBits(writer.writeRef(headerRef, null), 7);
		bitWriter.writeBits(writer.writeRef(footerRef, null), 7);
		bitWriter.writeNullableBit(horizontalBreaks);
		bitWriter.writeNullableBit(verticalBreaks);
		writer.writeBits(bitWriter);
		// The same BitWriter is filled again for the second group once the first has been passed
		// to the writer.
		bitWriter.writeBits(writer.writeRef(topRef, null),7);
		bitWriter.writeBits(writer.writeRef(leftRef, null),7);
		bitWriter.writeBits(writer.writeRef(rightRef, null),7);
		bitWriter.writeBits(pageCount!=null?pageCount:0, 4);
		bitWriter.writePadding(7);
		writer.writeBits(bitWriter);
	}
	
}
