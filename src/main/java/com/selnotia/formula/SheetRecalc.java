/*
 * Takes the calculation engine of a book and copies it into a separate work engine through a
 * forward HitFilter, keeping a linked list of Snapshots of the formula cells whose formula is hit.
 * prepare builds a next engine and list the same way. commit copies the work engine back into the
 * book's engine with a restore filter, puts back each captured formula, then promotes the prepared
 * pair. discard drops the prepared pair, and run wraps prepare then commit in one batch of the
 * book's engine context.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellIterator;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.RecalcListener;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CopyFilter;

public abstract class SheetRecalc
  implements RecalcListener
{
  Workbook book;
  SheetImpl[] sheets;
  RecalcEngine originalState;
  RecalcEngine workState;
  Snapshot undoLog;
  RecalcEngine nextState;
  Snapshot nextUndo;

  public static SheetRecalc create(Workbook book)
  {
    return new HitRecalc(book);
  }

  public static SheetRecalc createWith(Workbook book, SheetImpl[] sheets)
  {
    return new ConditionalRecalc(book, sheets);
  }

  protected SheetRecalc(Workbook book, SheetImpl[] sheets)
  {
    init(book, sheets);
  }

  /**
   * Without explicit sheets, every sheet of the book is included.
   */
  protected SheetRecalc(Workbook book) {
    SheetImpl[] sheets = new SheetImpl[book.getSheetCount()];
    // The test decrements after comparing, so with three sheets j takes 2, 1 and 0.
    for (int j = book.getSheetCount(); (j--) > 0;) {
      sheets[j] = book.getSheetAt(j);
    }
    init(book, sheets);
  }

  private void init(Workbook book, SheetImpl[] sheets)
  {
    this.book = book;
    this.sheets = sheets;
    this.originalState = book.calcEngine();
    // The book's engine is flushed before its state is copied, here and again in prepare.
    this.originalState.flushIfNeeded();
    this.workState = new RecalcEngine();
    this.workState.initLists();
    this.undoLog = collectHits(this.workState, this.originalState);
  }

  protected void clearHits(RecalcEngine state) {
    for (int j = state.refCount(); (j--) > 0;)
      state.getRef(j).clearHit();
  }

  public void onBegin() {
  }

  public void prepare() {
    this.nextState = new RecalcEngine();
    this.nextState.initLists();
    this.originalState.flushIfNeeded();
    this.nextUndo = collectHits(this.nextState, this.originalState);
  }

  public void commit() {
    // The old work engine and undo log must be restored before they are replaced; promoting the
    // next pair first would leave the old log unrestored.
    restoreFrom(this.originalState, this.workState, this.undoLog);
    this.workState = this.nextState;
    this.undoLog = this.nextUndo;
    this.nextState = null;
    this.nextUndo = null;
  }

  public void discard() {
    this.nextState = null;
    this.nextUndo = null;
  }

  protected void advance() {
    prepare();
    commit();
  }

  public void run() {
    // Both copies and every restore in advance fall within one batch of the book's engine context.
    this.originalState.ctx.startBatch();
    advance();
    this.originalState.ctx.endBatch();
  }

  protected void finish(RecalcEngine state) {
    state.rebuildAll();
  }

  protected Snapshot collectHits(RecalcEngine target, RecalcEngine source)
  {
    target.copy(source, new HitFilter(false));
    // The source engine is rebuilt through the overridable finish before its cells are walked for
    // hits.
    finish(source);

    Snapshot log = null;
    CellIterator iterator = source.getCellIteratorInner();
    if (iterator.begin(false)) {
      do {
        CellRecord cell = iterator.getCell();
        SheetCell formulaCell = cell != null ? cell.getFormulaCell() : null;
        if (formulaCell != null) {
          ArrayFormula formula = formulaCell.format;
          if ((formula != null) && (formula.isHit())) {
            // Each snapshot is put in front of the list, so the list runs in reverse walk order.
            log = new Snapshot(formulaCell, log);
          }
        }
      }
      while (iterator.advance());
    }

    return log;
  }

  protected void restoreFrom(RecalcEngine target, RecalcEngine source, Snapshot undo)
  {
    // The copy runs first; the snapshots then overwrite the formulas of the hit cells.
    target.copy(source, new HitFilter(true));
    for (Snapshot snapshot = undo; snapshot != null; snapshot = snapshot.next)
      snapshot.restore();
  }

  public void process(boolean markUsed, boolean full, boolean silent, short kind)
    throws InterruptedException
  {
    if (markUsed)
      for (Snapshot snapshot = this.undoLog; snapshot != null; snapshot = snapshot.next)
        snapshot.markUsed();
  }

  protected static class HitFilter extends CopyFilter
  {
    private boolean restore;

    protected HitFilter(boolean restore)
    {
      this.restore = restore;
    }

    @Override
    public boolean isForward()
    {
      // Exactly one of isForward and isRestore is true for any filter.
      return !this.restore;
    }

    @Override
    public boolean isRestore() {
      return this.restore;
    }
  }

  protected final class Snapshot
  {
    SheetCell cell;
    ArrayFormula emitter;
    SheetRecalc.Snapshot next;

    public void restore()
    {
      // Puts back the formula captured at construction, even when that was null.
      this.cell.format = this.emitter;
    }

    public void markUsed() {
      if (this.emitter != null)
        this.emitter.setUsed();
    }

    public Snapshot(SheetCell cell, SheetRecalc.Snapshot next) {
      this.cell = cell;
      // The formula is captured at construction; markUsed skips a null one.
      this.emitter = this.cell.format;
      this.next = next;
    }
  }
}
