package com.selnotia.formula;

/**
 * Keeps the sums of the pairs of two arguments; its result is the correlation coefficient.
 */
class AggregateOp extends PairAggregateOp
{
	double sumX;
	double sumY;
	double sumXX;
	double sumYY;
	double sumXY;

	@Override
	void reset()
	{
		sumX = sumY = sumXX = sumYY = sumXY = 0.0;
	}

	@Override
	void accumulatePair(double x, double y)
	{
		sumX += x;
		sumY += y;
		sumXX += x * x;
		sumYY += y * y;
		sumXY += x * y;
	}

	@Override
	void storeResult(Operand result)
	{
		if (result.isError())
			return;
		double varX = count * sumXX - sumX * sumX;
		double varY = count * sumYY - sumY * sumY;
		if (count <= 0 || varX == 0 || varY == 0)
			result.setError((short) 1);
		else
			result.setNumber((count * sumXY - sumX * sumY) / Math.sqrt(varX * varY));
	}
}
