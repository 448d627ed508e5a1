/*
 * Locates where a pivot table is built: it keeps the source sheet, a target sheet, a target
 * position that is changed in place, and a DETACHED or ATTACHED state. setLocation, applyRange and
 * bind move the target. refresh then creates or moves the PivotTable2 on the target sheet, applies
 * the data view and the saved options, and returns the built table. Location changes are wrapped
 * in beginChange and endChange, which clear caches of the source sheet.
 */
package com.selnotia.ss.pivot;

import com.selnotia.Sheet;
import com.selnotia.ss.CellPosition;
import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.NoValueException;
import com.selnotia.util.XlsException;

/**
 * Locator for a pivot table insertion. This structure holds the source sheet, the target sheet and the location of the table.
 *
 */
public class PivotSourceRange implements PivotRangeTarget {

    private final SheetImpl sheet;

    /**
     * Row and column of the target's first cell; the reference is final, but setLocation, bind and
     * refresh change its contents in place.
     */
    private final CellPosition range;

    private SheetImpl targetSheet;

    private PivotRangeState mode;

    private PivotTableOptions changeHandler;

    private QueryController dataView;

    protected PivotSourceRange(SheetImpl sheet, CellPosition range, SheetImpl targetSheet, Bounds af) {
        this.sheet = sheet;
        this.range = range;
        this.targetSheet = targetSheet;
        // With no target sheet the locator is DETACHED, so the first refresh inserts a new sheet.
        this.mode = this.targetSheet != null ? PivotRangeState.ATTACHED : PivotRangeState.DETACHED;
        changeHandler = new PivotTableOptions(this);
        dataView = new QueryController(this.sheet, af);

    }

    protected PivotSourceRange(PivotTable2 calcContext) {
        this.sheet = calcContext.getSheet();
        changeHandler = new PivotTableOptions(this);
        dataView = new QueryController(sheet, calcContext.getRange());
        // Starts at -1, -1 and is overwritten by bind when a non-null context is given.
        range = new CellPosition(-1, -1);
        bind(calcContext);

    }

    public void beginChange() {
        sheet.clearCalcCache();
    }

    public void endChange() {
        sheet.clearSheetCache();
    }

    protected final SheetImpl getSheet() {
        return sheet;
    }

    protected final com.selnotia.ss.Workbook getBook() {
        return sheet.getBook();
    }

    public DataSource getDataView() {
        return dataView;
    }

    public int getRow() {
        return range.getRow();
    }

    public int getCol() {
        return range.getCol();
    }

    public Sheet getTargetSheet() {
        return targetSheet;
    }

    public void setLocation(Sheet targetSheet, int row, int col) {
        beginChange();
        try {
            // A null target sheet stands for the source sheet. The locator becomes ATTACHED.
            if (targetSheet == null) {
                targetSheet = getSheet();
            }
            this.targetSheet = (SheetImpl)targetSheet;
            mode = PivotRangeState.ATTACHED;
            range.setRow(row);
            range.setCol(col);
        } finally {
            endChange();
        }
    }

    public void applyRange(com.selnotia.ss.Formula formula) throws NoValueException {
        beginChange();
        try {
            if (formula != null) {
                CellRange r = new CellRange();
                // Only the first row and column of the filled range are used, and the sheet comes
                // from the formula; setLocation then makes its own nested begin and end calls.
                formula.fillRange(r);

                setLocation(formula.getSheet(), r.getRow(), r.getCol());
            } else {
                // The null check comes after beginChange, so endChange in the finally block still
                // runs when this throws.
                throw new NoValueException("InvalidArgument");
            }
        } finally {
            endChange();
        }
    }

    protected PivotTable2 refresh(PivotTable2 holder) throws XlsException {
        //validate datasource
        dataView.checkDataSource();
        final com.selnotia.ss.Workbook book = getBook();

        // A detached locator gets a new sheet inserted at index 0, places the table at row 2,
        // column 0, and becomes ATTACHED.
        if (mode == PivotRangeState.DETACHED) {
            book.insertSheets(0, 1);
            targetSheet = (SheetImpl)book.getSheet(0);
            range.setRow(2);
            range.setCol(0);
            mode = PivotRangeState.ATTACHED;
        } else {
            //check the duplicate of pivot table name
            PivotTable2 duplicate = targetSheet.findPivotRange(new TextBuffer(changeHandler.getName()));
            // Another table with the same name is on the target sheet. With no holder, the name is
            // replaced by a unique one; with a holder, the duplicate is allowed only if it is that
            // same holder.
            if (duplicate != null) {
                if (holder == null) {
                    changeHandler.setName(targetSheet.uniquePivotName((TextBuffer) null).toString());
                } else {
                    if (duplicate != holder) {
                        throw new NoValueException("DuplicatePivotRangeName");
                    }
                }
            }
        }

        //create a new calc context on the target sheet if needed
        if (holder == null || targetSheet != holder.getSheet()) {
            final com.selnotia.ss.Workbook shellBook = targetSheet.getBook();
            PivotTable2 newcontext = new PivotTable2(shellBook, targetSheet);
            if (holder != null) {
                //prepare the move
                newcontext.copy(holder, new CopyContext(targetSheet, holder.getSheet()));
                holder.setRemoved(true);
            }
            newcontext.initialize();
            holder = newcontext;
            targetSheet.addPivotRange(holder);
        }
        // Start and end are both the target cell. The result returned by the data view, not
        // holder, receives the saved options and is finished.
        holder.setLocation(range.getRow(), range.getCol(), range.getRow(), range.getCol());
        final PivotTable2 result = dataView.applyMode(holder);
        changeHandler.saveTo(result);
        result.finishBuild();
        return result;
    }

    //sync with calc context
    protected void bind(PivotTable2 calcContext) {
        // A null context leaves the locator unchanged.
        if (calcContext != null) {
            CellRange2 r = calcContext.getRange();
            range.setRow(r.getFirstRow());
            range.setCol(r.getFirstCol());
            targetSheet = calcContext.getSheet();
            mode = PivotRangeState.ATTACHED;
            dataView.syncFrom(calcContext);
            changeHandler.loadFrom(calcContext);
        }
    }

}
