package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.ss.Workbook;
import com.selnotia.util.XlsException;

/**
 * A search for text over the same cell range on a span of sheets, and the cell it found. Cells
 * are visited sheet by sheet, row by row, from the top left of the range. Flag 0x1 matches case,
 * 0x2 matches the whole cell, and 0x8 looks in the entries as typed (formulas included) rather
 * than in the displayed text.
 */
public class FormatString {

	private final Workbook book;

	private final int firstSheet;

	private final int row1;

	private final int col1;

	private final int lastSheet;

	private final int row2;

	private final int col2;

	private int sheetNumber = -1;

	private int row = -1;

	private int col = -1;

	public FormatString(Workbook book, int firstSheet, int row1, int col1, int lastSheet, int row2, int col2) {
		this.book = book;
		this.firstSheet = firstSheet;
		this.row1 = row1;
		this.col1 = col1;
		this.lastSheet = lastSheet;
		this.row2 = row2;
		this.col2 = col2;
	}

	/**
	 * Finds the first cell whose text matches, and returns this search positioned on it, or null
	 * when no cell matches. With fromStart the search begins at the top left of the range,
	 * otherwise after the cell found last; with wrap it goes on from the top left once the end
	 * is passed.
	 */
	public FormatString search(String what, int flags, boolean fromStart, boolean wrap) throws XlsException {
		boolean restart = fromStart || sheetNumber < 0;
		int startSheet = restart ? firstSheet : sheetNumber;
		int startRow = restart ? row1 : row;
		int startCol = restart ? col1 : col + 1;
		if (find(what, flags, startSheet, startRow, startCol))
			return this;
		if (wrap && !restart && find(what, flags, firstSheet, row1, col1))
			return this;
		return null;
	}

	private boolean find(String what, int flags, int startSheet, int startRow, int startCol) throws XlsException {
		for (int s = startSheet; s <= lastSheet && s < book.getSheetCount(); s++) {
			Sheet sheet = book.getSheetAt(s);
			int lastRow = Math.min(row2, sheet.getLastRow());
			int lastCol = Math.min(col2, sheet.getLastCol());
			for (int r = s == startSheet ? startRow : row1; r <= lastRow; r++) {
				for (int c = r == startRow && s == startSheet ? startCol : col1; c <= lastCol; c++) {
					if (matches(cellText(sheet, r, c, flags), what, flags)) {
						sheetNumber = s;
						row = r;
						col = c;
						return true;
					}
				}
			}
		}
		return false;
	}

	private static String cellText(Sheet sheet, int row, int col, int flags) throws XlsException {
		return (flags & 0x8) != 0 ? sheet.getEntry(row, col) : sheet.getFormattedText(row, col);
	}

	private static boolean matches(String text, String what, int flags) {
		if (text == null || text.length() == 0)
			return false;
		boolean matchCase = (flags & 0x1) != 0;
		if ((flags & 0x2) != 0)
			return matchCase ? text.equals(what) : text.equalsIgnoreCase(what);
		return indexOf(text, what, 0, matchCase) >= 0;
	}

	private static int indexOf(String text, String what, int from, boolean matchCase) {
		return matchCase ? text.indexOf(what, from)
				: text.toLowerCase().indexOf(what.toLowerCase(), from);
	}

	/**
	 * Replaces what with replacement in the entry of the cell found last, every occurrence, or
	 * the whole entry when flag 0x2 is set. Returns false when no cell was found or the entry no
	 * longer matches.
	 */
	public boolean replace(String what, String replacement, int flags) throws XlsException {
		if (sheetNumber < 0 || what.length() == 0)
			return false;
		Sheet sheet = book.getSheetAt(sheetNumber);
		String entry = sheet.getEntry(row, col);
		if (!matches(entry, what, flags))
			return false;
		String result;
		if ((flags & 0x2) != 0) {
			result = replacement;
		} else {
			boolean matchCase = (flags & 0x1) != 0;
			StringBuilder buffer = new StringBuilder();
			int start = 0;
			int found;
			while ((found = indexOf(entry, what, start, matchCase)) >= 0) {
				buffer.append(entry, start, found).append(replacement);
				start = found + what.length();
			}
			result = buffer.append(entry.substring(start)).toString();
		}
		sheet.setEntry(row, col, result);
		return true;
	}

	public int getSheetNumber() {
		return sheetNumber;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}
}
