package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

/**
 * Sample variance computed from running sums of the values and their squares.
 */
class SampleVarianceFunc extends CellFunc
{
  int count;
  short errorCode;
  double sum;
  double sumSq;

  public void evaluate(Evaluator paramEvaluator, Operand[] paramArrayOfOperand, int paramIndex, int paramCount)
  {
    paramEvaluator.evaluateArgs(this, paramCount, paramIndex, true);
  }

  @Override
  void reset() {
    this.sum = (this.sumSq = 0.0D);
    this.count = 0;
    this.errorCode = 0;
  }

  @Override
  void accumulateRef(Evaluator paramEvaluator, Operand paramOperand) {
    // From references, text and booleans are coerced, empty operands count as 0, and other
    // non-numbers are skipped.
    if (!paramOperand.isNumber()) {
      if ((!paramOperand.isText()) && (!paramOperand.isBool())) {
        if (paramOperand.isError())
        {
          // Only the first error is kept.
          if (this.errorCode == 0)
            this.errorCode = (short)(int)paramOperand.number;
          return;
        }
        if (!paramOperand.isEmpty()) {
          return;
        }
        paramOperand.number = 0.0D;
      } else if (!paramOperand.coerceToNumber(paramEvaluator)) {
        if (this.errorCode == 0)
          this.errorCode = (short)(int)paramOperand.number;
        return;
      }
    }

    this.sum += paramOperand.number;
    this.sumSq += paramOperand.number * paramOperand.number;
    this.count += 1;
  }

  @Override
  void accumulateCell(FormatEnv paramFormatEnv, CellValue paramValue) {
    if (paramValue.isNumber()) {
      this.sum += paramValue.number;
      this.sumSq += paramValue.number * paramValue.number;
      this.count += 1;
    } else if (paramValue.isText()) {
      // Text cells add to the count as 0; booleans below count as 1 or 0.
      this.count += 1;
    } else if (paramValue.isBool()) {
      if (paramValue.isTruthy(paramFormatEnv, true)) {
        this.sum += 1.0D;
        this.sumSq += 1.0D;
      }
      this.count += 1;
    } else if ((paramValue.isError()) && 
      (this.errorCode == 0))
      this.errorCode = (short)(int)paramValue.number;
  }

  @Override
  void finish(Operand paramOperand)
  {
    if (paramOperand.isError()) {
      return;
    }
    // An error already on the operand takes precedence over the first collected one.
    if (this.errorCode != 0) {
      paramOperand.setError(this.errorCode); return;
    }if (this.count <= 1) {
      paramOperand.setError((short)2);
    } else {
      // Needs at least two values. For 1, 2, 3: n=3, sum 6, sumSq 14, giving (42 − 36)/(3·2) = 1.
      paramOperand.setNumber((this.count * this.sumSq - this.sum * this.sum) / ((double)this.count * (this.count - 1)));
    }
  }
}
