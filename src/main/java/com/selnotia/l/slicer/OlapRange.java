/*
 * One run of level items that begins at startItem; getItems creates the list on first use.
 */
package com.selnotia.l.slicer;

import java.util.ArrayList;
import java.util.List;

class OlapRange {
	public int startItem;
	public List<OlapRangeItem> items;

	public List<OlapRangeItem> getItems() {
		if (items == null)
			items = new ArrayList<OlapRangeItem>();
		return items;
	}
}
