package com.selnotia.ss.records;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.SheetEngine;
import com.selnotia.util.CharSink;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.FormatReader;
import com.selnotia.util.FormatSymbols;
import com.selnotia.util.RecordException;

import java.io.IOException;

/**
 * A shared formula, stored either inline as text or as a one-byte index resolved through the
 * engine.
 */
public class FormulaRef {
	public FormatOptions sharedFormula;

	public FormulaRef() {
	}

	/**
	 * inlineText must equal the container bit that was written alongside this record.
	 */
	public FormulaRef(RecordReader in, boolean inlineText) throws RecordException, IOException {
		if(inlineText) {
			StringRecord record = new StringRecord(in);
			FormatReader reader = in.readFormat();
			reader.append(record.text);
			sharedFormula = new FormatOptions();
			FormatSymbols symbols = in.engine().book().symbolsFor(0x40000001);
			// keep the raw text when it cannot be parsed
			if(!sharedFormula.parse(in.engine().book(), reader, null, symbols)) {
				reader.rewind();
				sharedFormula.text = new CharSink(reader.toString());
			}
			// The parsed object is replaced by the engine's interned instance.
			sharedFormula = in.engine().intern(sharedFormula);
		} else {
			RefIndex ref = new RefIndex(in);
			sharedFormula = in.engine().lookup(ref.index);
		}
	}
	
	public boolean hasData() {
		return sharedFormula != null;
	}
	
	/**
	 * True when the formula's index exceeds the book's record count. In that case the container
	 * writes the formula as text instead of as an index.
	 */
	public boolean isBeyondEnd(RecordWriter out) {
		SheetEngine engine = out.engine();
		engine.book().symbolsFor(0x40000001);
		int length = engine.book().getData().records.length;
		if(sharedFormula.getLegacyNewIndex() > length)
			return true;
		return false;
	}

	public void write(RecordWriter out, boolean inlineText) throws Exception {
		SheetEngine engine = out.engine();
		FormatSymbols symbols = engine.book().symbolsFor(0x40000001);
		if(inlineText) {
			StringRecord record = new StringRecord();
			record.text = new CharSink();
			sharedFormula.format(engine.book(), symbols, record.text);
			record.write(out);
		} else {
			RefIndex ref = new RefIndex();
			ref.index = sharedFormula.getLegacyNewIndex();
			ref.write(out);
		}
	}
}
