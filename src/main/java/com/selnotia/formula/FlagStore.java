package com.selnotia.formula;

/**
 * Adds up the numbers of a walk (SUM); no numbers give 0.
 */
final class FlagStore extends Accumulator {
	double sum;

	@Override
	void reset() {
		sum = 0.0;
	}

	@Override
	void accumulate(double x) {
		sum += x;
	}

	@Override
	void finish(Operand result) {
		result.setNumber(sum);
	}
}
