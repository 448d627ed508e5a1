/*
 * Holds a number constant of a formula, which it compares by value, renders as text and writes to
 * a formula's token stream or, with its opcode, to a binary stream.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.BiffStream;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.RenderContext;
import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;

/**
 * A number constant, factor, in a formula; the operators that scale the top operand by it
 * extend it.
 */
public class ScalarToken extends FormulaToken {
  public double factor;

  public ScalarToken(int position) {
    super((short) 31, position);
  }

  @Override
  public boolean sameAs(FormulaToken token) {
    // Two tokens match only when the base comparison holds and their factors are equal doubles.
    return super.sameAs(token) && factor == ((ScalarToken) token).factor;
  }

  @Override
  public void render(RenderContext ctx) {
    // top is raised before indexing, so the number's text goes into a new buffer one slot above
    // the last operand.
    TextBuffer out = ctx.buffers[++ctx.top];
    CellValue value = ctx.scratch;
    value.setNumber(factor);
    value.format(out, ctx.context.ctx, ctx.formatInfo);
  }

  @Override
  public void writeTo(ArrayFormula formula) {
    super.writeTo(formula);
    formula.writeInt((int) factor);
  }

  @Override
  public void write(BiffStream bs) {
    bs.writeIndexByte(getOpcode());
    bs.writeDouble(factor);
  }
}
