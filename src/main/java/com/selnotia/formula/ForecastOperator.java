/*
 * Converts work[op] to the x value, runs the regression on the operands after it, then stores
 * intercept + slope × x there, or the regression's error code.
 */
package com.selnotia.formula;

class ForecastOperator extends LinearRegressionOp {

  @Override
  public void evaluate(Evaluator evaluator, Operand[] work, int op) {
    Operand outcome;
    outcome = work[op];
    if (outcome.toNumber(evaluator)) {
      super.evaluate(evaluator, work, op + 1);

      if (!result.isError()) {
        outcome.setNumber(intercept + slope * outcome.number);
      } else {
        outcome.setErrorCode((short) result.number);
      }
    }
  }
}
