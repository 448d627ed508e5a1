/*
 * Divides the evaluator's result by a value found through an offset lookup on the sheet and row,
 * and takes its write and render forms from the range divide token.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

public class DivOffsetOp extends DivRangeOp {
  public DivOffsetOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    DivOffsetOp r = new DivOffsetOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalOffset(this.sheet, this.row);
    // A zero divisor sets error code 2 instead of dividing; for example 12 / 4 gives 3.
    if (v != null)
      if (v.number != 0.0D)
        stack.result.number /= v.number;
      else
        stack.result.setErrorCode((short) 2);
  }
}
