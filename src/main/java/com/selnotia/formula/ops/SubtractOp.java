/*
 * Token with opcode 4 that sets the evaluator's program counter to its own offset, then runs the
 * evaluator's subtract step.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;

public class SubtractOp extends FormulaToken {
  public SubtractOp(int loc) {
    super((short) 4, loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    return new SubtractOp(getIndex());
  }

  @Override
  public void evaluate(Evaluator stack) {
    stack.pc = this.offset;
    stack.subtract();
  }
}
