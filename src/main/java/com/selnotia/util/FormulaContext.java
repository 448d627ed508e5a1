package com.selnotia.util;

/**
 * The settings a formula is read or written with, as option flags: the options it is compiled
 * and evaluated with.
 */
public class FormulaContext extends EvalOptions
{
	public FormulaContext(int flags)
	{
		super(flags);
	}
}
