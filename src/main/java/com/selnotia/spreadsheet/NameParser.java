package com.selnotia.spreadsheet;

import com.selnotia.util.CellValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.UnicodeBlocks;
import com.selnotia.util.XlsException;

/**
 * A parser of names that a formula parser asks when it meets a name it does not know itself, such
 * as the field and item names of a pivot table. Each name it binds becomes a reference it can
 * later evaluate (loadFrom) or write back as text (appendTo).
 */
public interface NameParser {

	/**
	 * Reads a name at the buffer position; false, with the position unchanged, when the text is
	 * no name this parser knows.
	 */
	boolean applyTo(CharBuffer buffer) throws XlsException;

	/**
	 * The token kind of the name read last; 0 when none.
	 */
	short getKind();

	/**
	 * The index of the reference bound last.
	 */
	int getSize();

	/**
	 * Puts the value of reference index into value.
	 */
	void loadFrom(int index, CellValue value);

	/**
	 * Appends the text of reference index.
	 */
	void appendTo(int index, UnicodeBlocks blocks, TextBuffer text);

	/**
	 * Takes the result of the formula.
	 */
	void saveTo(CellValue value);
}
