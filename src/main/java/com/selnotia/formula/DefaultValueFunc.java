package com.selnotia.formula;

/**
 * runs the regression calculation and, unless it failed, stores the intercept in the first argument.
 */
class DefaultValueFunc extends RegressionStats
{
	@Override
	public void evaluate(Evaluator eval, Operand[] args, int ndx)
	{
		super.evaluate(eval,args,ndx);
		// On failure, the error set by super.evaluate stays in the first argument.
		if (!firstArg.isError())
		{
			firstArg.setNumber(intercept);
		}
	}
}
