/*
 * Computes HARMEAN as the count divided by the sum of reciprocals, so 1, 2 and 4 give 3 / 1.75 ≈
 * 1.714. The first zero or negative value sets error 6 and stops accumulation.
 */
package com.selnotia.formula;

/**
 * 功能函数-HARMEAN 调和平均数
 */
class HarmonicMeanAccumulator extends Accumulator {
	int count;
	double reciprocalSum;
	short errorCode;

	public void evaluateRange(Evaluator targ, Operand src[], int si, int ei) {
		targ.forEachNumber(this, ei, si);
	}

	@Override
	void reset() {
		reciprocalSum = 0d;
		count = 0;
		errorCode = 0;
	}

	@Override
	void accumulate(double d) {
		if (errorCode == 0) {
			if (d <= 0)
				errorCode = 6;
			else
				reciprocalSum += 1.0 / d;
			count++;
		}
	}

	/** 不包含0和负数的结果算法 */
	@Override
	void finish(Operand lVal) {
		if (count > 0 && errorCode == 0)
			lVal.setNumber(1.0d / (reciprocalSum / (double) count));
		else if (errorCode == 0)
			lVal.setError(errorCode);
		else
			lVal.setError(errorCode);
	}
}
