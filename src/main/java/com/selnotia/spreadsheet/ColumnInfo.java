package com.selnotia.spreadsheet;

/**
 * The header of a list of data validations as a binary sheet stores it: whether the window of the
 * list is shown, and the two coordinates that place it.
 */
public class ColumnInfo {
	private boolean showDetail;
	private int first;
	private int last;

	public void setShowDetail(boolean showDetail) {
		this.showDetail = showDetail;
	}

	public void setFirst(int first) {
		this.first = first;
	}

	public void setLast(int last) {
		this.last = last;
	}
}
