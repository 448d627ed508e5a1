package com.selnotia.formula;

/** Discounts negative and positive values separately, each with its own rate */
final class SignedPresentValueFunc extends Accumulator {
	// discount factor for positive values
	double base;

	// discount factor for negative values
	double rate;

	// correspond to power function, incrementally multiplied updated in every step
	double ratePow, basePow;

	// into accumulation for positive/negative values
	double positiveSum;
	double negativeSum;
	int count;

	@Override
	void reset() {
		// Powers start at the first power, so the first value is divided by base or rate itself.
		basePow = base;
		ratePow = rate;
		positiveSum = 0;
		negativeSum = 0;
		count = 0;
	}

	@Override
	void accumulate(double et) {

		// note calc order: 1st divide, then multiply (precision tuning)
		if (et < 0) {
			// Subtracting keeps negativeSum positive: with rate 1.1, a first value of -11 adds 10.
			negativeSum -= et / ratePow;
		} else {
			positiveSum += et / basePow;
		}

		// Both powers advance on every value, whatever its sign.
		ratePow *= rate;
		basePow *= base;

		count++;
	}

	/**
	 * The result is left untouched; the sums stay in the fields.
	 */
	@Override
	void finish(Operand result) {
	}

}
