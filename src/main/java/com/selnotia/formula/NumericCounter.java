/*
 * Counts operands that evaluate as numeric and values that are numbers; everything else is
 * skipped.
 */
package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.EngineContext;

class NumericCounter extends CounterBase
{
  void addOperand(Evaluator eval, Operand arg)
  {
    if (arg.isNumeric(eval))
      ++count;
  }

  void addValue(EngineContext ctx, CellValue val)
  {
    if (val.isNumber())
      ++count;
  }
}
