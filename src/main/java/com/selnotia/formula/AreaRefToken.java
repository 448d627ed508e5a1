/*
 * Represents a single-cell reference that also carries a sheet span through the inherited range,
 * so a formula can point at one cell on another sheet or on several sheets. Row and column each
 * have their own relative flag. When a flag is set, evaluation and text output add the base or
 * current position and wrap the result into the 20-bit row and 14-bit column space. Evaluation
 * pushes either a cell reference on one sheet or a multi-sheet area whose corners are the same
 * cell. shortForm mirrors isValue() and must be refreshed whenever the opcode class changes.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRef;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;

public class AreaRefToken extends ExternRefToken {
  public int row;
  public short col;
  public boolean relCol;
  public boolean relRow;
  /**
   * Cached result of isValue(). For single-sheet references it selects pushRelCellRef over
   * pushCellRef, and setOpcodeClass recomputes it.
   */
  public boolean shortForm;

  public AreaRefToken(CommentShape ref, int row, int col,
    boolean relRow, boolean relCol, short type, int attr) {
    super(ref, type, attr);
    this.row = row;
    // Narrowing to short keeps only the low 16 bits of col.
    this.col = (short)col;
    this.relRow = relRow;
    this.relCol = relCol;
    shortForm = isValue();
  }

  @Override
  public FormulaToken copyFor(CopyContext fp) {
    // resolve rebinds the sheet span for the copy. Row, column and relative flags are copied
    // unchanged, so relative offsets keep the same distance from the formula cell.
    CommentShape r = resolve(fp);
    AreaRefToken a = new AreaRefToken(r,
      row, col, relRow, relCol, getOpcode(), getAttr());
    return a;
  }

  @Override
  public boolean sameAs(FormulaToken ft) {
    if (!super.sameAs(ft)) {
      return false;
    }
    // The cast holds only if super.sameAs returns false for tokens that are not AreaRefToken
    // instances.
    AreaRefToken f = (AreaRefToken)ft;
    return row == f.row && col == f.col &&
      relRow == f.relRow && relCol == f.relCol;
  }

  @Override
  public void apply(Evaluator runner) throws InterruptedException {
    // Set first so the evaluator still moves to the following token after the early error returns
    // below.
    runner.nextToken = this.next;
    Workbook b = range.book.sheet;
    // Without a workbook, a reference to one sheet gives the cell of the sheet's cached data, as
    // AreaSheetPtg gives its area. Otherwise, with no workbook or type 60, error 4 is set before
    // any sheet is touched.
    if (b == null || type == 60) {
      ExternName cached = b == null && type != 60 && type != 92 && range.firstIndex >= 0
        && range.firstIndex == range.lastIndex ? range.book.getNameAt(range.firstIndex) : null;
      if (cached != null && cached.cells != null) {
        // Relative coordinates are offset by the evaluator's base cell and then wrapped: relative
        // row 3 at baseRow 1048574 gives 1048577 & 0xfffff = 1.
        CellRow cells = cached.getRow(relRow ? (row + runner.baseRow) & 0xfffff : row);
        CellRecord cell = cells == null ? null : cells.getCell(relCol ? (col + runner.baseCol) & 0x3fff : col);
        // The operand is pushed even when the cached row or cell is missing. Only a found cell
        // copies its value into it.
        Operand value = runner.push();
        if (cell != null) {
          cell.copyTo(value);
        }
        return;
      }
      runner.stack().setError((short)4);
      return;
    }
    // Same wrapping as above: relative column -1 at baseCol 0 gives -1 & 0x3fff = 16383.
    int r = relRow ? (row + runner.baseRow) & 0xfffff : row;
    int c = relCol ? (col + runner.baseCol) & 0x3fff : col;
    short first = range.firstIndex;
    short last = range.lastIndex;
    // A negative index marks an unresolved sheet in the span. That case and type 92 both give
    // error 4 instead of a reference.
    if (first < 0 || last < 0 || type == 92) {
      runner.stack().setError((short)4);
    } else if (first == last) {
      SheetImpl sheet = b.getSheetAt(first);
      if (shortForm) {
        runner.pushRelCellRef(sheet, r, c);
      } else {
        runner.pushCellRef(sheet, r, c);
      }
    } else {
      // Across several sheets the area's two corners are the same cell, so the area covers that
      // one cell on each sheet from first to last.
      runner.pushAreaRef(b, first, r, c, last, r, c);
    }
  }

  @Override
  public void bindBook(RecalcEngine engine) {
    engine.adjustRefs(this);
  }

  @Override
  public int getExtraFlags() {
    // Both flags set adds 128, exactly one adds 192, and neither adds 64, on top of the parent's
    // flags.
    return super.getExtraFlags() | (relRow && relCol ? 128 :
      (relRow || relCol ? 192 : 64));
  }

  @Override
  public boolean isAbsolute() {
    return relCol;
  }

  @Override
  public boolean isNameRef() {
    return true;
  }

  @Override
  public boolean isVolatileFlag() {
    return relRow;
  }

  @Override
  public boolean isVolatileOp() {
    return true;
  }

  @Override
  public void writeTo(ArrayFormula af) {
    super.writeTo(af);
    // Column is written before row, and anything reading this data must use the same order.
    af.writeInt((int)col);
    af.writeInt(row);
  }

  @Override
  public void evalNext(Evaluator r) throws InterruptedException {
    // Unlike apply, a missing workbook or an unresolved sheet pushes nothing here, and type 60 is
    // not checked.
    r.nextToken = this.next;
    Workbook b = range.book.sheet;
    if (b != null) {
      int r0 = relRow ? (row + r.baseRow) & 0xfffff : row;
      int c0 = relCol ? (col + r.baseCol) & 0x3fff : col;
      short first = range.firstIndex;
      short last = range.lastIndex;
      if (first >= 0 && last >= 0) {
        if (first == last) {
          r.pushSheetAreaValue(b.getSheetAt(first), r0, c0, r0, c0);
        } else {
          r.pushAreaValue(b, first, r0, c0, last, r0, c0);
        }
      }
    }
  }

  @Override
  Workbook getSheet() {
    return range.book.sheet;
  }

  @Override
  public int getSheetIndex() {
    // These accessors expose the column and row, which onFirst and onThird set.
    return col;
  }

  @Override
  public int getIndexA() {
    return row;
  }

  @Override
  CommentShape getRange() {
    return range;
  }

  @Override
  void onRange(CommentShape ref) {
    range = ref;
  }

  @Override
  void onFirst(int i) {
    col = (short)i;
  }

  @Override
  void onThird(int r) {
    row = r;
  }

  @Override
  public void setOpcodeClass(short type) {
    super.setOpcodeClass(type);
    shortForm = isValue();
  }

  @Override
  public void pushValue(EvalStack s) {
    super.pushValue(s);
    boolean checkSheets = s.book.result == 15;
    short first = range.firstIndex;
    short last = range.lastIndex;
    // For file type 15, an unresolved sheet span keeps only the prefix written by super.pushValue.
    if (checkSheets && (first == -1 || last == -1)) {
      return;
    }
    // Type 60 sets the top buffer to #REF! and appends no address.
    if (type == 60) {
      s.buffers[s.top].setText("#REF!");
      return;
    }
    int r = relRow ? (row + s.currentRow()) & 0xfffff : row;
    int c = relCol ? (col + s.currentCol()) & 0x3fff : col;
    // In relative display mode the address is written relative to the stack's current cell;
    // otherwise it is written as a row/column address. The negated flags pass absoluteness, not
    // relativity.
    if (s.relative) {
      CellRef.appendCellRef(r, c, !relRow, !relCol,
        s.buffers[s.top], s.currentRow(), s.currentCol());
    } else {
      CellRef.appendRowColRef(r, c, !relRow, !relCol, s.buffers[s.top]);
    }
  }

	@Override
	public void write(BiffStream bs) {
		super.write(bs);
		// Type 60 writes row 1048575 and column 0, with the column marked relative, instead of the
		// stored position.
		if (type == 60) {
			bs.setRange(1048575, 0, false, true, -3, (short)60);
		} else {
			bs.setRange(row, col, relRow, relCol, -3, (short)60);
		}
	}
}
