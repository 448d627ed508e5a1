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
		set.addRangeObject(range);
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
