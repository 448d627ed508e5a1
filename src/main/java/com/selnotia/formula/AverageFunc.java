package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

/** Averages cell values in a reference */
class AverageFunc extends CellFunc {
	double sum;
	int count;
	short errorCode;

	public void evaluate(Evaluator eval, Operand[] range, int xi, int range_count) {
		eval.walkCells(this, range_count, xi, true);
	}

	@Override
	void reset() {
		sum = 0.0;
		count = 0;
		errorCode = 0;
	}

	@Override
	void accumulateRef(Evaluator eval, Operand callback) {
		// A direct text or boolean argument must convert to a number. An empty argument counts as
		// 0.
		boolean useIt = false;

		if (callback.isNumber()) {
			useIt = true;
		} else if (callback.isText() || callback.isBool()) {
			if (!callback.coerceToNumber(eval)) {
				// Only the first error is kept.
				if (errorCode == 0) {
					errorCode = (short) callback.number;
				}
				return;
			}

			useIt = true;
		} else if (callback.isError()) {
			if (errorCode == 0) {
				errorCode = (short) callback.number;
			}
			return;
		}
		// callback is empty cell
		else if (callback.isEmpty()) {
			callback.number = 0;
			useIt = true;
		}

		if (useIt) {
			sum += callback.number;
			++count;
		}
		// otherwise ignore this cell as noncompliant (ie neither empty, text nor a boolean)
	}

	@Override
	void accumulateCell(FormatEnv callback, CellValue cell) {
		// In a range, text counts as 0 and booleans as 0 or 1, while empty cells are skipped: 4,
		// "x", TRUE average 5/3.
		if (cell.isNumber()) {
			sum += cell.number;
			++count;
		} else if (cell.isText()) {
			++count;
		} else if (cell.isBool()) {
			if (cell.isTruthy(callback, true)) {
				sum += 1;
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

		// an error was found in the input
		if (errorCode != 0) {
			result.setErrorCode(errorCode);
			return;
		}

		// no values were counted
		if (count <= 0) {
			// Nothing counted would divide by zero, so error 2 is reported.
			result.setErrorCode((short) 2);
			return;
		}

		// standard path - compute the quotient
		result.setNumber(sum / count);
	}
}
