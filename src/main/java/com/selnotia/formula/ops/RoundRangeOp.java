/*
 * Replaces the evaluator's result with MathUtil.round of a range's numeric value and emits the
 * base range token followed by code 33 and function index 294. The same index selects the function
 * entry used for rendering and for the length and offset values, so changing it means changing all
 * five places that use it.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.BiffStream;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.RenderContext;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.FormulaFunc;
import com.selnotia.formula.MathUtil;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

public class RoundRangeOp extends ArrayBaseOp {
  public RoundRangeOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copyMap) {
    RoundRangeOp r = new RoundRangeOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalRangeNumeric(this.sheet, this.col, this.row, this.span);
    // A null value skips the step and leaves the previous result in place.
    if (v != null)
      stack.result.number = MathUtil.round(v.number);
  }

  @Override
  public void writeTo(ArrayFormula buf) {
    super.writeTo(buf);
    buf.writeInt(33);
    buf.writeInt(294);
  }

  @Override
  public void render(RenderContext buf) {
    super.render(buf);
    buf.top = FormulaFunc.m_funcs[294].unparse(buf, 1, buf.top);
  }

  @Override
  public void write(BiffStream rh) {
    super.write(rh);
    rh.writeShort(33);
    rh.writeShort(294);
  }

  @Override
  public int getLength() {
    return FormulaFunc.m_funcs[294].getWriteFlags();
  }

  @Override
  public int getOffset() {
    return FormulaFunc.m_funcs[294].getWriteDeleteFlags();
  }
}
