/*
 * Computes sample excess kurtosis over two passes of the same numbers, with computed telling the
 * passes apart.
 */
package com.selnotia.formula;

/** 功能函数-KURT 峰值*/
class KurtosisAccumulator extends Accumulator {
	int count;
	double sum, sumSq, stdDev, fourthMoment;
	boolean computed;
	double mean;

	// 两遍扫描：第一遍求均值和标准差，第二遍累加四阶矩
	public void evaluateRange(Evaluator targ, Operand src[], int si, int ei) {
		computed = false;
		targ.forEachNumber(this, ei, si);
		if (src[si].isError() == false)
			targ.forEachNumber(this, ei, si);
	}

	@Override
	void reset() {
		// Once computed is set, reset keeps the first-pass count for the formula in finish.
		if (!computed) {
			count = 0;
			sum = sumSq = fourthMoment = 0.0;
		}
	}

	@Override
	void accumulate(double d) {
		if (!computed || stdDev == 0) {
			sum += d;
			sumSq += d * d;
			count++;
		} else {
			d -= mean;
			d /= stdDev;
			fourthMoment += (d) * (d) * (d) * (d);
		}
	}

	@Override
	void finish(Operand lVal) {
		// The first finish stores the mean and sample deviation and writes nothing; the second
		// finish writes the kurtosis. For 1, 2, 3, 4: mean 2.5, sd ≈ 1.291 and Σz^4 ≈ 3.69, giving
		// 12.3 - 13.5 = -1.2.
		if (!computed && count > 3) {
			mean = sum / count;
			stdDev = Math.sqrt((count * sumSq - sum * sum) / ((double) count * (count - 1)));
			computed = true;
		} else if (count > 3 && stdDev != 0) {
			double t = count - 1.0d;
			double u = count - 2.0d;
			double v = count - 3.0d;

			lVal.setNumber(((count * (count + 1.0d)) * fourthMoment) / (t * u * v) - (t * 3.0 * t) / (u * v));

		} else {
			lVal.setError((short) 2);
		}
	}

}
