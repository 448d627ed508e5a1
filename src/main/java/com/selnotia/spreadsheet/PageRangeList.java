package com.selnotia.spreadsheet;

import java.util.ArrayList;

/**
 * The pages that a print range is split into along one axis, in order.
 */
public class PageRangeList {
	private final ArrayList<PageRange> pages = new ArrayList<PageRange>();

	public void addPage(int first, int last) {
		pages.add(new PageRange(first, last));
	}

	public int count() {
		return pages.size();
	}

	public PageRange get(int index) {
		return pages.get(index);
	}
}
