package com.selnotia.ss.pivot;

import com.selnotia.ss.RecordVisitor;
import com.selnotia.ss.layout.BorderResolver;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

/**
 * A pivot record list whose cells are saved as records of a RecordVisitor.
 */
public class SheetPivotItems extends PivotRecord {
    private final RecordVisitor sheet;

    public SheetPivotItems(RecordVisitor sheet)
    {
        super(sheet);
        this.sheet = sheet;
    }

    @Override
    public Mutable newCopy(CopyInfo context)
    {
        SharedConst copy = sheet.getCopy(context);
        // A copy is bound to the sheet's copy only when that copy is still a RecordVisitor.
        // Otherwise the superclass copy is used.
        return (copy instanceof RecordVisitor) ? new SheetPivotItems((RecordVisitor)copy) : super.newCopy(context);
    }

    @Override
    public void copyFrom(Const source, CopyInfo context) {  super.copyFrom(source, context);   }

    @Override
    public final void saveCells()
    {
        BorderResolver cellWriter = getCellWriter();
        RecordVisitor sheet1 = sheet;
        // The records are rebuilt from scratch: begin, clear, write every cell, end, then finish
        // the writer.
        sheet1.beginRecords();
        sheet1.getRecords().clear();
        for (int i1 = 0; i1 < getCellCount(); ++i1)
            cellWriter.writeCell(getCell(i1), sheet1, sheet1.getRecords());

        sheet1.endRecords();
        cellWriter.reset();
    }

}
