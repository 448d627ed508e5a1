package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.WorkSheet;

/**
 * The pivot view of a workbook view: the view it belongs to and the pivot table at its active
 * cell. The view creates it on first use (WorkSheet.getPivotView).
 */
public class WorkbookModel {

    private final WorkSheet view;

    public WorkbookModel(WorkSheet view) {
        this.view = view;
    }

    /**
     * The view that shows the workbook.
     */
    public WorkSheet getWorkSheet() {
        return view;
    }

    /**
     * The pivot table that holds the active cell of the active sheet, or null.
     */
    public PivotTable2 getActivePivot() {
        SheetImpl sheet = view.getActiveSheet();
        if (sheet == null) {
            return null;
        }
        int row = view.getActiveRow();
        int col = view.getActiveColumn();
        return sheet.findPivotRangeAt(new CellRange2(row, col, row, col));
    }

    public PivotTable2 getCurrentTable() {
        return getActivePivot();
    }

    /**
     * The pivot table the view has selected: the one holding the active cell, or null.
     */
    public PivotTable2 getPivotTable() {
        return getActivePivot();
    }
}
