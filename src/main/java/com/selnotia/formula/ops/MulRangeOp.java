/*
 * Multiplies the evaluator's result by a range's value, then serializes or renders as the base
 * range token followed by operator code 5 in the array buffer, the byte stream and the text form
 * alike.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.Operator;
import com.selnotia.formula.BiffStream;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.RenderContext;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

public class MulRangeOp extends ArrayBaseOp {
  public MulRangeOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    // The copier is not consulted, so the copy keeps the same sheet, row, column and span.
    MulRangeOp r = new MulRangeOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalRange(this.sheet, this.col, this.row, this.span);
    // The step is skipped when the range yields null; for example a result of 6 and a value of 2.5
    // give 15.
    if (v != null)
      stack.result.number *= v.number;
  }

  @Override
  public void writeTo(ArrayFormula buf) {
    super.writeTo(buf);
    buf.writeInt(5);
  }

  @Override
  public void render(RenderContext buf) {
    super.render(buf);
    Operator.apply((short) 5, buf);
  }

  @Override
  public void write(BiffStream rh) {
    super.write(rh);
    rh.writeByte(5);
  }
}
