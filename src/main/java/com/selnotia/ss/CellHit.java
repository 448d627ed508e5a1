/*
 * Declares a cell range reference: its first and last rows and columns, checks for validity,
 * dirtiness, locking and hits, a match test against a CellRange3 and drawing a rectangle through a
 * SheetEngine.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.FormulaTokens;
import com.selnotia.util.Indexed;

/**
 * Interface implemented by range references obtained from {@link SheetEngine}.
 */
public interface CellHit extends Indexed {
    CellHit attachScratch(CopyContext scratch);

    boolean isValid();

    boolean isDirty();

    boolean isLocked();

    void drawTo(SheetEngine engine, int topRow, int topCol, int bottomRow, int bottomCol);

    int getFirstRow();

    int getLastRow();

    int getFirstCol();

    int getLastCol();

    void setUsed();

    boolean matches(CellRange3 bounds);

    FormulaTokens getChange();

    SheetContext getNode();

    boolean isHit();
}
