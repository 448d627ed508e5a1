/*
 * Computes a mean: accumulate adds to a running total and count, and finish writes total / count,
 * or error code 2 when nothing was added.
 */
package com.selnotia.formula;

class AverageFunc2 extends Accumulator
{
  int count;
  double total;

  @Override
  void reset()
  {
    this.total = 0.0D;
    this.count = 0;
  }

  @Override
  void accumulate(double value) {
    this.total += value;
    this.count += 1;
  }

  @Override
  void finish(Operand result) {
    if (this.count != 0)
      result.setNumber(this.total / this.count);
    else
      result.setError((short)2);
  }
}
