package com.selnotia.spreadsheet;

/**
 * Gives the cell format that an operation applies.
 */
public interface FormatSource
{
    /**
     * The format applied; null to keep the format of the cells.
     */
    CellFormat getFormat();
}
