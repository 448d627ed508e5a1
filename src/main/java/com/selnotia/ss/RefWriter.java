package com.selnotia.ss;

import com.selnotia.util.BadRefException;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharBlockTable;
import com.selnotia.util.RangeSpec;
import com.selnotia.util.TextBuffer;

/**
 * Writer for references and their values.
 */

public interface RefWriter
{

	/**
	 * Determines if writer accepts a given range.
	 * 
	 * @param rs
	 *            the range to check.
	 * @return <code>true</code> if the range is accepted.
	 * @throws BadRefException
	 *             if the range is invalid.
	 */
	public boolean accepts(RangeSpec rs) throws BadRefException;

	public short type();

	public int count();

	public void set(int index, CellValue value);

	/**
	 * Writes the entry at <code>row</code> into <code>buf</code>.
	 */
	public void writeTo(int row, CharBlockTable cbt, TextBuffer buf);

	public void add(CellValue value);
}
