/*
 * Folds a range into one GCD or LCM, chosen by isGcd. reset seeds 0 for GCD and 1 for LCM.
 * accumulate coerces each value to a number, keeps the first error, and updates result through the
 * static gcd; writeResult writes result or that error.
 */
package com.selnotia.formula;

/** 功能函数-GCD 与 LCM 最大公约数和最小公倍数 */
final class GcdLcmAccumulator extends LruCache {
	double result; // 计算结果
	boolean isGcd; // 最大公约数
	short errorCode;
	// 2^53 - 1
	static final double SAFE_LIMIT = Double.longBitsToDouble(4845873199050653695L);

	GcdLcmAccumulator(boolean t) {
		isGcd = t;
	}

	@Override
	void reset() {
		errorCode = 0;
		result = isGcd ? 0d : 1d;
	}

	@Override
	void evaluate(Evaluator targ, Operand rVal) {
		accumulate(targ.engine.ctx, rVal);
	}

	@Override
	void accumulate(com.selnotia.util.EngineContext ctx, com.selnotia.util.CellValue cell) {
		if (errorCode != 0)
			return;
		if (cell == null || !cell.coerceNumber(ctx)) {
			errorCode = 3;
		} else {
			double d;
			if ((d = cell.number) < 0) {
				errorCode = 6;
			} else if (Math.floor(d) != 0) {
				if (result == 0) {
					result = isGcd ? d : 0;
				} else if (result <= SAFE_LIMIT && d <= SAFE_LIMIT) {
					if (isGcd) {
						result = gcd((long) result, (long) d);
					} else {
						result = (long) result * (((long) d) / gcd((long) result, (long) d));
					}
				} else {
					errorCode = 7;
				}
			} else if (!isGcd) {
				result = 0;
			}
		}
	}

	@Override
	void writeResult(Operand lVal) {
		if (!lVal.isError()) {
			if (errorCode != 0) {
				lVal.setError(errorCode);
			} else {
				if (lVal.evaluator.legacyMode == true && !isGcd) {
					lVal.setNumber(0.0);
				} else {
					lVal.setNumber(result);
				}
			}
		}
	}

	/** 最大公约数算法:辗转相除法 */
	static long gcd(long p, long q) {
		// The smaller argument must be nonzero, or % throws ArithmeticException. gcd(12, 18): 18 %
		// 12 = 6, so q becomes 6; then 12 % 6 = 0, and 6 is returned.
		for (long t;;) {
			t = (p <= q ? q % p : p % q);
			if (t == 0)
				return (p <= q ? p : q);
			else if (t == 1)
				return 1;
			else if (p > q)
				p = t;
			else
				q = t;
		}
	}
}
