package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

// Impl. of: {AND, OR}
// Both functions follow identical semantics, an error in an input reduces an output to an
// error; if no boolean or numeric inputs are passed - it is reduced to an error also.
class LogicalFunc extends CellFunc {
	/**
	 * isAnd picks allTrue (AND) over anyTrue (OR). Both are tracked either way.
	 */
	boolean hasOther, allTrue, anyTrue, hasValue, isAnd;

	LogicalFunc(boolean allTrue) {
		this.isAnd = allTrue;
	}

	@Override
	void reset() {
		allTrue = true;
		anyTrue = false;
		hasValue = false;
		hasOther = false;
	}

	@Override
	void accumulateRef(Evaluator eval, Operand callback) {
		// Any direct argument that cannot be read as a boolean turns the result into error 3.
		if (callback.toBoolean(eval)) {
			boolean temp = callback.booleanValue();
			allTrue &= temp;
			anyTrue |= temp;
			hasValue = true;
		} else { // the argument can't be read as a boolean
			hasOther = true;
		}
	}

	@Override
	void accumulateCell(FormatEnv callback, CellValue cell) {
		// Numbers count as booleans. Text and empty cells in a range are skipped.
		if (cell.isBool() || cell.isNumber()) {
			boolean temp = cell.booleanValue();
			allTrue &= temp;
			anyTrue |= temp;
			hasValue = true;
		} else if (cell.isError()) { // an error in the range spoils the result
			hasOther = true;
		}
	}

	@Override
	void finish(Operand result) {
		if (hasValue && !hasOther) {
			result.setBoolean(isAnd ? allTrue : anyTrue);
		} else {
			result.setErrorCode((short) 3);
		}
	}
}
