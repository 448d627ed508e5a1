/*
 * Replaces the evaluator's result with the square root of a range's numeric value and emits the
 * base range token followed by code 33 and function index 20. That same index picks the rendering
 * entry.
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

public class SqrtRangeOp extends ArrayBaseOp {
  public SqrtRangeOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    SqrtRangeOp r = new SqrtRangeOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalRangeNumeric(this.sheet, this.col, this.row, this.span);
    if (v != null) {
      double n = v.number;
      // Only non-negative input is rooted, so 9 gives 3 and 0 gives 0; a negative value such as -4
      // sets error code 6 instead, and a null value skips the step.
      if (n >= 0.0D)
        stack.result.number = Math.sqrt(n);
      else
        stack.result.setErrorCode((short) 6);
    }
  }

  @Override
  public void writeTo(ArrayFormula buf) {
    super.writeTo(buf);
    buf.writeInt(33);
    buf.writeInt(20);
  }

  @Override
  public void render(RenderContext buf) {
    super.render(buf);
    buf.top = FormulaFunc.m_funcs[20].unparse(buf, 1, buf.top);
  }

  @Override
  public void write(BiffStream rh) {
    super.write(rh);
    rh.writeShort(33);
    rh.writeShort(20);
  }
}
