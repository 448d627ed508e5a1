/*
 * Divides the evaluator's result by a range's value, then serializes or renders as the base range
 * token followed by operator code 6. The same code goes to the array buffer, the byte stream and
 * the text operator, so all three forms agree.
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

public class DivRangeOp extends ArrayBaseOp {
  public DivRangeOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    DivRangeOp r = new DivRangeOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalRange(this.sheet, this.col, this.row, this.span);
    // A null value skips the step, and a zero divisor sets error code 2 instead of dividing; for
    // example 12 / 4 gives 3.
    if (v != null)
      if (v.number != 0.0D)
        stack.result.number /= v.number;
      else
        stack.result.setErrorCode((short) 2);
  }

  @Override
  public void writeTo(ArrayFormula buf) {
    super.writeTo(buf);
    buf.writeInt(6);
  }

  @Override
  public void render(RenderContext buf) {
    super.render(buf);
    Operator.apply((short) 6, buf);
  }

  @Override
  public void write(BiffStream rh) {
    super.write(rh);
    rh.writeByte(6);
  }
}
