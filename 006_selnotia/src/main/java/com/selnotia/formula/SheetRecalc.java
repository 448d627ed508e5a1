package com.selnotia.formula;

import com.selnotia.ss.AlternateCell;
import com.selnotia.ss.CellIterator;
import com.selnotia.ss.Formula;
import com.selnotia.ss.PivotFilterSpec;
import com.selnotia.ss.RecalcListener;
import com.selnotia.ss.SheetEngine;
import com.selnotia.util.CopyFilter;

/**
 * Recalculation over a sheet's model. It keeps a working copy of the formula state plus an undo
 * log of the hit formulas, so the original can be put back from them.
 */
public abstract class SheetRecalc
  implements RecalcListener
{
  SheetEngine sheet;
  PivotFilterSpec cells;
  FormulaVisitor originalState;
  FormulaVisitor workState;
  Snapshot undoLog;
  FormulaVisitor nextState;
  Snapshot nextUndo;

  public static SheetRecalc create(SheetEngine paramSheet)
  {
    return new HitRecalc(paramSheet);
  }

  public static SheetRecalc createWith(SheetEngine paramSheet, PivotFilterSpec paramCells)
  {
    return new ConditionalRecalc(paramSheet, paramCells);
  }

  protected SheetRecalc(SheetEngine paramSheet, PivotFilterSpec paramCells)
  {
    init(paramSheet, paramCells);
  }

  /**
   * Without explicit cells, every range of the sheet is included.
   */
  protected SheetRecalc(SheetEngine paramSheet) {
    PivotFilterSpec localCells = new PivotFilterSpec(paramSheet.getBook());
    for (int j = paramSheet.getRangeCount(); (j--) > 0;) {
      localCells.add(paramSheet.getRange(j));
    }
    init(paramSheet, localCells);
  }

  private void init(SheetEngine paramSheet, PivotFilterSpec paramCells)
  {
    this.sheet = paramSheet;
    this.cells = paramCells;
    this.originalState = ((FormulaVisitor)paramSheet.getModel());
    // The model is synced first so the working copy starts from its current contents.
    this.originalState.sync();
    this.workState = new FormulaVisitor();
    this.workState.init();
    this.undoLog = collectHits(this.workState, this.originalState);
  }

  protected void clearHits(FormulaVisitor paramState) {
    for (int j = paramState.getItemCount(); (j--) > 0;)
      paramState.getItem(j).reset();
  }

  public void onBegin() {
  }

  /**
   * Builds the next working state beside the current one; the original does not change until
   * commit.
   */
  public void prepare() {
    this.nextState = new FormulaVisitor();
    this.nextState.init();
    this.originalState.sync();
    this.nextUndo = collectHits(this.nextState, this.originalState);
  }

  public void commit() {
    // The restore must run before the swap, because it uses the current work state and undo log.
    restoreFrom(this.originalState, this.workState, this.undoLog);
    this.workState = this.nextState;
    this.undoLog = this.nextUndo;
    this.nextState = null;
    this.nextUndo = null;
  }

  public void discard() {
    // Drops only the prepared pair; the original and the current work state are untouched.
    this.nextState = null;
    this.nextUndo = null;
  }

  protected void advance() {
    prepare();
    commit();
  }

  public void run() {
    // The batch brackets the whole prepare and commit pair.
    this.originalState.book.beginBatch();
    advance();
    this.originalState.book.endBatch();
  }

  protected void finish(FormulaVisitor paramState) {
    paramState.graph.rebuild();
  }

  protected Snapshot collectHits(FormulaVisitor paramTarget, FormulaVisitor paramSource)
  {
    // Copy first, then let finish mark hits on the source, so the snapshots below see the marked
    // formulas.
    paramTarget.copy(paramSource, new HitFilter(false));
    finish(paramSource);

    Snapshot localSnapshot1 = null;
    CellIterator localIterator = paramSource.cellIterator();
    if (localIterator.start(false)) {
      do {
        AlternateCell localAlternateCell = localIterator.current();
        if (localAlternateCell != null) {
          Formula localFormula = localAlternateCell.getFormula();
          if ((localFormula != null) && (localFormula.isHit())) {
            // Each snapshot is prepended, so the log runs in reverse iteration order; null means
            // no hit formulas.
            localSnapshot1 = new Snapshot(localAlternateCell, localSnapshot1);
          }
        }
      }
      while (localIterator.next());
    }

    return localSnapshot1;
  }

  protected void restoreFrom(FormulaVisitor paramTarget, FormulaVisitor paramSource, Snapshot paramUndo)
  {
    // Saved formulas are reinstalled after the bulk copy so the copy cannot overwrite them.
    paramTarget.copy(paramSource, new HitFilter(true));
    for (Snapshot localSnapshot = paramUndo; localSnapshot != null; localSnapshot = localSnapshot.next)
      localSnapshot.restore();
  }

  public void process(boolean paramMarkUsed, boolean paramFull, boolean paramSilent, short paramKind)
    throws InterruptedException
  {
    // Of the parameters, only the first has any effect here.
    if (paramMarkUsed)
      for (Snapshot localSnapshot = this.undoLog; localSnapshot != null; localSnapshot = localSnapshot.next)
        localSnapshot.markUsed();
  }

  /**
   * Copy direction: false copies forward, true restores, and exactly one of the two answers is
   * true.
   */
  protected static class HitFilter extends CopyFilter
  {
    private boolean flag;

    protected HitFilter(boolean paramBoolean)
    {
      this.flag = paramBoolean;
    }

    @Override
    public boolean isForward()
    {
      return !this.flag;
    }

    @Override
    public boolean isRestore() {
      return this.flag;
    }
  }

  protected final class Snapshot
  {
    AlternateCell cell;
    Emitter emitter;
    SheetRecalc.Snapshot next;

    public void restore()
    {
      this.cell.setFormula(this.emitter);
    }

    public void markUsed() {
      if (this.emitter != null)
        this.emitter.setUsed();
    }

    public Snapshot(AlternateCell paramAlternateCell, SheetRecalc.Snapshot paramNext) {
      this.cell = paramAlternateCell;
      // The formula is captured at construction and must be an Emitter; markUsed skips a null one.
      this.emitter = ((Emitter)this.cell.getFormula());
      this.next = paramNext;
    }
  }
}
