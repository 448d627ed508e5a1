/*
 * Computes the geometric mean of an accumulator run's values as the count-th root of their
 * product. A zero or negative value sets error code 6, and later values are then ignored.
 */
package com.selnotia.formula;

class GeoMeanFunc extends Accumulator
{
	int count;
	double product;
	short errorCode;

	public void compute(Evaluator eval,Operand[] args,int first,int flags)
	{
		eval.runAccumulator(this,flags,first);
	}

	@Override
	void reset()
	{
		product = 1.0;
		count = 0;
		errorCode = 0;
	}

	@Override
	void accumulate(double d)
	{
		if (errorCode != 0) return;

		if (d <= 0.0)
		{
			errorCode = (short)6;
		}
		else product *= d;
		++count;
	}

	@Override
	void finish(Operand dest)
	{
		if (count > 0 && errorCode == 0)
		{
			// 2 and 8 give product 16 and count 2, so the result is 16^(1/2) = 4.
			dest.setNumber(Math.pow(product,1.0/count));
		}
		else if (errorCode == 0)
			dest.setErrorCode(errorCode);
		else
			dest.setErrorCode(errorCode);

	}
}
