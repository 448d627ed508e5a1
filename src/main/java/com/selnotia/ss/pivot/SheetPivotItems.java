package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.SelectionController;
import com.selnotia.ss.layout.BorderResolver;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

/**
 * A pivot record list whose cells are saved as the ranges of a SelectionController.
 */
public class SheetPivotItems extends PivotRecord {
    private final SelectionController sheet;

    public SheetPivotItems(SelectionController sheet)
    {
        super(sheet);
        this.sheet = sheet;
    }

    @Override
    public Mutable newCopy(CopyInfo context)
    {
        Object copy = sheet.getCopy(context);
        // A copy is bound to the sheet's copy only when that copy is still a SelectionController.
        // Otherwise the superclass copy is used.
        return (copy instanceof SelectionController) ? new SheetPivotItems((SelectionController)copy) : super.newCopy(context);
    }

    @Override
    public void copyFrom(Const source, CopyInfo context) {  super.copyFrom(source, context);   }

    @Override
    public final void saveCells()
    {
        BorderResolver cellWriter = getCellWriter();
        SelectionController sheet1 = sheet;
        // The records are rebuilt from scratch: begin, clear, write every cell, end, then finish
        // the writer.
        sheet1.beginUpdate();
        sheet1.clearRanges();
        for (int i1 = 0; i1 < getCellCount(); ++i1)
            cellWriter.applyCommand(getCell(i1), sheet1);

        sheet1.refreshActiveView();
        cellWriter.reset();
    }

}
