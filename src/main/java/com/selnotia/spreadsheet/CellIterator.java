package com.selnotia.spreadsheet;

import com.selnotia.ss.Evaluator;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Walks the formula cells of every book of the container in container order, sheet by sheet,
 * through a cell walker (ss.Evaluator) made for each book.
 */
public class CellIterator extends CellRange3 {
    private boolean forward;
    /**
     * sheetCursor holds the sheet count captured by begin. Sheets added afterwards are not
     * visited.
     */
    private int sheetCursor = -1;
    private int sheetIndex;
    private SheetCollection sheetContainer;
    private Workbook currentSheet;
    private SheetImpl sheetRef;
    private Workbook overrideSheet;
    private Evaluator cellCursor;

    public CellIterator(SheetCollection sh) {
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

    public Workbook getSheet() {
        // An override sheet, when set, hides the sheet being iterated.
        return this.overrideSheet != null ? this.overrideSheet : this.currentSheet;
    }

    public void setOverrideSheet(Workbook sheet) {
        this.overrideSheet = sheet;
    }

    public void clearOverrideSheet() {
        this.overrideSheet = null;
    }

    public SheetImpl getSheetRef() {
        // An explicit ref takes precedence over the cursor's current sheet.
        if (this.sheetRef != null) {
            return this.sheetRef;
        }
        return getCell() != null ? this.currentSheet.getSheetAt(this.cellCursor.sheetIndex) : null;
    }

    public int getSheetNumber() {
        SheetImpl ref = getSheetRef();
        if (ref != null) {
            return ref.getSheetNumber();
        }
        // Returns -1 when there is neither an explicit ref nor a current drawing.
        return -1;
    }

    public void setSheetRef(SheetImpl ref) {
        this.sheetRef = ref;
    }

    public void clearSheetRef() {
        this.sheetRef = null;
    }

    public CellRecord getCell() {
        return this.cellCursor != null ? this.cellCursor.cell : null;
    }

    public int getRow() {
        return getCell() != null ? this.cellCursor.row : -1;
    }

    public int getColumn() {
        return getCell() != null ? this.cellCursor.col : -1;
    }

    public boolean begin() {
        return begin(true);
    }

    public boolean begin(boolean forward) {
        this.forward = forward;
        this.sheetCursor = this.sheetContainer.getSheetCount();
        // The index starts at -1 so the first step moves to sheet 0.
        this.sheetIndex = -1;
        this.cellCursor = null;
        return advance();
    }

    public boolean advance() {
        // Once the index reaches the captured count, every further call returns false.
        if (this.sheetIndex >= this.sheetCursor) {
            return false;
        }
        if (this.cellCursor != null && skipToFormula(this.cellCursor.next())) {
            return true;
        }
        while (true) {
            this.sheetIndex++;
            if (this.sheetIndex >= this.sheetCursor) {
                return false;
            }
            this.currentSheet = this.sheetContainer.getSheet(this.sheetIndex);
            // Books where the cursor finds no cell are skipped; a book leaves the container when it
            // is closed. The cursor walks each book forward.
            this.cellCursor = new Evaluator(this.currentSheet);
            if (skipToFormula(this.cellCursor.first())) {
                return true;
            }
        }
    }

    /**
     * Moves the walker on past the cells that hold no formula; found tells whether it stands on a
     * cell now.
     */
    private boolean skipToFormula(boolean found) {
        while (found && !this.cellCursor.cell.isFormula()) {
            found = this.cellCursor.next();
        }
        return found;
    }
}
