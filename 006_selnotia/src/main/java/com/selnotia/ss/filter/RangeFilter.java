package com.selnotia.ss.filter;

import com.selnotia.ss.AreaRef;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.DataException;
import com.selnotia.ss.SheetContext2;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.NoValueException;

/**
 * Filter over a range that hides the rows not in the matching set.
 */
public class RangeFilter extends FilterBase
{
	private boolean useCells;

	public FilterState createState(boolean negated, boolean caseSensitive)
	{
		FilterState state = obtainState();
		state.setRanges(this, getRange(), getCriteriaRange(), getRange(),
				negated, caseSensitive);
		return state;
	}

	protected void validate(FilterState value) throws DataException
	{
		// Filtered is set before the check, so it stays set when the check throws.
		setFiltered(true);
		AreaRef f1 = value.getFirstRange();
		AreaRef f2 = value.getSecondRange();

		FormatEnv setting;
		if ((f1.sheet == null) || (f2.sheet == null) || ((setting = f1.sheet.book.getFormatEnv()) == null)
				|| (setting != f2.sheet.book.getFormatEnv()))
		{
			throw new DataException(DataException.BAD_REFERENCE);
		}
	}

	/**
	 * values must hold ascending row numbers. The first row is never hidden. For example, rows
	 * 0..10 with matches 2,3,7 hide 1, 4..6 and 8..10.
	 */
	public void applyRows(int size, int[] values) throws NoValueException
	{
		SheetContext2 sheetRef = getRange().sheet;
		CellRange range = getRange().getArea(0);
		int last = range.getFirstRow();
		for (int n = 0; n < size; n++)
		{
			int row = values[n];
			if (row != last + 1)
			{
				sheetRef.setRowsHidden(last + 1, row - 1, true);
			}
			int start = row;
			// extend over consecutive matching rows
			while (n + 1 < size && row + 1 == values[n + 1])
			{
				row++;
				n++;
			}
			// Matching runs are unhidden only when useCells is set.
			if (useCells)
			{
				sheetRef.setRowsHidden(start, row, false);
			}
			last = row;
		}
		if (last != range.getLastRow())
		{
			sheetRef.setRowsHidden(last + 1, range.getLastRow(), true);
		}
		setMatchCount(size);
		// The first row is left out of the row count.
		setFiltered(size < range.getRowCount() - 1);
	}
}
