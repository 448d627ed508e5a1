/*
 * Applies a filter result by hiding rows. prepare loads the shared criteria state with the target
 * and source cells. validate requires both value sets to sit on sheets whose workbooks share one
 * context. paste then hides every target row not in the matching list.
 */
package com.selnotia.ss.filter;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.EngineContext;
import com.selnotia.util.XlsException;

/**
 * Filter over a range that hides the rows not in the matching set.
 */
public class RangeFilter extends RangePaster
{
	/**
	 * When false, paste only hides rows and never unhides matching ones.
	 */
	private boolean useCells = true;

	@Override
	public FilterCriteria prepare(boolean negated, boolean caseSensitive)
	{
		FilterCriteria state = getState();
		state.setRanges(this, getTargetCells(), getSourceCells(), getTargetCells(),
				negated, caseSensitive);
		return state;
	}

	@Override
	protected void validate(FilterCriteria value) throws XlsException
	{
		markFiltered(true);
		RangeSet f1 = value.getValues1();
		RangeSet f2 = value.getValues2();

		EngineContext setting;
		if ((f1.sheet == null) || (f2.sheet == null) || ((setting = f1.sheet.workbook.getContext()) == null)
				|| (setting != f2.sheet.workbook.getContext()))
		{
			throw new XlsException("InvalidArgument");
		}
	}

	/**
	 * Takes ascending matching row numbers. The range's first row is never touched, because hiding
	 * starts after it. Rows 0 to 10 with matches 2, 3, 4, 7 hide row 1, 5 to 6 and 8 to 10, and
	 * unhide rows 2 to 4 and 7.
	 */
	@Override
	public void paste(int size, int[] values) throws XlsException
	{
		SheetImpl sheetRef = getTargetCells().sheet;
		CellRange2 range = getTargetCells().getRange(0);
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
		addRows(size);
		markFiltered(size < range.getRowCount() - 1);
	}
}
