/*
 * Base token for the range-based operators. It carries a sheet, row, column and span, and on its
 * own it moves the program counter to this token and hands those fields to the evaluator's array
 * evaluation.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.RangeToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;

public class ArrayBaseOp extends RangeToken {
  public ArrayBaseOp(int loc) {
    super((short) 68, loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    ArrayBaseOp r = new ArrayBaseOp(getIndex());
    r.init(this.sheet, this.row, this.col, this.span);
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    stack.pc = this.offset;
    // The evaluator takes the column before the row, while init takes the row before the column.
    stack.evalArrayBase(this.sheet, this.col, this.row, this.span);
  }
}
