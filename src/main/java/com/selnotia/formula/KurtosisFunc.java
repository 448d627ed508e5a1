/*
 * accumulateRange runs the accumulator twice over the same range, and the computed flag switches
 * reset, accumulate and finish from first-pass to second-pass behaviour.
 */
package com.selnotia.formula;

/** 
 * excess kurtosis: a first pass calculates the mean and the standard deviation, and a second
 * pass sums the fourth powers of the standardized values.
*/
class KurtosisFunc extends Accumulator
{
	int count;
	double sum, sumOfSquares, stdDev, fourthPowerSum, mean;
	boolean computed;
	
	public void accumulateRange(Evaluator eval,Operand[] args,int first,int range)
	{
		computed = false;
		eval.runAccumulator(this, range, first);
		if (!args[first].isError())
			eval.runAccumulator(this, range, first);
	}
	
	@Override
	void reset()
	{
		// Once computed is set, the first-pass sums survive the second run's reset.
		if (!computed) { count = 0; sum = sumOfSquares = fourthPowerSum = 0.0; }
	}
		
	@Override
	void accumulate(double val)
	{
	double t;
	
		// With zero deviation, the second pass adds to the first-pass sums again, and finish then
		// sets error code 2.
		if (computed && stdDev != 0.0)
		{
			t = (val - mean)/stdDev;
			fourthPowerSum += t*t*t*t;
		}
		else
		{
			sum += val; sumOfSquares += val*val; ++count;
		}
	}
		
	@Override
	void finish(Operand dest)
	{	
	double d;
	
		// The first finish only stores the mean and the sample standard deviation and writes
		// nothing to dest. Fewer than four values give error code 2.
		if (!computed && count > 3)
		{
			mean = sum / count;
			stdDev = Math.sqrt((count*sumOfSquares - sum*sum)/((double)count*(count-1)));
			computed = true;
		} 
		else if (count > 3 && stdDev != 0.0)
		{
			// Sample excess kurtosis computed from n = count and the sum of fourth powers.
			d = count*(count+1.0)*fourthPowerSum/((count-1.0)*(count-2.0)*(count-3.0)) 
					- 3.0*(count-1.0)*(count-1.0)/((count-2.0)*(count-3.0));
			dest.setNumber(d);
		}
		else dest.setErrorCode((short)2);
	}
}
