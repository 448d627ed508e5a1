package com.selnotia.spreadsheet;

/**
 * The pages of one print range: its column pages across, its row pages down, and their product.
 */
public class RangePages {
	public final PageRangeList columnPages = new PageRangeList();
	public final PageRangeList rowPages = new PageRangeList();
	public int pageCount;
}
