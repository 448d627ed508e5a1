package com.selnotia.formula;

/**
 * accumulates values with weights that decay by a constant ratio from one value to the next.
 */
class ExpDecayFunc extends Accumulator
{
	double ratio, scale, weightedSum, weightedVar;
	private int n;
			
	@Override
	void reset()
	{

	}
		
	@Override
	void accumulate(double v)
	{
		// Each value is divided by the scale before the scale is multiplied by ratio. With scale 1
		// and ratio 2, the weights are 1, 1/2 and 1/4.
		weightedSum +=   v/scale;
		scale *= ratio;
		weightedVar -= n*v/scale;
		++n;
	}
		
	@Override
	void finish(Operand result)
	{
		
	}
}
