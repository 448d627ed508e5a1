package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.util.BaseUtil;
import com.selnotia.util.CharRangeSet;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SheetException;

/**
 * The Class ReferenceFormatter contains static methods for generating
 * A1 and R1C1 style addresses, and for validating reference values.
 *
 */
public class ReferenceFormatter extends BaseUtil {
	private static class NullListener implements BaseUtil.Listener {
		
	}
	
    private static BaseUtil.Listener NO_OP_LISTENER = new NullListener();

	/**
     * Formats a single cell reference to a canonical address. When the
     * <code>absolute</code> parameter is set true, the row and column parts
     * of the generated address always contain absolute anchors.
     *
	 * @param row the row component of the cell address.
	 * @param column the column component of the cell address.
	 * @param absolute true if the reference is absolute.
	 * @return the resulting cell reference address.
     */
    public static String formatRange(int row, int column, boolean absolute) {
		// Example: row 0 and column 2 give "$C$1" when absolute and "C1" otherwise.
		MutableCharBuffer buffer = new MutableCharBuffer();
		appendRange(row, column, absolute, absolute, buffer);
        return buffer.toString();
    }

	/**
	 * Appends a single cell reference to the provided buffer.
	 *
	 * @param row the row component of the cell address.
	 * @param column the column component of the cell address.
	 * @param rowAbsolute true if the row reference is absolute.
	 * @param colAbsolute true if the column reference is absolute.
	 * @param buffer the buffer to populate with the cell reference address.
	 */
	public static void appendRange(int row, int column, boolean rowAbsolute,
                                   boolean colAbsolute,
                                   MutableCharBuffer buffer) {
		// The column part comes before the row part, each with its own '$'.
		if (colAbsolute) {
			buffer.appendChar('$');
		}
		appendColumnLetters(column, buffer);
		if (rowAbsolute) {
			buffer.appendChar('$');
		}
		appendRowNumber(row, buffer);
	}

    /**
	 * Appends a single cell reference to the provided buffer, leaving out
	 * the row or column part when requested.
	 *
	 * @param row the row component of the cell address.
	 * @param column the column component of the cell address.
	 * @param rowAbsolute true if the row reference is absolute.
	 * @param colAbsolute true if the column reference is absolute.
     * @param hideRow indicates that the row reference is missing.
     * @param hideColumn indicates that the column reference is missing.
	 * @param buffer the buffer to populate with the cell reference address.
	 */
	public static void appendRangeFlags(int row, int column,
										boolean rowAbsolute,
										boolean colAbsolute,
										boolean hideRow, boolean hideColumn,
										MutableCharBuffer buffer) {
		// Hidden parts are skipped along with their '$', so whole rows or columns print as "3" or
		// "C".
		if (!hideColumn) {
			if (colAbsolute) {
				buffer.appendChar('$');
			}
			appendColumnLetters(column, buffer);
		}
		if (!hideRow) {
			if (rowAbsolute) {
				buffer.appendChar('$');
			}
			appendRowNumber(row, buffer);
		}
	}

	/**
	 * Appends a single cell reference to the provided buffer in R1C1
     * format, using the specified index position as the origin.
	 *
	 * @param row the row component of the cell address.
	 * @param column the column component of the cell address.
	 * @param rowAbsolute true if the row reference is absolute.
	 * @param colAbsolute true if the column reference is absolute.
	 * @param buffer the buffer to populate with the cell reference address.
	 * @param xOrigin the origin in the rows that represents "R".
	 * @param yOrigin the origin in the columns that represents "C".
	 */
	public static void appendRangeRelative(int row, int column,
                                           boolean rowAbsolute, boolean colAbsolute,
                                           MutableCharBuffer buffer,
                                           int xOrigin, int yOrigin) {
		// A single cell with forceArea false, so no second part is written.
		appendAreaRelative(row, column, row, column, rowAbsolute, colAbsolute, rowAbsolute, colAbsolute, false, buffer, xOrigin, yOrigin);
	}

    /**
	 * Appends a cell range reference to the provided buffer in R1C1
     * format, using the specified index position as the origin.
	 *
	 * @param rowStart the origin row in the cell area.
	 * @param columnStart the origin column in the cell area.
	 * @param rowEnd the final row in the cell area.
	 * @param columnEnd the final column in the cell area.
	 * @param rowAbsolute1 the origin row absolute flag.
	 * @param colAbsolute1 the origin column absolute flag.
	 * @param rowAbsolute2 the final row absolute flag.
	 * @param colAbsolute2 the final column absolute flag.
     * @param forceArea true if ranges with one cell span should be treated as areas.
	 * @param buffer the buffer to populate with the cell reference address.
	 * @param xOrigin the origin in the rows that represents "R".
	 * @param yOrigin the origin in the columns that represents "C".
	 */
	public static void appendAreaRelative(int rowStart,
									   int columnStart,
									   int rowEnd,
									   int columnEnd,
									   boolean rowAbsolute1,
									   boolean colAbsolute1,
									   boolean rowAbsolute2,
									   boolean colAbsolute2,
									   boolean forceArea,
									   MutableCharBuffer buffer,
									   int xOrigin, int yOrigin) {
		// Row ends 1048575 and 1073741823 both count as whole columns here, and column ends 16383
		// and 32767 both count as whole rows. appendArea accepts only the larger limits.
		boolean hideRows = (rowStart == 0) && ((rowEnd == 1048575) || (rowEnd == 1073741823));
		boolean hideColumns = (columnStart == 0) && ((columnEnd == 16383) || (columnEnd == 32767));
		if (!hideRows) {
			buffer.appendChar('R');
			// Relative parts print the offset from the origin in brackets; absolute parts print
			// the 1-based index. Example: rowStart 4 with xOrigin 2 gives R[2], or R5 when
			// absolute.
			int i = rowStart - xOrigin;
			if (rowAbsolute1) {
				buffer.appendInt(rowStart + 1);
			} else {
				buffer.appendString("[" + i + "]");
			}
		}
		if (!hideColumns) {
			buffer.appendChar('C');
			int j = columnStart - yOrigin;
			if (colAbsolute1) {
				buffer.appendInt(columnStart + 1);
			} else {
				buffer.appendString("[" + j + "]");
			}
		}
		// A single whole row or column prints one part only. Example: column 2 over all rows,
		// absolute, gives "C3".
		boolean singleLine = (hideColumns && rowEnd == rowStart) ||
			(hideRows && columnEnd == columnStart);
		if (!singleLine && (rowEnd != rowStart || columnEnd != columnStart || forceArea)) {
			buffer.appendChar(':');
			if (!hideRows) {
				buffer.appendChar('R');
				int i = rowEnd - xOrigin;
				if (rowAbsolute2) {
					buffer.appendInt(rowEnd + 1);
				} else {
					buffer.appendString("[" + i + "]");
				}
			}
			if (!hideColumns) {
				buffer.appendChar('C');
				int j = columnEnd - yOrigin;
				if (colAbsolute2) {
					buffer.appendInt(columnEnd + 1);
				} else {
					buffer.appendString("[" + j + "]");
				}
			}
		}
	}

    /**
	 * Appends a cell range reference to the provided buffer in A1 format.
	 *
	 * @param rowStart the origin row in the cell area.
	 * @param columnStart the origin column in the cell area.
	 * @param rowEnd the final row in the cell area.
	 * @param columnEnd the final column in the cell area.
	 * @param rowAbsolute1 the origin row absolute flag.
	 * @param colAbsolute1 the origin column absolute flag.
	 * @param rowAbsolute2 the final row absolute flag.
	 * @param colAbsolute2 the final column absolute flag.
     * @param forceArea true if ranges with one cell span should be treated as areas.
	 * @param buffer the buffer to populate with the cell reference address.
	 */
	public static void appendArea(int rowStart, int columnStart,
			int rowEnd, int columnEnd, boolean rowAbsolute1,
			boolean colAbsolute1, boolean rowAbsolute2,
			boolean colAbsolute2, boolean forceArea,
			MutableCharBuffer buffer) {
		// check for full-range references
		boolean hideRows = rowStart == 0 && rowEnd == 1073741823;
		// Example: rows 0..1073741823 of column 2, relative, give "C:C". Both parts are written
		// because rowEnd differs from rowStart.
		boolean hideColumns = columnStart == 0 && columnEnd == 32767;
		appendRangeFlags(rowStart, columnStart, rowAbsolute1, colAbsolute1, hideRows, hideColumns, buffer);
		// append the second range when required
		if (rowEnd != rowStart || columnEnd != columnStart || forceArea) {
			buffer.appendChar(':');
			appendRangeFlags(rowEnd, columnEnd, rowAbsolute2, colAbsolute2, hideRows, hideColumns, buffer);
		}
	}

	/**
     * Appends a reference to a cell area on a supplied sheet, prefixed with
     * the sheet name.
     *
	 * @param sheet the sheet that the cell is positioned on.
	 * @param rowStart the origin row in the cell area.
	 * @param columnStart the origin column in the cell area.
	 * @param rowEnd the final row in the cell area.
	 * @param columnEnd the final column in the cell area.
	 * @param rowAbsolute1 the origin row absolute flag.
	 * @param colAbsolute1 the origin column absolute flag.
	 * @param rowAbsolute2 the final row absolute flag.
	 * @param colAbsolute2 the final column absolute flag.
	 * @param forceArea forces return of cell area references instead of
     * single cell references wherever necessary.
	 * @param buffer the buffer to populate with the cell reference address.
	 *
	*/
	public static void appendSheetArea(Sheet sheet, int rowStart, int columnStart, int rowEnd, int columnEnd, boolean rowAbsolute1,
                                       boolean colAbsolute1, boolean rowAbsolute2, boolean colAbsolute2,
                                       boolean forceArea, MutableCharBuffer buffer) {
		// check if we have to quote the string
		String sheetName = sheet.getName();
		// Quoting follows the book's name syntax, and the same set escapes characters inside the
		// quotes.
		CharRangeSet charSet = CharRangeSet.getInstance(sheet.getBook().getNameSyntax());
        boolean needsQuoting = charSet.needsQuoting(sheetName);
		if (needsQuoting) {
			buffer.appendChar('\'');
		}
		buffer.appendEscaped(charSet, sheet.getName(), needsQuoting);
		if (needsQuoting) {
			buffer.appendChar('\'');
		}
		// append the sheet separator and the range text
		buffer.appendChar('!');
		appendArea(rowStart, columnStart, rowEnd, columnEnd, rowAbsolute1, colAbsolute1, rowAbsolute2, colAbsolute2, forceArea, buffer);
	}

	/**
	 * Appends a reference to a cell area on a sheet of the workbook model, prefixed with the sheet
	 * name as {@link #appendSheetArea(Sheet, int, int, int, int, boolean, boolean, boolean, boolean,
	 * boolean, MutableCharBuffer)} writes it.
	 */
	public static void appendSheetArea(SheetDrawing sheet, int rowStart, int columnStart, int rowEnd, int columnEnd,
			boolean rowAbsolute1, boolean colAbsolute1, boolean rowAbsolute2, boolean colAbsolute2,
			boolean forceArea, MutableCharBuffer buffer) {
		String sheetName = sheet.getName();
		CharRangeSet charSet = CharRangeSet.getInstance(sheet.getOwner());
		boolean needsQuoting = charSet.needsQuoting(sheetName);
		if (needsQuoting) {
			buffer.appendChar('\'');
		}
		buffer.appendEscaped(charSet, sheetName, needsQuoting);
		if (needsQuoting) {
			buffer.appendChar('\'');
		}
		buffer.appendChar('!');
		appendArea(rowStart, columnStart, rowEnd, columnEnd, rowAbsolute1, colAbsolute1, rowAbsolute2, colAbsolute2, forceArea, buffer);
	}

	/**
	 * Appends the row number portion of an address, of which is always in
     * a form whereby the row number is base 1.
	 */
	public static void appendRowNumber(int rowIndex, MutableCharBuffer buffer) {
		// Example: index 0 prints 1.
		buffer.appendInt(rowIndex + 1);
	}

	/**
	 * Appends the column lettering portion of an address, of which is always in
     * a form whereby the column number is base 0, 0 = A, 1 = B, ..., 25 = Z.
	 */
	public static void appendColumnLetters(int columnIndex, MutableCharBuffer buffer) {
		// Base 26 with no zero digit, where each step takes letter / 26 - 1. Example: 0 gives A,
		// 25 gives Z, 26 gives AA, 27 gives AB.
		int letter = columnIndex;
		//write the letters in reverse
		int startPos = buffer.count;
		buffer.appendChar((char) (65 + letter % 26));
		while ((letter = letter / 26 - 1) >= 0) {
			// Each higher letter is inserted at startPos, in front of the letters already written
			// for this column.
			buffer.insertChar((char) (65 + letter % 26), startPos);
		}
	}

	/**
     * Checks that an index lies between 0 and 32767.
     *
     * @param index the index to validate.
	 */
	public static void checkRowIndex(int index) throws SheetException {
		// Accepts 0..32767 inclusive, a lower limit than checkRowLimit.
		if (index < 0 || index > 32767) {
			throw new SheetException("BadRC");
		}
	}

	/**
     * Checks the validity of range descriptor indices.
     *
     * @param startRow the initial index to validate
     * @param endRow the final index to validate
	 */
	public static void checkRowRange(int startRow, int endRow) throws SheetException {
		// startRow <= endRow together with startRow >= 0 also keeps endRow non-negative.
		if (startRow < 0 || endRow > 32767 || startRow > endRow) {
			throw new SheetException("BadRC");
		}
	}

	/**
     * Checks the validity of a reference type value.
     *
     * @param refType the reference type value.
	 */
	public static void checkRefType(short refType) throws SheetException {
		// Only 0, 1 and 2 are accepted.
		if (refType < 0 || refType > 2) {
			throw new SheetException("BadRC");
		}
	}

	/**
     * Checks the validity of a relative offset value.
     *
     * @param offset the relative offset value to validate.
     * @param minError true if negative values down to -7 are allowed.
	 */
	public static void checkRelativeOffset(int offset, boolean minError) throws SheetException {
		// Example: -3 passes only when minError is true, and 8 always fails.
		if ((offset > 7) || (offset < (minError ? -7 :  0))) {
			throw new SheetException("BadRC");
		}
	}

	/**
     * Checks the validity of a row and column index pair.
     *
     * @param rowIndex the row index to validate.
     * @param columnIndex the column index to validate.
	 */
	public static void checkRowColRange(int rowIndex, int columnIndex) throws SheetException {
		// Rows up to 1073741823 and columns up to 32767, both inclusive.
		if ((rowIndex < 0) || (1073741823 < rowIndex) ||
			(columnIndex < 0) || (32767 < columnIndex)) {
			throw new SheetException("BadRC");
		}
	}

	/**
     * Checks the validity of a row index limit.
     *
     * @param rowIndex the row index to validate.
	 */
	public static void checkRowLimit(int rowIndex) throws SheetException {
		if ((rowIndex < 0) || (1073741823 < rowIndex)) {
			throw new SheetException("BadRC");
		}
	}

	/**
     * Checks the validity of a cell range definition.
     *
     * @param startRow the origin row index.
     * @param startColumn the origin column index.
     * @param endRow the destination row index.
     * @param endColumn the destination column index.
	 */
	public static void checkAreaBounds(int startRow, int startColumn,
			int endRow, int endColumn) throws SheetException {
		// Only the outer ends are bounded; the ordering checks keep the inner ends in range.
		if ((startRow < 0) || (1073741823 < endRow) ||
			(startColumn < 0) || (32767 < endColumn) ||
			(startRow > endRow) ||
			(startColumn > endColumn)) {
			throw new SheetException("BadRC");
		}
	}

	/**
     * Checks the validity of a row index range.
     *
     * @param minRow the minimum row index to validate.
     * @param maxRow the maximum row index to validate.
	 */
	public static void checkRowSpan(int minRow, int maxRow) throws SheetException {
		if ((minRow < 0) || (1073741823 < maxRow) ||
			(minRow > maxRow)) {
			throw new SheetException("BadRC");
		}
	}

	/**
	 * Checks validity of an enumeration level.
     *
     * @param level the level of the enumeration to validate.
	 */
	public static void checkEnumLevel(short level) throws SheetException {
		// Levels 1 to 4 inclusive.
		if ((level < 1) || (level > 4)) {
			throw new SheetException("BadRC");
		}
	}
    
	/**
	 * Checks the equality of two values, treating <code>null</code>
	 * instances as equivalent values.
     *
     * @param object1 the first object to check for equality.
     * @param object2 the second object to check for equality.
     *
     * @return the <code>true</code> if the two objects are equal.
	 */
	/**
	 * The copy of a shared object within the copy operation; null for null.
	 */
	public static SharedConst copyRef(SharedConst value, CopyInfo copyInfo) {
		return value == null ? null : value.copyShared(copyInfo);
	}

	public static SharedConst copyShared(SharedConst value, CopyInfo copyInfo) {
		return copyRef(value, copyInfo);
	}

	/**
	 * The object that stands for the value within the copy operation: the shared copy of a
	 * shared object, the value itself otherwise.
	 */
	public static Object copyOf(Object value, CopyInfo copyInfo) {
		return value instanceof SharedConst ? ((SharedConst) value).copyShared(copyInfo) : value;
	}

	public static boolean equalsNullSafe(Object object1, Object object2) {
		// Two nulls are equal, and a null never equals a non-null.
		return object1 != null ? object2 != null && object1.equals(object2) : object2 == null;
	}

	/**
	 * Calculate a hash code for an object taking into account <code>null</code>  values.
     *
     * @param object the object to calculate a hash code for.
     *
     * @return the hash code of the object, or <code>0</code> if the object is <code>null</code>.
	 */
	public static int hashCodeNullSafe(Object object) {
		return object != null ? object.hashCode() : 0;
	}

	/**
	 * Creates a string representation of an object taking into account <code>null</code> values.
     *
     * @param object the object to display.
     *
     * @return the string representation, or <code>null</code> if the object is also <code>null</code>.
	 */
	public static String toStringNullSafe(Object object) {
		return object != null ? object.toString() : null;
	}
}
