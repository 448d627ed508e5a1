/*
 * Token with opcode 18 whose evaluation only moves the evaluator's program counter to this token
 * and changes nothing else.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.Evaluator;
import com.selnotia.spreadsheet.CopyContext;

public class NopOp extends FormulaToken {
  public NopOp(int loc) {
    super((short) 18, loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    return new NopOp(getIndex());
  }

  @Override
  public void evaluate(Evaluator stack) {
    stack.pc = this.offset;
  }
}
