package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextBuffer;

/**
 * Helpers of the sheet view layer: the edges of a cell's borders, as a format pool keys them, and
 * the copies of referenced values while a sheet item is copied.
 */
public final class CopyUtil {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOP = 2;
	public static final int BOTTOM = 3;
	public static final int DIAGONAL = 4;
	public static final int DIAGONAL_DOWN = 5;
	public static final int DIAGONAL_UP = 6;
	public static final int OUTLINE = 7;

	/** The number of border edges a format pool keeps. */
	static final int EDGE_COUNT = 8;

	private CopyUtil() {
	}

	/**
	 * The copy of a shared value that belongs to the copy operation; null stays null.
	 */
	public static Const copyShared(SharedConst value, CopyInfo copyInfo) {
		return com.selnotia.util.CopyUtil.copyShared(value, copyInfo);
	}

	/**
	 * A copy of value for the copy operation: shared values are copied once per operation, others
	 * are cloned. Null stays null.
	 */
	public static Const duplicate(Const value, CopyInfo copyInfo) {
		return com.selnotia.util.CopyUtil.copyOf(value, copyInfo);
	}

	/**
	 * Appends to out the caption of the view: the A1 address of the first cell selected in host,
	 * with absolute row and column as asked. Nothing is appended while nothing is selected.
	 */
	public static void formatCaption(SheetModel host, Sheet sheet, boolean absoluteRow, boolean absoluteCol, TextBuffer out) {
		Range selection = host.getSelection();
		if (selection == null)
			return;
		int row = selection.getFirstRow();
		int col = selection.getFirstCol();
		com.selnotia.spreadsheet.CellRef.appendAreaAddress(row, col, row, col, absoluteRow, absoluteCol, absoluteRow, absoluteCol, false, out);
	}
}
