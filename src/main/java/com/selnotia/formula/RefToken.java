/*
 * Represents a single-cell reference on the formula's own sheet, with row and column each absolute
 * or relative to the evaluated cell. Evaluation passes the stored offsets and flags straight to
 * the evaluator. Text output rebases them against the stack's current cell and wraps the result
 * into the 20-bit row and 14-bit column space. shortForm caches isValue() and setOpcodeClass
 * refreshes it.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRef;
import com.selnotia.spreadsheet.CopyContext;

public class RefToken extends FormulaToken {
  public int row;
  public short col;
  public boolean relCol;
  public boolean relRow;
  public boolean shortForm;

  @Override
  public FormulaToken copyFor(CopyContext fp) {
    RefToken r = new RefToken(
      row, col, relRow, relCol, getOpcode(), getAttr());
    return r;
  }

  @Override
  public boolean sameAs(FormulaToken ft) {
    if (!super.sameAs(ft)) {
      return false;
    }
    RefToken f = (RefToken)ft;
    return row == f.row && col == f.col &&
      relRow == f.relRow && relCol == f.relCol;
  }

  @Override
  public void apply(Evaluator runner) throws InterruptedException {
    runner.nextToken = next;
    // shortForm selects pushRelRef over pushRef for value-class tokens.
    if (shortForm) {
      runner.pushRelRef(row, relRow, col, relCol);
    } else {
      runner.pushRef(row, relRow, col, relCol);
    }
  }

  @Override
  public void bindBook(RecalcEngine engine) {
    engine.adjustRefs(this);
  }

  @Override
  public boolean isAbsolute() {
    return relCol;
  }

  @Override
  public int getExtraFlags() {
    // Both flags set gives 32, exactly one gives 48, and neither gives 16; unlike AreaRefToken,
    // the parent's flags are not combined.
    return relRow && relCol ? 32 :
      (relRow || relCol ? 48 : 16);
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
    af.writeInt((int)col);
    af.writeInt(row);
  }

  @Override
  public void evalNext(Evaluator r) throws InterruptedException {
    r.nextToken = next;
    r.evalRef(row, relRow, col, relCol);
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
  public int getSheetIndex() {
    return col;
  }

  @Override
  public int getIndexA() {
    return row;
  }

  @Override
  public void setOpcodeClass(short type) {
    super.setOpcodeClass(type);
    shortForm = isValue();
  }

  /**
   * Unlike the constructors, this does not recompute shortForm.
   */
  public void setPosition(int row, int col,
    boolean relRow, boolean relCol) {
    this.row = row;
    this.col = (short)col;
    this.relRow = relRow;
    this.relCol = relCol;
  }

  public RefToken(int row, int col,
    boolean relRow, boolean relCol, short type, int attr) {
    super(type, attr);
    this.row = row;
    this.col = (short)col;
    this.relRow = relRow;
    this.relCol = relCol;
    shortForm = isValue();
  }

  /**
   * The position keeps Java defaults (row 0, column 0, both absolute) until setPosition is called.
   */
  public RefToken(short type, int attr) {
    super(type, attr);
    shortForm = isValue();
  }

  @Override
  public void pushValue(EvalStack s) {
    // Example: relative row -2 at current row 0 wraps to -2 & 0xfffff = 1048574.
    int r = relRow ? (row + s.currentRow()) & 0xfffff : row;
    int c = relCol ? (col + s.currentCol()) & 0x3fff : col;
    if (s.relative) {
      // top is advanced before use, so the address goes into a new top buffer.
      CellRef.appendCellRef(r, c, !relRow, !relCol,
        s.buffers[++s.top], s.currentRow(), s.currentCol());
    } else {
      CellRef.appendRowColRef(r, c, !relRow, !relCol, s.buffers[++s.top]);
    }
  }

	@Override
	public void write(BiffStream bs) {
		short offset = (short) 8;
		short opcode = getOpcode();
		// The opcode plus 8 is written unless flag bit 0x2000 is set, in which case the opcode is
		// written as it is.
		bs.writeIndexByte((bs.flags & 0x2000) == 0 ?
				opcode + offset : opcode);
		bs.setRange(row, col, relRow, relCol, -1, (short)42);
	}
}
