package com.selnotia.spreadsheet;

/**
 * A cell of a sheet by its row and column, such as the active cell of a selection.
 */
public interface EditRef {

    int getRow();

    int getCol();
}
