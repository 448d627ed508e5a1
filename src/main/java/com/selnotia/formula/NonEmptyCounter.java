/*
 * Counts every operand passed whole, but only the non-empty values reached through addValue.
 */
package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.EngineContext;

class NonEmptyCounter extends CounterBase
{
  void addOperand(Evaluator eval, Operand arg)
  {
    ++count;
  }

  void addValue(EngineContext ctx, CellValue val)
  {
    if (!val.isEmpty())
      ++count;
  }  
}
