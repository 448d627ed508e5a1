/*
 * Finds the k-th smallest value, or one value for each k in an array of positions. evaluate reads
 * k from the second operand and lets evaluator.iterate feed the data to accumulate, with result
 * serving as storage. For k up to 10, accumulate keeps only the k smallest values in insertion
 * order. For larger k it collects every value, and evaluate sorts them afterwards. The answer is
 * read at position k-1: as a number for a scalar k, or element by element when k is an array.
 */
package com.selnotia.formula;

class KthFunction
  extends Accumulator
{
  /**
   * Values kept so far; evaluate compares it with k to detect too few values.
   */
  int count;
  /**
   * Largest position asked for; with an array of positions one pass serves them all.
   */
  int k;
  /**
   * Capacity of the collecting row when k exceeds 10.
   */
  int limit;
  Operand result;
  Operand range;
  com.selnotia.util.CellValue[] values = null;

  public void evaluate(Evaluator evaluator, Operand[] operands, int index) {
    this.result = operands[index];
    this.range = operands[(index + 1)];
    boolean matrix = this.range.isReference() || this.range.isArray();
    // A scalar k that does not coerce to a number gives error 2.
    if ((!matrix) && (!this.range.coerceNumber(evaluator))) {
      evaluator.setError(2, index);
      return;
    }
    this.k = 0;
    com.selnotia.util.CellGrid m = null;
    if (matrix) {
      if (this.range.isReference()) {
        // A reference gets its own array, so that writing results into it leaves rangeData
        // untouched.
        if ((this.range.rangeData == this.range.array) || (this.range.array == null)) this.range.array = new com.selnotia.util.CellGrid();
        this.range.array.copyFrom(this.range.rangeData);
      }
      m = this.range.array;
      for (int i = 0; i < m.getRowCount(); i++)
        for (int j = 0; j < m.getColCount(); j++) {
          com.selnotia.util.CellValue cell = m.get(i, j);
          if (cell.resolve(com.selnotia.util.FormatEnv.of(evaluator.sheet.getBook().getContext()))) {
            // Each k must lie in 1 to Integer.MAX_VALUE, otherwise error 6. It is truncated, and
            // the largest is kept; for example, positions {2, 5.9} give k = 5.
            if ((cell.number < 1.0D) || (cell.number > Integer.MAX_VALUE)) {
              this.result.setErrorCode((short)6);return;
            }
            cell.number = ((int)cell.number);
            if (cell.number > this.k) this.k = ((int)cell.number);
          }
          else {
            // On a failed resolve the cell's number carries the error code.
            this.result.setErrorCode((short)(int)cell.number);return;
          }
        }
    }
    else {
      // A scalar k is truncated, so 2.7 selects the 2nd value; zero or below gives error 6.
      this.k = ((int)this.range.number);
      if (this.k <= 0) {
        this.result.setErrorCode((short)6);
        return;
      }
    }
    this.limit = (this.result.isArray() ? this.result.array.getCapacity(0) : 0);
    evaluator.iterate(this, 1, index);
    if (this.result.isError()) return;
    // For example, 3 values with k = 5 give error 6.
    if (this.count < this.k)
      this.result.setErrorCode((short)6);
    else {
      // Only the collecting mode needs sorting, since the small mode already keeps its row
      // ordered.
      if (this.k > 10) FormulaFunc.shellSort(this.result.array.getRow(0), this.count, false);
      if (matrix) {
        for (int i = 0; i < m.getRowCount(); i++)
          for (int j = 0; j < m.getColCount(); j++) {
            com.selnotia.util.CellValue cell = m.get(i, j);
            // Each position element is replaced by the value stored at index k-1.
            cell.setNumber(this.result.array.get(0, (int)cell.number - 1).number);
          }
        this.result.makeArray();
        this.result.array.copyFrom(m);
      } else {
        this.result.setNumber(this.result.array.get(0, this.k - 1).number);
      }
    }
  }

  @Override
  void reset()
  {
    this.count = 0;
  }

  @Override
  void accumulate(double value)
  {
    // The k smallest seen so far stay in ascending order in values.
    if (this.k <= 10) {
      // keep only the k smallest values, sorted by insertion
      if (++this.count == 1) {
        // The first value sizes the row to k slots.
        this.result.initArray(1, this.k);
        this.values = this.result.array.getRow(0);
        this.values[(this.count - 1)].setNumber(value);
      }
      else if ((this.count <= this.k) || (value < this.values[(this.k - 1)].number)) {
        // Example with k = 3, row [1,4,6] and a new value 2: i = 1, and the 2 written to slot 2
        // gives [1,4,2]. 2 < 4 swaps it to [1,2,4], and 2 < 1 fails, so the scan stops.
        int i = (this.count > this.k ? this.k : this.count) - 2;
        this.values[(i + 1)].setNumber(value);
        for (; (i >= 0) && (value < this.values[i].number); i--) {
          com.selnotia.util.CellValue tmp = this.values[i];
          this.values[i] = this.values[(i + 1)];
          this.values[(i + 1)] = tmp;
        }
      }
    }
    else
    {
      // collect all values; they are sorted once iteration is done
      if (++this.count > this.limit) {
        if (this.limit == 0) this.result.makeArray();
        // Grows to about 9/8 of the count, capped at 1024 extra slots. For example, count 17 asks
        // for 9·3 = 27, and count 20000 asks for 20000 + 1024 rather than 22500.
        int i = 9 * ((this.count + 7) / 8);
        if (i - this.count > 1024) i = this.count + 1024;
        this.result.array.ensureCapacity(1, i);
        this.limit = this.result.array.getColCount();
        // If the array could not grow far enough, the value is dropped and count is undone.
        if (this.count > this.limit) {
          this.count -= 1;return;
        }
      }
      if (this.count > 0) {
        this.result.array.setSize(1, this.count);
        this.result.array.get(0, this.count - 1).setNumber(value);
      }
    }
  }

  @Override
  void finish(Operand result) {}
}
