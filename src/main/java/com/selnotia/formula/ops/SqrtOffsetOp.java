/*
 * Sets the evaluator's result to the square root of a numeric value from an offset lookup on the
 * sheet and row, and takes its write and render forms from the range square root token.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

public class SqrtOffsetOp extends SqrtRangeOp {
  public SqrtOffsetOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    SqrtOffsetOp r = new SqrtOffsetOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalOffsetNumeric(this.sheet, this.row);
    if (v != null) {
      double n = v.number;
      // Zero passes the check and gives 0, while a negative value sets error code 6 instead.
      if (n >= 0.0D)
        stack.result.number = Math.sqrt(n);
      else
        stack.result.setErrorCode((short) 6);
    }
  }
}
