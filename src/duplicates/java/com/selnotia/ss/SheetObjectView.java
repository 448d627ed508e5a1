/*
 * Wraps a ChartSheet as a SheetObject and keeps a typed reference; getChartSheet and getChart both
 * return that same object.
 */
package com.selnotia.ss;

/**
 * Provides shape-specific properties for spreadsheet objects.
 * 
 */
public class SheetObjectView extends SheetObject {

	private ChartSheet sheet;

	public SheetObjectView(ChartSheet sheet) {
		super(sheet);
		this.sheet = sheet;
	}

	public ChartSheet getChartSheet() {
		return sheet;
	}
	
	public ChartSheet getChart() {
		return sheet;
	}

}
