package com.selnotia.ss.style;

import com.selnotia.formula.ArrayFormula;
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
	public ArrayFormula firstRef;
	public ArrayFormula lastRef;
	public PrintRange() {

	}
	
	public boolean hasData(){
		return flags!=null || firstRef!=null || lastRef!=null;
	}
	public PrintRange(RecordReader reader) throws ReadException, IOException {
		BitReader bitReader = reader.readBits32();
		bitReader.skip(10);
		flags = bitReader.readInt(6);
		// Each formula's length comes from its 7-bit field.
		firstRef = reader.readFormula(bitReader.readInt(7));
		lastRef = reader.readFormula(bitReader.readInt(7));
		bitReader.skip(2);
	}
	
	public void write(RecordWriter writer) throws Exception {
		BitWriter bitWriter = new BitWriter();
		bitWriter.skip(10);
		bitWriter.writeNullableInt(flags, 6);
		bitWriter.writeInt(writer.formulaLength(firstRef, new ArrayFormula(64)), 7);
		bitWriter.writeInt(writer.formulaLength(lastRef, new ArrayFormula(64)), 7);
		bitWriter.skip(2);
		writer.writeBits32(bitWriter);
	}
}
