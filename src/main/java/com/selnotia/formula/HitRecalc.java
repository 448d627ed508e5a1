package com.selnotia.formula;

import com.selnotia.ss.Workbook;

public class HitRecalc
  extends SheetRecalc
{
  public HitRecalc(Workbook paramSheet)
  {
    super(paramSheet);
  }

  @Override
  protected void finish(RecalcEngine paramState)
  {
    for (int j = paramState.groupCount(); (j--) > 0;) {
      ExternalBook localEntry = paramState.getGroup(j);
      // Only entries for this context's sheet are marked as hit.
      localEntry.setHit(localEntry.sheet == this.sheet);
    }
    // Item hits are cleared before super.finish rebuilds the graph.
    clearHits(paramState);
    super.finish(paramState);
  }
}
