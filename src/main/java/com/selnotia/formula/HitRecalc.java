/*
 * Recalc pass for a whole workbook. On finish it marks each external-book group as hit when its
 * sheet is this workbook, then clears hits and runs the base finish.
 */
package com.selnotia.formula;

import com.selnotia.ss.Workbook;

public class HitRecalc
  extends SheetRecalc
{
  public HitRecalc(Workbook book)
  {
    super(book);
  }

  @Override
  protected void finish(RecalcEngine state)
  {
    for (int j = state.groupCount(); (j--) > 0;) {
      ExternalBook entry = state.getGroup(j);
      entry.setHit(entry.sheet == this.book);
    }
    clearHits(state);
    super.finish(state);
  }
}
