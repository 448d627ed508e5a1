package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Walks the cells of every non-deleted sheet in container order, through one CursorState reused
 * across sheets.
 */
public class CellIterator extends CellRange3 {
    private boolean forward;
    /**
     * sheetCursor holds the sheet count captured by begin. Sheets added afterwards are not
     * visited.
     */
    private int sheetCursor = -1;
    private int sheetIndex;
    private SheetContainer sheetContainer;
    private Sheet2 currentSheet;
    private SheetDrawing sheetRef;
    private Sheet2 overrideSheet;
    private CursorState cellCursor = new CursorState();

    public CellIterator(SheetContainer sh) {
        this.sheetContainer = sh;
    }

    @Override
    public final Mutable newInstance(CopyInfo proto) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void copy(Const obj, CopyInfo proto) {
        throw new UnsupportedOperationException();
    }

    public Sheet2 getSheet() {
        // An override sheet, when set, hides the sheet being iterated.
        return this.overrideSheet != null ? this.overrideSheet : this.currentSheet;
    }

    public void setOverrideSheet(Sheet2 sheet) {
        this.overrideSheet = sheet;
    }

    public void clearOverrideSheet() {
        this.overrideSheet = null;
    }

    public SheetDrawing getSheetRef() {
        // An explicit ref takes precedence over the cursor's current drawing.
        if (this.sheetRef != null) {
            return this.sheetRef;
        }
        return this.cellCursor.currentDrawing();
    }

    public int getSheetNumber() {
        SheetDrawing ref = getSheetRef();
        if (ref != null) {
            return ref.getSheetNumber();
        }
        // Returns -1 when there is neither an explicit ref nor a current drawing.
        return -1;
    }

    public void setSheetRef(SheetDrawing ref) {
        this.sheetRef = ref;
    }

    public void clearSheetRef() {
        this.sheetRef = null;
    }

    public Cell getCell() {
        return this.cellCursor.currentCell();
    }

    public int getRow() {
        return this.cellCursor.currentRow();
    }

    public int getColumn() {
        return this.cellCursor.currentColumn();
    }

    public boolean begin() {
        return begin(true);
    }

    public boolean begin(boolean forward) {
        this.forward = forward;
        this.sheetCursor = this.sheetContainer.getSheetCount();
        // The index starts at -1 so the first step moves to sheet 0.
        this.sheetIndex = -1;
        return advance();
    }

    public boolean advance() {
        // Once the index reaches the captured count, every further call returns false.
        if (this.sheetIndex >= this.sheetCursor) {
            return false;
        }
        if (this.cellCursor.next()) {
            return true;
        }
        while (true) {
            this.sheetIndex++;
            if (this.sheetIndex >= this.sheetCursor) {
                return false;
            }
            this.currentSheet = this.sheetContainer.getSheet(this.sheetIndex);
            // Deleted sheets, and sheets where the cursor cannot start, are skipped. The same
            // direction is used on every sheet.
            if (!this.currentSheet.deleted && this.cellCursor.start(this.currentSheet, this.forward)) {
                return true;
            }
        }
    }
}
