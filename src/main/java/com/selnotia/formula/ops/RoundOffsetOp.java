/*
 * Sets the evaluator's result to MathUtil.round of a numeric value from an offset lookup on the
 * sheet and row, and a null lookup changes nothing. Writing, rendering and the length and offset
 * values come from the range round token.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.MathUtil;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

public class RoundOffsetOp extends RoundRangeOp {
  public RoundOffsetOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    RoundOffsetOp r = new RoundOffsetOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalOffsetNumeric(this.sheet, this.row);
    if (v != null)
      stack.result.number = MathUtil.round(v.number);
  }
}
