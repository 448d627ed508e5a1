/*
 * One-tailed z-test: accumulate keeps a sum, sum of squares and count, and finish writes 1 −
 * normalCdf((mean − mu) / (stdDev / √n)). The caller sets mu, sigmaKnown and, when sigma is known,
 * stdDev before finish. Otherwise the sample standard deviation is computed, which needs n > 1.
 * When that fails, error 2 is written unless the result already holds an error.
 */
package com.selnotia.formula;

class ZTestFunc extends Accumulator
{
  boolean sigmaKnown;
  int count;
  double sum;
  double sumSq;
  double stdDev;
  double mu;
  MathUtil mathUtil;

  @Override
  void reset()
  {
    this.count = 0;
    this.sum = (this.sumSq = 0.0D);
  }

  @Override
  void accumulate(double value) {
    this.sum += value; this.sumSq += value * value;
    this.count += 1;
  }

  @Override
  void finish(Operand result)
  {
    if ((!result.isError()) && (this.count > 0) && 
      ((this.sigmaKnown) || (this.count > 1)))
    {
      double mean = this.sum / this.count;
      if (!this.sigmaKnown) {
        this.stdDev = Math.sqrt((this.count * this.sumSq - this.sum * this.sum) / ((double)this.count * (this.count - 1)));
      }
      result.setNumber(1.0D - MathUtil.normalCdf((mean - this.mu) / (this.stdDev / Math.sqrt(this.count))));
    }
    else if (!result.isError())
    {
      result.setError((short)2);
    }
  }
}
