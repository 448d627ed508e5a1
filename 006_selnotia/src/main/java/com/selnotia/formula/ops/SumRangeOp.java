package com.selnotia.formula.ops;

import com.selnotia.formula.Operator;
import com.selnotia.formula.RecordWriter;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.FormulaPrinter;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.Emitter;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

/**
 * Adds a range value into the running result.
 */
public class SumRangeOp extends ArrayBaseOp {
  public SumRangeOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    // The copy keeps sheet, row, col and span; the constructor alone sets none of them.
    SumRangeOp r = new SumRangeOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalRange(this.sheet, this.col, this.row, this.span);
    // A null read leaves the result unchanged; for example, a result of 2 and a cell of 5 give 7.
    if (v != null)
      stack.result.number += v.number;
  }

  /**
   * emit, print and write must all use the same code 3.
   */
  @Override
  public void emit(Emitter buf) {
    super.emit(buf);
    buf.emit(3);
  }

  @Override
  public void print(FormulaPrinter buf) {
    super.print(buf);
    Operator.apply((short) 3, buf);
  }

  @Override
  public void write(RecordWriter rh) {
    super.write(rh);
    rh.writeByte(3);
  }
}
