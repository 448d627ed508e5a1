package com.selnotia.chart;

import com.selnotia.util.MutableArray;

/**
 * Root area of a chart's cells. Cells hand it their state when they clear theirs: the flags,
 * the row count and the cell list, which it keeps until the next state arrives.
 */
public class Rect {

	private short flags;

	private int rowCount;

	private MutableArray cells;

	public void applyState(short flags, int rowCount, MutableArray cells) {
		this.flags = flags;
		this.rowCount = rowCount;
		this.cells = cells;
	}

	public short getFlags() {
		return flags;
	}

	public int getRowCount() {
		return rowCount;
	}

	public MutableArray getCells() {
		return cells;
	}
}
