/*
 * Computes the absolute value of a numeric range reference into the evaluator's result, then emits
 * the base range token followed by code 33 and function index 24. Evaluation, the array buffer,
 * the byte stream and text rendering all use index 24, so the stored code and the rendered
 * function stay in step.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.BiffStream;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.RenderContext;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.FormulaFunc;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

public class AbsRangeOp extends ArrayBaseOp {
  public AbsRangeOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    AbsRangeOp r = new AbsRangeOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalRangeNumeric(this.sheet, this.col, this.row, this.span);
    // A null value from the range leaves the result untouched; for example -3.5 becomes 3.5.
    if (v != null) {
      stack.result.number = Math.abs(v.number);
    }
  }

  @Override
  public void writeTo(ArrayFormula buf) {
    super.writeTo(buf);
    buf.writeInt(33);
    buf.writeInt(24);
  }

  @Override
  public void render(RenderContext buf) {
    super.render(buf);
    buf.top = FormulaFunc.m_funcs[24].unparse(buf, 1, buf.top);
  }

  @Override
  public void write(BiffStream rh) {
    super.write(rh);
    rh.writeShort(33);
    rh.writeShort(24);
  }
}
