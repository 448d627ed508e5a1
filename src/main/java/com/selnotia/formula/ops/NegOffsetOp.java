/*
 * Sets the evaluator's result to the negation of a numeric value from an offset lookup on the
 * sheet and row, and takes its writing and rendering from the range negate token.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

public class NegOffsetOp extends NegRangeOp {
  public NegOffsetOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    NegOffsetOp r = new NegOffsetOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalOffsetNumeric(this.sheet, this.row);
    if (v != null)
      stack.result.number = (-v.number);
  }
}
