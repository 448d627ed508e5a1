/*
 * Produces the sum of squared deviations from the mean of the values fed in by the evaluator's
 * runOp. The meanReady flag switches reset, accumulate and finish between the mean pass and the
 * deviation pass.
 */
package com.selnotia.formula;

// Runs two passes: the first computes the mean, the second sums squared deviations from it.
class VarianceAccumulator extends Accumulator {
	int count;
	double sumValue;
	boolean meanReady;
	double mean;

	public void evaluateStep(Evaluator ctx, Operand[] args, int pos, int argCount) {
		meanReady = false;
		ctx.runOp(this, argCount, pos);
		// The deviation pass runs only when the mean pass left no error at args[pos].
		if(!args[pos].isError())
			ctx.runOp(this, argCount, pos);
	}

	@Override
	void reset() {
		// During the second pass count is kept, so finish can still detect an empty set.
		if(!meanReady) {
			count = 0;
			sumValue = 0.0D;
		}
	}

	@Override
	void accumulate(double value) {
		if(meanReady) {
			value -= mean;
			sumValue += value * value;
		} else {
			sumValue += value;
			++count;
		}
	}

	@Override
	void finish(Operand cellvalue) {
		if(meanReady || count == 0) {
			if(count != 0) {
				cellvalue.setNumber(sumValue);
			} else {
				cellvalue.setErrorCode((short)2);
			}
		} else {
			// For 2, 4 and 6 the mean is 4; the second pass then sums 4 + 0 + 4 = 8, which is the
			// result.
			mean = sumValue / (double)count;
			meanReady = true;
			sumValue = 0.0D;
		}

	}
}
