/*
 * Counts each operand passed whole; a value counts unless it is empty or is text of length zero,
 * formatted with the context's environment.
 */
package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.EngineContext;

// excludes blank and empty string results
public class TextCounter extends CounterBase
{
  void addOperand(Evaluator eval, Operand arg)
  {
    ++count;
  }

  void addValue(EngineContext ctx, CellValue val)
  {
    if (!val.isEmpty() && !(val.isText() && val.getText(com.selnotia.util.FormatEnv.of(ctx)).length() == 0))
      ++count;
  }
}
