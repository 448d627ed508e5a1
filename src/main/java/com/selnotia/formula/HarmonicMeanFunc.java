/*
 * Computes the harmonic mean, count divided by the sum of reciprocals. A value at or below zero
 * sets error code 6 and stops further accumulation.
 */
package com.selnotia.formula;

class HarmonicMeanFunc extends Accumulator
{
	int count;
	double reciprocalSum;
	short errorCode;

	public void compute(Evaluator eval,Operand[] args,int first,int flags)
	{
		eval.runAccumulator(this,flags,first);
	}

	@Override
	void reset()
	{
		reciprocalSum = 0;
		count = 0;
		errorCode = 0;
	}

	@Override
	void accumulate(double d)
	{
		if (errorCode != 0) return;

		if (d <= 0.0)
		{
			errorCode = (short)6; // non-positive
		}
		else reciprocalSum += 1/d;
		++count;
	}

	@Override
	void finish(Operand dest)
	{
		if (count > 0 && errorCode == 0)
		{
			// 1 and 4 give a reciprocal sum of 1.25 and count 2, so the result is 1/0.625 = 1.6.
			dest.setNumber(1.0/(reciprocalSum/count));
		}
		else if (errorCode == 0)
			dest.setErrorCode(errorCode);
		else
			dest.setErrorCode(errorCode);

	}
}
