package com.selnotia.formula;

class DeviationCounter extends AggregateOp
{
  void storeResult(Operand result)
  {
    // a result that already holds an error is left unchanged
    if (result.isError())
      return;

    // no data points: error result
    if (count <= 0)
      result.setError((short)2);
    else
    {
      // Computes (ΣXY − ΣX·ΣY/n)/n; pairs (1,2),(3,4) give (14 − 12)/2 = 1.
      double m = sumXY;
      m -= (sumX * sumY) / count;
      m /= count;

      result.setNumber(m);
    }
  }
}
