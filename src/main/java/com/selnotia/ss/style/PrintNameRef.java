/*
 * Resolves a print name that a record stores either as formula bytes or as a one-byte index into
 * the sheet's names, and writes it back in either form. On reading, formula text is parsed into a
 * NumberFormatter with the book's options and registered on the sheet, while an index is looked up
 * directly. isExternal picks which form write should use.
 */
package com.selnotia.ss.style;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.Worksheet;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatter;
import com.selnotia.util.ReadException;
import com.selnotia.util.TextBuffer;

import java.io.IOException;

public class PrintNameRef {
	public NumberFormatter name;

	public PrintNameRef() {
	}

	/**
	 * @param postFlag
	 *            true when the name is stored as a formula, false when it is
	 *            stored as an index
	 */
	public PrintNameRef(RecordReader reader, boolean postFlag) throws ReadException,
			IOException {
		if (postFlag) {
			NameFormula nameFormula = new NameFormula(reader);
			CharBuffer parsed = reader.getSheet().getBook().obtainBuffer();
			parsed.setText(nameFormula.formula.toString());
			
			name = new NumberFormatter();
			FormatOptions context = reader.getSheet().getBook().configFor(1073741825);
			boolean pMode = name.parseInto(
					reader.getSheet().getBook(), parsed, null, context);
			
			// keep the raw formula text when it cannot be parsed
			if(!pMode){
				parsed.rewind();
				name.formulaText = new TextBuffer(parsed.toString());
			}
			// addName returns the instance to keep, which replaces the one just parsed.
			name = reader.getSheet().addName(name);
		} else {		
			PrintIndex printIndex = new PrintIndex(reader);
			name = reader.getSheet().getName(printIndex.index);
		}

	}
	
	public boolean isPresent(){
		return name!=null;
	}
	
	public boolean isExternal(RecordWriter writer){
		Worksheet sheet = writer.getSheet();
		sheet.getBook().configFor(1073741825);
		int maxIndex = sheet.getNameCount();
		// Example: with 3 names on the sheet, a legacy index of 4 returns true and the name is
		// written as a formula; an index of 3 or less returns false and it is written as an index.
		if(name.getLegacyNewIndex()>maxIndex)
			return true;
		else			
			return false;
	}
	

	public void write(RecordWriter writer,boolean checked)
			throws Exception {
		Worksheet sheet = writer.getSheet();
		FormatOptions context = sheet
				.getBook().configFor(1073741825);
		// The flag must match the one PrintSettings puts in its second bit group, so that reading
		// picks the same form.
		if (checked) {// stored as a name formula
			NameFormula nameFormula = new NameFormula();
			nameFormula.formula = new TextBuffer();
			name.encode(sheet.getBook(), context, nameFormula.formula);
			nameFormula.write(writer);
		} else {// stored as a name index
			PrintIndex printIndex = new PrintIndex();
			printIndex.index = name.getLegacyNewIndex();
			printIndex.write(writer);
		}
	}

}
