package com.selnotia;

import com.selnotia.formula.Evaluator;

/**
 * Add-in Function allow developers to add custom functions to WorkBook
 * To create an add-in function, extend the AddinFunc class and implement the
 * evaluate method. The arguments and the result are accessed through the
 * <code>AddinFuncContext</code> passed to <code>evaluate</code>.
 */
public abstract class  AddinFunc  extends  com.selnotia.formula.FormulaFunc
{

	/**
	 * minParams and maxParams bound how many arguments a formula may pass to this function.
	 */
	protected AddinFunc(String name, int minParams, int maxParams)
	{
		super(name, true, 255, minParams, maxParams, (short) -1);
		// New add-in functions start out recalculated on every workbook recalculation, until
		// setDeterminant is called.
		m_bAlwaysCalc = true;
	}

	protected abstract void evaluate(AddinFuncContext evalCtx) throws Throwable;

	/**
	 * WorkBook will always calc the formulas containing addinfunc cells
	 * By setDeterminant(), WorkBook recalc formulas only when their arguments
	 * are changed, just like build-in functions.
	 */
	public void setDeterminant()
	{
		// With the flag cleared, formulas using this function are recalculated only when their
		// arguments change.
		m_bAlwaysCalc = false;
	}


	/**
	 * Set the parameter number to be the reference argument
	 *
	 * @param index integer the number of parameter to be represented as reference argument.
	 */

	public void setReferenceArgument(int index)
	{
		// The index is passed on one higher, so index 0 reaches setRefArg as 1.
		setRefArg(index + 1);
	}

	/**
	 * The evaluate() is a call-back method used to run custom function.
	 * The evaluator is passed on as <code>AddinFuncContext</code>; any failure
	 * makes the result an error value.
	 *
	 * @param evaluator the evaluator, used as <code>AddinFuncContext</code><br>
	 * @param argCount  The parameter number of the custom function.<br>
	 */
	@Override
	public void evaluate(Evaluator evaluator, int argCount)
	{
		try
		{
			// The count is stored on the evaluator before the cast, so the same object carries it
			// into the callback as AddinFuncContext.
			evaluator.argCount = argCount;
			// If the evaluator is not an AddinFuncContext, this cast throws and the catch below
			// turns that into the error result.
			AddinFuncContext evalCtx = (AddinFuncContext)evaluator;
			evaluate(evalCtx);
		}
		catch (Throwable e)
		{
			// Any Throwable, including Errors, ends up here. The exception is dropped and only
			// this error code reaches the result.
			evaluator.result.setError((short) 7);
		}
	}
}
