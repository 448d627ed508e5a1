package com.selnotia;

import com.selnotia.formula.Evaluator;
import com.selnotia.formula.Operand;
import com.selnotia.formula.RecalcEngine;

/**
 * What an add-in function sees while it runs: its arguments and the slot its result goes to. The
 * arguments sit in consecutive stack slots up to the top; the result is written into the slot of
 * the first argument.
 */
public class AddinFuncContext extends Evaluator
{
	public AddinFuncContext(RecalcEngine engine)
	{
		super(engine);
	}

	public int getArgumentCount()
	{
		return argCount;
	}

	/**
	 * The argument at index, from 0 to getArgumentCount() - 1.
	 */
	public Argument getArgument(int index)
	{
		if (index < 0 || index >= argCount)
			throw new IndexOutOfBoundsException("argument " + index + " of " + argCount);
		return new Argument(stack[top.stackIndex - (argCount - 1) + index]);
	}

	/**
	 * The slot the result of the function is written to.
	 */
	public Operand getReturnValue()
	{
		return argCount > 0 ? stack[top.stackIndex - (argCount - 1)] : top;
	}
}
