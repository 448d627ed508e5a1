/*
 * Computes a sample standard deviation from running sums of values and their squares, with the
 * first error seen overriding the result. accumulateRef takes operands: numbers count as they are,
 * text and booleans are coerced, blanks count as 0 and other types are skipped. accumulateCell
 * counts text as 0 and a truthy boolean as 1. finish turns the sums into the result.
 */
package com.selnotia.formula;

class StdevFunction
  extends CellFunc
{
  double sum;
  double sumSq;
  int count;
  short errorCode;

  public void evaluate(Evaluator evaluator, Operand[] operands, int index, int argCount)
  {
    evaluator.iterate(this, argCount, index, true);
  }

  @Override
  void reset()
  {
    this.sum = 0.0D;
    this.sumSq = 0.0D;
    this.count = 0;
    this.errorCode = 0;
  }

  @Override
  void accumulateRef(Evaluator evaluator, Operand operand) {
    // A failed coercion or an error operand records its code; only the first code is kept.
    if (!operand.isNumber()) {
      if ((!operand.isText()) && (!operand.isBool())) {
        if (operand.isError()) {
          if (this.errorCode == 0) this.errorCode = ((short)(int)operand.number);
          return;
        }
        if (!operand.isEmpty()) return;
        operand.number = 0.0D;
      }
      else if (!operand.coerceToNumber(evaluator)) {
        if (this.errorCode == 0) this.errorCode = ((short)(int)operand.number);
        return;
      }
    }

    this.sum += operand.number;
    this.sumSq += operand.number * operand.number;
    this.count += 1;
  }


  @Override
  void accumulateCell(com.selnotia.util.FormatEnv context, com.selnotia.util.CellValue value)
  {
    if (value.isNumber()) {
      this.sum += value.number;
      this.sumSq += value.number * value.number;
      this.count += 1;
    }
    else if (value.isText()) {
      this.count += 1;
    } else if (value.isBool()) {
      // True adds 1 to both sums and false adds 0; either way the value counts.
      if (value.isTruthy(context, true)) {
        this.sum += 1.0D;
        this.sumSq += 1.0D;
      }
      this.count += 1;
    }
    else if ((value.isError()) &&
      (this.errorCode == 0)) { this.errorCode = ((short)(int)value.number);
    }
  }

  @Override
  void finish(Operand result) {
    if (result.isError()) { return;
    }
    // Fewer than two values give error 2. Otherwise the result is sqrt((n·Σx² − (Σx)²) /
    // (n(n−1))); for 2, 4, 6 that is sqrt((3·56 − 144) / 6) = 2.
    if (this.errorCode != 0) result.setErrorCode(this.errorCode);
    else if (this.count <= 1) result.setErrorCode((short)2);
    else { result.setNumber(Math.sqrt((this.count * this.sumSq - this.sum * this.sum) / (this.count * (this.count - 1.0D))));
    }
  }
}
