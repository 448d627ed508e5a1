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
}
