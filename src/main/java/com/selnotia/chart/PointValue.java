package com.selnotia.chart;

import com.selnotia.util.CellValue;

/**
 * One value of a data point (a value, a category or a bubble size) as read from its cell; blank
 * while the cell is empty.
 */
public class PointValue {

	private final CellValue value = new CellValue();

	public boolean isBlank() {
		return value.isEmpty();
	}

	public CellValue getValue() {
		return value;
	}

	/**
	 * Takes the value of the given cell value.
	 */
	public void applyValue(CellValue source) {
		value.assignFrom(source);
	}
}
