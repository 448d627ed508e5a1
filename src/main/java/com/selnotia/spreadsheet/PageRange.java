package com.selnotia.spreadsheet;

/**
 * The first and last row or column printed on a page.
 */
public class PageRange {
	public int first;
	public int last;

	public PageRange(int first, int last) {
		this.first = first;
		this.last = last;
	}
}
