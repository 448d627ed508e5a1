package com.selnotia.ss;

/**
 * The cell format of a conditional format of a pivot table. A pivot format that takes one as its
 * criteria becomes a conditional format instead of copying the format's settings.
 */
public class ConditionFormatImp extends CellFormat {

	public ConditionFormatImp(SheetContext2 sheet) {
		super(sheet);
	}
}
