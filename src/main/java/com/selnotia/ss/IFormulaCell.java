package com.selnotia.ss;

import com.selnotia.spreadsheet.DrawObject;

/**
 * A cell of a sheet that holds a formula: its place on the sheet, its formula, and whether that
 * formula is an array formula or one shared with other cells.
 */
public interface IFormulaCell {

    int getRow();

    int getCol();

    /**
     * Moves the cell to the row and column.
     */
    void setPosition(int row, int col);

    DrawObject getFormula();

    void setFormula(DrawObject formula);

    /**
     * True for a cell whose sub-type makes it a formula cell.
     */
    boolean isNormal();

    boolean isArray();

    /**
     * True when the formula is shared with a group of cells whose base cell may be another.
     */
    boolean isExternal();
}
