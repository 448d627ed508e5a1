package com.selnotia.ss.pivotcache;

import java.util.HashMap;
import java.util.Map;

/**
 * The rows of the records of each sheet, by sheet index.
 */
public class SheetRecords
{
	private final Map<Short, RowList> sheets = new HashMap<Short, RowList>();

	/**
	 * The rows of the sheet, made empty on first use.
	 */
	public RowList getRows(short sheetIndex)
	{
		RowList rows = sheets.get(sheetIndex);
		if (rows == null) {
			rows = new RowList();
			sheets.put(sheetIndex, rows);
		}
		return rows;
	}
}
