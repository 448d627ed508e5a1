/*
 * Computes GEOMEAN as the count-th root of the product, so 2 and 8 give sqrt(16) = 4. A zero or
 * negative value sets error 6, and every later value is ignored.
 */
package com.selnotia.formula;

/** 功能函数-GEOMEAN 几何平均数 */
class GeoMeanAccumulator extends Accumulator {
	int count; // 累加个数
	double product; // 计算结果
	short errorCode;

	public void evaluateRange(Evaluator targ, Operand src[], int si, int ei) {
		targ.forEachNumber(this, ei, si);
	}

	@Override
	void reset() {
		product = 1.0;
		count = 0;
		errorCode = 0;
	}

	@Override
	void accumulate(double d) {
		if (errorCode == 0) {
			if (d <= 0)
				errorCode = 6;
			else
				product *= d;
			count++;
		}
	}

	/** 结果取幂的积 */
	@Override
	void finish(Operand lVal) {
		if (count > 0 && errorCode == 0)
			lVal.setNumber(Math.pow(product, 1.0d / count));
		else if (errorCode == 0)
			lVal.setError(errorCode);
		else
			lVal.setError(errorCode);
	}
}
