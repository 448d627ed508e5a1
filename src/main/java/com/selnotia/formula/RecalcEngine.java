/*
 * Compiles formula text, ranges and names into token chains, evaluates them through pooled
 * parsers, evaluators and stacks, and rewrites the references inside stored formulas when cells,
 * sheets or names move. The engine owns shared tables of external book groups (groups),
 * book-and-sheet-span records (refs) and external references (extras). Changes to these tables set
 * rebuildNeeded, and ensureReady runs rebuildAll before the next compile or evaluation. Background
 * recalculation starts through scheduleRefresh, which launches at most one thread at a time
 * running run under the context lock. Range updates fill the source and destination fields, then
 * runPass feeds every cell, defined name, hyperlink and shape formula to a RefOperation, while the
 * remap and adjust methods share the cursor, currentFormula and needsCopy fields so a formula is
 * copied only on its first change and interned by remapWith. attach must run before the methods
 * that use ctx, sheets or the lists.
 */
package com.selnotia.formula;

import com.selnotia.drawing.Shape;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.CellFormatter;
import com.selnotia.spreadsheet.CellHyperlink;
import com.selnotia.spreadsheet.CellIterator;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.IndexedItems;
import com.selnotia.spreadsheet.MergeList;
import com.selnotia.spreadsheet.RecalcState;
import com.selnotia.spreadsheet.Record;
import com.selnotia.spreadsheet.ShapeObject;
import com.selnotia.spreadsheet.SheetCollection;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetRef;
import com.selnotia.spreadsheet.StructuredRefResolver;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.filter.FilterVisitor;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.IndexArray;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

public class RecalcEngine extends SharedCellBase implements Runnable {
  /**
   * Factory handed out by getCellFactory: cells are built through newCell with no compiled formula
   * attached, and a record is accepted only when its isValid returns true.
   */
  private final CellRecord.Factory cellFactory = new CellRecord.Factory() {
    @Override
    public CellRecord create(SheetImpl sheet, CellData fmt, int r, int c) {
      return RecalcEngine.this.newCell(sheet, fmt, r, c, null);
    }

    @Override
    public boolean accepts(CellRecord cr) {
      return cr.isValid();
    }
  };

  /**
   * Context used to lock the engine during a background refresh, to check for interruption, to
   * lend and take back string buffers, and whose truncated flag stops scheduleRefresh from
   * starting a thread.
   */
  public EngineContext ctx;

  /**
   * Set by markPending and cleared at the end of resetAndCheckChanged; refreshAll returns at once
   * while it is false.
   */
  boolean pending;
  /**
   * Key obtained once from CopyContext.nextKey; onAssign stores this engine in the copy info under
   * it.
   */
  public static final int threadRunning = CopyContext.nextKey();

  /**
   * Workbooks the engine serves; run, rebuildAll, resetAndCheckChanged and runPass walk them by
   * index.
   */
  SheetCollection sheets;
  boolean marked;
  /**
   * ExternalBook entries; each entry's position is recorded as its legacy new index when it is
   * found or added, and the list is compacted in resetAndCheckChanged.
   */
  IndexArray groups;
  /**
   * CommentShape entries, each a group plus a first and last sheet index; fetchRef appends an
   * entry only when none with the same group and indexes exists.
   */
  IndexArray refs;

  /**
   * ExternalReference entries, each rebound to the engine at the end of rebuildAll.
   */
  IndexArray extras;
  /**
   * The range keys and the pairs of them that the references of the engine's formulas share.
   */
  public IndexArray rangeKeys;
  public IndexArray refPairs;
  /**
   * Interns rewritten formulas through remapWith; its size before and after a reset is one of the
   * counts compared by resetAndCheckChanged.
   */
  NameResolver nameResolver;

  /**
   * Created lazily by getCellIteratorInner and dropped by resetAndCheckChanged; methods that use
   * the field directly, such as rebuildRefs and remapSheet, rely on it having been created first.
   */
  CellIterator cellIterator;
  /**
   * Function and accumulator helpers are made once in attach with fixed constructor arguments and
   * kept for the engine's life.
   */
  FlagStore flagStore;
  LogicalFunc trueStore;

  LogicalFunc falseStore;
  NumericCounter tracker;

  NonEmptyCounter counter;
  TextCounter textCounter;

  AverageFunc2 scanHelper;
  WeightedMomentAccumulator weightedMoments;

  MaxScalarFunc styleHolder;
  MinScalarFunc valueHolder;

  NpvFunc cellMerger;
  ProductOp productOp;
  VarianceFunction insertTracker;

  VarianceFunction deleteTracker;
  VarianceFunction sharedInsertTracker;
  VarianceFunction sharedDeleteTracker;

  RecordCopier recordCopier;
  SignedPresentValueFunc dirtyTracker;

  /**
   * Source span of the pending range operation, set by updateRange: book, first and last sheet,
   * first and last row and column; adjustRefs tests each reference end against it.
   */
  Workbook editBook;
  int editFirstSheet;
  int srcFirstRow;
  int srcFirstCol;
  int editLastSheet;

  int srcLastRow;
  int srcLastCol;
  /**
   * Destination span with the same layout; a reference that ends up unmoved inside it is dropped
   * by adjustRefs.
   */
  Workbook targetBook;
  int targetFirstSheet;

  int dstFirstRow;
  int dstFirstCol;
  int targetLastSheet;
  int dstLastRow;
  int dstLastCol;
  /**
   * Rows between source and destination, dstRow1 - srcRow1; moving a block from row 5 to row 8
   * gives 3, moving it back gives -3.
   */
  int rowShift;
  /** The number of rows of a sheet. */
  final int rowLimit = 1048576;

  /**
   * Columns between source and destination, computed the same way as rowShift.
   */
  int colShift;
  /**
   * Cell whose formula is being rewritten; relative reference ends are stored as offsets from it
   * and resolved through shiftRowIdx and shiftColIdx.
   */
  int anchorRow;
  int anchorCol;
  /**
   * Maps a source sheet index to its sheet in the target book, with null where a sheet has no
   * counterpart; fixRefs and hasSheets read it.
   */
  SheetImpl[] sheetsByIndex;
  /**
   * One flag per sheet of the target book, set for each sheet that some mapping entry points to.
   */
  boolean[] sheetUsed;
  /**
   * Decoded from the updateRange flags: bit 0x80 gives clearFormats, 0x1 extendRefs and 0x4
   * clipRefs.
   */
  boolean clearFormats;

  boolean extendRefs;
  boolean clipRefs;
  /**
   * shiftDown needs bit 0x10 set with 0x40 clear, shiftRight needs 0x20 set with 0x40 clear, and
   * noShift holds when neither does; flags 0x10 give shiftDown, while 0x50 give noShift.
   */
  boolean shiftDown;
  boolean shiftRight;
  boolean noShift;

  /**
   * Non-null only during recalcDefinedName; remapFormulaIn then relinks name tokens that refer to
   * this name instead of rebinding every token.
   */
  DefinedName currentName;
  /**
   * True when the anchor cell lies inside the target span; shiftRowIdx and shiftColIdx then
   * subtract the shift while resolving an offset.
   */
  boolean inTarget;
  /**
   * While true, adjustRefs treats every relative end as fixed, so only absolute ends can move or
   * be tested against the source span.
   */
  boolean firstPass;
  /**
   * Set by updateRange and cleared at the end of remapSheet; adjustRefs reads it when deciding
   * whether an end on the source boundary moves.
   */
  boolean inRangeUpdate;
  /**
   * True while currentFormula is still the shared original; commitPending copies it once and
   * clears the flag, so later changes to the same formula write to that copy.
   */
  boolean needsCopy;

  /**
   * Free builders chained through their next field; borrowBuilder pops and releaseBuilder pushes.
   */
  protected FormulaBuilder builderPool;
  /**
   * Set by adjustRefs when a reference is shifted off the sheet or lands wholly in the
   * destination; the token is then replaced by an error marker.
   */
  boolean dropped;
  /**
   * Token being rewritten; commitPending moves it to the matching token of the copy so edits land
   * there.
   */
  FormulaToken cursor;

  ArrayFormula currentFormula;
  /**
   * Free parsers chained through parentParser; cleared by resetAndCheckChanged.
   */
  private FormulaParser parserPool;

  protected Evaluator evaluatorPool;
  EvalStack stackPool;
  /**
   * 256 buffers made on the first borrowEvalStack call and shared by every EvalStack created
   * afterwards.
   */
  TextBuffer[] textBuffers;
  AreaPtg areaTemplate = new AreaPtg(0, 0, 0, 0, false, false, false, false, (short) 37, 0);

  /**
   * When non-null, fixRefs relinks name tokens against this sheet through linkAddinsWith.
   */
  SheetImpl recalcSheet;

  /**
   * Creates the five lists empty; calling it again discards every entry they held.
   */
  public void initLists() {
    groups = new IndexArray(ExternalBook.class);
    refs = new IndexArray(CommentShape.class);
    extras = new IndexArray(ExternalReference.class);
    rangeKeys = new IndexArray(CellRangeKey.class);
    refPairs = new IndexArray(SheetRefPair.class);
  }

  /**
   * A range key was added to rangeKeys: the engine's tables are rebuilt before their next use.
   */
  public void keyAdded() {
    rebuildNeeded = true;
  }

  /**
   * Stores the workbook collection and context, then builds each helper; the four VarianceFunction
   * helpers cover every combination of their two boolean arguments.
   */
  public void attach(SheetCollection s, EngineContext ctx) {
    this.sheets = s;
    this.ctx = ctx;
    flagStore = new FlagStore();
    trueStore = new LogicalFunc(true);
    falseStore = new LogicalFunc(false);
    tracker = new NumericCounter();
    counter = new NonEmptyCounter();
    textCounter = new TextCounter();
    scanHelper = new AverageFunc2();
    weightedMoments = new WeightedMomentAccumulator();
    styleHolder = new MaxScalarFunc();
    valueHolder = new MinScalarFunc();
    cellMerger = new NpvFunc();
    productOp = new ProductOp();
    insertTracker = new VarianceFunction(true, false);
    deleteTracker = new VarianceFunction(false, false);
    sharedInsertTracker = new VarianceFunction(true, true);
    sharedDeleteTracker = new VarianceFunction(false, true);
    recordCopier = new RecordCopier();
    dirtyTracker = new SignedPresentValueFunc();
    initLists();
    nameResolver = new NameResolver();
  }

  static final boolean isSupported() {
    return true;
  }

  /**
   * ensureReady runs first so the tables are current; nothing happens while the book's state is
   * disabled. A workbook qualifies when its recalc is pending, when possiblyChanged is false, or
   * when needsUpdate is true, and its pending flag is passed on as the beep argument. With
   * possiblyChanged false, the entry at modified.length - 1 always qualifies, so it is the one
   * recalculated.
   */
  public void refreshBook(Workbook book, boolean recalc, boolean possiblyChanged) throws InterruptedException {
    ensureReady();
    RecalcState pmc = book.calcEngine;
    if (!pmc.enabled)
      return; 
    Workbook[] modified = pmc.workbooks;
    // recalculates only the last workbook that qualifies
    for (int i = modified.length; i-- > 0; ) {
      Workbook bk = modified[i];
      if (bk.recalcPending || !possiblyChanged || bk.needsUpdate()) {
        recalcBook(bk, recalc, bk.recalcPending);
        return;
      }
    } 
  }

  /**
   * rebuildAll runs only after some change set rebuildNeeded, and it clears the flag when it
   * finishes.
   */
  public void flushIfNeeded() {
    if (rebuildNeeded)
      rebuildAll(); 
  }

  public void ensureReady() {
    flushIfNeeded();
  }

  public ChartRange evalCell(DrawObject drawObj, SheetImpl sh, int row, int col, boolean clear) {
    return evalCell(drawObj, sh, row, col, clear, false);
  }

  /**
   * The cast requires the book's calc state to be a RecalcContext, which is what createState
   * makes.
   */
  public ChartRange evalCell(DrawObject drawObj, SheetImpl sh, int row, int col, boolean clear, boolean forChart) {
    ensureReady();
    RecalcContext pmc = (RecalcContext) sh.workbook.calcEngine;
    return pmc.evalCell(drawObj, sh, row, col, clear, forChart);
  }

  /**
   * compileText returns null for null or empty text, which is reported as an XlsException;
   * otherwise the compiled formula is evaluated at the default cell, with value passed as the
   * clear argument.
   */
  public ChartRange parseAndEval(String text, SheetImpl defaultSheet, int defaultRow, int defaultCol, boolean value, FormatOptions fo) throws XlsException {
    DrawObject n = compileText(text, defaultSheet.getBook(), defaultSheet, defaultRow, defaultCol, 1048576, null, fo);
    if (n == null)
      throw new XlsException("eBadFormula"); 
    return evalCell(n, defaultSheet, defaultRow, defaultCol, value);
  }

  public ChartRange evalInto(DrawObject drawObj, SheetImpl ctx, Record out) {
    Evaluator e1 = borrowEvaluator((RecalcContext) ctx.workbook.calcEngine);
    Evaluator e = e1;
    // The stack is reset to its base before the run and again after it, so a pooled evaluator
    // starts empty each time.
    e.stack = e.baseStack;
    try {
      e.output = out;
      e.depth = 0;
      e.index = 0;
      e.sheet = ctx;
      e.book = ctx.workbook;
      // The loop body is empty, so each token's apply must advance e.nextToken, and the run ends at
      // null.
      for (e.nextToken = ((ArrayFormula) drawObj).head; e.nextToken != null; e.nextToken.apply(e));
      // After the last token, the top of the stack captures the result and that value is saved
      // into out.
      e.top.capture(e);
      out.saveTo(e.top);
      e.stack = e.baseStack;
    } catch (Exception exc) {
      // Any exception while the tokens run stores a value with error code 3 into out instead of
      // propagating.
      CellValue tempRef = new CellValue();
      tempRef.setErrorCode((short) 3);
      out.saveTo(tempRef);
      return null;
    } finally {
      // On every path the output is cleared and the evaluator is reset and put back in the pool,
      // so a later borrow does not write into this record.
      e.output = null;
      if (e1 != null)
        returnEvaluator(e1); 
      e1 = null;
    } 
    return null;
  }

  /**
   * Copies both spans into the fields, decodes the flags and computes the shifts; for a block
   * moved from row 5, column 2 to row 8, column 2, rowShift is 3 and colShift is 0. firstPass is
   * set false so relative ends may move, then a RangeShiftOp pass walks every formula.
   */
  public void updateRange(Workbook srcBook, int srcSheet1, int srcRow1, int srcCol1, int srcSheet2, int srcRow2, int srcCol2, Workbook dstBook, int dstSheet1, int dstRow1, int dstCol1, int dstSheet2, int dstRow2, int dstCol2, int flags) {
    editBook = srcBook;
    editFirstSheet = srcSheet1;
    srcFirstRow = srcRow1;
    srcFirstCol = srcCol1;
    editLastSheet = srcSheet2;
    srcLastRow = srcRow2;
    srcLastCol = srcCol2;
    targetBook = dstBook;
    targetFirstSheet = dstSheet1;
    dstFirstRow = dstRow1;
    dstFirstCol = dstCol1;
    targetLastSheet = dstSheet2;
    dstLastRow = dstRow2;
    dstLastCol = dstCol2;
    clearFormats = ((flags & 0x80) != 0);
    extendRefs = ((flags & 0x1) != 0);
    clipRefs = ((flags & 0x4) != 0);
    shiftDown = ((flags & 0x50) == 16);
    shiftRight = ((flags & 0x60) == 32);
    noShift = !(shiftDown | shiftRight);
    rowShift = dstRow1 - srcRow1;
    colShift = dstCol1 - srcCol1;
    firstPass = false;
    inRangeUpdate = true;
    runPass(new RangeShiftOp(this, srcBook, srcSheet1, srcRow1, srcCol1, srcSheet2, srcRow2, srcCol2, dstBook, dstSheet1, dstRow1, dstCol1, dstSheet2, dstRow2, dstCol2, flags));
  }

  /**
   * Walks the sheet's listeners from the last row to the first and remaps both formulas of each
   * rule; a formula is reassigned only when remapFormula returns a different object.
   */
  void rebuildRefs(SheetImpl sheet) {
    // The iterator is pointed at this sheet and its workbook for the walk and released at the end,
    // since adjustRefs and name lookups read the current sheet from it.
    this.cellIterator.setOverrideSheet(sheet.workbook);
    this.cellIterator.setSheetRef(sheet);
    for (int i = sheet.countRows(); i-- > 0; ) {
      MergeList hyp = sheet.findListener(i);
      for (int k = hyp.getRuleCount(); k-- > 0; ) {
        CellFormat tip = hyp.getRule(k);
        ArrayFormula fmla = tip.first.formula;
        if (fmla != null) {
          ArrayFormula nf = remapFormula(fmla);
          if (nf != fmla)
            tip.first.formula = nf; 
        } 
        fmla = tip.second.formula;
        if (fmla != null) {
          ArrayFormula nf = remapFormula(fmla);
          if (nf != fmla)
            tip.second.formula = nf; 
        } 
      } 
    } 
    this.cellIterator.clearSheetRef();
    this.cellIterator.clearOverrideSheet();
  }

  /**
   * Each range of each listener is remapped with its top-left cell as the anchor, so relative
   * offsets resolve from that cell, and inTarget is worked out for that anchor.
   */
  private void remapSheet(Workbook book, SheetImpl sheet) {
    this.firstPass = false;
    this.cellIterator.setOverrideSheet(book);
    this.cellIterator.setSheetRef(sheet);
    for (int i = sheet.countRows(); i-- > 0; ) {
      MergeList hyp = sheet.findListener(i);
      CellFormat.Entries list1 = hyp.getEntries();
      // Holds the entries given to the previous range; null before the first range, so the first
      // range always keeps its listener and takes its remapped entries.
      CellFormat.Entries list = null;
      for (int k = hyp.getRangeCount(); k-- > 0; ) {
        CellRange2 ca = hyp.getRange(k);
        this.anchorRow = ca.getFirstRow();
        this.anchorCol = ca.getFirstCol();
        this.inTarget = (book == this.targetBook && sheet.getSheetNumber() >= this.targetFirstSheet && sheet.getSheetNumber() <= this.targetLastSheet && inBounds(this.anchorRow, this.anchorCol));
        CellFormat.Entries nf = remapEntries(list1, sheet);
        // ranges whose remapped entries differ from the previous range move to a new list
        if (list != null && !list.equals(nf)) {
          hyp.remove(ca);
          MergeList nh = MergeList.create(sheet);
          nh.add(ca);
          nh.setEntries(nf);
          sheet.addConditionalFormat(nh);
          continue;
        }
        hyp.setEntries(nf);
        list = nf;
      } 
    } 
    this.cellIterator.clearSheetRef();
    this.cellIterator.clearOverrideSheet();
    // The anchor, inTarget, inRangeUpdate and firstPass are put back to their idle values for the
    // passes that follow.
    this.anchorCol = this.anchorRow = 0;
    this.inTarget = false;
    this.inRangeUpdate = false;
    this.firstPass = true;
  }

  /**
   * The list is cloned through a pooled CopyInfo, so the entries other ranges still hold are not
   * changed; both formulas of each cloned entry are remapped, and the CopyInfo is released before
   * returning.
   */
  private CellFormat.Entries remapEntries(CellFormat.Entries list, SheetImpl sheet) {
    CopyInfo info = CopyInfo.obtain();
    CellFormat.Entries nl = (CellFormat.Entries) list.clone(info);
    for (int j = nl.size(); j-- > 0; ) {
      CellFormat f = nl.get(j);
      ArrayFormula fmla = f.first.formula;
      if (fmla != null) {
        ArrayFormula nf = remapFormulaIn(sheet, fmla);
        if (nf != fmla)
          f.first.formula = nf; 
      } 
      fmla = f.second.formula;
      if (fmla != null) {
        ArrayFormula nf = remapFormulaIn(sheet, fmla);
        if (nf != fmla)
          f.second.formula = nf; 
      } 
    } 
    CellFormat.Entries entries1 = nl;
    info.release();
    return entries1;
  }

  /**
   * Every span and the flags are zero, so noShift holds and both shifts are 0; with currentName
   * set, remapFormulaIn relinks only the tokens naming this definition, and the field is cleared
   * afterwards.
   */
  public void recalcDefinedName(DefinedName name) {
    this.currentName = name;
    Workbook book = name.getBook();
    updateRange(book, 0, 0, 0, 0, 0, 0, book, 0, 0, 0, 0, 0, 0, 0);
    this.currentName = null;
  }

  /**
   * A sheet-scoped name was taken off its list: the formulas that name it are relinked, as when
   * its formula is deleted.
   */
  public void removeName(DefinedName name) {
    recalcDefinedName(name);
  }

  /**
   * Every token, the last one included, is passed to fixRefs; the head must be non-null because
   * the loop reads cursor.next before testing it. When fixRefs forced a copy, the interned copy is
   * returned, otherwise the original.
   */
  ArrayFormula remapFormula(ArrayFormula fmla) {
    this.currentFormula = fmla;
    this.needsCopy = true;
    for (this.cursor = fmla.head; ; this.cursor = this.cursor.next) {
      fixRefs(this.cursor);
      if (this.cursor.next == null)
        break; 
    } 
    return (fmla != this.currentFormula) ? remapWith(this.currentFormula) : fmla;
  }

  /**
   * sheetUsed is sized from the target book's sheet count, and each non-null mapping entry flags
   * its sheet number before the SheetSyncOp pass runs.
   */
  public void bindSheets(Workbook src, Workbook dst, SheetImpl[] mapping) {
    this.editBook = src;
    this.targetBook = dst;
    this.sheetsByIndex = mapping;
    this.sheetUsed = new boolean[this.targetBook.getSheetCount()];
    for (int t = 0; t < mapping.length; t++) {
      if (mapping[t] != null)
        this.sheetUsed[mapping[t].getSheetNumber()] = true; 
    } 
    runPass(new SheetSyncOp(this));
  }

  /**
   * For every ref of this book with sheet indexes, both ends are mapped through map with the sign
   * bit masked off.
   */
  public void remapRows(Workbook book, int[] map) {
    for (int i = refs.size(); i-- > 0; ) {
      CommentShape r = getRef(i);
      if (r.book.sheet == book && r.firstIndex >= 0) {
        if (r.lastIndex < r.firstIndex)
          throw new AssertionError(); 
        int min = map[r.firstIndex] & Integer.MAX_VALUE;
        int max = map[r.lastIndex] & Integer.MAX_VALUE;
        // When the mapped ends cross, the first end walks forward if its map entry has the sign
        // bit set, otherwise the last end walks backward, until min is no greater than max; the
        // assertions stop a walk that passes the other end.
        if (min > max)
          if (map[r.firstIndex] < 0) {
            int t = r.firstIndex;
            do {
              if (t > r.lastIndex)
                throw new AssertionError(); 
              min = map[t++] & Integer.MAX_VALUE;
            } while (min > max);
          } else {
            int t = r.lastIndex;
            do {
              if (t < r.firstIndex)
                throw new AssertionError(); 
              max = map[t--] & Integer.MAX_VALUE;
            } while (min > max);
          }  
        if (min > max)
          throw new AssertionError(); 
        r.firstIndex = (short) min;
        r.lastIndex = (short) max;
      } 
    } 
    // The new indexes are stored as shorts, then markDirty schedules a rebuild.
    markDirty();
  }

  /**
   * Acts only when delta is negative, with firstSheet..lastSheet as the removed span. A ref that
   * misses the span or covers more than it on both sides is kept; one starting before it is cut to
   * end at firstSheet - 1; one ending after it starts at lastSheet + 1; one wholly inside becomes
   * -1, -1. A ref 1..5 with span 3..7 becomes 1..2.
   */
  public void shiftRows(Workbook book, int firstSheet, int lastSheet, int delta) {
    for (int i = refs.size(); i-- > 0; ) {
      CommentShape r = getRef(i);
      if (r.book.sheet == book && delta < 0) {
        int min = r.firstIndex;
        int max = r.lastIndex;
        if (max < firstSheet || min > lastSheet || (
          min < firstSheet && max > lastSheet))
          continue; 
        if (min < firstSheet) {
          max = firstSheet - 1;
        } else if (max > lastSheet) {
          min = lastSheet + 1;
        } else {
          min = max = -1;
        } 
        r.firstIndex = (short) min;
        r.lastIndex = (short) max;
      } 
    } 
    markDirty();
  }

  public CellRecord.Factory getCellFactory() {
    return this.cellFactory;
  }

  /**
   * The compiled object becomes the cell's formula, so n must be null or an ArrayFormula for the
   * cast to succeed.
   */
  public CellRecord newCell(SheetImpl sh, CellData record, int row, int col, DrawObject n) {
    SheetCell f = new SheetCell(sh, record, row, col);
    f.format = (ArrayFormula) n;
    return f;
  }

  public FormulaCodec createCodec(Workbook book, short formatType) {
    return new FormulaCodec(this, book, FileFormat.fromCode(formatType));
  }

  /**
   * Each book gets its own RecalcContext; rebuildAll replaces any context whose workbook list does
   * not have exactly one entry.
   */
  public RecalcState createState(Workbook book) {
    return new RecalcContext(book);
  }

  /**
   * An operand holding no value, bound to this engine's context.
   */
  public ChartRange newRange() {
    return new Operand(null, this.ctx);
  }

  /**
   * Builds the same kind of codec as createCodec.
   */
  public FormulaCodec createBookCodec(Workbook book, short formatType) {
    return new FormulaCodec(this, book, FileFormat.fromCode(formatType));
  }

  /**
   * The book's calc state is set back to 0 before it is marked dirty and a refresh is scheduled.
   */
  public void resetBook(Workbook book) {
    ((RecalcContext) book.calcEngine).calcState = 0;
    flushBook(book);
  }

  /**
   * A volatile formula was read into the book: the book is recalculated on its next refresh.
   */
  public void registerVolatile(Workbook book) {
    book.recalcPending = true;
  }

  public void flushBook(Workbook book) {
    book.calcEngine.markDirty();
    scheduleRefresh();
  }

  /**
   * The next ensureReady then runs rebuildAll, and the background thread is started when none is
   * running.
   */
  public void markDirty() {
    this.rebuildNeeded = true;
    scheduleRefresh();
  }

  /**
   * Only the first call after a reset schedules a refresh; later calls find pending already true.
   */
  public void markPending() {
    if (!this.pending) {
      this.pending = true;
      scheduleRefresh();
    } 
  }

  /**
   * Returns false without starting a thread when the context is truncated. Under the monitor a
   * thread is started only while running is false, and running stays true until run's finally
   * block clears it, so two refresh threads never overlap. The result is true whenever the context
   * is not truncated.
   */
  private boolean scheduleRefresh() {
    if (this.ctx.truncated)
      return false; 
    synchronized (this) {
      if (!this.running) {
        this.running = true;
        this.restartPending = false;
        Thread t = new Thread(this);
        t.start();
      } 
      return this.running;
    }
  }

  /**
   * forceEnabled becomes the interruptible argument, and an empty workbook collection is passed as
   * the clean argument.
   */
  public void refreshAll(boolean forceEnabled) throws InterruptedException {
    if (!this.pending)
      return; 
    ensureReady();
    resetAndCheckChanged(forceEnabled, (this.sheets.getSheetCount() == 0));
  }

  /**
   * True from the moment a thread is started until its run method ends.
   */
  private boolean running;
  /**
   * Set when a run is interrupted; stop and scheduleRefresh clear it, and run starts a new thread
   * only while it is still set.
   */
  private boolean restartPending;
  /**
   * Set on interruption and cleared once the retry is decided; a second interruption while it is
   * set does not queue another retry.
   */
  private boolean interruptPending;

  /**
   * Keeps a refresh that was interrupted from starting itself again; refreshAll starts the
   * calculator again.
   */
  public void stop() {
    synchronized (this) {
      this.restartPending = false;
    }
  }

  @Override
  public void run() {
    // refreshed records whether the per-book loop finished, which picks the wait before a retry: a
    // short yield when the books themselves were interrupted, one second when refreshAll was.
    boolean refreshed = false;
    boolean requeue = false;
    try {
      this.ctx.lock();
      ensureReady();
      for (int i = 0; i < this.sheets.getSheetCount(); i++) {
        Workbook blk = this.sheets.getSheet(i);
        if (!blk.headless)
          refreshBook(blk, true, true); 
      } 
      refreshed = true;
      refreshAll(true);
    } catch (InterruptedException internal) {
      // requeue is true only when no earlier interruption is still waiting, so a retry is queued
      // once per interruption cycle.
      synchronized (this) {
        requeue = !this.interruptPending;
        this.restartPending = true;
        this.interruptPending = true;
      } 
    } finally {
      // running is cleared before the context lock is released, so scheduleRefresh may start a new
      // thread from here on.
      synchronized (this) {
        this.running = false;
      }
      this.ctx.unlock();
    } 
    if (!requeue)
      return; 
    if (!refreshed) {
      Thread.yield();
    } else {
      try {
        Thread.sleep(1000L);
      } catch (Throwable throwable) {}
    } 
    // A stop made during the wait ends the retry here, without taking the context lock.
    synchronized (this) {
      if (!this.restartPending) {
        this.interruptPending = false;
        return;
      } 
    }
    // The restart flag is read again while holding the context lock; the new thread is scheduled
    // only after that lock is released.
    this.ctx.lock();
    try { synchronized (this) {
        this.interruptPending = false;
        if (!this.restartPending)
          return;  }
    } finally { this.ctx.unlock(); }
     scheduleRefresh();
  }

  /**
   * Each compile method borrows a builder, starts an empty formula, adds tokens, builds the result
   * and puts the builder back in the pool.
   */
  public DrawObject compileCellGrid(CellGrid grid) throws XlsException {
    FormulaBuilder pc = borrowBuilder();
    pc.begin(false);
    pc.addArray(grid, true, (short) 64, 0);
    DrawObject n = pc.build();
    releaseBuilder(pc);
    return n;
  }

  public DrawObject compileValue(CellValue value) {
    FormulaBuilder pc = borrowBuilder();
    pc.begin(false);
    pc.addValue(value, 0);
    DrawObject n = pc.build();
    releaseBuilder(pc);
    return n;
  }

  /**
   * A one-cell range becomes a single reference token and any other range an area token, with
   * every end non-relative.
   */
  public DrawObject compileRange(CellRange2 range) {
    FormulaBuilder pc = borrowBuilder();
    pc.begin(false);
    if (range.isSingle()) {
      pc.addRef(range.getFirstRow(), range.getFirstCol(), false, false, (short) 36, 0);
    } else {
      pc.addArea(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false, false, false, false, (short) 37, 0);
    } 
    DrawObject n = pc.build();
    releaseBuilder(pc);
    return n;
  }

  /**
   * The ref spans only the context sheet in the context's workbook, with book as owner, and every
   * token carries that ref.
   */
  public DrawObject compileRangeRef(SheetImpl ctx, Workbook book, CellRange2 range) {
    FormulaBuilder pc = borrowBuilder();
    CommentShape record = findRef(ctx.workbook, ctx.getSheetNumber(), ctx.getSheetNumber(), book);
    pc.begin(false);
    if (range.isSingle()) {
      pc.addRef3d(record, range.getFirstRow(), range.getFirstCol(), false, false, (short) 58, 0);
    } else {
      pc.addArea3d(record, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false, false, false, false, (short) 59, 0);
    } 
    DrawObject n = pc.build();
    releaseBuilder(pc);
    return n;
  }

  public DrawObject compileName(DefinedName name) {
    FormulaBuilder pc = borrowBuilder();
    pc.begin(false);
    pc.addToken(new FuncToken(name, (short) 67, 0), 1);
    DrawObject n = pc.build();
    releaseBuilder(pc);
    return n;
  }

  /**
   * The ref uses sheet indexes -2, -2, a pair that rebuildAll leaves as it is. When the name's
   * book is the parent, no add-in index is used; otherwise the name is looked up in the external
   * book or added to it.
   */
  public DrawObject compileExternName(Workbook ctx, Workbook parent, DefinedName r) {
    AddinFunctionRef index;
    CommentShape link = findRef(parent, -2, -2, ctx);
    ExternalBook book = link.book;
    if (ctx == parent) {
      index = null;
    } else {
      index = book.getOrAddRef(this.ctx, r.getName(), -1);
    } 
    FormulaBuilder pc = borrowBuilder();
    pc.begin(false);
    pc.addToken(new NameRefToken(book, r, index, (short) 89, 0), 1);
    DrawObject n = pc.build();
    releaseBuilder(pc);
    return n;
  }

  /**
   * One token is added per range, and a token with code 16 follows each range after the first, so
   * three ranges give R1, R2, token, R3, token.
   */
  public DrawObject compileRanges(SheetImpl ctx, Workbook book, IndexedItems ranges) {
    FormulaBuilder pc = borrowBuilder();
    CommentShape link = findRef(ctx.workbook, ctx.getSheetNumber(), ctx.getSheetNumber(), book);
    pc.begin(false);
    for (int i = 0; i < ranges.size(); i++) {
      CellRange2 ca = ranges.get(i);
      if (ca.isSingle()) {
        pc.addRef3d(link, ca.getFirstRow(), ca.getFirstCol(), false, false, (short) 58, 0);
      } else {
        pc.addArea3d(link, ca.getFirstRow(), ca.getFirstCol(), ca.getLastRow(), ca.getLastCol(), false, false, false, false, (short) 59, 0);
      } 
      if (i > 0)
        pc.addToken(new FormulaToken((short) 16, 0), 0); 
    } 
    DrawObject n = pc.build();
    releaseBuilder(pc);
    return n;
  }

  /**
   * Null or empty text returns null without parsing; the borrowed buffer goes back to the context
   * after compiling.
   */
  public DrawObject compileText(String s, Workbook book, SheetImpl sh, int row, int col, int flags, short[] outNames, FormatOptions fl) throws XlsException {
    if (s == null || s.length() == 0)
      return null; 
    CharBuffer b = this.ctx.obtainString(s);
    DrawObject n = compileBuffer(b, book, sh, row, col, flags, outNames, fl);
    this.ctx.releaseBuffer(b);
    return n;
  }

  /**
   * ensureReady runs first so the name and ref tables are current; the parser is borrowed for the
   * given cell with extended references turned off and returned once parsing finishes.
   */
  public DrawObject compileBuffer(CharBuffer buf, Workbook book, SheetImpl sh, int row, int col, int flags, short[] outNames, FormatOptions fo) throws XlsException {
    ensureReady();
    FormulaParser pr = borrowParser(book, sh, row, col);
    pr.useExtendedRefs = false;
    DrawObject n = pr.parseFormula(buf, flags, outNames, fo);
    returnParser(pr);
    return n;
  }

  /**
   * Same as compileBuffer, except that x decides whether the parser uses extended references.
   */
  public DrawObject compileBufferFlag(CharBuffer buf, Workbook book, SheetImpl sh, int row, int col, int flags, short[] outNames, FormatOptions fo, boolean x) throws XlsException {
    ensureReady();
    FormulaParser pr = borrowParser(book, sh, row, col);
    pr.useExtendedRefs = x;
    DrawObject n = pr.parseFormula(buf, flags, outNames, fo);
    returnParser(pr);
    return n;
  }

  /**
   * Same as compileBuffer, with the resolver given to the parser as its name table.
   */
  public DrawObject compileBufferStructured(CharBuffer buf, StructuredRefResolver resolver, Workbook book, SheetImpl sh, int row, int col, int flags, short[] outNames, FormatOptions fo) throws XlsException {
    ensureReady();
    FormulaParser pr = borrowParser(book, sh, row, col);
    pr.nameTable = resolver;
    DrawObject n = pr.parseFormula(buf, flags, outNames, fo);
    returnParser(pr);
    return n;
  }

  public DrawObject compileTextBuffer(TextBuffer s, Workbook book, SheetImpl sh, int row, int col, int flags, short[] outNames, FormatOptions fl) throws XlsException {
    CharBuffer b = this.ctx.obtainFromBuffer(s);
    DrawObject n = compileBuffer(b, book, sh, row, col, flags, outNames, fl);
    this.ctx.releaseBuffer(b);
    return n;
  }

  /**
   * The parser is set up with no sheet, cell 0, 0, and out as its record, and parses with flags
   * 8192.
   */
  public DrawObject compileTextWithRecord(TextBuffer s, Workbook book, Record out, short[] outNames, FormatOptions formatHandler) throws XlsException {
    flushIfNeeded();
    CharBuffer b = this.ctx.obtainFromBuffer(s);
    ArrayFormula n = borrowParserFor(book, out).parseFormula(b, 8192, outNames, formatHandler);
    this.ctx.releaseBuffer(b);
    return n;
  }

  public void recalcBook(Workbook book, boolean force, boolean beep) throws InterruptedException {
    ensureReady();
    ((RecalcContext) book.calcEngine).recalc(force, beep);
  }

  public void recalcCell(SheetImpl sh, int row, int col) {
    ensureReady();
    ((RecalcContext) sh.workbook.calcEngine).recalcCell(sh, row, col);
  }

  public TextBuffer evalFormula(DrawObject obj, Workbook book, SheetImpl sh, int row, int col, FormatOptions fl) {
    return evalFormulaAt(obj, book, sh, row, col, fl, 0);
  }

  /**
   * skipCheck is set false for this call; evalFormulaFlag lets the caller choose it.
   */
  public TextBuffer evalFormulaAt(DrawObject obj, Workbook book, SheetImpl sh, int row, int col, FormatOptions formatHandler, int offset) {
    EvalStack eval = borrowEvalStack(book, sh, (ArrayFormula) obj, row, col);
    eval.skipCheck = false;
    return eval.evaluate(-1, formatHandler, offset);
  }

  public TextBuffer evalFormulaFlag(DrawObject obj, Workbook book, SheetImpl sh, int row, int col, FormatOptions formatHandler, int offset, boolean skipCheck) {
    EvalStack eval = borrowEvalStack(book, sh, (ArrayFormula) obj, row, col);
    eval.skipCheck = skipCheck;
    return eval.evaluate(-1, formatHandler, offset);
  }

  /**
   * The record is set on the stack for this call and cleared afterwards; no sheet is given and the
   * cell is 0, 0.
   */
  public TextBuffer evalRecord(DrawObject n, Workbook book, Record out, FormatOptions formatHandler) {
    EvalStack eval = borrowEvalStack(book, null, (ArrayFormula) n, 0, 0);
    eval.record(out);
    TextBuffer result = eval.evaluate(-1, formatHandler, 0);
    eval.record(null);
    return result;
  }

  @Override
  protected final Mutable newCopy(CopyInfo cd) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void onAssign(SharedConst source, CopyInfo cd, boolean copyCtx) {
    // After the base assignment, this engine is registered in cd under the threadRunning key.
    super.onAssign(source, cd, copyCtx);
    cd.put(threadRunning, this);
  }

  @Override
  protected void afterCopy(Const source, CopyInfo cd) {
    // Copies groups, refs and extras from the source engine through cd; rangeKeys and refPairs are
    // not copied here.
    RecalcEngine pl = (RecalcEngine) source;
    this.groups.copy(pl.groups, cd);
    this.refs.copy(pl.refs, cd);
    this.extras.copy(pl.extras, cd);
  }

  // turns a stored relative row offset into an absolute row index
  int shiftRowIdx(int row) {
    // With anchorRow 10, an offset of -3 stored in 20 bits as 1048573 gives 1048583, which the
    // mask wraps to 7; inside the target with rowShift 2 the same offset gives 5.
    return (this.inTarget ? (row + this.anchorRow - this.rowShift) : (row + this.anchorRow)) & 0xFFFFF;
  }

  // turns a stored relative column offset into an absolute column index
  int shiftColIdx(int col) {
    // Same as shiftRowIdx but with a 14-bit mask, so results stay within 0..16383.
    return (this.inTarget ? (col + this.anchorCol - this.colShift) : (col + this.anchorCol)) & 0x3FFF;
  }

  /**
   * With no currentName, every token is bound to this engine, except that a leading type-1 token
   * is skipped when clipRefs is set. With currentName set, only FuncToken tokens of value class 35
   * are relinked. The do-while loops require a non-null head.
   */
  ArrayFormula remapFormulaIn(SheetImpl sheet, ArrayFormula fmla) {
    this.currentFormula = fmla;
    this.needsCopy = true;
    this.cursor = fmla.head;
    if (this.currentName == null) {
      if (this.cursor.type == 1 && this.clipRefs)
        this.cursor = this.cursor.next; 
      do {
        this.cursor.bindBook(this);
      } while ((this.cursor = this.cursor.next) != null);
    } else {
      do {
        if (this.cursor.getValueClass() == 35 && this.cursor instanceof FuncToken) {
          DefinedName r = ((FuncToken) this.cursor).nameRecord;
          // Only the name being recalculated is relinked; other name tokens stay as they are.
          DefinedName nr = remapDefinedName(sheet, r);
          if (nr != r)
            ((FuncToken) this.cursor).nameRecord = nr; 
        } 
      } while ((this.cursor = this.cursor.next) != null);
    } 
    return (fmla != this.currentFormula) ? remapWith(this.currentFormula) : fmla;
  }

  /**
   * When linkAddinsWith returns a different name, commitPending copies the formula first and moves
   * cursor onto the copy, so the assignment in remapFormulaIn changes the copy and not the shared
   * original.
   */
  private DefinedName remapDefinedName(SheetImpl sheet, DefinedName r) {
    if (r == this.currentName) {
      r = r.linkAddinsWith(sheet);
      if (r != this.currentName && this.needsCopy)
        commitPending(false); 
    } 
    return r;
  }

  // copies the shared formula before it is changed and, if asked, puts an error token in the cursor's place
  void commitPending(boolean insertMarker) {
    FormulaToken t1, t2;
    // The original and the copy are walked in step until the original reaches cursor, so cursor
    // must be a token of currentFormula or the walk runs off the chain.
    if (this.needsCopy) {
      ArrayFormula nf = this.currentFormula.copyFor(new CopyContext());
      t1 = this.currentFormula.head;
      t2 = nf.head;
      while (t1 != this.cursor) {
        t1 = t1.next;
        t2 = t2.next;
      } 
      this.cursor = t2;
      this.currentFormula = nf;
      this.needsCopy = false;
    } 
    if (insertMarker) {
      // The marker is a literal token with code 28, value type 4 and number 4.0, taking the cursor
      // token's attribute.
      LiteralToken pt = new LiteralToken((short) 28, this.cursor.getAttr());
      pt.valueType = 4;
      pt.number = 4.0D;
      this.currentFormula.head = FormulaBuilder.insertBefore(this.currentFormula.head, this.cursor, pt);
      // The marker's next is the token after cursor, so walking from the marker skips the old
      // cursor token, and cursor then points at the marker for the caller's loop to continue from.
      pt.next = this.cursor.next;
      this.cursor = pt;
    } 
  }

  /**
   * A ref of the edited book whose both end sheets have counterparts is replaced by the
   * target-book ref for those sheet numbers; with source sheets 0..2 mapped to sheets 3 and 5, the
   * token ends up on a ref spanning 3..5.
   */
  void fixRefs(FormulaToken token) {
    CommentShape link;
    CommentShape range = token.getRange();
    if (range != null && targetsSheet(range)) {
      int min = this.sheetsByIndex[range.firstIndex].getSheetNumber();
      int max = this.sheetsByIndex[range.lastIndex].getSheetNumber();
      link = findRef(this.targetBook, min, max, this.targetBook);
      if (link != range) {
        if (this.needsCopy) {
          commitPending(false);
          // After copying, the token is replaced by its counterpart in the copy, so onRange
          // changes the copy.
          token = this.cursor;
        } 
        token.onRange(link);
      } 
    } 
    // With a recalc sheet set, name tokens of both kinds are relinked against it, and a token is
    // changed only when linkAddinsWith returns another name.
    if (this.recalcSheet != null && (token instanceof FuncToken || token instanceof NameRefToken)) {
      DefinedName r;
      if (token instanceof FuncToken) {
        r = ((FuncToken) token).nameRecord;
        DefinedName nr = r.linkAddinsWith(this.recalcSheet);
        if (nr != r)
          ((FuncToken) token).nameRecord = nr; 
      } else if (token instanceof NameRefToken) {
        r = ((NameRefToken) token).refRecord;
        DefinedName nr = r.linkAddinsWith(this.recalcSheet);
        if (nr != r)
          ((NameRefToken) token).refRecord = nr; 
      } 
    } 
  }

  // moves, clips or drops a reference token according to the pending range operation
  void adjustRefs(FormulaToken token) {
    CommentShape range = token.getRange();
    CommentShape newRange = range;
    Workbook bk;
    int firstSheet;
    int lastSheet;
    // A token with a ref takes its book and sheet indexes from it, swapped when reversed unless
    // the last index is negative; a token without one uses the iterator's current book and sheet.
    if (range != null) {
      bk = range.book.sheet;
      if ((firstSheet = range.firstIndex) > (lastSheet = range.lastIndex) && lastSheet >= 0) {
        int temp = firstSheet;
        firstSheet = lastSheet;
        lastSheet = temp;
      } 
    } else {
      bk = this.cellIterator.getSheet();
      firstSheet = lastSheet = this.cellIterator.getSheetNumber();
    } 
    // Each test needs the token's whole sheet span inside that side's sheet span of the same book;
    // a token meeting neither test, outside the target, is left untouched.
    boolean intersectsSrc = (bk == this.editBook && firstSheet >= this.editFirstSheet && lastSheet <= this.editLastSheet);
    boolean intersectsDst = (bk == this.targetBook && firstSheet >= this.targetFirstSheet && lastSheet <= this.targetLastSheet);
    boolean relativeAllowed = !this.firstPass;
    if (!intersectsSrc && !intersectsDst && !this.inTarget)
      return; 
    boolean sameSpan = (this.editBook == this.targetBook && this.editFirstSheet == this.targetFirstSheet && this.editLastSheet == this.targetLastSheet);
    // The four ends are read through getIndexA, getSheetIndex, getIndexB and getRefSheet; each
    // relative end is turned into an absolute index, and during the first pass it is marked not
    // movable through minR, minC, maxR or maxC.
    int firstRow = token.getIndexA();
    int firstRowO = firstRow;
    boolean minR = true;
    boolean relFirstRow = token.isVolatileFlag();
    if (relFirstRow) {
      minR = relativeAllowed;
      firstRow = shiftRowIdx(firstRow);
    }
    int firstCol = token.getSheetIndex();
    int firstColO = firstCol;
    boolean minC = true;
    boolean relFirstCol = token.isAbsolute();
    if (relFirstCol) {
      minC = relativeAllowed;
      firstCol = shiftColIdx(firstCol);
    }
    int lastRow = token.getIndexB();
    int lastRowO = lastRow;
    boolean maxR = true;
    boolean relLastRow = token.isVolatileFlagAny();
    if (relLastRow) {
      maxR = relativeAllowed;
      lastRow = shiftRowIdx(lastRow);
    }
    // Reversed ends are swapped only when both have the same relativity and both may move.
    if (firstRow > lastRow && relFirstRow == relLastRow && minR && maxR) {
      int temp = firstRow;
      firstRow = lastRow;
      lastRow = temp;
    }
    int lastCol = token.getRefSheet();
    int lastColO = lastCol;
    boolean maxC = true;
    boolean relLastCol = token.isAbsoluteRow();
    if (relLastCol) {
      maxC = relativeAllowed;
      lastCol = shiftColIdx(lastCol);
    }
    if (firstCol > lastCol && relFirstCol == relLastCol && minC && maxC) {
      int temp = firstCol;
      firstCol = lastCol;
      lastCol = temp;
    }
    // Whole-column and whole-row extents are noted before any shift and restored afterwards, so
    // such a reference keeps covering the full sheet.
    boolean allCols = (firstCol == 0 && lastCol == 16383);
    boolean allRows = (firstRow == 0 && lastRow == 1048575);
    // When the source covers every row, both row ends count as inside; otherwise each movable end
    // is tested against srcFirstRow..srcLastRow.
    boolean rowsIn = (this.srcFirstRow == 0 && this.srcLastRow == 1048575);
    boolean firstRowIn = rowsIn;
    boolean lastRowIn = rowsIn;
    if (!rowsIn && minR && maxR) {
      firstRowIn = (firstRow >= this.srcFirstRow && firstRow <= this.srcLastRow);
      lastRowIn = (lastRow >= this.srcFirstRow && lastRow <= this.srcLastRow);
      // During a shifting operation, for tokens whose isNameValue is true, an end on the source
      // boundary is reclassified: with shiftRight, a last row just above srcFirstRow counts as
      // inside, so with srcFirstRow 5 a last row of 4 moves with the block; otherwise a first row
      // equal to srcFirstRow counts as outside, except for the listed single-cell case.
      if (!this.noShift && this.rowShift != 0 && token.isNameValue()) {
        if (this.shiftRight) {
          if (lastRow == this.srcFirstRow - 1 && (
            !this.inRangeUpdate || !intersectsSrc || lastRow > firstRow || firstRow != this.anchorRow || !intersectsDst || this.anchorCol < this.srcFirstCol || this.anchorCol > this.srcLastCol))
            lastRowIn = true; 
        } else if (firstRow == this.srcFirstRow && (
          !this.inRangeUpdate || !intersectsDst || lastRow > firstRow || firstRow != this.anchorRow - this.rowShift || !intersectsDst || this.anchorCol < this.srcFirstCol || this.anchorCol > this.srcLastCol)) {
          firstRowIn = false;
        } 
      } 
      rowsIn = firstRowIn & lastRowIn;
    } 
    boolean rowsTouched = firstRowIn | lastRowIn;
    boolean colsIn = (this.srcFirstCol == 0 && this.srcLastCol == 16383);
    boolean firstColIn = colsIn;
    boolean lastColIn = colsIn;
    if (!colsIn && minC && maxC) {
      firstColIn = (firstCol >= this.srcFirstCol && firstCol <= this.srcLastCol);
      lastColIn = (lastCol >= this.srcFirstCol && lastCol <= this.srcLastCol);
      // Columns follow the same boundary rules as rows, with colShift and the anchor row taking
      // the roles of rowShift and the anchor column.
      if (!this.noShift && this.colShift != 0 && token.isNameValue()) {
        if (this.shiftRight) {
          if (lastCol == this.srcFirstCol - 1 && (
            !this.inRangeUpdate || !intersectsSrc || lastCol > firstCol || firstCol != this.anchorCol || !intersectsDst || this.anchorRow < this.srcFirstRow || this.anchorRow > this.srcLastRow))
            lastColIn = true; 
        } else if (firstCol == this.srcFirstCol && (
          !this.inRangeUpdate || !intersectsDst || lastCol > firstCol || firstCol != this.anchorCol - this.colShift || !intersectsDst || this.anchorRow < this.srcFirstRow || this.anchorRow > this.srcLastRow)) {
          firstColIn = false;
        } 
      } 
      colsIn = firstColIn & lastColIn;
    } 
    boolean colsTouched = firstColIn | lastColIn;
    this.dropped = false;
    int firstRow2 = firstRow;
    int firstCol2 = firstCol;
    int lastRow2 = lastRow;
    int lastCol2 = lastCol;
    // A reference wholly inside the source moves by both shifts; across differing sheet spans only
    // a one-sheet reference moving to one target sheet is retargeted, and the break leaves any
    // other such reference unchanged.
    shift: {
      if (intersectsSrc) {
        if (rowsIn && colsIn) {
          if (!sameSpan && range != null) {
            if (firstSheet != lastSheet || this.targetFirstSheet != this.targetLastSheet)
              break shift; 
            newRange = findRef(this.targetBook, this.targetFirstSheet, this.targetFirstSheet, this.cellIterator.getSheet());
          } 
          // Short-circuit evaluation both shifts and tests: an end that may not move is neither
          // shifted nor tested, and once one end falls off the sheet the ends after it stay
          // unshifted and dropped is set.
          if (minR && ((firstRow += this.rowShift) < 0 || firstRow > 1048575) || maxR && ((lastRow += this.rowShift) < 0 || lastRow > 1048575) || minC && ((firstCol += this.colShift) < 0 || firstCol > 16383) || maxC && ((lastCol += this.colShift) < 0 || lastCol > 16383))
            this.dropped = true; 
        } else if (rowsIn && colsTouched && this.rowShift == 0 && !allCols && sameSpan) {
          if (firstColIn) {
            if (minC && firstCol + this.colShift <= lastCol)
              firstCol += this.colShift; 
          } else if (this.extendRefs && firstCol >= this.dstFirstCol) {
            firstCol = this.dstFirstCol;
            lastCol += this.colShift;
          } else if (maxC && lastCol + this.colShift >= firstCol) {
            lastCol += this.colShift;
          } 
        } else if (colsIn && rowsTouched && this.colShift == 0 && !allRows && sameSpan) {
          if (firstRowIn) {
            if (minR && firstRow + this.rowShift <= lastRow)
              firstRow += this.rowShift; 
          } else if (this.extendRefs && firstRow >= this.dstFirstRow) {
            firstRow = this.dstFirstRow;
            lastRow += this.rowShift;
          } else if (maxR && lastRow + this.rowShift >= firstRow) {
            lastRow += this.rowShift;
          } 
        } 
      } 
    }
    // A reference left unmoved by the shift block and lying wholly in the destination is dropped;
    // with extendRefs, one partly overlapping it is trimmed, so with destination columns 5..9 a
    // reference on columns 3..6 becomes 3..4.
    if (intersectsDst && firstRow == firstRow2 && lastRow == lastRow2 && firstCol == firstCol2 && lastCol == lastCol2 && ((minR && maxR) || (this.dstFirstRow == 0 && this.dstLastRow == 1048575)) && ((minC && maxC) || (this.dstFirstCol == 0 && this.dstLastCol == 16383)))
      if (firstRow >= this.dstFirstRow && lastRow <= this.dstLastRow) {
        if (firstCol >= this.dstFirstCol && lastCol <= this.dstLastCol) {
          this.dropped = true;
        } else if (this.extendRefs) {
          if (firstCol < this.dstFirstCol) {
            if (lastCol >= this.dstFirstCol && lastCol <= this.dstLastCol)
              lastCol = this.dstFirstCol - 1; 
          } else if (lastCol > this.dstLastCol && firstCol <= this.dstLastCol) {
            firstCol = this.dstLastCol + 1;
          } 
        } 
      } else if (firstCol >= this.dstFirstCol && lastCol <= this.dstLastCol && this.extendRefs) {
        if (firstRow < this.dstFirstRow) {
          if (lastRow >= this.dstFirstRow && lastRow <= this.dstLastRow)
            lastRow = this.dstFirstRow - 1; 
        } else if (lastRow > this.dstLastRow && firstRow <= this.dstLastRow) {
          firstRow = this.dstLastRow + 1;
        } 
      }  
    // A dropped reference is replaced by the error marker; otherwise the ends go back to offsets
    // from the anchor and to their masked widths.
    if (this.dropped && this.cursor != null) {
      commitPending(true);
    } else {
      if (allCols) {
        firstCol = 0;
        lastCol = 16383;
      } 
      if (allRows) {
        firstRow = 0;
        lastRow = 1048575;
      } 
      if (relFirstRow)
        firstRow -= this.anchorRow; 
      if (relFirstCol)
        firstCol -= this.anchorCol; 
      if (relLastRow)
        lastRow -= this.anchorRow; 
      if (relLastCol)
        lastCol -= this.anchorCol; 
      int newFirstRow, newFirstCol, newLastRow, newLastCol;
      // Bitwise | is used instead of || so all four new values are assigned before the test; a
      // short-circuit would leave later ones unset. The token is written only when an end or the
      // ref changed.
      if ((((newFirstRow = firstRow & 0xFFFFF) != firstRowO) | ((newFirstCol = firstCol & 0x3FFF) != firstColO) | ((newLastRow = lastRow & 0xFFFFF) != lastRowO) | ((newLastCol = lastCol & 0x3FFF) != lastColO)) || newRange != range) {
        // The formula is copied on the first change, and token is replaced by its counterpart in
        // the copy before the setters run.
        if (this.needsCopy) {
          commitPending(false);
          token = this.cursor;
        } 
        token.onThird(newFirstRow);
        token.onFirst(newFirstCol);
        token.onFourth(newLastRow);
        token.onSecond(newLastCol);
        if (newRange != range)
          token.onRange(newRange); 
      } 
    } 
  }

  /**
   * A formula copied to row, col from rowShift rows and colShift columns away keeps its relative
   * ends as offsets. A reference with a relative end that the copy takes off the sheet is dropped
   * as in adjustRefs, so it reads #REF!.
   */
  public ArrayFormula dropOffSheetRefs(ArrayFormula fmla, int row, int col, int rowShift, int colShift) {
    this.anchorRow = row;
    this.anchorCol = col;
    this.rowShift = rowShift;
    this.colShift = colShift;
    this.inTarget = true;
    this.currentFormula = fmla;
    this.needsCopy = true;
    for (this.cursor = fmla.head; this.cursor != null; this.cursor = this.cursor.next) {
      FormulaToken t = this.cursor;
      // Each relative end is resolved as if inside the target and the shift added back before the
      // test. With row 1048575, rowShift 3 and a stored offset of 2, shiftRowIdx gives 1048574,
      // adding 3 gives 1048577, past the last row, so the token is replaced by the error marker.
      if (t.isVolatileFlag() && offSheet(shiftRowIdx(t.getIndexA()) + rowShift, 1048575)
          || t.isVolatileFlagAny() && offSheet(shiftRowIdx(t.getIndexB()) + rowShift, 1048575)
          || t.isAbsolute() && offSheet(shiftColIdx(t.getSheetIndex()) + colShift, 16383)
          || t.isAbsoluteRow() && offSheet(shiftColIdx(t.getRefSheet()) + colShift, 16383))
        commitPending(true);
    }
    // The shared rewrite fields are set back to their idle values for later passes.
    this.cursor = null;
    this.inTarget = false;
    this.anchorCol = this.anchorRow = 0;
    return (fmla != this.currentFormula) ? remapWith(this.currentFormula) : fmla;
  }

  private static boolean offSheet(int index, int last) {
    return index < 0 || index > last;
  }

  /**
   * Both indexes must lie within sheetsByIndex and have a counterpart sheet.
   */
  boolean hasSheets(int min, int max) {
    return (this.sheetsByIndex[min] != null && this.sheetsByIndex[max] != null);
  }

  boolean targetsSheet(CommentShape r) {
    return (r.book.sheet == this.editBook && hasSheets(r.firstIndex, r.lastIndex));
  }

  /**
   * All four bounds are inclusive.
   */
  boolean inBounds(int row, int col) {
    return (row >= this.dstFirstRow && row <= this.dstLastRow && col >= this.dstFirstCol && col <= this.dstLastCol);
  }

  /**
   * Set by keyAdded, markDirty, newExternalRef and findOrAddExternal; cleared only at the end of
   * rebuildAll.
   */
  boolean rebuildNeeded;

  void rebuildAll() {
    int t;
    // Owner books no longer in the collection are removed from each group before the group is
    // refreshed.
    for (t = this.groups.size(); t-- > 0; ) {
      ExternalBook l = getGroup(t);
      for (int i = l.getSheetCount(); i-- > 0; ) {
        Workbook b = l.getSheetAt(i);
        if (!this.sheets.contains(b))
          l.removeSheet(b); 
      } 
      l.refresh(this.ctx);
    } 
    // A book whose context covers anything other than itself alone gets a fresh RecalcContext,
    // undoing earlier merges before they are rebuilt below.
    for (t = 0; t < this.sheets.getSheetCount(); t++) {
      Workbook b = this.sheets.getSheet(t);
      if (b.calcEngine.workbooks.length != 1)
        b.calcEngine = new RecalcContext(b); 
    } 
    ExternalBook refArray;
    int j;
    // For each group whose source book is live, every live linked book is merged into the source's
    // context unless it is already there.
    for (j = this.groups.size(); j-- > 0; ) {
      refArray = getGroup(j);
      Workbook src = refArray.sheet;
      if (src != null && !src.headless) {
        for (int k = refArray.getSheetCount(); k-- > 0; ) {
          Workbook linked = refArray.getSheetAt(k);
          if (!linked.headless && !src.calcEngine.containsWorkbook(linked))
            ((RecalcContext) src.calcEngine).mergeSheets(linked); 
        } 
      } 
    } 
    // Sheet indexes of refs whose book is absent, or live and notifying, are clamped to the
    // group's name count. With 3 names, 1..5 becomes 1..2; with no names, 0..0 becomes -1..-1; a
    // -2, -2 pair stays, other negatives become -1, -1, and reversed ends are swapped.
    for (j = 0; j < refCount(); j++) {
      CommentShape r = getRef(j);
      int min = r.firstIndex;
      int max = r.lastIndex;
      refArray = r.book;
      Workbook bk = refArray.sheet;
      if ((bk == null || (bk.isNotifying() && !bk.headless))) {
        int t2 = refArray.getNameCount();
        if (min >= t2)
          min = t2 - 1; 
        if (max >= t2)
          max = t2 - 1; 
        if (min < 0 || max < 0) {
          if (min != -2 || max != -2) {
            max = min = -1;
          }
        } else if (min > max) {
          int temp = min;
          min = max;
          max = temp;
        } 
        r.firstIndex = (short) min;
        r.lastIndex = (short) max;
      } 
    } 
    for (j = this.extras.size(); j-- > 0; )
      ((ExternalReference) this.extras.get(j)).rebind(this); 
    // The flag is cleared only after the refresh is scheduled and every step above has finished.
    scheduleRefresh();
    this.rebuildNeeded = false;
  }

  /**
   * Runs a reset that cannot be interrupted, and any Throwable it raises is discarded.
   */
  public void refreshQuietly() {
    try {
      ensureReady();
      resetAndCheckChanged(false, false);
    } catch (Throwable throwable) {}
  }

  /**
   * The pools and caches are emptied and the tables marked unused; each book is then reset in
   * turn, and the entries still unused afterwards are dropped. The call returns true when the
   * name, group or ref count differs from before. When interruptible, an interruption check runs
   * between books.
   */
  public boolean resetAndCheckChanged(boolean interruptible, boolean clean) throws InterruptedException {
    this.cellIterator = null;
    this.targetBook = null;
    this.editBook = null;
    this.cursor = null;
    this.currentFormula = null;
    this.parserPool = null;
    this.evaluatorPool = null;
    this.stackPool = null;
    this.textBuffers = null;
    boolean undo = false;
    // Counts are taken before the reset so the result can compare them with the counts afterwards.
    int t1 = this.nameResolver.size();
    int r = this.groups.size();
    int c = this.refs.size();
    this.nameResolver.reset();
    this.groups.markAllUnused();
    this.refs.markAllUnused();
    this.extras.markAllUnused();
    int t;
    for (t = 0; t < this.sheets.getSheetCount(); t++) {
      if (interruptible)
        this.ctx.checkInterrupted(); 
      this.sheets.getSheet(t).refreshDetail(true, false, null, true, true, interruptible, (short) 0);
    } 
    if (interruptible)
      this.ctx.checkInterrupted(); 
    this.extras.compact(0);
    this.refs.compact(0);
    // After refs are compacted, each surviving ref flags its group as used before groups are
    // compacted, and then each group's own refs list is compacted.
    for (t = refCount(); t-- > 0; )
      getRef(t).book.setUsedIndexFlag(); 
    this.groups.compact(0);
    for (t = groupCount(); t-- > 0; )
      getGroup(t).refs.compact(0); 
    this.nameResolver.compact();
    if (t1 != this.nameResolver.size() || r != this.groups.size() || c != this.refs.size())
      undo = true; 
    // pending is cleared last, so refreshAll does nothing until markPending runs again.
    this.ctx.flushListeners();
    this.pending = false;
    return undo;
  }

  CellIterator getCellIteratorInner() {
    if (this.cellIterator == null)
      this.cellIterator = new CellIterator(this.sheets); 
    return this.cellIterator;
  }

  /**
   * The pool is a stack linked through parentParser; the taken parser is unlinked and set up for
   * the given cell before use.
   */
  FormulaParser borrowParser(Workbook book, SheetImpl sh, int row, int col) {
    FormulaParser pr = this.parserPool;
    if (pr != null) {
      this.parserPool = pr.parentParser;
      pr.parentParser = null;
    } else {
      pr = new FormulaParser(this);
    } 
    pr.init(book, sh, null, row, col);
    return pr;
  }

  /**
   * Same pool as borrowParser, with no sheet, cell 0, 0, and out kept as the parser's record.
   */
  FormulaParser borrowParserFor(Workbook book, Record out) {
    FormulaParser pr = this.parserPool;
    if (pr != null) {
      this.parserPool = pr.parentParser;
      pr.parentParser = null;
    } else {
      pr = new FormulaParser(this);
    } 
    pr.init(book, null, null, 0, 0);
    pr.recordRef = out;
    return pr;
  }

  void returnParser(FormulaParser pr) {
    pr.parentParser = this.parserPool;
    this.parserPool = pr;
  }

  /**
   * The evaluator comes from acquire and is tied to the given book context for the run.
   */
  Evaluator borrowEvaluator(RecalcContext book) {
    Evaluator pe = acquire();
    pe.context = book;
    return pe;
  }

  /**
   * Takes an evaluator from the pool of free evaluators, or makes one when the pool is empty.
   */
  public Evaluator acquire() {
    Evaluator pe = this.evaluatorPool;
    if (pe != null) {
      this.evaluatorPool = pe.next;
      pe.next = null;
    } else {
      pe = new Evaluator(this);
    } 
    return pe;
  }

  /**
   * Reset happens before the push, so a pooled evaluator holds no state from its last run.
   */
  void returnEvaluator(Evaluator pe) {
    pe.reset();
    pe.next = this.evaluatorPool;
    this.evaluatorPool = pe;
  }

  /**
   * The 256 shared buffers are made on first use and kept until resetAndCheckChanged drops them; a
   * pooled stack is reused when one is free, and the chosen stack is set up for the formula and
   * cell.
   */
  EvalStack borrowEvalStack(Workbook book, SheetImpl sheet, ArrayFormula formula, int row, int col) {
    if (this.textBuffers == null) {
      int size = 256;
      TextBuffer[] arr = new TextBuffer[size];
      for (int t = 0; t < size; ) {
        arr[t] = new TextBuffer();
        t++;
      } 
      this.textBuffers = arr;
    } 
    EvalStack eval = this.stackPool;
    if (eval != null) {
      this.stackPool = eval.next;
      eval.next = null;
    } else {
      eval = new EvalStack(this, this.textBuffers);
    } 
    eval.init(book, sheet, formula, row, col);
    return eval;
  }

  public final CommentShape getRef(int l) {
    return (CommentShape) this.refs.get(l);
  }

  public final int refCount() {
    return this.refs.size();
  }

  /**
   * Finds or adds the group for the local book, recording owner, and then finds or adds the ref
   * for that sheet span.
   */
  CommentShape findRef(Workbook local, int firstSheet, int lastSheet, Workbook owner) {
    ExternalBook g = findOrAddExternal(local, false, null, owner);
    return fetchRef(g, firstSheet, lastSheet);
  }

  /**
   * A linear search; the ref found or created gets its position as its legacy new index, so with 4
   * refs and no match the new ref gets index 4.
   */
  CommentShape fetchRef(ExternalBook parent, int firstSheet, int lastSheet) {
    for (int t = 0; t < this.refs.size(); t++) {
      CommentShape link1 = getRef(t);
      if (link1.book == parent && link1.firstIndex == firstSheet && link1.lastIndex == lastSheet) {
        link1.setLegacyNewIndex(t);
        return link1;
      } 
    } 
    CommentShape link = new CommentShape(parent, firstSheet, lastSheet);
    link.setLegacyNewIndex(this.refs.size());
    this.refs.add((Object) link);
    return link;
  }

  /**
   * Same search as fetchRef, without adding an entry or updating any index.
   */
  CommentShape findExistingRef(ExternalBook parent, int firstSheet, int lastSheet) {
    for (int t = 0; t < this.refs.size(); t++) {
      CommentShape link1 = getRef(t);
      if (link1.book == parent && link1.firstIndex == firstSheet && link1.lastIndex == lastSheet)
        return link1; 
    } 
    return null;
  }

  public final int groupCount() {
    return this.groups.size();
  }

  public final ExternalBook getGroup(int idx) {
    return (ExternalBook) this.groups.get(idx);
  }

  /**
   * A matching group records owner and flags a rebuild when addSheet returns true; a new group
   * takes the book's name as its path when a book is given, otherwise the path argument, and
   * always flags a rebuild.
   */
  ExternalBook findOrAddExternal(Workbook book, boolean marked, String path, Workbook owner) {
    for (int t = 0; t < this.groups.size(); t++) {
      ExternalBook gm = getGroup(t);
      if (gm.matches(book, marked, path)) {
        gm.setLegacyNewIndex(t);
        if (gm.addSheet(owner))
          this.rebuildNeeded = true; 
        return gm;
      } 
    } 
    ExternalBook g = new ExternalBook(this);
    g.sheet = book;
    g.marked = marked;
    g.setPath((book == null) ? path : book.getBookName());
    g.setLegacyNewIndex(this.groups.size());
    g.addSheet(owner);
    this.groups.add((Object) g);
    this.rebuildNeeded = true;
    return g;
  }

  /**
   * Matches only against an unmarked group with no path.
   */
  ExternalBook findExternal(Workbook book) {
    int t;
    for (t = 0; t < this.groups.size(); t++) {
      ExternalBook ext = getGroup(t);
      if (ext.matches(book, false, null))
        return ext; 
    } 
    return null;
  }

  ArrayFormula remapWith(ArrayFormula fmla) {
    return this.nameResolver.intern(fmla);
  }

  /**
   * One builder is created when the pool is empty; begin(false) resets the popped builder for a
   * new formula.
   */
  public FormulaBuilder borrowBuilder() {
    if (this.builderPool == null)
      this.builderPool = new FormulaBuilder(this); 
    FormulaBuilder pc = this.builderPool;
    this.builderPool = pc.next;
    pc.next = null;
    pc.begin(false);
    return pc;
  }

  public void releaseBuilder(FormulaBuilder pc) {
    pc.next = this.builderPool;
    this.builderPool = pc;
  }

  /**
   * Returns whatever entry extras holds at the index that add reports, which is the entry later
   * calls must use.
   */
  public SheetRef newRefHandle(SheetImpl key, DrawObject value, boolean record, boolean render) throws XlsException {
    ExternalReference l1 = new ExternalReference(this, key, value, record, render);
    return (ExternalReference) this.extras.get(this.extras.add(l1));
  }

  /**
   * The reference gets the range's corner cells and is named after being added to extras.
   */
  public SheetRef newExternalRef(Workbook book, String name, CellRange2 ref) {
    ExternalReference l1 = new ExternalReference(this, ref.getFirstRow(), ref.getFirstCol(), ref.getLastRow(), ref.getLastCol(), false);
    l1 = (ExternalReference) this.extras.get(this.extras.add(l1));
    l1.setNames(this, book, null, null, name);
    // The sheet is looked up by its name when the references are bound again before the next use.
    this.rebuildNeeded = true;
    return l1;
  }

  /**
   * Each call returns a new criteria table.
   */
  public FilterVisitor createHelper() {
    return new FilterCriteriaTable();
  }

  /**
   * The context that runs the filter operations of range copiers on the sheets of this engine;
   * null while none is set.
   */
  public com.selnotia.ss.filter.OperationContext operationContext;

  public com.selnotia.ss.filter.OperationContext getOperationContext() {
    return operationContext;
  }

  private void runPass(RefOperation op) {
    CellIterator iter = getCellIteratorInner();
    // First phase: every formula cell the operation accepts is visited and rewritten.
    if (iter.begin()) {
      do {
        SheetCell cell = (SheetCell) iter.getCell();
        int kind = cell.getRow();
        int subKind = cell.getCol();
        if (kind == 172 && subKind == 14) {
          int code = subKind;
        } else if (kind == 171 && subKind == 14) {
          int code = subKind;
        } 
        if (op.accepts(cell)) {
          op.visit(iter, cell);
          ArrayFormula fmla = cell.format;
          boolean r = fmla.isShared();
          if (r) {
            // a range formula is handled once, at its top-left cell
            int i = iter.getRow();
            int j = iter.getColumn();
            if (i > 0) {
              CellRecord prev = iter.getSheetRef().getCell(i - 1, j);
              if (prev != null && prev.getOwner() == fmla)
                continue; 
            } 
            if (j > 0) {
              CellRecord prev = iter.getSheetRef().getCell(i, j - 1);
              if (prev != null && prev.getOwner() == fmla)
                continue; 
            } 
          } 
          // inTarget is worked out from the anchor fields as they stand after op.visit.
          this.inTarget = (iter.getSheet() == this.targetBook && iter.getSheetNumber() >= this.targetFirstSheet && iter.getSheetNumber() <= this.targetLastSheet && inBounds(this.anchorRow, this.anchorCol));
          ArrayFormula nf = op.rewrite(cell.sheet, fmla);
          // A changed formula gets a fresh revision from the book's calc state; for a range
          // formula, every cell of the area given by the new head's rows and columns receives the
          // new formula and that same mark.
          if (nf != fmla) {
            int ix = iter.getSheet().calcEngine.nextRevision();
            if (r) {
              BaseCellPtg ca = (BaseCellPtg) nf.head;
              for (int k = ca.firstRow; k <= ca.lastRow; k++) {
                for (int l = ca.firstCol; l <= ca.lastCol; l++) {
                  SheetCell rc = (SheetCell) iter.getSheetRef().getCell(k, l);
                  rc.format = nf;
                  rc.setChangeMark(ix);
                } 
              } 
            } else {
              cell.format = nf;
              cell.setChangeMark(ix);
            } 
          } 
        } 
      } while (iter.advance());
    } 
    // Second phase, per live workbook the operation accepts: defined names with firstPass true,
    // then hyperlink formulas when the operation reports them, then op.end.
    SheetCollection pb = this.sheets;
    for (int i = 0; i < pb.getSheetCount(); i++) {
      Workbook book = pb.getSheet(i);
      if (!book.headless && op.acceptWorkbook(book)) {
        op.begin();
        this.firstPass = true;
        int j;
        for (j = book.getDefinedNameCount(); j-- > 0; ) {
          DefinedName r = book.getNameEntry(j);
          if (op.acceptName(r)) {
            ArrayFormula fmla = (ArrayFormula) r.getFormula();
            if (fmla != null) {
              // The iterator's sheet is set to the name's sheet, so tokens without a ref resolve
              // against it.
              this.cellIterator.setSheetRef(r.sheet);
              ArrayFormula nf = op.rewrite(null, fmla);
              if (nf != fmla)
                r.formula = nf; 
            } 
          } 
        } 
        this.cellIterator.clearSheetRef();
        if (op.hasFontRefs(book)) {
          for (int k = book.getFormatCount(); k-- > 0; ) {
            CellHyperlink fr = book.getHyperlinkAt(k);
            ArrayFormula fmla = (ArrayFormula) fr.anchor;
            if (fmla != null) {
              ArrayFormula nf = op.rewrite(null, fmla);
              if (nf != fmla)
                fr.anchor = nf; 
            } 
          } 
        } 
        op.end();
        // Third phase: sheets in reverse order get beginSheet, skipped when the book has hyperlink
        // formulas, and endSheet, and then each shape's child formulas are rewritten with
        // firstPass false and resolved through their links.
        j = book.getSheetCount();
        while (j-- > 0) {
          SheetImpl sh = book.getSheetAt(j);
          if (op.acceptSheet(sh)) {
            this.firstPass = true;
            if (!op.hasFontRefs(book))
              op.beginSheet(sh); 
            op.endSheet(book, sh);
            this.firstPass = false;
            for (int k = 0; k < sh.cellList.size(); ) {
              Shape ch = (Shape) sh.cellList.get(k);
              if (ch != null) {
                ShapeObject obj = ch.shapeObject;
                for (int m = obj.getChildCount(); m-- > 0; ) {
                  ArrayFormula fmla = (ArrayFormula) obj.getChildAt(m);
                  ArrayFormula nf = op.rewrite(sh, fmla);
                  if (nf != fmla)
                    obj.getLinkAt(m).resolve(nf); 
                } 
              } 
              k++;
            } 
          } 
        } 
      } 
    } 
    // op.end runs once more after every book, then finish.
    op.end();
    op.finish();
  }

  /**
   * findOrAddSlot yields the index of an equal entry or of the new one; when another object holds
   * the slot, each incoming name's legacy index is set to the position of the same name in that
   * object.
   */
  public ExternalBook addExternalBook(ExternalBook externalRef, Workbook externalReferenceParent) {
    ExternalBook externalReference = externalRef;
    int ix = this.groups.findOrAddSlot(externalReference);
    externalReference.setLegacyNewIndex(ix);
    ExternalBook copy = (ExternalBook) this.groups.get(ix);
    copy.addSheet(externalReferenceParent);
    if (copy != externalReference) {
      for (int idx = 0; idx < externalReference.getNameCount(); idx++) {
        ExternName exn = externalReference.getNameAt(idx);
        exn.setLegacyNewIndex(copy.findName(exn.name));
      } 
    } 
    markDirty();
    return copy;
  }

  public ExternalBook newExternalBook() {
    return new ExternalBook(this);
  }

  /**
   * Display names are compared with samePath; the borrowed buffers go back to the context on every
   * return path.
   */
  public ExternalBook findBookByName(String name) {
    CharBuffer destBuf = this.ctx.obtainString(name);
    for (int t = 0; t < this.groups.size(); t++) {
      ExternalBook gm = getGroup(t);
      CharBuffer srcBuf = this.ctx.obtainString(gm.getDisplayName());
      boolean found = Workbook.samePath(destBuf, srcBuf, false);
      this.ctx.releaseBuffer(srcBuf);
      if (found) {
        this.ctx.releaseBuffer(destBuf);
        return gm;
      } 
    } 
    this.ctx.releaseBuffer(destBuf);
    return null;
  }

  /**
   * Index 1 gives the first group.
   */
  public ExternalBook getGroupOneBased(int i) {
    return getGroup(i - 1);
  }

  /**
   * The group for the book is moved, or a new one inserted, at position 0 and flagged used; a
   * group found at index 3 moves to 0 and the groups before it move up by one.
   */
  public void markGroupSheet(Workbook book) {
    int idx = -1;
    for (int t = 0, n = this.groups.size(); t < n; ) {
      if (book == getGroup(t).getSheet()) {
        idx = t;
        break;
      } 
      t++;
    } 
    if (idx == -1) {
      ExternalBook g = new ExternalBook(this);
      g.sheet = book;
      g.setUsedIndexFlag();
      this.groups.insertElement(g, 0);
    } else {
      ExternalBook g = (ExternalBook) this.groups.get(idx);
      this.groups.remove(g);
      this.groups.insertElement(g, 0);
      g.setUsedIndexFlag();
    } 
  }

  /**
   * Formatter over the whole sheet, rows 0..1048575 and columns 0..16383; flush marks the book's
   * fill table unused and applies the range.
   */
  class SheetRefresher extends CellFormatter {
    void flush() {
      this.workbook.fillTable.markAllUnused();
      applyRange(false);
    }

    @Override
    public void mergeInto(CellData fmt) {}

    /**
     * A hyperlink still flagged unused is cloned, its anchor formula remapped and the clone added
     * to the fill table, and the original's legacy index records that slot; the cell then takes
     * the hyperlink found at that index.
     */
    @Override
    public void assignInto(CellData cell) {
      CellHyperlink fr = cell.getFontRef();
      if (fr == null)
        return; 
      if (fr.isUnusedIndexFlag()) {
        CellHyperlink newFR = (CellHyperlink) fr.clone(this.workbook.getStyleSet());
        ArrayFormula fmla = (ArrayFormula) fr.anchor;
        if (fmla != null) {
          ArrayFormula nf = RecalcEngine.this.remapFormula(fmla);
          if (nf != fmla)
            newFR.anchor = nf; 
        } 

        fr.setLegacyNewIndex(this.workbook.fillTable.findOrAddSlot(newFR));
      } 
      cell.setFontRef(this.workbook.getHyperlinkAt(fr.getLegacyNewIndex()));
    }

    SheetRefresher(SheetImpl sheet) {
      super(sheet, new CellRange2(0, 0, 1048575, 16383));
      this.skipClone = true;
      this.useVertical = false;
    }
  }

  /**
   * runPass calls accepts, visit and rewrite per cell; then, per book, acceptWorkbook, begin,
   * acceptName, hasFontRefs, end, and per sheet acceptSheet, beginSheet and endSheet; and finally
   * end and finish once.
   */
  abstract class RefOperation {
    abstract boolean accepts(SheetCell cell);

    abstract void visit(CellIterator iter, SheetCell cell);

    abstract ArrayFormula rewrite(SheetImpl sheet, ArrayFormula formula);

    abstract boolean acceptWorkbook(Workbook book);

    abstract void begin();

    abstract boolean acceptName(DefinedName name);

    abstract boolean hasFontRefs(Workbook book);

    abstract void end();

    abstract boolean acceptSheet(SheetImpl sheet);

    abstract void beginSheet(SheetImpl sheet);

    abstract void endSheet(Workbook book, SheetImpl sheet);

    abstract void finish();
  }
}
