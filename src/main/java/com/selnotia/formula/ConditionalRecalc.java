/*
 * Recalc pass for a set of sheets. On finish it marks each external-book group as hit according to
 * whether its sheet is this workbook, passes the sheets along, then clears hits and runs the base
 * finish.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;

public class ConditionalRecalc extends SheetRecalc
{
    public ConditionalRecalc(final Workbook book, final SheetImpl[] sheets) {
        super(book, sheets);
    }
    
    @Override
    protected void finish(final RecalcEngine state) {
        for (int j = state.groupCount(); j-- > 0;) {
            final ExternalBook entry = state.getGroup(j);
            entry.setHit(entry.sheet == super.book, super.sheets);
        }
        super.clearHits(state);
        super.finish(state);
    }
}
