/*
 * Holds one slicer cache as read from or written to a workbook: its name, source name, referenced
 * pivot tables, OLAP or tabular data source, and a map of named format properties.
 */
package com.selnotia.l.slicer;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.FormatProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SlicerCacheDefinition {
	public String name, sourceName;
	public List<PivotTabRef> pivotTables;
	public SlicerDataSource data;
	private boolean sortAscending = true, showCaption = true, hidden = false;
	private int selectionIndex = 0;
    private CellRange2 sortOptions = new CellRange2();
	public HashMap<String, FormatProperties> formats = new HashMap<String, FormatProperties>();

	/**
	 * Creates the list on first call, so readers can append without a null check, and the writers
	 * get an empty list rather than null.
	 */
	public List<PivotTabRef> getPivotTables() {
		if (pivotTables == null)
			pivotTables = new ArrayList<PivotTabRef>();
		return pivotTables;
	}

	
}
