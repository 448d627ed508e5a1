/*
 * Groups a slicer cache's OLAP data: the pivot cache id, its levels in read order and the names of
 * selected items, with each list created on first request.
 */
package com.selnotia.l.slicer;

import java.util.ArrayList;
import java.util.List;

class OlapPivotCache {
	public int pivotCacheId;
	public List<OlapLevel> levels;
	public List<OlapSelection> selections;

	public List<OlapLevel> getLevels() {
		if (levels == null)
			levels = new ArrayList<OlapLevel>();
		return levels;
	}

	public List<OlapSelection> getSelections() {
		if (selections == null)
			selections = new ArrayList<OlapSelection>();
		return selections;
	}
}
