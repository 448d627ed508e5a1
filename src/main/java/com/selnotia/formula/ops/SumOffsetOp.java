/*
 * Adds a value from an offset lookup on the sheet and row to the evaluator's result and skips a
 * null lookup. Its write and render forms come from the range sum token.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

public class SumOffsetOp extends SumRangeOp {
  public SumOffsetOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    SumOffsetOp r = new SumOffsetOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalOffset(this.sheet, this.row);
    if (v != null)
      stack.result.number += v.number;
  }
}
