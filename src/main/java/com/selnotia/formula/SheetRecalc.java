package com.selnotia.formula;

import com.selnotia.spreadsheet.CellIterator;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.RecalcListener;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CopyFilter;

/**
 * Recalculation over a sheet's model. It keeps a working copy of the formula state plus an undo
 * log of the hit formulas, so the original can be put back from them.
 */
public abstract class SheetRecalc
  implements RecalcListener
{
  Workbook sheet;
  SheetImpl[] cells;
  RecalcEngine originalState;
  RecalcEngine workState;
  Snapshot undoLog;
  RecalcEngine nextState;
  Snapshot nextUndo;

  public static SheetRecalc create(Workbook paramSheet)
  {
    return new HitRecalc(paramSheet);
  }

  public static SheetRecalc createWith(Workbook paramSheet, SheetImpl[] paramCells)
  {
    return new ConditionalRecalc(paramSheet, paramCells);
  }

  protected SheetRecalc(Workbook paramSheet, SheetImpl[] paramCells)
  {
    init(paramSheet, paramCells);
  }

  /**
   * Without explicit cells, every sheet of the book is included.
   */
  protected SheetRecalc(Workbook paramSheet) {
    SheetImpl[] localCells = new SheetImpl[paramSheet.getSheetCount()];
    for (int j = paramSheet.getSheetCount(); (j--) > 0;) {
      localCells[j] = paramSheet.getSheetAt(j);
    }
    init(paramSheet, localCells);
  }

  private void init(Workbook paramSheet, SheetImpl[] paramCells)
  {
    this.sheet = paramSheet;
    this.cells = paramCells;
    this.originalState = paramSheet.calcEngine();
    // The model is synced first so the working copy starts from its current contents.
    this.originalState.flushIfNeeded();
    this.workState = new RecalcEngine();
    this.workState.initLists();
    this.undoLog = collectHits(this.workState, this.originalState);
  }

  protected void clearHits(RecalcEngine paramState) {
    for (int j = paramState.refCount(); (j--) > 0;)
      paramState.getRef(j).clearHit();
  }

  public void onBegin() {
  }

  /**
   * Builds the next working state beside the current one; the original does not change until
   * commit.
   */
  public void prepare() {
    this.nextState = new RecalcEngine();
    this.nextState.initLists();
    this.originalState.flushIfNeeded();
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
    this.originalState.ctx.startBatch();
    advance();
    this.originalState.ctx.endBatch();
  }

  protected void finish(RecalcEngine paramState) {
    paramState.rebuildAll();
  }

  protected Snapshot collectHits(RecalcEngine paramTarget, RecalcEngine paramSource)
  {
    // Copy first, then let finish mark hits on the source, so the snapshots below see the marked
    // formulas.
    paramTarget.copy(paramSource, new HitFilter(false));
    finish(paramSource);

    Snapshot localSnapshot1 = null;
    CellIterator localIterator = paramSource.getCellIteratorInner();
    if (localIterator.begin(false)) {
      do {
        CellRecord localCell = localIterator.getCell();
        SheetCell localAlternateCell = localCell != null ? localCell.getFormulaCell() : null;
        if (localAlternateCell != null) {
          ArrayFormula localFormula = localAlternateCell.format;
          if ((localFormula != null) && (localFormula.isHit())) {
            // Each snapshot is prepended, so the log runs in reverse iteration order; null means
            // no hit formulas.
            localSnapshot1 = new Snapshot(localAlternateCell, localSnapshot1);
          }
        }
      }
      while (localIterator.advance());
    }

    return localSnapshot1;
  }

  protected void restoreFrom(RecalcEngine paramTarget, RecalcEngine paramSource, Snapshot paramUndo)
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
    SheetCell cell;
    ArrayFormula emitter;
    SheetRecalc.Snapshot next;

    public void restore()
    {
      this.cell.format = this.emitter;
    }

    public void markUsed() {
      if (this.emitter != null)
        this.emitter.setUsed();
    }

    public Snapshot(SheetCell paramAlternateCell, SheetRecalc.Snapshot paramNext) {
      this.cell = paramAlternateCell;
      // The formula is captured at construction; markUsed skips a null one.
      this.emitter = this.cell.format;
      this.next = paramNext;
    }
  }
}
