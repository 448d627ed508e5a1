/*
 * Integer count used by the counters: reset zeroes it, storeResult writes it.
 */
package com.selnotia.formula;

abstract class CounterBase extends LruCache
{
  int count;

  void reset()
  {
    count = 0;
  }

  void storeResult(Operand result)
  {
    result.setInt(count);
  }
}
