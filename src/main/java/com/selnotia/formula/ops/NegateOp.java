/*
 * Token with opcode 19 that moves the evaluator's program counter to its own offset, then calls
 * the evaluator's negate step.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;

public class NegateOp extends FormulaToken {
  public NegateOp(int loc) {
    super((short) 19, loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    return new NegateOp(getIndex());
  }

  @Override
  public void evaluate(Evaluator stack) {
    stack.pc = this.offset;
    stack.negate();
  }
}
