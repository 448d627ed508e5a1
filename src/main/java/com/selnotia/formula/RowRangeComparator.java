/*
 * Orders two sheet rows by comparing their cells column by column across this comparator's
 * inclusive span; the first differing cell decides. Only the other comparator's sheet and row are
 * used, never its column bounds.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;

public class RowRangeComparator extends AbstractValue {
	SheetImpl sheet;
	int startRow;
	int startCol;
	int endCol;

	public RowRangeComparator(SheetImpl sheet, int startRow, int startCol, int endCol) {
		this.sheet = sheet;
		this.startRow = startRow;
		this.startCol = startCol;
		this.endCol = endCol;
	}

	@Override
	public int compare(Const other, CollateInfo collateInfo) {
		int columnCount = endCol - startCol + 1;
		RowRangeComparator otherComp = (RowRangeComparator)other;

		for(int i = startCol; i < startCol + columnCount; ++i) {
			CellRecord rec1 = sheet.getCell(startRow, i);
			CellRecord rec2 = otherComp.sheet.getCell(otherComp.startRow, i);
			// Identical records, including two nulls, are skipped; if only one is null, that
			// row sorts first.
			if(rec1 != rec2) {
				if(rec1 == null || rec2 == null) {
					return rec1 == null ? -1 : 1;
				}

				// Non-null cells that differ are ranked by CellRecord.compare under the given
				// collation.
				int r = rec1.compare(rec2, collateInfo);
				if(r != 0) {
					return r;
				}
			}
		}

		return 0;
	}
}
