/*
 * Fits a least-squares line through the pairs given to accumulatePair, with the second value of
 * each pair as the input variable; evaluate returns the slope.
 */
package com.selnotia.formula;

class LinearRegressionOp extends PairAggregateOp
{

	double sumY, sumX, sumXX, sumXY, meanX, meanY, slope, intercept;

	@Override
	public void evaluate(Evaluator e, Operand[] values, int x)
	{
		super.evaluate(e, values, x);
		if (!resultCell.isError())
			resultCell.setNumber(slope);
	}

	@Override
	void reset()
	{
		sumY = 0.0;
		sumX = 0.0;
		sumXX = 0.0;
		sumXY = 0.0;
	}

	@Override
	void accumulatePair(double d1, double d2)
	{
		sumY += d2;
		sumX += d1;
		sumXX += d2 * d2;
		sumXY += d1 * d2;
	}

	@Override
	void finish(Operand result)
	{
		if (result.isError())
			return;
		// One pair, or second values that are all equal, give a zero denominator and so status 2.
		// For pairs (3,1) and (5,2): slope (2*13 - 3*8)/(2*5 - 9) = 2, intercept 4 - 2*1.5 = 1.
		if (count <= 1 || count * sumXX == sumY * sumY)
			result.setStatus((short) 2);
		else
		{
			meanX = sumY / count;
			meanY = sumX / count;
			slope = (count * sumXY - sumY * sumX)
					/ (count * sumXX - sumY * sumY);
			intercept = meanY - slope * meanX;
		}
	}

}
