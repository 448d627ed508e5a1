package com.selnotia.pool;

/**
 * Makes the sheets that a record stream reads.
 */
public interface SheetFactory {

	/**
	 * A new sheet of workbook for the record index.
	 */
	Sheet create(Workbook workbook, int index, RecordStream stream) throws Exception;
}
