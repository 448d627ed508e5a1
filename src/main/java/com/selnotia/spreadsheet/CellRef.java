package com.selnotia.spreadsheet;

import com.selnotia.Sheet;

/**
 * Static helpers that format and validate cell and area references, and an instance holds the
 * row and column of one cell. Indices are 0-based, the last row is 1048575 and the last column is
 * 16383.
 */
public class CellRef extends com.selnotia.util.DeepCopy {
	private static class NullHandler implements com.selnotia.util.DeepCopy.Handler {
	}
	static private com.selnotia.util.DeepCopy.Handler defaultHandler = new NullHandler();

	/**
	 * The row and column of the cell an instance refers to; -1 stands for none.
	 */
	public int row;
	public int col;

	public void set(int row, int col){
		this.row = row;
		this.col = col;
	}
	
	public static String toRefString( int row, int col, boolean abs){
		com.selnotia.util.TextBuffer buf = new com.selnotia.util.TextBuffer();
		appendRowColRef(row, col, abs, abs, buf);
		return buf.toString();
	}
	
	/**
	 * Writes an A1-style reference, with '$' before the column and/or row. For example, row 0, col
	 * 27, both absolute gives "$AB$1".
	 */
	public static void appendRowColRef( int row, int col, boolean absRow, boolean absCol, com.selnotia.util.TextBuffer buf){
		if ( absCol){
			buf.appendChar('$');
		}
		appendColumnLetters(col, buf);
		if (absRow){
			buf.appendChar('$');
		}
		appendRowNumber(row, buf);
	}
	
	public static void appendRowColRefPart( int row, int col, boolean absRow, boolean absCol, boolean skipRow, boolean skipCol, com.selnotia.util.TextBuffer buf){
		// Skipping both parts would write nothing, so both are written instead.
		if( skipCol && skipRow){
			skipCol=false;
			skipRow=false;
		}
		if (!skipCol){
			if ( absCol){
				buf.appendChar('$');
			}
			appendColumnLetters(col, buf);
		}
		if ( !skipRow){
			if (absRow){
				buf.appendChar('$');
			}
			appendRowNumber(row, buf);
		}
	}
	
	public static void appendCellRef( int row, int col, boolean absRow, boolean absCol, com.selnotia.util.TextBuffer buf, int fromRow, int fromCol){
		appendAreaRef(row, col, row, col, absRow, absCol, absRow, absCol, false, buf, fromRow, fromCol);
	}
	
	/**
	 * Writes an R1C1-style reference. Absolute parts use 1-based numbers, and relative parts use
	 * bracketed offsets from fromRow/fromCol. For example, firstRow 4 and fromRow 2, relative,
	 * gives "R[2]", and absolute gives "R5". A part that spans every row or every column is
	 * omitted, unless the area spans both, in which case both parts are written.
	 */
	public static void appendAreaRef( int firstRow, int firstCol, int lastRow, int lastCol, boolean absFirstRow, boolean absFirstCol, boolean absLastRow, boolean absLastCol, boolean fullRef, com.selnotia.util.TextBuffer buf, int fromRow, int fromCol){
		boolean allRows = firstRow==0 && lastRow == 1048575;
		boolean allCols = firstCol==0 && lastCol == 16383;
		
		// Skipping both parts would write nothing, so both are written instead.
		if ( allRows && allCols){
			allRows=false;
			allCols=false;
		}
		// Start cell
		if ( !allRows){
			buf.appendChar('R');	 // Row letter
			int relRow = firstRow - fromRow;
			if (absFirstRow){
				buf.appendInt(firstRow +1); // Row number
			}else{
				buf.appendText("["+ relRow +"]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if ( !allCols){
			buf.appendChar('C'); // Column letter
			int relCol = firstCol - fromCol;
			if ( absFirstCol){
				buf.appendInt( firstCol +1); // Column number
			}else{
				buf.appendText("["+ relCol +"]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		// Single row or single column cell Area
		if (  ( allCols && lastRow==firstRow) || ( allRows && lastCol==firstCol)){
			return;
		}

		// The second part of the reference, written when it is not a single cell
		if ( lastRow != firstRow || lastCol != firstCol || fullRef ){
			buf.appendChar(':'); // Area separator
			if ( !allRows){
				buf.appendChar('R');	 // Row letter
				int relRow = lastRow - fromRow;
				if (absLastRow){
					buf.appendInt(lastRow +1); // Row number
				}else{
					buf.appendText("["+ relRow +"]"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			if ( !allCols){
				buf.appendChar('C'); // column letter
				int relCol = lastCol - fromCol;
				if ( absLastCol){
					buf.appendInt(lastCol +1); // Column number
				}else{
					buf.appendText("["+ relCol +"]"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}
	
	/**
	 * A1-style version of appendAreaRef. Whole-column areas write only columns ("A:C") and
	 * whole-row areas only rows ("3:7"). An area that spans both writes full cells
	 * ("A1:XFD1048576").
	 */
	public static void appendAreaAddress( int firstRow, int firstCol, int lastRow, int lastCol, boolean absFirstRow, boolean absFirstCol, boolean absLastRow, boolean absLastCol, boolean fullRef, com.selnotia.util.TextBuffer buf){
		boolean allRows = firstRow==0 && lastRow == 1048575;
		boolean allCols = firstCol==0 && lastCol == 16383;
		
		// Start area
		appendRowColRefPart(firstRow, firstCol, absFirstRow, absFirstCol, allRows, allCols, buf);
		// A single whole row still has lastCol != firstCol, so it writes "3:3".
		if ( ( lastRow == firstRow && lastCol == firstCol &&  !fullRef )){
			return;
		}
		// The second part of the reference, written when it is not a single cell
		buf.appendChar(':'); // Area separator
		appendRowColRefPart(lastRow, lastCol, absLastRow, absLastCol, allRows, allCols, buf);
	}
	
	/**
	 * The sheet name is quoted when needsQuoting says so, for example "'My Sheet'!A1".
	 */
	public static void appendSheetArea(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol, boolean absFirstRow, boolean absFirstCol, boolean absLastRow, boolean absLastCol, boolean fullRef, com.selnotia.util.TextBuffer buf){
		String sheetName = sheet.getName();
		com.selnotia.util.UnicodeBlocks blocks = com.selnotia.util.UnicodeBlocks.getInstance(sheet.getBook().getCharset());
		boolean spaces = blocks.needsQuoting(sheetName);
		// add quotes for sheet names that need them
		if ( spaces){
			buf.appendChar('\'');
		}
		buf.appendName(blocks, sheet.getName(), spaces);
		if ( spaces){
			buf.appendChar('\'');
		}
		buf.appendChar('!');
		appendAreaAddress(firstRow, firstCol, lastRow, lastCol, absFirstRow, absFirstCol, absLastRow, absLastCol, fullRef, buf);
	}
	
	public static void appendRowNumber( int rowIndex, com.selnotia.util.TextBuffer buf){
		// Row indices are displayed 1-based, so index 0 prints as "1".
		int rowNum = rowIndex+1;
		buf.appendInt( rowNum);
	}
	
	/**
	 * Bijective base 26, with no zero digit: 0 gives "A", 25 gives "Z", 26 gives "AA", 27 gives
	 * "AB", and 16383 gives "XFD". Higher letters are inserted at start, so text already in buf
	 * stays in front.
	 */
	public static void appendColumnLetters( int colIndex, com.selnotia.util.TextBuffer buf){
		int start = buf.length; // further letters are inserted before the first one
		int ncol=colIndex;
		int codeA='A'; // the code of 'A'
		int ascii = codeA+ (ncol%26);
	    buf.appendChar((char)ascii);
	    int mc=ncol/26;
	    while (true) {
	    	// Subtracting one here is what makes "AA" follow "Z" instead of "BA".
	    	mc--;
	    	if(mc >= 0){
	    		ascii=codeA+(mc%26);
	    		buf.insertChar((char)ascii,start);
	    		mc/=26;
	    	}else{
	    		break;
	    	}
	    }
	}
	
	public static void checkColIndex(int col) throws com.selnotia.util.XlsException {	
		if (col < 0 || col > 16383) {
			throw new com.selnotia.util.XlsException("BadRC");
		}
	}
	public static void checkColRange(int first, int last) throws com.selnotia.util.XlsException {		
		if (first < 0 || last > 16383 || first > last) {
			throw new com.selnotia.util.XlsException("BadRC");
		}
	}
	public static void checkRefKind(short refType) throws com.selnotia.util.XlsException {		
		// Accepts 0..2, unlike checkRefType, which accepts 1..4.
		if (refType < 0 || refType > 2) {
			throw new com.selnotia.util.XlsException("BadRC");
		}
	}
	public static void checkOffset(int refOffset, boolean fromStart) throws com.selnotia.util.XlsException {		
		// Offsets may be -7..7 when fromStart, otherwise only 0..7.
		if (refOffset > 7 || refOffset < (fromStart ? -7 : 0)) {
			throw new com.selnotia.util.XlsException("BadRC");
		}
	}

	public static void checkRowColIndex(int row, int col) throws com.selnotia.util.XlsException {
		if (row < 0 || row > 1048575 || col < 0 || col > 16383) {
			throw new com.selnotia.util.XlsException("BadRC");
		}
	}
	public static void checkRowIndex(int row) throws com.selnotia.util.XlsException {
		if (row < 0 || row > 1048575) {
			throw new com.selnotia.util.XlsException("BadRC");
		}
	}

	public static void checkAreaBounds(
			int firstRow, int firstCol, int lastRow, int lastCol) throws com.selnotia.util.XlsException {
		// Also rejects inverted areas where first is past last.
		if (firstRow < 0 || lastRow > 1048575 || firstCol < 0 || lastCol > 16383 || firstRow > lastRow || firstCol > lastCol) {
			throw new com.selnotia.util.XlsException("BadRC");
		}
	}
	public static void checkRowRange(int first, int last) throws com.selnotia.util.XlsException {		
		if (first < 0 || last > 1048575 || first > last) {
			throw new com.selnotia.util.XlsException("BadRC");
		}
	}
	public static void checkRefType(short refType) throws com.selnotia.util.XlsException {		
		if (refType < 1 || refType > 4) {
			throw new com.selnotia.util.XlsException("BadRC");
		}
	}

	public static boolean objectsEqual(Object first, Object second) {
		// Two nulls count as equal, and null never equals a non-null.
		return first != null ? second != null && first.equals(second) : second == null;
	}

	public static int hashOf(Object obj) {
		// null hashes to 0, matching objectsEqual.
		return obj != null ? obj.hashCode() : 0;
	}

	public static String toStringOrNull(Object obj) {
		return obj != null ? obj.toString() : null;
	}
}
