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
 * Stores the negation of a numeric range value, overwriting the result.
 */
public class NegRangeOp extends ArrayBaseOp {
  public NegRangeOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    // The copy keeps sheet, row, col and span; the constructor alone sets none of them.
    NegRangeOp r = new NegRangeOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalRangeNumeric(this.sheet, this.col, this.row, this.span);
    // A null read leaves the result unchanged; for example, 7 gives -7.
    if (v != null)
      stack.result.number = (-v.number);
  }

  /**
   * emit, print and write must all use the same code 19.
   */
  @Override
  public void emit(Emitter buf) {
    super.emit(buf);
    buf.emit(19);
  }

  @Override
  public void print(FormulaPrinter buf) {
    super.print(buf);
    Operator.apply((short) 19, buf);
  }

  @Override
  public void write(RecordWriter rh) {
    super.write(rh);
    rh.writeByte(19);
  }
}
