package com.selnotia.formula;

import com.selnotia.util.CellGrid;

class ValueCollector extends Accumulator
{
  Operand operand;
  CellGrid store;
  int size;
  int capacity;

  public void collect(Evaluator paramEvaluator, Operand paramOperand, int paramIndex, int paramCount)
  {
    this.operand = paramOperand;

    // Empty, text or boolean scalars become numbers before being turned into an array.
    if (this.operand.isScalar() && ((this.operand.isEmpty()) || (this.operand.isText()) || 
      (this.operand.isBool()))) {
      this.operand.coerceToNumber(paramEvaluator);
    }
    this.operand.prepareArray();
    this.store = this.operand.array;
    if (this.store == null) {
      this.store = this.operand.createArray();
    }
    this.capacity = this.store.getCapacity(0);
    paramEvaluator.evaluateArgs(this, paramCount, paramIndex);
  }

  public void evaluate(Evaluator paramEvaluator, Operand[] paramArrayOfOperand, int paramIndex, int paramCount)
  {
    this.operand = paramArrayOfOperand[paramIndex];
    collect(paramEvaluator, this.operand, paramIndex, paramCount);
  }

  @Override
  void reset() {
    this.size = 0;
  }

  @Override
  void accumulate(double paramDouble) {
    if (++this.size > this.capacity) {
      // Size 9 gives 9·2 = 18 extra, asking for length 27. Once the extra exceeds size by more
      // than 1024, it is set to size + 1024.
      int i = 9 * ((this.size + 7) / 8);

      if (i - this.size > 1024) {
        i = this.size + 1024;
      }
      this.store.setSize(1, this.size + i);
      this.capacity = this.store.getColumnCount();
      // If the array could not grow, the value is dropped and size stays unchanged.
      if (this.size > this.capacity) {
        this.size -= 1;
        return;
      }
    }
    this.store.setSize(1, this.size);
    this.store.getCell(0, this.size - 1).setNumber(paramDouble);
  }

  @Override
  void finish(Operand paramOperand) {
    // The array is completed only when no error was set.
    if (!this.operand.isError())
      this.operand.completeArray();
  }
}
