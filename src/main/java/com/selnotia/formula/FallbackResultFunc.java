/*
 * Runs the superclass linear regression and, unless that gave an error, replaces the result with
 * the intercept.
 */
package com.selnotia.formula;

class FallbackResultFunc extends LinearRegressionOp {
	@Override
	public void evaluate(Evaluator targ, Operand src[], int si) {
		super.evaluate(targ, src, si);
		if (result.isError() == false)
			result.setNumber(intercept);
	}
}
