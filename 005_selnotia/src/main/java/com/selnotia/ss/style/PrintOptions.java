package com.selnotia.ss.style;

import com.selnotia.formula.ArrayFormula;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

/**
 * Print options stored as two 32-bit words, with each formula's length taken from a 7-bit field.
 */
public class PrintOptions {
	public Integer pageCount;	
	public Boolean horizontalBreaks;
	public Boolean verticalBreaks;
	public ArrayFormula rightRef,leftRef,topRef,footerRef,headerRef;
	
	public Integer fromCol,toCol,fromRow,toRow;

	public PrintOptions() {
	}
	
	public boolean hasData() {
		return fromRow!=null || toRow!=null || fromCol!=null || toCol!=null || 
				headerRef!=null || footerRef!=null || horizontalBreaks!=null || verticalBreaks!=null ||
				topRef!=null || leftRef!=null || rightRef!=null || pageCount!=null;
	}

	public PrintOptions(RecordReader reader) throws ReadException, IOException {
		// First word: four 4-bit values, two 7-bit lengths and two flags, 4*4 + 7*2 + 2 = 32 bits.
		BitReader bitReader = reader.readBits32();
		fromRow = bitReader.readInt(4);
		toRow = bitReader.readInt(4);
		fromCol = bitReader.readInt(4);
		toCol = bitReader.readInt(4);
		headerRef = reader.readFormula(bitReader.readInt(7));
		footerRef = reader.readFormula(bitReader.readInt(7));
		horizontalBreaks = bitReader.readBit();
		verticalBreaks = bitReader.readBit();
		// Second word: three 7-bit lengths, a 4-bit page count and 7 spare bits, 21 + 4 + 7 = 32.
		bitReader = reader.readBits32();
		topRef = reader.readFormula(bitReader.readInt(7));
		leftRef = reader.readFormula(bitReader.readInt(7));
		rightRef = reader.readFormula(bitReader.readInt(7));
		pageCount = bitReader.readInt(4);
		bitReader.skip(7);
	}

	public void write(RecordWriter writer) throws Exception{
		BitWriter bitWriter = new BitWriter();
		// Null values are written as 0, so they read back as 0 unless PrintSettings' check flags
		// clear them.
		bitWriter.writeInt(fromRow!=null?fromRow:0,4);
		bitWriter.writeInt(toRow!=null?toRow:0,4);
		bitWriter.writeInt(fromCol!=null?fromCol:0,4);
		bitWriter.writeInt(toCol!=null?toCol:0,4);
		bitWriter.writeInt(writer.formulaLength(headerRef, null), 7);
		bitWriter.writeInt(writer.formulaLength(footerRef, null), 7);
		bitWriter.writeNullableBit(horizontalBreaks);
		bitWriter.writeNullableBit(verticalBreaks);
		writer.writeBits32(bitWriter);
		bitWriter.writeInt(writer.formulaLength(topRef, null),7);
		bitWriter.writeInt(writer.formulaLength(leftRef, null),7);
		bitWriter.writeInt(writer.formulaLength(rightRef, null),7);
		bitWriter.writeInt(pageCount!=null?pageCount:0, 4);
		bitWriter.skip(7);
		writer.writeBits32(bitWriter);
	}
	
}
