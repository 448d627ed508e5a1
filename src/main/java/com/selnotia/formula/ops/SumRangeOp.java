/*
 * Adds a range's value to the evaluator's result and emits the base range token followed by
 * operator code 3 in the array buffer, the byte stream and the text form alike.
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

public class SumRangeOp extends ArrayBaseOp {
  public SumRangeOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    SumRangeOp r = new SumRangeOp(getIndex());
    // The copier is not consulted, so the copy keeps the same sheet, row, column and span.
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    CellValue v = stack.evalRange(this.sheet, this.col, this.row, this.span);
    // A null value leaves the result alone; for example a result of 4 and a value of 6 give 10.
    if (v != null)
      stack.result.number += v.number;
  }

  @Override
  public void writeTo(ArrayFormula buf) {
    super.writeTo(buf);
    buf.writeInt(3);
  }

  @Override
  public void render(RenderContext buf) {
    super.render(buf);
    Operator.apply((short) 3, buf);
  }

  @Override
  public void write(BiffStream rh) {
    super.write(rh);
    rh.writeByte(3);
  }
}
