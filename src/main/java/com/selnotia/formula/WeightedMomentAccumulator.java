/*
 * Keeps a decay-weighted running sum: each value is divided by the current weight, then the weight
 * is scaled by decay. reset and finish are empty, so the fields carry over between calls.
 */
package com.selnotia.formula;

class WeightedMomentAccumulator extends Accumulator {
	double decay;
	double weight, weightedSum, weightedVar;
	private int count;

	WeightedMomentAccumulator() {
	}

	@Override
	void reset() {
	}

	@Override
	void accumulate(double d) {
		weightedSum = (weightedSum += d / weight);
		weight *= decay;
		weightedVar += -(d * count / (weight));
		++count;
	}

	@Override
	void finish(Operand lVal) {
	}

}
