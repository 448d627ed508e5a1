/*
 * Finds the k-th smallest of the numbers passed to accumulate, for one k or for each k in a range
 * or array, and writes the answer into resultCell. Each evaluate method reads k first and sets
 * kValue, resultCell and capacity. Only then does it pass this accumulator to the visitor, because
 * accumulate reads those fields for every number. With kValue up to 10, accumulate keeps a sorted
 * row of the smallest kValue numbers; above 10 it stores every number and the row is sorted once
 * with shellSort afterwards. Answers are read from row 0 of resultCell's array.
 */
package com.selnotia.formula;

class KthValueOp extends Accumulator
{
	/**
	 * count is how many values have been taken so far. capacity is the room in the result row on
	 * the large path. kValue is the largest k asked for, and is at least 1 once evaluation reaches
	 * the visitor.
	 */
	int count, capacity, kValue;
	Operand resultCell;
	Operand kCell;
	/**
	 * Row 0 of the result array on the small path, kept in ascending order while values arrive.
	 */
	com.selnotia.util.CellValue[] topValues = null;

	public void evaluateWithVisitor(Evaluator e, Operand[] values, int argCount, boolean isLetter, boolean isArray, ExtendedFunction visitor)
	{
		boolean kIsRange;
		com.selnotia.util.CellValue cell;
		resultCell = values[argCount];
		kCell = values[argCount + 1];
		// A range or array of k values asks for several answers at once; a single k must coerce to
		// a number, or argument 2 is flagged.
		kIsRange = kCell.isRange() || kCell.isArray();
		if (!kIsRange && !kCell.coerceNumber(e)) {
			e.setArgError(2, argCount);
			return;
		}
		kValue = 0;
		com.selnotia.util.CellGrid ktable = null;
		if (kIsRange) {
			// the positions are written over with their values: an array written in the formula
			// is kept apart from them
			kCell.prepareCells();
			if (kCell.isRange()) {
				if (kCell.rangeData == kCell.array || kCell.array == null)
					kCell.array = new com.selnotia.util.CellGrid();
				kCell.array.copyFrom(kCell.rangeData);
			}
			ktable = kCell.array;
			// Every k must resolve and lie in 1 through Integer.MAX_VALUE, or the result takes
			// status 6 or the cell's own status. Each k is truncated, and kValue becomes the
			// largest one, so one collection serves them all: k cells {2.7, 1} give kValue 2.
			for (int i = 0; i < ktable.getRowCount(); i++) {
				for (int j = 0; j < ktable.getColumnCount(); j++) {
					cell = ktable.get(i, j);
					if (cell.resolve(com.selnotia.util.FormatEnv.of(e.sheet.getBook().getContext()))) {
						if (cell.number < 1.0 || cell.number > Integer.MAX_VALUE) {
							resultCell.setStatus((short) 6);
							return;
						}
						cell.number = (int) cell.number;
						if (cell.number > kValue)
							kValue = (int) cell.number;
					}
					else {
						resultCell.setStatus((short) cell.number);
						return;
					}
				}
			}
		}
		else {
			// A scalar k is truncated toward zero, so 0.5 becomes 0 and is refused with status 6.
			kValue = (int) kCell.number;
			if (kValue <= 0) {
				resultCell.setStatus((short) 6);
				return;
			}
		}
		// the values are sorted into the grid of the first argument: an array written in the
		// formula is kept apart from them
		resultCell.prepareArray();
		// A result that is already an array gives the starting room for the large path; otherwise
		// accumulate creates the array on the first value.
		capacity = resultCell.isArray() ? resultCell.array.getCapacity(0) : 0;
		visitor.collectValues(e, this, 1, argCount, isLetter, isArray);
		// An error drops the values collected so far, so that the error is the result.
		if (resultCell.isError()) {
			resultCell.resetArray();
			return;
		}
		// Fewer numbers than the largest k asked for leaves no answer, so the result takes status
		// 6.
		if (count < kValue) {
			resultCell.resetArray();
			resultCell.setStatus((short) 6);
			return;
		}
		// Only the large path needs sorting; the small path kept its row in order while
		// collecting.
		if (kValue > 10)
			com.selnotia.formula.FormulaFunc.shellSort(resultCell.array.getRow(0), count, false);
		if (kIsRange) {
			for (int i = 0; i < ktable.getRowCount(); i++) {
				for (int j = 0; j < ktable.getColumnCount(); j++) {
					cell = ktable.get(i, j);
					// Each k cell is overwritten with the value at its position, so a k of 1 takes
					// the first entry; the grid of answers then becomes the result array.
					cell.setNumber(resultCell.array.get(0, (int) cell.number - 1).number);
				}
			}
			resultCell.makeArray();
			resultCell.array.copyFrom(ktable);
		}
		else {
			// The value is read out before the array is reset.
			double value = resultCell.array.get(0, kValue - 1).number;
			resultCell.resetArray();
			resultCell.setNumber(value);
		}
	}

	public void evaluateRange(Evaluator e, Operand[] values, int argCount)
	{
		boolean kIsRange;
		com.selnotia.util.CellValue cell;
		resultCell = values[argCount];
		kCell = values[argCount + 1];
		kIsRange = kCell.isRange() || kCell.isArray();
		if (!kIsRange && !kCell.coerceNumber(e)) {
			e.setArgError(2, argCount);
			return;
		}
		kValue = 0;
		com.selnotia.util.CellGrid ktable = null;
		if (kIsRange) {
			if (kCell.isRange()) {
				if (kCell.rangeData == kCell.array || kCell.array == null)
					kCell.array = new com.selnotia.util.CellGrid();
				kCell.array.copyFrom(kCell.rangeData);
			}
			ktable = kCell.array;
			for (int i = 0; i < ktable.getRowCount(); i++) {
				for (int j = 0; j < ktable.getColumnCount(); j++) {
					cell = ktable.get(i, j);
					if (cell.resolve(com.selnotia.util.FormatEnv.of(e.sheet.getBook().getContext()))) {
						if (cell.number < 1.0 || cell.number > Integer.MAX_VALUE) {
							resultCell.setStatus((short) 6);
							return;
						}
						cell.number = (int) cell.number;
						if (cell.number > kValue)
							kValue = (int) cell.number;
					}
					else {
						resultCell.setStatus((short) cell.number);
						return;
					}
				}
			}
		}
		else {
			kValue = (int) kCell.number;
			if (kValue <= 0) {
				resultCell.setStatus((short) 6);
				return;
			}
		}
		capacity = resultCell.isArray() ? resultCell.array.getCapacity(0) : 0;
		// Same steps as evaluateWithVisitor, but the numbers come from visitArgs, and the result
		// array is not prepared or reset around them.
		e.visitArgs(this, 1, argCount);
		if (resultCell.isError())
			return;
		if (count < kValue) {
			resultCell.setStatus((short) 6);
			return;
		}
		if (kValue > 10)
			com.selnotia.formula.FormulaFunc.shellSort(resultCell.array.getRow(0), count, false);
		if (kIsRange) {
			for (int i = 0; i < ktable.getRowCount(); i++) {
				for (int j = 0; j < ktable.getColumnCount(); j++) {
					cell = ktable.get(i, j);
					cell.setNumber(resultCell.array.get(0, (int) cell.number - 1).number);
				}
			}
			resultCell.makeArray();
			resultCell.array.copyFrom(ktable);
		}
		else {
			resultCell.setNumber(resultCell.array.get(0, kValue - 1).number);
		}
	}

	@Override
	void reset()
	{
		count = 0;
	}

	@Override
	void accumulate(double d)
	{
		// Small path with kValue 3 and inputs 5, 2, 8, 1: the row becomes [5], then [2,5], then
		// [2,5,8]; then 1 is written over 8 and sifted down, giving [1,2,5].
		if (kValue <= 10) {
			if (++count == 1) {
				resultCell.initArray(1, kValue);
				topValues = resultCell.array.getRow(0);
				topValues[count - 1].setNumber(d);
			}
			else if (count <= kValue || d < topValues[kValue - 1].number) { // keep the smallest kValue values sorted
				// k is the index just below the slot for d: the next free slot while fewer than
				// kValue values are held, else the last slot, whose larger value is dropped.
				int k = (count > kValue ? kValue : count) - 2;
				topValues[k + 1].setNumber(d);
				while (k >= 0 && d < topValues[k].number) {
					com.selnotia.util.CellValue temp = topValues[k];
					topValues[k] = topValues[k + 1];
					topValues[k + 1] = temp;
					--k;
				}
			}
		}
		else {
			// The row grows in steps of nine per eight values counted, with never more than 1024
			// spare: count 10 gives room 18, and count 9000 gives 10024.
			if (++count > capacity) {
				if (capacity == 0)
					resultCell.makeArray();
				int cap = ((count + 7) / 8) * 9;
				if (cap - count > 1024)
					cap = count + 1024;
				resultCell.array.ensureCapacity(1, cap);
				capacity = resultCell.array.getColumnCount();
				// If the grid could not grow enough to hold the value, the value is not counted.
				if (count > capacity) {
					--count;
					return;
				}
			}
			if (count > 0) {
				resultCell.array.setSize(1, count);
				resultCell.array.get(0, count - 1).setNumber(d);
			}
		}
	}

	@Override
	void finish(Operand cellValue) { }
}
