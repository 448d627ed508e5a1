/*
 * Fits a least-squares line from running sums of x, y, x² and xy; finish derives the slope and
 * intercept, and evaluate reports the slope.
 */
package com.selnotia.formula;

class RegressionStats extends PairedStatFunc {
  double sumX, sumY, sumXSq, sumXY;
  double meanX, meanY, slope, intercept;

  @Override
  public void evaluate(Evaluator evaluator, Operand[] operands, int resultIndex) {
    super.evaluate(evaluator, operands, resultIndex);
    if (!firstArg.isError())
      firstArg.setNumber(slope);
  }

  @Override
  void reset() {
    sumX = sumY = sumXSq = sumXY = 0.0;
  }

  @Override
  void accumulate(double y, double x) {
    sumX += x;
    sumY += y;
    sumXSq += x * x;
    sumXY += y * x;
  }

  @Override
  void finish(Operand resultOp) {
    if (!resultOp.isError()) {
      // Needs at least two pairs with x values not all equal; for example x = 1, 1 gives 2·2 =
      // 2·2, a zero denominator, so the result becomes error 2.
      if ((pairCount > 1) && (pairCount * sumXSq != sumX * sumX)) {
        meanX = (sumX / pairCount);
        meanY = (sumY / pairCount);
        slope = ((pairCount * sumXY - sumX * sumY) / (pairCount * sumXSq - sumX * sumX));
        intercept = (meanY - slope * meanX);
      } else {
        resultOp.setError((short)2);
      } 
    }
  }
}
