package com.selnotia.spreadsheet;

import com.selnotia.ss.style.PrintOptions;

/**
 * The print options of a sheet together with the view whose sizes and settings the printed
 * pages follow.
 */
public class SheetPrintOptions extends PrintOptions {

	private final SheetView viewport;

	public SheetPrintOptions(SheetView viewport) {
		this.viewport = viewport;
	}

	public SheetView getViewport() {
		return viewport;
	}
}
