/*
 * finish is called once per walk: after the first it turns sum and count into the mean and
 * switches to secondPass, and after the second it divides the summed deviations by the same count.
 * For example, 2, 4 and 6 give mean 4 and (2 + 0 + 2) / 3 ≈ 1.33.
 */
package com.selnotia.formula;


class AverageDevOperator extends Accumulator {
  double sum;
  double mean;
  int count;
  boolean secondPass;

  @Override
  void reset() {
    // Leaves count and mean in place for the second walk.
    if (!secondPass) {
      sum = mean = 0;
      count = 0;
    }
  }

  @Override
  void accumulate(double x) {
    if (secondPass)
      sum += Math.abs(x - mean);
    else {
      sum += x;
      count++;
    }
  }

  @Override
  void finish(Operand result) {
    if (!secondPass && count != 0) {
      mean = sum / count;
      secondPass = true;
      sum = 0;
    } else if (count != 0)
      result.setNumber(sum / count);
    else
      result.setErrorCode((short) 6);
  }

  // the first pass computes the mean, the second one the absolute deviations from it
  public void evaluate(Evaluator evaluator, Operand[] work, int op, int i) {
    secondPass = false;
    evaluator.evaluateArgs(this, i, op);
    if (!work[op].isError())
      evaluator.evaluateArgs(this, i, op);
  }
}
