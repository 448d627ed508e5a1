package com.selnotia.spreadsheet;

import com.selnotia.util.Indexed;

/**
 * Compiled formula. copyFormula takes a CopyContext, such as the one SheetContainer.getCache
 * returns.
 */
public interface Formula extends Indexed {
    void evaluate(SheetHandler handler, int firstRow, int firstCol, int lastRow, int lastCol);

    Formula copyFormula(CopyContext context);

    int getColumnIndex();

    int getFlags();

    int getRowIndex();

    int getSheetIndex();

    FormulaTokens getTokens();

    boolean hasFormatFlag();

    boolean isLocked();

    boolean isMerged();

    boolean matchesRange(CellRange3 range);

    void setUsed();

    SheetDrawing getDrawing();

    /**
     * False for a formula that is a plain constant, such as a text typed into a cell.
     */
    boolean isFormula();

    /**
     * The source of the text a constant formula gives as a name.
     */
    NameSource getNameSource();

    /**
     * Writes the text of a constant as a name.
     */
    interface NameSource {
        void getName(com.selnotia.util.TextBuffer target, com.selnotia.util.EngineContext context);
    }
}
