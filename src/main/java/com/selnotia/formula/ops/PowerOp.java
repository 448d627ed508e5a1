/*
 * Token with opcode 7 that sets the evaluator's program counter to its own offset, then runs the
 * evaluator's power step.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;

public class PowerOp extends FormulaToken {
  public PowerOp(int loc) {
    super((short) 7, loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    return new PowerOp(getIndex());
  }

  @Override
  public void evaluate(Evaluator stack) {
    stack.pc = this.offset;
    stack.power();
  }
}
