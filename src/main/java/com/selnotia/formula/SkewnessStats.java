/*
 * Computes sample skewness in two scans over the same values. After the first scan, finish turns
 * the sums into a mean and sample standard deviation and sets ready. After the second scan, the
 * cubed standardized deviations give n·Σz³/((n−1)(n−2)).
 */
package com.selnotia.formula;

class SkewnessStats extends Accumulator {
  int count;
  double sum;
  double sumSq;
  double stdDev;
  double cubicSum;
  boolean ready;
  double mean;

  // Two passes: the first gathers mean and deviation, the second the cubed deviations.
  public void accumulateAt(Evaluator evaluator, Operand[] operandStack, int startIndex, int atIndex) {
    ready = false;
    evaluator.scan(this, atIndex, startIndex);
    // The second scan runs only if the first left no error in the operand.
    if (!operandStack[startIndex].isError())
      evaluator.scan(this, atIndex, startIndex);
  }
  
  
  @Override
  void reset() {
    // Once ready is set, the first-pass sums are kept so the second scan can use them.
    if (!ready) {
      count = 0;
      sum = 0.0D;
      sumSq = 0.0D;
      cubicSum = 0.0D;
    }
  }

  @Override
  void accumulate(double value) {
    if ((ready) && (stdDev != 0.0D))  {
      double deviation = (value - mean) / stdDev;
      cubicSum += deviation * deviation * deviation;
    }
    else {
      sum += value;
      sumSq += value * value;
      count += 1;
    }
  }

  @Override
  void finish(Operand resultOp) {
    if ((!ready) && (count > 2)) {
      mean = (sum / count);
      // Example: values 1, 2, 3 give count 3, sum 6, sumSq 14, so (42 − 36)/(3·2) = 1 and stdDev =
      // 1.
      stdDev = Math.sqrt((count * sumSq - sum * sum) / (count * (count - 1.0D)));
      ready = true;
    }
    else if ((count > 2) && (stdDev != 0.0D)) {
      double value = count * cubicSum / ((count - 1.0D) * (count - 2.0D));
      resultOp.setNumber(value);
    } 
    else {
      // Fewer than three values, or zero spread, yields error 2.
      resultOp.setError((short)2);
    }
  }
}
