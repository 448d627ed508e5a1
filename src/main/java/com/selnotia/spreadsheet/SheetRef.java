package com.selnotia.spreadsheet;

/**
 * A reference that formulas of a workbook hold to a range, a sheet or a defined name, of this
 * workbook or of an external one.
 */
public interface SheetRef extends DataSource
{
}
