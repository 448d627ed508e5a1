/*
 * Finds the n'th largest of the values the evaluator walks, where n is a scalar or each cell of an
 * array or reference. evaluate checks every n and records the largest as topSize. It then walks
 * the values into row 0 of the result's array. For topSize up to 10, accumulate keeps only the top
 * topSize values in insertion order. Beyond that it stores every value, and they are sorted after
 * the walk. Finally each position is swapped for the value at that index, or a single number is
 * written.
 */
package com.selnotia.formula;

import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

/** Finds the n'th largest number in a range; n may also be given as an array of positions */
class TopNFunc extends Accumulator {
	CellValue slots[] = null;
	Operand result, range;
	int topSize;
	int count;
	int limit;

	// evaluate the reference, then invoke the accumulators to calculate the
	// function
	public void evaluate(Evaluator eval, Operand[] args, int xi) {
		result = args[xi];
		range = args[xi + 1];
		boolean array = range.isReference() || range.isArray();

		// make sure the function arguments are valid
		if (array || range.toNumber(eval)) {
			topSize = 0;
			CellGrid ret = null;
			if (array) {
				if (range.isReference()) {
					// The reference's cached data is copied into its own grid, so positions can be
					// overwritten with answers without touching the cache.
					if (range.rangeData == range.array || range.array == null) {
						range.array = new CellGrid();
					}

					range.array.copyFrom(range.rangeData);

				}
				ret = range.array;
				for (int i = 0; i < ret.getRowCount(); i++) {
					for (int j = 0; j < ret.getColCount(); j++) {
						CellValue cv = ret.get(i, j);
						if (cv.resolve(FormatEnv.of(eval.sheet.getBook().getContext()))) {
							// Positions below 1 are rejected; fractions are truncated, so 2.7
							// becomes position 2.
							if (cv.number < 1 || cv.number > Integer.MAX_VALUE) {
								result.setErrorCode((short) 6);
								return;
							}
							int number = (int) cv.number;
							cv.number = number;
							if (number > topSize) {
								topSize = number;
							}
						} else {
							result.setErrorCode((short) cv.number);
							return;
						}
					}
				}
			} else {
				topSize = (int) range.number;
				if (topSize <= 0) {
					result.setErrorCode((short) 6);
					return;
				}

			}


			// Large-n collection reuses the result's existing capacity; 0 means no array exists
			// yet.
			limit = result.isArray() ? result.array.getCapacity(0) : 0;
			eval.walkValues(this, 1, xi);
			if (result.isError()) {
				return;
			} else if (count < topSize) {
				result.setErrorCode((short) 6);
				return;
			}
			if (topSize > 10) {
				FormulaFunc.shellSort(result.array.getRow(0), count, true);
			}

			if (array) {
				for (int i = 0; i < ret.getRowCount(); i++) {
					for (int j = 0; j < ret.getColCount(); j++) {
						CellValue cv = ret.get(i, j);
						// Position k reads index k - 1, so position 1 takes the first entry.
						cv.setNumber(result.array.get(0, (int) cv.number - 1).number);
					}
				}

				result.makeArray();
				result.array.copyFrom(ret);
			} else {
				result.setNumber(result.array.get(0, topSize - 1).number);
			}
		} else {
			eval.setArgError(2, xi);
		}
	}

	@Override
	void finish(Operand result) {
	}

	@Override
	void reset() {
		count = 0;
	}

	@Override
	void accumulate(double value) {
		if (topSize <= 10) {
			// small n: keep the largest values sorted in place, largest first
			if (++count == 1) {
				result.initArray(1, topSize);
				slots = result.array.getRow(0);
				slots[count - 1].setNumber(value);
			} else if (count <= topSize || value > slots[topSize - 1].number) {
				// The new value goes just after the filled slots, or overwrites the smallest slot
				// when full, then bubbles up. For example, with topSize 3, slots 9,5,2 and value
				// 7, 7 replaces 2, swaps past 5 and gives 9,7,5.
				int j = (count > topSize ? topSize : count) - 2;
				slots[j + 1].setNumber(value);
				while (j >= 0 && value > slots[j].number) {
					CellValue temp = slots[j];
					slots[j] = slots[j + 1];
					slots[j + 1] = temp;
					j--;
				}
			}
		} else {
			// large n: collect every value, they are sorted once the walk is done
			if (++count > limit) {
				if (limit == 0) {
					result.makeArray();
				}

				// Growth is about 9/8, capped at 1024 extra: a count of 100 gives 117.
				int newLimit = ((count + 7) / 8) * 9;
				if (newLimit - count > 1024) {
					newLimit = count + 1024;
				}

				result.array.ensureCapacity(1, newLimit);
				limit = result.array.getColCount();
				// If the capacity did not reach count, the value is dropped and count is undone.
				if (count > limit) {
					count--;
					return;
				}

			}

			if (count > 0) {
				result.array.setSize(1, count);
				result.array.get(0, count - 1).setNumber(value);
			}
		}
	}
}
