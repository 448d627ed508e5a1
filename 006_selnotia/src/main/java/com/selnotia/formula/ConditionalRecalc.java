package com.selnotia.formula;

import com.selnotia.ss.PivotFilterSpec;
import com.selnotia.ss.SheetEngine;

/**
 * Like HitRecalc, but the cell set given at creation is passed along when each sheet entry is
 * marked.
 */
public class ConditionalRecalc extends SheetRecalc
{
    public ConditionalRecalc(final SheetEngine paramSheet, final PivotFilterSpec paramCells) {
        super(paramSheet, paramCells);
    }
    
    @Override
    protected void finish(final FormulaVisitor paramState) {
        for (int j = paramState.sheetList.size(); j-- > 0;) {
            final SheetEntry localEntry = paramState.getSheetEntry(j);
            // Entries of other sheets are marked not hit.
            localEntry.setHit(localEntry.sheet == super.sheet, super.cells);
        }
        super.clearHits(paramState);
        super.finish(paramState);
    }
}
