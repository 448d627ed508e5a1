/*
 * Static helpers, inherited from RefUtil and added here, that write cell references as text: A1
 * style with '$' on absolute parts, R1C1 style relative to a target cell, and sheet-qualified
 * ranges with the sheet name quoted when needed. Range writers drop the row or column part when a
 * range spans every row or column. Validators throw BadRefException for out-of-range rows,
 * columns, blocks and small codes. A few null-tolerant equals, hash and toString helpers and a
 * Formula array copier complete the class.
 */
package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.util.BadRefException;
import com.selnotia.util.RefUtil;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.UnicodeBlocks;

/**
 * Static helpers for writing cell references as text and for validating
 * reference values.
 */
public class RefFormat extends RefUtil
{

	static private class NoOpListener implements Listener
	{
	}

	static private Listener listener = new NoOpListener();

	/**
	 * Format a row/col reference in A1 style, absolute when <code>abs</code>
	 * is true.  Does NOT add worksheet qualifier.
	 */
	public static String format(int row, int col, boolean abs)
	{
		TextBuffer buf = new TextBuffer();
		appendCell(row, col, abs, abs, buf);
		return buf.toString();
	}

	/**
	 * Append a (possible) absolute row/col reference.  Does NOT add 
	 * worksheet qualifier
	 */
	public static void appendCell(int row, int col, boolean rowAbs, boolean colAbs,
			TextBuffer buf)
	{

		// Each '$' goes just before its own part, so row-only absolute gives "C$3".
		if (colAbs)
			buf.append('$');
		appendColumnLetters(col, buf);
		if (rowAbs)
			buf.append('$');
		appendRowNumber(row, buf);
	}

	/**
	 * isWholeCol suppresses the column letters and isWholeRow suppresses the row number. A range
	 * across all columns therefore prints only rows, such as "1:3".
	 */
	public static void appendCellParts(int row, int col, boolean rowAbs, 	boolean colAbs,
			boolean isWholeRow, boolean isWholeCol, TextBuffer buf)
	{
		if (!isWholeCol)
		{
			if (colAbs)
				buf.append('$');
			appendColumnLetters(col, buf);
		}
		if (!isWholeRow)
		{
			if (rowAbs)
				buf.append('$');
			appendRowNumber(row, buf);
		}
	}

	/**
	 * append Rnnn,Cnnn-type names for row and column
	 */
	public static void appendRelative(int row, int col, boolean rowAbs, boolean colAbs, TextBuffer buf, int tRow, int tCol)
	{
		// A single cell with forceRange false never gets the ':' part.
		appendArea(row, col, row, col, rowAbs, colAbs, rowAbs, colAbs, false, buf, tRow, tCol);
	}

	/**
	 * append area at Rnnn, Cnnn naming convention
	 */
	public static void appendArea(int row1, int col1, int row2, int col2, boolean rowAbs1, boolean colAbs1, boolean rowAbs2, boolean colAbs2,
			boolean forceRange, TextBuffer buf, int tRow, int tCol)
	{

		// Two end values are accepted for each axis as a full span, either 1048575 or 1073741823
		// for rows and either 16383 or 32767 for columns.
		boolean isWholeRow = (row1 == 0) && (row2 == 1048575 || row2 == 1073741823);
		boolean isWholeCol = (col1 == 0) && (col2 == 16383 || col2 == 32767);
		int rowreletive = 0, colreletive = 0;
		if (!isWholeRow)
		{
			buf.append('R');
			// A relative part prints the offset from the target in brackets, and an absolute part
			// prints the 1-based index. Example: cell (5,3) against target (2,2), both relative,
			// gives "R[3]C[1]"; with row absolute it gives "R6C[1]".
			rowreletive = row1 - tRow;
			if (rowAbs1)
				buf.append(row1 + 1);
			else
				buf.append("[" + rowreletive + "]");
		}
		if (!isWholeCol)
		{
			buf.append('C');
			colreletive = col1 - tCol;
			if (colAbs1)
				buf.append(col1 + 1);
			else
				buf.append("[" + colreletive + "]");
		}
		// A span across all columns covering one row stops after the first part, such as "R[0]"
		// for row 4 against target row 4.
		if ((isWholeCol && row2 == row1) || (isWholeRow && col2 == col1))
			return;
		if ((row2 != row1) || (col2 != col1) || forceRange)
		{
			buf.append(':');
			if (!isWholeRow)
			{
				buf.append('R');
				rowreletive = row2 - tRow;
				if (rowAbs2)
					buf.append(row2 + 1);
				else
					buf.append("[" + rowreletive + "]");
			}
			if (!isWholeCol)
			{
				buf.append('C');
				colreletive = col2 - tCol;
				if (colAbs2)
					buf.append(col2 + 1);
				else
					buf.append("[" + colreletive + "]");
			}
		}
	}

	/**
	 * Append a range in A1 style.  Does not add worksheet qualifier.
	 */
	public static void appendRange(int row1, int col1, int row2, int col2,
			boolean rowAbs1, boolean colAbs1, boolean rowAbs2, boolean colAbs2,
			boolean forceRange, TextBuffer buf)
	{

		// Unlike appendArea, only the larger end values 1073741823 and 32767 count as full spans
		// here. Example: (0,0,2,1) with no absolute flags gives "A1:B3".
		boolean isWholeRow = (row1 == 0) && (row2 == 1073741823);
		boolean isWholeCol = (col1 == 0) && (col2 == 32767);
		appendCellParts(row1, col1, rowAbs1, colAbs1, isWholeRow, isWholeCol, buf);
		if ((row2 != row1) || (col2 != col1) || forceRange)
		{
			buf.append(':');
			appendCellParts(row2, col2, rowAbs2, colAbs2, isWholeRow, isWholeCol, buf);
		}
	}

	/**
	 * Appends the range on the sheet of the workbook that the sheet node stands for.
	 */
	public static void appendSheetRange(SheetContext sheet, int row1, int col1, int row2, int col2,
			boolean rowAbs1, boolean colAbs1, boolean rowAbs2, boolean colAbs2,
			boolean forceRange, TextBuffer buf)
	{
		appendSheetRange((Sheet) sheet.getDocumentSheet(), row1, col1, row2, col2, rowAbs1, colAbs1, rowAbs2,
				colAbs2, forceRange, buf);
	}

	public static void appendSheetRange(Sheet sheet, int row1, int col1, int row2, int col2,
			boolean rowAbs1, boolean colAbs1, boolean rowAbs2, boolean colAbs2,
			boolean forceRange, TextBuffer buf)
	{

		// Quoting is decided for the workbook's charset. The name is wrapped in single quotes when
		// needed, then '!' and the A1 range follow.
		String sname = sheet.getName();
		UnicodeBlocks cbt = UnicodeBlocks.getInstance(sheet.getBook().getCharset());
		boolean isSpecial = cbt.needsQuoting(sname);
		if (isSpecial)
			buf.append('\'');

		buf.appendName(cbt, sheet.getName(), isSpecial);
		if (isSpecial)
			buf.append('\'');

		buf.append('!');
		appendRange(row1, col1, row2, col2, rowAbs1, colAbs1, rowAbs2, colAbs2,
				forceRange, buf);
	}
	
	/**
	 * Append the 1-based row number.  Does NOT add worksheet qualifier
	 */
	public static void appendRowNumber(int row, TextBuffer buf)
	{
		buf.append(row + 1);
	}

	/**
	 * Append the letter representation of a column number
	 */
	public static void appendColumnLetters(int col, TextBuffer buf)
	{

		//			Char zero
		// A		65			0
		// B		66			1
		// C		67			2
		// Z		90			25
		// AA		65,65			26,0
		// AB		65,66			26,1

		int lastCol = buf.length;
		// Bijective base 26: the last letter is appended first, and each earlier letter is
		// inserted at lastCol, ahead of the previous one. Col 27 appends 'B', then 27/26-1 = 0
		// inserts 'A', giving "AB". Col 701 gives 'Z', then 25 inserts 'Z', then -1 stops, giving
		// "ZZ".
		buf.append((char) ('A' + col % 26));

		while ((col = col / 26 - 1) >= 0)
			buf.insertChar((char) ('A' + col % 26), lastCol);
	}

	//
	// Validation routines.  Each throws BadRefException when a value is out
	// of range.
	//

	public static void checkRow(int row) throws BadRefException
	{
		// Rows are limited to 32767 here, while checkCell, checkMaxRow and checkBlock allow rows
		// up to 1073741823.
		if (row < 0 || row > 32767)
			throw new BadRefException("BadRC");
	}

	public static void checkRowRange(int row1, int row2) throws BadRefException
	{
		// The ordering test also rejects swapped bounds, so (5,3) throws even though both values
		// are in range.
		if (row1 < 0 || row2 > 32767 || row1 > row2)
			throw new BadRefException("BadRC");
	}

	public static void checkType(short type) throws BadRefException
	{
		if (type < 0 || type > 2)
			throw new BadRefException("BadRC");
	}

	public static void checkOffset(int offset, boolean required)
			throws BadRefException
	{
		// required widens the accepted range from 0..7 to -7..7.
		int lowerRange = required ? -7 : 0;

		if (offset < lowerRange || offset > 7)
			throw new BadRefException("BadRC");
	}

	public static void checkCell(int row, int col) throws BadRefException
	{
		if (row < 0 || row > 1073741823 ||
				col < 0 || col > 32767)
			throw new BadRefException("BadRC");
	}
	
	public static void checkMaxRow(int row) throws BadRefException
	{
		if (row < 0 || row > 1073741823)
			throw new BadRefException("BadRC");
	}

	public static void checkBlock(int row1, int col1, int row2, int col2)
			throws BadRefException
	{
		// Only the outer bounds are tested directly; the ordering tests then cover row2 below 0
		// and row1 above the maximum.
		if (row1 < 0 || row2 > 1073741823 ||
				col1 < 0 || col2 > 32767 ||
				row1 > row2 || col1 > col2)
			throw new BadRefException("BadRC");
	}

	public static void checkSpan(int col1, int col2) throws BadRefException
	{
		if (col1 < 0 || col2 > 32767 || col1 > col2)
			throw new BadRefException("BadRC");
	}

	public static void checkKind(short type) throws BadRefException
	{
		if (type < 1 || type > 4)
			throw new BadRefException("BadRC");
	}

	public static boolean equal(Object o1, Object o2)
	{
		// Two nulls compare equal; null against a non-null is false.
		return (o1 != null) ? (o2 != null) && o1.equals(o2) : (o2 == null);
	}

	public static int hashOf(Object o)
	{
		return (o != null) ? o.hashCode() : 0;
	}

	public static String toStr(Object o)
	{
		return (o != null) ? o.toString() : null;
	}

	/**
	 * A copy of the array whose values are new values holding the same numbers; null gives null.
	 */
	public static com.selnotia.format.Formula[] cloneAll(com.selnotia.format.Formula[] values)
	{
		if (values == null)
			return null;
		com.selnotia.format.Formula[] copy = new com.selnotia.format.Formula[values.length];
		for (int i = 0; i < values.length; i++)
			copy[i] = values[i] != null ? new com.selnotia.format.Formula(values[i].getValue()) : null;
		return copy;
	}

}
