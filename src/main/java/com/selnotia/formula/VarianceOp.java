/*
 * Computes a skewness-style statistic in two passes over the same arguments. The first pass sums
 * the values and their squares, and finish turns these into the mean and sample standard deviation
 * and sets ready. The second pass runs only when the first left no error, and sums cubed
 * standardized deviations. Once ready is set, reset keeps the first pass's totals.
 */
package com.selnotia.formula;

class VarianceOp extends Accumulator
{
	int count;
	double sum, sumSquares, stdDev, thirdMomentSum;
	boolean ready;
	double mean;

	public void evaluateRange(Evaluator e, Operand[] values, int argCount,
			int x)
	{
		// ready is cleared so that reset starts the first pass from zero.
		ready = false;
		e.visitArgs(this, x, argCount);
		Operand rc = values[argCount];
		if (!rc.isError())
			e.visitArgs(this, x, argCount);
	}

	@Override
	void reset()
	{
		if (!ready)
		{
			count = 0;
			sum = 0.0;
			sumSquares = 0.0;
			thirdMomentSum = 0.0;
		}
	}

	@Override
	void accumulate(double d)
	{

		if (ready && stdDev != 0.0)
		{
			double delta = (d - mean) / stdDev;
			thirdMomentSum += delta * delta * delta;
		}
		else
		{
			sum += d;
			sumSquares += d * d;
			count++;
		}
	}

	@Override
	void finish(Operand result)
	{
		if (!ready && (count > 2))
		{
			mean = sum / count;
			stdDev = Math
					.sqrt((count * sumSquares - sum * sum) / ((double) count * (count - 1)));
			ready = true;
		}
		else if (count > 2 && stdDev != 0.0)
		{
			// For 1, 2, 3: mean 2, stdDev 1, and the deviations -1, 0, 1 cube to a sum of 0, so
			// the result is 0. Fewer than three values, or a stdDev of 0, give status 2.
			result.setNumber(count * thirdMomentSum / ((count - 1) * (count - 2)));
		}
		else
			result.setStatus((short) 2);
	}

}
