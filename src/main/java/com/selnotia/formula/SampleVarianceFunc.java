/*
 * Sample variance over arguments fed by evaluateArgs, keeping a running sum, sum of squares and
 * count, plus the first error code seen. finish writes (n·Σx² − (Σx)²) / (n·(n − 1)): for 2 and 4
 * that is (2·20 − 36) / 2 = 2. At least two values are needed, otherwise it writes error 2. An
 * error already in the result is kept, and a recorded error wins over the number.
 */
package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

class SampleVarianceFunc extends CellFunc
{
  int count;
  short errorCode;
  double sum;
  double sumSq;

  public void evaluate(Evaluator evaluator, Operand[] args, int first, int argCount)
  {
    evaluator.evaluateArgs(this, argCount, first, true);
  }

  @Override
  void reset() {
    this.sum = (this.sumSq = 0.0D);
    this.count = 0;
    this.errorCode = 0;
  }

  @Override
  void accumulateRef(Evaluator evaluator, Operand operand) {
    // For direct arguments, text and booleans are coerced to numbers; a failed coercion records
    // the operand's error code. Empty counts as 0, and other non-numbers are skipped.
    if (!operand.isNumber()) {
      if ((!operand.isText()) && (!operand.isBool())) {
        if (operand.isError())
        {
          if (this.errorCode == 0)
            this.errorCode = (short)(int)operand.number;
          return;
        }
        if (!operand.isEmpty()) {
          return;
        }
        operand.number = 0.0D;
      } else if (!operand.coerceToNumber(evaluator)) {
        if (this.errorCode == 0)
          this.errorCode = (short)(int)operand.number;
        return;
      }
    }

    this.sum += operand.number;
    this.sumSq += operand.number * operand.number;
    this.count += 1;
  }

  @Override
  void accumulateCell(FormatEnv env, CellValue value) {
    if (value.isNumber()) {
      this.sum += value.number;
      this.sumSq += value.number * value.number;
      this.count += 1;
    } else if (value.isText()) {
      this.count += 1;
    } else if (value.isBool()) {
      if (value.isTruthy(env, true)) {
        this.sum += 1.0D;
        this.sumSq += 1.0D;
      }
      this.count += 1;
    } else if ((value.isError()) && 
      (this.errorCode == 0))
      this.errorCode = (short)(int)value.number;
  }

  @Override
  void finish(Operand result)
  {
    if (result.isError()) {
      return;
    }
    if (this.errorCode != 0) {
      result.setError(this.errorCode); return;
    }if (this.count <= 1) {
      result.setError((short)2);
    } else {
      result.setNumber((this.count * this.sumSq - this.sum * this.sum) / ((double)this.count * (this.count - 1)));
    }
  }
}
