/*
 * Keeps the largest scalar passed to accumulate and writes it on finish, or 0 when nothing was
 * accumulated.
 */
package com.selnotia.formula;

// Maximum over scalar values.
final class MaxScalarFunc extends Accumulator {
	double maxValue;
	boolean hasValue;

	@Override
	void reset() {
		hasValue = false;
		maxValue = 0;
	}

	@Override
	void accumulate(double arg) {
		// The first value always seeds the maximum, so all-negative input works.
		if (!hasValue || arg > maxValue) {
			maxValue = arg;
			hasValue = true;
		}
	}

	@Override
	void finish(Operand result) {
		result.setNumber(maxValue);
	}
}
