package com.selnotia.formula;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;

/**
 * Like HitRecalc, but the cell set given at creation is passed along when each sheet entry is
 * marked.
 */
public class ConditionalRecalc extends SheetRecalc
{
    public ConditionalRecalc(final Workbook paramSheet, final SheetImpl[] paramCells) {
        super(paramSheet, paramCells);
    }
    
    @Override
    protected void finish(final RecalcEngine paramState) {
        for (int j = paramState.groupCount(); j-- > 0;) {
            final ExternalBook localEntry = paramState.getGroup(j);
            // Entries of other sheets are marked not hit.
            localEntry.setHit(localEntry.sheet == super.sheet, super.cells);
        }
        super.clearHits(paramState);
        super.finish(paramState);
    }
}
