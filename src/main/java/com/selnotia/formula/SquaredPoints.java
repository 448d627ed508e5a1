/*
 * Squares a numeric result of the inherited evaluation; errors and non-numeric results are left
 * unchanged.
 */
package com.selnotia.formula;

class SquaredPoints extends CorrelationFunc {
  @Override
  public void evaluate(Evaluator evaluator, Operand[] operands, int resultIndex) {
    super.evaluate(evaluator, operands, resultIndex);
    Operand resultOp = operands[resultIndex];
    if (resultOp.isNumber())
      resultOp.number *= resultOp.number;
  }
}
