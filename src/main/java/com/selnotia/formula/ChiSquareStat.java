/*
 * Sums (actual - expected)^2 / expected over actual/expected pairs; a zero expected value adds
 * nothing and sets errorFlag to 2 unless a flag is already set.
 */
package com.selnotia.formula;

class ChiSquareStat extends PairAggregateOp
{
  double sumSquares;
  short errorFlag;

  void reset()
  {
    sumSquares = 0.0;
    errorFlag = 0;
  }

  void addPair(double actualVal, double expectedVal)
  {
    if (expectedVal == 0.0)
    {
      if (errorFlag == 0)
        errorFlag = 2;
    }
    else
    {
      actualVal -= expectedVal;
      sumSquares += (actualVal * actualVal) / expectedVal;
    }
  }

  void storeResult(Operand result)
  {
    // this aggregate writes nothing into the result
  }

}
