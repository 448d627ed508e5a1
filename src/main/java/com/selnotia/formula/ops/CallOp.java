/*
 * Reuses the range token's fields but evaluates as a call. After setting the program counter it
 * passes only the sheet and row to the evaluator, so the copied column and span are not read here.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;

public class CallOp extends ArrayBaseOp {
  public CallOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    CallOp r = new CallOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    stack.pc = this.offset;
    stack.evalCall(this.sheet, this.row);
  }
}
