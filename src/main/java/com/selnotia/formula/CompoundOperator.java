/*
 * Multiplies value by 1 + x for each number and ignores empty values; any other value fixes error
 * 3, which finish reports instead of the product. reset clears only the error. For example, value
 * 2 with inputs 0.5 then 1 gives 2 × 1.5 × 2 = 6.
 */
package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.EngineContext;

final class CompoundOperator extends LruCache {
  double value;
  short errorCode;

  @Override
  void reset() {
    errorCode = 0;
  }

  @Override
  void evaluate(Evaluator evaluator, Operand result) {
    accumulate(evaluator.engine.ctx, result);
  }

  @Override
  void accumulate(EngineContext context, CellValue result) {
    if (errorCode != 0)
      return;
    if (result.isNumber()) {
      value *= 1 + result.number;
    } else if (!result.isEmpty())
      errorCode = 3;
  }

  @Override
  void finish(Operand result) {
    if (errorCode == 0)
      result.setNumber(value);
    else
      result.setErrorCode(errorCode);
  }
}
