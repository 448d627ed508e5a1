package com.selnotia.ss;

import com.selnotia.spreadsheet.CellRange3;

/**
 * Visits the cell sources of a range of a sheet: enter is called for a source as it is reached,
 * visit for each source inside the range.
 */
public abstract class ShapeVisitor {

    protected final SheetContext sheet;

    protected final CellRange3 bounds;

    protected ShapeVisitor(SheetContext sheet, CellRange3 bounds) {
        this.sheet = sheet;
        this.bounds = bounds;
    }

    public abstract void enter(CellSource cs);

    public abstract void visit(CellSource cs);
}
