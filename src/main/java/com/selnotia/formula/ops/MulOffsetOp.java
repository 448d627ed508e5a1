/*
 * Multiplies the evaluator's result by a value from an offset lookup on the sheet and row, and
 * uses the range multiply token's write and render forms.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;

public class MulOffsetOp extends MulRangeOp {
  public MulOffsetOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    MulOffsetOp r = new MulOffsetOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalOffset(this.sheet, this.row);
    // A null lookup leaves the result as it was.
    if (v != null)
      stack.result.number *= v.number;
  }
}
