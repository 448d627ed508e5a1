/*
 * Token with opcode 17 that sets the evaluator's program counter to its own offset, then runs the
 * evaluator's range operator step, which can throw InterruptedException.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;

public class RangeOperatorOp extends FormulaToken {
  public RangeOperatorOp(int loc) {
    super((short) 17, loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    return new RangeOperatorOp(getIndex());
  }

  @Override
  public void evaluate(Evaluator stack) throws InterruptedException {
    stack.pc = this.offset;
    stack.rangeOperator();
  }
}
