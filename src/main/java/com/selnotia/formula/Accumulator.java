package com.selnotia.formula;

/**
 * One walk runs reset once, accumulate per scalar, then finish.
 */
abstract class Accumulator {
	// to be run before any accumulation operations
	abstract void reset();

	// to be run for scalar value, 0 or more times
	abstract void accumulate(double arg);

	// to be executed when the event walk is complete
	abstract void finish(Operand result);
}
