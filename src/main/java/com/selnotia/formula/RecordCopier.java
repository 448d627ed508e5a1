package com.selnotia.formula;

/**
 * Adds up the squares of the numbers of a walk (SUMSQ); no numbers give 0.
 */
final class RecordCopier extends Accumulator {
	double sum;

	@Override
	void reset() {
		sum = 0.0;
	}

	@Override
	void accumulate(double x) {
		sum += x * x;
	}

	@Override
	void finish(Operand result) {
		result.setNumber(sum);
	}
}
