/*
 * Filters rows by keeping a given list of rows visible in the target range and hiding the others.
 * prepare fills the shared criteria, validate requires both ranges to come from the same book
 * context, and paste hides the gaps between runs of kept rows.
 */
package com.selnotia.ss.filter;

import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.util.EngineContext;
import com.selnotia.util.XlsException;

public class ValueFilter extends RangePaster {
	private boolean preserve;

	protected void setPreserve(boolean preserve) {
		this.preserve = preserve;
	}

	@Override
	public FilterCriteria prepare(boolean mark, boolean crossSheet) {
		FilterCriteria fr = getState();
		// The target cells fill both the first and third sets, and the source cells fill the
		// second.
		fr.setRanges(this, getTargetCells(), getSourceCells(), getTargetCells(), mark, crossSheet);
		return fr;
	}

	@Override
	protected void validate(FilterCriteria fr) throws XlsException {
		// The range is marked as filtered before the check; a missing sheet or differing engine
		// contexts raise InvalidArgument.
		markFiltered(true);
		RangeSet target = fr.getValues1();
		RangeSet source = fr.getValues2();
		// both ranges must belong to sheets of the same book
		if (target.sheet != null && source.sheet != null) {
			EngineContext context = target.sheet.workbook.getContext();
			if (context != null && context == source.sheet.workbook.getContext()) {
				return;
			}
		}
		throw new XlsException("InvalidArgument");
	}

	@Override
	public void paste(int offset, int rows[]) throws XlsException {
		SheetImpl sheet = getTargetCells().sheet;
		CellRange2 ref = getTargetCells().getRange(0);
		// The first row of the range is the header and is never hidden; rows must be ascending and
		// offset gives how many of them are used.
		int current = ref.getFirstRow();
		for (int i = 0; i < offset; i++) {
			int value = rows[i];
			// hide the rows between the previous run and this one
			if (value != current + 1) {
				sheet.setRowsHidden(current + 1, value - 1, true);
			}
			int k = value;
			// Joins consecutive rows into one run; for range rows 0 to 10 and rows {2, 3, 7} this
			// hides row 1, keeps 2 to 3, hides 4 to 6, keeps 7 and then hides 8 to 10.
			for (int j = i + 1; j < offset && value + 1 == rows[j]; j++) {
				value++;
				i = j;
			}
			// With preserve set, each kept run is explicitly made visible again.
			if (preserve) {
				sheet.setRowsHidden(k, value, false);
			}
			current = value;
		}
		if (current != ref.getLastRow()) {
			sheet.setRowsHidden(current + 1, ref.getLastRow(), true);
		}
		addRows(offset);
		// The range counts as filtered when fewer rows are kept than it has data rows; keeping 3
		// of 10 gives true.
		markFiltered(offset < ref.getRowCount() - 1);
	}
}
