/*
 * Keeps a formula as a singly linked chain of tokens from head through next, with flag bits and a
 * cached hash, and lets the target workbook's calc engine swap in an equal shared instance through
 * remapWith after copying. Copies rebuild the chain token by token, and equality checks flags and
 * hash before comparing tokens pairwise. When head is a BaseCellPtg, its range gives the base cell
 * and spill area: the coordinate getters and draw read or rewrite it, and applyValues and
 * resizeAndApply write an evaluated grid into the sheet cells it covers. Any change to tokens must
 * reset hash to 0 so that hashCode recomputes it.
 */
package com.selnotia.formula;

import com.selnotia.util.IndexSlot;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;

import java.util.ArrayList;
import java.util.List;

public class ArrayFormula
    extends IndexSlot
    implements DrawObject {
  /**
   * First token; the chain ends at a null next. hashCode, copy and the non-flat branch of cloneFor
   * read head without a null check, so they need at least one token.
   */
  public FormulaToken head;
  public int flags;
  public ArrayFormula nextFormula;
  /**
   * Cached hash, where 0 means not yet computed; draw and checkDynamic set it back to 0 after
   * changing tokens.
   */
  public int hash;
  public boolean hasDynamicRef;

  /**
   * A self copy shares this object, unless it names a table that the same pass copied or it has a
   * base cell, which the copy moves. Other non-flat copies share it too unless some token needs
   * copying. A flat copy always copies.
   */
  @Override
  public DrawObject cloneFor (CopyContext context) {
    if (context.isSelfCopy() && !isShared()) {
      // Only a reference to a table that this same copy pass also copied forces a copy here; the
      // copy goes through remapWith so an equal formula already in the target book is reused.
      for (FormulaToken step = head; step != null; step = step.next)
        if (step instanceof TableRefNode && ((TableRefNode) step).copiedTable(context) != null)
          return context.getTargetBook().calcEngine().remapWith(copyFor(context));
      return this;
    }
    if (!context.isFlat()) {
      FormulaToken step = head;
      // head is tested before next, so this path needs a non-empty chain; the first token that
      // needs copying ends the scan.
      do {
        if (step.needsCopy(context))
          return context.getTargetBook().calcEngine().remapWith(copyFor(context));
      }
      while ( (step = step.next) != null);
      return this;
    }
    else
      return context.getTargetBook().calcEngine().remapWith(copyFor(context));
  }

  @Override
  public boolean equals (Const obj) {
    // obj must be an ArrayFormula; the cast throws ClassCastException otherwise.
    return sameAs( (ArrayFormula) obj);
  }

  @Override
  public boolean applyOffsets (CellRange2 addr) {
    // Only one-token formulas of the four value classes below change addr; anything else leaves it
    // untouched and returns false. For each coordinate a token flag chooses between adding the
    // token's value to addr as an offset and storing it as a fixed position.
    if (head != null && head.next == null) {
      switch (head.getValueClass()) {
        case 36:
        case 58: {
          if (head.isVolatileFlag()) {
            int relRow = head.getIndexA();
            // Offsets wrap inside the row mask: rows 10..12 with relRow 3 become 13..15, and row
            // 0xfffff plus 1 wraps to 0.
            addr.setFirstRow( (addr.getFirstRow() + relRow) & 0xfffff);
            addr.setLastRow( (addr.getLastRow() + relRow) & 0xfffff);
          }
          else {
            addr.setFirstRow(head.getIndexA()); 
            addr.setLastRow(head.getIndexA());
          }
          if (head.isAbsolute()) {
            int relCol = head.getSheetIndex();
            // Columns wrap inside 0x3fff the same way, so column 0x3fff plus 2 becomes 1.
            addr.setFirstCol( (addr.getFirstCol() + relCol) & 0x3fff);
            addr.setLastCol( (addr.getLastCol() + relCol) & 0x3fff);
          }
          else {
            addr.setFirstCol(head.getSheetIndex()); 
            addr.setLastCol(head.getSheetIndex());
          }
          return true;
        }
        case 37:
        case 59: {
          if (head.isVolatileFlag())
            addr.setFirstRow( (addr.getFirstRow() + head.getIndexA()) & 0xfffff);
          else
            addr.setFirstRow(head.getIndexA());
          if (head.isAbsolute())
            addr.setFirstCol( (addr.getFirstCol() + head.getSheetIndex()) & 0x3fff);
          else
            addr.setFirstCol(head.getSheetIndex());
          // The far corner uses its own pair of flags, isVolatileFlagAny for the last row and
          // isAbsoluteRow for the last column, so each corner is offset or fixed independently.
          if (head.isVolatileFlagAny())
            addr.setLastRow( (addr.getLastRow() + head.getIndexB()) & 0xfffff);
          else
            addr.setLastRow(head.getIndexB());
          if (head.isAbsoluteRow())
            addr.setLastCol( (addr.getLastCol() + head.getRefSheet()) & 0x3fff);
          else
            addr.setLastCol(head.getRefSheet());
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public DefinedName getBase() {
    // Only a one-token formula of class 35 or 57 has a base name, taken from the token's own
    // record field.
    if (head != null && head.next == null) {
      switch (head.getValueClass()) {
        case 35:
          return ( (FuncToken) head).nameRecord;
        case 57:
          return ( (NameRefToken) head).refRecord;
      }
    }
    return null;
  }

  @Override
  public SheetImpl getSheet() {
    // For one-token classes 57 to 59, the sheet is looked up by the range's firstIndex; the result
    // is null when the range's book has no sheet collection.
    if (head != null && head.next == null) {
      switch (head.getValueClass()) {
        case 57:
        case 58:
        case 59: {
          CommentShape shape = head.getRange();
          if (shape.book.sheet != null)
            return shape.book.sheet.getSheetAt(shape.firstIndex);
          break;
        }
      }
    }
    return null;
  }

  @Override
  public int hashCode() {
    // Each token feeds its values back through writeInt, append or appendInt, which all fold into
    // hash. A chain whose hash really comes out as 0 is recomputed on every call, with the same
    // result.
    if (hash == 0) {
      FormulaToken step = head;
      do {
        step.writeTo(this);
      }
      while ( (step = step.next) != null);
    }
    return hash;
  }

  /**
   * Polynomial fold with base 43 and silent int overflow: from 0, feeding 2 then 5 gives 2 and
   * then 2 * 43 + 5 = 91, so the order of calls matters.
   */
  public final void mixHash (int n) {
    hash = hash * 43 + n;
  }

  /**
   * writeInt, append and appendInt are interchangeable entry points that all reach mixHash.
   */
  public final void writeInt (int n) {
    mixHash(n);
  }

  public final void append (int n) {
    mixHash(n);
  }

  public final void appendInt (int n) {
    mixHash(n);
  }

  public final boolean hasFlag4() {
    return (flags & 4) != 0;
  }

  public final boolean hasFlag1() {
    return (flags & 1) != 0;
  }

  @Override
  public final boolean isHidden() {
    return (flags & 0x40000) != 0;
  }

  public final boolean hasFlag2() {
    return (flags & 2) != 0;
  }

  @Override
  public final boolean isLocked() {
    return (flags & 8) != 0;
  }

  /**
   * 0x1f1 covers bits 0 and 4 to 8, so bits 1 to 3, read by hasFlag2, hasFlag4 and isLocked, do
   * not count here.
   */
  public final boolean hasNoFlags() {
    return (flags & 0x1f1) == 0;
  }

  @Override
  public final boolean isFloating() {
    return (flags & 0x8000) != 0;
  }


  /**
   * These four getters read head directly, so head must be non-null; the spill methods below treat
   * getIndexA, getIndexB, getSheetIndex and getRefSheet as first row, last row, first column and
   * last column.
   */
  @Override
  public final int getX1() {
    return head.getIndexA();
  }

  @Override
  public final int getY1() {
    return head.getIndexB();
  }

  @Override
  public final int getX2() {
    return head.getSheetIndex();
  }

  @Override
  public final int getY2() {
    return head.getRefSheet();
  }

  /**
   * Whether this is tracked is read before the coordinates change; if so, tracking is renewed
   * afterwards, since the reference and hash now differ. head must be a BaseCellPtg.
   */
  @Override
  public void draw (RecalcEngine engine,
                    int r1, int col1, int r2, int col2) {
    RecalcEngine man = engine;
    BaseCellPtg ptg = (BaseCellPtg) head;
    boolean trackFlag = man.nameResolver.isTracked(this);
    ptg.firstRow = r1;
    ptg.firstCol = (short) col1;
    ptg.lastRow = r2;
    ptg.lastCol = (short) col2;
    hash = 0;
    if (trackFlag)
      man.nameResolver.track(this);
  }

  /**
   * Clears the workbook's dynamic-array flag before scanning, so afterwards it reflects only this
   * formula. head must be a BaseCellPtg.
   */
  public void checkDynamic (Workbook book) {
    BaseCellPtg ptg = (BaseCellPtg) head;
    hasDynamicRef = false;
    ((RecalcContext) book.calcEngine).dynamicArrays = false;
    // Only the first qualifying name reference counts: its range's book must be marked and its
    // extern add-in name must be a spilling function. It then anchors the base pointer and the
    // scan stops.
    for (FormulaToken step = head; step != null; step = step.next) {
      if (step instanceof NameRefToken) {
        NameRefToken nameRef = (NameRefToken) step;
        if (nameRef.range.book.marked) {
          if (isDynamicFunction(nameRef.externName.addinName)) {
            ptg.anchored = true;
            hasDynamicRef = true;
            ((RecalcContext) book.calcEngine).dynamicArrays = true;
            break;
          }
        }
      }
    }
    // Cleared even when nothing matched, so the next hashCode reads the token state as it is now.
    hash = 0;
  }

  // functions whose results spill into a dynamic array
  private boolean isDynamicFunction (String tableName) {
    // A fresh list is built on each call and matched exactly and case-sensitively; null or any
    // other name gives false.
    List<String> interfunction = new ArrayList<String> ();
    interfunction.add("FILTER");
    interfunction.add("SORT");
    interfunction.add("SORTBY");
    interfunction.add("RANDARRAY");
    interfunction.add("SEQUENCE");
    interfunction.add("UNIQUE");
    return interfunction.contains(tableName);
  }

  /**
   * Runs unless the formula is already marked used; every token is then marked as used.
   */
  /**
   * Whether a token of the formula is hit by the last change.
   */
  public boolean isHit() {
    for (FormulaToken token = head; token != null; token = token.next)
      if (token.isHit())
        return true;
    return false;
  }

  /**
   * A copy of this formula and its tokens, never this formula itself.
   */
  @Override
  public com.selnotia.ss.Formula duplicate(CopyInfo copyInfo) {
    return (ArrayFormula) clone(copyInfo);
  }

  @Override
  public void setUsed() {
    if (!isUsedIndexFlag()) {
      super.setUsed();
      for (FormulaToken step = head; step != null; step = step.next) {
        step.setUsed();
      }
    }
  }

  @Override
  public String toString() {
    return super.toString();
  }

  @Override
  public Mutable newInstance (CopyInfo context) {
    // Returns an empty formula with a null head; copy must fill it in before hashCode or the
    // getters are used.
    return new ArrayFormula();
  }

  ArrayFormula copyFor (CopyContext context) {
    ArrayFormula array = new ArrayFormula();
    array.copy(this, context);
    return array;
  }

  @Override
  public void copy (Const other, CopyInfo context) {
    ArrayFormula base = (ArrayFormula) other;
    FormulaToken left, right;
    CopyContext ctx = (CopyContext) context;
    // base.head must be non-null. Its copy becomes head, and right tracks the tail of the new
    // chain.
    left = base.head;
    head = left.copyFor(ctx);
    right = head;
    while ( (left = left.next) != null) {
      FormulaToken twin = left.copyFor(ctx);
      // Before twin is appended, every token already in the new chain gets replaceNext with the
      // source token and its copy, so the work grows quadratically: 4 tokens cause 1 + 2 + 3 = 6
      // calls.
      FormulaToken iter = head;
      do {
        iter.replaceNext(left, twin);
      }
      while ( (iter = iter.next) != null);
      right.next = twin;
      right = twin;
    }
    // Flags go through setFlags, which drops bit 0x20000000 from the copy.
    setFlags(base.flags);
  }

  protected int setFlags (int n) {
    // 0xdfffffff clears only bit 0x20000000, the bit isActive tests; for example 0x20000005 is
    // stored as 5.
    flags = n & 0xdfffffff;
    return flags;
  }

  final boolean sameAs (ArrayFormula other) {
    // Flags and hashes act as a cheap filter first; hashCode computes and caches either side's
    // hash when needed.
    if (flags == other.flags && hashCode() == other.hashCode()) {
      FormulaToken second = other.head;
      FormulaToken first = head;
      for (; ; ) {
        // Equal only if both chains end together: when the first two tokens match, a 2-token chain
        // and a 3-token chain still differ, because second is non-null when first runs out.
        if (first == null) {
          return (second == null);
        }
        else if (second == null || !first.sameAs(second)) {
          break;
        }
        first = first.next;
        second = second.next;
      }
    }
    return false;
  }

  static final int combineFlags (FormulaToken head) {
    int flagmap = 0;
    for (; head != null; head = head.next) {
      flagmap |= head.getExtraFlags();
    }
    return flagmap;
  }

  void recomputeFlags() {
    // The top three bits (mask 0xe0000000, including 0x20000000) survive; the old lower bits are
    // dropped and the OR of every token's extra flags is put in, which is 0 for a null head.
    flags = (flags & 0xe0000000) | combineFlags(head);
  }
  
  /**
   * Gives the cell the formula of the workbook that equals this one, so that equal formulas share
   * one instance.
   */
  public void rebuild(EngineContext context, CellRecord cell) {
    cell.attach(cell.sheet.workbook.calcEngine().remapWith(this));
  }

  /**
   * A formula with a base cell, whose results may spill over the cells around it.
   */
  public boolean isShared() {
    return head instanceof BaseCellPtg;
  }

  /**
   * An array formula: a formula with a base cell that is not a shared formula (SharedFormula sets
   * bit 0x20000000).
   */
  public boolean isActive() {
    return isShared() && (flags & 0x20000000) == 0;
  }

  /**
   * A formula that refers to no cell and no name, so its value depends on no other cell.
   */
  public boolean isIndependent() {
    // An empty chain counts as independent; the first token of any listed class returns false.
    for (FormulaToken step = head; step != null; step = step.next) {
      switch (step.getValueClass()) {
        case 35:
        case 36:
        case 37:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
          return false;
      }
    }
    return true;
  }

  /**
   * No formula is queued as circular when the queues are built: a formula that reads its own
   * cell, directly or through others, reads the value that the cell had, and a calculation that
   * meets such a reference with iteration on takes the dependent cells as the circular ones.
   */
  public boolean isCircular() {
    return false;
  }

  /**
   * A formula that consists of one function call.
   */
  public boolean isFunction() {
    return head != null && head.next == null && head.getFunc() != null;
  }

  public boolean isPlainFunctions()
  {
    short pcode;
    
    // True only when no token is a TableRefNode and none has a function number above 367; an empty
    // chain gives true. getFuncNum is read for every token before the type check.
    for (FormulaToken ptg = head; ptg != null; ptg = ptg.next) {
      pcode = ptg.getFuncNum();
      if(ptg instanceof TableRefNode)
        return false;
      
      if(pcode > 367)
        return false;
    }

    return true;
  }

  /**
   * True when head is not a BaseCellPtg; otherwise its top-left must be (r, c).
   */
  public boolean matchesTopLeft(RecalcEngine book, int r, int c) {
    FormulaToken step = head;
    boolean result = true;
    BaseCellPtg ptg;
    int first, last, left, right;
    if (step instanceof BaseCellPtg) {
      ptg = (BaseCellPtg) step;
      first = ptg.getIndexA();
      last = ptg.getIndexB();
      left = ptg.getSheetIndex();
      right = ptg.getRefSheet();
      if (first != r || left != c)
        result = false;
    }
    return result;
  }


  /**
   * True when a BaseCellPtg head starts at (r, c), or head is some other token or null, and no
   * volatile-op token carries any of the four position flags; every failing check can only lower
   * the result.
   */
  public boolean canMoveTo(RecalcEngine book, int r, int c) {
    FormulaToken step = head;
    boolean result = true;
    BaseCellPtg ptg;
    int first, last, left, right;
    if (step instanceof BaseCellPtg) {
      ptg = (BaseCellPtg) step;
      first = ptg.getIndexA();
      last = ptg.getIndexB();
      left = ptg.getSheetIndex();
      right = ptg.getRefSheet();
      if (first != r || left != c)
        result = false;
    }
    while (step != null) {
      if (step.isVolatileOp() &&
          (step.isVolatileFlag() || step.isVolatileFlagAny() || step.isAbsolute() ||
           step.isAbsoluteRow())) {
        result = false;
      }
      step = step.next;
    }
    return result;
  }

  /**
   * A differing top-left asks for expansion, and a flagged volatile token cancels it. Rows 0 to
   * 498 span 498 < 499, so they count as small. A head that is not a BaseCellPtg leaves all bounds at 0
   * and gives false.
   */
  public boolean needsExpand(RecalcEngine book, int r, int c) {
    FormulaToken step = head;
    boolean result = false;
    BaseCellPtg ptg;
    int firstRow = 0, lastRow = 0, firstCol = 0, lastCol = 0;
    if (step instanceof BaseCellPtg) {
      ptg = (BaseCellPtg) step;
      firstRow = ptg.getIndexA();
      lastRow = ptg.getIndexB();
      firstCol = ptg.getSheetIndex();
      lastCol = ptg.getRefSheet();
      if (firstRow != r || firstCol != c)
        result = true;
    }
    // A flagged volatile-op token resets result to false even after a top-left mismatch set it to
    // true, and the scan does not stop early.
    while (step != null) {
      if (step.isVolatileOp() &&
          (step.isVolatileFlag() || step.isVolatileFlagAny() || step.isAbsolute() ||
           step.isAbsoluteRow())) {
        result = false;
      }
      step = step.next;
    }

    // small ranges never need expanding
    if (lastRow - firstRow < 499 && lastCol - firstCol < 299)
      return false;

    // Reached only when rows span at least 499 or columns at least 299; for example a range over
    // rows 0 to 600, asked about (5, 0) with no flagged token, returns true.
    return result;
  }


  /**
   * Compares the head range's extent with the widest AreaPtg, and the token count before the first
   * ArrayFormulaPtg with that token's count. Without an ArrayFormulaPtg the result is false.
   */
  public boolean matchesDimensions(int r, int c) {
    FormulaToken step = head;
    int np = 0;
    boolean refMatch = true;
    int maxRows = 1, maxCols = 1, n = 0;
    BaseCellPtg ptg;
    int firstRow = 0, lastRow = 0, firstCol = 0, lastCol = 0;
    if (step instanceof BaseCellPtg) {
      ptg = (BaseCellPtg) step;
      firstRow = ptg.getIndexA();
      lastRow = ptg.getIndexB();
      firstCol = ptg.getSheetIndex();
      lastCol = ptg.getRefSheet();
      if (firstRow != r || firstCol != c)
        refMatch = false;
    }
    for (; step != null; step = step.next) {
      ++np;
      if (step instanceof AreaPtg) {
        // Extents are differences, not cell counts: an area over rows 3 to 7 gives 4. maxRows and
        // maxCols start at 1, so narrower areas leave them at 1.
        int elements = step.getIndexB() - step.getIndexA();
        int arranged = step.getRefSheet() - step.getSheetIndex();
        if (elements > maxRows)
          maxRows = elements;
        if (arranged > maxCols)
          maxCols = arranged;
      }
      if (step instanceof ArrayFormulaPtg) {
        // np already includes the ArrayFormulaPtg, and 2 is taken off: head, an AreaPtg, one more
        // token and the ArrayFormulaPtg give 4 - 2 = 2, which must equal count.
        np -= 2;
        n = ( (ArrayFormulaPtg) step).count;
        break;
      }
    }
    return np == n && lastRow - firstRow == maxRows && lastCol - firstCol == maxCols;
  }

  /**
   * Writes grid values into the SheetCells already present in the head's range, but only when base
   * is its top-left cell; sheet cell (i, j) reads grid cell (r0 + i - firstRow, c0 + j -
   * firstCol).
   */
  public void applyValues(Evaluator evaluator, CellGrid grid, SheetCell base, int r0,
                          int c0) {
    SheetImpl sheet = base.sheet;
    FormulaToken step = head;
    int firstRow = 0, lastRow = 0, firstCol = 0, lastCol = 0;
    BaseCellPtg ptg;
    CellRecord nextSheetCell;
    CellValue output;
    SheetCell sc;
    if (step instanceof BaseCellPtg) {
      ptg = (BaseCellPtg) step;
      firstRow = ptg.getIndexA();
      lastRow = ptg.getIndexB();
      firstCol = ptg.getSheetIndex();
      lastCol = ptg.getRefSheet();
      if (firstRow != base.row || firstCol != base.col)
        return;
    }
    for (int i = firstRow; i < lastRow; i++) {
      for (int j = firstCol; j < lastCol; j++) {

        nextSheetCell = sheet.getCell(i, j);
        // Absent cells and records that are not SheetCells are skipped, so no cells are created
        // here.
        if (nextSheetCell != null && nextSheetCell instanceof SheetCell) {
          sc = (SheetCell) nextSheetCell;

          output = grid.getCell(r0 + i - firstRow, c0 + j - firstCol);

          // An empty grid value is turned into zero in the grid itself before it is written.
          if (output.isEmpty()) {
            output.setZero();
          }
          // Numbers are written straight into the cell as type 1; other values go through assign.
          if (output.isNumber()) {
            sc.setType((byte) 1);
            sc.number = output.number;
          }
          else {
            sc.assign(output);
          }
        }
      }
    }
  }


  /**
   * Fits the spill area below base to the grid's row count, then writes each grid cell (i, j) into
   * sheet cell (base.row + i, base.col + j).
   */
  public void resizeAndApply(Evaluator evaluator, CellGrid grid, SheetCell base, int r0,
                             int c0) {
    SheetImpl sheet = base.sheet;
    FormulaToken step = head;
    BaseCellPtg ptg;
    int firstRow = 0,  lastRow = grid.getRows(),
        firstCol = 0;
    int left,right;
    CellRow row;
    int actualR = base.row, actualC = base.col;
    CellRecord nextSheetCell;

    if (step instanceof BaseCellPtg) {
      ptg = (BaseCellPtg) step;
      firstRow = ptg.getIndexA();
      lastRow = ptg.getIndexB();
      left = ptg.getSheetIndex();
      right = ptg.getRefSheet();
      // the old spill area is larger: reset the cells it no longer covers
      if (lastRow >= actualR + grid.getRows()) {
        // For example, base row 10, old last row 14 and a 3-row grid: 14 >= 13, so i runs from 3
        // to 4 and sheet rows 13 and 14 become plain CellRecords that keep their style. firstCol
        // stays 0, so only columns within the grid's width are reset.
        for (int i = grid.getRows(); i <= lastRow - actualR; i++) {
          for (int j = firstCol; j < grid.getColumns(); j++) {
            nextSheetCell = sheet.getCell(actualR + i, actualC + j);
            if (nextSheetCell != null) {
              sheet.setCellAt(actualR + i, actualC + j,
                              new CellRecord(sheet, nextSheetCell.style));
            }
          }
        }
      }

      // the old spill area is smaller: create cells owned by this formula
      if (lastRow < actualR + grid.getRows()) {
        // For example, base row 10, old last row 11 and a 4-row grid: i runs from 2 to 3, so rows
        // 12 and 13 get new SheetCells whose format points at this formula, styled like the cell
        // they replace or with the workbook default.
        for (int i = lastRow - actualR + 1; i < grid.getRows(); i++) {
          for (int j = firstCol; j < grid.getColumns(); j++) {
            nextSheetCell = sheet.getCell(actualR + i, actualC + j);
            CellData style = nextSheetCell != null ? nextSheetCell.style : sheet.workbook.getDefaultStyle();
            SheetCell ns = new SheetCell(sheet, style, actualR + i, actualC + j);
            ns.format = this;
            // The row is fetched or created and grown to reach the column before the cell is
            // stored.
            row = sheet.getOrCreateRow(actualR + i);
            row.growIfNeeded(actualC + j);
            row.setCell(actualC + j, ns); 
          }
        }
      }

      // Passes the new last row, base row + grid rows - 1 (13 in the example above); this call and
      // the resizing run only for a BaseCellPtg head.
      ptg.onFourth(actualR + grid.getRows() - 1);
    }
    // Runs for any head, from sheet cell (0, 0) to the bottom-right of the new grid, with the
    // workbook's default style.
    sheet.fillFormats(0, 0, actualR + grid.getRows() - 1, actualC + grid.getColumns() - 1,
                              sheet.getBook().getDefaultStyle());

    // Every present cell in the grid's footprint is written. Empty grid values become zero,
    // SheetCells take numbers directly as type 1, and other records receive assign.
    for (int i = 0; i < grid.getRows(); i++) {
      for (int j = 0; j < grid.getColumns(); j++) {
        nextSheetCell = sheet.getCell(actualR + i, actualC + j);
        if (nextSheetCell != null) {
          CellValue output = grid.getCell(i, j);
          if (output.isEmpty()) {
            output.setZero();
          }
          if (nextSheetCell instanceof SheetCell) {
            SheetCell sc = (SheetCell) nextSheetCell;
            if (output.isNumber()) {
              sc.setType((byte) 1);
              sc.number = output.number;
            }
            else
              sc.assign(output);
          }
          else
            nextSheetCell.assign(output);
        }
      }
    }
  }

}
