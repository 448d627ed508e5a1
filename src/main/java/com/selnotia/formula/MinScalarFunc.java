/*
 * Keeps the smallest scalar passed to accumulate and writes it on finish, or 0 when nothing was
 * accumulated.
 */
package com.selnotia.formula;

// Minimum over scalar values.
final class MinScalarFunc extends Accumulator {
	double minValue;
	boolean hasValue;

	@Override
	void reset() {
		hasValue = false;
		minValue = 0;
	}

	@Override
	void accumulate(double arg) {
		// The first value always seeds the minimum, so all-positive input works.
		if (!hasValue || arg < minValue) {
			minValue = arg;
			hasValue = true;
		}
	}

	@Override
	void finish(Operand result) {
		result.setNumber(minValue);
	}
}
