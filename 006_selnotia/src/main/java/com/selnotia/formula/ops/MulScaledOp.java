package com.selnotia.formula.ops;

import com.selnotia.formula.Operator;
import com.selnotia.formula.RecordWriter;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.FormulaPrinter;
import com.selnotia.formula.Operand;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.Emitter;
import com.selnotia.spreadsheet.CopyContext;

/**
 * Scales the top operand by a constant factor, in place.
 */
public class MulScaledOp extends ScalarToken {
  public MulScaledOp(int loc) {
    super(loc);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    // The factor must be carried over by hand; the constructor only sets the index.
    MulScaledOp r = new MulScaledOp(getIndex());
    r.factor = this.factor;
    return r;
  }

  @Override
  public void evaluate(Evaluator stack) {
    stack.pc = this.offset;
    // Peeks rather than pops, so the stack depth is unchanged; with no operand this does nothing.
    Operand o = stack.peekOperand();
    if (o != null) {
      o.value *= this.factor;
    }
  }

  /**
   * emit, print and write must all use the same code 5 after the base output.
   */
  @Override
  public void emit(Emitter buf) {
    super.emit(buf);
    buf.emit(5);
  }

  @Override
  public void print(FormulaPrinter buf) {
    super.print(buf);
    Operator.apply((short) 5, buf);
  }

  @Override
  public void write(RecordWriter rh) {
    super.write(rh);
    rh.writeByte(5);
  }
}
