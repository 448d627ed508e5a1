package com.selnotia.ss.layout;

import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.util.NumberFormatter;

/**
 * Gives the cell format that a cell of a pivot table is written with.
 */
public interface CellFormatSource {

    CellFormat getFormat(int row, int col);

    /**
     * The format of the cell with the number format in place of its own.
     */
    CellFormat getFormat(int row, int col, NumberFormatter numberFormat);
}
