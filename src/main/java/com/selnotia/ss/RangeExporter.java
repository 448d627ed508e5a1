package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetRef;

/**
 * Writes the source range of a pivot cache into the records of a workbook that is being written;
 * a record writer uses one only when one is set on it.
 */
public interface RangeExporter {

	void export(BookWriter writer, SheetRef range) throws Exception;
}
