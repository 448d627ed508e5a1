package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.util.XlsException;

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

    /**
     * Hands the cells the reference points at on to builder, row by row.
     */
    void fillSource(RecordBuilder builder) throws XlsException;

    /**
     * Marks the reference as used, so that it is kept when the references are written.
     */
    void setUsedIndexFlag();
}
