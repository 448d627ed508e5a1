package com.selnotia.ss;

/**
 * The context a sheet of the view layer works in: the engine of its workbook.
 */
public class SheetContext2 {

	/** The engine of the workbook the sheet belongs to. */
	public SheetEngine engine;

	public SheetContext2(SheetEngine engine) {
		this.engine = engine;
	}
}
