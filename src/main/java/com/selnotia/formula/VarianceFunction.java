/*
 * Computes variance, or its square root, from values passed to accumulate. dof is 1 for a sample
 * and 0 for a population, and finish needs more than dof values, otherwise error 2.
 */
package com.selnotia.formula;

final class VarianceFunction
  extends Accumulator
{
  int dof;
  boolean varianceOnly;
  int count;
  double sum;
  double sumSq;

  VarianceFunction(boolean sample, boolean varianceOnly)
  {
    this.dof = (sample ? 1 : 0);
    this.varianceOnly = varianceOnly;
  }


  @Override
  void reset()
  {
    this.count = 0;
    this.sum = 0.0D;
    this.sumSq = 0.0D;
  }

  @Override
  void accumulate(double value) {
    this.sum += value;
    this.sumSq += value * value;
    this.count += 1;
  }

  @Override
  void finish(Operand result) {
    if (this.count > this.dof) {
      // For the sample 1, 2, 3: (3·14 − 36) / (3·2) = 1.
      result.setNumber((this.count * this.sumSq - this.sum * this.sum) / (this.count * ((double)this.count - this.dof)));
      if (!this.varianceOnly) result.number = Math.sqrt(result.number);
    } else {
      result.setErrorCode((short)2);
    }
  }
}
