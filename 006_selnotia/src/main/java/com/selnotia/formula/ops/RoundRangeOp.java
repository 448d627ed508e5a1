package com.selnotia.formula.ops;

import com.selnotia.formula.RecordWriter;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.FormulaPrinter;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.Emitter;
import com.selnotia.formula.FormulaFunc;
import com.selnotia.formula.MathUtil;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

/**
 * Stores MathUtil.round of a numeric range value in the result, which it overwrites.
 */
public class RoundRangeOp extends ArrayBaseOp {
  public RoundRangeOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copyMap) {
    // The copy keeps sheet, row, col and span; the constructor alone sets none of them.
    RoundRangeOp r = new RoundRangeOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalRangeNumeric(this.sheet, this.col, this.row, this.span);
    // A null read leaves the result unchanged.
    if (v != null)
      stack.result.number = MathUtil.round(v.number);
  }

  @Override
  public void emit(Emitter buf) {
    super.emit(buf);
    buf.emit(33);
    buf.emit(294);
  }

  @Override
  public void print(FormulaPrinter buf) {
    super.print(buf);
    buf.index = FormulaFunc.m_funcs[294].unparse(buf, 1, buf.index);
  }

  /**
   * Writes code 33 followed by function index 294, matching emit and print.
   */
  @Override
  public void write(RecordWriter rh) {
    super.write(rh);
    rh.writeShort(33);
    rh.writeFunctionIndex(294);
  }

  /**
   * Both write-flag methods defer to function entry 294, so they stay consistent with the index
   * written above.
   */
  @Override
  public int getWriteFlags() {
    return FormulaFunc.m_funcs[294].getWriteFlags();
  }

  @Override
  public int getWriteDeleteFlags() {
    return FormulaFunc.m_funcs[294].getWriteDeleteFlags();
  }
}
