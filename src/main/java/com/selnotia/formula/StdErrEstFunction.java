/*
 * Computes the standard error of a linear fit's estimate from the inherited pair sums once
 * accumulation ends.
 */
package com.selnotia.formula;

class StdErrEstFunction
  extends CorrelationFunc
{
  @Override
  void finish(Operand result) {
    if (result.isError()) return;
    // Needs at least three pairs. The result is sqrt(d3/(n(n−2))).
    if (this.pairCount <= 2) { result.setErrorCode((short)2);
    } else {
      double d1 = this.pairCount * this.sumXY - this.sumY * this.sumX;
      double d2 = d1 * d1 / (this.pairCount * this.sumSqX - this.sumX * this.sumX);
      // d3 is n times the residual sum of squares, so dividing by n(n−2) gives its mean square.
      double d3 = this.pairCount * this.sumSqY - this.sumY * this.sumY - d2;
      result.setNumber(Math.sqrt(1.0D / (this.pairCount * (this.pairCount - 2)) * d3));
    }
  }
}
