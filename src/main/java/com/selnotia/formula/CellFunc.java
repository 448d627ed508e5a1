package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

/**
 * Strategy for functions evaluated over references and cached cell values. Follows the
 * lifetime of a single call: reset, callbacks for the inputs, then finish.
 */
abstract class CellFunc {
	/** Function to be run before each call */
	abstract void reset();

	/** Callback for a reference */
	abstract void accumulateRef(Evaluator eval, Operand arg);

	/** Callback for an individual cell in a cache grid */
	abstract void accumulateCell(FormatEnv callback, CellValue cell);

	/** Generate the result */
	abstract void finish(Operand result);
}
