/*
 * Subtracts the token's stored factor from the operand on top of the evaluator stack, in place and
 * without pushing or popping. It writes and renders as the scalar base token followed by operator
 * code 4.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.Operator;
import com.selnotia.formula.BiffStream;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.RenderContext;
import com.selnotia.formula.Operand;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.spreadsheet.CopyContext;

public class SubScaledOp extends ScalarToken {
  public SubScaledOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    SubScaledOp r = new SubScaledOp(getIndex());
    r.factor = this.factor;
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) {
    stack.pc = this.offset;
    Operand o = stack.peekOperand();
    // A null top is left alone; for example a top of 10 with a factor of 3 becomes 7.
    if (o != null) {
      o.number -= this.factor;
    }
  }

  @Override
  public void writeTo(ArrayFormula buf) {
    super.writeTo(buf);
    buf.writeInt(4);
  }

  @Override
  public void render(RenderContext buf) {
    super.render(buf);
    Operator.apply((short) 4, buf);
  }

  @Override
  public void write(BiffStream rh) {
    super.write(rh);
    rh.writeByte(4);
  }
}
