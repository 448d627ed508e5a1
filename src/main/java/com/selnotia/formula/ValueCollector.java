/*
 * Gathers every accumulated number into a one-row array owned by the target operand. collect turns
 * an empty, text or boolean scalar into a number, makes sure an array exists and notes its
 * capacity, then runs evaluateArgs, which calls accumulate. finish completes the array unless the
 * operand holds an error.
 */
package com.selnotia.formula;

import com.selnotia.util.CellGrid;

class ValueCollector extends Accumulator
{
  Operand operand;
  CellGrid store;
  int size;
  int capacity;

  public void collect(Evaluator evaluator, Operand target, int first, int argCount)
  {
    this.operand = target;

    if (this.operand.isScalar() && ((this.operand.isEmpty()) || (this.operand.isText()) || 
      (this.operand.isBool()))) {
      this.operand.coerceToNumber(evaluator);
    }
    this.operand.prepareArray();
    this.store = this.operand.array;
    if (this.store == null) {
      this.store = this.operand.createArray();
    }
    this.capacity = this.store.getCapacity(0);
    evaluator.evaluateArgs(this, argCount, first);
  }

  public void evaluate(Evaluator evaluator, Operand[] args, int first, int argCount)
  {
    this.operand = args[first];
    collect(evaluator, this.operand, first, argCount);
  }

  @Override
  void reset() {
    this.size = 0;
  }

  @Override
  void accumulate(double value) {
    if (++this.size > this.capacity) {
      // Growth adds about 9/8 of the size, capped at 1024 beyond it: size 9 gives extra 18 and a
      // request for 27 slots.
      int extra = 9 * ((this.size + 7) / 8);

      if (extra - this.size > 1024) {
        extra = this.size + 1024;
      }
      this.store.setSize(1, this.size + extra);
      this.capacity = this.store.getColumnCount();
      // If the grid did not grow far enough, the value is dropped and size is rolled back.
      if (this.size > this.capacity) {
        this.size -= 1;
        return;
      }
    }
    // The row is trimmed to the real count before the new value fills its last cell.
    this.store.setSize(1, this.size);
    this.store.getCell(0, this.size - 1).setNumber(value);
  }

  @Override
  void finish(Operand result) {
    if (!this.operand.isError())
      this.operand.completeArray();
  }
}
