package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

/** Calculates the maximum value in a reference */
class MaxFunc extends CellFunc {
	double max;
	int count;
	short errorCode;

	public void evaluate(Evaluator eval, Operand[] range, int xi, int range_count) {
		eval.walkCells(this, range_count, xi, true);
	}

	@Override
	void reset() {
		// Starting at -MAX_VALUE lets any counted value, even a negative one, replace it.
		max = -Double.MAX_VALUE;
		count = 0;
		errorCode = 0;
	}

	@Override
	void accumulateRef(Evaluator eval, Operand callback) {
		boolean add = false;
		if (callback.isNumber()) {
			add = true;
		} else if (callback.isText() || callback.isBool()) // text and booleans must convert to a number
		{
			if (!callback.coerceToNumber(eval)) {
				if (errorCode == 0) {
					errorCode = (short) callback.number;
				}
				return;
			}

			add = true;
		} else if (callback.isError()) // keep the first error
		{
			if (errorCode == 0) {
				errorCode = (short) callback.number;
			}
			return;
		} else if (callback.isEmpty()) {
			// An empty direct argument takes part as 0.
			callback.number = 0;
			add = true;
		}
		// otherwise ignore this cell as noncompliant (ie neither empty, text nor a boolean)

		if (add) {
			if (callback.number > max) {
				max = callback.number;
			}

			++count;
		}
	}

	@Override
	void accumulateCell(FormatEnv callback, CellValue cell) {
		if (cell.isNumber()) {
			if (cell.number > max) {
				max = cell.number;
			}
			++count;
		} else if (cell.isText()) {
			// Text in a range counts as 0, so it lifts an all-negative maximum to 0.
			if (max < 0.0) {

				max = 0;
			}
			++count;
		} else if (cell.isBool()) {

			// Booleans compare by their stored number.
			if (cell.number > max) {
				max = cell.number;
			}

			++count;
		} else if (cell.isError() && errorCode == 0) {
			errorCode = (short) cell.number;

		}
	}

	@Override
	void finish(Operand result) {
		// the result already holds an error
		if (result.isError()) {
			return;
		}

		// one of the cells contained an error
		if (errorCode != 0) {
			result.setErrorCode(errorCode);
			return;
		}

		// Without counted values the answer is 0, not the -MAX_VALUE start.
		if (count == 0) {
			result.setNumber(0);
		} else {
			result.setNumber(max);
		}
	}
}
