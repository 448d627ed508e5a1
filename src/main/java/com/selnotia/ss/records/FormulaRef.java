/*
 * Carries one shared formula object of the sheet, stored either as inline text or as a one-byte
 * index into the sheet's name list. The reader takes the form from the caller's inlineText flag.
 * On writing, the container derives that flag from isBeyondEnd, so a formula whose legacy index
 * exceeds the sheet's name count is spelled out as text and any other is written as its index.
 */
package com.selnotia.ss.records;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.Worksheet;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.RecordException;
import com.selnotia.util.TextBuffer;

import java.io.IOException;

public class FormulaRef {
	public FormatOptions sharedFormula;

	public FormulaRef() {
	}

	public FormulaRef(RecordReader in, boolean inlineText) throws RecordException, IOException {
		if(inlineText) {
			StringRecord record = new StringRecord(in);
			TextBuffer reader = new TextBuffer(record.text.toString());
			sharedFormula = new FormatOptions();
			EngineContext book = in.getSheet().getBook();
			FormatOptions symbols = FormatOptions.create(book.getConfig(), 0x40000001);
			// keep the raw text when it cannot be parsed
			if(!sharedFormula.parse(book, reader, null, symbols)) {
				sharedFormula.text = new TextBuffer(reader);
			}
			// The field takes the object addName returns rather than keeping the freshly parsed
			// instance.
			sharedFormula = (FormatOptions) in.getSheet().addName(sharedFormula);
		} else {
			RefIndex ref = new RefIndex(in);
			sharedFormula = (FormatOptions) in.getSheet().getName(ref.index);
		}
	}
	
	public boolean hasData() {
		return sharedFormula != null;
	}
	
	public boolean isBeyondEnd(RecordWriter out) {
		Worksheet engine = out.getSheet();
		int length = engine.getNameCount();
		// Example: with 5 names, a legacy index of 6 counts as beyond the end, while 5 does not.
		if(sharedFormula.getLegacyNewIndex() > length)
			return true;
		return false;
	}

	public void write(RecordWriter out, boolean inlineText) throws Exception {
		Worksheet engine = out.getSheet();
		FormatOptions symbols = FormatOptions.create(engine.getBook().getConfig(), 0x40000001);
		if(inlineText) {
			StringRecord record = new StringRecord();
			record.text = new TextBuffer();
			sharedFormula.format(engine.getBook(), symbols, record.text);
			record.write(out);
		} else {
			RefIndex ref = new RefIndex();
			ref.index = sharedFormula.getLegacyNewIndex();
			ref.write(out);
		}
	}
}
