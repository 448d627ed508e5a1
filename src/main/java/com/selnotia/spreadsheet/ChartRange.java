package com.selnotia.spreadsheet;

/**
 * The result of evaluating a formula: a value, or a reference to cells of a sheet.
 */
public interface ChartRange {

	/**
	 * Sets range to the cells that the result refers to; false when it refers to none.
	 */
	boolean fillRange(CellRange2 range);

	/**
	 * The sheet of the cells that the result refers to, or null.
	 */
	SheetImpl getSheetFilter();

	/**
	 * Whether the result is a text.
	 */
	boolean isText();

	/**
	 * Makes the result the text held in text.
	 */
	void setText(com.selnotia.util.TextBuffer text);

	/**
	 * The result read as a logical value: true when it is not zero.
	 */
	boolean getBoolean();

	/**
	 * Whether the result holds no value.
	 */
	boolean isEmpty();

	/**
	 * Makes the result the text value.
	 */
	void setString(String value);

	/**
	 * The number of rows of the cells that the result refers to.
	 */
	int getRowSpan();

	/**
	 * The number of columns of the cells that the result refers to.
	 */
	int getColSpan();

	/**
	 * Whether the result is a reference to a single cell.
	 */
	boolean isVisible();

	/**
	 * Whether the result is a reference to one area of cells.
	 */
	boolean isSelected();

	/**
	 * Whether the result is a reference to several areas of cells.
	 */
	boolean isBold();

	/**
	 * Whether the result is an array of values.
	 */
	boolean isMultiCell();

	/**
	 * Whether the result is a text that no reference or array gives: a literal that stays
	 * without a formula.
	 */
	boolean isItalic();

	/**
	 * The areas of cells that the result refers to, on their sheet.
	 */
	RangeSet getLayout();

	/**
	 * The values of an array result; null for other results.
	 */
	com.selnotia.util.CellGrid getCellGrid();

	/**
	 * The values of an array result that the chart shows; null for other results.
	 */
	com.selnotia.util.CellGrid getLegendData();

	/**
	 * The first row of the cells that the result refers to.
	 */
	int getLineCount();

	/**
	 * The first column of the cells that the result refers to.
	 */
	int getCategoryCount();

	/**
	 * The number of values a chart reads from the result: along its longer side, or its shorter
	 * side when across; visibleOnly leaves out the cells of hidden rows and columns.
	 */
	int getAxisCount(boolean visibleOnly, boolean across);

	/**
	 * The value at index among those getAxisCount counts, taken from the first line of the
	 * result; null when there is none.
	 */
	com.selnotia.util.CellValue getAxisRange(int index, boolean visibleOnly, boolean across);

	/**
	 * Whether the result has more than one line of values: more than one cell across its shorter
	 * side, the lines running along its longer side.
	 */
	boolean isIndexed(boolean visibleOnly);

	/**
	 * Fills array with one array of count values per line of the result; alongRows makes the
	 * values run along the rows, so that each row is a line, else each column is one.
	 */
	void fillArray(com.selnotia.util.MutableArray array, int count, boolean alongRows, boolean visibleOnly);

	/**
	 * Whether the value at index, as getAxisRange gives it, is not empty.
	 */
	default boolean hasValue(int index) {
		com.selnotia.util.CellValue value = getAxisRange(index, false, false);
		return value != null && !value.isEmpty();
	}

	/**
	 * Appends the text of the values of the result, separated by spaces.
	 */
	void writeTo(com.selnotia.util.TextBuffer text);

	/**
	 * Makes the result the same as other.
	 */
	void copyFrom(ChartRange other);

	/**
	 * Makes the result empty: no value and no reference.
	 */
	void clearContent();

	/**
	 * The cells that the result refers to, on their sheet; null when it refers to none.
	 */
	default StyleSource getFormat() {
		CellRange2 range = new CellRange2();
		if (!fillRange(range))
			return null;
		return new StyleSource(range, getSheetFilter());
	}

	/**
	 * Gives set the sheet and the cells that the result refers to; false, with set unchanged,
	 * when it refers to none.
	 */
	default boolean containsLayout(RangeSet set) {
		CellRange2 range = new CellRange2();
		if (!fillRange(range))
			return false;
		set.sheet = getSheetFilter();
		set.addAll(getLayout());
		return true;
	}

	/**
	 * Gives ref the sheet and the area of the cells that the result refers to; false, with ref
	 * unchanged, when it refers to none.
	 */
	default boolean toRangeRef(com.selnotia.ss.RangeRef ref) {
		CellRange2 range = new CellRange2();
		if (!fillRange(range))
			return false;
		ref.sheet = getSheetFilter();
		ref.addArea(new com.selnotia.ss.CellRange(range.getFirstRow(), range.getFirstCol(),
				range.getLastRow(), range.getLastCol()));
		return true;
	}
}
