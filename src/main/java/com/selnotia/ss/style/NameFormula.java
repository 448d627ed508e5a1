package com.selnotia.ss.style;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

/*
 * A name stored as formula bytes, preceded by two skipped bytes.
 */
public class NameFormula {
	public com.selnotia.util.TextBuffer formula;
	
	public NameFormula(){
		
	}

	/*
	 * Reads a NameFormula from the reader
	 */

	public NameFormula(RecordReader reader) throws ReadException, IOException {
		// The two-byte prefix is ignored on reading.
		reader.skip(2);
		formula = new com.selnotia.border.ByteBuf();
		reader.readString((com.selnotia.border.ByteBuf) formula); // read the formula bytes

	}
	
	public void write(RecordWriter writer) throws Exception {
		// The prefix is the formula byte length plus 5; e.g. 10 bytes give 15.
		writer.writeShort((short) (formula.length() + 5));
		writer.writeByteBuf(formula);
	}

}
