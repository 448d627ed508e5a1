package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

/** Calculates the minimum value in a reference */
class MinFunc extends CellFunc {
	double min;
	int count;
	short errorCode;

	public void evaluate(Evaluator eval, Operand[] range, int xi, int range_count) {
		eval.walkCells(this, range_count, xi, true);
	}

	@Override
	void reset() {
		// Starting at MAX_VALUE lets any counted value replace it.
		min = Double.MAX_VALUE;
		count = 0;
		errorCode = 0;
	}

	@Override
	void accumulateRef(Evaluator eval, Operand callback) {
		boolean useIt = false;

		if (callback.isNumber()) {
			useIt = true;
		} else // text and booleans must convert to a number
		if (callback.isText() || callback.isBool()) {
			if (!callback.coerceToNumber(eval)) {
				if (errorCode == 0) {
					errorCode = (short) callback.number;
				}
				return;
			}

			useIt = true;
		} else if (callback.isError()) {
			// keep the first error
			if (errorCode == 0) {
				errorCode = (short) callback.number;
			}
			return;
		} else if (callback.isEmpty()) {
			// An empty direct argument takes part as 0.
			callback.number = 0;
			useIt = true;
		}
		// otherwise ignore this cell as noncompliant (ie neither empty, text nor a boolean)

		if (useIt) {
			if (callback.number < min) {
				min = callback.number;
			}

			++count;
		}
	}

	@Override
	void accumulateCell(FormatEnv callback, CellValue cell) {
		if (cell.isNumber()) {
			if (cell.number < min) {
				min = cell.number;
			}
			++count;
		} else if (cell.isText()) // zero (still increment count as text is not ignored)
		{
			// Text in a range counts as 0, so it lowers an all-positive minimum to 0.
			if (min > 0.0) {
				min = 0;
			}

			++count;
		} else if (cell.isBool()) {
			// Booleans compare by their stored number.
			if (cell.number < min) {
				min = cell.number;
			}

			++count;
		} else if (cell.isError() && errorCode == 0) {
			errorCode = (short) cell.number;
		}
	}

	@Override
	void finish(Operand result) {
		// An error already in the result wins over errors found in the input.
		if (result.isError()) {
			return;
		}

		if (errorCode != 0) {
			result.setErrorCode(errorCode);
			return;
		}

		// Without counted values the answer is 0, not the MAX_VALUE start.
		if (count == 0) {
			result.setNumber(0);
		} else {
			result.setNumber(min);
		}
	}
}
