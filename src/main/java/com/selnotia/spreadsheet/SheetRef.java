package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;

/**
 * A reference that formulas of a workbook hold to a range, a sheet or a defined name, of this
 * workbook or of an external one.
 */
public interface SheetRef extends DataSource
{
    /**
     * True when source refers to the same cells or name, on the same sheet and book.
     */
    boolean matches(SheetRef source);

    /**
     * The reference compiled as a formula of the workbook w.
     */
    DrawObject findObject(Workbook w);

    /**
     * The name of the sheet the reference points at.
     */
    String getName();
}
