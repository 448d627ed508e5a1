/*
 * Holds one OLAP slicer level: its names, item count, sort and cross-filter codes, and its item
 * ranges.
 */
package com.selnotia.l.slicer;

import java.util.ArrayList;
import java.util.List;

class OlapLevel {
	public String uniqueName, sourceCaption;
	public int count, sortOrder, crossFilter;
	public List<OlapRange> ranges;

	public List<OlapRange> getRanges() {
		if (ranges == null)
			ranges = new ArrayList<OlapRange>();
		return ranges;
	}

}
