package com.selnotia.formula;

import com.selnotia.ss.SheetEngine;

public class HitRecalc
  extends SheetRecalc
{
  public HitRecalc(SheetEngine paramSheet)
  {
    super(paramSheet);
  }

  @Override
  protected void finish(FormulaVisitor paramState)
  {
    for (int j = paramState.sheetList.size(); (j--) > 0;) {
      SheetEntry localEntry = paramState.getSheetEntry(j);
      // Only entries for this context's sheet are marked as hit.
      localEntry.setHit(localEntry.sheet == this.sheet);
    }
    // Item hits are cleared before super.finish rebuilds the graph.
    clearHits(paramState);
    super.finish(paramState);
  }
}
