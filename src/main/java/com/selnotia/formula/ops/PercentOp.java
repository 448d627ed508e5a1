/*
 * Token with opcode 20 that sets the evaluator's program counter to its own offset, then runs the
 * evaluator's percent step.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;

public class PercentOp extends FormulaToken {
  public PercentOp(int loc) {
    super((short) 20, loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    return new PercentOp(getIndex());
  }

  @Override
  public void evaluate(Evaluator stack) {
    stack.pc = this.offset;
    stack.percent();
  }
}
